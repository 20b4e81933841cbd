/* Stand-in for a Flurry SDK internal (see FlurryAgent): one recorded event, as MarketLaunchTask creates it. */
package com.flurry.android;

final class Event {
	final byte code;
	final long time;

	Event(byte code, long time) {
		this.code = code;
		this.time = time;
	}
}
