/*
 * Lets a signed-in user edit their profile across three tabs (personal details with up to three
 * favourite cinemas, communication sources, and communication options), then submits everything in
 * a background task. It needs a profile held statically by ProfileEditTask. While online with that
 * profile loaded, onResume rebuilds a ProfileParser and the three step helpers, which fill the
 * layout from the parser's lists and rebind the submit button for their tab. Checkbox states for
 * sources and options are collected in checkedProfileOptions, while text fields, gender, birthday
 * and cinemas are copied into activity fields by checkFieldsStepOne. The tab listener uses the
 * allowStep flags set by validateStepOne to send the user back to an unfinished step, and
 * SubmitTask validates again before sending the details and then the options.
 */
package com.jalledex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalledex.app.feeds.ProfileParser;
import com.jalledex.app.tasks.ProfileEditTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileEditActivity extends BaseActivity {
	public final String TAG = getClass().getSimpleName();

	private static final boolean DEBUG = false;
	/**
	 * View id given to the unsubscribe checkbox built by ProfileStepTwo, so that
	 * checkFieldsStepOne and the option checkboxes' listener can find it through findViewById.
	 */
	public static final int VIEW_CB_UNSUBSCRIBE = 1001;

	/**
	 * Tab positions in the order initTabs adds the tabs; they are compared with
	 * TabHost.getCurrentTab() and stored in currentTab.
	 */
	protected static final int indexTabDetails = 0;
	protected static final int indexTabCommSources = 1;
	protected static final int indexTabCommOptions = 2;

	/**
	 * Gates read by the tab listener. validateStepOne resets the second and third to true and
	 * clears both when step one fails, while allowStepOne keeps its initial true in this class.
	 */
	protected boolean allowStepOne = true;
	protected boolean allowStepTwo = true;
	protected boolean allowStepThree = true;

	/**
	 * Step helpers are created in onResume only when a profile is loaded, so they stay null until
	 * then; the tab listener calls their onResume and must not run before they exist.
	 */
	protected ProfileStepOne profileStepOne = null;
	protected ProfileStepTwo profileStepTwo = null;
	protected ProfileStepThree profileStepThree = null;

	/**
	 * Holds the message for the first check that failed in checkFieldsStepOne; validateStepOne
	 * shows it.
	 */
	public String errorMessage = "";

	//Tab parameters
	public int currentTab;
	/**
	 * Indicator views made by initTabs. Calling performClick on one switches to that tab and runs
	 * the tab listener, which is how the code moves between steps.
	 */
	public View tabIndicatorCommSources;
	public View tabIndicatorCommOptions;
	TabHost mTabHost;
	View tabIndicatorDetails;

	//ContentView Data
	boolean receiveInfo = true;
	String firstName = null;
	String lastName = null;
	String email = null;
	String gender = null;
	String birthday = null;
	String cellphone = null;
	/**
	 * Spinner values for the three favourite cinemas; null, empty or "0" means none was chosen.
	 */
	String favouriteCinema1 = null;
	String favouriteCinema2 = null;
	String favouriteCinema3 = null;

	//Profile Service Model
	ProfileParser.SkProfile profile;
	public ProfileParser profileParser;
	/**
	 * Maps each option id to the checked state of every checkbox that createCheckBox builds. It is
	 * seeded with the starting state, updated by each box's listener, and sent by SubmitTask to
	 * editProfileOptions.
	 */
	public Map<String, Boolean> checkedProfileOptions = new HashMap<String, Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_register);

		// A profile already loaded by ProfileEditTask builds the tabs right away. If none is
		// loaded, a positive profile id starts a load, and otherwise the login screen is shown;
		// onResume builds no steps while there is no profile.
		profile = ProfileEditTask.profile;

		if( profile == null) {
			if(SkApplication.profileId > 0){
				(new ProfileEditTask(this, SkApplication.profileId)).execute();
			} else {
				showProfileLogin();
			}
		} else {
			// Tabs are added before the change listener is attached. Adding the first tab selects
			// it, and with the listener already in place that would call it while the step helpers
			// are still null.
			mTabHost = (TabHost)findViewById(R.id.tabhostProfileRegister);

			initTabs();
			initTabButtons();
		}
	}
	@Override
	protected void onStart() {
		super.onStart();

		// Records a view event for this screen on every start, including a return from the
		// background.
		Tracker event = new Tracker("ProfileEdit");
		event.addDefaults();
		event.commit();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Without an active network, the only way out of this non-cancelable dialog is its Ok
		// button, which leaves for the movie list; nothing is loaded in this branch.
		if(!hasInternetConnection()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Unable to connect to the internet. Please check your connecton and try again.")
				   .setCancelable(false)
				   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   dialog.dismiss();

						   showMovieList();
					   }
			   	});

			alertDialog = builder.create();
			alertDialog.show();
		} else if (profile != null) {
			// The parser must exist before the step helpers, because their init methods read its
			// cinema, communication and genre lists.
			profileParser = new ProfileParser(this);

			initProfileValues();

			// Step one's spinners and date picker are filled before its onResume binds the submit
			// button. Steps two and three rebuild their checkbox lists, which also resets
			// checkedProfileOptions to the parsed states.
			profileStepOne = new ProfileStepOne(this);
			profileStepOne.initFavouriteCinemas();
			profileStepOne.initBirthdayPicker(birthday);
			profileStepOne.onResume();

			profileStepTwo = new ProfileStepTwo(this);
			profileStepTwo.initCommunicationSources();

			profileStepThree = new ProfileStepThree(this);
			profileStepThree.initCommunicationOptions();

			//Save profile and check push
			saveProfileId();
			checkPushRegistration();
		}
	}

	/**
	 * Returns true when getActiveNetworkInfo returns any entry and false when it returns null.
	 */
	public boolean hasInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		if (ni != null)
        	return true;
        else
        	return false;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Copies the loaded profile into the activity fields and the step one inputs; receiveInfo is
	 * true only for the exact string "1".
	 */
	public void initProfileValues()
	{
		firstName = profile.getFirstName();
		lastName = profile.getLastName();
		email = profile.getEmail();
		gender = profile.getGender();
		birthday = profile.getBirthdate();
		cellphone = profile.getCellphone();

		receiveInfo = "1".equals(profile.getReceiveInfo());

		// An mcNumber of "0" means there is no card. Any other value sets
		// SkApplication.hasMcNumber and offers to save the card under the user's full name.
		// persistMcNumber runs in both cases.
		String mcNumber = SkApplication.selectedProfile.getMcNumber();

		if(!mcNumber.equals("0"))
		{
			SkApplication.hasMcNumber = true;
			doLoyalty(mcNumber, firstName + " " + lastName);
		} else {
			SkApplication.hasMcNumber = false;
		}

		persistMcNumber();


		EditText editProfileEditName = (EditText)findViewById(R.id.editProfileEditName);
		EditText editProfileEditSurname = (EditText)findViewById(R.id.editProfileEditSurname);
		EditText editProfileEditEmail = (EditText)findViewById(R.id.editProfileEditEmail);
		EditText editProfileEditCell = (EditText)findViewById(R.id.editProfileEditCell);

		keyBoardCloseFix(editProfileEditCell);

		// Any gender other than exactly "Female" checks the male button.
		RadioButton radioProfileEditGender;
		if(gender.equals("Female"))
		{
			radioProfileEditGender = (RadioButton)findViewById(R.id.radioProfileEditFemale);
		} else {
			radioProfileEditGender = (RadioButton)findViewById(R.id.radioProfileEditMale);
		}

		radioProfileEditGender.setChecked(true);

		editProfileEditName.setText(firstName);
		editProfileEditSurname.setText(lastName);
		editProfileEditEmail.setText(email);
		editProfileEditCell.setText(cellphone);
	}
	/**
	 * Offers to save the card only when loyaltyHasCardNumber reports 0, or exactly 1 and
	 * loyaltyIsCardEdgards returns true; with 2 or more, or with 1 that fails that test, no dialog
	 * appears. The final copies let the Yes listener use the arguments.
	 */
	public void doLoyalty(String number, String name)
	{
		final String mc_number = number;
    	final String alias = name;

		Log.d("Loyalty", "We have a card now start doing stuff");

		int amount = loyaltyHasCardNumber(number);

		boolean saveCard = false;

		if(0 == amount)
		{
			Log.d("Loyalty", "We do not have this card");

			saveCard = true;
		}

		if(1 == amount && loyaltyIsCardEdgards(number))
		{
			Log.d("Loyalty", "We have this card but only 1 and it is an edgards card");

			saveCard = true;
		}

		if(saveCard)
		{
			String message = loyaltyGetSaveMessage(number);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message)
	        		.setCancelable(false)
	        		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int id) {
	        				Log.d("Loyalty", "Save the loyalty card");

	        				loyaltySaveCard(alias, mc_number);
	        			}})
	        		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int id) {
	        				dialog.cancel();
	        			}
			});

			alertDialog = builder.create();
			alertDialog.show();
		}
	}
	/**
	 * Runs checkFieldsStepOne and sets the tab gates from its result. Both gates are reset first,
	 * so a pass reopens steps two and three; a failure jumps back to the details tab, shows
	 * errorMessage and blocks those steps until a later call passes.
	 */
	public boolean validateStepOne()
	{
		boolean allow = false;

		//Put all page tabs in a known state
		allowStepTwo = true;
		allowStepThree = true;

		if(!checkFieldsStepOne()) {
			tabIndicatorDetails.performClick();

			showDialogOK(errorMessage);

			allowStepTwo = false;
			allowStepThree = false;
		} else {
			allow = true;
		}

		return allow;
	}
	/**
	 * Reads each input in a fixed order and stops at the first failure, leaving that field's
	 * message in errorMessage and usually blinking the field. Fields read before the failure are
	 * already copied into the activity. Returns true only when every check passes.
	 */
	public boolean checkFieldsStepOne()
	{
		boolean allowSubmit = false;

		// Check fields
		try{
			//Get First Name
			this.firstName = getStringFromView(R.id.editProfileEditName);
		} finally {
			// The check sits in finally so it runs even if reading the view throws. Returning
			// false from there discards that exception, while a passing check lets it propagate.
			if(this.firstName == null || "".equals(this.firstName)){
				errorMessage = "Please enter a first name.";
				blinkView(R.id.editProfileEditName);

				return allowSubmit;
			}
		}
		try{
			//Get Last Name
			this.lastName = getStringFromView(R.id.editProfileEditSurname);
		} finally {
			if(this.lastName == null || "".equals(this.lastName)) {
				errorMessage = "Please enter a surname.";
				blinkView(R.id.editProfileEditSurname);

				return allowSubmit;
			}
		}
		try{
			//Get Email
			this.email = getStringFromView(R.id.editProfileEditEmail);
		} finally {
			if(!ProfileParser.validateEmail(email)) {
				errorMessage = "Please enter a email address.";
				blinkView(R.id.editProfileEditEmail);

				return allowSubmit;
			}
		}
		try{
			//Get Gender
			this.gender = getStringFromView(R.id.rgProfileEditGender);
		} finally {
			// Gender is read from the radio group through getStringFromView; an empty or null
			// result counts as no selection.
			if(this.gender == null || "".equals(this.gender)) {
				errorMessage = "Please select a gender.";
				blinkView(R.id.rgProfileEditGender);

				return allowSubmit;
			}
		}
		try{
			//Get Birthday
			this.birthday = getStringFromView(R.id.dateProfileEditBirthday);

			// Any exception here fails the step, including a null text or one that does not parse
			// against yyyy-MM-dd. The parsed value is thrown away and the string itself is kept in
			// birthday.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			sdf.parse(this.birthday);

		} catch(Exception e) {
			errorMessage = "Please enter a valid birthday.";
			blinkView(R.id.dateProfileEditBirthday);

			return allowSubmit;
		}
		try{
			//Get Cellphone
			this.cellphone = getStringFromView(R.id.editProfileEditCell);
		} finally {
			if(!ProfileParser.validateCellphoneNumber(cellphone)) {
				errorMessage = "Please enter a cellphone number.";
				blinkView(R.id.editProfileEditCell);

				return allowSubmit;
			}
		}

		// At least one of the three cinema spinners must hold something other than null, empty or
		// "0"; for example "0", "12", "0" passes because the second value sets fav.
		boolean fav = false;

		//Get favourite cinemas.
		try{
			this.favouriteCinema1 = getStringFromView(R.id.spinnerProfileFavouriteCinema1);
		} finally {
			if(this.favouriteCinema1 == null || "".equals(this.favouriteCinema1) || "0".equals(this.favouriteCinema1))
			{

			} else {
				fav = true;
			}
		}

		try{
			this.favouriteCinema2 = getStringFromView(R.id.spinnerProfileFavouriteCinema2);
		} finally {
			if(this.favouriteCinema2 == null || "".equals(this.favouriteCinema2) || "0".equals(this.favouriteCinema2))
			{

			} else {
				fav = true;
			}
		}

		try{
			this.favouriteCinema3 = getStringFromView(R.id.spinnerProfileFavouriteCinema3);
		} finally {
			if(this.favouriteCinema3 == null || "".equals(this.favouriteCinema3) || "0".equals(this.favouriteCinema3))
			{

			} else {
				fav = true;
			}
		}

		// Unlike the other failures, this one blinks no field.
		if(!fav)
		{
			errorMessage = "Please select at least 1 cinema";
			return allowSubmit;
		}

		// Reads the unsubscribe box that ProfileStepTwo adds, so step two's checkbox list must be
		// built before this runs; a checked box turns receiveInfo off.
		CheckBox cbUnsubscribe = (CheckBox)findViewById(VIEW_CB_UNSUBSCRIBE);
		receiveInfo = !cbUnsubscribe.isChecked();

		allowSubmit = true;

		return allowSubmit;
  	}
	@Override
	public void initButtons()
	{
		initFooterButtons();

		TextView title = (TextView)findViewById(R.id.textMovieDetailName);
		title.setText("MY PROFILE");

		// The back button acts as log out. It clears the cached profiles and the static profile so
		// onCreate will not reuse them, then opens the login screen.
		Button btnProfileEditBack = (Button)findViewById(R.id.btnProfileEditBack);
		btnProfileEditBack.setText("LOG OUT");
		btnProfileEditBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SkApplication.userProfiles.clear();
				SkApplication.selectedProfile = null;
				ProfileEditTask.profile = null;

				showProfileLogin();
			}
		});
	}
	/**
	 * Guards tab switches against the allowStep gates, then runs the onResume of the step being
	 * entered.
	 */
	public void initTabButtons() {
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				int selectedTab = mTabHost.getCurrentTab();

				// A blocked step redirects by clicking another indicator, which runs this listener
				// again for that tab. From a blocked step three it goes to step two when that is
				// allowed, otherwise to the details tab.
				if(selectedTab != indexTabDetails || allowStepOne) {
					if(selectedTab == indexTabCommSources && !allowStepTwo) {
						showDialogOK("Please complete the current step.");
						tabIndicatorDetails.performClick();

						return;
					} else if(selectedTab == indexTabCommOptions && !allowStepThree) {
						if(allowStepTwo) {
							showDialogOK("Please complete the current step.");
							tabIndicatorCommSources.performClick();
						} else {
							showDialogOK("Please complete the current step.");
							tabIndicatorDetails.performClick();
						}

						return;
					}
				}

				// Each step's onResume relabels and rebinds the submit button, so the button acts
				// for the visible tab. Entering step two or three also closes the keyboard.
				if(selectedTab == indexTabDetails) {
					//Execute onResume for first tab.
					profileStepOne.onResume();
				} else if(selectedTab == indexTabCommSources) {
					profileStepTwo.onResume();

					closeKeyboard();
				} else if(selectedTab == indexTabCommOptions) {
					profileStepThree.onResume();

					closeKeyboard();
				}

				// The slide-in animation plays only when the tab actually changes, not when the
				// same tab is selected again.
				if(currentTab != selectedTab)
				{
					View currentView = mTabHost.getCurrentView();
					Animation animation = AnimationUtils.loadAnimation(ProfileEditActivity.this,
						R.anim.slide_up_in);
					currentView.setAnimation(animation);
				}

				currentTab = selectedTab;
	        }
		});
	}
	@Override
	public void initStyle()
	{
		super.initStyle();

		// The alternate styling applies when the app is not commercial or its type is 3, the same
		// rule used by initTabs, createHeadingView and ProfileStepOne.initStyle.
		if(!SkApplication.isCommercial || SkApplication.type == 3)
		{
			Button btnProfileEditSubmit = (Button)findViewById(R.id.btnProfileEditSubmit);
			SkApplication.styleButton(btnProfileEditSubmit);

			ImageView imageSeatingDivider1 = (ImageView)findViewById(R.id.imageSeatingDivider1);
			imageSeatingDivider1.setImageResource(R.drawable.n_divider_dark);
		}
	}
	public void initTabs()
	{
		mTabHost.setup();

		//Set tab background
		int tab_indicator_background = R.drawable.tab_indicator_background;

		if(!SkApplication.isCommercial || SkApplication.type == 3)
			tab_indicator_background = R.drawable.n_tab_indicator_background;

		/*
		 * Step 1 of Profile
		 */
		TabHost.TabSpec spec = mTabHost.newTabSpec("tabProfileEditDetails");
		spec.setContent(R.id.scrollProfileEditDetails);

		// Each indicator is inflated against the tab widget to get its layout params but is not
		// attached; addTab attaches it. Each title is HTML combining a big step label with a small
		// grey caption.
		tabIndicatorDetails = getLayoutInflater().inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
		tabIndicatorDetails.setBackgroundResource(tab_indicator_background);

		TextView textTabTitleDetail = (TextView) tabIndicatorDetails.findViewById(android.R.id.title);
		textTabTitleDetail.setSingleLine(false);
		textTabTitleDetail.setText(Html.fromHtml("<big>STEP 1</big><br/><small><font color=\""+SkApplication.getColor("grey")+"\">MY DETAILS</small>"));

		spec.setIndicator(tabIndicatorDetails);
		mTabHost.addTab(spec);

		/*
		 * Step 2 of Profile
		 */
		spec = mTabHost.newTabSpec("tabProfileEditCommSources");
        spec.setContent(R.id.scrollProfileEditCommSources);

        tabIndicatorCommSources = getLayoutInflater().inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
        tabIndicatorCommSources.setBackgroundResource(tab_indicator_background);

		TextView textTabTitleCommSources = (TextView) tabIndicatorCommSources.findViewById(android.R.id.title);
		textTabTitleCommSources.setSingleLine(false);
		textTabTitleCommSources.setText(Html.fromHtml("<big>STEP 2</big><br/><small><font color=\""+SkApplication.getColor("grey")+"\">COMM VIA</small>"));

		spec.setIndicator(tabIndicatorCommSources);
        mTabHost.addTab(spec);

		/*
		 * Step 3 of Profile
		 */
    	spec = mTabHost.newTabSpec("tabProfileEditCommOptions");
        spec.setContent(R.id.scrollProfileEditCommOptions);

        tabIndicatorCommOptions = getLayoutInflater().inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
        tabIndicatorCommOptions.setBackgroundResource(tab_indicator_background);

		TextView textTabTitleCommOptions = (TextView) tabIndicatorCommOptions.findViewById(android.R.id.title);
		textTabTitleCommOptions.setSingleLine(false);
		textTabTitleCommOptions.setText(Html.fromHtml("<big>STEP 3</big><br/><small><font color=\""+SkApplication.getColor("grey")+"\">COMM OPTIONS</small>"));

		spec.setIndicator(tabIndicatorCommOptions);
        mTabHost.addTab(spec);
	}

	/**
	 * Builds a full-width option checkbox tagged with its option id and records its starting state
	 * in checkedProfileOptions. setChecked runs before any listener exists, so it does not fire
	 * one.
	 */
	public View createCheckBox(String caption, String tag, boolean checked)
	{
		CheckBox cbOption = new CheckBox(this);
		cbOption.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		cbOption.setText(caption);
		cbOption.setTag(tag);
		cbOption.setChecked(checked);

		// Initialize checkedProfileOptions Map
		checkedProfileOptions.put(tag, checked);

		cbOption.setTextAppearance(this, R.style.MediumWhite);

	    cbOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	@Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    		String profileOptionId = (String) buttonView.getTag();

	    		// Update Map of checkbox select/checked state
	    		if(checkedProfileOptions.containsKey(profileOptionId)) {
	    			checkedProfileOptions.remove(profileOptionId);
	    		}
	    		checkedProfileOptions.put(profileOptionId, isChecked);

	    		// Checking any option while the communication sources tab is showing clears the
	    		// unsubscribe box, the reverse of that box clearing all others. Clearing it fires
	    		// its own listener with isChecked false, which does nothing.
	    		if(isChecked && currentTab == indexTabCommSources) {
	    			CheckBox cbUnsubscribe = (CheckBox)findViewById(VIEW_CB_UNSUBSCRIBE);

		    		if(cbUnsubscribe != null) {
		    			cbUnsubscribe.setChecked(false);
		    		}
	    		}
	        }
	    });

		return cbOption;
	}
	/**
	 * Builds a section header with 10 pixels of left padding, keeping the other paddings. Its
	 * background color follows the same commercial and type 3 rule as initStyle.
	 */
	public View createHeadingView(String headingText)
	{
		TextView textViewHeading = new TextView(this);
		textViewHeading.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		textViewHeading.setText(headingText);
		textViewHeading.setTextAppearance(this, R.style.BigWhite);

		int paddingLeft = 10;
		textViewHeading.setPadding(paddingLeft, textViewHeading.getPaddingTop(), textViewHeading.getPaddingRight(),
				textViewHeading.getPaddingBottom());

		if(SkApplication.isCommercial && SkApplication.type != 3)
		{
			textViewHeading.setBackgroundColor(SkApplication.getColor("darkerblue"));
		} else {
			textViewHeading.setBackgroundColor(SkApplication.getColor("darkergreen"));
		}

		return textViewHeading;
	}
	/**
	 * Each call starts a new SubmitTask, because an AsyncTask instance can run only once.
	 */
	public void submitProfile() {
		(new SubmitTask()).execute();
	}
	/**
	 * Waits for the overlay's next pre-draw, when its height is known. It then sets the tab's
	 * scroll area bottom padding to that height plus overlayPadding converted from dp to pixels
	 * and rounded; for example, an overlay of 120 px with overlayPadding 10 and density 2.0 gives
	 * 120 + (int) 20.5 = 140. The padding is set rather than added, so repeated calls do not grow
	 * it.
	 */
	protected void addPaddingForOverlay(final View tabView){
		final LinearLayout layoutOverlay = (LinearLayout)findViewById(R.id.layoutOverlay);
		final ViewTreeObserver vto = layoutOverlay.getViewTreeObserver();

		vto.addOnPreDrawListener( new ViewTreeObserver.OnPreDrawListener() {
			// This flag belongs to each listener, so every call adds one more listener that pads
			// its own tab a single time and then removes itself.
			boolean firstRun = true;
			@Override
			public boolean onPreDraw() {
				if(firstRun){
					firstRun = false;
					layoutOverlay.getViewTreeObserver().removeOnPreDrawListener(this);

					int overlayHeight = layoutOverlay.getHeight();
					overlayHeight = overlayHeight + ((int)(SkApplication.overlayPadding * getResources().getDisplayMetrics().density + 0.5f));

					LinearLayout layoutScrollArea = (LinearLayout)tabView.findViewById(R.id.layoutScrollArea);

					layoutScrollArea.setPadding(0, layoutScrollArea.getPaddingTop(), 0, overlayHeight);
				}

				return true;
			}
		});
	}

	/**
	 * Helper for the details tab; it holds no profile data of its own and works on the activity's
	 * fields and views.
	 */
	public static class ProfileStepOne {
		public final String TAG = getClass().getSimpleName();

		private static final boolean DEBUG = false;

		public boolean firstRun = false;
		ProfileEditActivity mActivity;
		ScrollView mContentView;

		public ProfileStepOne(ProfileEditActivity activity) {
			mActivity = activity;

			mContentView = (ScrollView)mActivity.findViewById(R.id.scrollProfileEditDetails);
		}
		public void onResume() {
			mContentView.fullScroll(ScrollView.FOCUS_UP);

			mActivity.addPaddingForOverlay(mContentView);

			initSubmitButtons();
			initStyle();

			firstRun = false;
		}
		/**
		 * On step one the button validates the fields and moves to step two only on success.
		 */
		public void initSubmitButtons() {
			Button btnProfileEditSubmit = (Button)findViewById(R.id.btnProfileEditSubmit);
			btnProfileEditSubmit.setText("NEXT");
			btnProfileEditSubmit.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					if(mActivity.validateStepOne()) {
						mActivity.tabIndicatorCommSources.performClick();
					}
				}
			});
		}
		protected View findViewById(int id){
			return mActivity.findViewById(id);
		}
		/**
		 * All three spinners share one adapter over the parser's cinema list. Options whose
		 * selected value is "1" are preselected by their order "1", "2" or "3", with their ids
		 * copied to the matching activity field; other order values are ignored.
		 */
		public void initFavouriteCinemas() {
			//Spinners
			Spinner spinnerFavourite1 = (Spinner)findViewById(R.id.spinnerProfileFavouriteCinema1);
			Spinner spinnerFavourite2 = (Spinner)findViewById(R.id.spinnerProfileFavouriteCinema2);
			Spinner spinnerFavourite3 = (Spinner)findViewById(R.id.spinnerProfileFavouriteCinema3);

			List<ProfileParser.SkProfileOption> profileCinemas = mActivity.profileParser.getProfileCinemas();

        	SkProfileSectionAdapter adapterCinemaFavourites = new SkProfileSectionAdapter(mActivity,
        															android.R.layout.simple_spinner_item, profileCinemas);
        	adapterCinemaFavourites.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        	spinnerFavourite1.setAdapter(adapterCinemaFavourites);
        	spinnerFavourite2.setAdapter(adapterCinemaFavourites);
        	spinnerFavourite3.setAdapter(adapterCinemaFavourites);

        	for(ProfileParser.SkProfileOption profileCinema : profileCinemas) {
        		if(profileCinema.getSelected().equals("1")) {
        			String order = profileCinema.getOrder();

        			if(order.equals("1")) {
        				mActivity.favouriteCinema1 = profileCinema.getId();

        				// getPosition looks the option up in the same list the adapter wraps, so
        				// the same object is found.
        				spinnerFavourite1.setSelection(adapterCinemaFavourites.getPosition(profileCinema));
        			} else if(order.equals("2")) {
        				mActivity.favouriteCinema2 = profileCinema.getId();

        				spinnerFavourite2.setSelection(adapterCinemaFavourites.getPosition(profileCinema));
        			} else if(order.equals("3")) {
        				mActivity.favouriteCinema3 = profileCinema.getId();

        				spinnerFavourite3.setSelection(adapterCinemaFavourites.getPosition(profileCinema));
        			}
        		}
        	}
		}
		/**
		 * Expects year-month-day separated by dashes. The month is reduced by one because
		 * DatePicker months start at 0, so a middle part of 07 becomes month index 6. A parse or
		 * index error falls back to today, and a null birthday leaves the picker uninitialised.
		 */
		public void initBirthdayPicker(String birthday) {
			if (birthday != null) {
				String[] birthdaySplit = TextUtils.split(birthday, "-");
				try{
					initBirthdayPicker(Integer.parseInt(birthdaySplit[0]), Integer.parseInt(birthdaySplit[1])-1,
							Integer.parseInt(birthdaySplit[2]));
				}catch(Exception e){
					initBirthdayPicker(-1, -1, -1);
				}
			}
		}
		/**
		 * Negative arguments mean today. The listener keeps the picker between 1 January of the
		 * current year minus 109 and today: an earlier year snaps to that 1 January, and any date
		 * after today, such as a later month in the current year, snaps back to today.
		 */
		public void initBirthdayPicker(int defaultYear, int defaultMonth, int defaultDay) {
			//DatePicker
			DatePicker dateProfileEditBirthday = (DatePicker)findViewById(R.id.dateProfileEditBirthday);

            Calendar c = Calendar.getInstance();
            final int currentYear = c.get(Calendar.YEAR);
            final int currentMonth = c.get(Calendar.MONTH);
            final int currentDay = c.get(Calendar.DAY_OF_MONTH);

            //Birthday can only be 109 years before today
            final int minYear = currentYear-109;

            if(defaultYear < 0 || defaultMonth < 0 || defaultDay < 0){
            	defaultYear = currentYear;
            	defaultMonth = currentMonth;
	            defaultDay = currentDay;
            }

            dateProfileEditBirthday.init(defaultYear, defaultMonth, defaultDay, new DatePicker.OnDateChangedListener(){
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
					//Check minimum year
					if(year < minYear)
						view.updateDate(minYear, 0, 1);

					//Check for more than 0 month of January
					if(monthOfYear < 0 && year == minYear)
						view.updateDate(minYear, 0, 1);

					//Check for more than 0 day of January
					if(dayOfMonth < 1 && year == minYear && monthOfYear == 0)
						view.updateDate(minYear, 0, 1);

					//Check for less than current year
					if(year > currentYear)
						view.updateDate(currentYear, currentMonth, currentDay);

					//Check for less than December
					if(monthOfYear > currentMonth && year == currentYear)
						view.updateDate(currentYear, currentMonth, currentDay);

					//Check for less than day of month
					if(dayOfMonth > currentDay && year == currentYear &&
						monthOfYear == currentMonth)
						view.updateDate(currentYear, currentMonth, currentDay);
				}
            });
		}
		public void initStyle()
		{
			if(!SkApplication.isCommercial || SkApplication.type == 3)
			{
				TextView textProfileEditName = (TextView)findViewById(R.id.textProfileEditName);
				textProfileEditName.setTextAppearance(mActivity, R.style.MediumGreen);

				TextView textProfileEditSurname = (TextView)findViewById(R.id.textProfileEditSurname);
				textProfileEditSurname.setTextAppearance(mActivity, R.style.MediumGreen);

				TextView textProfileEditEmail = (TextView)findViewById(R.id.textProfileEditEmail);
				textProfileEditEmail.setTextAppearance(mActivity, R.style.MediumGreen);

				TextView textProfileEditCell = (TextView)findViewById(R.id.textProfileEditCell);
				textProfileEditCell.setTextAppearance(mActivity, R.style.MediumGreen);

				TextView textProfileBirthday = (TextView)findViewById(R.id.textProfileBirthday);
				textProfileBirthday.setTextAppearance(mActivity, R.style.MediumGreen);

				TextView textProfileEditBirthday = (TextView)findViewById(R.id.textProfileEditBirthday);
				textProfileEditBirthday.setTextAppearance(mActivity, R.style.MediumGreen);

				TextView textProfileFavouriteCinema1 = (TextView)findViewById(R.id.textProfileFavouriteCinema1);
				textProfileFavouriteCinema1.setTextAppearance(mActivity, R.style.MediumGreen);

				TextView textProfileFavouriteCinema2 = (TextView)findViewById(R.id.textProfileFavouriteCinema2);
				textProfileFavouriteCinema2.setTextAppearance(mActivity, R.style.MediumGreen);

				TextView textProfileFavouriteCinema3 = (TextView)findViewById(R.id.textProfileFavouriteCinema3);
				textProfileFavouriteCinema3.setTextAppearance(mActivity, R.style.MediumGreen);
			}
		}
	}
	/**
	 * Helper for the communication options tab, built from the parser's genre sections; its button
	 * submits the whole profile.
	 */
	public static class ProfileStepThree {
		public final String TAG = getClass().getSimpleName();

		private static final boolean DEBUG = false;

		public boolean firstRun = false;
		ProfileEditActivity mActivity;
		ScrollView mContentView = null;

		public ProfileStepThree(ProfileEditActivity activity) {
			mActivity = activity;

			mContentView = (ScrollView)mActivity.findViewById(R.id.scrollProfileEditCommOptions);
		}
		public void onResume() {
			mContentView.fullScroll(ScrollView.FOCUS_UP);

			mActivity.addPaddingForOverlay(mContentView);

			initSubmitButtons();
		}
		/**
		 * Clears the scroll area first so that rebuilding on each onResume does not duplicate
		 * rows. It then adds a heading per section followed by one checkbox per option, checked
		 * when selected is "1".
		 */
		public void initCommunicationOptions() {
			LinearLayout parentView = (LinearLayout)mContentView.findViewById(R.id.layoutScrollArea);
			parentView.removeAllViews();

			//Get Groups and Options for Communication Options
			List<ProfileParser.SkProfileSection> profileSections = mActivity.profileParser.getProfileGenres();

			for (int i=0; i< profileSections.size(); i++) {
				ProfileParser.SkProfileSection profileSection = profileSections.get(i);

				//Add Section Header
				View textHeading = mActivity.createHeadingView(profileSection.getName());
				parentView.addView(textHeading);

				List<ProfileParser.SkProfileOption> profileOptions = profileSection.getOptions();
				for(int j=0; j< profileOptions.size(); j++) {
					ProfileParser.SkProfileOption profileOption = profileOptions.get(j);

					//Add Section Options
					View checkboxOption = mActivity.createCheckBox(profileOption.getName(), profileOption.getId(),
							"1".equals(profileOption.getSelected()));
					parentView.addView(checkboxOption);
				}
			}
		}
		public void initSubmitButtons() {
			Button btnProfileEditSubmit = (Button)findViewById(R.id.btnProfileEditSubmit);
			btnProfileEditSubmit.setText("UPDATE");
			btnProfileEditSubmit.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mActivity.submitProfile();
				}
			});
		}
		protected View findViewById(int id){
			return mActivity.findViewById(id);
		}
	}
	/**
	 * Helper for the communication sources tab; it follows the same layout pattern as step three
	 * and adds an unsubscribe box at the end.
	 */
	public static class ProfileStepTwo {
		public final String TAG = getClass().getSimpleName();

		private static final boolean DEBUG = false;

		public boolean firstRun = false;
		ProfileEditActivity mActivity;
		ScrollView mContentView = null;

		public ProfileStepTwo(ProfileEditActivity activity) {
			mActivity = activity;

			mContentView = (ScrollView)mActivity.findViewById(R.id.scrollProfileEditCommSources);
		}
		public void onResume() {
			mContentView.fullScroll(ScrollView.FOCUS_UP);

			mActivity.addPaddingForOverlay(mContentView);

			initSubmitButtons();

			firstRun = false;
		}
		/**
		 * Rows are rebuilt from the parser's communication sections. The unsubscribe box is added
		 * last, and its listener walks every checkbox in this same layout.
		 */
		public void initCommunicationSources() {
			final LinearLayout parentView = (LinearLayout)mContentView.findViewById(R.id.layoutScrollArea);
			parentView.removeAllViews();

			//Get Groups and Options for Communication Sources
			List<ProfileParser.SkProfileSection> profileSections = mActivity.profileParser.getProfileCommunications();

			for (int i=0; i< profileSections.size(); i++) {
				ProfileParser.SkProfileSection profileSection = profileSections.get(i);

				//Add Section Header
				View textHeading = mActivity.createHeadingView(profileSection.getName());
				parentView.addView(textHeading);

				List<ProfileParser.SkProfileOption> profileOptions = profileSection.getOptions();
				for(int j=0; j< profileOptions.size(); j++) {
					ProfileParser.SkProfileOption profileOption = profileOptions.get(j);

					//Add Section Options
					View checkboxOption = mActivity.createCheckBox(profileOption.getName(), profileOption.getId(),
							"1".equals(profileOption.getSelected()));
					parentView.addView(checkboxOption);
				}
			}

			//Add Unsubscribe options
			View textHeading = mActivity.createHeadingView("Unsubscribe");
			parentView.addView(textHeading);

			// Its starting state is applied while createCheckBox's listener is still attached, so
			// checkedProfileOptions records it under "unsubscribe"; the listener set next replaces
			// that one.
			CheckBox checkboxOption = (CheckBox) mActivity.createCheckBox("Unsubscribe me from all communications.", "unsubscribe", false);
			checkboxOption.setId(VIEW_CB_UNSUBSCRIBE);
			checkboxOption.setChecked(!mActivity.receiveInfo);
			checkboxOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking unsubscribe clears every other checkbox here, and each cleared
					// box's own listener records false in checkedProfileOptions.
					if(isChecked) {
						// Unselect all other selected checkboxes (except this one).
						for (int i=0; i< parentView.getChildCount(); i++) {
							View view = parentView.getChildAt(i);
							if(view instanceof CheckBox && view != buttonView) {
								((CheckBox)view).setChecked(false);
							}
						}
					}
		        }
		    });

			parentView.addView(checkboxOption);
		}
		/**
		 * Step two has nothing to validate, so the button just moves to step three.
		 */
		public void initSubmitButtons() {
			Button btnProfileEditSubmit = (Button)findViewById(R.id.btnProfileEditSubmit);
			btnProfileEditSubmit.setText("NEXT");
			btnProfileEditSubmit.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mActivity.tabIndicatorCommOptions.performClick();
				}
			});
		}
		protected View findViewById(int id){
			return mActivity.findViewById(id);
		}
		public void initStyle()
		{
		}
	}

	/**
	 * Validates step one, sends the details and options in the background, and reports the result
	 * on the UI thread. Its errorMessage hides the activity field of the same name.
	 */
	private class SubmitTask extends AsyncTask<Void, Void, Void>{

		String errorMessage = "Profile submit failed, please ensure you entered all fields correctly and try again.";
		protected boolean success = false;

		@Override
		protected void onPreExecute(){
			super.onPreExecute();

			progressDialog = SkApplication.showLoadingDialogMessage(ProfileEditActivity.this, "Submitting Profile Details...");
			progressDialog.setCancelable(false);

			// A failed validation dismisses the progress dialog and cancels the task. AsyncTask
			// then calls onCancelled instead of onPostExecute, so validateStepOne's own dialog is
			// the only feedback.
			if(!validateStepOne()){
				if(progressDialog!=null){
					progressDialog.dismiss();
				}

				this.cancel(true);
			}

			// Spinner values are read here on the UI thread, so the background step uses only
			// stored strings.
			favouriteCinema1 = getStringFromView(R.id.spinnerProfileFavouriteCinema1);
			favouriteCinema2 = getStringFromView(R.id.spinnerProfileFavouriteCinema2);
			favouriteCinema3 = getStringFromView(R.id.spinnerProfileFavouriteCinema3);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(!isCancelled()) {
				// A null spinner value is sent as 0.
				int iFav1 = Integer.parseInt(favouriteCinema1 == null ? "0" : favouriteCinema1);
				int iFav2 = Integer.parseInt(favouriteCinema2 == null ? "0" : favouriteCinema2);
				int iFav3 = Integer.parseInt(favouriteCinema3 == null ? "0" : favouriteCinema3);

				try {
					// Options are sent only after the detail update returns true, and any
					// exception from either call counts as failure.
					boolean updateProfile = profileParser.editProfile(receiveInfo, firstName, lastName,
																	email, gender, birthday, cellphone);

					if (!updateProfile) {
						success = false;
					} else {
						success = profileParser.editProfileOptions(SkApplication.profileId,
																		receiveInfo, checkedProfileOptions,
																		iFav1, iFav2, iFav3);
					}
				} catch(Exception e) {
					success = false;
				}
			}

			return null;
		}
		@Override
		protected void onPostExecute(Void result){
			if(progressDialog!=null){
				progressDialog.dismiss();
			}

			if(ProfileEditActivity.this!=null) {
				Tracker event = new Tracker("ProfileEditSubmit");
				event.addDefaults();
				event.add("success", 0);
				event.commit();

				// Failure shows the task's message and returns to the details tab; success opens
				// the activity's managed dialog with id 13.
				if (!success) {
					if (errorMessage == null || "".equals(errorMessage)) {
						errorMessage = "Profile submit failed, please ensure you entered all fields correctly and try again.";
					}

					showDialogOK(errorMessage);
					tabIndicatorDetails.performClick();
				} else {
					showDialog(13);
				}
			}
		}
	}
	/**
	 * Spinner adapter whose item ids and row view ids are the option ids parsed as numbers, so
	 * each id must be a numeric string.
	 */
	public static class SkProfileSectionAdapter extends ArrayAdapter<ProfileParser.SkProfileOption>
	{
		protected LayoutInflater mLayoutInflater = null;
		protected String defaultId = null;

		public SkProfileSectionAdapter(Context context, int textViewResourceId, List<ProfileParser.SkProfileOption> profileOptions) {
			super(context, textViewResourceId, profileOptions);
			mLayoutInflater = ((Activity)context).getLayoutInflater();
		}

		@Override
		public long getItemId(int position){
			ProfileParser.SkProfileOption profileOption = getItem(position);
			return Long.parseLong(profileOption.getId());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// A recycled row is reused as it is, and a new row comes from ArrayAdapter; either way
			// its text is set from the option name.
			if(view == null) {
				view = super.getView(position, convertView, parent);
			}

			ProfileParser.SkProfileOption profileOption = getItem(position);
	        ((TextView)view).setText(profileOption.getName());

	        String itemId = profileOption.getId();
			view.setId(Integer.parseInt(itemId));

			return view;
	    }
	}
}
