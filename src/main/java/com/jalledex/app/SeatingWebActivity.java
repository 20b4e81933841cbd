/*
 * Shows a cinema seating plan page in a WebView and lets the user pick seats on it, then reserves
 * them in the background. The page talks back by navigating to URLs containing "jshandler";
 * ThreadViewClient splits those URLs and calls the named public method of this activity by
 * reflection, which is how addSeat, removeSeat, seatsHaveLoaded, fade_in and the others are
 * reached. The chosen seats live in the static set seatsToBook, which onResume empties, the page
 * callbacks fill and SubmitTask reads. Each resume loads the page again, starts a 15 second load
 * deadline that onPause cancels, and resets the zoom counter and buttons. The proceed button runs
 * SubmitTask, which opens a Bapi session, reserves the seats, and then moves on to loyalty cards
 * or discounts, or reports the error.
 */
package com.jalledex.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalledex.app.feeds.Bapi;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

public class SeatingWebActivity extends BookingBaseActivity {
	private final String TAG = getClass().getSimpleName(); // get class name
	private static final boolean DEBUG = false;
	WebView mWebView;
	 /**
	  * Static and replaced by a new empty set on every onResume, so a selection does not survive a
	  * pause; being a set, a seat reference tapped twice is held once.
	  */
	 public static Set<String> seatsToBook;
	
	/**
	 * Created once in onCreate; SubmitTask uses it on a background thread and then reads its
	 * errors text on the UI thread.
	 */
	Bapi bapi;
	/**
	 * Counts zoom-in steps above the starting scale and stays between 0 and scaleAmount through
	 * the buttons: with scaleAmount 4, the fourth zoom-in disables the zoom-in button.
	 */
	public int scaleValue = 0;	
	public int scaleAmount = 4;
		
	/**
	 * Set only when the page calls seatsHaveLoaded; after that, onNetworkUnavailable no longer
	 * ends the booking session.
	 */
	boolean hasSeatsLoaded = false;
	/**
	 * Reset by onPageStarted and set by onPageFinished; the load deadline Runnable reads it to
	 * decide whether loading failed.
	 */
	boolean seatingLoaded = false;
	/**
	 * Never reset in onResume, so the prestige dialog appears at most once for each activity
	 * instance.
	 */
	boolean prestigeNotified = false;
	
	// address of the seating layout page currently loaded
	private String seatingUrl = null;
		
	// declare instance variables
    ProgressDialog progressDialog = null;
    // runs the load deadline; onPause removes it and onResume posts a new one
    Handler handler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.seating_webview);
		hasSeatsLoaded = false;
		// The session fields cleared next are static on SkApplication, so a session from an
		// earlier booking is not reused; SubmitTask opens a new one before reserving.
		bapi = new Bapi(this);
		
        // clear session
        SkApplication.bapiSessionId = "";
        SkApplication.bapiSessionExpires = null;
		
        // init webview
		mWebView = (WebView) findViewById(R.id.webview);
		WebSettings mWebSettings = mWebView.getSettings();

		// JavaScript must be on because the activity drives the page through javascript: URLs
		// (initializeSize, scale_up, scale_down) and the page answers through navigations that
		// ThreadViewClient intercepts.
		mWebView.setWebViewClient(new ThreadViewClient());
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		
		if (SkApplication.getScreenWidth(this) > 320)  { mWebSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR); } // far zoom on wider screens
		
		// The page is told the screen width and dpi in its URL, so the WebView is left at its
		// default scale (initial scale 0) instead of a wide viewport.
		mWebSettings.setUseWideViewPort(false);
		
	    mWebView.setPadding(0, 0, 0, 0);
	    mWebView.setInitialScale(0);
	    mWebView.setBackgroundColor(Color.TRANSPARENT);
	
	    initSizeAdjustments();
	    initLegend();
		
	}
	
    @Override
    protected void onStart() {
         super.onStart();
         Tracker event = new Tracker("SeatingReserved");
         event.addDefaults();
         event.addBookingExtras();
         event.commit();
    }
	
	@Override
	public void onResume() {
	super.onResume();
	
		// Because the set starts empty, setNumberOfSeats just below shows "0 SEAT SELECTED".
		seatsToBook = new HashSet<String>();		
		
		setNumberOfSeats();
		
		if (!hasConnection()) {
			expireBookingSession("Sorry there was a problem retreiving the cinema seating layout.");
		} else {
			
			// init 
			try {
				initHeader();
				initButtons();
				addPaddingForOverlay();
				
			} catch (Exception e) {
				// wrapper -- do not throw exception back to UI
				expireBookingSession("Sorry there was a problem retreiving the cinema seating layout.");
			}
		
			// The resource string is a format pattern that takes the performance id; the extra
			// parameters are appended in a fixed order before loading.
			String urlSeating = String.format(getString(R.string.urlSeatingXml),SkApplication.performanceId);
			urlSeating += "&headings=1"; // add heading when passing from Android
		
			// Dismissing the old dialog first keeps repeated resumes from stacking loading
			// dialogs; fade_in dismisses this one once the page reports in.
			if (progressDialog!=null) progressDialog.dismiss();
			progressDialog = SkApplication.showLoadingDialogMessage(this, "Retrieving seating layout...", true);
			
		
			SkApplication.allowTouch = true;
			
			try {
				// pass screenWidth and dpi for scaling
				String width = "&width=" + SkApplication.getScreenWidth(this);
				String dpi = "&dpi=" + SkApplication.getScreenDpi(this);
				Random r = new Random();
				int Low = 0;
				int High = 10000;
				// nextInt(10000) gives 0 to 9999 and Low adds 0, so consecutive loads usually
				// differ in URL and a cached response for an earlier URL is not reused.
				int randomNumber = r.nextInt(High-Low) + Low;
				urlSeating += width + dpi + "&random=" + randomNumber;   
				// Saved before loading so isFromSeatingPage can compare each callback URL with the
				// page that was actually requested.
				seatingUrl = urlSeating;
				
				mWebView.loadUrl(urlSeating);	
			
                // dismiss loading dialog if cinema loading fails eventually
                handler = new Handler(); 
        			// After 15000 ms, if onPageFinished has not set seatingLoaded, loading stops
        			// and the user is sent back to the performance. onPause removes this Runnable,
        			// so it never fires for a paused or finished activity.
        			handler.postDelayed(new Runnable() { 
        				public void run() { 			
        					if (!seatingLoaded) {
        						mWebView.stopLoading();                			
        						AlertDialog.Builder builder = new AlertDialog.Builder(SeatingWebActivity.this);
               				builder.setMessage("Unable to load the seating plan")
               				     .setCancelable(false)
               				     .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
               				         public void onClick(DialogInterface dialog, int id) {
               				             dialog.cancel();
               				             showPerformance();
        
               				         }
               				     });

               			// Held in the inherited alertDialog field so prestige() can dismiss it
               			// before showing its own dialog.
               			alertDialog = builder.create();
               			alertDialog.show();
                    } 
        			}        		
        		}, 15000); 
                                	
			
			} catch (Exception e) {
				// Any failure while building or starting the load sends the user back to the
				// performance instead of leaving an empty plan.
				if (progressDialog!=null) progressDialog.dismiss();
				showPerformance();
			}
		}
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // Passing null removes every pending Runnable of this handler, which here is only the load
	    // deadline.
	    if (handler != null) handler.removeCallbacksAndMessages(null);
	}
		
	/**
	 * The extra styling applies only when isCommercial is false or type is 3; otherwise only the
	 * base styling runs.
	 */
	public void initStyle() {
		super.initStyle();

		ImageButton btnZoomIn = (ImageButton) findViewById(R.id.btnZoomIn);
		ImageButton btnZoomOut = (ImageButton) findViewById(R.id.btnZoomOut);
		
		if (!SkApplication.isCommercial || SkApplication.type == 3) {
			// text
			TextView textSeatingHeading = (TextView) findViewById(R.id.textSeatingHeading);
			textSeatingHeading.setTextAppearance(this, R.style.SmallerNormalGreenHeading);
		
			// buttons
			Button btnSeatingProceed = (Button) findViewById(R.id.btnSeatingProceed);
			SkApplication.styleButton(btnSeatingProceed);	
		
			// dividers
			ImageView imageSeatingDivider1 = (ImageView) findViewById(R.id.imageSeatingDivider1);
			imageSeatingDivider1.setImageResource(R.drawable.n_divider_dark);
			ImageView imageSeatingDivider3 = (ImageView) findViewById(R.id.imageSeatingDivider3);
			imageSeatingDivider3.setImageResource(R.drawable.n_divider_dark);
		
			btnZoomIn.setImageResource(R.drawable.n_btn_zoomin);
			btnZoomOut.setImageResource(R.drawable.n_btn_zoomout);
		}				
	}
	
	protected void initSizeAdjustments() {
		// hide movie filter on small screens
		if (SkApplication.screenSizeQualifier != null && SkApplication.screenSizeQualifier.equals("small")) {
			LinearLayout layoutMovieFilter = (LinearLayout) findViewById(R.id.layoutMovieFilter);
			if (layoutMovieFilter!=null) layoutMovieFilter.setVisibility(View.GONE);	
		}
	}
	
	
	/**
	 * Public with one String parameter, so the page can show a dialog through a
	 * jshandler:showMessage URL.
	 */
	public void showMessage(String message) {
		showDialogOK(message);		
	}

	/**
	 * Reached from the page as jshandler:addSeat:<ref>; the count label is refreshed only when the
	 * set really changes.
	 */
	public void addSeat(String seat) {
		// check it isn't in the set
		if (!seatsToBook.contains(seat))  {
			seatsToBook.add(seat);
			setNumberOfSeats();
		}
	}	
	/**
	 * Takes two references in one comma-separated string, e.g. "J1,J2" adds J1 and then J2;
	 * entries after the second are ignored.
	 */
	public void addSeatySeat(String seats) { // javascript handler can only handler one parameter
		String[] seatsArray = seats.split(",");
			
		addSeat(seatsArray[0]);
		addSeat(seatsArray[1]);
	}
	public void removeSeat(String seat) {
		// remove it from set
		if (seatsToBook.contains(seat)) {
			seatsToBook.remove(seat);
			setNumberOfSeats();
		}
	}	
	/**
	 * Mirror of addSeatySeat: "J1,J2" removes J1 and J2, each only if present.
	 */
	public void removeSeats(String seats) {  // javascript handler can only handler one parameter
		String[] seatsArray = seats.split(",");
			
		removeSeat(seatsArray[0]);
		removeSeat(seatsArray[1]);
	}
	
	/**
	 * Called by the page once its seats are drawn; the flag is set first so a network drop from
	 * here on no longer ends the session.
	 */
	public void seatsHaveLoaded() {
		hasSeatsLoaded = true;
		initializeSize();
	}
	public void initializeSize() {
		// Passes the WebView height in pixels to the page, e.g. a height of 800 runs
		// initializeSize(800).
		mWebView.loadUrl("javascript:initializeSize(" + mWebView.getHeight() + ")");	
	}
	
	/**
	 * The page's signal that the plan is shown, so the loading dialog closes here; "1" flags a
	 * prestige performance, any other value only shows the heading as a toast when the layout has
	 * no heading view.
	 */
	public void fade_in(String returnVal) {
		if (progressDialog!=null) progressDialog.dismiss();
		if (returnVal.equals("1")) {
			prestige();
		} else {
			if (findViewById(R.id.textSeatingHeading)==null) { // toast only when the layout has no heading
				Toast.makeText(this, getString(R.string.seatingHeading), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	public void prestige() {
		// show a message only once
		if (!prestigeNotified) {
			prestigeNotified = true;
			// Clears any dialog held in alertDialog, such as the load failure alert, so two
			// dialogs do not overlap; Confirm just closes, Cancel returns to the performance.
			if (alertDialog!=null && alertDialog.isShowing()) alertDialog.dismiss();
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage("Please note that you have selected a performance for Cinema Prestige, the ultimate in luxury cinema. Please remember that these seats do come at a premium price. Click below to confirm.")
	               .setCancelable(false)
	               .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                   }
	               })
	               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        showPerformance();
	                   }
	               });
	        alertDialog = builder.create();		
	        alertDialog.show();
		}		
	}

	private void setNumberOfSeats() {
		TextView textSeatingNumberOfSeats = (TextView) findViewById(R.id.textSeatingNumberOfSeats);
		int numberOfSeats = seatsToBook.size();
		// Only more than one seat takes the plural: 0 gives "0 SEAT SELECTED", 1 gives "1 SEAT
		// SELECTED", 3 gives "3 SEATS SELECTED".
		textSeatingNumberOfSeats.setText( String.format("%s SEAT%s SELECTED", numberOfSeats, (numberOfSeats>1) ? "S" : ""));		
	}
	
	 /**
	  * Runs on every onResume, so each listener below is replaced rather than added to.
	  */
	 @Override
		public void initButtons() {
			super.initButtons();  // override of BookingBase class
			
			// buttons
			Button btnSeatingToPerformance = (Button) findViewById(R.id.btnSeatingToPerformance);
			btnSeatingToPerformance.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {	
					// Same dialog id 8 that onBackPressed shows when no overlay is displayed.
					showDialog(8);
					
				}
			});
			Button btnSeatingProceed = (Button) findViewById(R.id.btnSeatingProceed);
			btnSeatingProceed.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {	
					// check connection
					if (!hasConnection()) {
						expireBookingSession("Internet connection required.");
					} else {
						if (seatsToBook.size() < 1) {
							showDialogOK("Please select your seats.");
						} else {
						    Tracker event = new Tracker("ReserveSeats");
						    event.addDefaults();
						    event.addBookingExtras();
						    event.add("seatsToBook",seatsToBook.size());
						    event.commit();
												
							// A new task on each tap, since an AsyncTask instance can be executed
							// only once.
							SubmitTask bookingTask = new SubmitTask();
							bookingTask.execute();
					}
				}
			}});
			
			// The page opens unscaled on every resume, so the counter starts again at 0 and only
			// zooming in is possible.
			scaleValue = 0;
			enableZoomIn();
			disableZoomOut();
		} 	 
	 
		 
	protected void addPaddingForOverlay() {
		
		final LinearLayout layoutOverlay = (LinearLayout) findViewById(R.id.layoutBookingOverlay);
		final ViewTreeObserver vto = layoutOverlay.getViewTreeObserver();
		// The listener removes itself after its first run, so the padding runs only once. It must
		// run in pre-draw because the overlay height is 0 until it is measured. Returning true lets
		// every draw proceed.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
			boolean firstRun = true;
		    public boolean onPreDraw() {
		    	if (firstRun) {
		    		firstRun = false;
		    		layoutOverlay.getViewTreeObserver().removeOnPreDrawListener(this);
		    		int overlayHeight = layoutOverlay.getHeight();			
					LinearLayout layoutLegendContainer = (LinearLayout) findViewById(R.id.layoutLegendContainer);
					// Left and right padding are set to 0, the top is kept, and the bottom takes
					// the overlay height, e.g. a 120 px overlay gives 120 px of bottom padding to
					// the legend container.
					layoutLegendContainer.setPadding(0, layoutLegendContainer.getPaddingTop(), 0, overlayHeight);

		    	}  	
		    return true; 
		    } 	
		});
	}
	
	/**
	 * With the overlay displayed the inherited back behaviour runs; otherwise back shows dialog 8
	 * like the return-to-performance button.
	 */
	public void onBackPressed() {
		if (isOverlayDisplaying()) {
			super.onBackPressed();
		} else {
			showDialog(8);
		}
	}	    	
	
	/**
	 * Runs from onCreate and again two seconds after each legend tap, when
	 * disableLegendTemporarily re-attaches every listener set here.
	 */
	private void initLegend() {
		 // legend
        ImageButton btnLegendAvailableSeat = (ImageButton) findViewById(R.id.btnLegendAvailableSeat);
        ImageButton btnLegendBooked = (ImageButton) findViewById(R.id.btnLegendBooked);
        ImageButton btnLegendWheelchair = (ImageButton) findViewById(R.id.btnLegendWheelchair);
        ImageButton btnLegendLovenest = (ImageButton) findViewById(R.id.btnLegendLovenest);
        ImageButton btnLegendSelected = (ImageButton) findViewById(R.id.btnLegendSelected);
        ImageButton btnLegendPremierLovenest = (ImageButton) findViewById(R.id.btnLegendPremierLovenest);
        ImageButton btnLegendBeanbag = (ImageButton) findViewById(R.id.btnLegendBeanbag);
        ImageButton btnLegendBeanbagLovenest = (ImageButton) findViewById(R.id.btnLegendBeanbagLovenest);
        ImageButton btnLegendPremier = (ImageButton) findViewById(R.id.btnLegendPremier);
        ImageButton btnLegendPrestige = (ImageButton) findViewById(R.id.btnLegendPrestige);
        ImageButton btnLegendPrestigeLovenest = (ImageButton) findViewById(R.id.btnLegendPrestigeLovenest);
        ImageButton btnLegendAisle = (ImageButton) findViewById(R.id.btnLegendAisle);
  
        final Animation blink = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        blink.setRepeatCount(2);
        // A repeat count of 2 plays the fade three times at 500 ms each, 1500 ms in all, which
        // ends before the 2000 ms re-enable in disableLegendTemporarily.
        blink.setDuration(500); // ms
        
        btnLegendPrestige.setOnClickListener(new View.OnClickListener() { 
       	 @Override
       	 public void onClick(View v) {
       		// Listeners are stripped first so further taps during the blink and toast do nothing
       		// until initLegend runs again.
       		disableLegendTemporarily();
       		Context context = v.getContext();
    		Toast toast = Toast.makeText(context, "Prestige Seat", Toast.LENGTH_SHORT);
    		toast.show();
       		 v.setAnimation(blink);
       		 // Hiding and showing again leaves the button visible once the fade has run.
       		 v.setVisibility(View.INVISIBLE);
       		 v.setVisibility(View.VISIBLE);
       	 }
       });
        
        btnLegendPrestigeLovenest.setOnClickListener(new View.OnClickListener() { 
          	 @Override
          	 public void onClick(View v) {
          		disableLegendTemporarily();
          		Context context = v.getContext();
       		Toast toast = Toast.makeText(context, "Prestige Lovenest Seat", Toast.LENGTH_SHORT);
       		toast.show();
       		 v.setAnimation(blink);
       		 v.setVisibility(View.INVISIBLE);
       		 v.setVisibility(View.VISIBLE);
          	 }
          });
        
        
        
         btnLegendAvailableSeat.setOnClickListener(new View.OnClickListener() { 
        	 @Override
        	 public void onClick(View v) {
        		 disableLegendTemporarily();
        		 Context context = v.getContext();
        		 Toast toast = Toast.makeText(context, "Available Seat", Toast.LENGTH_SHORT);
        		 toast.show();
        		 
        		
        		 v.setAnimation(blink);
        		 v.setVisibility(View.INVISIBLE);
        		 v.setVisibility(View.VISIBLE);
        	 }
         });
         
         btnLegendBooked.setOnClickListener(new View.OnClickListener() { 
        	 @Override
        	 public void onClick(View v) {
        		disableLegendTemporarily();
         		// The booked and later entries start the blink directly, while the prestige and
         		// available entries above only attach it with setAnimation.
         		v.startAnimation(blink);
         		
         		Context context = v.getContext();
         		Toast toast = Toast.makeText(context, "Booked Seat", Toast.LENGTH_SHORT);
         		toast.show();
         		
         		v.setVisibility(View.INVISIBLE);
         		v.setVisibility(View.VISIBLE);
         	}
         });
         
         btnLegendWheelchair.setOnClickListener(new View.OnClickListener() {
        	 @Override
        	 public void onClick(View v) {
        		disableLegendTemporarily();
        		 v.startAnimation(blink);
        		 
        		 Context context = v.getContext();
         		Toast toast = Toast.makeText(context, "Wheelchair", Toast.LENGTH_SHORT);
         		toast.show();
         		
         		v.setVisibility(View.INVISIBLE);
         		v.setVisibility(View.VISIBLE);
        	 }
         	
         });

         btnLegendLovenest.setOnClickListener(new View.OnClickListener() {
        	 @Override
        	 public void onClick(View v) {
        		disableLegendTemporarily();
        		 v.startAnimation(blink);
        		 
        		 Context context = v.getContext();
         		Toast toast = Toast.makeText(context, "Lovenest", Toast.LENGTH_SHORT);
         		toast.show();
         		
         		v.setVisibility(View.INVISIBLE);
         		v.setVisibility(View.VISIBLE);
        	 }
         	
         });
         
         btnLegendSelected.setOnClickListener(new View.OnClickListener() {
        	 @Override
        	 public void onClick(View v) {
        		disableLegendTemporarily();
        		 v.startAnimation(blink);

        		 Context context = v.getContext();
         		Toast toast = Toast.makeText(context, "Your Selection", Toast.LENGTH_SHORT);
         		toast.show();
         		
         		v.setVisibility(View.INVISIBLE);
        		v.setVisibility(View.VISIBLE);
        	 }
         	
         });
         
         btnLegendPremierLovenest.setOnClickListener(new View.OnClickListener() {
        	 @Override
        	 public void onClick(View v) {
        		disableLegendTemporarily();
        		 v.startAnimation(blink);
        		 
        		 Context context = v.getContext();
         		Toast toast = Toast.makeText(context, "Premier Lovenest", Toast.LENGTH_SHORT);
         		toast.show();
         		
         		v.setVisibility(View.INVISIBLE);
          		v.setVisibility(View.VISIBLE);
        	 }
         	
         });
         
         btnLegendBeanbag.setOnClickListener(new View.OnClickListener() {
        	 @Override
        	 public void onClick(View v) {
        		disableLegendTemporarily();
        		 v.startAnimation(blink);
        		 
        		 Context context = v.getContext();
         		Toast toast = Toast.makeText(context, "Beanbag", Toast.LENGTH_SHORT);
         		toast.show();
         		
         		v.setVisibility(View.INVISIBLE);
          		v.setVisibility(View.VISIBLE);
        	 }
         	 
         });
         
         btnLegendBeanbagLovenest.setOnClickListener(new View.OnClickListener() {
        	 @Override
        	 public void onClick(View v) {
        		disableLegendTemporarily();
        		 v.startAnimation(blink);
        		 
        		 Context context = v.getContext();
         		Toast toast = Toast.makeText(context, "Beanbag Lovenest", Toast.LENGTH_SHORT);
         		toast.show();
         		
         		v.setVisibility(View.INVISIBLE);
          		v.setVisibility(View.VISIBLE);
        	 }
         	
         });
         
         btnLegendPremier.setOnClickListener(new View.OnClickListener() {
        	 @Override
        	 public void onClick(View v) {
        		disableLegendTemporarily();
        		 v.startAnimation(blink);
        		 
        		 Context context = v.getContext();
         		Toast toast = Toast.makeText(context, "Premier", Toast.LENGTH_SHORT);
         		toast.show();
         		
         		v.setVisibility(View.INVISIBLE);
          		v.setVisibility(View.VISIBLE);
        	 }
         	
         });
         
         btnLegendAisle.setOnClickListener(new View.OnClickListener() {
        	 @Override
        	 public void onClick(View v) {
        		disableLegendTemporarily();
        		 v.startAnimation(blink);
        		 
        		 Context context = v.getContext();
         		Toast toast = Toast.makeText(context, "Aisle", Toast.LENGTH_SHORT);
         		toast.show();
         		
         		v.setVisibility(View.INVISIBLE);
          		v.setVisibility(View.VISIBLE);
        	 }
         	
         });
         
          
	}
	
	/**
	 * Clears the click listener of each ImageButton that is a direct child of layoutLegend; the
	 * finally block reposts initLegend after 2000 ms even if the loop throws, so the legend is
	 * restored either way.
	 */
	public void disableLegendTemporarily() {
		LinearLayout layoutLegend = (LinearLayout) findViewById(R.id.layoutLegend);
		try {
			for (int i = 0; i <= layoutLegend.getChildCount(); i++) {
				View seat = layoutLegend.getChildAt(i);
				
				if ((seat instanceof ImageButton) && (seat != null)) {
					seat.setOnClickListener(null);
			    }
			}
		} catch (Exception e) {
			// legend is restored below either way
		} finally {
			new Handler().postDelayed(new Runnable() {
				@Override
	            public void run() {
					initLegend();
	            }
	        }, 2000);
		}
	}
	
	@Override
	public void onNetworkUnavailable() {
		// only while the seating plan has not loaded yet
		if (!hasSeatsLoaded) {
			// Only a dialog still on screen is dismissed before the session is ended.
			if (progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
			expireBookingSession("Sorry there was a problem retreiving the cinema seating layout.");
		}   
		
	}
	 

	
	/**
	 * Tracks page load state for the deadline, turns jshandler navigations into method calls on
	 * this activity, and ends the session on load errors.
	 */
	private class ThreadViewClient extends WebViewClient {
		
				@Override
				public void onPageFinished(WebView view, String url) {					
					seatingLoaded = true;
					super.onPageFinished(view, url);
				}
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					seatingLoaded = false;
					super.onPageStarted(view, url, favicon);
				}
		
				/**
				 * Holds the looked-up method for a single callback; it is set back to null after
				 * each call, successful or not, so every URL gets a fresh lookup.
				 */
				Method sMethod;

				private boolean isFromSeatingPage(String url) {
					if (seatingUrl == null || url == null) return false;
					Uri origin = Uri.parse(seatingUrl);
					Uri target = Uri.parse(url);
					return origin.getScheme() != null
							&& origin.getScheme().equalsIgnoreCase(target.getScheme())
							&& TextUtils.equals(origin.getHost(), target.getHost())
							&& origin.getPort() == target.getPort();
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url.contains("jshandler") && isFromSeatingPage(url)) { // url:android_asset/seating.html#handler:addSeat:JS1a
						StringTokenizer st = new StringTokenizer(url, ":");
						st.nextToken();
						st.nextToken();

						String method = st.nextToken(); // get method (e.g. addSeat from file:///android_asset/seating.html#jshandler:addSeat:JS1a)
						String value = null;
						if (st.hasMoreTokens()) {
							value = st.nextToken(); // get seat reference (e.g. JS1a from  from file:///android_asset/seating.html#jshandler:addSeat:JS1a)
						}							
										
						try { 
							// use reflection
							if (sMethod == null) {
								if (value != null) {
									// A value selects the one-String overload, so JavaScript can
									// only reach public methods of this class that take a single
									// String or no parameters; a name with neither signature
									// throws NoSuchMethodException, which the catch drops.
									sMethod = SeatingWebActivity.class.getMethod(method, String.class);  // methods with one parameter
								} else {
									sMethod = SeatingWebActivity.class.getMethod(method); // methods with no parameters
								}
							}
							if (value != null) {
								sMethod.invoke(SeatingWebActivity.this, value);
							} else {
								sMethod.invoke(SeatingWebActivity.this);
							}								
						
							sMethod = null;
						} catch (Exception e) {
							sMethod = null;
						}
			
					}
					// True for every URL, so the WebView never follows a link itself; URLs that
					// are not callbacks from the seating page are simply dropped.
					return true;
				}
		
				@Override
				public void onReceivedError(WebView view, int errorCode,
		                String description, String failingUrl) {
					// Any load error for this page ends the booking session with the seating
					// message.
					expireBookingSession("Sorry there was a problem retreiving the cinema seating layout.");
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
			
				
			}
	
	/**
	 * From 0, the first tap makes 1 and enables zoom-out; the fourth makes 4, equal to
	 * scaleAmount, and disables zoom-in. The page does the scaling itself in scale_up.
	 */
	public void zoomIn() {
		scaleValue += 1; 
		if (scaleValue == scaleAmount) disableZoomIn();
		if (scaleValue == 1) enableZoomOut();
		mWebView.loadUrl("javascript:scale_up()");	
	}
	/**
	 * From 4, one tap makes 3 and re-enables zoom-in; reaching 0 disables zoom-out again.
	 */
	public void zoomOut() {
		scaleValue -= 1; 
		if (scaleValue == (scaleAmount -  1)) enableZoomIn();
		if (scaleValue == 0) disableZoomOut();
		mWebView.loadUrl("javascript:scale_down()");
	}
	
	public void enableZoomIn() {
		ImageButton btnZoomIn = (ImageButton)  findViewById(R.id.btnZoomIn);
		btnZoomIn.setEnabled(true);	        	
		// Full opacity for an active button; the disable methods drop to 64 of 255 to show it
		// greyed out.
		btnZoomIn.getBackground().setAlpha(255);
		btnZoomIn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				zoomIn();
			}
		});
	}
	
	public void disableZoomIn() {
		ImageButton btnZoomIn = (ImageButton)  findViewById(R.id.btnZoomIn);
		btnZoomIn.setEnabled(false);
		btnZoomIn.getBackground().setAlpha(64);
		// The listener is removed as well as the button being disabled, so no click reaches
		// zoomIn.
		btnZoomIn.setOnClickListener(null);
	}
	
	public void enableZoomOut() {
		ImageButton btnZoomOut = (ImageButton)  findViewById(R.id.btnZoomOut);
		btnZoomOut.setEnabled(true);
		btnZoomOut.getBackground().setAlpha(255);
		btnZoomOut.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				zoomOut();
			}
		});
	}
	
	public void disableZoomOut() {
		ImageButton btnZoomOut = (ImageButton)  findViewById(R.id.btnZoomOut);
		btnZoomOut.setEnabled(false);
		btnZoomOut.getBackground().setAlpha(64);
		btnZoomOut.setOnClickListener(null);
	}
	
	
	// asyncronous task for reserving seats (submit)
    private class SubmitTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays null unless reserveSeats returns; onPostExecute treats null as a failed
         * reservation.
         */
        List reservedSeats = null;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog!=null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = SkApplication.showLoadingDialogMessage(SeatingWebActivity.this, "Reserving seats...", true);
            // Not cancellable, so the user cannot dismiss the dialog while the reservation is in
            // progress.
            progressDialog.setCancelable(false);
        }
               
        @Override
        protected Void doInBackground(Void... params) {

    		// Without a session no reservation is tried; setting errors before cancel(true) gives
    		// onCancelled a message to show.
    		if (!bapi.newSession()) {
    			bapi.errors = "Sorry, a problem occurred creating your session.";
    			this.cancel(true);
    		} else {
                try {	
                    reservedSeats = bapi.reserveSeats(seatsToBook, Integer.toString(SkApplication.performanceId));	        	
                } catch (Exception e) {
                	// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, which
                	// shows the error and leaves this screen.
                	this.cancel(true); // ensures onCancelled() is called
                }
    		}
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog!=null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // A blank errors text falls back to the fixed message; here the user stays on the
            // seating plan to try again.
            if (isCancelled() || reservedSeats==null) {			       
            	String message = bapi.errors.trim();
    			if (message.equals("")) { 
    				message = "Seats could not be reserved.";
    			}            				 
    			showDialogOK(message);
            } else {
        		// With loyalty cards the number of selected seats is passed on; otherwise the flow
        		// goes straight to discounts.
        		if (loyaltyGetCardsAmount() > 0) {
            		// show loyalty cards if available
            		showLoyaltyCardSelection(seatsToBook.size());
            	} else {
            		// go direct to discount page
            		showDiscount();
            	}
            }
        }

	    @Override
	    protected void onCancelled() {
	        if (progressDialog!=null) {
	            progressDialog.dismiss();
	            progressDialog = null;
	        }
	        // handle bapi error messages (invalid tickets, expired sessions etc)
	    	runOnUiThread(new Runnable() {
	    	     public void run() {
	    	    	String message = bapi.errors.trim();
	    	    	if (message.equals("")) {
	    	    		message = "Seats could not be reserved.";
	    	    	}
	    	    	// a toast, so the reason stays in view while the next screen opens
	    	    	Toast.makeText(SeatingWebActivity.this, message, Toast.LENGTH_LONG).show();
	    	    	// if still connection, assume error to do with current booking
			        if (hasConnection()) {
			        	showPerformance();
			        } else {
			        	showMovieList();
			        }
	    	     }
	    	});
	    }
    }
    
}
