/*
 * Shows the loyalty cards saved on the device as editable rows, each with a fixed number label and
 * an alias field, and writes edited aliases back. Each resume clears the container and rebuilds
 * one row per card from loyaltyGetCards, then wires the Save and Cancel buttons. Deleting a row
 * asks for confirmation and calls loyaltyDeleteCard, while Save rebuilds the whole card list from
 * the rows on screen and stores it as a JSON string in shared preferences before returning to the
 * movie list.
 */
package com.jalledex.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClubCardActivity extends BaseActivity {
	/**
	 * Set at the start of initCards, so initCard must not run before it.
	 */
	LayoutInflater mLayoutInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.club_cards);

	}

	@Override
	public void onResume() {
		super.onResume();
		initCards();
		initCardButtons();

	}

	/**
	 * Throws JSONException when the card object lacks a number or name, which makes initCards
	 * stop.
	 */
	public void initCard(JSONObject card) throws JSONException {
		/*
		 * Adds an editable row for one saved card
		 */
		Log.d("Loyalty", "Init card Number : " + card.getString("number") + " Alias : " + card.getString("name"));
		View cardSlot = mLayoutInflater.inflate(R.layout.club_cards_line, null);

		TextView cardNumberLabel = (TextView) cardSlot.findViewById(R.id.cardNumberLabel);
		cardNumberLabel.setText(card.getString("number"));

		EditText cardNumberEdit = (EditText) cardSlot.findViewById(R.id.cardNumberEdit);
		cardNumberEdit.setText(card.getString("name"));

		// Captured for the delete dialog, so it names the card as loaded, not any alias edited
		// since.
		final String cardNumber = card.getString("number");
		final String cardName = card.getString("name");

		final RelativeLayout cardContainer = (RelativeLayout) cardSlot.findViewById(R.id.cardContainer);
		ImageView deleteCard = (ImageView) cardSlot.findViewById(R.id.cardDelete);

		deleteCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ask for confirmation before removing the card
				AlertDialog.Builder builder = new AlertDialog.Builder(ClubCardActivity.this);
				builder.setMessage("Are you sure you want to remove " + cardNumber + "?").setCancelable(false)
						.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Log.d("Loyalty", "Remove the loyalty card");
								// loyaltyDeleteCard returns how many cards remain; with none left
								// the error dialog closes the screen, otherwise only this row's
								// container is removed from its parent.
								int remainingCards = loyaltyDeleteCard(cardName, cardNumber);
								if (remainingCards == 0) {
									showErrorMessage("You have no more club cards to manage.", true);
								} else {
									ViewGroup vg = (ViewGroup) (cardContainer.getParent());
									vg.removeView(cardContainer);
								}
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				alertDialog = builder.create();
				alertDialog.show();

			}
		});

		// Rows are appended in the array's order, which saveCards later walks.
		LinearLayout layoutCardSlots = (LinearLayout) findViewById(R.id.cardsContainer);
		layoutCardSlots.addView(cardSlot);

	}

	public void initCards() {
		/*
		 * Get the loyalty cards saved on the device and render them
		 */
		mLayoutInflater = getLayoutInflater();

		JSONArray cards = loyaltyGetCards();

		int length = cards.length();
		// Rows are rebuilt on every resume, so the ones already there are removed first.
		((LinearLayout) findViewById(R.id.cardsContainer)).removeAllViews();
		for (int i = 0; i < length; i++) {
			try {
				initCard(cards.getJSONObject(i));
			} catch (JSONException e) {
				Log.d("Loyalty", "Error getting saved cards : " + e.getMessage());
				showErrorMessage("Error getting saved cards : " + e.getMessage(), true);
				e.printStackTrace();
				// The loop stops at the first bad card; rows added before it stay on screen.
				break;
			}
		}

	}

	public void initCardButtons() {

		Button btnCardCancel = (Button) findViewById(R.id.btnCardCancel);
		btnCardCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMovieList();

			}
		});

		Button btnCardSave = (Button) findViewById(R.id.btnCardSave);
		btnCardSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCards();

			}
		});
	}

	public void saveCards() {

		JSONArray cards = new JSONArray();
		LinearLayout layoutCardSlots = (LinearLayout) findViewById(R.id.cardsContainer);
		// Each child of the container becomes one card object; the number is read back from its
		// label, so only aliases can change here.
		int cardAmount = layoutCardSlots.getChildCount();

		for (int i = 0; i < cardAmount; i++) {
			try {

				JSONObject card = new JSONObject();

				View cardContainer = layoutCardSlots.getChildAt(i);

				TextView cardNumberLabel = (TextView) cardContainer.findViewById(R.id.cardNumberLabel);
				card.put("number", cardNumberLabel.getText().toString());

				EditText cardNumberEdit = (EditText) cardContainer.findViewById(R.id.cardNumberEdit);
				// The filter keeps digits, letters and spaces; the length check is made on the
				// filtered text, so "a!!" becomes "a" and is rejected.
				final String name = cardNumberEdit.getText().toString().trim().replaceAll("[^0-9A-Za-z ]", "");

				if (name.length() >= 3) {
					// Stores the same filtered text computed above, e.g. "Jo's card" is saved as
					// "Jos card".
					card.put("name", cardNumberEdit.getText().toString().trim().replaceAll("[^0-9A-Za-z ]", ""));
				} else {
					// The first short alias aborts the whole save: nothing is written, the field
					// shows the filtered text, and the screen stays open since close is false.
					showErrorMessage("All aliases have to be at least 3 characters long.", false);
					cardNumberEdit.setText(name);
					return;
				}

				cards.put(card);

			} catch (JSONException e) {
				Log.d("Loyalty", "Error saving cards : " + e.getMessage());
				showErrorMessage("Error getting saved cards : " + e.getMessage(), true);
				e.printStackTrace();
				return;
			}
		}

		// The saved string replaces the whole stored list; commit writes it synchronously before
		// the movie list is shown.
		SharedPreferences sharedPrefs = getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("loyaltyCards", cards.toString());
		editor.commit();

		Log.d("Loyalty", "New card numbers saved");
		showMovieList();
	}

	/**
	 * Shows a dialog that the back key cannot dismiss; when close is true, tapping Ok also returns
	 * to the movie list.
	 */
	public void showErrorMessage(String message, final boolean close) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (close) {
							showMovieList();
						}
						dialog.dismiss();
					}
				});
		alertDialog = builder.create();
		alertDialog.show();

	}

}
