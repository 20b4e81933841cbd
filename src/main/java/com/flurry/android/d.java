package com.flurry.android;

import android.content.Context;

/**
 * Deferred work that runs the first step only while c.w is false, then always runs the second with
 * the stored flag.
 */
final class d implements Runnable {

    private FlurryAgent c;
    private Context a;
    private boolean b;

    d(FlurryAgent flurryagent, Context context1, boolean flag1) {
        c = flurryagent;
        a = context1;
        b = flag1;
    }

    @Override
    public final void run() {
        if (!c.w) {
            FlurryAgent.access$1000(c, a);
        }
        FlurryAgent.access$1100(c, a, b);
    }
}
