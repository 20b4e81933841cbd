/* Stand-in for a Flurry SDK internal (see FlurryAgent): one recorded event, as m creates it. */
package com.flurry.android;

final class f {
	final byte a;
	final long b;

	f(byte code, long time) {
		a = code;
		b = time;
	}
}
