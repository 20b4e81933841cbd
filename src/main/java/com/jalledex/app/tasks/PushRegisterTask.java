/*
 * Registers this device's GCM registration id and the saved profile id with the server through one
 * HTTP GET, then records with GCMRegistrar whether the server accepted it. The static
 * registeringWithSk flag stops a second task from registering while one is still in progress.
 */
package com.jalledex.app.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.jalledex.app.BaseActivity;
import com.jalledex.app.R;
import com.jalledex.app.SkApplication;
import com.jalledex.app.feeds.MyHttpGet;
import com.google.android.gcm.GCMRegistrar;

import java.util.Calendar;

public class PushRegisterTask extends AsyncTask<Void, Void, Void> {
	
	private BaseActivity activity = null;
	
	public MyHttpGet httpGuy;
	public String response = "";
	
	public PushRegisterTask(BaseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		if (SkApplication.registeringWithSk) {
			// When another registration is running, this task cancels, and its onPostExecute is
			// skipped so the flag stays set for the running task.
			Log.d("Dana", "Cancelled the push registration with sk");
			this.cancel(true);
		} else {
			SkApplication.registeringWithSk = true;
			httpGuy = new MyHttpGet();
			String url = activity.getString(R.string.pushRegistration);
			// The URL takes the form base + registration id + "/" + profile id +
			// "/android?noCache=" + current milliseconds.
			url += GCMRegistrar.getRegistrationId(activity.getApplicationContext());
			url += "/";
			url += SkApplication.savedProfileId;
	        url += "/android";
			Calendar currentTime = Calendar.getInstance();
			// 'stop caching please'
			url += "?noCache=" + currentTime.getTimeInMillis(); 
			Log.d("Dana", "Registering with the sk server " + url);
			response = httpGuy.getUrlToString(url);
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// Clears the flag so a later task can register again.
		SkApplication.registeringWithSk = false;
		// Success is judged only by the word "Success" appearing anywhere in the response body.
		if (response.contains("Success")) {
			Log.d("Dana", "Registered with SK for push " + response);
			GCMRegistrar.setRegisteredOnServer(activity, true);
		} else {
			Log.d("Dana", "Failed registering with SK for push");
			GCMRegistrar.setRegisteredOnServer(activity, false);
		}

	}

}
