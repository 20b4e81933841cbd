/*
 * Asks the booking service in the background to cancel the current booking, but only when a
 * session id is set. It shows no dialog and opens no screen, and a failed call just cancels the
 * task.
 */
package com.jalledex.app.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.jalledex.app.BaseActivity;
import com.jalledex.app.SkApplication;
import com.jalledex.app.feeds.Bapi;
import com.jalledex.app.feeds.BapiBasket;

public class CancelBookingTask extends AsyncTask<Void, Void, Void> {
	private final String TAG       = getClass().getSimpleName();
	private static final boolean DEBUG     = false;

	private BaseActivity activity = null;
	public static BapiBasket bapiBasket = null;
	private boolean cancelBooking = false;

	public CancelBookingTask(BaseActivity activityContext) {       
		activity = activityContext;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			Bapi bapi = new Bapi(activity);
			
			if(SkApplication.bapiSessionId != "") {
				Log.d("Robin", "Cancelling Booking");
				// Set before the call, so it is already true even if cancelBooking then throws.
				cancelBooking = true;
				bapi.cancelBooking();
			}
		} catch (Exception e) {
			cancel(true);
		}		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {		
		// True only when the session-id branch ran. It is reset after logging so a later run
		// starts false.
		if(cancelBooking) {
			Log.d("Robin", "Booking Cancelled");
			cancelBooking = false;
		}
		
		if (isCancelled()) onCancelled();
	}
}
