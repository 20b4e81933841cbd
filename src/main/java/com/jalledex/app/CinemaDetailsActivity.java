/*
 * Shows one cinema's details, or the area filter when no cinema is selected. For a cinema, it
 * shows GPS, address and ticket line labels and a static map image of its location in a WebView.
 * Both onResume and a successful result for request code 0 go through setCinema. setCinema reads
 * the cinema row from SkApplication.db by the shared SkApplication.cinemaId, fills the labels,
 * passes the row to setCinemaFromIntent, styles the zoom buttons and calls initWebview. The zoom
 * buttons change currentZoom and call initWebview again with the saved destination, which rebuilds
 * the map URL. One WebViewClient, made on the first load, uses error and timeout flags to decide
 * when a page finishes whether to show the map or hide it behind an error dialog.
 */
package com.jalledex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CinemaDetailsActivity extends BaseActivity {

	private final String TAG = BaseActivity.class.getSimpleName();
	private static final boolean DEBUG = false;
	WebView mWebView;
	/**
	 * Zoom level put into the map URL. It lives as long as this activity instance, so it carries
	 * over when another cinema is picked through onActivityResult.
	 */
	int currentZoom = 13;
	/**
	 * Full "lat,lon" marker for the map. It stays empty until a cinema has been loaded, and
	 * onBackPressed reads that empty value.
	 */
	String destination = "";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cinema_details);
	}

	/**
	 * The details and map are rebuilt each time the activity returns to the foreground, not only
	 * on first creation.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setCinema();
	}
	
	/**
	 * A cinemaId of 0 means no cinema is selected, so only styling and the area filter run. Any
	 * other id fills the labels and loads the map.
	 */
	public void setCinema() {		
			
		//if we don't have a cinema we show the area filter
		if (SkApplication.cinemaId == 0) {					
			initStyle();	
			zoomStyle();
			showAreaFilter();							
		}
		else {
			
			// Only the first row of the cursor is read. The result of moveToFirst is not checked
			// before reading columns.
			Cursor cinemaCursor = SkApplication.db.getCinema(SkApplication.cinemaId);		
			cinemaCursor.moveToFirst();
			
			String name = cinemaCursor.getString(cinemaCursor.getColumnIndex("name"));
			String type = cinemaCursor.getString(cinemaCursor.getColumnIndex("type_name"));
			String address = cinemaCursor.getString(cinemaCursor.getColumnIndex("address"));
			String gpsLat = cinemaCursor.getString(cinemaCursor.getColumnIndex("gps_lat"));
			String gpsLon = cinemaCursor.getString(cinemaCursor.getColumnIndex("gps_lon"));
			// Each coordinate is cut to at most six characters for the label; a null lat or lon
			// throws here. The full values are kept separately in destination for the map.
			String gps = gpsLat.substring(0, Math.min(6, gpsLat.length())) + "," + gpsLon.substring(0, Math.min(6, gpsLon.length()));
			// For example, lat "52.370216" and lon "4.895168" give the label "52.370,4.8951" but
			// the marker "52.370216,4.895168".
			destination = gpsLat + "," + gpsLon;
			// Blue is the default label colour. Only the type name "Nouveau" switches it to green.
			String highlightColor = "#0089CF";
			if (type.equals("Nouveau")) {
				highlightColor = "#1aa353";
			}
			
			gps = "<font color='" + highlightColor + "'>GPS:</font> " + gps;
			TextView gpsName = (TextView) findViewById(R.id.textGps);
			gpsName.setText(Html.fromHtml(gps));
			if (address == null) {
				address = "N/A";
			}

			address = "<font color='" + highlightColor + "'>Address:</font><br />" + address;
			TextView addressName = (TextView) findViewById(R.id.textAddress);
			addressName.setText(Html.fromHtml(address));
			String ticketline = "<font color='" + highlightColor + "'>Ticketline:</font> 012 34567";
			TextView ticketLineName = (TextView) findViewById(R.id.textTicketline);
			ticketLineName.setText(Html.fromHtml(ticketline));
			
			//set a cinema from an intent
			Intent i = new Intent();
			// The extras copy the cursor row into the same shape an incoming Intent would have, so
			// setCinemaFromIntent can be reused for a cinema picked from the database.
			i.putExtra("com.jalledex.app.regionId", cinemaCursor.getInt(cinemaCursor.getColumnIndex("region_id")));
			i.putExtra("com.jalledex.app.regionName", cinemaCursor.getString(cinemaCursor.getColumnIndex("region_name")));
			i.putExtra("com.jalledex.app.cinemaId", cinemaCursor.getInt(cinemaCursor.getColumnIndex("_id")));
			int typeInt = cinemaCursor.getInt(cinemaCursor.getColumnIndex("type"));
			i.putExtra("com.jalledex.app.type",typeInt);
			i.putExtra("com.jalledex.app.typeName", cinemaCursor.getString(cinemaCursor.getColumnIndex("type_name")));
			// The jalleDex extra is 1 only when the numeric type is 4, and 0 otherwise.
			int nouveau = 0;
			if (4 == typeInt) {
				nouveau = 1;
			}
			i.putExtra("com.jalledex.app.jalleDex", nouveau);
			i.putExtra("com.jalledex.app.cinemaName", name);
			// setCinemaFromIntent runs before the styling and zoom calls below, which follow it in
			// this order.
			setCinemaFromIntent(i);
			initStyle();
			zoomStyle();
			enableZoomIn();
			enableZoomOut();
			initWebview(destination);
		}
	}

	/**
	 * Overlays are killed here only when destination is still empty, which is the case when no
	 * cinema's map has been loaded in this activity.
	 */
	@Override
	public void onBackPressed() {

		//when the user goes back, make sure any leftover overlays are killed
		if (destination == null || "".equals(destination)) {
			SkApplication.killOverlays(this);
		}
		super.onBackPressed();
	}
	
	/**
	 * The filter area is looked up by id, so layouts without it skip this. Any old listener is
	 * cleared before the area-filter listener is attached, and the filter arrow is shown.
	 */
	public void initCinemaButtons() {
		LinearLayout btnAreaFilter = (LinearLayout) findViewById(R.id.layoutFilterArea);
		if (btnAreaFilter != null) {			
		    		btnAreaFilter.setOnClickListener(null);
		    		btnAreaFilter.setClickable(true);
		    		ImageView imageFilterCinema = (ImageView) findViewById(R.id.imageFilterCinema);
		    		btnAreaFilter.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View v) {
		    				
		    			showAreaFilter();
		    		}
		    	});
		    	imageFilterCinema.setVisibility(View.VISIBLE);
		}		
	}
	
	/**
	 * With a non-empty SkApplication.cinemaName, setCinemaText fills the header. Otherwise the
	 * header reads the "all cinemas" string with a blank type. The genre text is cleared in both
	 * cases.
	 */
	public void initCinemaHeader() {

		TextView textFilterCinema = (TextView) findViewById(R.id.textFilterCinema);
		TextView textFilterCinemaType = (TextView) findViewById(R.id.textFilterCinemaType);
		if (textFilterCinema != null && textFilterCinemaType != null) {			
		    	// Set the cinema and genre text.
		    	if (!SkApplication.cinemaName.equals("")) {
		        	setCinemaText();
		    	} else {
		    		textFilterCinemaType.setText("");
		        	textFilterCinema.setText(getString(R.string.filterAllCinemas));
		    	}
		    	TextView textFilterGenre = (TextView) findViewById(R.id.textFilterGenre);
		    	textFilterGenre.setText("");
		}
	}		
	
	/**
	 * Turns the time filter into a non-clickable area and hides its arrow and text.
	 */
	public void initTimeButtons() {
		LinearLayout btnTimeLayout = (LinearLayout) findViewById(R.id.layoutFilterTime);
		if (btnTimeLayout != null) {			
			btnTimeLayout.setOnClickListener(null);
			btnTimeLayout.setClickable(false);
			ImageView arrow = (ImageView)findViewById(R.id.imageFilterTime);
			arrow.setVisibility(View.GONE);
			TextView timeText = (TextView)findViewById(R.id.textFilterTime);
			timeText.setVisibility(View.GONE);
		}
    }
	
	/**
	 * Each call closes any open loading dialog, opens a new one that cannot be cancelled, and
	 * loads a freshly built map URL. The WebView and its client are set up only on the first call.
	 */
	public void initWebview(String destination)
	{			
		// A loading dialog left by an earlier load (a zoom or resume while loading) is closed first.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = SkApplication.showLoadingDialogMessage(this, "Loading map...");
		progressDialog.setCancelable(false);
	    String url = "http://maps.google.com/maps/api/staticmap?sensor=false";
	    // The image is square and half the screen width. With a 720-pixel-wide screen, width is
	    // 360, giving size=360x360, and scale=2 asks for a 720x720 image.
	    String width = String.valueOf(SkApplication.getScreenWidth(this)/2);
	    url += "&markers="+destination+"&format=png&size="+width+"x"+width+"&scale=2&zoom="+currentZoom;
	    
		// One client is attached once, so its error and timeout fields are shared by every later
		// load, including those from zooming.
		if (mWebView == null) {			
			mWebView = (WebView) findViewById(R.id.webview);
			// The map stays hidden until onPageFinished decides to show it.
			mWebView.setVisibility(View.GONE);
			mWebView.setWebViewClient(null);
			mWebView.setWebViewClient(new WebViewClient() {
				// error records a failed load until onPageFinished reads it. timeout starts true
				// and is cleared once a page finishes.
				Boolean error = false;
				boolean timeout = true;

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);

					// anonymous function to look for timeout
					Thread thread = new Thread(new Runnable() {

						@Override
						public void run() {
							// The thread only waits and then ends; the check and the stop run on
							// the UI thread.
							try {
								Thread.sleep(30 * 1000);
							} catch (InterruptedException e) {
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The 30-second timer marks the load as failed and stops it
									// only if no page has finished since timeout was last true.
									if (timeout) {
										error = true;
										mWebView.stopLoading();
									}
								}
							});
						}
					});
					thread.start();

				}

				@Override
				public void onPageFinished(WebView view, String url) {

					// Dismissal is wrapped in try/catch so a failure closing the dialog does not
					// stop the show-or-hide step below.
					if (progressDialog != null && progressDialog.isShowing()) {
						try { progressDialog.dismiss(); } 
						catch(Exception ex) {}
					}
					
					// turn off timeout check
					timeout = false;

					// show or hide the images
					if (error) {
						// error is reset before hiding, so the next load starts without a failure
						// recorded.
						error = false;
						hide_map();
					} else {
						show_map();
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl)
				{
					// if an error occurs, set boolean error to true
					error = true;
					super.onReceivedError(view, errorCode, description,
							failingUrl);
				}

			});
			WebSettings mWebSettings = mWebView.getSettings();
			mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
			mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			// FAR default zoom is applied only to screens wider than 320 pixels.
			if (SkApplication.getScreenWidth(this)>320) {
			mWebSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			}
			mWebSettings.setBuiltInZoomControls(false);
			mWebView.setPadding(0, 0, 0, 0);
			mWebView.setInitialScale(0);
			mWebView.setBackgroundColor(Color.TRANSPARENT);
		}	// if(mWebview==null)
		mWebView.loadUrl(url);
		
	}

	// this is the method that will be called if an error occurs
	public void hide_map() {
		// The dialog only informs the user: its Ok button just cancels it. The zoom buttons and
		// WebView are hidden so no broken map is shown.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
					"The map for this cinema could not be loaded at this time. Please check your internet connection.")
				       .setCancelable(false)
				       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
		alertDialog = builder.create();
		alertDialog.show();
		ImageButton btnZoomIn = (ImageButton)findViewById(R.id.btnZoomIn);
		btnZoomIn.setVisibility(View.GONE);
		ImageButton btnZoomOut = (ImageButton)findViewById(R.id.btnZoomOut);
		btnZoomOut.setVisibility(View.GONE);
		mWebView.setVisibility(View.GONE);
	}

	// This is the method that will be called if the content in webview is
	// loaded.
	public void show_map() {
		
		// Each view is made visible only if it is not already visible. This reverses what hide_map
		// hid after a later load succeeds.
		ImageButton btnZoomIn = (ImageButton)findViewById(R.id.btnZoomIn);
		if (btnZoomIn.getVisibility() != View.VISIBLE) {
			btnZoomIn.setVisibility(View.VISIBLE);
		}
		ImageButton btnZoomOut = (ImageButton)findViewById(R.id.btnZoomOut);
		if (btnZoomOut.getVisibility() != View.VISIBLE) {			
			btnZoomOut.setVisibility(View.VISIBLE);
		}
		
		if (mWebView.getVisibility() != View.VISIBLE) {
			mWebView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Any other request code or result is passed to the base class unchanged.
        if (requestCode == 0 && resultCode == RESULT_OK) // Cinemas Popup
        {
                SkApplication.killOverlays(this);
				SkApplication.cinemaId = data.getIntExtra("com.jalledex.app.cinemaId", 0);
				// The picked id may be 0 when the result has no cinemaId extra. In that case
				// setCinema shows the area filter instead of loading a map.
				setCinema();
				mWebView.loadUrl("javascript:window.location.reload( true )");
				initCinemaHeader();
				initCinemaButtons();
				initCinemaStyle();				
        }
        else 
        {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }
	
	/**
	 * Each press changes the zoom by one, for example from 13 to 14, and reloads the whole map
	 * image through initWebview.
	 */
	public void zoomIn() {
		currentZoom++;
		initWebview(destination);
	}
	
	public void zoomOut() {
		currentZoom--;
		initWebview(destination);
	}
	
	/**
	 * The plain button and top-bar drawables are used only when SkApplication.isCommercial is true
	 * and SkApplication.type is not 3. Every other case uses the n_ set.
	 */
	public void zoomStyle() {

		ImageButton btnZoomIn = (ImageButton) findViewById(R.id.btnZoomIn);
		ImageButton btnZoomOut = (ImageButton) findViewById(R.id.btnZoomOut);
		LinearLayout layoutMovieHeading = (LinearLayout) findViewById(R.id.layoutMovieHeading);
		
		
		if (SkApplication.isCommercial
				&& SkApplication.type != 3) { // normal
			btnZoomIn.setImageResource(R.drawable.btn_zoomin);
			btnZoomOut.setImageResource(R.drawable.btn_zoomout);
			layoutMovieHeading.setBackgroundResource(R.drawable.bkg_topbar1);

		} else {
	        btnZoomIn.setImageResource(R.drawable.n_btn_zoomin);
			btnZoomOut.setImageResource(R.drawable.n_btn_zoomout);
			layoutMovieHeading.setBackgroundResource(R.drawable.n_bkg_topbar1);

		}
	}
	
	/**
	 * Runs on each setCinema call, making the button visible and attaching a new click listener.
	 */
	public void enableZoomIn() {
		
		ImageButton btnZoomIn = (ImageButton)findViewById(R.id.btnZoomIn);
		btnZoomIn.setVisibility(View.VISIBLE);
		
		btnZoomIn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			zoomIn();
		}
	});
		
	}
	
	/**
	 * Same as enableZoomIn, but the listener lowers the zoom by one.
	 */
	public void enableZoomOut() {
		
		ImageButton btnZoomOut = (ImageButton)findViewById(R.id.btnZoomOut);
		btnZoomOut.setVisibility(View.VISIBLE);
				
		btnZoomOut.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			zoomOut();
		}
	});
		}
	

}
