/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android), which no registry serves. Sessions and
 * events are written to the log under the tag "FlurryAgent" with their parameters, instead of being
 * sent to Flurry's servers. Besides the statics Tracker calls, it declares exactly the members that
 * the SDK's own classes StartSessionTask and MarketLaunchTask (kept in src/main/java) use.
 */
package com.flurry.android;

import java.util.Map;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	static final String TAG = "FlurryAgent";

	/** Whether the session's first step has run (read by StartSessionTask). */
	boolean sessionStarted;

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession " + context.getClass().getSimpleName() + " key=" + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession " + context.getClass().getSimpleName());
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "logEvent " + eventId + " " + parameters);
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		Log.i(TAG, "logEvent " + eventId + " " + parameters + (timed ? " timed" : ""));
	}

	public static void endTimedEvent(String eventId) {
		Log.i(TAG, "endTimedEvent " + eventId);
	}

	static void beginSession(FlurryAgent agent, Context context) {
		agent.sessionStarted = true;
		Log.i(TAG, "session started " + context.getClass().getSimpleName());
	}

	static void resumeSession(FlurryAgent agent, Context context, boolean flag) {
		Log.i(TAG, "session resumed " + context.getClass().getSimpleName() + " " + flag);
	}
}
