/*
 * Takes payment for the current booking with a voucher. It reads the basket handed over by
 * MiMoneyTask, shows the total, and validates the voucher number and cell numbers before
 * submitting. The payment is submitted off the UI thread through Bapi, and an SMS is sent to the
 * optional notification number if one was given. On success it moves to the booking-complete
 * screen; otherwise it shows Bapi's error text. Each resume either expires the booking session
 * when there is no connection, or adds bottom padding for the booking overlay, shows the total and
 * starts the booking timer.
 */
package com.jalledex.app;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalledex.app.feeds.Bapi;
import com.jalledex.app.feeds.BapiBasket;
import com.jalledex.app.tasks.MiMoneyTask;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiMoneyActivity extends BookingBaseActivity {
    public final String TAG = getClass().getSimpleName();
    private static final boolean DEBUG = false;
    

    BapiBasket bapiBasket;
    
    Bapi bapi = null;

	SubmitTask submitTask;
	
	// Progress Dialog
    ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mimoney);
		
		bapi = new Bapi(this);
		
		// The basket is handed over through a static field on MiMoneyTask; it must be set before
		// this screen starts, and onDestroy clears it once the screen finishes.
		bapiBasket = MiMoneyTask.bapiBasket;
		
		// Records the chosen payment method application-wide for later booking steps.
		SkApplication.paymentType = "mimoney";
	}
	
	@Override
	protected void onStart() {
        super.onStart();
        
        // Send a screen view
        Tracker event = new Tracker("MiMoney");
        event.addDefaults();
        event.addBookingExtras();
        event.commit();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// With no connection, none of the display setup below runs.
		if(!hasConnection()) {
			expireBookingSession("Unable to process your booking at this time.");
		} else {
			// Add some padding to the scroll area to account for the booking overlay
			addPaddingForOverlay();
			
			// Display values
			initDisplay();
			
			// Initiate our booking timer
			initBookingTimer();
		}
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		
		// The handed-over basket is cleared only when the activity is really finishing. A destroy
		// caused by a configuration change keeps it, so the recreated screen still finds it.
		if (isFinishing()) MiMoneyTask.bapiBasket = null;
	}
	
	@Override
	public void initStyle() {
		super.initStyle();
		
		// The alternate styling applies to non-commercial builds or when type is 3.
		if(!SkApplication.isCommercial || SkApplication.type == 3) {
			TextView textMiMoneyVoucher = (TextView)findViewById(R.id.textMiMoneyVoucher);
			TextView textMiMoneyCell = (TextView)findViewById(R.id.textMiMoneyCell);
			TextView textMiMoneyYourCell = (TextView)findViewById(R.id.textMiMoneyYourCell);
			
			textMiMoneyVoucher.setTextAppearance(this, R.style.MediumGreen);
			textMiMoneyCell.setTextAppearance(this, R.style.MediumGreen);
			textMiMoneyYourCell.setTextAppearance(this, R.style.MediumGreen);
			
			Button btnMiMoneyProceed = (Button)findViewById(R.id.btnMiMoneyProceed);
			SkApplication.styleButton(btnMiMoneyProceed);
		}
	}
	
	protected void initDisplay() {
		DecimalFormat moneyFormat = new DecimalFormat("#0.00");
		// The total is in cents, so 12350 becomes 123.5, is formatted as "123.50" and is shown as
		// "PAY\nR 123.50".
		String total = moneyFormat.format(bapiBasket.getTotal() / 100.00);
		TextView textMiMoneyTotal = (TextView)findViewById(R.id.textMiMoneyTotal);
		textMiMoneyTotal.setText(String.format("PAY\nR %s", total));
	}
	
	@Override
	public void initButtons() {
		super.initButtons();
		
		Button btnMiMoneyToCheckout = (Button)findViewById(R.id.btnMiMoneyToCheckout);
		btnMiMoneyToCheckout.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                showCheckout();
            }
        });
		
		Button btnMiMoneyProceed = (Button)findViewById(R.id.btnMiMoneyProceed);
		btnMiMoneyProceed.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	EditText editMiMoneyVoucherNumber = (EditText)findViewById(R.id.editMiMoneyVoucherNumber);
            	EditText editMiMoneyCellnumber = (EditText)findViewById(R.id.editMiMoneyCellnumber);
            	EditText editMiMoneySmsCellnumber = (EditText)findViewById(R.id.editMiMoneySmsCellnumber);
            	
            	// Numeric only
            	String voucherNumber = editMiMoneyVoucherNumber.getText().toString().replaceAll("\\D", "");
            	
            	// Non-digits were stripped, so "1234-5678-…" counts only its digits, and fewer
            	// than 18 digits are rejected.
            	if(voucherNumber.length() < 18) {
            		showDialogOK("Invalid voucher number.");
            	} else {
            		// Validate Cell Number
                	String cellNumber = editMiMoneyCellnumber.getText().toString();
                	// Accepts a cell number such as 0821234567 or +27821234567: a leading 0, 27 or
                	// +27, then 7 or 8, then exactly eight digits. The number is not stripped
                	// first, so spaces make it fail.
                	Pattern p = Pattern.compile("^(\\+?27|0)[7|8]\\d{8}$");
					Matcher m = p.matcher(cellNumber);
					
					if(!m.matches()) {
						showDialogOK("Invalid Cell number.");
					} else {
						// Validate SMS Notification Cell Number
						String smsCellNumber = editMiMoneySmsCellnumber.getText().toString();
						// The SMS number is optional. An empty field skips validation, and
						// anything else must match the same pattern.
						if(!smsCellNumber.equals("") && !p.matcher(smsCellNumber).matches()) {
							showDialogOK("Invalid SMS Notification Cellnumber.");
						} else {
							// Attempt to submit the payment
							
							submitTask = new SubmitTask(voucherNumber, cellNumber, smsCellNumber);
							submitTask.execute();
						}
					}
            	}
            	
            }
        });
	}
	
	protected void addPaddingForOverlay() {
		final LinearLayout layoutOverlay = (LinearLayout)findViewById(R.id.layoutBookingOverlay);
		ViewTreeObserver vto = layoutOverlay.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			// Padding is applied only on the first pre-draw of this listener. The listener is
			// never removed, and every onResume adds another one.
			boolean firstRun = true;
			
			@Override
			public boolean onPreDraw() {
				if(firstRun) {
					firstRun = false;
					
					int overlayHeight = layoutOverlay.getHeight();
					// The dp value is turned into pixels with rounding. A 100 px overlay with 10
					// dp of padding at density 2 gives 100 + 20 = 120 px of bottom padding.
					overlayHeight = overlayHeight + (int) (SkApplication.overlayPadding * getResources().getDisplayMetrics().density + 0.5f);
					
					LinearLayout layoutScrollArea = (LinearLayout)findViewById(R.id.layoutMiMoneyScrollArea);
					layoutScrollArea.setPadding(0, layoutScrollArea.getPaddingTop(), 0, overlayHeight);
				}
				
		        return true;
		    }
		});
	}
	
	/* Async task to submit the mimoney */
	private class SubmitTask extends AsyncTask<Void, Void, Void> {
		public final String TAG = getClass().getSimpleName();
		
		/**
		 * paid is set in doInBackground and read in onPostExecute, and it stays false if
		 * submission throws.
		 */
		boolean paid = false;
		String voucherNumber = "";
		String cellNumber = "";
		String smsCellNumber = "";
		
		protected SubmitTask(String voucherNumber, String cellNumber, String smsCellNumber) {
			
			this.voucherNumber = voucherNumber;
			this.cellNumber = cellNumber;
			this.smsCellNumber = smsCellNumber;
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Any exception is swallowed and leaves paid false, so the failure path shows whatever
			// Bapi recorded in errors.
			try {
				paid = bapi.submitMiMoneyPayment(voucherNumber, cellNumber);
				// The SMS is sent only after a successful payment and only when a notification
				// number was entered.
				if(paid && !smsCellNumber.equals("")) {
					bapi.sendSMS(smsCellNumber, "mimoney", voucherNumber);
				}
			} catch(Exception e) {}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The dialog goes into the activity's field, so onPostExecute and onCancelled can
			// dismiss it.
			progressDialog = SkApplication.showLoadingDialogMessage(MiMoneyActivity.this, "Validating voucher...");
			progressDialog.setCancelable(false);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(progressDialog != null && progressDialog.isShowing()) {
	        	progressDialog.dismiss();
	        }
			
			// Track success or failure
			Tracker event = new Tracker("MiMoneySubmit");
	        event.addDefaults();
	        event.addBookingExtras();
	        event.add("success", paid ? "true" : "false");
	        event.commit();
			
			if(paid) {
				// Show the booking complete screen
				showBookingComplete();
			} else {
				// Get errors from bapi
				String message = bapi.errors.trim();
				// Bapi's accumulated error text is shown with its surrounding whitespace removed.
				showDialogOK(message);
			}
		}
		
		@Override
		protected void onCancelled() {
			if(progressDialog != null && progressDialog.isShowing()) {
	        	progressDialog.dismiss();
	        }
			
			// A cancelled submission ends the booking session, using Bapi's error text as the
			// message.
			MiMoneyActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					expireBookingSession(bapi.errors);
				}
			});
		}
	}
}
