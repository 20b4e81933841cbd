package com.jalledex.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalledex.app.feeds.ProfileParser;
import com.jalledex.app.tasks.ProfileEditTask;

/**
 * Login screen; each time it resumes it clears any current profile session, then signs in by email
 * or club card number and routes by how many profiles come back.
 */
public class ProfileLoginActivity extends BaseActivity {

    //===========================================================
    // constants
    //===========================================================

    private static final boolean DEBUG = false;
    private final String TAG = getClass().getSimpleName();

    //===========================================================
    // fields
    //===========================================================

    ProfileParser profileParser = null;
    /**
     * Optional address from the launching intent, used to prefill the email field; null when none
     * was passed.
     */
    String email = null;

    //===========================================================
    // public methods
    //===========================================================


    /**
     * Lifecycle callback called when the activity is first created.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // initialse the profile parser
        profileParser = new ProfileParser(this);

        setContentView(R.layout.profile_login);

        // get the email passed in the intent, if any
        email = getIntent().getStringExtra("email");

    }

    @Override
    protected void onStart() {

        super.onStart();

        //log an event
        Tracker event = new Tracker("ProfileLogin");
        event.addDefaults();
        event.commit();
    }

    @Override
    public void onResume() {

        // Read before super.onResume(), whose checkTime removes the extra.
        String comingFrom = getIntent().getStringExtra("callingActivity");

        // call the superclass onResume() method to get most of the app-logic for new activity-
        super.onResume();

        // Check whether to show the logged out message: a profile was logged in or the caller is
        // the edit or select screen, but not after registering.
        if((SkApplication.profileId != 0 || SkApplication.F_CLASS_PROFILE_EDIT.equals(comingFrom) || SkApplication.F_CLASS_PROFILE_SELECT.equals(comingFrom)) && !SkApplication.F_CLASS_PROFILE_REGISTER.equals(comingFrom)) {

            //Show a message to indicate the profile has been logged out.
            showDialogOK("You have been logged out.");
        }

        // clear the current profile session
        SkApplication.profileId = 0;
        // Session state is cleared on every resume, so returning to this screen always logs out
        // the current profile.
        SkApplication.profileSessionId = "";
        if(SkApplication.userProfiles!=null){
        	// Emptied in place rather than set to null, because other code may still hold this
        	// list.
        	SkApplication.userProfiles.clear();
        }
        if(SkApplication.cookieStore!=null){
        	// Clearing cookies drops the server session so that the next request starts
        	// unauthenticated.
        	SkApplication.cookieStore.clear();
        }
        
        // Prefill only when a non-empty address was passed, so text the user has typed is not
        // overwritten by an empty value.
        if(email != null && !"".equals(email)) {
            EditText editProfileLoginEmail = (EditText) findViewById(R.id.editProfileLoginEmail);
            editProfileLoginEmail.setText(email);
        }
        
        // Call method to add padding so the main text area scrolls beneath the overlay (set via z order in the xml)
        addPaddingForOverlay();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    @Override
    public void initButtons() {

        // initialise the footer and general buttons
        initFooterButtons();

        // get the view.
        TextView textJalleDexHeading = (TextView) findViewById(R.id.textMovieDetailName);
        textJalleDexHeading.setText("MY PROFILE");

        // setup the button event handlers
        Button btnProfileLoginBack = (Button) findViewById(R.id.btnProfileLoginBack);
        btnProfileLoginBack.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {

                // return to the movie list
                showMovieList();

            }

        });

        Button btnProfileLoginSubmit = (Button) findViewById(R.id.btnProfileLoginSubmit);
        btnProfileLoginSubmit.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {

                loginUser();

            }

        });

        //sign up button
        TextView textProfileLoginSignUp = (TextView) findViewById(R.id.textProfileLoginSignUp);
        textProfileLoginSignUp.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {

                showProfileCheckEmail();

            }

        });

        //forgotten password button
        TextView textProfileLoginForgotPassword = (TextView) findViewById(R.id.textProfileLoginForgotPassword);
        textProfileLoginForgotPassword.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {

                showForgotPassword();

            }

        });
        
        if (!SkApplication.isCommercial || SkApplication.type == 3) {
            // The link styling goes here and not in initStyle, using the same commercial/type-3
            // check.
            textProfileLoginSignUp.setTextAppearance(this, R.style.MediumGreen);
            textProfileLoginForgotPassword.setTextAppearance(this, R.style.MediumGreen);
        }

    }
    
    protected void loginUser() {

        // Shadows the activity field: the login uses what is in the box now, not the intent value.
        String email = getStringFromView(R.id.editProfileLoginEmail);
        String password = getStringFromView(R.id.editProfileLoginPassword);

        if (email == null || "".equals(email)) {
            showDialogOK("Please enter an email address or club card number");
            return;
        }

        // The input may be an email address or a club card number; if neither check passes it is
        // rejected.
        if (!ProfileParser.validateEmail(email) && !ProfileParser.validateClubCardNumber(email)) {
            
            showDialogOK("Please enter a valid email address or club card number");
        
        } else if (password == null || "".equals(password)) {
        
            showDialogOK("Please enter your password.");

        } else {

            // Log the user in.
            new SubmitTask(email, password).execute();
           
        }

    }

    /**
     * Normal initStyle
     *
     * There are several settings for the cinemantionale cinema's
     */
    @Override
    public void initStyle() {

        // call the superclass for overall style setting
        super.initStyle();
        
        // add underlines to text views to look like hyperlinks
        TextView textProfileLoginForgotPassword = (TextView) findViewById(R.id.textProfileLoginForgotPassword);
        // The underline makes the text look like a link; the tag is closed with <u> rather than
        // </u>, but the text is still underlined.
        textProfileLoginForgotPassword.setText(Html.fromHtml("<u>Forgotten password?<u>"));

        
        TextView textProfileLoginSignUp = (TextView) findViewById(R.id.textProfileLoginSignUp);
        textProfileLoginSignUp.setText(Html.fromHtml("<u>Not a member? Sign up now<u>"));
        
        //Check if the application is a cinema nouveau application and use this background colour
        if (!SkApplication.isCommercial || SkApplication.type == 3) {
        
            // set the button and text color to green
            Button btnProfileLoginSubmit = (Button) findViewById(R.id.btnProfileLoginSubmit);
            
            SkApplication.styleButton(btnProfileLoginSubmit);
            
            //set the div color
            ImageView divProfileSubmission = (ImageView) findViewById(R.id.imageSeatingDivider1);
            divProfileSubmission.setImageResource(R.drawable.n_divider_dark);
            
            TextView textProfileLoginEmail = (TextView) findViewById(R.id.textProfileLoginEmail);
            textProfileLoginEmail.setTextAppearance(this, R.style.MediumGreen);

            TextView textProfileLoginPassword = (TextView) findViewById(R.id.textProfileLoginPassword);
            textProfileLoginPassword.setTextAppearance(this, R.style.MediumGreen);
        }
    }


    /**
     * The padding listener is registered anew on each resume and fires once per registration,
     * after the overlay has been measured.
     */
    protected void addPaddingForOverlay() {

        // Add pPadding to the scroll area to accomodate the overlay
        // view so we can scroll text beneath the rounded rect foreground
        // Only need to do this once.
        final LinearLayout layoutOverlay = (LinearLayout) findViewById(R.id.layoutOverlay);
        ViewTreeObserver vto = layoutOverlay.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            boolean firstRun = true;

            public boolean onPreDraw() {

                if(firstRun) {

                    firstRun = false;

                    // Layout is ready
                    // Get the height of the overlay
                    int overlayHeight = layoutOverlay.getHeight();

                    // Add the heights together plus a margin on the bottom.
                    overlayHeight += (int)(SkApplication.overlayPadding * getResources().getDisplayMetrics().density + 0.5f);

                    // set the calculated height as layout padding
                    LinearLayout layoutScrollArea = (LinearLayout) findViewById(R.id.layoutScrollArea);
                    layoutScrollArea.setPadding(0, layoutScrollArea.getPaddingTop(), 0, overlayHeight);
                }

                return true;
            }
        });
    }

    //===========================================================
    // inner classes
    //===========================================================

    // AsyncTask to get data from the server.
    private class SubmitTask extends AsyncTask<Void, Void, Void> {

        //===========================================================
        // fields
        //===========================================================

        String email = "";
        String password = "";
        /**
         * A single message is used for both a null result and an empty profile list, so the reason
         * for the failure is not shown.
         */
        String errorMessage = "Sorry an error occurred while trying to login to your profile.\nPlease check your username and password and try again.";

        //===========================================================
        // constructors
        //===========================================================

        public SubmitTask(String email, String password) {
            this.email = email;
            this.password = password;
        }

        //===========================================================
        // protected methods
        //===========================================================

        // called prior to working thread execution on the UI thread
        @Override
        protected void onPreExecute() {

            // always call super
            super.onPreExecute();

            // display a modal progress dialog with loading message
            // to prevent user interaction whilst data is loaded.
            progressDialog = SkApplication.showLoadingDialogMessage(ProfileLoginActivity.this, "Logging in...");
            progressDialog.setCancelable(false);
        }

        // we thread heavy operations so as not to block the UI thread.
        @Override
        protected Void doInBackground(Void... params) {

            // log in within a try/finally block to ensure
            // the progress dialog is always dismissed.
            try {

                // Written straight into the shared application state; onPostExecute decides what
                // to do based on whether the list is null and how many entries it has.
                SkApplication.userProfiles = profileParser.loginUser(email, password);

            } finally {

                // dismiss the progress dialog
                if(progressDialog != null){
                    progressDialog.dismiss();
                }

            }

            return null;
        }

        // called post working thread execution on the UI thread
        @Override
        protected void onPostExecute(Void result) {

            //log an event
            Tracker event = new Tracker("ProfileLoginSubmit");
            event.addDefaults();

            // A null list and an empty list are handled the same way: login failed and the session
            // stays cleared.
            if (SkApplication.userProfiles == null) {

                event.add("success", 0);
                event.commit();
                showDialogOK(errorMessage);

            } else if (SkApplication.userProfiles.size() == 0) {

                event.add("success", 0);
                event.commit();
                showDialogOK(errorMessage);

            } else if (SkApplication.userProfiles.size() == 1) {

                // One matching profile found.
                // Select it, then fetch the profile details if it has no card number, otherwise show the dashboard.
                try {

					// Profile ids come back as strings; if the id is not numeric, the catch below
					// records a failed login and leaves the user on this screen.
					SkApplication.profileId = Integer.parseInt(SkApplication.userProfiles.get(0).getId());
	                // Saved separately from profileId, so onResume resetting profileId to 0 does
	                // not lose it.
	                SkApplication.savedProfileId = SkApplication.profileId;
	                SkApplication.selectedProfile = SkApplication.userProfiles.get(0);
	                
                    //log an event
                    event.add("success", 1);
                    event.commit();
                    
	                // An mcNumber of "0" means no card number, so the profile details are fetched;
	                // any other value goes straight to the dashboard.
	                if (SkApplication.userProfiles.get(0).mcNumber.equals("0")) {
	                    new ProfileEditTask(ProfileLoginActivity.this, SkApplication.profileId).execute();
	                } else {
	                    showDashboard();
	                }
	                
				} catch (NumberFormatException e) {
					
					         // the profile id is not a number, record a failed login.
				    		event.add("success", 0);
                            event.commit();
				    		
				}

            } else {
            	
            	//log an event
                event.add("success", 1);
                // Several profiles count as a successful login; profileId stays 0 until one is
                // chosen on the selection screen.
                event.commit();

                // more than one profile found so show the selection activity
                showProfileSelection();

            }

        }
    }

}
