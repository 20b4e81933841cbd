/*
 * Base for booking screens. It intercepts results with request code 5 and either returns to the
 * performances or, after the user confirms, cancels the booking and shows the movie list again.
 * Every other result goes to BaseActivity. It also disables the time filter button.
 */
package com.jalledex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;

	public class BookingBaseActivity extends BaseActivity {
		private static final boolean DEBUG = false;
		private final String TAG = getClass().getSimpleName();
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if(requestCode == 5) {
				// For request code 5, data must not be null. Values of returnToList other than 1
				// and 2 fall through to the default handling.
				int returnToList = data.getIntExtra("com.jalledex.app.returnToList", 0);
				if(returnToList == 2) {
					backToPerformances(data);
					return;
					
				} else if(returnToList == 1) {
					// Kept in a field because the dialog's Yes callback runs later, after this
					// method has returned.
					tmpData = data;
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("Are you sure you want to cancel your booking?")
					       .setCancelable(false)
					       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
									// Now cancel the booking
							        cancelBooking();
									
									// Cancelling restores commercial mode unless the app is in
									// coming-soon mode.
									if(!SkApplication.isComingSoon)
							        	SkApplication.isCommercial = true;
									
									// Set the cinema from the returned data before the list is re-shown
									setCinemaFromIntent(tmpData);
									// The booking session id is cleared before the list is shown.
									SkApplication.bapiSessionId = "";
									showMovieList();
					           }
					       })
					       .setNegativeButton("No", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.cancel();
					           }
					       });
					alertDialog = builder.create();
					// A failure to show the dialog is ignored, which leaves the booking untouched.
					try {
						alertDialog.show();						
					} catch(Exception e) { 
					}
					return;
				}
			} 
			// Do all the usual stuff
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		
		@Override
        public void initTimeButtons() {
			
	    	// Button stuff
		    LinearLayout btnTimeLayout = (LinearLayout)findViewById(R.id.layoutFilterTime);
		    
		    // Layouts without a time filter bar skip this step.
		    if(btnTimeLayout != null) {
		    	// Disable the time filter button
		    	btnTimeLayout.setOnClickListener(null);
		    	btnTimeLayout.setClickable(false);
		    	
		    	ImageView imageBtnTime = (ImageView)findViewById(R.id.imageFilterTime);
		        imageBtnTime.setVisibility(ImageView.GONE);
		    }
	    }
	}
