package com.flurry.android;

final class m implements Runnable {

    private al b;
    private String a;

    m(al al1, String s) {
        b = al1;
        a = s;
    }

    @Override
    public final void run() {
        // A null string takes the failure path: the message is logged and passed to b.d.e instead
        // of launching.
        if (a != null) {
            v.access$1200(b.d, b.b, a);
            b.c.a(new f((byte)8, b.d.j()));
        } else {
            String s1 = (new StringBuilder("Unable to launch in app market: ")).append(b.a).toString();
            ai.d(v.a, s1);
            b.d.e(s1);
        }
    }
}
