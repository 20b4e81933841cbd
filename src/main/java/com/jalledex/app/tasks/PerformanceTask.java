/*
 * Loads the performances for the movie and cinema held in SkApplication behind a loading dialog
 * the user can't cancel. The list goes into a static field, and the task then either redraws the
 * performances screen or opens it. onPreExecute clears the list, so each run fetches a fresh one.
 * A null or empty result, or any exception, cancels the task, which ends the booking session with
 * an error message.
 */
package com.jalledex.app.tasks;

import android.content.Intent;
import android.os.AsyncTask;

import com.jalledex.app.BaseActivity;
import com.jalledex.app.PerformanceActivity;
import com.jalledex.app.R;
import com.jalledex.app.SkApplication;
import com.jalledex.app.feeds.MovieParser;
import com.jalledex.app.feeds.dom4j.SkPerformance;

import java.util.List;

public class PerformanceTask extends AsyncTask<Void, Void, Void> {

	private static final boolean DEBUG = false;
	private final String TAG = getClass().getSimpleName();
	private BaseActivity activity = null;
	private String errorMessage = "Unable to retreive performances at this time. Please try again later.";
	private final String defaultErrorMessage = "Unable to retreive performances at this time. Please try again later.";

	private MovieParser mParser;
	/**
	 * Static so the list outlives the task; it is reset to null at the start of each run.
	 */
	public static List<SkPerformance> skPerformances;

	public PerformanceTask(BaseActivity activity) {

		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Because the list is cleared here, the null branch in doInBackground fetches fresh data
		// on every run.
		skPerformances = null;

		mParser = new MovieParser(activity);

		activity.progressDialog = SkApplication.showLoadingDialogMessage(activity, "Loading performances...");	
		activity.progressDialog.setCancelable(false);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// Perform a quick check to ensure we have performances in memory
			boolean hasPerformances = true;
			if (skPerformances == null) {
				skPerformances = mParser.getPerformances(SkApplication.movieId, SkApplication.cinemaId);
			}else if (skPerformances.size() == 0) {
				skPerformances = mParser.getPerformances(SkApplication.movieId, SkApplication.cinemaId);
			}
			
			
			// A null list and an empty list both count as having no performances.
			if(skPerformances == null) hasPerformances = false;
			else if (skPerformances.size() == 0) hasPerformances = false;
			
			if (!hasPerformances) cancel(true);
			else return null;
			
		} catch (Exception e) {
			cancel(true);
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// The dialog is dismissed before either outcome is handled.
		if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
			activity.progressDialog.dismiss();
		}

		if(isCancelled()) {				
			onCancelled();
		}else { // Launch the PerformanceActivity
			launchActivity();
		}
	}

	@Override
	protected void onCancelled() {
		// A blank message falls back to the default text.
		if (errorMessage.trim().equals("")) errorMessage = defaultErrorMessage;		
		activity.expireBookingSession(errorMessage);
	}

	/**
	 * If the current screen is already the performances screen, onResume is called directly to
	 * redraw it with the new list. Otherwise PerformanceActivity is started and the current
	 * activity is finished, so it stays off the back stack.
	 */
	protected void launchActivity() {				
		// Are we refreshing?
		if (activity.getClass().getSimpleName().equals(SkApplication.F_CLASS_PERFORMANCES)){
			activity.onResume();
		}else {
			Intent i = new Intent(activity, PerformanceActivity.class);			
			activity.startActivity(i);
			activity.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
			activity.finish(); // don't put it in the backstack
		}
	}
}
