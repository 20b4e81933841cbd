package com.jalledex.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalledex.app.feeds.ProfileParser;

/**
 * Screen where a new user enters an email before registering; it checks the address against the
 * server and goes on to registration only when no profile already uses it.
 */
public class ProfileCheckEmailActivity extends BaseActivity {

    //===========================================================
    // constants
    //===========================================================

    private static final boolean DEBUG = false;
    /**
     * Instance field rather than static because getClass() needs an instance; it holds the runtime
     * class name.
     */
    private final String TAG = getClass().getSimpleName();

    //===========================================================
    // fields
    //===========================================================

    ProfileParser profileParser = null;

    //===========================================================
    // public methods
    //===========================================================

    // called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Created before the layout so the click handlers and the background task always have a
        // parser to use.
        profileParser = new ProfileParser(this);

        //set the layout
        setContentView(R.layout.profile_check_email);

    }

    @Override
    protected void onStart() {

        super.onStart();

        //log an event
        Tracker event = new Tracker("Profile - RegisterCheckEmail");
        event.addDefaults();
        event.commit();
    }

    @Override
    public void onResume() {

        // call the superclass onResume() method to get most of the app-logic for new activity-
        super.onResume();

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
        // The heading view is shared with other screens under the id textMovieDetailName, so the
        // title is set here in code.
        textJalleDexHeading.setText("REGISTER");

        // setup the button event handlers

        Button btnProfileCheckEmailBack = (Button) findViewById(R.id.btnProfileCheckEmailBack);
        btnProfileCheckEmailBack.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {

                // Behaves like the system back key, so whatever screen started this one is shown
                // again.
                ProfileCheckEmailActivity.this.onBackPressed();
            }

        });

        Button btnProfileCheckEmailForgotPassword = (Button) findViewById(R.id.btnProfileCheckEmailForgotPassword);
        btnProfileCheckEmailForgotPassword.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {

                showForgotPassword();

            }

        });
        
        Button btnProfileCheckEmailSignUp = (Button) findViewById(R.id.btnProfileCheckEmailSubmit);
        btnProfileCheckEmailSignUp.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {

                EditText editProfileCheckEmail = (EditText) findViewById(R.id.editProfileCheckEmail);
                String email = editProfileCheckEmail.getText().toString();

                // The task only starts for an address that passes validation, so an empty or
                // malformed entry never reaches the server.
                if(!ProfileParser.validateEmail(email)) {

                    showDialogOK("Please enter an email address");

                } else {

                    // Each tap starts a new task; the non-cancelable progress dialog shown in
                    // onPreExecute blocks further taps while one is running.
                    new SubmitTask(email).execute();

                }


            }

        });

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

        //Check if the application is a cinema nouveau application and use this background colour
        if (!SkApplication.isCommercial || SkApplication.type == 3) {
            TextView textProfileCheckEmail = (TextView) findViewById(R.id.textProfileCheckEmail);
            textProfileCheckEmail.setTextAppearance(this, R.style.MediumGreen);

            // set the button and text color to green
            Button btnProfileCheckEmailSubmit = (Button) findViewById(R.id.btnProfileCheckEmailSubmit);
            SkApplication.styleButton(btnProfileCheckEmailSubmit);
            Button btnProfileCheckEmailForgotPassword = (Button) findViewById(R.id.btnProfileCheckEmailForgotPassword);
            SkApplication.styleButton(btnProfileCheckEmailForgotPassword);

            //set the div color
            ImageView divProfileSubmission = (ImageView) findViewById(R.id.imageSeatingDivider1);
            divProfileSubmission.setImageResource(R.drawable.n_divider_dark);
        }
    }


    /**
     * Registered again on every onResume; each listener adjusts the padding on its own first
     * pre-draw, once the overlay has been measured and getHeight() is no longer 0, and then
     * removes itself.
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
                    layoutOverlay.getViewTreeObserver().removeOnPreDrawListener(this);

                    // Layout is ready
                    // Get the height of the overlay
                    int overlayHeight = layoutOverlay.getHeight();

                    // Add the heights together plus a margin on the bottom.
                    overlayHeight += (int)(SkApplication.overlayPadding * getResources().getDisplayMetrics().density + 0.5f);

                    // set the calculated height as layout padding
                    LinearLayout layoutScrollArea = (LinearLayout) findViewById(R.id.layoutScrollArea);
                    // Left and right padding are set to 0 and the top padding is kept, so only the
                    // bottom grows enough to scroll content clear of the overlay.
                    layoutScrollArea.setPadding(0, layoutScrollArea.getPaddingTop(), 0, overlayHeight);
                }

                // Returning true lets the current draw go ahead.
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

        /**
         * Starts as true, so if checkEmail throws, the code never reaches registration.
         */
        protected boolean profileExists = true;


        //===========================================================
        // constructors
        //===========================================================

        public SubmitTask(String email) {
            this.email = email;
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
            progressDialog = SkApplication.showLoadingDialogMessage(ProfileCheckEmailActivity.this, "Checking whether email exists...");
            progressDialog.setCancelable(false);
        }

        // we thread heavy operations so as not to block the UI thread.
        @Override
        protected Void doInBackground(Void... params) {

            // check the email in a try/finally block to ensure
            // the progress dialog is always dismissed.
            try {

                // Runs off the UI thread because the check makes a network request to the server.
                profileExists = profileParser.checkEmail(email);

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

            if (profileExists) {

                // Registration stops here; the user is pointed to the forgot-password flow rather
                // than creating a duplicate profile.
                showDialogOK("The email address " + email + " is already registered as a profile.\nPlease use the forgot password option to recover your password to login to your profile.");

            } else {

                showProfileRegister(email);

            }

        }

        @Override
        protected void onCancelled() {

            // dismiss the progress dialog
            if(progressDialog != null){
                progressDialog.dismiss();
            }

            ProfileCheckEmailActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // Posted with runOnUiThread so the navigation always runs on the main thread.
                    showMovieList();
                }
            });

        }
    }

}
