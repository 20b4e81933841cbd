/* Stand-in for a Flurry SDK internal (see FlurryAgent): the agent's session, as m uses it. */
package com.flurry.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class v {
	static String a = FlurryAgent.TAG;

	static void access$1200(v session, Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	long j() {
		return System.currentTimeMillis();
	}

	void e(String message) {
		ai.d(a, message);
	}
}
