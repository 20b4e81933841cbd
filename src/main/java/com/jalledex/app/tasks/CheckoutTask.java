/*
 * Checks or renews the booking session, finalizes and confirms the basket, reloads it, then opens
 * the checkout screen and finishes the current activity. The work runs in doInBackground behind a
 * loading dialog the user can't dismiss. An unaccepted session state, a failed confirmation, a
 * null basket or an exception cancels the task. onCancelled then hands an error message to the
 * host's expireBookingSession.
 */
package com.jalledex.app.tasks;

import android.content.Intent;
import android.os.AsyncTask;

import com.jalledex.app.BaseActivity;
import com.jalledex.app.CheckoutActivity;
import com.jalledex.app.R;
import com.jalledex.app.SkApplication;
import com.jalledex.app.feeds.Bapi;
import com.jalledex.app.feeds.BapiBasket;

public class CheckoutTask extends AsyncTask<Void, Void, Void> {
	private final String TAG       = getClass().getSimpleName();
	private static final boolean DEBUG     = false;
	
	private BaseActivity activity = null;
	public static BapiBasket bapiBasket = null;
	
	private String errorMessage = "";

	public CheckoutTask(BaseActivity activityContext) {       
		activity = activityContext;
	}

	protected void onPreExecute() {
		super.onPreExecute();

		activity.progressDialog = SkApplication.showLoadingDialogMessage(activity, "Loading basket...", true);
		activity.progressDialog.setCancelable(false);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			Bapi bapi = new Bapi(activity);
			int sessionState = bapi.checkSession();
				
			// Three states count as a usable session, including one that expired and was replaced
			// by a new one. Any other state cancels with no message set.
			if(sessionState == Bapi.CHECK_SESSION_EXPIRED_THEN_CREATED_NEW  || sessionState == Bapi.CHECK_SESSION_OK || sessionState == Bapi.CHECK_SESSION_NEW) {
				bapi.finalizeBasket();
				
				if(!bapi.confirmBooking()) {
					errorMessage = "Sorry, there was a problem confirming your booking";
					cancel(true);
				}
				else {
					// Fetched only after confirmBooking returns true, and stored statically so it
					// outlives the task.
					bapiBasket = bapi.getBasketItems();
					
					if(bapiBasket == null) {
						errorMessage = "Sorry, there was a problem getting your basket.";
						cancel(true);
					}
				}
			} else {
				cancel(true);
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
		}
		else {
			launchActivity();
		}
	}
	
	  @Override
	    protected void onCancelled()
	    {
			// Falls back to a generic text when a bad session state or an exception left the
			// message empty.
			if(errorMessage.trim().equals("")) {
				errorMessage = "Sorry, there was a problem getting your basket.";
			}
			
			activity.expireBookingSession(errorMessage);
	    }
	  
	protected void launchActivity() {
		Intent i = new Intent(activity, CheckoutActivity.class);
		activity.startActivity(i); 
		activity.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
		activity.finish();
	}
}
