/*
 * Lets the user enter a discount card number for each booked seat, submits the numbers in the
 * background, then offers to save new card numbers before moving on to checkout. onCreate reads
 * any saved cards passed as a JSON array in the "cards" extra. It takes the active basket from the
 * static DiscountTask.bapiBasket, which is cleared when this activity finishes. initDisplay builds
 * one text field per booked seat, tagged "seat" plus the seat key. SubmitTask finds each field by
 * that tag, calls Bapi.addDiscount for each non-empty one and retags the accepted fields. When no
 * submitted card fails, doLoyalty prompts for cards not yet stored and ends in showCheckout.
 */
package com.jalledex.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalledex.app.feeds.Bapi;
import com.jalledex.app.feeds.BapiBasket;
import com.jalledex.app.tasks.DiscountTask;
import com.jalledex.app.tasks.LoyaltyTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscountActivity extends BookingBaseActivity {

	public final String TAG = getClass().getSimpleName();
	private static final boolean DEBUG = false;

	Bapi bapi = null;
	BapiBasket bapiBasket = null;
	ProgressDialog progressDialog;
	SubmitTask submitTask;
	/**
	 * Saved cards from the "cards" extra, matched to seat slots by position; null when no extra
	 * was given.
	 */
	JSONArray cards;
	
	/**
	 * Makes initDisplay run only on the first onResume, so card slots are not inflated again when
	 * the screen comes back.
	 */
	protected boolean firstRun = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.discount);
		
		bapi = new Bapi(this);
		//make sure that there is an active connection
		if (hasConnection()) {
			Bundle extras = getIntent().getExtras(); 
			String cardString = extras != null ? extras.getString("cards") : null;
			if(cardString != null) {
				try {
					cards = new JSONArray(cardString);
				} catch (JSONException e) {
					showErrorMessage("Error loading discount cards : "+e.getMessage());
					e.printStackTrace();
				}
			}
			//get a reference to the active basket
			bapiBasket = DiscountTask.bapiBasket;
		}
		else {
			// Without a connection the basket is never taken from DiscountTask, and the user is
			// sent to the movie list.
			showDialogOK("Unable to process your booking at this time.");
			showMovieList();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Tracker event = new Tracker("Discount");
		event.addDefaults();
		event.addBookingExtras();			
		event.commit();
	}


	@Override
	public void onResume() {
		super.onResume();
		// Each resume checks the connection again; losing it ends the booking session instead of
		// showing the form.
		if(!hasConnection()) {
			expireBookingSession("Unable to process your booking at this time.");
		} else {
			if(firstRun) { initDisplay();}
			// Padding and the booking timer are set on every resume, unlike initDisplay.
			addPaddingForOverlay();
			initBookingTimer();
			firstRun = false;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(progressDialog != null && progressDialog.isShowing()) {
			// A dialog from a running SubmitTask is closed when the screen leaves the foreground;
			// onPostExecute dismisses the same field again when the task ends.
			progressDialog.dismiss();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a real finish clears the shared basket; a destroy caused by a configuration change
		// keeps it.
		if (isFinishing()) DiscountTask.bapiBasket = null; 
	}
	
	@Override
	public void initStyle() {
		super.initStyle();
		// This is the same condition under which SubmitTask colours accepted card fields green
		// rather than blue.
		if (!SkApplication.isCommercial || SkApplication.type == 3) {
			((TextView) findViewById(R.id.textDiscountInstructions)).setTextAppearance(this, R.style.NormalGreenHeading);
			Button btnDiscountProceed = (Button) findViewById(R.id.btnDiscountProceed);
			SkApplication.styleButton(btnDiscountProceed);
			ImageView imageSeatingDivider1 = (ImageView) findViewById(R.id.imageSeatingDivider1);
			imageSeatingDivider1.setImageResource(R.drawable.n_divider_dark);
			ImageView imageSeatingDivider2 = (ImageView) findViewById(R.id.imageSeatingDivider2);
			imageSeatingDivider2.setImageResource(R.drawable.n_divider_dark);
		}
	}
	
	@Override 
	public void onBackPressed() {
		
		// While the booking overlay shows, the base class handles back; otherwise back raises
		// dialog 7, the same one the back-to-seating button shows.
		if (isOverlayDisplaying()) {
			super.onBackPressed();
		} else {
			showDialog(7);	
		}
	}


	@Override
	public void initButtons() {
		super.initButtons();
		Button btnDiscountToSeating = (Button) findViewById(R.id.btnDiscountToSeating);
		btnDiscountToSeating.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(7);	
			}
		});
		Button btnDiscountProceed = (Button) findViewById(R.id.btnDiscountProceed);
		btnDiscountProceed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeKeyboard();
				submitTask = new SubmitTask();
				submitTask.execute();
			}
		});
	}

	protected void initDisplay() {
		
		initButtons();
		
		HashMap<String,String> seatsBooked = bapiBasket.getSeatsBooked();
		// numTickets counts the basket's booked seats, and one card slot is built per seat.
		int numTickets = seatsBooked.size();
		
		TextView textSummary = (TextView) findViewById(R.id.textDiscountTicketSummary);
		// Example: with 2 seats the summary reads "2 x Tickets for ..." and the label reads "2
		// SEATS SELECTED"; with 1 seat the plural s is left off both.
		textSummary.setText(String.format("%s x Ticket%s for %s @ %s on %s @ %s", 
				numTickets, numTickets > 1 ? "s" : "", SkApplication.movieName, 
				SkApplication.cinemaName, SkApplication.timeName, SkApplication.performanceShowTime));

		TextView textNumberOfSeats = (TextView) findViewById(R.id.textDiscountNumberOfSeats);
		textNumberOfSeats.setText(String.format("%s SEAT%s SELECTED", numTickets, numTickets > 1 ? "S" : ""));

		LinearLayout layoutCardSlots = (LinearLayout) findViewById(R.id.layoutCardSlots);
		LayoutInflater mLayoutInflater = getLayoutInflater();
		View seatView = null;
		EditText editCard = null;
		//is there a discount list
		boolean hasDiscounts = cards != null ? true : false;
		int counter = 0;
		// Slots follow the HashMap's iteration order, and counter pairs the n-th slot with the
		// n-th saved card; org.json's isNull is also true past the array's end, so extra seats get
		// empty fields.
		for (Map.Entry<String, String> entry : seatsBooked.entrySet()) {
			seatView = mLayoutInflater.inflate(R.layout.discount_card, null);
			//show the text box
			editCard = (EditText) seatView.findViewById(R.id.editCard);
			//if there is a discount list set it
			if (hasDiscounts && !cards.isNull(counter)) {
				try {
					JSONObject object = cards.getJSONObject(counter);
					editCard.setText(object.getString("number"));
				} catch (JSONException e) {
					showErrorMessage("Could not add a discount card "+e.getMessage());
					e.printStackTrace();
				}
			}
			// SubmitTask finds the field again by this tag; it changes to "discounted" plus the
			// key once a discount is accepted.
			editCard.setTag("seat" + entry.getKey());
			TextView textEditCard = (TextView) seatView.findViewById(R.id.textEditCard);
			String seatName = entry.getKey();
			// Seat keys beginning with "Card" are labelled just "Card".
			if (seatName.matches("Card.*")) {seatName = "Card";}
			textEditCard.setText(seatName);
			layoutCardSlots.addView(seatView);
			counter++;
		}
	}

	protected void addPaddingForOverlay() {
        final LinearLayout layoutOverlay = (LinearLayout) findViewById(R.id.layoutBookingOverlay);
        ViewTreeObserver vto = layoutOverlay.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
        	// This flag shadows the activity's firstRun, so each listener applies the padding on
        	// its first pre-draw only; every onResume adds another such listener.
        	boolean firstRun = true;
            @Override
            public boolean onPreDraw() {
            	if (firstRun) {
            		firstRun = false;
                	int overlayHeight = layoutOverlay.getHeight();
                	// Converts overlayPadding from dp to pixels with rounding and adds it to the
                	// overlay's measured height; for example, an overlay of 120 px, overlayPadding
                	// 10 and density 1.5 give 120 + 15 = 135 px of bottom padding.
                	overlayHeight += (int) (SkApplication.overlayPadding * getResources().getDisplayMetrics().density + 0.5f);
                	LinearLayout layoutScrollArea = (LinearLayout) findViewById(R.id.layoutDiscount);
                	layoutScrollArea.setPadding(0, layoutScrollArea.getPaddingTop(), 0, overlayHeight);
            	}
                // Returning true lets the pending draw go ahead.
                return true;
            }
        });
	}

	private class SubmitTask extends AsyncTask<Void,Void,Void> {
		boolean proceedToNextScreen = true;
		protected String errorMessage = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proceedToNextScreen = true;
	        	errorMessage = "";

			progressDialog = SkApplication.showLoadingDialogMessage(DiscountActivity.this, "Adding discount...");
			progressDialog.setCancelable(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			HashMap<String,String> seatsBooked = bapiBasket.getSeatsBooked();
			for (Map.Entry<String, String> entry : seatsBooked.entrySet()) {
				LinearLayout layoutCardSlots = (LinearLayout) findViewById(R.id.layoutCardSlots);
				// Accepted fields carry a "discounted" tag, so this lookup returns null for them
				// and a resubmit only sends the remaining cards.
				final EditText editCard = (EditText) layoutCardSlots.findViewWithTag("seat" + entry.getKey());
				if (editCard != null) {
					String cardNumber = editCard.getText().toString();
					// An empty field is skipped and does not block moving on.
					if (!cardNumber.equals("")) {

						boolean discountAdded = false;
						// An exception from addDiscount is handled like a rejected card.
						try {
							discountAdded = bapi.addDiscount(Integer.toString(SkApplication.performanceId), cardNumber);
						} catch (Exception e) {
						}
						
						if (discountAdded) {
							// View changes are posted to the UI thread because doInBackground runs
							// on a worker thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									LinearLayout layoutCardSlots = (LinearLayout) findViewById(R.id.layoutCardSlots);
									final EditText editCard = (EditText) layoutCardSlots.findViewWithTag("seat" + entry.getKey());
									editCard.setEnabled(false);
									if (SkApplication.isCommercial && SkApplication.type != 3) {
										editCard.setTextColor(SkApplication.getColor("blue"));
									} else {
										editCard.setTextColor(SkApplication.getColor("green"));
									}
									editCard.setBackgroundDrawable(null);
									// Retagging removes the field from later lookups by its "seat"
									// tag, so an accepted card is not sent twice.
									editCard.setTag("discounted" + entry.getKey());
								}
							});
						} else {
							// One rejected card keeps the user on this screen, but the remaining
							// seats are still tried.
							proceedToNextScreen = false;
	                    	// A non-empty bapi.errors overwrites the message, so with several
	                    	// failures the most recent non-empty error is shown; the default text
	                    	// is used only if none was given.
	                    	if(!bapi.errors.equals("")){
	                    		errorMessage = bapi.errors;				
	                    	}
	                    	else{
	        					if(errorMessage.trim().equals("")) {errorMessage = "Sorry, your discount could not be added at this time.";}
	                    	}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									LinearLayout layoutCardSlots = (LinearLayout) findViewById(R.id.layoutCardSlots);
									final EditText editCard = (EditText) layoutCardSlots.findViewWithTag("seat" + entry.getKey());
									Animation blink = AnimationUtils.loadAnimation(DiscountActivity.this, android.R.anim.fade_out);
									// A repeat count of 2 plays the fade three times in all to
									// mark the rejected field.
									blink.setRepeatCount(2);
									editCard.setAnimation(blink);
								}
							});
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// A cancelled task expires the booking session instead of moving on.
			if (isCancelled() ){
				onCancelled();
			}
			else {
				if (proceedToNextScreen) {
					Tracker event = new Tracker("AddDiscount");
					event.addDefaults();
					event.addBookingExtras();			
					// numberOfCards is the size of bapi.discountedCards, duplicates included.
					event.add("numberOfCards", bapi.discountedCards.size());
					event.commit();
					//offer to save the discount cards
					doLoyalty();		
				} else {
					// The user stays on the form with accepted fields locked and can correct the
					// rest and submit again.
					showDialogOK(errorMessage);
				}
			}
		}

		@Override
		protected void onCancelled() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					expireBookingSession("There was a problem with your booking, please restart the process");
				}
			});
		}
		
	}
	
	public void doLoyalty() {
		List<String> dCards = bapi.discountedCards;
		// This local list shadows the cards JSONArray field and holds discountedCards without
		// duplicates, in first-seen order.
		List<String> cards = new ArrayList<String>();
		for(int i = 0; i < dCards.size(); i++) {
			//only add the card if we do not have it
			if(!cards.contains(dCards.get(i))) {
				cards.add(dCards.get(i));
			}
		}
		int lenght = cards.size();
		//as we do not have discount cards show the checkout page
		if(0 == lenght) {
			showCheckout();
			return;
		}
		String newCardString = "";
		boolean first = true;
		// Builds a comma-separated list of cards to offer for saving: those with no stored copy,
		// or with exactly one stored copy for which loyaltyIsCardEdgards holds. For example, [A,
		// B, A] with A stored 0 times and B twice gives cards [A, B] and the string "A".
		for(int i = 0; i < lenght; i++) {
			int amount = loyaltyHasCardNumber(cards.get(i));
			if(0 == amount) {
				if(first) {
					//if we are first then drop the comma
					first = false;
				}
				else {
					//we are not first so add a comma
					newCardString += ",";
				}
				newCardString += cards.get(i);
			}
			// Both conditions cannot hold for one card, since amount is either 0 or 1, so no card
			// is appended twice.
			if(1 == amount && loyaltyIsCardEdgards(cards.get(i))) {
				if(first) {
					//if we are first then drop the comma
					first = false;
				}
				else {
					//we are not first so add a comma
					newCardString += ",";
				}
				newCardString += cards.get(i);
			}
		}
		final String newCardStringFinal = newCardString;
		if(!newCardString.equals("")) {
			final String message = loyaltyGetSaveMessage(newCardString);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {					
					//save the passed card
					Log.d("Loyalty", "Save the loyalty cards");
					// The LoyaltyTask is started and checkout is shown at once, without waiting
					// for the save to finish.
					LoyaltyTask lt = new LoyaltyTask(DiscountActivity.this);
					lt.cardNumbers = newCardStringFinal;
				    lt.execute();
				    showCheckout();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				showCheckout();
				}
			});
			alertDialog = builder.create();
			alertDialog.show();
		}
		else {
			// Every path through doLoyalty ends in showCheckout, either directly or from a dialog
			// button.
			showCheckout();
		}
	}
	
	public void showErrorMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		// Unlike the other dialogs on this screen, OK only closes the message and leaves the user
		// here.
		dialog.dismiss();
		}
		});
		alertDialog = builder.create();
		alertDialog.show();
	}
}
