/* Stand-in for a Flurry SDK internal (see FlurryAgent): the market launch state m reads. */
package com.flurry.android;

import android.content.Context;

final class al {
	String a;
	Context b;
	ai c;
	v d;
}
