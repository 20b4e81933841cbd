package com.jalledex.app;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Runs the app as the device would under Robolectric: starts activities from their intents, lets
 * the main looper and the app's background work run, and follows each activity the app starts.
 */
public final class AppDriver {

	/** Every intent the app started that names no activity of its own (viewers, browsers, share). */
	public final List<Intent> external = new ArrayList<Intent>();
	/**
	 * The activity in front; null until start is first called, so current() throws before then.
	 */
	private ActivityController<? extends Activity> controller;

	public Activity current() {
		return controller.get();
	}

	/** Starts the activity the intent names, through its whole start-up. */
	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) {
		try {
			// Only an intent with an explicit component works, because the class is loaded by its
			// name.
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// The previous activity is paused and stopped first, as when another activity opens
			// over it.
			stopCurrent();
			controller = Robolectric.buildActivity(type, intent).setup();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Recreates the current activity from its saved state, as after the system ended the app's process. */
	public Activity recreate() {
		// Destroys the activity and makes it again with its saved instance state.
		controller.recreate();
		return controller.get();
	}

	/** The launcher intent from the manifest. */
	public static Intent launcher() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Runs until the condition holds, following started activities; fails after 30 s. */
	public Activity until(BooleanSupplier condition) {
		// 30000 ms of real time.
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			// The message lists the visible texts of the screen it got stuck on.
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out on " + current().getClass().getSimpleName() + ": " + texts(current().getWindow().getDecorView()));
			}
			step();
		}
		return current();
	}

	/** Runs until nothing has happened for a second. */
	public Activity settle() {
		long quietSince = System.currentTimeMillis();
		long deadline = quietSince + 60000;
		// Quiet means no step reported work for 1000 ms. The 60 s cap ends, without failing, on a
		// screen that is never quiet, such as one with a running timer.
		while (System.currentTimeMillis() - quietSince < 1000 && System.currentTimeMillis() < deadline) {
			if (step()) {
				quietSince = System.currentTimeMillis();
			}
		}
		return current();
	}

	/** One turn: runs the main looper for 50 ms of its clock and follows a started activity. */
	private boolean step() {
		// Read before idling, so busy means the looper had work this turn.
		boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
		// Advances the looper's clock, so delayed posts such as timers fire without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Application app = RuntimeEnvironment.getApplication();
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next != null) {
			// Activities of this app are started and followed. Any other intent is only recorded
			// in external.
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
				start(next);
			} else {
				external.add(next);
			}
			return true;
		}
		try {
			// Real time for background threads to finish and post their results.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return busy;
	}

	private void stopCurrent() {
		// A finishing activity is destroyed. Any other activity only stops, as one left behind in
		// the back stack.
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop();
			if (controller.get().isFinishing()) {
				controller.destroy();
			}
		}
	}

	/** The visible texts under a view, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is not shown is skipped with everything under it. isShown also needs every
		// ancestor visible.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
