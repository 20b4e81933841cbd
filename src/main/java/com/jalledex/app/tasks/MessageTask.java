/*
 * Fetches the new-message count for the saved profile and updates the shared message flags on
 * SkApplication. A nonzero count also refreshes the host activity's messages.
 */
package com.jalledex.app.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.jalledex.app.BaseActivity;
import com.jalledex.app.R;
import com.jalledex.app.SkApplication;
import com.jalledex.app.feeds.MyHttpGet;

public class MessageTask extends AsyncTask<Void, Void, Void> {
	
	private BaseActivity activity = null;
	public MyHttpGet httpGuy;
	public String url = "";
	public String response = "";
	
	public MessageTask(BaseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected Void doInBackground(Void... params) {		
		// Read from resources on the background thread, then joined as base + profile id +
		// "?platform=android".
		this.url = activity.getString(R.string.messageCountUrl);
		
		httpGuy = new MyHttpGet();
		Log.d("Robin", "About to check for new messages");
		Log.d("Robin", this.url + SkApplication.savedProfileId + "?platform=android");
		this.response = httpGuy.getUrlToString(this.url + SkApplication.savedProfileId + "?platform=android");
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		SkApplication.hasCheckedMessages = true;
		
		response = response.replaceAll("<messages>", "");
		response = response.replaceAll("</messages>", "");
		Log.d("Robin", "Message count is at " + response);
		
		// After the tags are stripped, any text longer than three characters is treated as zero.
		// For example, "<messages>5</messages>" becomes "5", while a longer error body becomes
		// "0".
		if(response.length() > 3) response = "0";
		
		if(response.equals("0")) {
			SkApplication.hasMessages = false;
			SkApplication.hasNewMessages = false;
			SkApplication.newMessageCount = "0";
		} else {
			SkApplication.hasMessages = true;
			SkApplication.hasNewMessages = true;
			SkApplication.newMessageCount = response;
			
			try {
				// Flushes pending fragment transactions first. If that throws, the flags stay set
				// but initMessages is skipped.
				activity.getSupportFragmentManager().executePendingTransactions();
			} catch (Exception e) {
				Log.d("Robin", "Don't do it robin");
				return;
			}
			activity.initMessages();
		}
	}
	
}
