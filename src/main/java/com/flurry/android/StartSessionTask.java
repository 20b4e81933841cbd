package com.flurry.android;

import android.content.Context;

/**
 * Deferred work that runs the first step only while agent.sessionStarted is false, then always runs
 * the second with the stored flag.
 */
final class StartSessionTask implements Runnable {

    private FlurryAgent agent;
    private Context context;
    private boolean flag;

    StartSessionTask(FlurryAgent agent, Context context, boolean flag) {
        this.agent = agent;
        this.context = context;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Checked when the task runs, not when it is made, so a session begun in between is not
        // begun again.
        if (!agent.sessionStarted) {
            FlurryAgent.beginSession(agent, context);
        }
        FlurryAgent.resumeSession(agent, context, flag);
    }
}
