/*
 * Runs a three-tab registration form. Step one collects personal details and favourite cinemas,
 * step two lists communication sources as checkboxes plus an unsubscribe box, and step three lists
 * genre options. The activity holds the entered values, the tab gate flags and a map from option
 * tag to checked state; the static step helpers read and write that state through their activity
 * reference and rebuild their views on each resume. A tab-change listener blocks the later steps
 * until step one validates. Whichever step resumes rewrites the shared submit button's label and
 * handler, and the last step starts a background task that creates the profile and then sends its
 * options.
 */
package com.jalledex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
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
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalledex.app.feeds.ProfileParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileRegisterActivity extends BaseActivity {

	public final String TAG = getClass().getSimpleName();

	private static final boolean DEBUG = false;

	TabHost mTabHost;
	/**
	 * Kept as fields so the listener and the task can switch tabs with performClick on these
	 * indicator views, which fires the tab-change listener.
	 */
	View tabIndicatorDetails;
	public View tabIndicatorCommSources, tabIndicatorCommOptions;

	/**
	 * View id given at runtime to the unsubscribe checkbox that step two builds;
	 * checkFieldsStepOne and the option listeners find that box by it.
	 */
	public static final int VIEW_CB_UNSUBSCRIBE = 1001;

	/**
	 * These match the order in which initTabs adds the tabs, since the listener compares them with
	 * TabHost.getCurrentTab().
	 */
	protected static final int indexTabDetails = 0;
	protected static final int indexTabCommSources = 1;
	protected static final int indexTabCommOptions = 2;
	/**
	 * The last tab the change listener settled on, starting at 0. It is compared with the new tab
	 * to decide on the slide animation, and checkbox listeners read it to tell whether step two is
	 * showing.
	 */
	public int currentTab;

	/**
	 * These are the variables and flags required for storing and paging
	 */
	protected boolean allowStepOne = true;
	/**
	 * Set together by validateStepOne: both become true only when step one passes, and the tab
	 * listener uses them to block tab changes or send the user back.
	 */
	protected boolean allowStepTwo = false;
	protected boolean allowStepThree = false;
	
	/**
	 * Replaced with fresh instances on every onResume; the tab listener calls onResume on the
	 * matching one.
	 */
	protected ProfileStepOne profileStepOne = null;
	protected ProfileStepTwo profileStepTwo = null;
	protected ProfileStepThree profileStepThree = null;

	/**
	 * Filled by checkFieldsStepOne with the first rule that failed, and shown by validateStepOne.
	 */
	public String errorMessage = "";
	/**
	 * Cleared when the unsubscribe box is checked at validation time; passed to both server calls.
	 */
	boolean receiveInfo = true;
	String firstName = null;
	String lastName = null;
	String email = null;
	String gender = null;
	String birthday = null;
	String cellphone = null;
	String favouriteCinema1 = null;
	String favouriteCinema2 = null;
	String favouriteCinema3 = null;
	/**
	 * Keyed by option tag (the option id or "unsubscribe"). createCheckBox stores each box's
	 * starting state, so options the user never touches are still sent on submit.
	 */
	public Map<String, Boolean> checkedProfileOptions = new HashMap<String, Boolean>();

	public ProfileParser profileParser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears the shared profile id so SubmitTask creates a new profile instead of reusing one
		// held from before.
		SkApplication.profileId = 0;
		SkApplication.profileSessionId = "";
		setContentView(R.layout.profile_register);

		mTabHost = (TabHost) findViewById(R.id.tabhostProfileRegister);

		Intent prevIntent = getIntent();
		// An email handed over by the caller is kept by checkFieldsStepOne instead of being read
		// from the field, and step one shows it in a disabled field.
		email = prevIntent.getStringExtra("email");

		// Tabs are added before the listener is set, so adding them runs no gating logic; the
		// listener also needs the indicator views that initTabs creates.
		initTabs();
		initTabButtons();
		// A short-lived step one helper only sets up the birthday picker here; onResume builds the
		// helpers that stay.
		new ProfileStepOne(this).initBirthdayPicker();
		
		profileParser = new ProfileParser(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Tracker event = new Tracker("Profile- RegisterForm");
		event.addDefaults();
		event.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The cinema spinners and both option lists are rebuilt from profileParser on every
		// resume. Options in steps two and three therefore come back checked and the unsubscribe
		// box unchecked, and the checkedProfileOptions entries are reset to match.
		profileStepOne = new ProfileStepOne(this);
		profileStepOne.initFavouriteCinemas();
		profileStepOne.onResume();
		profileStepTwo = new ProfileStepTwo(this);
		// Steps two and three clear their scroll areas before refilling them.
		profileStepTwo.initCommunicationSources();
		profileStepThree = new ProfileStepThree(this);
		profileStepThree.initCommunicationOptions();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void submitRegister() {
		// Step one is checked again here because steps two and three can be reached and submitted
		// without revisiting it; the task starts only when it passes.
		if (validateStepOne()) new SubmitTask().execute();
	}
	
	/**
	 * Opens the later tabs before checking so that, on success, the caller's tab click is allowed.
	 * On failure it returns to the details tab, shows errorMessage and closes them again.
	 */
	public boolean validateStepOne() {
		boolean result = false;
		allowStepTwo = true;
		allowStepThree = true;
		if (!checkFieldsStepOne()) {
			tabIndicatorDetails.performClick();
			showDialogOK(errorMessage);
			allowStepTwo = false;
			allowStepThree = false;
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Checks the step one fields in order and stops at the first failure, setting errorMessage and
	 * blinking that field (except for the cinema rule). As it goes it stores each value in the
	 * activity fields that SubmitTask later sends.
	 */
	public boolean checkFieldsStepOne() {
		boolean allFieldsValid = false;

		// If getStringFromView throws, firstName keeps its earlier value. The finally block then
		// returns false and drops the exception when that value is empty; otherwise the exception
		// reaches the caller. The same pattern repeats for the fields below.
		try {
			firstName = getStringFromView(R.id.editProfileEditName);
		} finally {
			if (firstName == null || "".equals(firstName)) {
				errorMessage = "Please enter a first name.";
				blinkView(R.id.editProfileEditName);
				return allFieldsValid;
			}
		}

		try {
			lastName = getStringFromView(R.id.editProfileEditSurname);
		} finally {
			if (lastName == null || "".equals(lastName)) {
				errorMessage = "Please enter a surname.";
				blinkView(R.id.editProfileEditSurname);
				return allFieldsValid;
			}
		}

		try {
			// A non-empty email from the intent is kept, and the view is read only when none was
			// given. validateEmail then decides, so a blank or malformed address fails here.
			if (email == null || "".equals(email)) {
				email = getStringFromView(R.id.editProfileEditEmail);
			}
		} finally {
			if (!ProfileParser.validateEmail(email)) {
				errorMessage = "Please enter a email address.";
				blinkView(R.id.editProfileEditEmail);
				return allFieldsValid;
			}
		}

		try {
			// Reads the gender radio group through the same helper; an empty result means no
			// choice was made.
			gender = getStringFromView(R.id.rgProfileEditGender);
		} finally {
			if (gender == null || "".equals(gender)) {
				errorMessage = "Please select a gender.";
				blinkView(R.id.rgProfileEditGender);
				return allFieldsValid;
			}
		}

		// Validating date
		try {
			birthday = getStringFromView(R.id.dateProfileEditBirthday);
			// SimpleDateFormat is lenient by default, so this mainly rejects text that does not
			// begin as year-month-day. Any failure, including a null value, lands in the catch.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			sdf.parse(birthday);
		} catch (Exception e) {
			errorMessage = "Please enter a valid birthday.";
			blinkView(R.id.dateProfileEditBirthday);
			return allFieldsValid;
		}

		try {
			cellphone = getStringFromView(R.id.editProfileEditCell);
		} finally {
			// Unlike the earlier fields, emptiness is not checked here; validateCellphoneNumber
			// alone decides.
			if (!ProfileParser.validateCellphoneNumber(cellphone)) {
				errorMessage = "Please enter a cellphone number.";
				blinkView(R.id.editProfileEditCell);
				return allFieldsValid;
			}
		}

		// At least one of the cinemas must be selected:
		boolean cinemaSelected = false;
		// A value that is null, empty or "0" counts as no cinema, and any one of the three
		// spinners being set is enough. Each spinner is still read, so all three values are
		// stored.
		try {
			favouriteCinema1 = getStringFromView(R.id.spinnerProfileFavouriteCinema1);
		} finally {
			if (favouriteCinema1 != null && !"".equals(favouriteCinema1) && !"0".equals(favouriteCinema1)) {
				cinemaSelected = true;
			}
		}
		try {
			favouriteCinema2 = getStringFromView(R.id.spinnerProfileFavouriteCinema2);
		} finally {
			if (favouriteCinema2 != null && !"".equals(favouriteCinema2) && !"0".equals(favouriteCinema2)) {
				cinemaSelected = true;
			}
		}
		try {
			favouriteCinema3 = getStringFromView(R.id.spinnerProfileFavouriteCinema3);
		} finally {
			if (favouriteCinema3 != null && !"".equals(favouriteCinema3) && !"0".equals(favouriteCinema3)) {
				cinemaSelected = true;
			}
		}
		// This rule blinks no field, so only the dialog tells the user what is wrong.
		if(!cinemaSelected) {
			errorMessage = "Please select at least 1 cinema";
			return allFieldsValid;
		}

		// Information is received only if the unsubscribe checkbox is not
		// checked
		CheckBox cbUnsubscribe = (CheckBox) findViewById(VIEW_CB_UNSUBSCRIBE);
		// findViewById reaches the box through VIEW_CB_UNSUBSCRIBE, which step two assigns when it
		// builds its list in onResume.
		receiveInfo = !(cbUnsubscribe.isChecked());

		allFieldsValid = true;

		return allFieldsValid;
	}

	@Override
	public void initButtons() {
		initFooterButtons();

		TextView textMovieDetailName = (TextView) findViewById(R.id.textMovieDetailName);
		textMovieDetailName.setText("REGISTER");

		Button btnProfileEditBack = (Button) findViewById(R.id.btnProfileEditBack);
		btnProfileEditBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showDialog(11);
			}
		});

		EditText editProfileEditCell = (EditText) findViewById(R.id.editProfileEditCell);
		keyBoardCloseFix(editProfileEditCell);
	}

	public void initTabButtons() {

		// getCurrentTab() already returns the newly chosen tab when this runs. A blocked move is
		// undone by clicking an allowed tab's indicator, which re-enters this listener for that
		// tab.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				int currentTab = mTabHost.getCurrentTab();

				// allowStepOne is never cleared here, so the gate below applies on every change.
				// Example: on details with allowStepTwo false, tapping step two shows the dialog
				// and clicks details; the nested call resumes step one and, since currentTab is
				// still 0, plays no animation.
				if (currentTab!=indexTabDetails || allowStepOne) {
					if (currentTab==indexTabCommSources && !allowStepTwo) {
						showDialogOK("Please complete the current step.");
						tabIndicatorDetails.performClick();
						return;
					}
					else if (currentTab==indexTabCommOptions && !allowStepThree) {
						// Step three needs allowStepThree. When only step two is open the user
						// goes back to step two, otherwise to details.
						if (allowStepTwo) {
							showDialogOK("Please complete the current step.");
							tabIndicatorCommSources.performClick();
						} else {
							showDialogOK("Please complete the current step.");
							tabIndicatorDetails.performClick();
						}
						return;
					}
				}

				// Resuming the chosen step rewrites the shared submit button's label and handler
				// and reapplies the scroll padding, so each tab's button performs that tab's
				// action.
				if(currentTab==indexTabDetails) {
					profileStepOne.onResume();
				}
				else if (currentTab==indexTabCommSources){
					profileStepTwo.onResume();
					closeKeyboard();
				}
				else if (currentTab==indexTabCommOptions){
					profileStepThree.onResume();
					closeKeyboard();
					// Returning here skips the slide animation for step three.
					ProfileRegisterActivity.this.currentTab = currentTab;
					return;
				}
				
				// Animates only on a real change, so returning to the tab already shown stays
				// still.
				if(ProfileRegisterActivity.this.currentTab != currentTab) {
					View view = mTabHost.getCurrentView();
			        Animation myAnim = AnimationUtils.loadAnimation(ProfileRegisterActivity.this, R.anim.slide_up_in);
			        view.setAnimation(myAnim);
				}
				ProfileRegisterActivity.this.currentTab = currentTab;
			}
		});
	}

	@Override
	public void initStyle() {
		super.initStyle();

		// The empty branch keeps the default look when isCommercial is set and type is not 3; the
		// other case restyles the submit button and the divider.
		if(SkApplication.isCommercial && SkApplication.type != 3) {
		} else {
			Button btnProfileEditSubmit = (Button) findViewById(R.id.btnProfileEditSubmit);
			SkApplication.styleButton(btnProfileEditSubmit);

			ImageView imageSeatingDivider1 = (ImageView) findViewById(R.id.imageSeatingDivider1);
			imageSeatingDivider1.setImageResource(R.drawable.n_divider_dark);
		}
	}

	public void initTabs() {
		// setup() is required before adding tabs when the TabHost comes from a layout rather than
		// a TabActivity.
		mTabHost.setup();

		int tab_indicator_background;
		// The same isCommercial and type test used across this class chooses the indicator
		// background.
		if(SkApplication.isCommercial && SkApplication.type != 3) {
			tab_indicator_background = R.drawable.tab_indicator_background;
		} else {
			tab_indicator_background = R.drawable.n_tab_indicator_background;
		}

		TabHost.TabSpec tabSpecDetails = mTabHost
				.newTabSpec("tabProfileEditDetails");
		tabSpecDetails.setContent(R.id.scrollProfileEditDetails);
		tabIndicatorDetails = getLayoutInflater().inflate(R.layout.tab_indicator,
				mTabHost.getTabWidget(), false);
		tabIndicatorDetails.setBackgroundResource(tab_indicator_background);
		TextView textTabTitleDetail = (TextView) tabIndicatorDetails
				.findViewById(android.R.id.title);
		textTabTitleDetail.setSingleLine(false);
		// The title is HTML rendered by Html.fromHtml: a large step number above a smaller caption
		// tinted with the grey colour. setSingleLine(false) lets the line break show.
		textTabTitleDetail.setText(Html
				.fromHtml("<big>STEP 1</big><br/><small><font color=\""
						+ SkApplication.getColor("grey") + "\">MY DETAILS</small>"));
		tabSpecDetails.setIndicator(tabIndicatorDetails);
		mTabHost.addTab(tabSpecDetails);

		TabHost.TabSpec tabSpecCommSources = mTabHost
				.newTabSpec("tabProfileEditCommSources");
		tabSpecCommSources.setContent(R.id.scrollProfileEditCommSources);
		tabIndicatorCommSources = getLayoutInflater().inflate(R.layout.tab_indicator,
				mTabHost.getTabWidget(), false);
		tabIndicatorCommSources.setBackgroundResource(tab_indicator_background);
		TextView textTabTitleCommSources = (TextView) tabIndicatorCommSources
				.findViewById(android.R.id.title);
		textTabTitleCommSources.setSingleLine(false);
		textTabTitleCommSources.setText(Html
				.fromHtml("<big>STEP 2</big><br/><small><font color=\""
						+ SkApplication.getColor("grey") + "\">COMM VIA</small>"));
		tabSpecCommSources.setIndicator(tabIndicatorCommSources);
		mTabHost.addTab(tabSpecCommSources);

		TabHost.TabSpec tabSpecCommOptions = mTabHost
				.newTabSpec("tabProfileEditCommOptions");
		tabSpecCommOptions.setContent(R.id.scrollProfileEditCommOptions);
		tabIndicatorCommOptions = getLayoutInflater().inflate(R.layout.tab_indicator,
				mTabHost.getTabWidget(), false);
		tabIndicatorCommOptions.setBackgroundResource(tab_indicator_background);
		TextView textTabTitleCommOptions = (TextView) tabIndicatorCommOptions
				.findViewById(android.R.id.title);
		textTabTitleCommOptions.setSingleLine(false);
		textTabTitleCommOptions.setText(Html
				.fromHtml("<big>STEP 3</big><br/><small><font color=\""
						+ SkApplication.getColor("grey") + "\">COMM OPTIONS</small>"));
		tabSpecCommOptions.setIndicator(tabIndicatorCommOptions);
		mTabHost.addTab(tabSpecCommOptions);
	}

	/**
	 * Builds one option checkbox, records its starting state under tag in checkedProfileOptions,
	 * and keeps the map in step with later changes.
	 */
	public View createCheckBox(String caption, String tag, boolean checked) {
		CheckBox cbOption;
		cbOption = new CheckBox(this);
		cbOption.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		cbOption.setText(caption);
		cbOption.setTag(tag);
		cbOption.setChecked(checked);
		checkedProfileOptions.put(tag, checked);

		cbOption.setTextAppearance(this, R.style.MediumWhite);

		// Track the checked state of the option
		cbOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The tag set above is the map key, and put overwrites any earlier value, so the
				// map holds the latest state.
				String profileOptionId = (String) buttonView.getTag();

				if(checkedProfileOptions.containsKey(profileOptionId)) {
					checkedProfileOptions.remove(profileOptionId);
				}
				checkedProfileOptions.put(profileOptionId, isChecked);
				// Checking any option while step two is showing clears the unsubscribe box; that
				// box's own listener acts only on checking, so this cannot loop. Boxes on step
				// three leave it alone because currentTab is 2 then.
				if (isChecked && currentTab==indexTabCommSources) {
					CheckBox cbUnsubscribe = (CheckBox) findViewById(ProfileRegisterActivity.VIEW_CB_UNSUBSCRIBE);
					if(cbUnsubscribe!=null) {
						cbUnsubscribe.setChecked(false);
					}					
				}
				
			}
		});

		return cbOption;
	}

	/**
	 * Heading rows get a left padding of 10 pixels (setPadding takes pixels, not dp) and keep the
	 * other paddings they already had.
	 */
	public View createHeadingView(String headingText) {
		TextView textViewHeading;
		textViewHeading = new TextView(this);
		textViewHeading
				.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
		textViewHeading.setText(headingText);
		textViewHeading.setTextAppearance(this, R.style.BigWhite);

		textViewHeading
				.setPadding(
						10,
						textViewHeading.getPaddingTop(),
						textViewHeading.getPaddingRight(),
						textViewHeading.getPaddingBottom());

		// The background colour follows the same isCommercial and type test as the rest of the
		// styling.
		if(SkApplication.isCommercial && SkApplication.type != 3) {
			textViewHeading.setBackgroundColor(SkApplication.getColor("darkerblue"));
		} else {
			textViewHeading.setBackgroundColor(SkApplication.getColor("darkergreen"));
		}

		return textViewHeading;
	}

	/**
	 * Pads the bottom of tabView's scroll area by the overlay height once layout has measured it,
	 * so content is not hidden under the overlay.
	 */
	protected void addPaddingForOverlay(final View tabView) {
		final LinearLayout layoutOverlay = (LinearLayout) findViewById(R.id.layoutOverlay);
		ViewTreeObserver vto = layoutOverlay.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			boolean firstRun = true;

			@Override
			public boolean onPreDraw() {
				// Only the first pre-draw pads; the listener then removes itself, since each call
				// adds another listener.
				if (firstRun) {
					firstRun = false;
					layoutOverlay.getViewTreeObserver().removeOnPreDrawListener(this);
					// Worked example: an overlay 120 px high, with overlayPadding 10 on a 1.5
					// density screen, gives 10 × 1.5 + 0.5 = 15.5, cast to 15, so the bottom
					// padding is 135 px.
					int overlayHeight = layoutOverlay.getHeight();

					// Add padding to the bottom of the scroll area so that the
					// last item shows properly
					overlayHeight += (int) (SkApplication.overlayPadding
							* getResources().getDisplayMetrics().density + 0.5f);

					LinearLayout layoutScrollArea = (LinearLayout) tabView
							.findViewById(R.id.layoutScrollArea);
					// Left and right padding are forced to 0; only the top padding is kept.
					layoutScrollArea.setPadding(0,
							layoutScrollArea.getPaddingTop(), 0, overlayHeight);
				}

				// Returning true lets this frame draw.
				return true;
			}
		});
	}

	/**
	 * Runs the two server calls off the main thread. onPreExecute reads the spinners on the UI
	 * thread, doInBackground uses the values checkFieldsStepOne stored, and onPostExecute reports
	 * the outcome.
	 */
	private class SubmitTask extends AsyncTask<Void, Void, Void> {

		// result of submit, success/failure

		protected boolean success = false;

		/**
		 * Shadows the activity's errorMessage; this task shows only its own message.
		 */
		String errorMessage = "Profile submit failed, please ensure you entered all fields correctly and try again.";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = SkApplication.showLoadingDialogMessage(
					ProfileRegisterActivity.this, "Submitting Profile Details...");
			// Not cancelable, so the user waits for onPostExecute to dismiss it.
			progressDialog.setCancelable(false);
			favouriteCinema1 = getStringFromView(R.id.spinnerProfileFavouriteCinema1);
			favouriteCinema2 = getStringFromView(R.id.spinnerProfileFavouriteCinema2);
			favouriteCinema3 = getStringFromView(R.id.spinnerProfileFavouriteCinema3);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A missing selection becomes 0, the same value step one treats as no cinema.
			int iFav1 = Integer
					.parseInt(favouriteCinema1 == null ? "0" : favouriteCinema1);
			int iFav2 = Integer
					.parseInt(favouriteCinema2 == null ? "0" : favouriteCinema2);
			int iFav3 = Integer
					.parseInt(favouriteCinema3 == null ? "0" : favouriteCinema3);

			try {				
				// addProfile runs only when no profile id is held yet, so a retry after a failed
				// option call reuses the stored id and sends only the options. A result of 0 or
				// less means no profile was created, and the options are skipped.
				if(SkApplication.profileId <= 0) {
					SkApplication.profileId = profileParser.addProfile(
							receiveInfo, firstName, lastName, email, gender,
							birthday, cellphone);
				}

				if (SkApplication.profileId <= 0) {
					success = false;
					return null;
				}

				// Add Options
				success = profileParser.addProfileOptions(
						SkApplication.profileId, receiveInfo,
						checkedProfileOptions, iFav1, iFav2, iFav3);

			} catch (Exception e) {
				// Any exception from either call is reported as a plain failure.
				success = false;
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			// Runs on the UI thread, so it can change views and tabs directly.
			if(progressDialog != null)
				progressDialog.dismiss();
			if (ProfileRegisterActivity.this != null) {
				
				Tracker event = new Tracker("Profile- RegisterForm");
				event.addDefaults();
				event.add("success",0);
				event.commit();
				
				// On failure the user is sent back to the details tab; on success dialog 12 is
				// requested.
				if (!success) {
					if (errorMessage == null || "".equals(errorMessage)) {
						errorMessage = "Profile submit failed, please ensure you entered all fields correctly and try again.";
					}
					showDialogOK(errorMessage);
					tabIndicatorDetails.performClick();
					return;
				}

				// Show confirmation dialog
				showDialog(12);
			}
		}
	}

	/**
	 * Works on the details tab: scrolls it to the top, fills in a handed-over email, pads for the
	 * overlay and points the shared button at step one validation.
	 */
	public static class ProfileStepOne {
		public final String TAG = getClass().getSimpleName();
		private static final boolean DEBUG = false;
		ScrollView mContentView;
		public boolean firstRun = false;

		ProfileRegisterActivity mActivity;

		public ProfileStepOne(ProfileRegisterActivity context) {
			mActivity = context;
			mContentView = (ScrollView) mActivity.findViewById(R.id.scrollProfileEditDetails);
		}

		public void onResume() {
			// Each resume starts the tab scrolled to the top.
			mContentView.fullScroll(ScrollView.FOCUS_UP);

			// The birthday picker is set up once in the activity's onCreate; firstRun can ask for
			// it again.
			if (firstRun) {
				initBirthdayPicker();
			}

			// Set Email to given email if sent by previous activity
			EditText editProfileEditEmail = (EditText) findViewById(R.id.editProfileEditEmail);
			if (mActivity.email != null && !"".equals(mActivity.email)) {
				editProfileEditEmail.setText(mActivity.email);
				// Disabled so the handed-over address cannot be edited; checkFieldsStepOne reads
				// the email field only when none was handed over.
				editProfileEditEmail.setEnabled(false);
			}

			// The padding is applied on the next pre-draw, once the overlay
			// height is known
			mActivity.addPaddingForOverlay(mContentView);
			
			initSubmitButtons();


			firstRun = false;

			initStyle();
		}

		/**
		 * The submit button is shared by all three tabs. Here NEXT validates step one and only
		 * then clicks the step two indicator, a tab change the listener now allows.
		 */
		public void initSubmitButtons() {
			Button btnProfileEditSubmit = (Button) findViewById(R.id.btnProfileEditSubmit);
			btnProfileEditSubmit.setText("NEXT");
			btnProfileEditSubmit.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					if(mActivity.validateStepOne()) {
						mActivity.tabIndicatorCommSources.performClick();						
					}
				}
			});			
		}

		/**
		 * Looks up ids in the whole activity layout, not only this tab.
		 */
		protected View findViewById(int controlResId) {
			return mActivity.findViewById(controlResId);
		}

		/**
		 * All three spinners share one adapter over the same cinema list, so they offer identical
		 * choices.
		 */
		public void initFavouriteCinemas() {
			Spinner spinnerFavourite1 = (Spinner) findViewById(R.id.spinnerProfileFavouriteCinema1);
			Spinner spinnerFavourite2 = (Spinner) findViewById(R.id.spinnerProfileFavouriteCinema2);
			Spinner spinnerFavourite3 = (Spinner) findViewById(R.id.spinnerProfileFavouriteCinema3);
			
			List<ProfileParser.SkProfileOption> profileCinemas = mActivity.profileParser.getProfileCinemas();	
			SkProfileSectionAdapter adapterCinemaFavourites = new SkProfileSectionAdapter(
					mActivity, android.R.layout.simple_spinner_item, profileCinemas);
			adapterCinemaFavourites
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerFavourite1.setAdapter(adapterCinemaFavourites);
			spinnerFavourite2.setAdapter(adapterCinemaFavourites);
			spinnerFavourite3.setAdapter(adapterCinemaFavourites);
		}

		public void initBirthdayPicker() {
			// Negative values ask the other overload for its default date.
			initBirthdayPicker(-1, -1, -1);
		}

		public void initBirthdayPicker(int defaultYear, int defaultMonth, int defaultDay) {
			DatePicker dateProfileEditBirthday = (DatePicker) findViewById(R.id.dateProfileEditBirthday);
			final Calendar c = Calendar.getInstance();
			final int currentYear = c.get(Calendar.YEAR);
			final int currentMonth = c.get(Calendar.MONTH);
			final int currentDay = c.get(Calendar.DAY_OF_MONTH);
			// The oldest allowed year is 109 years back; months are 0-based, as in Calendar.
			final int minYear = currentYear - 109;

			// Any negative part selects the default: the current month and day, 35 years ago.
			if(defaultYear < 0 || defaultMonth < 0 || defaultDay < 0) {
				// Default birth date is approximately 35 years ago
				defaultYear = currentYear - 35;
				defaultMonth = currentMonth;
				defaultDay = currentDay;
			}

			// Worked example: if today is day 10 of month 5 in year Y, picking year Y + 1 resets
			// to today, picking month 7 of year Y also resets to today, and picking Y − 110 resets
			// to 1 January of Y − 109.
			dateProfileEditBirthday.init(defaultYear, defaultMonth,
					defaultDay, new DatePicker.OnDateChangedListener() {

						@Override
						public void onDateChanged(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {

							// Constrain the date picker to values between the
							// current date and 109 years ago
							if (year < minYear) {
								view.updateDate(minYear, 0, 1);
							}
							if (monthOfYear < 0 && year == minYear) {
								view.updateDate(minYear, 0, 1);
							}
							if (dayOfMonth < 1 && year == minYear
									&& monthOfYear == 0) {
								view.updateDate(minYear, 0, 1);
							}
							if (year > currentYear) {
								view.updateDate(currentYear, currentMonth,
										currentDay);
							}
							if (monthOfYear > currentMonth
									&& year == currentYear) {
								view.updateDate(currentYear, currentMonth,
										currentDay);
							}
							if (dayOfMonth > currentDay
									&& year == currentYear
									&& monthOfYear == currentMonth) {
								view.updateDate(currentYear, currentMonth,
										currentDay);
							}
						}
					});
		}

		/**
		 * Labels turn MediumGreen only outside the case where isCommercial is set and type is not
		 * 3.
		 */
		public void initStyle() {
			if(SkApplication.isCommercial && SkApplication.type != 3) {
			} else {
				TextView textProfileEditName = (TextView) findViewById(R.id.textProfileEditName);
				textProfileEditName.setTextAppearance(mActivity, R.style.MediumGreen);

				TextView textProfileEditSurname = (TextView) findViewById(R.id.textProfileEditSurname);
				textProfileEditSurname.setTextAppearance(mActivity, R.style.MediumGreen);

				TextView textProfileEditEmail = (TextView) findViewById(R.id.textProfileEditEmail);
				textProfileEditEmail.setTextAppearance(mActivity, R.style.MediumGreen);

				TextView textProfileEditCell = (TextView) findViewById(R.id.textProfileEditCell);
				textProfileEditCell.setTextAppearance(mActivity, R.style.MediumGreen);

				TextView textProfileBirthday = (TextView) findViewById(R.id.textProfileBirthday);
				textProfileBirthday.setTextAppearance(mActivity, R.style.MediumGreen);

				TextView textProfileEditBirthday = (TextView) findViewById(R.id.textProfileEditBirthday);
				textProfileEditBirthday.setTextAppearance(mActivity, R.style.MediumGreen);

				TextView textProfileFavouriteCinema1 = (TextView) findViewById(R.id.textProfileFavouriteCinema1);
				textProfileFavouriteCinema1.setTextAppearance(mActivity, R.style.MediumGreen);

				TextView textProfileFavouriteCinema2 = (TextView) findViewById(R.id.textProfileFavouriteCinema2);
				textProfileFavouriteCinema2.setTextAppearance(mActivity, R.style.MediumGreen);

				TextView textProfileFavouriteCinema3 = (TextView) findViewById(R.id.textProfileFavouriteCinema3);
				textProfileFavouriteCinema3.setTextAppearance(mActivity, R.style.MediumGreen);
			}
		}
	}

	/**
	 * Shows each cinema option by name in the spinner and uses the option id, which must be a
	 * numeric string, as both item id and view id.
	 */
	public static class SkProfileSectionAdapter extends
			ArrayAdapter<ProfileParser.SkProfileOption> {

		protected LayoutInflater mLayoutInflater = null;

		public SkProfileSectionAdapter(Context context, int textViewResourceId,
				List<ProfileParser.SkProfileOption> profileOptions) {
			super(context, textViewResourceId, profileOptions);
			mLayoutInflater = ((Activity) context).getLayoutInflater();

		}

		@Override
		public long getItemId(int position) {
			ProfileParser.SkProfileOption profileOption = getItem(position);

			// Long.parseLong throws NumberFormatException when the id is not numeric.
			return Long.parseLong(profileOption.getId());

		}

		/**
		 * The drop-down list is drawn by ArrayAdapter.getDropDownView, which does not call this
		 * method.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			if (view == null) {
				// The base class inflates android.R.layout.simple_spinner_item, a TextView, which
				// is why the cast below holds; reused views are only given new text.
				view = super.getView(position, convertView, parent);
			}

			ProfileParser.SkProfileOption profileOption = getItem(position);
			
			// Set view properties here ....

			((TextView) view).setText(profileOption.getName());
			// The option id also becomes the view id, so a reused view takes the new item's id.
			view.setId(Integer.parseInt(profileOption.getId()));

			return view;

		}

	}
	
	/**
	 * Works on the communication sources tab: rebuilds its checkbox list from profileParser and
	 * points the shared button at step three.
	 */
	public static class ProfileStepTwo {
		
		public final String TAG = getClass().getSimpleName();
		private static final boolean DEBUG = false;
		ProfileRegisterActivity mActivity;
		ScrollView mContentView = null;
		public boolean firstRun = false;
		
		public ProfileStepTwo(ProfileRegisterActivity context) {
			mActivity = context;
			mContentView = (ScrollView) mActivity.findViewById(R.id.scrollProfileEditCommSources);
		}

		public void onResume() {
			mContentView.fullScroll(ScrollView.FOCUS_UP);
			// Padding is applied on the next pre-draw, once the overlay height is known.
			mActivity.addPaddingForOverlay(mContentView);
			initSubmitButtons();
			firstRun = false;
		}
		
		/**
		 * Removes old views first, then adds a heading and one checked box per option for each
		 * section, and ends with an unsubscribe box that starts unchecked.
		 */
		public void initCommunicationSources() {
			
			final LinearLayout parentView = (LinearLayout) mContentView
					.findViewById(R.id.layoutScrollArea);
			parentView.removeAllViews();

			List<ProfileParser.SkProfileSection> profileSections = mActivity.profileParser.getProfileCommunications();
			for (int i = 0; i < profileSections.size(); i++) {
				ProfileParser.SkProfileSection profileSection = profileSections.get(i);
				View textHeading = mActivity.createHeadingView(profileSection.getName());
				parentView.addView(textHeading);
				
				List<ProfileParser.SkProfileOption> profileOptions = profileSection.getOptions();
				for (int j = 0; j < profileOptions.size(); j++) {
					ProfileParser.SkProfileOption profileOption = profileOptions.get(j);
					View checkboxOption = mActivity.createCheckBox(profileOption.getName(), profileOption.getId(), true);
					parentView.addView(checkboxOption);
				}
			}
			
			//Unsubscribe
			View textHeading = mActivity.createHeadingView("Unsubscribe");
			parentView.addView(textHeading);
			final CheckBox checkboxOption = (CheckBox) mActivity.createCheckBox(
					"Unsubscribe me from all communications.", "unsubscribe",
					false);
			// The fixed id lets checkFieldsStepOne and the option listeners find this box.
			checkboxOption.setId(VIEW_CB_UNSUBSCRIBE);
			// This replaces the listener that createCheckBox set, so the map entry for
			// "unsubscribe" stays at its starting false; receiveInfo is read from the box itself
			// instead.
			checkboxOption
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							// Checking it unchecks every other box in this tab, and their own
							// listeners set their map entries to false. Unchecking it changes
							// nothing else.
							if (isChecked) {
								for (int i = 0; i < parentView.getChildCount(); i++) {
									View view = parentView.getChildAt(i);
									if (view instanceof CheckBox
											&& view != buttonView) {
										CheckBox checkBox = (CheckBox) view;
										checkBox.setChecked(false);
									}
								}
							}
						}
					});
			parentView.addView(checkboxOption);			
		}
	
		/**
		 * Step two's NEXT does no checks of its own; the tab listener still blocks step three
		 * until validateStepOne has passed.
		 */
		public void initSubmitButtons() {
			Button btnProfileEditSubmit = (Button) findViewById(R.id.btnProfileEditSubmit);
			btnProfileEditSubmit.setText("NEXT");
			btnProfileEditSubmit.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					mActivity.tabIndicatorCommOptions.performClick();						
				}
			});			
		}

		protected View findViewById(int controlResId) {
			return mActivity.findViewById(controlResId);
		}		
	}
	
	/**
	 * Works on the genre options tab: rebuilds its list from profileParser and turns the shared
	 * button into SUBMIT.
	 */
	public static class ProfileStepThree {
		public final String TAG = getClass().getSimpleName();
		private static final boolean DEBUG = false;
		ProfileRegisterActivity mActivity;
		ScrollView mContentView = null;
		public boolean firstRun = false;
		
		public ProfileStepThree(ProfileRegisterActivity context) {
			mActivity = context;
			mContentView = (ScrollView) mActivity.findViewById(R.id.scrollProfileEditCommOptions);
		}

		/**
		 * Applies the same scroll, padding and button steps as step two, but installs the SUBMIT
		 * handler.
		 */
		public void onResume() {
			mContentView.fullScroll(ScrollView.FOCUS_UP);			
			mActivity.addPaddingForOverlay(mContentView);
			initSubmitButtons();
		}
		
		public void initCommunicationOptions() {
			
			LinearLayout parentView = (LinearLayout) mContentView
					.findViewById(R.id.layoutScrollArea);
			
			// Clears earlier content so rebuilding on resume does not duplicate options; all start
			// checked.
			parentView.removeAllViews();
			// These options share checkedProfileOptions with step two, so a tag used in both lists
			// shares one entry.
			List<ProfileParser.SkProfileSection> profileSections = mActivity.profileParser.getProfileGenres();
			for (int i = 0; i < profileSections.size(); i++) {
				ProfileParser.SkProfileSection profileSection = profileSections.get(i);
				View textHeading = mActivity.createHeadingView(profileSection.getName());
				parentView.addView(textHeading);
				
				List<ProfileParser.SkProfileOption> profileOptions = profileSection.getOptions();
				for (int j = 0; j < profileOptions.size(); j++) {
					ProfileParser.SkProfileOption profileOption = profileOptions.get(j);
					View checkboxOption = mActivity.createCheckBox(profileOption.getName(), profileOption.getId(), true);
					parentView.addView(checkboxOption);
				}
			}
		}
		
		public void initSubmitButtons() {
			Button btnProfileEditSubmit = (Button) findViewById(R.id.btnProfileEditSubmit);
			btnProfileEditSubmit.setText("SUBMIT");
			btnProfileEditSubmit.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					// submitRegister validates step one again before SubmitTask sends anything.
					mActivity.submitRegister();
				}
			});			
		}

		protected View findViewById(int controlResId) {
			return mActivity.findViewById(controlResId);
		}
	}
	
}
