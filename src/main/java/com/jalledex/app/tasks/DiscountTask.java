/*
 * Checks or renews the booking session and loads the basket in the background behind a loading
 * dialog. It then opens the discount screen, passing any card list given through addCards, and
 * finishes the current activity. A bad session state, a null basket or an exception cancels the
 * task. onCancelled then passes an error message to the host's expireBookingSession.
 */
package com.jalledex.app.tasks;

import android.content.Intent;
import android.os.AsyncTask;

import com.jalledex.app.BaseActivity;
import com.jalledex.app.DiscountActivity;
import com.jalledex.app.R;
import com.jalledex.app.SkApplication;
import com.jalledex.app.feeds.Bapi;
import com.jalledex.app.feeds.BapiBasket;

import org.json.JSONArray;

public class DiscountTask extends AsyncTask<Void, Void, Void> {
	private final String TAG       = getClass().getSimpleName();
	private static final boolean DEBUG     = false;
	
	private BaseActivity activity = null;
	public static BapiBasket bapiBasket = null;
	
	/**
	 * Optional. Set through addCards before execute, and read on the UI thread in launchActivity.
	 */
	public JSONArray cards;
	private String errorMessage = "";

	public DiscountTask(BaseActivity activityContext) {       
		activity = activityContext;
	}
	
	public void addCards(JSONArray cardsIn) {
		cards = cardsIn;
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
				
			// Accepts the same three session states as the checkout task, but nothing is finalized
			// or confirmed here; the basket is only read.
			if(sessionState == Bapi.CHECK_SESSION_EXPIRED_THEN_CREATED_NEW || sessionState == Bapi.CHECK_SESSION_OK || sessionState == Bapi.CHECK_SESSION_NEW) {
				bapiBasket = bapi.getBasketItems();
				
				if(bapiBasket == null) {
					errorMessage = "Sorry, there was a problem getting your basket.";
					cancel(true);
				}
			} else {
				errorMessage = "Sorry, there was a problem getting your basket.";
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
			if(errorMessage.trim().equals("")) {
				errorMessage = "Sorry, there was a problem getting your basket.";
			}
			
			activity.expireBookingSession(errorMessage);
	    }
	  
	protected void launchActivity() {
		Intent i = new Intent(activity, DiscountActivity.class);
		
		// Passed as the array's JSON text under the key "cards". With no cards the extra is left
		// out rather than sent empty.
		if(cards != null) {
			i.putExtra("cards", cards.toString());
		}
		
		activity.startActivity(i); 
		activity.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
		activity.finish();
	}
}
