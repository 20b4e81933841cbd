/*
 * Loads the profile with the given id through ProfileParser behind a loading dialog the user can't
 * cancel. The result goes into the static profile field. On success the id is stored in
 * SkApplication.profileId and ProfileEditActivity replaces the current screen. A null profile or
 * any exception cancels the task, and an OK dialog with an error message is shown.
 */
package com.jalledex.app.tasks;

import android.content.Intent;
import android.os.AsyncTask;

import com.jalledex.app.BaseActivity;
import com.jalledex.app.ProfileEditActivity;
import com.jalledex.app.R;
import com.jalledex.app.SkApplication;
import com.jalledex.app.feeds.ProfileParser;

public class ProfileEditTask extends AsyncTask<Void, Void, Void> {

	private static final boolean DEBUG = false;
	private final String TAG = getClass().getSimpleName();
	private BaseActivity activity = null;
	private String errorMessage = "";
	
	private int profileId;	
	/**
	 * Static and overwritten by each run; it is left null when the lookup returns nothing.
	 */
	public static ProfileParser.SkProfile profile = null;

	public ProfileEditTask(BaseActivity activity, int newProfileId) {
		this.activity = activity;
		profileId = newProfileId;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();		

		activity.progressDialog = SkApplication.showLoadingDialogMessage(activity, "Loading profile...");
		activity.progressDialog.setCancelable(false);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			ProfileParser profileParser = new ProfileParser(activity);
			profile = profileParser.loginProfileId(profileId);			
			
			if (profile == null) {
				errorMessage = "Sorry, there was a problem retreiving your profile detals, please try again.";
				cancel(true);
			}
		} catch (Exception e) {
			cancel(true);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
			activity.progressDialog.dismiss();
		}
		
		if (isCancelled()) {
			onCancelled();
		}else { // Launch the ProfileEditActivity
			
			// The id is recorded globally only after the profile has loaded.
			SkApplication.profileId = profileId;
			launchActivity();
		}					
	}

	@Override
	protected void onCancelled() {
		// The dismissal is repeated here because the framework can call onCancelled without
		// running onPostExecute.
		if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
			activity.progressDialog.dismiss();
		}

		// Display an error message
		activity.showDialogOK("Unable to retreive profile details at this time. Please try again.");
	}

	protected void launchActivity() {
		Intent i = new Intent(activity, ProfileEditActivity.class);
		activity.startActivity(i);
		activity.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
		activity.finish();
	}
}
