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
 * Screen that asks the server to email the password for an entered address, then turns itself into
 * a confirmation view.
 */
public class ProfileForgotPasswordActivity extends BaseActivity {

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
     * Activity-level copy of the last submitted address, read by showSuccessInfo to build the
     * confirmation text.
     */
    String email = "";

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

        profileParser = new ProfileParser(this);

        setContentView(R.layout.profile_forgot_password);

    }

    @Override
    protected void onStart() {

        super.onStart();

        //log an event
        Tracker event = new Tracker("ProfileForgotPassword");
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
        textJalleDexHeading.setText("FORGOT YOUR PASSWORD?");

        // setup the button event handlers

        Button btnProfileForgotPasswordBack = (Button) findViewById(R.id.btnProfileForgotPasswordBack);
        btnProfileForgotPasswordBack.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {

                ProfileForgotPasswordActivity.this.onBackPressed();

            }

        });


        Button btnProfileForgotPasswordSubmit = (Button) findViewById(R.id.btnProfileForgotPasswordSubmit);
        btnProfileForgotPasswordSubmit.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {

                EditText editProfileForgotPassword = (EditText) findViewById(R.id.editProfileForgotPassword);
                // Saved in the field before validation, so showSuccessInfo shows the address that
                // was actually submitted.
                email = editProfileForgotPassword.getText().toString();

                if(!ProfileParser.validateEmail(email)) {

                    showDialogOK("Please enter an email address");

                } else {

                    // The task gets its own copy of the address, so editing the field during the
                    // request does not change what is sent.
                    new SubmitTask(email).execute();

                }


            }

        });

    }


    /**
     * Called only after the server reports success; it hides the input, label and submit button so
     * the same address cannot be sent again.
     */
    protected void showSuccessInfo() {

        TextView textProfileForgotPassword = (TextView) findViewById(R.id.textProfileForgotPassword);
        EditText editProfileForgotPassword = (EditText) findViewById(R.id.editProfileForgotPassword);
        Button btnProfileForgotPasswordSubmit = (Button) findViewById(R.id.btnProfileForgotPasswordSubmit);

        // Hide the input and submission area
        editProfileForgotPassword.setVisibility(View.GONE);
        textProfileForgotPassword.setVisibility(View.GONE);
        btnProfileForgotPasswordSubmit.setVisibility(View.GONE);

        // Change the instruction text to a confirmation message.
        TextView textProfileForgotPasswordInstruction = (TextView) findViewById(R.id.textProfileForgotPasswordInstruction);
        // Uses the activity field, which holds the value read on the most recent submit tap.
        textProfileForgotPasswordInstruction.setText("Thank you, your password has been emailed to: " + email);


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
            TextView textProfileForgotPassword = (TextView) findViewById(R.id.textProfileForgotPassword);
            textProfileForgotPassword.setTextAppearance(this, R.style.MediumGreen);

            // set the button and text color to green
            Button btnProfileForgotPasswordSubmit = (Button) findViewById(R.id.btnProfileForgotPasswordSubmit);
            SkApplication.styleButton(btnProfileForgotPasswordSubmit);

            //set the div color
            ImageView divProfileSubmission = (ImageView) findViewById(R.id.imageSeatingDivider1);
            divProfileSubmission.setImageResource(R.drawable.n_divider_dark);
        }
    }


    /**
     * Same one-time bottom padding as on the other profile screens; the listener waits for the
     * first pre-draw so the overlay height is known.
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

        /**
         * Starts as true, but a throw from forgotPassword leaves this method by exception, so a
         * failed request is never reported as success.
         */
        protected boolean success = true;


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
            progressDialog = SkApplication.showLoadingDialogMessage(ProfileForgotPasswordActivity.this, "Sending password...");
            progressDialog.setCancelable(false);
        }

        // we thread heavy operations so as not to block the UI thread.
        @Override
        protected Void doInBackground(Void... params) {

            // request the password in a try/finally block to ensure
            // the progress dialog is always dismissed.
            try {

                // Network call kept off the UI thread; the result decides whether onPostExecute
                // shows the error dialog or the confirmation.
                success = profileParser.forgotPassword(email);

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
            Tracker event = new Tracker("ProfileForgotPassword");
            event.addDefaults();

            // Records the outcome as a "success" flag of 0 or 1 on the event, committed before the
            // dialog or confirmation appears.
            if (success == false) {

                event.add("success", 0);
                event.commit();
                showDialogOK("Sorry the email address " + email + " is not valid, please check the address and try again.");

            } else {

                event.add("success", 1);
                event.commit();
                showSuccessInfo();
            }

        }

        @Override
        protected void onCancelled() {

            // dismiss the progress dialog
            if(progressDialog != null){
                progressDialog.dismiss();
            }

            // A cancelled request shows the same message as a rejected address.
            showDialogOK("Sorry the email address " + email + " is not valid, please check the address and try again.");
        }
    }

}
