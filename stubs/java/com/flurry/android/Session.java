/* Stand-in for a Flurry SDK internal (see FlurryAgent): the agent's session, as MarketLaunchTask uses it. */
package com.flurry.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class Session {
	static String TAG = FlurryAgent.TAG;

	static void launchMarket(Session session, Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	long now() {
		return System.currentTimeMillis();
	}

	void reportError(String message) {
		EventLog.debug(TAG, message);
	}
}
