/* Stand-in for a Flurry SDK internal (see FlurryAgent): the market launch state MarketLaunchTask reads. */
package com.flurry.android;

import android.content.Context;

final class MarketLaunch {
	String target;
	Context context;
	EventLog eventLog;
	Session session;
}
