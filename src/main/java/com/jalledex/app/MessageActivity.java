/*
 * Shows the user's messages in a WebView whose address is built from the messageUrl resource, the
 * saved profile id and an optional message id. Links of the form "jshandler:…" on a page from the
 * same host as messageUrl are turned into reflective calls on this activity's public methods, such
 * as view_movie. onCreate reads the intent extras and, unless told otherwise, starts a
 * CancelBookingTask. onResume clears the new-messages flag and reloads the page every time. A
 * progress dialog stays up until the page finishes or fails.
 */
package com.jalledex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalledex.app.tasks.CancelBookingTask;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * WebView Class for loading the user's messages
 * 
 */
public class MessageActivity extends BaseActivity {
	
	WebView mWebView;
	String messageId = "0";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.messages);
		
		// Handle pending transactions
		try {
			// If pending fragment transactions fail, onCreate stops here, so messageId stays "0"
			// and no cancellation task runs. onResume still loads the inbox.
			getSupportFragmentManager().executePendingTransactions();
		} catch(Exception e) {
			return;
		}
		
		messageId = getIntent().getStringExtra("messageId");
		if(messageId == null) {
			messageId = "0";
		}
		// This defaults to true, so a booking cancellation runs unless the caller passes false.
		boolean cancelBooking = getIntent().getBooleanExtra("cancelBooking", true);
		if(cancelBooking) {
			CancelBookingTask cb = new CancelBookingTask(this);
			cb.execute();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		SkApplication.hasNewMessages = false;
		
		initWebView();
	}
	
	@SuppressWarnings("deprecation")
	public void initWebView() {
		// The dialog is non-cancelable, so only onPageFinished or onReceivedError removes it.
		progressDialog = SkApplication.showLoadingDialogMessage(this, "Loading messages...");
		progressDialog.setCancelable(false);
		
		mWebView = (WebView) findViewById(R.id.webview);
		WebSettings mWebSettings = mWebView.getSettings();
		mWebView.setWebViewClient(new WebViewClient() {
			Method sMethod;

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Page loaded, cancel our progress dialog
				progressDialog.cancel();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.d("Jordan", "page error " + description);
				progressDialog.cancel();
				showMovieMessage("Unable to load the messages at this time. Please try again later.");
			}

			// The URL is split on ':'. For example, "jshandler:1:view_movie:42" skips the first
			// two tokens, picks function "view_movie" and parameter "42", and then invokes
			// view_movie("42"). Returning true for every URL means link clicks never navigate the
			// WebView.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The host check is done on the page currently shown, not on the link target.
				if (url.contains("jshandler") && isMessagePage(view.getUrl())) { /*
												 * if it is marked as a javascript
												 * handler type about string then use
												 * reflection to invoke the method with
												 * any specified arguments
												 */
					StringTokenizer st = new StringTokenizer(url, ":");
					st.nextToken(); /*
									 * the about string name should always be
									 * jshandler as the url when using this method
									 */
					st.nextToken(); /* the about string version has no significance here */
					String function = st.nextToken();
					String parameter = null;
					if (st.hasMoreTokens()) {
						parameter = st.nextToken();
					}
					try {
						// sMethod is reset after every attempt, so the method is looked up anew on
						// each call.
						if (sMethod == null) {
							if (parameter != null) {
								// With a parameter, the target must be a public method taking one
								// String. Without one, it must be public and take no arguments.
								// getMethod cannot find non-public methods, and any lookup or
								// invoke error is silently swallowed.
								sMethod = MessageActivity.class.getMethod(function, new Class[] { String.class }); /*
																													 * methodname followed by the
																													 * parameter class. This method
																													 * should have only one string
																													 * parameter
																													 */
							} else {
								sMethod = MessageActivity.class.getMethod(function, new Class[] { });
							}
						}
						if (parameter != null) {
							sMethod.invoke(MessageActivity.this, parameter);
						} else {
							sMethod.invoke(MessageActivity.this);
						}
						sMethod = null; // Clear our reference
					} catch (Exception e) {
						sMethod = null;
					}
				}

				return true;
			}
		});

		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setUseWideViewPort(true);
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setBuiltInZoomControls(false);
		
		mWebSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		
		mWebView.setPadding(0, 0, 0, 0);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		
		// Load the saved profile id
		if(SkApplication.savedProfileId == 0) {
			SharedPreferences userPrefs = getSharedPreferences("SkPreferences", MODE_PRIVATE);
			SkApplication.savedProfileId = userPrefs.getInt("profileId", 0);
		}
		
		// With profile 57 and messageId "12", this gives messageUrl +
		// "57/12/?platform=android&noCache=<current millis>". The timestamp makes every request
		// URL unique so that cached copies are not reused.
		String url = getString(R.string.messageUrl) + SkApplication.savedProfileId;
		if(!messageId.equals("0")) {
			url += "/"+messageId;
		}
		url += "/?platform=android&noCache=" + Calendar.getInstance().getTimeInMillis();
		
		Log.d("Jordan", url);
		
		mWebView.loadUrl(url);
	}
	
	// Only pages served from the messages host may call back into the activity
	private boolean isMessagePage(String pageUrl) {
		// There is no current page yet, so callbacks are refused.
		if (pageUrl == null) {
			return false;
		}
		String pageHost = Uri.parse(pageUrl).getHost();
		String messageHost = Uri.parse(getString(R.string.messageUrl)).getHost();
		// Hosts are compared case-insensitively, and a URL without a host is rejected.
		return pageHost != null && pageHost.equalsIgnoreCase(messageHost);
	}
	
	// Calback when a movie is clicked on
	public void view_movie(String movieId) {
		Log.d("Jordan", "-----Movie clicked");
		if(movieExists(movieId)) {
			Log.d("Jordan", "Show the movie");
			showMovieDetail(Integer.parseInt(movieId));
		} else {
			Log.d("Jordan", "Show the message");
			showMovieMessage("The selected movie is not currently on circuit.");
		}
	}
	
	/**
	 * Returns true when the local movies table has at least one row with this _id. The id is
	 * passed as a bound query argument.
	 */
	public boolean movieExists (String movieId) {
		boolean movieExists = false;
		
		String movieQuery = "SELECT * FROM movies WHERE _id = ?";
		Cursor cursorMovie = SkApplication.db.rawQuery(movieQuery, new String[] { movieId });
		
		if(cursorMovie != null) {
			if(cursorMovie.moveToFirst())
				movieExists = true;
		}
		
		return movieExists;
	}
	
	public void showMovieMessage(String message) {	
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Because the dialog cannot be cancelled, pressing Ok is the only way out, and it always
		// goes back to the movie list.
		builder.setMessage(message).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				showMovieList();
			}
		});
		
		alertDialog = builder.create();
		alertDialog.show();
	}
}
