/*
 * Collects and checks credit card details for a booking, then submits the payment off the UI
 * thread and routes to the booking-complete screen or an error. The amount comes from the basket
 * shared through CreditCardTask's static field. Each resume either expires the booking session
 * when there is no connection, or lays out the total, the expiry spinners and the booking timer.
 * Pressing proceed validates the fields in a fixed order and stops at the first failure with a
 * dialog. Only input that passes every check reaches SubmitTask; a thrown payment call ends the
 * session through onCancelled, otherwise onPostExecute reports the outcome.
 */
package com.jalledex.app;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalledex.app.feeds.Bapi;
import com.jalledex.app.feeds.BapiBasket;
import com.jalledex.app.tasks.CreditCardTask;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreditCardActivity extends BookingBaseActivity {
	
	    
    public final String TAG = getClass().getSimpleName();    
    private static final boolean DEBUG = false;
    
    /**
     * Created in onCreate and used by SubmitTask both for the payment call and afterwards for its
     * errors text and getId() reference.
     */
    Bapi bapi = null;
    BapiBasket bapiBasket;
    
    /**
     * Shown in onPreExecute and dismissed in both onPostExecute and onCancelled, whichever runs.
     */
    ProgressDialog progressDialog;
    
    SubmitTask submitTask;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.creditcard);
        bapi = new Bapi(this);       
        // The basket is read from a static field shared with CreditCardTask and cleared in
        // onDestroy once the screen finishes, so it must be set before this activity starts.
        bapiBasket = CreditCardTask.bapiBasket;
        SkApplication.paymentType = "Credit card";
    }
	
    @Override
    protected void onStart() {
    		super.onStart();
    		// Logs a CreditCard tracking event with default and booking extras each time onStart
    		// runs.
    		Tracker event = new Tracker("CreditCard");
    	    event.addDefaults();
    	    event.addBookingExtras();
    	    event.commit();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        if (!hasConnection()) {
        		expireBookingSession("Unable to process your booking at this time.");
    	} else {
	        addPaddingForOverlay();	    
	        initDisplay();
	        initExpiry();
	        initBookingTimer();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only when the activity is really closing; a recreation for a configuration
        // change is not finishing, so the basket is still there for the new instance.
        if (isFinishing()) CreditCardTask.bapiBasket = null;    	
    }
    
	@Override
	public void initStyle() {
		super.initStyle();
		
		// The green text style and the styled proceed button apply when the app is not commercial
		// or its type is 3; otherwise the layout's own styles stay.
		if (!SkApplication.isCommercial || SkApplication.type==3) {
			TextView textCreditCardYourCell = (TextView)findViewById(R.id.textCreditCardYourCell);
			textCreditCardYourCell.setTextAppearance(this, R.style.MediumGreen);
	
			TextView textCreditCardSmsCellnumber = (TextView)findViewById(R.id.textCreditCardSmsCellnumber);
			textCreditCardSmsCellnumber.setTextAppearance(this, R.style.MediumGreen);
	
			TextView textCreditCardCVV = (TextView)findViewById(R.id.textCreditCardCVV);
			textCreditCardCVV.setTextAppearance(this, R.style.MediumGreen);
	
			TextView textCreditCardExpiry = (TextView)findViewById(R.id.textCreditCardExpiry);
			textCreditCardExpiry.setTextAppearance(this, R.style.MediumGreen);		
	
			TextView textCreditCardNumber = (TextView)findViewById(R.id.textCreditCardNumber);
			textCreditCardNumber.setTextAppearance(this, R.style.MediumGreen);	
	
			TextView textCreditCardHolderName = (TextView)findViewById(R.id.textCreditCardHolderName);
			textCreditCardHolderName.setTextAppearance(this, R.style.MediumGreen);		
	
			Button btnCreditCardProceed = (Button) findViewById(R.id.btnCreditCardProceed);
			SkApplication.styleButton(btnCreditCardProceed);		
		}
	}	    
    
    protected void initDisplay() {    	
        // display pay amount
        DecimalFormat moneyFormat = new DecimalFormat("#0.00");
        // The basket total is divided by 100 as hundredths, so 12345 shows as PAY and then R
        // 123.45 on the next line; #0.00 keeps the leading zero and two decimals, so 5 shows as
        // 0.05.
        String total = moneyFormat.format((double)bapiBasket.getTotal() / 100);
        TextView textCreditCardTotal = (TextView) findViewById(R.id.textCreditCardTotal);
        textCreditCardTotal.setText(String.format("PAY\nR %s", total));
    }
    
    protected void initExpiry() {
		// populate years and set default
		Spinner yearSpinner = (Spinner) findViewById(R.id.spinnerYear);
		List<CharSequence> years = new ArrayList<CharSequence>();
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		// Offers the current year and the seven after it, eight entries in all, with the current
		// year first and therefore selected by default.
		int endYear = currentYear + 7; // limit to +7 years
		for (int i = currentYear; i <= endYear; i++) {
			years.add(Integer.toString(i));
		}
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item, years);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		yearSpinner.setAdapter(adapter);
		
		// set month default
		Spinner monthSpinner = (Spinner) findViewById(R.id.spinnerMonth);
		// Calendar.MONTH counts from 0, as spinner positions do, so the entry at the same index as
		// today's month is preselected.
		int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
		monthSpinner.setSelection(currentMonth);
    }    
    
    
    @Override
    public void initButtons() {
        super.initButtons();   
     
   Button btnCreditCardToCheckout = (Button) findViewById(R.id.btnCreditCardToCheckout);
   btnCreditCardToCheckout.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showCheckout();
		}
   }); 

   Button btnCreditCardProceed = (Button) findViewById(R.id.btnCreditCardProceed);
   btnCreditCardProceed.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// Holds the message for failures that fall through to the single showDialogOK at the
			// end; the cell number and expiry checks show their own dialog and return.
			String alertText = "";
			
			EditText editCreditCardHolderName = (EditText) findViewById(R.id.editCreditCardHolderName);
			EditText editCreditCardNumber = (EditText) findViewById(R.id.editCreditCardNumber);
			EditText editCreditCardCVV = (EditText) findViewById(R.id.editCreditCardCVV);
			EditText editCreditCardSmsCellnumber = (EditText) findViewById(R.id.editCreditCardSmsCellnumber);
			Spinner spinnerMonth = (Spinner) findViewById(R.id.spinnerMonth);
			Spinner spinnerYear = (Spinner) findViewById(R.id.spinnerYear);
			
			String cardHolder = editCreditCardHolderName.getText().toString().trim();
			String cardNumber;
			String cardCVV;
			String smsCellNumber;
			String expiryMonth = null;
			String expiryYear = null;
	    
			if (cardHolder.length() < 1) {
				alertText = "Please enter the Account Holder Name.";
			} else {
				// clean up text
				cardNumber = editCreditCardNumber.getText().toString().replaceAll("\\D", "");  // strip all but digits
				
				// Checked before the Luhn test because an empty string would sum to 0 and pass it.
				if (cardNumber.length() == 0) {
					alertText = "Please enter your credit card number.";
				} else if (!validateCreditCard(cardNumber)) {
					alertText = "Invalid credit card number.";
				} else {
					// get cvv, only up to 5 digits
					cardCVV = editCreditCardCVV.getText().toString().replaceAll("\\D", ""); 
					// Keeps only the first five digits, so 12345678 becomes 12345.
					if (cardCVV.length() > 5) {
						cardCVV = cardCVV.substring(0, 5);
					}
					
					if (cardCVV.length() == 0) {
							alertText = "Please enter a CVV number.";
					} else {
						//get cell number in string format
						smsCellNumber = editCreditCardSmsCellnumber.getText().toString();
						
						// The SMS number is optional: when it is empty, this check is skipped and
						// SubmitTask later skips the SMS send.
						if (!smsCellNumber.equals("")) {
							// Example: 0821234567 matches as 0, then 8, then eight more digits;
							// the text is matched as typed, so 082 123 4567 with spaces fails.
							Pattern pattern = Pattern.compile("^(\\+?27|0)[7|8]\\d{8}$");
							Matcher matcher = pattern.matcher(smsCellNumber);
							if (!matcher.matches()) {
								alertText = "Invalid SMS Notification Cellnumber.";					
			    				showDialogOK(alertText);
			    				return;
			    			} 
						}
						
						// getSelectedItem returns null when the spinner has nothing selected, such
						// as with an empty adapter, and that case gets its own message.
						if (spinnerYear.getSelectedItem() != null) {
							expiryYear = spinnerYear.getSelectedItem().toString();
						} else {
							alertText = "Please select an expiration year.";
		    				showDialogOK(alertText);
		    				return;
						}
	
						if (spinnerMonth.getSelectedItem() != null) {
							expiryMonth = spinnerMonth.getSelectedItem().toString();
						} else {
							alertText = "Please select an expiration month.";
		    				showDialogOK(alertText);
		    				return;
						}
			
						// Passes the digits-only card number, the CVV cut to five digits and the
						// trimmed holder name; the SMS number is passed as typed.
						submitTask = new SubmitTask(cardHolder, cardNumber, cardCVV, expiryMonth, expiryYear, smsCellNumber);
						submitTask.execute();
						return;
					}
				}
			}
    			
    			showDialogOK(alertText);
    			
    			return;

		}
   });       

  }
  
	/**
	 * Pads the bottom of the scroll area by the overlay's height plus SkApplication.overlayPadding
	 * in dp, so the lowest fields can scroll up past the overlay.
	 */
	protected void addPaddingForOverlay() {
		final LinearLayout layoutOverlay = (LinearLayout) findViewById(R.id.layoutBookingOverlay);
		ViewTreeObserver vto = layoutOverlay.getViewTreeObserver();
	    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		  // The height is known only once layout has run, which the pre-draw callback waits for;
		  // this flag makes the padding apply once, while the listener stays registered and
		  // returns true so drawing goes on.
		  boolean firstRun = true;
		  @Override
		  public boolean onPreDraw() {

		    if (firstRun) {
		      firstRun = false;
		      int overlayHeight = layoutOverlay.getHeight(); // height is ready
		      // Converts dp to px with rounding: a 120 px overlay and 10 dp of padding at density
		      // 2.0 give 120 + (int)(20.5) = 140 px.
		      overlayHeight = overlayHeight + (int) (SkApplication.overlayPadding * getResources().getDisplayMetrics().density + 0.5f);
		      LinearLayout layoutScrollArea = (LinearLayout) findViewById(R.id.layoutCreditCardScrollArea);
		      layoutScrollArea.setPadding(0, layoutScrollArea.getPaddingTop(), 0, overlayHeight);
		    }
			
		    return true;
		  }
	    });
	}
    
	/**
	 * Luhn check: from the rightmost digit, every second digit is doubled and a doubled value over
	 * 9 becomes its digit sum (16 gives 6 + 1 = 7); the number is valid when the total is a
	 * multiple of 10.
	 */
	private boolean validateCreditCard(String cardNumber) {
		// Luhn MOD-10 Validation

		boolean valid = true;

		int sum = 0;
		boolean evenPosition = false;
		int x;
		// Example 18: the 8 is taken as is, the 1 is doubled to 2, the total is 10, so it passes;
		// 19 totals 11 and fails.
		for (int i = cardNumber.length() - 1; i >= 0; i--) {
			// Each character is a single ASCII digit here because the caller stripped every \D
			// match before calling.
			x = Integer.parseInt(cardNumber.substring(i, i + 1));
			if (evenPosition) {
				x *= 2;
				if (x > 9) {
					x = x % 10 + 1;
				}
			}
			sum += x;
			if (evenPosition) {
				evenPosition = false;
			} else {
				evenPosition = true;
			}
		}
		if (sum % 10 != 0) {
			valid = false;
		}
	
		return valid;
	}
	
	/**
	 * Runs the payment and the optional SMS on a background thread; the UI-thread callbacks read
	 * the result through the paid flag and bapi.
	 */
	private class SubmitTask extends AsyncTask<Void, Void, Void> {
    	
    	/**
    	 * Set only by the payment call's result; it chooses between the complete screen and the
    	 * error dialog, and whether a caught exception cancels the task.
    	 */
    	boolean paid = false;
    	String cardHolder = "";
    	String cardNumber = "";
    	String cardCVV = "";
    	String expiryMonth = "";
    	String expiryYear = "";
    	String smsCellNumber = "";

		protected SubmitTask(String cardHolder, String cardNumber, String cardCVV, String expiryMonth, String expiryYear, String smsCellNumber) {
			this.cardHolder = cardHolder;
			this.cardNumber = cardNumber;
			this.cardCVV = cardCVV;
			this.expiryMonth = expiryMonth;
			this.expiryYear = expiryYear;
			this.smsCellNumber = smsCellNumber;
		}
    	
        @Override
        protected Void doInBackground(Void... params) {
        	try {
				paid = bapi.submitCreditCardPayment(cardHolder, cardNumber, cardCVV, expiryMonth, expiryYear);
				if (paid==true && smsCellNumber.equals("")==false) bapi.sendSMS(smsCellNumber, "creditCard");
			} catch (Exception e) {				
				// An exception before the payment went through cancels the task, so onCancelled runs
				// instead of onPostExecute; a failed SMS after a successful payment does not.
				if (!paid) cancel(true);
			}   
            return null;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so the user cannot dismiss it while the payment call is in progress.
            progressDialog = SkApplication.showLoadingDialogMessage(CreditCardActivity.this, "Processing Payment...", true);
			progressDialog.setCancelable(false);            
        }

        @Override
        protected void onPostExecute(Void result) {
        		if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    			Tracker event = new Tracker("CreditCardSubmit");
        	    event.addDefaults();
        	    event.addBookingExtras();
        	    // Records the outcome as the string true or false.
        	    event.add("success", paid?"true":"false");
        	    event.commit();  
        	    
            	if (paid==true) {
            		showBookingComplete();
            	} else {
            		// Prefers the error text gathered by bapi; if it is blank after trimming, a
            		// fixed failure message carrying bapi.getId() as the reference number is shown
            		// instead.
            		String message = bapi.errors.trim();
        			if (message.equals("")) {
        				message = "The transaction has failed and your account has not been debited. \nFor further assistance please speak to the manager on duty or contact Ticketline. \nReference number: " + bapi.getId() + " \nTicketline: 000 00000";
        			}
        			showDialogOK(message);            		
            	}        		
        }
        
    	@Override
        protected void onCancelled() {
    		if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    		
			// Builds the message the same way as onPostExecute, but instead of leaving the user on
			// this screen with a dialog, it ends the booking session with that message.
			String tmpMessage = bapi.errors.trim();
			if (tmpMessage.equals("")) {
				tmpMessage = "The transaction has failed and your account has not been debited. \nFor further assistance please speak to the manager on duty or contact Ticketline. \nReference number: " + bapi.getId() + " \nTicketline: 000 00000";
			}        		
			
			final String message = tmpMessage;
			// runOnUiThread runs the call at once when it is already on the main thread, and posts
			// it to that thread otherwise.
			runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	        		expireBookingSession(message);    		
	            }
	        });    		            	
        }        
    }	
  
}
