/*
 * Lists the user profiles held in SkApplication.userProfiles so one can be chosen, and goes to
 * profile login when that list is null or empty. onResume rebuilds the adapter each time, adds a
 * blank footer to the list once, and sizes that footer on first draw to the overlay's height plus
 * padding, so the last row can scroll clear of the overlay. Each row's login button stores its
 * profile in SkApplication.selectedProfile and then calls doLoyalty. doLoyalty either runs
 * ProfileEditTask or asks in a dialog whether to save the membership card before showing the
 * dashboard. The back button empties the shared profile list and returns to login.
 */
package com.jalledex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalledex.app.feeds.ProfileParser;
import com.jalledex.app.feeds.ProfileParser.SkProfile;
import com.jalledex.app.tasks.ProfileEditTask;

import java.util.List;

public class ProfileSelectActivity extends BaseActivity {
	// status
	private static final boolean DEBUG = false;

	private final String TAG = getClass().getSimpleName();

	// list component objects
	protected Cursor cursorList;
	private SkProfileSelectionAdapter mAdapter;
	private ListView mList;

	ProfileParser profileParser = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The parser gets this activity as its context; onCreate must run before anything uses it.
		profileParser = new ProfileParser(this);

		setContentView(R.layout.profile_select_list);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Tracker event = new Tracker("ProfileSelectProfile");
		event.addDefaults();
		event.commit();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each resume rebuilds the adapter from the shared list, so profiles added or removed
		// elsewhere show up on return.
		if (SkApplication.userProfiles != null
				&& SkApplication.userProfiles.size() > 0) {
			// get list control
			mList = (ListView) findViewById(R.id.listProfileSelect);

			// create adapter over the user profiles
			mAdapter = new SkProfileSelectionAdapter(this,
					R.layout.profile_select_list_item, SkApplication.userProfiles);
			
			
			// create dummy item to extend the list past the overlay
			TextView footerView = (TextView) getLayoutInflater().inflate(
					R.layout.blankview, null);
			// The footer is only padding: it cannot take focus or be enabled, and it is added as
			// not selectable, so taps on it do nothing.
			footerView.setFocusable(false);
			footerView.setEnabled(false);
			footerView.setBackgroundColor(Color.BLACK);

			// add dummy item to footer of list, once: the list keeps it across resumes
			if (mList.getFooterViewsCount() == 0) {
				mList.addFooterView(footerView, null, false);
			}

			// Only registers a pre-draw listener; the footer gets its real height on the next
			// draw, after the overlay has been measured.
			addPaddingForOverlay();

			// set list adapter
			mList.setAdapter(mAdapter); 

			TextView titleCrumb = (TextView) findViewById(R.id.textMovieDetailName);
			titleCrumb.setText("SELECT A PROFILE");

		} else {
			showProfileLogin();
		}

	}

	// initialise the style of the actionscreen
	@Override
	public void initStyle() {
		// global call to style
		super.initStyle();
	}

	// declare buttons
	@Override
	public void initButtons() {
		// call global button activation
		super.initButtons();

		Button btnProfileSelectBack = (Button) findViewById(R.id.btnProfileSelectBack);

		btnProfileSelectBack
				.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The adapter wraps the same list object, so it is detached before the
						// list is cleared rather than left showing data that changed under it; the
						// emptied list also makes the next resume go to login.
						if(SkApplication.userProfiles != null) {
							mList.setAdapter(null);
							mList = null;
							SkApplication.userProfiles.clear();
						}
						showProfileLogin();
					}
				});
	}
	
	/**
	 * Decides what happens after a profile is chosen, reading SkApplication.selectedProfile, which
	 * the row button sets just before calling. hasMcNumber is reset to false and persisted first,
	 * so every path that does not reach the card branch leaves it false. No profile, or a card
	 * number of "0" (non-member), goes straight to ProfileEditTask. Otherwise the flag is set true
	 * and the number of stored cards matching the number decides between the save dialog and
	 * ProfileEditTask.
	 */
	public void doLoyalty(int profileId) {
		int card_count;
		
		SkApplication.hasMcNumber = false;
		persistMcNumber();

		if (SkApplication.selectedProfile == null) {
			ProfileEditTask profileTask = new ProfileEditTask(this, profileId);
			profileTask.execute();
		} else {
			String mcNumber = SkApplication.selectedProfile.getMcNumber();

			if (mcNumber.equals("0")) {
				ProfileEditTask profileTask = new ProfileEditTask(this, profileId);
				profileTask.execute();
			} else {
				// Set so profile has membership card number
				SkApplication.hasMcNumber = true;
				persistMcNumber();
				
				// Final copies so the dialog's anonymous listeners can capture them.
				final String mc_number = mcNumber;
				final String user_alias = SkApplication.selectedProfile.getFirstName() + " " + SkApplication.selectedProfile.getLastName();
				Log.d("Loyalty", "We have a card now start doing stuff");
				card_count = loyaltyHasCardNumber(mc_number);

				// Worked cases: count 0 gives the dialog; count 1 gives the dialog only if
				// loyaltyIsCardEdgards is true; count 1 otherwise, or 2 or more, goes to
				// ProfileEditTask.
				boolean isOk = false;
				if(card_count == 0) {
					Log.d("Loyalty", "We do not have this card");
					isOk = true;
				}
				if(1 == card_count) {
					//are we dealing with an edgards card?
					if(loyaltyIsCardEdgards(mc_number)) {
						Log.d("Loyalty", "We have this card but only 1 and it is an edgards card");
						isOk = true;
					}
				}
				
				// Both ids are set before either branch, so the dialog path and the task path see
				// the chosen profile id.
				SkApplication.savedProfileId = profileId;
				SkApplication.profileId = profileId;
				
				if(isOk) {
					String message = loyaltyGetSaveMessage(mc_number);
					
					//ask whether the card should be saved
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// Not cancelable, so the user must pick a button; both go to the dashboard,
					// and only Yes saves the card first.
					builder.setMessage(message)
					       .setCancelable(false)
					       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   Log.d("Loyalty", "Save the loyalty card");
					        	   loyaltySaveCard(user_alias, mc_number);
					        	   showDashboard();
					        	   dialog.cancel();
					           }
					       })
					       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   //carry on but we do not save
					        	   showDashboard();
					        	   dialog.cancel();
					           }
					       });
					alertDialog = builder.create();
					alertDialog.show();
				} else {
					//card is already known, so we carry on as normal.
					ProfileEditTask profileTask = new ProfileEditTask(this, profileId);
					profileTask.execute();
				}
			}
		}
	}
	
	/**
	 * Makes the list's footer as tall as the overlay plus SkApplication.overlayPadding, converted
	 * from dp to pixels. The overlay's height is only known once layout has run, so the work waits
	 * for a pre-draw callback instead of reading the height here.
	 */
	protected void addPaddingForOverlay() {
		final LinearLayout layoutOverlay = (LinearLayout) findViewById(R.id.layoutOverlay);
		ViewTreeObserver vto = layoutOverlay.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			boolean firstRun = true;

			public boolean onPreDraw() {
				// The resize runs on the first draw only; the listener then removes itself, so
				// resumes do not pile listeners up.
				if (firstRun) {
					firstRun = false;
					layoutOverlay.getViewTreeObserver().removeOnPreDrawListener(this);

					int overlayHeight = layoutOverlay.getHeight();
					// convert dp to px
					final float scale = getResources().getDisplayMetrics().density;
					// Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 10 dp at
					// density 1.75 gives 17.5 + 0.5 = 18 px rather than 17.
					int padding = (int) (SkApplication.overlayPadding * scale + 0.5f);
					overlayHeight += padding;

					TextView footerView = (TextView) findViewById(R.id.blankView);
					AbsListView.LayoutParams lpFooter = (AbsListView.LayoutParams) footerView
							.getLayoutParams();
					// Layout params can be null before the footer is laid out; setHeight and
					// setMinimumHeight still apply the height in that case.
					if (lpFooter != null) {
						lpFooter.height = overlayHeight;
						footerView.setLayoutParams(lpFooter);
					}
					footerView.setHeight(overlayHeight);
					footerView.setMinimumHeight(overlayHeight);
				}
				// Returning true lets the current draw go ahead.
				return true;
			}
		});
	}

	/**************************************
	 * 
	 * Custom Adapter
	 * 
	 **************************************/
	public static class SkProfileSelectionAdapter extends
			ArrayAdapter<SkProfile> {
		private final String TAG = getClass().getSimpleName();
		private static final boolean DEBUG = false;

		protected LayoutInflater mLayoutInflater = null;
		protected int textViewResourceId = -1;
		ProfileSelectActivity activity;

		/**
		 * The context must be a ProfileSelectActivity, since it is cast to one for doLoyalty and
		 * text styling; any other context throws ClassCastException here.
		 */
		public SkProfileSelectionAdapter(Context context, int resource,
				List<SkProfile> objects) {
			super(context, resource, objects);

			textViewResourceId = resource;
			mLayoutInflater = ((Activity) context).getLayoutInflater();
			activity = (ProfileSelectActivity) context;
		}

		@Override
		public long getItemId(int position) {
			SkProfile item = getItem(position);
			// Profile ids are numeric strings; a non-numeric id throws NumberFormatException.
			return Long.parseLong(item.getId());
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Reuses a recycled row when the list passes one and inflates a new row only
			// otherwise.
			if (view == null) {
				view = mLayoutInflater.inflate(textViewResourceId, parent,
						false);
			}

			SkProfile profile = getItem(position);

			// assign the view we are converting to a local variable
			TextView textProfileSelectTitle = (TextView) view
					.findViewById(R.id.textProfileSelectTitle);
			TextView textProfileSelectNumber = (TextView) view
					.findViewById(R.id.textProfileSelectNumber);

			String mcNumber = profile.getMcNumber();
			// "0" is the non-member marker, the same value doLoyalty tests before running
			// ProfileEditTask.
			if ("0".equals(mcNumber)) {
				mcNumber = "Non-Member";
			}

			final int profileId = Integer.parseInt(profile.getId());

			textProfileSelectTitle.setText(profile.getFullName());
			textProfileSelectNumber.setText(mcNumber);

			// reference buttons
			Button btnLogin = (Button) view
					.findViewById(R.id.btnProfileSelectLogin);

			// Non-commercial builds, and type 3, get the alternate button, text and background
			// styling; all other cases keep the layout's defaults.
			if (!SkApplication.isCommercial || SkApplication.type == 3) {
				SkApplication.styleButton(btnLogin);
				textProfileSelectNumber.setTextAppearance(activity,
						R.style.SmallGreen);
				view.setBackgroundResource(R.drawable.n_bkg_item_up);
			}

			final SkProfile selectedProfile = profile;

			// set button event
			btnLogin.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Stored before doLoyalty runs, because doLoyalty reads the selection from
					// SkApplication.selectedProfile.
					SkApplication.selectedProfile = selectedProfile;
					activity.doLoyalty(profileId);
				}
			}); // end button event handler

			return view;
		}
	}
	
}
