/* Stand-in for a Flurry SDK internal (see FlurryAgent): its logger and event sink, as MarketLaunchTask uses them. */
package com.flurry.android;

import android.util.Log;

final class EventLog {
	static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	void record(Event event) {
		Log.i(FlurryAgent.TAG, "event " + event.code + " at " + event.time);
	}
}
