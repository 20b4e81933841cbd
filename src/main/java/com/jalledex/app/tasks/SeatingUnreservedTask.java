/*
 * Fetches seat counts through Bapi for the unreserved-seating performance in
 * SkApplication.performanceId, behind a loading dialog the user can't cancel. Before the request,
 * any stored Bapi session is cleared. The counts are parsed into static fields, and then
 * SeatingUnreservedActivity replaces the current screen. A null result, a missing or non-numeric
 * count, or any other exception cancels the task, which ends the booking session with an error
 * message.
 */
package com.jalledex.app.tasks;

import android.content.Intent;
import android.os.AsyncTask;

import com.jalledex.app.BaseActivity;
import com.jalledex.app.R;
import com.jalledex.app.SeatingUnreservedActivity;
import com.jalledex.app.SkApplication;
import com.jalledex.app.feeds.Bapi;

import java.util.HashMap;

public class SeatingUnreservedTask extends AsyncTask<Void, Void, Void> {

	private static final boolean DEBUG = false;
	private final String TAG = getClass().getSimpleName();
	private BaseActivity activity = null;
	private String errorMessage = "";

	/**
	 * Static so they are still readable after the task ends; they are assigned only when the fetch
	 * succeeds.
	 */
	public static int performanceSeatsBooked;
	public static int performanceSeatsTotal;
	
	private HashMap<String, String> seatingValues;

	public SeatingUnreservedTask(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();		

		activity.progressDialog = SkApplication.showLoadingDialogMessage(activity, "Loading seats available...");
		activity.progressDialog.setCancelable(false);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {						
			
			// Clear any bapi session we have
			SkApplication.bapiSessionId = "";
			// The expiry is cleared together with the id, so no earlier session's data carries
			// into the new request.
			SkApplication.bapiSessionExpires = null;
						
			Bapi bapi = new Bapi(activity);
			
			seatingValues = bapi.getUnreservedSeatingValues(Integer.toString(SkApplication.performanceId));

			if (seatingValues == null) {
				cancel(true);
			} else {
				// A missing key or non-numeric value throws and is caught below, cancelling the
				// task. For example, "120" and "45" give 120 seats in total with 45 booked.
				performanceSeatsTotal = Integer.parseInt(seatingValues.get("seatsTotal"));
				performanceSeatsBooked = Integer.parseInt(seatingValues.get("seatsBooked"));
			}
			
		} catch (Exception e) {
			cancel(true);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
			activity.progressDialog.dismiss();
		}

		if (isCancelled()) {
			onCancelled();
		}else { // Launch the SeatingUnreservedActivity
			launchActivity();
		}
	}

	@Override
	protected void onCancelled() {
		// An empty message falls back to the seating-layout text.
		if (errorMessage.trim().equals("")) errorMessage = "Sorry there was a problem retreiving the cinema seating layout.";
		
		activity.expireBookingSession(errorMessage);
	}

	protected void launchActivity() {
		Intent i = new Intent(activity, SeatingUnreservedActivity.class);
		activity.startActivity(i);
		activity.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
		// Finishing keeps the current screen off the back stack.
		activity.finish();
	}
}
