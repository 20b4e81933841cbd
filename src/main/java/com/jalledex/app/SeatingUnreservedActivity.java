/*
 * Lets the user pick how many unreserved seats to book for a performance and reserves them in the
 * background. onCreate copies the seat counts that SeatingUnreservedTask left in its static
 * fields, and onResume fills a spinner and wires the proceed button. That button switches between
 * a dimmed state, which only warns, and an active state, which starts SubmitTask. SubmitTask opens
 * a Bapi session and reserves the chosen count, then moves on to loyalty card selection or
 * discounts. Failures cancel the task and end the booking session with a reason, and onDestroy
 * resets the shared static counts to -1.
 */
package com.jalledex.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalledex.app.feeds.Bapi;
import com.jalledex.app.tasks.SeatingUnreservedTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SeatingUnreservedActivity extends BookingBaseActivity {
    /**
     * Developer debugging flag (false to disable debugging)
     */
    final private static boolean DEBUG = false;
    final private String TAG = getClass().getSimpleName();
    // Seats which have been selected
    public static Set<String> seatsToBook = new HashSet<String>();
    Bapi bapi;
    /**
     * Copied from SeatingUnreservedTask in onCreate, where -1 in either count marks a failed load
     * of the seating data.
     */
    int performanceSeatsTotal = 0;
    int performanceSeatsBooked = 0;
    int performanceSeatsAvailable = 0;
    ProgressDialog progressDialog = null;
    HashMap<String, String> seatingValues = null;
    SubmitTask submitTask = null;
    
    /**
     * Called when activity starts. 
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.seating_unreserved);
        bapi = new Bapi(this);
        performanceSeatsTotal = SeatingUnreservedTask.performanceSeatsTotal;
        performanceSeatsBooked = SeatingUnreservedTask.performanceSeatsBooked;
        // Seats still free, for example 120 total and 35 booked gives 85.
        performanceSeatsAvailable = performanceSeatsTotal - performanceSeatsBooked;
        // A -1 sentinel in either count expires the session, but onCreate still runs to its end.
        if(performanceSeatsTotal == -1 || performanceSeatsBooked == -1) {
	    	expireBookingSession("Sorry there was a problem retreiving the cinema seating layout.");
    	}
        performanceSeatsAvailable = performanceSeatsTotal - performanceSeatsBooked;
    }

	@Override
	protected void onStart() {
		super.onStart();
		Tracker event = new Tracker("SeatingUnreserved");
		event.addDefaults();
		event.addBookingExtras();
		event.commit();
	}

    /**
     * Called when activities are brought to the front. Shows the seat availability and initialises the booking buttons
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
    	// Without a connection the session is expired instead of building the seating controls.
    	if(!hasConnection()) {
	    	expireBookingSession("Sorry there was a problem retreiving the cinema seating layout.");
    	} else {
            // Manage layout adjustments and the seat amount display
            addPaddingForOverlay();
            TextView textSeatAmountOfTotal = (TextView) findViewById(R.id.textSeatAmountOfTotal);
            textSeatAmountOfTotal.setText(String.format("There are %s seats\nof %s seats available",performanceSeatsAvailable,performanceSeatsTotal));
            initButtonsBooking();
    	}
    }
    
    /**
     * Called when activity no longer in use 
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    /**
     * Called when activity is destroyed
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Reset the seat counts
    	SeatingUnreservedTask.performanceSeatsBooked = -1;
    	SeatingUnreservedTask.performanceSeatsTotal = -1;
    }
    
    @Override
    public void initStyle() {
        super.initStyle();
        // The green headings, button style and dark divider apply only to non-commercial builds or
        // when SkApplication.type is 3.
        if(!SkApplication.isCommercial || SkApplication.type == 3) {
            TextView textSeatingInstruction = (TextView) findViewById(R.id.textSeatingInstruction);
            TextView textSeatingNoticeHeader = (TextView) findViewById(R.id.textSeatingNoticeHeader);
            textSeatingInstruction.setTextAppearance(this,R.style.NormalGreenHeading);
            textSeatingNoticeHeader.setTextAppearance(this,R.style.NormalGreenHeading);
            Button btnSeatingProceed = (Button) findViewById(R.id.btnSeatingProceed);
            SkApplication.styleButton(btnSeatingProceed);
            ImageView imageSeatingDivider1 = (ImageView) findViewById(R.id.imageSeatingDivider1);
            imageSeatingDivider1.setImageResource(R.drawable.n_divider_dark);
        }
    }
    
    public void initButtonsBooking() {
    	   Spinner spinnerAmount = (Spinner) findViewById(R.id.spinnerAmount);
	   List<CharSequence> seatsSelectable = new ArrayList<CharSequence>();
	   // Offers 0 up to at most 15 seats. With 85 available the spinner lists 0 to 15 (16
	   // entries), and with 4 available it lists 0 to 4.
	   int maxSeats = (performanceSeatsAvailable<15)?performanceSeatsAvailable:15;
	   for(int i = 0; i <= maxSeats; i++) {
		   seatsSelectable.add(Integer.toString(i));
	   }
	   ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, seatsSelectable);
	   adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	   spinnerAmount.setAdapter(adapter);
	   // Show the initially selected seat amount
    	int currentAmount = Integer.parseInt(spinnerAmount.getSelectedItem().toString());
	  	TextView textSeatingNumberOfSeats = (TextView) findViewById(R.id.textSeatingNumberOfSeats);
	  	// The plural "S" is added only above 1, so 0 and 1 both read as "SEAT".
	  	textSeatingNumberOfSeats.setText(String.format("%s SEAT%s SELECTED",currentAmount,(currentAmount>1?"S":"")));
	  	// Each new selection rewrites the label and switches the proceed button between its
	  	// enabled and disabled listeners.
	  	spinnerAmount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        public void onItemSelected (AdapterView<?> parentView, View selectedItemView, int position, long id) {
	        	int currentAmount = Integer.parseInt(parentView.getSelectedItem().toString());
	          	TextView textSeatingNumberOfSeats = (TextView) findViewById(R.id.textSeatingNumberOfSeats);
	          	textSeatingNumberOfSeats.setText(String.format("%s SEAT%s SELECTED",currentAmount,(currentAmount>1?"S":"")));
	        	if(currentAmount>0) {
	        		initButtonsBookingProceed();
	        	} else {
	        		initButtonsBookingProceedDisable();
	        	}
	        }

	        public void onNothingSelected(AdapterView<?> parentView) {
	        }
	        
	    });

		Button btnSeatingToPerformance = (Button) findViewById(R.id.btnSeatingToPerformance);
		btnSeatingToPerformance.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(8);
			}
		});
		
    	if(currentAmount>0) {
    		initButtonsBookingProceed();
    	} else {
    		initButtonsBookingProceedDisable();
    	}
    }
    
    /**
     * Dims the proceed button and makes it show a message asking for at least one seat
     */
	public void initButtonsBookingProceedDisable() {
    	Button btnSeatingProceed = (Button) findViewById(R.id.btnSeatingProceed);
    	// Clears the old listener first so a stale proceed handler cannot fire while the button
    	// looks dimmed.
    	btnSeatingProceed.setOnClickListener(null);
    	btnSeatingProceed.setClickable(false);
    	// Alpha 64 of 255 gives the dimmed look; initButtonsBookingProceed restores 255.
    	btnSeatingProceed.getBackground().setAlpha(64);
    	btnSeatingProceed.invalidate();
    	// Setting a listener makes an Android view clickable again, so the dimmed button still
    	// responds, but only with the warning dialog.
    	btnSeatingProceed.setOnClickListener(new View.OnClickListener() {
    	    public synchronized void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SeatingUnreservedActivity.this);
                builder.setMessage("You have to select at least 1 seat")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                // Kept in alertDialog rather than a local variable.
                alertDialog = builder.create();
                alertDialog.show();
    	    }
    	});
    }
	
	public void initButtonsBookingProceed() {
	    Button btnSeatingProceed = (Button) findViewById(R.id.btnSeatingProceed);
	    btnSeatingProceed.setClickable(true);
	    btnSeatingProceed.setOnClickListener(null);
	    btnSeatingProceed.getBackground().setAlpha(255);
	    btnSeatingProceed.invalidate();
	    btnSeatingProceed.setOnClickListener(new View.OnClickListener() {
	    	public synchronized void onClick(View v) {
	    		// Dropping the listener on the first tap stops repeated taps from starting a
	    		// second SubmitTask. The button stays inert until one of the init methods runs
	    		// again, for example from onResume.
	    		v.setOnClickListener(null);
	    		Spinner spinnerAmount = (Spinner) findViewById(R.id.spinnerAmount);
	    		// Falls back to one seat when the spinner reports no selection.
	    		int numberOfSeats = 1;
	    		if(spinnerAmount.getSelectedItem() != null) {
	    			numberOfSeats = Integer.parseInt(spinnerAmount.getSelectedItem().toString());
	    		}
	    		Tracker event = new Tracker("ReserveNumberOfSeats");
	    		event.addDefaults();
	    		event.addBookingExtras();
	    		event.add("numberOfSeats", Integer.toString(numberOfSeats));
	    		event.commit();
	    		// The task is kept in submitTask; its result handling runs in onPostExecute or
	    		// onCancelled.
	    		submitTask = new SubmitTask(numberOfSeats);
	    		submitTask.execute();
	    	}
        });
    }

	/**
	 * Add bottom padding to the scroll area so when we scroll, the content fits nicely above the overlay
	 */
	protected void addPaddingForOverlay() {
		final LinearLayout layoutOverlay = (LinearLayout) findViewById(R.id.layoutBookingOverlay);
        ViewTreeObserver vto = layoutOverlay.getViewTreeObserver(); 
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
            // The padding is applied only on the first pre-draw pass. The listener stays
            // registered and returns true so drawing is never blocked.
            boolean firstRun = true;
        	public boolean onPreDraw() {
        		if(firstRun) {
        			firstRun = false;
    	            int overlayHeight = layoutOverlay.getHeight();
    	            // Add extra padding
    	            overlayHeight += (int) ((SkApplication.overlayPadding) * getResources().getDisplayMetrics().density + 0.5f);
    	            LinearLayout layoutScrollArea = (LinearLayout) findViewById(R.id.layoutSeatingScrollArea);
    	            // Keeps the existing top padding, zeroes the sides, and reserves the overlay
    	            // height at the bottom so scrolled content ends above it.
    	            layoutScrollArea.setPadding(0, layoutScrollArea.getPaddingTop(), 0, overlayHeight);
        		}
        		return true; 
        	} 
        });
	}
    

    @Override
    public void onBackPressed() {
    	// Normal back handling runs only while the booking overlay is showing; otherwise dialog 8
    	// is shown instead of leaving.
    	if(isOverlayDisplaying()) {
    		super.onBackPressed();
    	} else {
    		showDialog(8);
    	}
    }	

	/**
     * Asynchronous seat reservation task, this reserves the chosen number of seats for the performance
     */
    private class SubmitTask extends AsyncTask<Void,Void,Void> {
    	List reservedSeats = null;
    	int numberOfSeats = 0;
    	/**
    	 * Shown by onCancelled when the booking is expired. The exception path in doInBackground
    	 * leaves it unchanged.
    	 */
    	String expireReason = "";
    	
    	protected SubmitTask(int numberOfSeats) {
    		super();
    		this.numberOfSeats = numberOfSeats;
    	}
		/**
		 * Initialise submit task displaying loading dialog
		 * @see android.os.AsyncTask#onPreExecute()
		 */
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		// Dismisses any dialog still showing before creating the new one, so two loading
    		// dialogs are never stacked.
    		if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    		progressDialog = SkApplication.showLoadingDialogMessage(SeatingUnreservedActivity.this, "Reserving seats...", true);
            // Not cancellable, so the user cannot dismiss it mid-reservation and act on seats that
            // are not yet held.
            progressDialog.setCancelable(false);
    	}
    	
    	/**
    	 * Creates a new session and reserves the number of seats, storing the result in reservedSeats
    	 * @see android.os.AsyncTask#doInBackground(Object[])
    	 */
    	@Override
    	protected Void doInBackground(Void... noparam) {
	    	try {
                // A session must exist before seats can be reserved, so a failed newSession skips
                // the reservation entirely.
                if(!bapi.newSession()) {
                	expireReason = "Sorry, a problem occurred creating your session.";
                	// Cancelling here takes the failure path, which shows expireReason and ends the
                	// booking.
                	this.cancel(true);
                } else {
                    // performanceId is passed as a string; a null result means the reservation
                    // failed.
                    reservedSeats = bapi.reserveNumberOfSeats(numberOfSeats,Integer.toString(SkApplication.performanceId));
                    if(reservedSeats == null) {
    	    			// Uses the API's error text as the reason, falling back to a fixed message
    	    			// when that text is blank.
    	    			expireReason = bapi.errors.trim();
    	    			if(expireReason.trim().equals("")) {
    		    			expireReason = "Seats could not be reserved.";
    	    			}
    	    			this.cancel(true);
    	    		}
                }
			} catch (Exception e) {
                // Any exception cancels the task as well, so every failure in doInBackground
                // reaches onCancelled.
                this.cancel(true);
			} 
			return null;
		}
    	
    	/**
    	 * Handles success of submission, hides the loading dialog and moves on to loyalty card selection or discounts
    	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
    	 */
    	@Override
    	protected void onPostExecute(Void  t) {
    		// Routes a task cancelled in doInBackground to the same failure handling as the
    		// framework's cancel path.
    		if(this.isCancelled()) {
    			this.onCancelled();
    		} else {
        		if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        		// See if we have loyalty cards
        		if(loyaltyGetCardsAmount() > 0) {
        			// reservedSeats is non-null here, since a null result cancels the task; its
        			// size is the seat count passed on.
        			showLoyaltyCardSelection(reservedSeats.size());
        		} else {
        			showDiscount();
        		}
    		}
    	}
    	
    	/**
    	 * Handles failure of submission, hides the loading dialog and returns to the movie list
    	 * @see android.os.AsyncTask#onCancelled()
    	 */
    	@Override
    	protected void onCancelled() {
    		if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
			// Posts the expiry to the UI thread, since expireBookingSession works with the
			// activity's views and dialogs.
			runOnUiThread(new Runnable() {
    			public void run() {
    				expireBookingSession(expireReason);
    			}
    		});
    	}
    }
}
