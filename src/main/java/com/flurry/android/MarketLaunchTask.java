package com.flurry.android;

/**
 * Runs one market launch later; launch supplies the session, context, event log and target it
 * uses.
 */
final class MarketLaunchTask implements Runnable {

    private MarketLaunch launch;
    private String url;

    MarketLaunchTask(MarketLaunch launch, String url) {
        this.launch = launch;
        this.url = url;
    }

    @Override
    public final void run() {
        // A null url takes the failure path: the message is logged and passed to
        // launch.session.reportError instead of launching.
        if (url != null) {
            Session.launchMarket(launch.session, launch.context, url);
            // Recorded only when a url was given, and only after the launch call returns.
            launch.eventLog.record(new Event((byte)8, launch.session.now()));
        } else {
            String message = "Unable to launch in app market: " + launch.target;
            EventLog.debug(Session.TAG, message);
            launch.session.reportError(message);
        }
    }
}
