/* Stand-in for a Flurry SDK internal (see FlurryAgent): its logger and event sink, as m uses them. */
package com.flurry.android;

import android.util.Log;

final class ai {
	static void d(String tag, String message) {
		Log.d(tag, message);
	}

	void a(f event) {
		Log.i(FlurryAgent.TAG, "event " + event.a + " at " + event.b);
	}
}
