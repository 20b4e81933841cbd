/*
 * Shows a web dashboard in a WebView and lets the page call back into the activity. Links
 * containing "jshandler" become reflective calls on this class's own public methods, such as
 * view_profile or view_movie. onResume sets up the view and the profile button once and loads a
 * URL that carries SkApplication.savedProfileId. When the page finishes loading, doLoyalty checks
 * the selected profile's card number against the stored cards and may offer to save it. A load
 * error instead shows a message whose OK button returns to the movie list.
 */
package com.jalledex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.lang.reflect.Method;
import java.util.StringTokenizer;

public class DashboardActivity extends BaseActivity {
	WebView mWebView = null;
	/**
	 * Guards onResume so the WebView, its page load and the button listener are set up only once
	 * per activity instance, even though onResume runs on every return to the screen.
	 */
	public boolean loaded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (!loaded) {
			// saveProfileId runs before initWebView, which builds the dashboard URL from
			// SkApplication.savedProfileId.
			saveProfileId();
			loaded = true;
			initWebView();
			Button btnProfile = (Button) findViewById(R.id.btnProfile);
			SkApplication.styleButton(btnProfile);
			btnProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					view_profile();
				}
			});
		}
	}
	
	public void initWebView() {
		//setup the loading box
		progressDialog = SkApplication.showLoadingDialogMessage(this, 
				"Loading dashboard...");
		// The user cannot dismiss the loading dialog; only onPageFinished or onReceivedError
		// cancels it.
		progressDialog.setCancelable(false);
		mWebView = (WebView) findViewById(R.id.webview);
		WebSettings mWebSettings = mWebView.getSettings();
		mWebView.setWebViewClient(new WebViewClient() {
			// Holds the method looked up for the current jshandler URL; it is reset to null after
			// each dispatch or failure, so the next URL gets a fresh lookup.
			Method sMethod;
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				Log.d("Marlow", "page started "+url);
			}
			public void onPageFinished(WebView view, String url) {
				Log.d("Marlow", "page fnished "+url);
				progressDialog.cancel();
				//do the loyalty box at this point
				doLoyalty();
			}
			
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
	
				Log.d("Marlow", "page error "+description);
				progressDialog.cancel();
				showMovieMessage("Unable to load the dashboard at this time. Please try again later.");
			}

			//jshandler urls call the named method of this activity, with an optional parameter
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true tells the WebView that the URL was dealt with here and must not
				// be loaded; any other URL returns false and loads normally.
				boolean handled = false;
				if (url.contains("jshandler")) {
					handled = true;
					// Splits on colons, skips the first two tokens, and takes the third as the
					// method name and an optional fourth as its String argument; for example
					// "app:/jshandler:view_movie:42" gives "app", "/jshandler", "view_movie" and
					// "42", so view_movie("42") is called.
					StringTokenizer st = new StringTokenizer(url, ":");
					st.nextToken();
					st.nextToken();
					String function = st.nextToken();
					String parameter = null;
					if (st.hasMoreTokens()) {
						parameter = st.nextToken();
					}
					try {
						//cheking for the first time
						if (sMethod == null) {
							// Whether a parameter is present picks the lookup: getMethod(name,
							// String.class) or the no-argument form; getMethod finds only public
							// methods, inherited ones included.
							if (parameter != null) {
								sMethod = DashboardActivity.class.getMethod(function, String.class);
							} else {
								sMethod = DashboardActivity.class.getMethod(function);
							}
						}
						// Only methods declared by DashboardActivity itself are invoked; a public
						// method found on a superclass is dropped, and the URL is still reported
						// as handled.
						if (sMethod.getDeclaringClass() != DashboardActivity.class) {
							sMethod = null;
							return handled;
						}
						if (parameter != null) {
							sMethod.invoke(DashboardActivity.this, parameter);
						} else {
							sMethod.invoke(DashboardActivity.this);
						}
						sMethod = null;
					} catch (Exception e) {
						sMethod = null;
					}
				}
				return handled;
			}
        });
        mWebSettings.setJavaScriptEnabled(true);
        // A wide viewport with overview mode shows the page zoomed out to fit the screen width.
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setBuiltInZoomControls(false);
        mWebSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        
        mWebView.setPadding(0, 0, 0, 0);
        // The transparent background lets the activity layout behind show through the WebView.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
 
        String url = getString(R.string.dashboardUrl);
        // Example: with savedProfileId 5 the page loaded is the dashboardUrl string followed by
        // "/?profile_id=5&platform=android".
        url += "/?profile_id="+SkApplication.savedProfileId+"&platform=android";
        
		Log.d("Marlow",url);
		mWebView.loadUrl(url);
	}
	
	/**
	 * Reached both from the profile button and from a jshandler URL that names view_profile.
	 */
	public void view_profile() {
		showProfileLogin();
	}

	public void view_movie(String movie_id) {
		Log.d("Marlow", "-----Movie clicked");
		// The id is checked against the local movies table first, so Integer.parseInt only runs
		// for an id that matched a row.
		if(movieExists(movie_id)) {
			Log.d("Marlow", "Show the movie");
			showMovieDetail(Integer.parseInt(movie_id));
		}
		else {
			Log.d("Marlow", "Show the message");
			showMovieMessage("The selected movie is not currently on circuit.");
		}
	}
	
	public boolean movieExists(String movie_id) {
		if (movie_id == null) {
			return false;
		}
		String movieQuery = "SELECT * FROM movies WHERE _id = ?";
		Cursor cursorMovie = SkApplication.db.rawQuery(movieQuery, new String[] { movie_id });
		// moveToFirst is true only when the query returned at least one row; a null id or a null
		// cursor counts as missing.
		return cursorMovie == null ? false : cursorMovie.moveToFirst();
	}
	
	public void showMovieMessage(String message) {
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so the OK button is the only way out, and it always moves
        // on to the movie list.
        builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
		showMovieList();
		}
		});
		alertDialog = builder.create();
		alertDialog.show();
	}
	
	public void doLoyalty() {
		// A selected profile without a card clears the flag; with no profile selected the stored
		// flag stands.
		SkApplication.hasMcNumber = SkApplication.selectedProfile == null && SkApplication.hasMcNumber;
		// Saving here stores the cleared or kept flag even when no card prompt follows.
		persistMcNumber();
		//if the profile has an mc number save it to cache
		if (SkApplication.selectedProfile != null) {
			final String number = SkApplication.selectedProfile.getMcNumber();
			// A card number of "0" counts as no card and leaves the flag as set above.
			if(!number.equals("0")) {
				SkApplication.hasMcNumber = true;
				persistMcNumber();
				final String user_alias = SkApplication.selectedProfile.getFirstName()+" "+SkApplication.selectedProfile.getLastName();
				Log.d("Loyalty", "We have a card now start doing stuff");
				int amount = loyaltyHasCardNumber(number);
				boolean saveCard = false;
				// Example: a count of 0 from loyaltyHasCardNumber prompts; a count of 1 prompts
				// only when loyaltyIsCardEdgards holds for the number; 2 or more never prompts.
				if(0 == amount) {
					Log.d("Loyalty", "We do not have this card");
					//we do not have the card then ask to save it
					saveCard = true;
				}
				if(1 == amount && loyaltyIsCardEdgards(number)) {
					Log.d("Loyalty", "We have this card but only 1 and it is an edgards card");
					//we only have 1 card but it is an edgards card, then ask to save the real one
					saveCard = true;
				}
				if(saveCard) {
					String message = loyaltyGetSaveMessage(number);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {					
							//save the passed card
							Log.d("Loyalty", "Save the loyalty card");
							// Only Yes saves the card; Cancel just closes the dialog, and either
							// way the user stays on the dashboard.
							loyaltySaveCard(user_alias, number);
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					alertDialog = builder.create();
					alertDialog.show();				
				}
			}
		}
	}
}
