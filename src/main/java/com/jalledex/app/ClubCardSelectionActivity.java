/*
 * Lets the user pick which saved loyalty cards to apply, up to a limit passed in the launching
 * intent as availableAmount, then hands the choice to the discount screen. Each resume rebuilds
 * one checkbox row per card from loyaltyGetCards() and resets selectedAmount, which the checkbox
 * listeners keep equal to the number of ticked rows. Save reads the ticked rows back into a
 * JSONArray of number/name objects for showDiscount(cards). Cancel, a zero limit, and the OK
 * button on any error dialog go to showDiscount() with no cards instead.
 */
package com.jalledex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalledex.app.feeds.BapiBasket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClubCardSelectionActivity extends BaseActivity  {
	
	/**
	 * Set by initCards before it calls initCard, which uses it to inflate each row; calling
	 * initCard on its own first would find it null.
	 */
	LayoutInflater mLayoutInflater;
	/**
	 * Maximum number of cards that may be ticked; stays 0 when the intent has no extras or no
	 * availableAmount key, since getInt defaults to 0.
	 */
	int availableAmount = 0;
	/**
	 * Number of ticked rows, reset to 0 whenever initCards rebuilds the list and adjusted by each
	 * row's checkbox listener.
	 */
	int selectedAmount = 0;
	BapiBasket bapiBasket = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.club_card_selection);
		
		Bundle extrasBundle = getIntent().getExtras();
		if (extrasBundle != null) {
			availableAmount = getIntent().getExtras().getInt("availableAmount");
		}
		
		// With no cards allowed there is nothing to choose, so the screen moves straight on to the
		// discount screen.
		if (availableAmount==0){
			showDiscount();
		}
	}
	
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume; initCards clears the container before adding the rows.
        initCards();
        initCardButtons();	
    }
    
    /**
     * Builds one row showing the card's name and number and appends it to cardsContainer; a
     * missing number or name key throws JSONException from the log call, before any row is added.
     */
    public void initCard(JSONObject card) throws JSONException {	
    		Log.d("Loyalty","Init card Number : "+card.getString("number")+" Alias : "+card.getString("name"));
    		//Inflate each slot
	    	View cardSlot = mLayoutInflater.inflate(R.layout.club_card_selection_line, null);  	
	    	
	    	TextView cardNumberAliasText = (TextView) cardSlot.findViewById(R.id.cardNumberAliasText);  
	    	cardNumberAliasText.setText(card.getString("name"));

	    	TextView cardNumberText = (TextView) cardSlot.findViewById(R.id.cardNumberText);  
	    	cardNumberText.setText(card.getString("number"));
	    	
	    	CheckBox cardChecked = (CheckBox) cardSlot.findViewById(R.id.cardChecked);

	    	// Keeps selectedAmount in step with the ticked rows and refuses any tick that would
	    	// push it past availableAmount.
	    	cardChecked.setOnCheckedChangeListener(
	    			new CompoundButton.OnCheckedChangeListener() { 
	    		        @Override
	    		        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
	    		        		Log.d("Loyalty","Card Checked Changed to : "+isChecked);
	    		        		
	    		        		if (isChecked) {
	    		        			selectedAmount++;
	    		        			// Example: with availableAmount 2 and two rows ticked, a third
	    		        			// tick raises the count to 3, which exceeds 2, so the box is
	    		        			// cleared, the count returns to 2 and the dialog reads You can
	    		        			// only select 2 discount cards.
	    		        			if(availableAmount<selectedAmount) {
		    		        			Log.d("Loyalty","Change it back cause you have none left");
		    		        			String message = "You can only select "+availableAmount;
		    		        			// Singular wording for a limit of one, giving You can only
		    		        			// select 1 discount card.
		    		        			if(availableAmount==1) {
		    		        				message+= " discount card.";	    		        				
		    		        			} else {
		    		        				message+= " discount cards.";
		    		        			}
		    		        			
		    		        			//Uncheck card; the listener is not called again while it runs, so take the count back down here
		    		        			buttonView.setChecked(false);
		    		        			selectedAmount--;
		    		        			
		    		        			AlertDialog.Builder builder = new AlertDialog.Builder(ClubCardSelectionActivity.this);
		    		        			builder.setMessage(message)
		    		        			       .setCancelable(false)
		    		        			       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    		        			           @Override
		    		        			           public void onClick(DialogInterface dialog, int id) {
		    		        			        	   dialog.dismiss();
		    		        			           }
		    		        			       });
		    		        			alertDialog = builder.create();
		    		        			alertDialog.show();
	    		        			}	    		        			
	    		        		} else {
	    		        			selectedAmount--;
	    		        			// Clamped so an untick can never drive the count below zero.
	    		        			if(selectedAmount<0){
	    		        				selectedAmount = 0;
	    		        			}
	    		        		}
	    		        		
	    		        		
	    		        		Log.d("Loyalty","Selected : "+selectedAmount);
	    		        		Log.d("Loyalty","Available : "+availableAmount);
	    		        }
	    		    }
	    	);		
	    	
	    	//Add the slot to the container
	    	LinearLayout layoutCardSlots = (LinearLayout) findViewById(R.id.cardsContainer);
	    	layoutCardSlots.addView(cardSlot);
    }
    
    public void initCards() {
    	mLayoutInflater = getLayoutInflater();
    	JSONArray cards = loyaltyGetCards();
    	((LinearLayout) findViewById(R.id.cardsContainer)).removeAllViews();
    	// Freshly built rows start unticked, so the count starts over to match them.
    	selectedAmount = 0;
    	
    	int total = cards.length();
    	for (int x = 0; x < total; x++) {

			// A malformed entry stops the loop: rows already added stay on screen, and the error
			// dialog's OK leads to showDiscount().
			try {
				JSONObject card = cards.getJSONObject(x);
				initCard(card);
			} catch (JSONException e) {
				Log.d("Loyalty","Error getting saved cards : "+e.getMessage());
				showErrorMessage("Error getting saved cards : "+ e.getMessage());
				e.printStackTrace();
				break;
			}
	
    	}	
    }
	
	public void initCardButtons() {		
		Button btnCardCancel = (Button) findViewById(R.id.btnCardCancel);
		btnCardCancel.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					showDiscount();
				}
			}
		);	
		
		Button btnCardSave = (Button) findViewById(R.id.btnCardSave);
		btnCardSave.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					getSelectedCards();
				}
			}
		);
	}
	
	/**
	 * Walks the rows in display order and copies the shown name and number of each ticked row into
	 * a new object; with nothing ticked, an empty array is passed on.
	 */
	public void getSelectedCards() {
		JSONArray cards = new JSONArray();
		LinearLayout layoutCardSlots = (LinearLayout) findViewById(R.id.cardsContainer);
		int cardAmount = layoutCardSlots.getChildCount();
		

		try {
			for(int x=0;x<cardAmount;x++) {
				JSONObject card = new JSONObject();
				View cardContainer = layoutCardSlots.getChildAt(x);
				
		        CheckBox cardChecked = (CheckBox) cardContainer.findViewById(R.id.cardChecked); 
		        if (cardChecked.isChecked()) {
			        TextView cardNumberText = (TextView) cardContainer.findViewById(R.id.cardNumberText);
			        TextView cardNumberAliasText = (TextView) cardContainer.findViewById(R.id.cardNumberAliasText);
			        	
			        		        	
		        	card.put("number", cardNumberText.getText().toString());
		        	card.put("name", cardNumberAliasText.getText().toString());
		        	
		        	cards.put(card);
			        		   
		        }			
			}
			
		} catch (JSONException e) {
			// On a JSON error no list is passed on; the error dialog's OK sends the user to
			// showDiscount() without cards.
			Log.d("Loyalty","Error getting selected cards : "+e.getMessage());
			showErrorMessage("Error getting selected cards : "+ e.getMessage());
			e.printStackTrace();
			return;
		}
		
		//Pass List of Cards to discount screen
		showDiscount(cards);
	}
	
	/**
	 * Blocking dialog whose only button leaves this screen for the discount screen, so any error
	 * reported here ends the selection.
	 */
	public void showErrorMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			   .setCancelable(false)
			   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				   @Override
				   public void onClick(DialogInterface dialog, int id) {
					   showDiscount();
					   dialog.dismiss();
				   }
			   });
		alertDialog = builder.create();
		alertDialog.show();
	}	
    
}
