package com.jalledex.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalledex.app.feeds.Bapi;
import com.jalledex.app.feeds.ConnectivityReceiver;
import com.jalledex.app.tasks.BookingCompleteTask;
import com.jalledex.app.tasks.CheckoutTask;
import com.jalledex.app.tasks.CreditCardTask;
import com.jalledex.app.tasks.DiscountTask;
import com.jalledex.app.tasks.MessageTask;
import com.jalledex.app.tasks.MiMoneyTask;
import com.jalledex.app.tasks.PerformanceTask;
import com.jalledex.app.tasks.ProfileEditTask;
import com.jalledex.app.tasks.PushRegisterTask;
import com.jalledex.app.tasks.SeatingUnreservedTask;
import com.jalledex.app.ui.BookingCounter;
import com.jalledex.app.ui.MovieHeadingTimer;
import com.google.android.gcm.GCMRegistrar;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the connectivity listener so network changes can be forwarded to whichever fragment
 * is tagged main; the receiver is created in onCreate, bound in every onResume and unbound in
 * onDestroy.
 */
public class BaseActivity extends FragmentActivity implements ConnectivityReceiver.OnNetworkAvailableListener {
	
	private final String TAG = BaseActivity.class.getSimpleName();
	
	private static final boolean DEBUG = false;
		
    static boolean hasSeenDashboard = false;
	
	BookingCounter counter;
	/**
	 * Movie id stored by showMovieDialog just before dialog 0 is requested.
	 */
	String dialogMovieId;
	/**
	 * Current More-menu entries, kept in a field so the item click listener reads the same array
	 * that onCreateDialog built for dialog 10.
	 */
	CharSequence[] items;
	
	/**
	 * Filled from getApplication() in onCreate; most shared state is nonetheless read through
	 * SkApplication's static fields rather than through this reference.
	 */
	public SkApplication skApp;
	/**
	 * Timer created by initMovieHeader when the movie heading scroller exists; it is cancelled on
	 * pause and on any touch of the scroller.
	 */
	MovieHeadingTimer headingCarousel;
	/**
	 * Set to getLocalClassName() in onCreate and compared with the SkApplication F_CLASS name
	 * constants to decide back routing and which filter overlay the cinema button opens.
	 */
	public String currentActivityName = "";
	
	/**
	 * Created lazily by cancelBooking and then reused; dialog 7 replaces it with a fresh instance
	 * each time its OK is pressed.
	 */
	Bapi bapi = null;
	/**
	 * Holds the result Intent handed to backToPerformances so the confirmation's Yes listener,
	 * which runs later, can still apply its cinema extras.
	 */
	Intent tmpData = null;
	
	/**
	 * hasConnection treats a null receiver as connected, so code that runs before onCreate still
	 * gets an answer.
	 */
	ConnectivityReceiver connectivityReceiver = null;
		
	/**
	 * Text for dialogs 5 and 6; onCreateDialog reads it when building those dialogs and then
	 * resets it to an empty string, so each message is used by one dialog only.
	 */
	public String dialogMessage = "";
	/**
	 * The most recently built dialog of any kind; kept so onPause, back handling and new dialogs
	 * can dismiss whatever is showing before anything else appears.
	 */
	public Dialog alertDialog = null;
	public ProgressDialog progressDialog = null;
	
	/**
	 * The task behind the last task-based navigation call; onStop cancels it while it is still
	 * running so it does not keep working for a stopped screen.
	 */
	public AsyncTask<Void, Void, Void> displayTask = null;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		if (skApp == null){
			skApp = (SkApplication) getApplication();
		}		
		currentActivityName = this.getLocalClassName();
		
		/* Set Shared Preferences */
		SharedPreferences sharedPrefs = getSharedPreferences("SkPreferences", MODE_PRIVATE);
		// Records this screen's class name under lastActivity; commit writes the preference
		// synchronously before onCreate continues.
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("lastActivity", getLocalClassName());
		editor.commit();
				
		/* Register Connection Listener */
		connectivityReceiver = new ConnectivityReceiver(this);
        
    }
    
	@Override
	protected void onStart(){
	    super.onStart();
	    // Paired with Tracker.endSession in onStop, so each visible period of the screen is one
	    // tracking session.
	    Tracker.startSession(this);
	}	
    
	@Override 
	public void onResume() {
		super.onResume();
		
		// Bound on every resume; the matching unbind happens only in onDestroy.
		connectivityReceiver.bind(this);
				
	    // killOverlays is the same call the filter buttons use to close an open overlay, run here
	    // before the header is rebuilt.
	    SkApplication.killOverlays(this);
		
		// Order matters: headers fill the filter texts, buttons then attach listeners
		// (initCinemaButtons rewrites the cinema text through setCinemaText), and initStyle
		// applies the mode colours last so every arrow ends in its unselected look.
		initHeader();
		initButtons();
		initStyle();
		
		// Touch is re-enabled here because every navigation method sets allowTouch to false before
		// leaving a screen, and the next screen's resume is where it comes back.
		SkApplication.allowTouch = true;
		
		// Runs after the UI is built because it may show a login or new-message dialog over it.
		promptLogin();
		
		// Registers or unregisters for push messages depending on whether a profile id is saved.
		checkPushRegistration();
		
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        // Any showing dialog is dismissed so none stays attached to a screen that is being left.
        if (alertDialog != null && alertDialog.isShowing()){
        	alertDialog.dismiss();
        }
        // Stops the heading carousel while the screen is not visible; initMovieHeader creates a
        // new one on the next resume.
        if (headingCarousel != null){
        	headingCarousel.cancel();
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Only a task that is still running is cancelled; cancel(true) also interrupts its
        // background thread.
        if (displayTask != null && displayTask.getStatus() == AsyncTask.Status.RUNNING) {
        	displayTask.cancel(true); 
        }
        
        Tracker.endSession(this);
        
	    /* Set Shared Preferences */
        SharedPreferences sharedPrefs = getSharedPreferences("SkPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // The selected cinema id is written on every stop, so the stored value is whatever the
        // last stopped screen had.
        editor.putInt("lastCinemaId", SkApplication.cinemaId);
        editor.commit();
    }
    
    @Override
    protected void onDestroy() {
    	// Any exception from unbinding is ignored so destruction always reaches super.onDestroy.
    	try {
    		if (connectivityReceiver != null){
    			connectivityReceiver.unbind(this);
    		}
    	} catch (Exception e){}
        super.onDestroy();
    }    
	
	@SuppressWarnings("static-access")
	public void persistMcNumber(){
		/* Set Shared Preferences */
        SharedPreferences sharedPrefs = getSharedPreferences("SkPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
		// Copies the in-memory hasMcNumber flag into preferences under hasMcNumber.
		editor.putBoolean("hasMcNumber", SkApplication.hasMcNumber);
	    editor.commit();
	}	
		
	@SuppressWarnings("static-access")
	public void promptLogin(){
		boolean activated = true;
		if (activated == true){
			// On the login screen the pending prompt is cleared so arriving there never produces a
			// second question.
			if (getLocalClassName().equals("ProfileLoginActivity")){
				SkApplication.promptForLogin = false;
			} else if (hasSeenActivityBeforeCheck()){
		        if (SkApplication.promptForLogin) {
					// promptForLogin is cleared before the dialog is built so the question appears
					// at most once until something sets the flag again.
					SkApplication.promptForLogin = false;
			        AlertDialog.Builder builder = new AlertDialog.Builder(this);
			        builder.setMessage("Do you wish to login using your profile details?")
			               .setCancelable(false)
			               .setPositiveButton("Login", new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int id) {
			                       showProfileLogin();
			                   }
			               })
			               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int id) {
			                        dialog.cancel();
			                   }
			               });
			        alertDialog = builder.create();
			        alertDialog.show();
		        }else{
		        	// Without a pending prompt, a saved profile triggers the message fetch and,
		        	// when messages are flagged as new, the new-message dialog.
		        	if (SkApplication.savedProfileId != 0){
		        		// hasCheckedMessages gates the fetch; this method never sets it.
		        		if (SkApplication.hasCheckedMessages == false){
		        			MessageTask msg = new MessageTask(this);
		        			msg.execute((Void)null);
		        		}
		        		// Both flags must be true; initMessages then clears hasNewMessages so the
		        		// dialog does not reappear on the next resume.
		        		if (SkApplication.hasMessages == true && SkApplication.hasNewMessages == true){
		        			initMessages();
		        		}
		        	}
		        }
			}
		}	
	}
	
	/**
	 * Persists SkApplication.profileId as the saved profile; an id of 0 is treated as no profile
	 * and only logged.
	 */
	public void saveProfileId(){
		if (SkApplication.profileId != 0){
			SharedPreferences sharedPrefs = getSharedPreferences("SkPreferences", MODE_PRIVATE);
			
			// A different stored id means the push registration belongs to another profile, so the
			// server flag is cleared and registerSkServer will run PushRegisterTask again on the
			// next check.
			if (sharedPrefs.getInt("profileId", 0) != SkApplication.profileId){
				Log.d("DevLog", "Unregister with the Reelhouse Server");
				GCMRegistrar.setRegisteredOnServer(getApplicationContext(), false);
			}
			
			// savedProfileId is what promptLogin, checkPushRegistration and the More menu test, so
			// it is updated together with the preference.
			SkApplication.savedProfileId = SkApplication.profileId;
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putInt("profileId", SkApplication.profileId);
			editor.commit();
		} else {
			Log.d("DevLog", "EPIC SAVING PROFILE FAIL");
		}
		
	}
	
    /**
     * Every layout id passed here is inflated into the shared main layout rather than replacing
     * it, so all screens get the same header, filter bars and footer.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Wrap every layout in the shared main layout
        super.setContentView(R.layout.main);	
    	
    	// contentView is preferred; layoutMain is used when the main layout has no contentView.
    	ViewGroup contentView = (ViewGroup) findViewById(R.id.contentView);
    	if (contentView == null){
    		contentView = (ViewGroup) findViewById(R.id.layoutMain);	
    	}
    	
    	//Add the actual layout as a child
    	View content = getLayoutInflater().inflate(layoutResID, null, false);
    	
    	// Index 0 places the screen's content before the shared children already in the container;
    	// in a FrameLayout that means it draws beneath them.
    	contentView.addView(content, 0);
    	
        // Inflating with a null root leaves the view without params, so addView gave it the
        // container's default type; the FrameLayout cast throws ClassCastException for a
        // LinearLayout container, which the second attempt handles.
        try {
        	FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)content.getLayoutParams();
        	// Height is forced to fill the container for whichever container type applied; any
        	// failure of both attempts is ignored and the default height stays.
        	lp.height = FrameLayout.LayoutParams.FILL_PARENT;
        	content.setLayoutParams(lp);
        	
        } catch (Exception e){ 
        	try {
	        	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)content.getLayoutParams();
	        	lp.height = LinearLayout.LayoutParams.FILL_PARENT;
	        	content.setLayoutParams(lp);
        	} catch (Exception ex) {

        	}
        	
        }           
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// The new orientation is compared with a freshly defaulted Configuration, not with the
    	// screen's previous state; when they differ the activity requests
    	// SCREEN_ORIENTATION_NOSENSOR so the sensor no longer rotates it.
    	Configuration currentConfig = new Configuration();
    	currentConfig.setToDefaults();
    	
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation != currentConfig.orientation){
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);           	
        }	    
    }	
    
    /**
     * Intent navigation pattern shared by the show methods below: block touch until the next
     * screen resumes, start the target, slide it in upward, and finish this screen so the back
     * stack never holds it.
     */
    public void showMovieClub(){
    	SkApplication.allowTouch = false;
    	
		Intent intent = new Intent(getApplicationContext(), MovieClubActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);	
		finish();
    }
    
	/**
	 * Target of an XML onClick. During a booking step the user must confirm and Yes cancels the
	 * booking before leaving; outside a booking it does nothing when already on the movie list.
	 */
	public void showMovieListFromXml(View v) {    
    	if (isBooking()) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage("Are you sure you want to cancel your booking?")
	               .setCancelable(false)
	               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       cancelBooking();
	               		   showMovieList();
	                   }
	               })
	               .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                   }
	               });
	        alertDialog = builder.create();
	        alertDialog.show();    		
    	} else if (!getLocalClassName().equals("MovieListActivity")){
    		showMovieList();
    	}
	}    
    
    
    public void showMovieList() {
    	
    	// On the movie list itself it re-runs onResume to refresh the UI instead of starting a
    	// duplicate activity.
    	if (getLocalClassName().equals(SkApplication.F_CLASS_MOVIE_LIST)){
    		onResume();
    	} else {
    		SkApplication.allowTouch = false;
    		// Leaving a booking step or coming-soon view resets the time filter to Anytime with id
    		// 0.
    		if (isBooking() || SkApplication.isComingSoon){
       			SkApplication.timeId = 0;
       			SkApplication.timeName = "Anytime";
    		}
	    	// The booking is cancelled before leaving, which stops the booking counter and, when
	    	// connected, asks Bapi to cancel.
	    	if (isBooking()){
	    		cancelBooking();
	    	} 		
			Intent intent = new Intent(getApplicationContext(), MovieListActivity.class);
	    	startActivity(intent);
			overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
			finish();
    	}   	
    }
    
    public void showMovieDetail(){
 	   // Passes movie id 0 when no specific movie is chosen.
 	   showMovieDetail(0);
   }
       
    public void showMovieDetail(int movieId){
    	SkApplication.allowTouch = false;
    	
    	// Leaving a booking step for movie detail resets the time filter and cancels the booking,
    	// as showMovieList does.
    	if (isBooking()){
    		
    		SkApplication.timeId = 0;
    		SkApplication.timeName = "Anytime";
    		
    		cancelBooking();
    	} 
    	    	
     	// Clears the shared image loader's memory cache before switching screens; onBackPressed
     	// does the same.
     	SkApplication.imageLoader.clearMemoryCache();
		Intent intent = new Intent(getApplicationContext(), MovieDetailActivity.class);
		// The movie id travels under this extra key; it is 0 when called through the no-argument
		// overload.
		intent.putExtra("com.jalledex.app.movieId", movieId);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
		finish();
    }
    
	public void showNewsListFromXml(View v) {    		
		showNewsList();
	} 
    
    public void showNewsList(){
    	
    	// The news list is phone-only; on a tablet this call does nothing, and back from news
    	// detail goes to the movie list instead.
    	if (SkApplication.isTablet == false){
    		SkApplication.allowTouch = false;
   		
    		Intent intent = new Intent(getApplicationContext(), NewsListActivity.class);
    		startActivity(intent);
    		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
    		finish();
    	}
    }
    
    public void showNewsDetail(String id, String type){
    	
    	// Re-entering news detail from itself updates its newsId and newsType fields and re-runs
    	// onResume; the cast holds because the class name has just matched.
    	if (this.getLocalClassName().equals("NewsDetailActivity")){
    		((NewsDetailActivity) this).newsId = id;
    		((NewsDetailActivity) this).newsType = type;
    		onResume();
    	} else {    	
	    	SkApplication.allowTouch = false;
	    	
			Intent intent = new Intent(getApplicationContext(), NewsDetailActivity.class);
			intent.putExtra("com.jalledex.app.newsId", id);
			intent.putExtra("com.jalledex.app.newsType", type);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
			finish();
			
    	}

    }
    
    /**
     * Task-based navigation: the AsyncTask is stored in displayTask so onStop can cancel it, and
     * unlike the Intent navigations this method does not finish the screen.
     */
    public void showPerformance(){	
    	SkApplication.allowTouch = false;
    	
    	displayTask = new PerformanceTask(this);
    	displayTask.execute();
    }
    
    public void showSeatingUnreserved(){
    	SkApplication.allowTouch = false;
    	
    	displayTask = new SeatingUnreservedTask(this);
    	displayTask.execute();
    }
    
    public void showSeatingWeb(){
    	SkApplication.allowTouch = false;
    	
    	Intent intent = new Intent(getApplicationContext(), SeatingWebActivity.class);
    	startActivity(intent);
    	overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);	
    	finish();
    }
    
    public void showDashboard(){
    	
    	Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
    	startActivity(intent);
    	overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);	
    	finish();
    }
    
    public void showDiscount(JSONArray cards){
    	SkApplication.allowTouch = false;
    	
    	displayTask = new DiscountTask(this);
    	((DiscountTask) displayTask).addCards(cards);
    	displayTask.execute();
    }
    
    public void showDiscount(){
    	SkApplication.allowTouch = false;
 	   
    	displayTask = new DiscountTask(this);
    	displayTask.execute();
    }
    
    public void showCheckout(){
    	SkApplication.allowTouch = false;
    	
    	displayTask = new CheckoutTask(this);
    	displayTask.execute();
    }
    
    public void showCreditCard(){
    	SkApplication.allowTouch = false;
    	
    	displayTask = new CreditCardTask(this);
    	displayTask.execute();
    }
    
    /**
     * Unlike the other Intent navigations this one leaves allowTouch unchanged.
     */
    public void showMessages(){
		Intent intent = new Intent(getApplicationContext(), MessageActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);	
		finish();
    }
    
    public void showMiMoney(){
    	SkApplication.allowTouch = false;
    	
    	displayTask = new MiMoneyTask(this);
    	displayTask.execute();
    }
    
    public void showBookingComplete(){
    	SkApplication.allowTouch = false;
    	
    	displayTask = new BookingCompleteTask(this);
    	displayTask.execute();
    }
    
    public void showSearch(){
    	SkApplication.allowTouch = false;
    	
    	Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
    	startActivity(intent);
    	overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);	
    	finish();
    }
    
    public void showBookingHistoryList(){
    	SkApplication.allowTouch = false;
    	
		Intent intent = new Intent(getApplicationContext(), BookingHistoryListActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);	
		finish();
    }
    
    /**
     * With saved profiles it goes through the profile itself: if ProfileEditTask has no static
     * profile yet it runs that task for savedProfileId, otherwise it opens the edit screen
     * directly. With none, it opens the login screen without a prefilled email.
     */
    public void showProfileLogin(){

    	if (SkApplication.userProfiles != null && SkApplication.userProfiles.size() > 0){
    		if (ProfileEditTask.profile == null){
    			new ProfileEditTask(this, SkApplication.savedProfileId).execute();
    		} else {
    			showProfileEdit();
    		}
    	} else {
    		showProfileLogin(null);
    	}
    	
    }
    
    public void showProfileLogin(String email){
    	SkApplication.allowTouch = false;

		Intent intent = new Intent(getApplicationContext(), ProfileLoginActivity.class);
		// The email extra is always set, possibly to null, so the login screen can read the same
		// key in both cases.
		intent.putExtra("email", email);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);	
		finish();
    }
    
    public void showProfileSelection(){
    	SkApplication.allowTouch = false;

		Intent intent = new Intent(getApplicationContext(), ProfileSelectActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);	
		finish();
    }
    
    public void showProfileEdit(){
    	SkApplication.allowTouch = false;
    	
		Intent intent = new Intent(getApplicationContext(), ProfileEditActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);	
		finish();
    }
    
    public void showProfileCheckEmail(){
    	SkApplication.allowTouch = false;
    	
		Intent intent = new Intent(getApplicationContext(), ProfileCheckEmailActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);	
		finish();
    }
    
    public void showForgotPassword(){
    	SkApplication.allowTouch = false;
    	
		Intent intent = new Intent(getApplicationContext(), ProfileForgotPasswordActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);	
		finish();
    }
    
    public void showProfileRegister(String email){
    	SkApplication.allowTouch = false;
    	
		Intent intent = new Intent(getApplicationContext(), ProfileRegisterActivity.class);
		intent.putExtra("email", email);
				
		startActivity(intent);
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);	
		finish();
    }
    
    public void showBookingHistoryDetail(String bookingId){  
    	SkApplication.allowTouch = false;
    	
		Intent intent = new Intent(getApplicationContext(), BookingHistoryDetailActivity.class);
		// bookingId arrives as text and is sent as an int extra; a non-numeric string throws
		// NumberFormatException before anything is started.
		intent.putExtra("bookingId", Integer.parseInt(bookingId));
		startActivity(intent);
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);	
		finish();
    }
    
    @SuppressWarnings("static-access")
	protected boolean hasSeenActivityBefore(){
    	
		// The key is seen followed by the local class name, for example seenMovieListActivity, and
		// is shared with hasSeenActivityBeforeCheck and clearSeenActivities.
		String preferenceName = "seen" + getLocalClassName();
		
		SharedPreferences sharedPrefs = getSharedPreferences("SkPreferences", MODE_PRIVATE); 
		boolean hasSeenActivityBefore = sharedPrefs.getBoolean(preferenceName, false);
		if(hasSeenActivityBefore == false) {
		  SharedPreferences.Editor editor = sharedPrefs.edit();
		  editor.putBoolean(preferenceName, true);
		  editor.commit();
		}	    	

	    return hasSeenActivityBefore;
    }
    
    @SuppressWarnings("static-access")
	public boolean hasSeenActivityBeforeCheck(){
    	
		String preferenceName = "seen" + getLocalClassName();
		
		SharedPreferences sharedPrefs = getSharedPreferences("SkPreferences", MODE_PRIVATE); 
		boolean hasSeenActivityBefore = sharedPrefs.getBoolean(preferenceName, false);
	    return hasSeenActivityBefore;
    }
    
    @SuppressWarnings("static-access")
	public void clearSeenActivities(){
    	String[] activityNames = {"MovieListActivity", "MovieDetailActivity"};
    	SharedPreferences sharedPrefs = getSharedPreferences("SkPreferences", MODE_PRIVATE); 
		  SharedPreferences.Editor editor = sharedPrefs.edit();
		  for (int i = 0; i < activityNames.length; i++){
			  String preferenceName = "seen" + activityNames[i];
			  editor.putBoolean(preferenceName, false);
			  editor.commit();
		  }
		  showMovieList();
    }    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	
    	// Remove the overlay 
        SkApplication.killOverlays(this);
        
    	if (resultCode == RESULT_OK){ 

    		if (requestCode == 0 || requestCode == 4 || requestCode == 5){ //result from cinema selection
    			
    			// Request codes 0, 4 and 5 return a cinema choice. Choosing the same cinema again
    			// only closes the overlay.
    			int oldCinemaId = SkApplication.cinemaId;
    			// A missing extra gives 0, the value used elsewhere to mean no cinema.
    			SkApplication.cinemaId = data.getIntExtra("com.jalledex.app.cinemaId", 0);
    			
    			if (oldCinemaId == SkApplication.cinemaId){
    				SkApplication.killOverlays(this);
    			}else{
    				
    				// Also copies the name, region and type extras; cinemaId is assigned again
    				// there with the same value.
    				setCinemaFromIntent(data);
	
	    			// A returnToList of 1 sends the user back to the movie list with the mode
	    			// adjusted and the booking session id cleared.
	    			int returnToList = data.getIntExtra("com.jalledex.app.returnToList", 0);
	    			if (returnToList == 1){						
						// Example: returning a cinema of type 1 while in nouveau mode switches
						// isCommercial to true; a type 3 cinema leaves the mode as it was.
						if (SkApplication.type != 3 && SkApplication.isCommercial == false){
							SkApplication.isCommercial = true;
						}				
	    				// An empty bapiSessionId means the next booking starts without the
	    				// previous session id.
	    				SkApplication.bapiSessionId = "";
	    				
	    				SkApplication.killOverlays(this);
	    				
	    				showMovieList();
	    			} 
    				
    			}
    			

    	   	} else if (requestCode == 2){		    	   		
    	   		// Time choice: the id defaults to 0 and a missing name becomes empty, which
    	   		// initTimeHeader shows as Anytime; the performances are then reloaded through
    	   		// showPerformance.
    	   		SkApplication.timeId = data.getIntExtra("com.jalledex.app.timeId", 0);
    	   		SkApplication.timeName = data.getStringExtra("com.jalledex.app.timeName");
    	   		if (SkApplication.timeName == null){
    	   			SkApplication.timeName = "";
    	   		}
    	   		
    	   		SkApplication.bapiSessionId = "";
    	   		
    	   		showPerformance();

    	   	} else if (requestCode == 3){	

    	   		// The defaults mean a result without extras selects commercial and not coming
    	   		// soon.
    	   		boolean newCommercial = data.getBooleanExtra("com.jalledex.app.isCommercial", true);
    	   		boolean newComingSoon = data.getBooleanExtra("com.jalledex.app.isComingSoon", false);
    	   		    	   		
    	   		// This must run before the flags below are assigned, because it reads the old
    	   		// isCommercial to pick which slot to save. Re-choosing the mode shown changes nothing.
    	   		if (newCommercial != SkApplication.isCommercial || newComingSoon != SkApplication.isComingSoon)
    	   			setTypeFilterCinema(newCommercial, newComingSoon);    	   		
    	   			
    	   		SkApplication.isCommercial = newCommercial;
     	   		SkApplication.isComingSoon = newComingSoon;
   	   		
    	   		// Restyles at once for the new mode before the movie list is reopened.
    	   		initStyle();
    	   		
    	   		/* Useful for debugging */
    			debugCinema();
    			
				showMovieList();
    	   		
    	   	}
    		
    	} else {
    		
            SkApplication.killOverlays(this);
            
            initButtons();
            initStyle();
    		
    	}
    	
    	
    }
    
    /**
     * Static so any screen's result Intent can be applied; missing int extras become 0 and missing
     * string extras become null.
     */
    public static void setCinemaFromIntent(Intent data){

    	SkApplication.cinemaId = data.getIntExtra("com.jalledex.app.cinemaId", 0);
		SkApplication.cinemaName = data.getStringExtra("com.jalledex.app.cinemaName");
		
		SkApplication.regionId = data.getIntExtra("com.jalledex.app.regionId", 0);
		SkApplication.regionName = data.getStringExtra("com.jalledex.app.regionName");		
		
		SkApplication.type = data.getIntExtra("com.jalledex.app.type", 0);
		SkApplication.typeName = data.getStringExtra("com.jalledex.app.typeName");	
	
    }
    
    public void showAreaFilter(){
    	showAreaFilter(0,0);
    }
    
    /**
     * Opens the area filter overlay unless coming-soon mode is on or that same fragment is already
     * the overlay; an overlay of another type is replaced.
     */
    public void showAreaFilter(int movieId, int returnTo){
		if (SkApplication.isComingSoon == false){
    		FragmentManager fragmentManager = getSupportFragmentManager();
   	    	Fragment fragment = fragmentManager.findFragmentByTag("overlay");
   	    	
   	    	if (fragment == null || fragment.getClass() != AreaFilterFragment.class){
   	    		
   	    		// The flag tells killOverlaysWithReplace whether an overlay was present when the
   	    		// new one takes its place.
   	    		if (fragment != null){
   	    			SkApplication.killOverlaysWithReplace(this, true);	
   	    		} else {
   	    			SkApplication.killOverlaysWithReplace(this, false);	
   	    		}

   	    		// Slides down on entry and up on exit; the fragment goes into fragmentArea under
   	    		// the overlay tag that isOverlayDisplaying and the other filters look up.
   	    		FragmentTransaction ft = fragmentManager.beginTransaction();
   		    	ft.setCustomAnimations(R.anim.slide_down_in,R.anim.slide_up_out);
   		    	
   		 		fragment = AreaFilterFragment.newInstance(movieId, returnTo);
   		 		ft.add(R.id.fragmentArea, fragment, "overlay");
   		 		// commit throws IllegalStateException once the activity has saved its state; the
   		 		// exception is swallowed and the overlay is then not added.
   		 		try {
   		 			ft.commit();
   		 		} catch(Exception e){}
   		 		
   		 		// initButtons resets the cinema button to open a filter, so the closing listener
   		 		// below must be attached after it, and flipCinemaArrow must run after initStyle,
   		 		// which resets the arrow.
   		 		initStyle();
   		 		initButtons();
   		 		
   	   		 		
   		    	LinearLayout btnAreaFilter = (LinearLayout) this.findViewById(R.id.layoutFilterArea);
   		    	btnAreaFilter.setOnClickListener(new View.OnClickListener() {
   					public void onClick(View v) {
   						// On the cinema details screen the overlay can only be closed once a
   						// cinema id of 1 or more is set.
   						if (getLocalClassName().equals("CinemaDetailsActivity") == false || SkApplication.cinemaId >= 1){
	   						SkApplication.killOverlays(BaseActivity.this);
	   						initStyle();
	   				 		initButtons();
   						}
   					}
   				});	    	
   		 		
   		 		flipCinemaArrow();
   	   			
   	   		}    	
    	}
    }
    
    /**
     * On the movie list it behaves like the cinema button (closest cinema when one is chosen, else
     * the area filter); elsewhere it opens the cinemas-for-movie overlay for
     * SkApplication.movieId, replacing any overlay, even one of the same type.
     */
    public void showCinemasForMovie(){
		if(currentActivityName.equals(SkApplication.F_CLASS_MOVIE_LIST)){
    		if(SkApplication.cinemaId != 0){
    			showClosestCinema();
    		}else{
    			showAreaFilter();
    		}
			
		}else{
    		FragmentManager fragmentManager = getSupportFragmentManager();
   	    	Fragment fragment = fragmentManager.findFragmentByTag("overlay");
   	    		
   	    	if (fragment != null){
   	    		SkApplication.killOverlaysWithReplace(this, true);	
   	    	} else {
   	    		SkApplication.killOverlaysWithReplace(this, false);	
   	    	}

   	    	FragmentTransaction ft = fragmentManager.beginTransaction();
   		    ft.setCustomAnimations(R.anim.slide_down_in,R.anim.slide_up_out);
   		    	
   		 	fragment = CinemasForMovieFragment.newInstance(SkApplication.movieId);
   		 	ft.add(R.id.fragmentArea, fragment, "overlay");
   		 	try {
   		 		ft.commit();
   		 	} catch(Exception e){}
   		 		
   		 	initStyle();
   		 	initButtons();
   		 		
   	   		 		
   		    LinearLayout btnAreaFilter = (LinearLayout) this.findViewById(R.id.layoutFilterArea);
   		    btnAreaFilter.setOnClickListener(new View.OnClickListener() {
   				public void onClick(View v) {
   					SkApplication.killOverlays(BaseActivity.this);
   					initStyle();
   				 	initButtons();
   				}
   			});	    	
   		 		
   		 	flipCinemaArrow();
		}
    }
    
    /**
     * Same overlay steps as showAreaFilter but without the same-type check, so each call rebuilds
     * the ClosestCinemaFragment; coming-soon mode blocks it.
     */
    public void showClosestCinema(){
    	if (SkApplication.isComingSoon == false){
    		FragmentManager fragmentManager = getSupportFragmentManager();
   	    	Fragment fragment = fragmentManager.findFragmentByTag("overlay");
   	    		
   	    	if (fragment != null){
   	    		SkApplication.killOverlaysWithReplace(this, true);	
   	    	} else {
   	    		SkApplication.killOverlaysWithReplace(this, false);	
   	    	}

   	    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
   		    ft.setCustomAnimations(R.anim.slide_down_in,R.anim.slide_up_out);
   		    	
   		 	fragment = ClosestCinemaFragment.newInstance();
   		 	ft.add(R.id.fragmentArea, fragment, "overlay");
   		 	try {
   		 		ft.commit();
   		 	} catch(Exception e){}
   		 		
   		 	initStyle();
   		 	initButtons(); 		
   		 		
   		    LinearLayout btnAreaFilter = (LinearLayout) this.findViewById(R.id.layoutFilterArea);
   		    btnAreaFilter.setOnClickListener(new View.OnClickListener() {
   				public void onClick(View v) {
   					SkApplication.killOverlays(BaseActivity.this);
   					initStyle();
   				 	initButtons();
   				}
   			});	    	
   		 		
   		 	flipCinemaArrow();
    	}
    }
    
    /**
     * Switches the cinema filter arrow to its selected drawable in the mode's colours;
     * layoutFilterArea and imageFilterCinema must both be present in the layout.
     */
    public void flipCinemaArrow(){
    	
    	ImageView arrow = (ImageView) ((LinearLayout)findViewById(R.id.layoutFilterArea)).findViewById(R.id.imageFilterCinema);
	    Drawable d;
   		
   		// Mode rule used throughout the class: commercial resources apply only when isCommercial
   		// is set and the cinema type is not 3; every other case gets the n_ resources.
   		if (SkApplication.isCommercial && SkApplication.type != 3){
   			d = getResources().getDrawable(R.drawable.filter_arrow_selected);
   		} else {
   			d = getResources().getDrawable(R.drawable.n_filter_arrow_selected);
   		}
   		arrow.setImageDrawable(d);  	
    	
    }
    
    /**
     * Opens the time filter overlay unless it is already showing; this method itself does not
     * check coming-soon mode, but initTimeButtons hides the time button in that mode.
     */
    public void showTimeFilter(){
    	FragmentManager fragmentManager = getSupportFragmentManager();
    	Fragment fragment = fragmentManager.findFragmentByTag("overlay");
    	
    	if (fragment == null || fragment.getClass() != TimeFilterFragment.class){ 
    		
    		if (fragment != null){
    			SkApplication.killOverlaysWithReplace(this, true);	
    		} else {
    			SkApplication.killOverlaysWithReplace(this, false);	
    		}

    		FragmentTransaction ft = fragmentManager.beginTransaction();
	    	ft.setCustomAnimations(R.anim.slide_down_in,R.anim.slide_up_out);
	    	
	 		fragment = TimeFilterFragment.newInstance();
	 		ft.add(R.id.fragmentArea, fragment, "overlay");
	 		try {
	 			ft.commit();
	 		} catch(Exception e){}
	 		
	 		initStyle();
	 		initButtons();
	 		
	 		
	    	LinearLayout btnTimeFilter = (LinearLayout) this.findViewById(R.id.layoutFilterTime);
	    	btnTimeFilter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SkApplication.killOverlays(BaseActivity.this);
					initStyle();
			 		initButtons();
				}
			});	    
			
	    	// The time arrow gets its selected drawable inline here rather than through a helper
	    	// like flipCinemaArrow.
	    	ImageView arrow = (ImageView) btnTimeFilter.findViewById(R.id.imageFilterTime);
		    Drawable d;
	   		
	   		if (SkApplication.isCommercial && SkApplication.type != 3){
	   			d = getResources().getDrawable(R.drawable.filter_arrow_selected);
	   		} else {
	   			d = getResources().getDrawable(R.drawable.n_filter_arrow_selected);
	   		}
   			arrow.setImageDrawable(d);
			
   		}    	
    }
    
    /**
     * Opens the type filter overlay from the footer, sliding up rather than down, and closes
     * existing overlays with killOverlays instead of killOverlaysWithReplace.
     */
    public void showTypeFilter(){
	   	Fragment fragment = getSupportFragmentManager().findFragmentByTag("overlay");
	   	
	   	if (fragment == null || fragment.getClass() != TypeFilterFragment.class){ 
	   		
   			SkApplication.killOverlays(this);

	   		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		    	ft.setCustomAnimations(R.anim.slide_up_in,R.anim.slide_up_out);
		    	
		 		fragment = TypeFilterFragment.newInstance();
		 		ft.add(R.id.fragmentArea, fragment, "overlay");
		 		try {
		 			ft.commit();
		 		} catch(Exception e){}
		 		
		 		initStyle();
		 		initButtons();
		 		
	   		 		
		    	LinearLayout btnTypeFilter = (LinearLayout) this.findViewById(R.id.layoutFilterType);
		    	btnTypeFilter.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						SkApplication.killOverlays(BaseActivity.this);
						initStyle();
				 		initButtons();
					}
				});	
		    	
		    	// The footer arrow is optional in the layout, so it is checked for null, unlike
		    	// the filter-bar arrows.
		    	ImageView imageFilterTypeArrow = (ImageView) findViewById(R.id.imageFilterTypeArrow);
		    	
		    	if (imageFilterTypeArrow != null){
		    		if(SkApplication.isCommercial && SkApplication.type != 3){
		    			imageFilterTypeArrow.setImageResource(R.drawable.footer_arrow_selected);
		    		}else{
		    			imageFilterTypeArrow.setImageResource(R.drawable.n_footer_arrow_selected);
		    		}
		    	}
	   			
	       		}    	    	
    }
    
    /**
     * Shows the More menu (dialog 10), asking first during a booking step because building that
     * menu cancels the booking.
     */
    public void showMoreTemporaryDialog(){
    	if (isBooking()){
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage("Please note changing one of these options will cancel your booking")
	               .setCancelable(false)
	               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	            		   showDialog(10);
	                   }
	               })
	               .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                   }
	               });
	        alertDialog = builder.create();
	        alertDialog.show(); 
    	} else {
    		showDialog(10);
    	}
    }
    
	@Override
	public boolean onSearchRequested() {
		return true;
	}
	
  /**
   * Hides the soft keyboard when Enter goes down on the given view and consumes that key so the
   * view does not handle it as well; key up and other keys pass through.
   */
  public void keyBoardCloseFix(final View view){
  	
  	view.setOnKeyListener(new View.OnKeyListener() {
  	    public boolean onKey(View v, int keyCode, KeyEvent event) {
  	    	boolean handled = false;
  	        if ((event.getAction()==KeyEvent.ACTION_DOWN) && (keyCode==KeyEvent.KEYCODE_ENTER)) {
  	            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
  	            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  	            handled = true;
  	        }
  	        return handled;	
  	    }
  	});  	
  }
  
  public void closeKeyboard(){
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      // The keyboard is hidden only while it is active for the focused view; HIDE_NOT_ALWAYS
      // leaves it open if the user opened it explicitly.
      if (imm.isActive(this.getCurrentFocus()))
      	imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
  }
  
  /**
   * An overlay counts as displaying only when the overlay-tagged fragment exists, has a view and
   * that view is VISIBLE; a fragment whose view is missing or hidden does not count.
   */
  public boolean isOverlayDisplaying(){
	   FragmentManager fragmentManager = this.getSupportFragmentManager();			    	
	   Fragment fragOverlay  = fragmentManager.findFragmentByTag("overlay");
	   return (fragOverlay != null && fragOverlay.getView() != null && fragOverlay.getView().getVisibility() == View.VISIBLE);  
  }
  
  @Override
  public void onBackPressed() {
	  /* Close any fragments */  
	  
	  	SkApplication.imageLoader.clearMemoryCache();
	  
		/* Clear Fragments */
		if (isOverlayDisplaying()){
			SkApplication.killOverlays(this);
			initButtons();
	 		initStyle();
	 		
		} else if (isBooking() && !getLocalClassName().equals(SkApplication.F_CLASS_PERFORMANCES)){
			
			// The time filter resets before the dialog is answered, so choosing No still leaves it
			// on Anytime.
			SkApplication.timeId = 0;
			SkApplication.timeName = "Anytime";
			
			if (alertDialog != null && alertDialog.isShowing()){
				alertDialog.dismiss();
			}
			// Dialog 1 asks first; its Yes cancels the booking and goes back to performances.
			showDialog(1);
		} else {
			
			/* Close the keyboard */
			closeKeyboard();		
			
			// Pending fragment transactions are flushed first; if that throws, the back press is
			// dropped.
			try {
				getSupportFragmentManager().executePendingTransactions();
			} catch (Exception e){
				return;
			}
						
			// The movie list is the root screen, so back there asks before exiting and Yes
			// finishes the activity.
			if (getLocalClassName().equals("MovieListActivity")){
				if (alertDialog != null && alertDialog.isShowing()){
					alertDialog.dismiss();
				}						
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setMessage("Are you sure you want to exit?")
		               .setCancelable(false)
		               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   finish();
		                   }
		               })
		               .setNegativeButton("No", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                        dialog.cancel();
		                   }
		               });
		        alertDialog = builder.create();
		        alertDialog.show();  
		        
			} else if (currentActivityName.equals(SkApplication.F_CLASS_BOOKING_HISTORY_DETAIL)){
				// Booking history detail returns to the history list.
				showBookingHistoryList();		
			} else if (currentActivityName.equals("SearchActivity") || 
					   currentActivityName.equals(SkApplication.F_CLASS_MOVIE_DETAIL) || 
					   getLocalClassName().equals("NewsListActivity") || 
					   getLocalClassName().equals("CinemaDetailsActivity") || 
					   getLocalClassName().equals("MovieClubActivity") ||
					   getLocalClassName().equals("ProfileEditActivity") || 
					   getLocalClassName().equals("AboutActivity")){
				   showMovieList();
				   
			} else if (getLocalClassName().equals("NewsDetailActivity")){
				// News detail returns to the news list on phones and to the movie list on tablets,
				// where showNewsList does nothing.
				if (SkApplication.isTablet){
					showMovieList();
				} else {
					showNewsList();
				}
			} else if (getLocalClassName().equals(SkApplication.F_CLASS_PROFILE_CHECK_EMAIL) || 
					   getLocalClassName().equals(SkApplication.F_CLASS_PROFILE_SELECT) || 
					   getLocalClassName().equals(SkApplication.F_CLASS_PROFILE_FORGOT_PASSWORD)){
					// The secondary profile screens all lead back to showProfileLogin, which picks
					// login or edit.
					showProfileLogin();				
			} else if (getLocalClassName().equals(SkApplication.F_CLASS_PROFILE_REGISTER)){
				showProfileCheckEmail();
			} else if (getLocalClassName().equals(SkApplication.F_CLASS_PROFILE_EDIT)){
				// Profile edit goes back to profile selection only when more than one profile is
				// stored.
				if (SkApplication.userProfiles != null && SkApplication.userProfiles.size() > 1){
					showProfileSelection();
				} else {
					showProfileLogin();
				}
			} else {
				// Any other screen returns to the current movie's detail when a movie is set,
				// otherwise to the movie list.
				if (SkApplication.movieId != 0){
					showMovieDetail(SkApplication.movieId);
				} else {
					showMovieList();
				}
			}
		}
		
   }  	
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
	  boolean handled = false;
	  
      // The hardware menu key opens the More menu instead of the options menu; other keys get the
      // default handling.
      if(keyCode==KeyEvent.KEYCODE_MENU){
    	  showMoreTemporaryDialog();
    	  handled = true;
      } else {
    	  handled = super.onKeyDown(keyCode, event); 
      }
      
      return handled;
  }
 

  /**
   * Replaces a view group's children with a picture of them: measures with unspecified specs so it
   * takes its natural size, lays it out at the origin, copies the drawing cache into a new bitmap,
   * removes the children and sets the copy as background.
   */
  public void convertViewGroupToBitmap(ViewGroup view) {
    if (!view.isDrawingCacheEnabled()) view.setDrawingCacheEnabled(true);

    view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
      View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

    Bitmap temp =  view.getDrawingCache();
    // The copy is made before removeAllViews so the picture is taken while the children are still
    // laid out.
    Bitmap b = Bitmap.createBitmap(temp);

    view.removeAllViews();
    
    view.setBackgroundDrawable(new BitmapDrawable(b));
    
  }

  /**
   * Wires the two share icons inside the given view; movieName and movieId are captured at wiring
   * time, so later changes to the current movie do not affect these buttons.
   */
  public void initSharing(View view, final String movieName, final String movieId) {
  	ImageView fbImage = (ImageView) view.findViewById(R.id.btnFacebook);
  	
  	fbImage.setOnClickListener(new View.OnClickListener() {
  		
  		@Override
  		public void onClick(View v){
  			shareFacebook(movieName, movieId);
  		}
  		
  	});
  	
  	ImageView twImage = (ImageView) view.findViewById(R.id.btnTwitter);
  	
  	twImage.setOnClickListener(new View.OnClickListener() {
  		
  		@Override
  		public void onClick(View v){
  			shareTwitter(movieName);
  		}
  		
  	});
  }

  public void shareFacebook(String movieTitle, String movieId) {

	  //Open URL in browser
	  Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/sharer.php?u=http://www.reelhouse-cinemas.example/sharer.php?mid=" + movieId + "&t=" + movieTitle));
	  startActivity(browserIntent);

  }
  
  public void shareTwitter(String movieTitle) {

	  //Open URL in browser
	  Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mobile.twitter.com/home?status=Checking+out+" + movieTitle + "+on+my+amazing+Android+Reelhouse+App+@reelhouseapp"));
	  startActivity(browserIntent);
	  
  }
  
  /**
   * A screen counts as a booking step when its local class name matches one of six booking
   * constants on SkApplication; the result drives the cancel-booking confirmations and resets
   * throughout this class.
   */
  private boolean isBooking(){
	  boolean isBooking = false;
  	
	if (
		this.getLocalClassName().equals(SkApplication.F_CLASS_SEATING_RESERVED) ||
		this.getLocalClassName().equals(SkApplication.F_CLASS_SEATING_UNRESERVED) ||
		this.getLocalClassName().equals(SkApplication.F_CLASS_CHECKOUT) ||
		this.getLocalClassName().equals(SkApplication.F_CLASS_MIMONEY) ||
		this.getLocalClassName().equals(SkApplication.F_CLASS_CREDIT_CARD) ||
		this.getLocalClassName().equals(SkApplication.F_CLASS_DISCOUNT)		
		){
		
		isBooking = true;
	}
  	
  	return isBooking;
  }
  
  /**
   * Its only button returns to the movie list, and cancelling is disabled; any exception from
   * showing the dialog is ignored.
   */
  public void bookingExpired(){
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Your booking has expired.")
             .setCancelable(false)
             .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
             		showMovieList();
                 }
             });
      alertDialog = builder.create();
      try {
    	  alertDialog.show();
      } catch (Exception e){
      }		    	
	  
  }
  
  @SuppressWarnings("static-access")
public void initBookingTimer(){
		
		if (SkApplication.bookingCounter != null){
			SkApplication.bookingCounter.cancel();
		}
		
		if (SkApplication.bapiSessionExpires != null){
	        Date startDate = new Date();
	        // The difference becomes negative once the expiry has passed; it is passed to the
	        // counter unchanged.
	        long diffInMs = SkApplication.bapiSessionExpires.getTimeInMillis() - startDate.getTime();
	        SkApplication.bookingCounter = new BookingCounter(diffInMs, 1000, this);
			SkApplication.bookingCounter.start();
		}

	}
	
    public void expireBookingSession(){
    	expireBookingSession("");
    }
    
    public void expireBookingSession(String message) {		    	
    	// A null or empty message falls back to the flashBookingExpired string; any showing dialog
    	// is dismissed before dialog 5, whose OK cancels the booking and returns to the movie
    	// list.
    	dialogMessage = message == null || message.equals("") ? getString(R.string.flashBookingExpired) : message;
       	if (alertDialog != null && alertDialog.isShowing()){
    		alertDialog.dismiss();
    	}
    	showDialog(5);
    }    
	
    /**
     * Stops the booking counter first, then asks Bapi to cancel only when a connection is
     * available; offline, only the local counter stops.
     */
    public void cancelBooking() {
    	if (SkApplication.bookingCounter != null){
    		SkApplication.bookingCounter.cancel();
    	}
    		    	
    	if (bapi == null){
    		bapi = new Bapi(this);
    	}
    	
    	if (hasConnection() == true){
    		bapi.cancelBooking();		
    	}
    	
    }
    
    public void showMovieDialog(String movieId){
    	// The movie id is stored before dialog 0 is requested; onCreateDialog returns null for id
    	// 0.
    	dialogMovieId = movieId;
        
       	if (alertDialog != null && alertDialog.isShowing()){
    		alertDialog.dismiss();
    	}
              
        showDialog(0);  	
    }
    
    /**
     * Shows a one-button message through dialog 6. Managed dialogs are built once per id and
     * cached, so removeDialog discards the old one first and onCreateDialog runs again with the
     * new text; a blank or null message shows nothing.
     */
    public void showDialogOK(String message){
    	
        // If the dialog is already up then kill it
        try {
        	removeDialog(6);
        } catch (Exception e) {
        	
        }
         
        
       	if (message != null && !message.trim().equals("")){
	        dialogMessage = message;
	        
	       	if (alertDialog != null && alertDialog.isShowing()){
	    		alertDialog.dismiss();
	    	}
	       	
	       	try {
	       		showDialog(6);
	       	} catch (Exception e) {
	       		return;
	       	}
       	}
    	
    }    
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	
    	// Consumes the first press of the search key while these dialogs show so it is not passed
    	// on; repeats and other keys are not handled here.
    	DialogInterface.OnKeyListener onSearchKeyListener = new DialogInterface.OnKeyListener(){
	    	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	    		
			    if ( keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			    	return true; // Stop onKeyDown from downstream
			    }
			    
			    return false;
	    	}
    	};      	
    	
		// Shared handler for the No and Cancel buttons; it dismisses the dialog.
		DialogInterface.OnClickListener onClickCancel = new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int id) {
		    		dialog.dismiss();
		        	removeDialog(id);
	        }
       };        
        
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Local variable that shadows the alertDialog field; this.alertDialog refers to the field.
        Dialog alertDialog;
       
        /* More Menu */
        if(id == 10){
        	
        	// Building the More menu cancels an active booking, which is why
        	// showMoreTemporaryDialog asks first.
        	if (isBooking()){
        		cancelBooking();
        	}
        	
        	boolean has_cards = false;
        	// The Club Card Management item is offered only when at least one loyalty card is
        	// stored.
        	int cards_count = this.loyaltyGetCardsAmount();
        	
        	if (cards_count > 0){
        		has_cards = true;
        	}
            
        	
        	final CharSequence itemProfile = "My Profile";
        	final CharSequence itemDashboard = "Dashboard";
        	final CharSequence itemClubCards = "Club Card Management";
        	final CharSequence itemBookingHistory = "Booking History";
        	final CharSequence itemNews = "News";
        	final CharSequence itemMessages = "Messages";
        	final CharSequence itemCinema = "Cinema Details";
			final CharSequence itemMovieClub = "Reelhouse Club";
			final CharSequence itemReintroduce = "Show Tutorials";
			final CharSequence itemAbout = "About";
			final CharSequence itemTerms = "Terms and Conditions";			
        	
        	// Tablets get a fixed seven-item list with no news, messages, dashboard or club cards.
        	// On phones, Messages appears only when hasMessages is set, Dashboard only with a
        	// saved profile and hasMcNumber, and Club Card Management only with stored cards.
        	if (SkApplication.isTablet){
        		items = new CharSequence[]{ itemProfile, itemBookingHistory, itemCinema, itemMovieClub, itemReintroduce, itemAbout, itemTerms};    		
        	} else {
        		Log.d("DevLog", "constructing the more menu");
        		Log.d("DevLog", SkApplication.savedProfileId + " profile id");
        		Log.d("DevLog", SkApplication.hasMcNumber + " has mc number");
        		Log.d("DevLog", SkApplication.hasMessages + " has messages");
        		Log.d("DevLog", has_cards + " has club cards");
        		if (SkApplication.hasMessages == true){
        			if (SkApplication.savedProfileId != 0 && SkApplication.hasMcNumber == true){
        				if (has_cards == true){
	        				items = new CharSequence[]{ itemProfile, itemDashboard, itemMessages, itemBookingHistory, itemNews, itemCinema, itemMovieClub, itemReintroduce, itemClubCards, itemAbout, itemTerms};
        				}else{
	        				items = new CharSequence[]{ itemProfile, itemDashboard, itemMessages, itemBookingHistory, itemNews, itemCinema, itemMovieClub, itemReintroduce, itemAbout, itemTerms};        					
        				}
        			} else if (SkApplication.savedProfileId != 0){
        				if (has_cards == true){
	        				items = new CharSequence[]{ itemProfile,  itemMessages, itemBookingHistory, itemNews, itemCinema, itemMovieClub, itemReintroduce, itemClubCards, itemAbout, itemTerms};        					
        				}else{
	        				items = new CharSequence[]{ itemProfile,  itemMessages, itemBookingHistory, itemNews, itemCinema, itemMovieClub, itemReintroduce, itemAbout, itemTerms};        					
        				}
        			} else {
        				if (has_cards == true){
	        				items = new CharSequence[]{ itemProfile,  itemMessages, itemBookingHistory, itemNews, itemCinema, itemMovieClub, itemReintroduce, itemClubCards, itemAbout, itemTerms};        					
        				}else{
	        				items = new CharSequence[]{ itemProfile,  itemMessages, itemBookingHistory, itemNews, itemCinema, itemMovieClub, itemReintroduce, itemAbout, itemTerms};
        				}
        				
        			}
        		} else if (SkApplication.savedProfileId != 0 && SkApplication.hasMcNumber == true){
        			if (has_cards == true){
	        			items = new CharSequence[]{ itemProfile, itemDashboard,  itemBookingHistory, itemNews, itemCinema, itemMovieClub, itemReintroduce, itemClubCards, itemAbout, itemTerms};        					
        			}else{
        				items = new CharSequence[]{ itemProfile, itemDashboard,  itemBookingHistory, itemNews, itemCinema, itemMovieClub, itemReintroduce, itemAbout, itemTerms};        					
        			}
        		}else{
        			if (has_cards == true){
		        		items = new CharSequence[]{ itemProfile,  itemBookingHistory, itemNews, itemCinema, itemMovieClub, itemReintroduce, itemClubCards, itemAbout, itemTerms};
        			}else {
        				items = new CharSequence[]{ itemProfile,  itemBookingHistory, itemNews, itemCinema, itemMovieClub, itemReintroduce, itemAbout, itemTerms};
        			}
        		}
        	}
        
        	builder.setTitle("MORE OPTIONS");
        	// Items are matched by reference to the final locals above, which works because the
        	// array holds those same objects; replacing an entry with an equal but new string
        	// would stop it matching.
        	builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int position) {
			    	
			    	if(position >= items.length){
			    		dialog.dismiss();
			    	}
			    	
			    	// Each item dismisses the dialog when its screen is already showing and
			    	// otherwise navigates there; the navigation methods finish this activity.
			    	if(items[position] == itemDashboard){
			    		if(getLocalClassName().equals("DashboardActivity"))
			    		{
			    			dialog.dismiss();
			    		}else{
			    			showDashboard();	
			    		}
			    	}
			    	if(items[position] == itemClubCards){
			    		if(getLocalClassName().equals("ClubCardActivity"))
			    		{
			    			dialog.dismiss();
			    		}else{
			    			showLoyaltyCards();	
			    		}
			    	}
			    	if(items[position] == itemMessages){
			    		if(getLocalClassName().equals("MessageActivity"))
			    		{
			    			dialog.dismiss();
			    		}else{
			    			showMessages();	
			    		}
			    	}			    	
			    	if(items[position] == itemBookingHistory){
			    		if(getLocalClassName().equals("BookingHistoryListActivity"))
			    		{
			    			dialog.dismiss();
			    		}else{
			    			showBookingHistoryList();	
			    		}
			    	}
			    	if(items[position] == itemProfile){
			    		
			    		// Any screen whose class name contains Profile counts as already being on
			    		// the profile item. Otherwise more than one stored profile opens profile
			    		// selection, else showProfileLogin chooses between login and edit.
			    		if (getLocalClassName().indexOf("Profile") != -1){
			    			dialog.dismiss();
			    		} else {
			    			if (SkApplication.userProfiles != null && SkApplication.userProfiles.size() > 1){
			    				showProfileSelection();   				
			    			} else {
			    				showProfileLogin();
			    			}
			    		}
			    		
			    	}
			    	if(items[position] == itemNews){
			    		if(getLocalClassName().equals("NewsListActivity"))
			    		{
			    			dialog.dismiss();
			    		}else{
			    			showNewsList();	
			    		}
			    	}
			    	if(items[position] == itemCinema){
			    		if(getLocalClassName().equals("CinemaDetailsActivity"))
			    		{
			    			dialog.dismiss();
			    		}else{
			    			showCinemaDetails();	
			    		}
			    	}
			    	if(items[position] == itemAbout){
			    		if(getLocalClassName().equals("AboutActivity"))
			    		{
			    			dialog.dismiss();
			    		}else{
			    			showAbout();	
			    		}
			    	}
			    	if(items[position] == itemMovieClub){
			    		if(getLocalClassName().equals("MovieClubActivity"))
			    		{
			    			dialog.dismiss();
			    		}else{
			    			showMovieClub();	
			    		}
			    	}			    	
			    	if(items[position] == itemTerms){
			    		if(getLocalClassName().equals("TermsActivity"))
			    		{
			    			dialog.dismiss();
			    		}else{
			    			showTerms();	
			    		}
			    	}
			    	// Show Tutorials closes the menu and resets the seen flags through
			    	// clearSeenActivities, which also reopens the movie list.
			    	if(items[position] == itemReintroduce){
			    		dialog.dismiss();
			    		clearSeenActivities();
			    	}
			    }
			});
        	
        	this.alertDialog = builder.create();
        	// Unlike the other dialogs the menu can be dismissed with the back key.
        	this.alertDialog.setCancelable(true);
        	alertDialog = this.alertDialog;
        	
        } else if (id == 13) {
            builder.setMessage("Your profile has been saved.")
            .setCancelable(false)
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	dialog.dismiss();
                	// After saving, a null profile list leads to login and more than one profile
                	// to selection; exactly one or none just closes the dialog.
                	if (SkApplication.userProfiles == null){
                		showProfileLogin();
                	} else if (SkApplication.userProfiles.size() > 1){
                		showProfileSelection();
                	}
                	
                    
                }
            }).setOnKeyListener(onSearchKeyListener);	
            
            this.alertDialog = builder.create();
            alertDialog = this.alertDialog;
            
            
        } else if (id == 14) {
            builder.setMessage("Sorry, there was a problem loading the news. Please check your connection.")
            .setCancelable(false)
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	dialog.dismiss();
                	
                	/* Always kill overlays */
                	SkApplication.killOverlays(BaseActivity.this);
                    
                }
            }).setOnKeyListener(onSearchKeyListener);	
            
            this.alertDialog = builder.create();
            alertDialog = this.alertDialog;
            
            
        } else if (id == 12) {
            // Registration success leads straight to the login screen.
            builder.setMessage("Details saved succesfully. Check your email for login details.")
            .setCancelable(false)
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	dialog.dismiss();
                	showProfileLogin();
                    
                }
            }).setOnKeyListener(onSearchKeyListener);	
            
            this.alertDialog = builder.create();
            alertDialog = this.alertDialog;
            
        } else if (id == 11) {
            builder.setMessage("Are you sure you wish to cancel registration?")
            .setCancelable(false)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	dialog.dismiss();
                	// Yes hands over to the normal back handling of the current screen.
                	onBackPressed();
                	
                }
            })
            .setNegativeButton("No", onClickCancel)
            .setOnKeyListener(onSearchKeyListener);
             
            this.alertDialog = builder.create();
            alertDialog = this.alertDialog;
            
        } else if (id == 9) {
            // Dialog 9, shown from the movie heading during a booking, cancels and returns to the
            // movie list; dialog 1, shown from the back key, cancels and reloads performances
            // instead.
            builder.setMessage("Are you sure you wish to cancel this booking?")
            .setCancelable(false)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	cancelBooking();
                	dialog.dismiss();
                	showMovieList();
                    
                }
            })
            .setNegativeButton("No", onClickCancel)
            .setOnKeyListener(onSearchKeyListener);
            
            this.alertDialog = builder.create();
            alertDialog = this.alertDialog;
            
        } else if (id == 1) {
            builder.setMessage("Are you sure you wish to cancel this booking?")
            .setCancelable(false)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	cancelBooking();
                	dialog.dismiss();
                	showPerformance();
                    
                }
            })
            .setNegativeButton("No", onClickCancel)
            .setOnKeyListener(onSearchKeyListener);
            
            this.alertDialog = builder.create();
            alertDialog = this.alertDialog;
                    
            
        } else if (id == 2) {
        	// The terms text comes from the termsAndConditions string, with a single OK.
        	builder.setMessage(getString(R.string.termsAndConditions)).setNegativeButton("OK", onClickCancel);
        	this.alertDialog = builder.create();
        	alertDialog = this.alertDialog;
            
        } else if (id == 0) {
        	alertDialog = null;
            
        } else if (id == 5) {
            // Dialogs 5 and 6 need a non-blank dialogMessage and otherwise return null; the
            // message is cleared after building.
            if (dialogMessage == null || dialogMessage.trim().equals("")) {
            	alertDialog = null;
            } else {
	            builder.setMessage(dialogMessage)
	            .setCancelable(false)
	            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	// OK on the expiry dialog cancels what remains of the booking and returns
	                	// to the movie list; there is no way to stay on the screen.
	                	cancelBooking();
	                	showMovieList();                    
	                }
	            })
	            .setOnKeyListener(onSearchKeyListener);	
	            
	            this.alertDialog = builder.create();
	            dialogMessage = "";
	            alertDialog = this.alertDialog;
            }
            
        } else if (id == 6) {
            if (dialogMessage == null || dialogMessage.trim().equals("")) {
            	alertDialog = null;
            } else {
	            builder.setMessage(dialogMessage)
	            .setCancelable(false)
	            .setNegativeButton("OK", onClickCancel)
	            .setOnKeyListener(onSearchKeyListener);
	             
	            this.alertDialog = builder.create();
	            dialogMessage = "";
	            alertDialog = this.alertDialog;
            }
        } else if (id == 7) {
            builder.setMessage("Are you sure you want to go back to seating?")
            .setCancelable(false)
            .setNegativeButton("Cancel", onClickCancel)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
            		dialog.dismiss();
        		    removeDialog(id);
        		    
        		    // Going back to seating cancels the booking through a new Bapi, without the
        		    // connection check cancelBooking makes, then opens web or unreserved seating
        		    // according to performanceIsReserved.
        		    SkApplication.allowTouch = false;
        		    bapi = new Bapi(BaseActivity.this);
        		    bapi.cancelBooking();
        		    
        		    if (SkApplication.performanceIsReserved){
        		    	showSeatingWeb();
        		    } else{
        		    	showSeatingUnreserved();
        		    }
                }
            })
            .setOnKeyListener(onSearchKeyListener);
            
            this.alertDialog = builder.create();
            alertDialog = this.alertDialog;
            
        } else if (id == 8) {
            // Back to performances only blocks touch and reloads performances; the booking is not
            // cancelled here.
            builder.setMessage("Are you sure you want go back to performances?")
            .setCancelable(false)
            .setNegativeButton("Cancel", onClickCancel)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
            		dialog.dismiss();
        		    removeDialog(id);
        		    
    		       	SkApplication.allowTouch = false;

        		    showPerformance();
                }
            })
            .setOnKeyListener(onSearchKeyListener);
            
            this.alertDialog = builder.create();
            alertDialog = this.alertDialog;
            
        } else {
        	alertDialog = null;
        }
        return alertDialog;
    }     
    public void showAbout(){
    	SkApplication.allowTouch = false;
    	
		Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);	
		finish();
    }
    
    public void showTerms(){
    	SkApplication.allowTouch = false;
    	
		Intent intent = new Intent(getApplicationContext(), TermsActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);	
		finish();
    }
   
    /**
     * Cinema details cannot show in coming-soon mode, so leaving that mode resets the cinema,
     * genre and time selections first.
     */
    public void showCinemaDetails(){ 
    	SkApplication.allowTouch = false;
    	
    	if(SkApplication.isComingSoon){
    		SkApplication.isComingSoon = false;
    		
    		resetCinema();
    	}
    	
		Intent intent = new Intent(getApplicationContext(), CinemaDetailsActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);	
		finish();
    }

	@Override
	public void onNetworkAvailable() {
		
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragmentMain = fragmentManager.findFragmentByTag("main");
        
		if (fragmentMain != null){
			try {
				Method sMethod = fragmentMain.getClass().getMethod("onNetworkAvailable");
				sMethod.invoke(fragmentMain);
			} catch (Exception e) {
			}
		}		
	}

	@Override
	public void onNetworkUnavailable() {
		
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragmentMain = fragmentManager.findFragmentByTag("main");
        
		if (fragmentMain != null){
			try {
				Method sMethod = fragmentMain.getClass().getMethod("onNetworkUnavailable");
				sMethod.invoke(fragmentMain);
			} catch (Exception e) {
			}
		}				
		
	}
			
	public boolean hasConnection(){
		// With no receiver a connection is assumed, so cancelBooking still tries to reach the
		// server.
		return (connectivityReceiver == null) ? true : connectivityReceiver.hasConnection();		
	}	

	
    /**
     * Cinema first, then movie and time; each part checks its own views, so a screen may leave any
     * of them out of its layout.
     */
    public void initHeader(){		
    	
    	initCinemaHeader();
    	initMovieHeader();
    	initTimeHeader();

    }
    
    /**
     * With no movie the stored name is cleared; otherwise, when the heading view exists, it fills
     * the upper-cased name, restriction and reason and starts the heading carousel.
     */
    public void initMovieHeader(){
    	if (SkApplication.movieId == 0){
    		SkApplication.movieName = "";
    	} else if (!SkApplication.movieName.trim().equals("") || SkApplication.movieId == 0){
	    	TextView textMovieDetailName = (TextView) findViewById(R.id.textMovieDetailName);
	    	if (textMovieDetailName != null){
	    		textMovieDetailName.setText(SkApplication.movieName.toUpperCase());

	    		TextView textMovieRestriction = (TextView) findViewById(R.id.textMovieRestriction);
	    		TextView textMovieRestrictionReason = (TextView) findViewById(R.id.textMovieRestrictionReason);

	    		if (textMovieRestriction != null ){			
	    			textMovieRestriction.setText(SkApplication.movieRestriction);
	    		}

	    		if (textMovieRestrictionReason != null ){			
	    			textMovieRestrictionReason.setText(SkApplication.movieRestrictionReason);
	    		}

	    		// Scroller Scroll Handler
	    		HorizontalScrollView scrollMovieHeading = (HorizontalScrollView) findViewById(R.id.scrollMovieHeading);

	    		if (scrollMovieHeading != null){ 	    		
	    			// The carousel ticks every 40 ms, or every 80 ms on the web seating screen,
	    			// for up to 10,000,000 ms, about 2.8 hours.
	    			int timeOut = 40;
	    			if (getLocalClassName().equals("SeatingWebActivity")){
	    				timeOut = timeOut * 2;
	    			}
	    			headingCarousel = new MovieHeadingTimer(10000000, timeOut, this);
	    			headingCarousel.start();

	    			scrollMovieHeading.setOnTouchListener(new View.OnTouchListener() {
	    				public boolean onTouch(View v, MotionEvent event) {
	    					// Any touch stops the carousel until the next resume; returning false
	    					// lets the scroll view still handle the touch.
	    					headingCarousel.cancel();
	    					return false;
	    				}
	    			});
	    		}    		
	    	}
    	}    	
    }
    
    public void initTimeHeader(){
    	
		// checkTime runs first because it may reset the time filter depending on the calling
		// screen; outside a booking an id of 0 then clears the name, and an empty name is shown as
		// the Anytime string.
		checkTime();
    	
    	if (isBooking() == false && SkApplication.timeId == 0){
    		SkApplication.timeName = "";
    	}
    	
		TextView textFilterTime = (TextView) findViewById(R.id.textFilterTime);
		if (textFilterTime != null){
			if (SkApplication.timeName != null && !SkApplication.timeName.equals("")){
				textFilterTime.setText(SkApplication.timeName);
			} else {
				textFilterTime.setText(getString(R.string.filterAnytime));
			}
		} 
    	
    	
    }
    
    public void initCinemaHeader(){
    	// Runs only when both cinema text views exist. A name equal to the coming-soon placeholder
    	// literal is blanked outside coming-soon mode; a non-empty name goes through setCinemaText
    	// and an empty one shows All Cinemas.
    	TextView textFilterCinema = (TextView) findViewById(R.id.textFilterCinema);
    	TextView textFilterCinemaType = (TextView) findViewById(R.id.textFilterCinemaType);
    	
    	if(textFilterCinema != null && textFilterCinemaType != null){
    		
    		if (SkApplication.cinemaName.equals("Comin soon") && SkApplication.isComingSoon == false){
    			SkApplication.cinemaName = "";
    		}
    		
    		if(!SkApplication.cinemaName.equals("")){
    			setCinemaText();
    		}else {
    			textFilterCinemaType.setText("");
    			textFilterCinema.setText(getString(R.string.filterAllCinemas));
    		}
    		
    		TextView textFilterGenre = (TextView) findViewById(R.id.textFilterGenre);

    		// A non-blank genre is shown upper-cased, followed by AT when a cinema is chosen:
    		// genre drama with cinema id 7 reads DRAMA AT.
    		if (textFilterGenre != null && !SkApplication.genreName.trim().equals("")) {    		
    			if (SkApplication.cinemaId != 0){
        			textFilterGenre.setText(SkApplication.genreName.toUpperCase() + " AT");
    			} else {
        			textFilterGenre.setText(SkApplication.genreName.toUpperCase());
    			}
    		}
    		
    	}    	
    }
    
    
    /**
     * Listeners are rebuilt from scratch on each call, which is why opening an overlay must rewire
     * its button afterwards.
     */
    public void initButtons(){
    	initMovieButtons();
    	initCinemaButtons();
    	initTimeButtons();
    	initFooterButtons();    

    }

    public void initMessages(){
    	// Clears hasNewMessages so the prompt shows once, then builds the text from the
    	// newMessageCount string: exactly "1" gives message, anything else gives messages, so 3
    	// reads You have 3 new messages. View them now?
    	SkApplication.hasNewMessages = false;
    	String message = "You have " + SkApplication.newMessageCount + " new message";
    	if (SkApplication.newMessageCount.equals("1") == false){
    		message = message + "s";
    	}
    	message = message + ". View them now?";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
               .setCancelable(false)
               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       showMessages();
                   }
               })
               .setNegativeButton("No", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        alertDialog = builder.create();
        alertDialog.show();
    }
    
    
    public void initMovieButtons(){
    	// Tapping the movie name goes to the movie list, or during a booking step asks first
    	// through dialog 9.
    	TextView textMovieDetailName = (TextView) this.findViewById(R.id.textMovieDetailName);
    	if (textMovieDetailName != null){
    		textMovieDetailName.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (isBooking()) {
						showDialog(9);
					} else {
						showMovieList();	
					}
				}
			});
    	}
		 
    }
    
    public void initTimeButtons(){
    	// The listener is cleared first, dropping any closing listener left by showTimeFilter.
    	// Coming-soon mode hides the button (INVISIBLE keeps its space); otherwise a tap opens the
    	// time filter. The arrow is reset to its unselected drawable.
    	LinearLayout btnTimeLayout = (LinearLayout) this.findViewById(R.id.layoutFilterTime);
    	if (btnTimeLayout != null){
    		btnTimeLayout.setOnClickListener(null);
    		
    		if (SkApplication.isComingSoon){
    			btnTimeLayout.setVisibility(LinearLayout.INVISIBLE);
    		} else {
    			btnTimeLayout.setVisibility(LinearLayout.VISIBLE);
    			
		    	btnTimeLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showTimeFilter();
					}
				});	
    		}
    		
	    	ImageView arrow = (ImageView) findViewById(R.id.imageFilterTime);
		    Drawable d;
	   		
	   		if (SkApplication.isCommercial && SkApplication.type != 3){
	   			d = getResources().getDrawable(R.drawable.filter_arrow);
	   		} else {
	   			d = getResources().getDrawable(R.drawable.n_filter_arrow);
	   		}
	   		
	   		arrow.setImageDrawable(d);
    	}

    }
    
	public void initCinemaButtons() {
		// In coming-soon mode without both a movie and a cinema the button is disabled, labelled
		// Coming Soon and its arrow hidden. Otherwise setCinemaText refreshes the label and a tap
		// opens cinemas for the current movie away from the movie list, the closest cinema when
		// one is chosen, or the area filter.
		LinearLayout btnAreaFilter = (LinearLayout) findViewById(R.id.layoutFilterArea);
		if (btnAreaFilter != null){
			
			btnAreaFilter.setOnClickListener(null);
			btnAreaFilter.setClickable(true);
			
			ImageView imageFilterCinema = (ImageView) this.findViewById(R.id.imageFilterCinema);

			if (SkApplication.isComingSoon && (SkApplication.movieId == 0 || SkApplication.cinemaId == 0)) {

				TextView textFilterCinema = (TextView) findViewById(R.id.textFilterCinema);

				btnAreaFilter.setClickable(false);
				textFilterCinema.setText("Coming Soon");
				imageFilterCinema.setVisibility(View.INVISIBLE);

			} else {

				setCinemaText();

				btnAreaFilter.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if ( (SkApplication.movieId != 0) && (BaseActivity.this.currentActivityName != SkApplication.F_CLASS_MOVIE_LIST) ) {
							showCinemasForMovie();
						} else {								
							if (SkApplication.cinemaId != 0) {
								showClosestCinema();
							} else {
								showAreaFilter();
							}
						}
					}
				});

				imageFilterCinema.setVisibility(View.VISIBLE);

			}

		}
	}
    
    public void initFooterButtons(){
    	
    	// layoutBottomMore is used without a null check, so every layout wrapped by setContentView
    	// must include the footer.
    	LinearLayout layoutBottomMore = (LinearLayout) this.findViewById(R.id.layoutBottomMore);
    	layoutBottomMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMoreTemporaryDialog();			
			}
		});	    
    	
    	TextView textFilterType = (TextView) this.findViewById(R.id.textFilterType);
    	if (textFilterType != null){
    		if (SkApplication.isComingSoon){
    			textFilterType.setText("COMING SOON");
    		} else {
    			textFilterType.setText("NOW SHOWING");
    		}		    		
    	}
		
    	LinearLayout btnTypeFilter = (LinearLayout) this.findViewById(R.id.layoutFilterType);
    	if (btnTypeFilter != null){
	    	btnTypeFilter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					// On cinema details the type filter stays closed until a cinema id of 1 or
					// more is set; during a booking the user is warned first that changing it
					// cancels the booking.
					if(getLocalClassName().equals("CinemaDetailsActivity") == false || SkApplication.cinemaId >= 1){
						if (isBooking()){
					        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
					        builder.setMessage("Please note changing one of these options will cancel your booking")
					               .setCancelable(false)
					               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					                   public void onClick(DialogInterface dialog, int id) {
					            		   showTypeFilter();
					                   }
					               })
					               .setNegativeButton("No", new DialogInterface.OnClickListener() {
					                   public void onClick(DialogInterface dialog, int id) {
					                        dialog.cancel();
					                   }
					               });
					        alertDialog = builder.create();
					        alertDialog.show();
						} else {
							showTypeFilter();
						}
					}
				}
			});
    	}
    	
    }
       
    /**
     * Applies the mode colours to each shared element present in the layout. Movie detail and
     * performances keep their own background; other screens get the blue or green background
     * colour and a half-transparent logo (alpha 128 of 255). Cinema, time and footer parts are
     * restyled last, which also resets their arrows.
     */
    public void initStyle(){    	
    	ImageButton btnSearch = (ImageButton) findViewById(R.id.btnSearch);
    	if (btnSearch != null){
    		if (SkApplication.isCommercial && SkApplication.type != 3){
    			btnSearch.setImageResource(R.drawable.btn_search_up);
    		} else {
    			btnSearch.setImageResource(R.drawable.n_btn_search_up);
    		}
    	}
    	
    	if (getLocalClassName().equals(SkApplication.F_CLASS_MOVIE_DETAIL) || 
    		getLocalClassName().equals(SkApplication.F_CLASS_PERFORMANCES)){
    		
    	} else {
    		ViewGroup layoutBackground = (ViewGroup) findViewById(R.id.fragmentArea);
        	ImageView imageBackgroundLogo = (ImageView) findViewById(R.id.imageBackgroundLogo);
    		
        	int backgroundColor;
        	int backgroundResourceId;
        	
    		if (SkApplication.isCommercial && SkApplication.type != 3){
	    		backgroundColor = SkApplication.getColor("backgroundBlue");
	    		backgroundResourceId = R.drawable.bkg_logo;
        	} else {
	    		backgroundColor = SkApplication.getColor("backgroundGreen");
	    		backgroundResourceId = R.drawable.n_bkg_logo;
        	} 
    		
    		if (layoutBackground != null){
    			layoutBackground.setBackgroundColor(backgroundColor);
    		}
    		
    		if (imageBackgroundLogo != null){
    			SkApplication.setBackgroundLogo(backgroundResourceId, imageBackgroundLogo);
    			imageBackgroundLogo.setAlpha(128);
    		}
    		
    	}
    	
    	
    	LinearLayout layoutMovieFilter = (LinearLayout) findViewById(R.id.layoutMovieFilter);
    	if (layoutMovieFilter != null){
			if (SkApplication.isCommercial && SkApplication.type != 3){
	    		layoutMovieFilter.setBackgroundResource(R.drawable.bkg_topbar2);    			
    		} else {
	    		layoutMovieFilter.setBackgroundResource(R.drawable.n_bkg_topbar2);
    		}
    	}
    	
    	ImageView imageFilterArrow = (ImageView) findViewById(R.id.imageFilterArrow);
    	if (imageFilterArrow != null){
			if (SkApplication.isCommercial && SkApplication.type != 3){
	    		imageFilterArrow.setImageResource(R.drawable.bkg_topbar2_arrow);    			
    		} else {
    			imageFilterArrow.setImageResource(R.drawable.n_bkg_topbar2_arrow);    			
    		}
    	}
    	
    	LinearLayout layoutMovieHeading = (LinearLayout) findViewById(R.id.layoutMovieHeading);
    	if (layoutMovieHeading != null){
    		if (SkApplication.isCommercial && SkApplication.type != 3){
    			layoutMovieHeading.setBackgroundResource(R.drawable.bkg_topbar1);    			
    		} else {
    			layoutMovieHeading.setBackgroundResource(R.drawable.n_bkg_topbar1);    			
    		}
    	}
    	
    	LinearLayout layoutMovieTimer = (LinearLayout) findViewById(R.id.layoutMovieTimer);
    	if (layoutMovieTimer != null){
    		// The time-remaining bar changes only for the non-commercial look; the commercial look
    		// keeps the layout's own background.
    		if (!SkApplication.isCommercial || SkApplication.type == 3){
    			layoutMovieTimer.setBackgroundResource(R.drawable.n_bkg_time_remaining);
    		}
    	}  
    	
    	// A false filter_genre_visibile resource hides the genre text; a true one leaves its
    	// visibility untouched.
    	boolean genreVisible = getResources().getBoolean(R.bool.filter_genre_visibile);
    	
    	if (!genreVisible){
        	TextView textFilterGenre = (TextView) findViewById(R.id.textFilterGenre);
        	if (textFilterGenre != null){
        		textFilterGenre.setVisibility(LinearLayout.GONE);
        	}
    	}

		initCinemaStyle();
		initTimeStyle();
		initFooterStyle();

		if (SkApplication.isTablet){
			initTabletStyle();
		}
		
    }
    
    /**
     * Hook for tablet-only styling, called at the end of initStyle; it is empty here.
     */
    public void initTabletStyle(){

    }
   
	public void initCinemaStyle(){
    	TextView textFilterCinema = (TextView) findViewById(R.id.textFilterCinema);
    	if (textFilterCinema != null){
    		if (SkApplication.isCommercial && SkApplication.type != 3){
    			textFilterCinema.setTextAppearance(this, R.style.MediumHoverText);    			
    		} else {
    			textFilterCinema.setTextAppearance(this, R.style.NMediumHoverText);
    		}
    	}
    	
    	ImageView imageFilterCinema = (ImageView) findViewById(R.id.imageFilterCinema);
    	if (imageFilterCinema != null){
    		if (SkApplication.isCommercial && SkApplication.type != 3){
    			imageFilterCinema.setImageResource(R.drawable.filter_arrow);
    		} else {
    			imageFilterCinema.setImageResource(R.drawable.n_filter_arrow);
    		}
    	}
	}
	
	public void initTimeStyle(){

    	TextView textFilterTime = (TextView) findViewById(R.id.textFilterTime);
    	if (textFilterTime != null){
    		if (SkApplication.isCommercial && SkApplication.type != 3){
    			textFilterTime.setTextAppearance(this, R.style.MediumHoverText);
    		} else {
    			textFilterTime.setTextAppearance(this, R.style.NMediumHoverText);
    		}
    	}
    	
    	ImageView imageFilterTime = (ImageView) findViewById(R.id.imageFilterTime);
    	if (imageFilterTime != null){
    		if (SkApplication.isCommercial && SkApplication.type != 3){
    			imageFilterTime.setImageResource(R.drawable.filter_arrow);    			
    		} else {
    			imageFilterTime.setImageResource(R.drawable.n_filter_arrow);    			
    		}
    	}
		
	}
	
	public void initFooterStyle(){
    	ImageView imageFilterTypeArrow = (ImageView) findViewById(R.id.imageFilterTypeArrow);
    	if (imageFilterTypeArrow != null){
    		if (SkApplication.isCommercial && SkApplication.type != 3){
    			imageFilterTypeArrow.setImageResource(R.drawable.footer_arrow);    			
    		} else {
    			imageFilterTypeArrow.setImageResource(R.drawable.n_footer_arrow);
    		}
    	}
    	
    	// The logo depends on isCommercial alone, not on the type 3 rule, and on tablet or phone
    	// for its size.
    	ImageView imageSkLogo = (ImageView) findViewById(R.id.imageSkLogo);
    	if (imageSkLogo != null){
    		if (SkApplication.isCommercial){
    			if (SkApplication.isTablet){
    				imageSkLogo.setImageResource(R.drawable.sk_small);
    			} else {
    				imageSkLogo.setImageResource(R.drawable.sk_smaller);
    			}
    		} else {
    			if (SkApplication.isTablet){
    				imageSkLogo.setImageResource(R.drawable.sk_nouveau_small);
    			} else {
    				imageSkLogo.setImageResource(R.drawable.sk_nouveau_smaller);
    			}
    		}
    	}
    	
		
    	TextView textFilterType = (TextView) findViewById(R.id.textFilterType);
    	RelativeLayout layoutBottomBar = (RelativeLayout) findViewById(R.id.layoutBottomBar);
    	if (layoutBottomBar != null && textFilterType != null){
			if (SkApplication.isCommercial && SkApplication.type != 3){
				layoutBottomBar.setBackgroundResource(R.drawable.bkg_footer);
            	textFilterType.setTextAppearance(this, R.style.MediumHoverText);
        	} else {
        		layoutBottomBar.setBackgroundResource(R.drawable.n_bkg_footer);
            	textFilterType.setTextAppearance(this, R.style.NMediumHoverText);
        	} 
    	}	
		
	}
    
    /**
     * Sums left offsets up the parent chain until the parent is the root view. Example: a view at
     * left 10 inside a layout at left 30 whose parent is the root returns 40; each parent is cast
     * to View, so the view must be attached.
     */
    public int getRelativeLeft(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }
     
    /**
     * The view's own right edge plus the parents' accumulated left offset: right 60 in that same
     * layout at left 30 gives 90.
     */
    public int getRelativeRight(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getRight();
        else
            return myView.getRight() + getRelativeLeft((View) myView.getParent());
    }
     
    /**
     * Vertical counterpart of getRelativeLeft, summing top offsets.
     */
    public int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }
     
    /**
     * The view's own bottom edge plus the parents' accumulated top offset, mirroring
     * getRelativeRight.
     */
    public int getRelativeBottom(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getBottom();
        else
            return myView.getBottom() + getRelativeTop((View) myView.getParent());
    }
    
    public void blinkView(int id) {
		// A fade-out that repeats twice after its first run, three plays in all, attached to the
		// view when it is found.
		Animation blink = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		blink.setRepeatCount(2);
		
		View view = findViewById(id);
		if (view != null){
			view.setAnimation(blink);
		}
    }
    
    /*
     * Reads the current value of a form view as a string
     */
    public String getStringFromView(int resId){
    	return getStringFromView(findViewById(resId));
    }
    
    /**
     * Reads a form value as text by view type. Order matters because EditText and CheckBox are
     * both TextViews; unsupported types, no selection or any exception give null.
     */
    public String getStringFromView(View view){
    	
        if (view == null){
    		return null;
    	}

    	try {
	        if ( view instanceof EditText ){
	
    		       	EditText editText = (EditText) view;
	    		    // The EditText's enabled state is restored after reading, whatever it was.
	    		    boolean isEnabled = editText.isEnabled();
	    		    editText.setEnabled(true);
	    		    
	    		    String s = editText.getText().toString();
	    		    editText.setEnabled(isEnabled);
	    		    return s;	
	    			    
	        } else if ( view instanceof TextView && !(view instanceof CheckBox) ){

	        	TextView textView = (TextView) view;
	        	return textView.getText().toString();
	        	
	        } else if ( view instanceof RadioGroup) {
	        	
	        	RadioGroup radioGroup = (RadioGroup) view;
	        	// A RadioGroup gives the checked button's tag, so each button needs a String tag;
	        	// no checked button gives null.
	        	int selectedId = radioGroup.getCheckedRadioButtonId();
	        	if (selectedId == View.NO_ID){
	        		return null;
	        	}
	        	
	        	RadioButton rbSelect = (RadioButton) radioGroup.findViewById(selectedId);
	        	if ( rbSelect != null ){ 
	        		return (String) rbSelect.getTag();
	        	}
	        	
	        } else if ( view instanceof CheckBox ) {
	
	        	CheckBox checkBox = (CheckBox) view;
	        	// Checkboxes map to the strings 1 or 0.
	        	return (checkBox.isChecked()) ? "1" : "0";
	        	
	        } else if ( view instanceof Spinner ) {
	        	
	        	Spinner spinner = (Spinner) view;
	        	if (spinner.getSelectedItem() != null){
		        	// A Spinner gives its selected item id as decimal text, not the item's label.
		        	return Long.toString(spinner.getSelectedItemId());
	        	}
	        	
	        } else if ( view instanceof DatePicker ) {
	        	
	        	DatePicker datePicker = (DatePicker) view;
	        	// DatePicker months are zero-based, so one is added, and month and day are
	        	// zero-padded: month index 2 and day 5 give YYYY-03-05.
	        	return datePicker.getYear() + "-" + (datePicker.getMonth() + 1 < 10 ? "0" : "") + (datePicker.getMonth() + 1) + "-" + (datePicker.getDayOfMonth() < 10 ? "0" : "") + datePicker.getDayOfMonth();  
	        }

	        
    	} catch (Exception e) {
    	}    	
        
		return null;
		
    }
    
    /**
     * Integer counterpart covering CheckBox (1 or 0) and Spinner (selected id); any other view, a
     * null view or a spinner with no selection gives -1.
     */
    public int getIntFromView(View view){
    	int i = -1;
    	
    	if (view != null){
	        if ( view instanceof CheckBox ) {
	        	
	        	try {
		        	CheckBox checkBox = (CheckBox) view;
		        	i = (checkBox.isChecked()) ? 1 : 0;
	        	
	        	} catch (Exception e) {
	        		i = -1;
	        	}
	        	
	        } else if ( view instanceof Spinner ) {
	        	
	        	Spinner spinner = (Spinner) view;
	        	if (spinner.getSelectedItem() != null){
		        	try {
		        		// The long id is narrowed with a plain cast, so ids outside int range wrap
		        		// rather than throw.
		        		i = (int) spinner.getSelectedItemId();
		        	} catch (Exception e) {
		        		i = -1;
		        	}
	        	}
	        	
	        } 
    	}
    	
    	return i;
    }
    
    /**
     * On Yes it cancels the booking, applies the cinema extras from the given Intent, clears the
     * booking session id and reloads performances; No changes nothing.
     */
    public void backToPerformances(Intent data){
    	
        tmpData = data;
 
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to cancel your booking?")
               .setCancelable(false)
               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   
                       	cancelBooking();
                       	setCinemaFromIntent(tmpData);
	
           				SkApplication.bapiSessionId = "";
           				showPerformance();  
           				
                   }
               })
               .setNegativeButton("No", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        alertDialog = builder.create();
        alertDialog.show();   			   	
    }
    
    /**
     * Reads the callingActivity extra that this class's startActivity adds and removes it, so it
     * applies once per Intent. Arriving at the movie list from anywhere but movie detail, or at
     * movie detail from anywhere but the movie list or performances, resets the time filter.
     */
    public void checkTime() {
    	
    	String comingFrom = getIntent().getStringExtra("callingActivity");
		
    	if (comingFrom != null){
    		
    		getIntent().removeExtra("callingActivity");
        	
    		String goingTo = getLocalClassName();
    		
    		
    		if (goingTo.equals("MovieListActivity") && !comingFrom.equals("MovieDetailActivity")) {
    			resetTime();
    		}
    		
    		if (goingTo.equals("MovieDetailActivity") && !comingFrom.equals("MovieListActivity") && !comingFrom.equals("PerformanceActivity")) {
    			resetTime();
    		}
    		
    	}
    	
    }
    
    public void resetTime(){
		SkApplication.timeId = 0;
		SkApplication.timeName = "";    		
    }
    
    @SuppressWarnings("deprecation")
	public void setCinemaText(){
    	TextView textFilterCinema = (TextView) findViewById(R.id.textFilterCinema);
    	TextView textFilterCinemaType = (TextView) findViewById(R.id.textFilterCinemaType);
    	
    	if(textFilterCinema != null && textFilterCinemaType != null){

    		String newText = SkApplication.cinemaName;

    		
	    	if (SkApplication.cinemaId == 0 || newText.equals("")){
	    		newText = "Select Cinema";
	    		SkApplication.cinemaName = "";
	    	}
	    	
	    	if(SkApplication.typeName.equals("") == false && SkApplication.type == 3){
	    		newText = SkApplication.cinemaName + " (" + SkApplication.typeName.toUpperCase() + ")";
	    		Spannable span = new SpannableString(newText);
	    		span.setSpan(new RelativeSizeSpan(0.6f), SkApplication.cinemaName.length() + 1, newText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    		span.setSpan(new ForegroundColorSpan(0x80808080), SkApplication.cinemaName.length() + 1, newText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    		textFilterCinema.setText(span);
	    	}else{
	    		textFilterCinema.setText(newText);
	    	}
    		
    	}
    }
    
    /**
     * Same as setCinemaText but searches inside the given view, keeps the type name's case and
     * marks the text view selected, which is what lets a marquee-ellipsized TextView scroll.
     */
    public void setCinemaText(View v){
    	TextView textFilterCinema = (TextView) v.findViewById(R.id.textFilterCinema);
    	TextView textFilterCinemaType = (TextView) v.findViewById(R.id.textFilterCinemaType);
    	
    	if(textFilterCinema != null && textFilterCinemaType != null){

    		String newText = SkApplication.cinemaName;

    		
	    	if (SkApplication.cinemaId == 0 || newText.equals("")){
	    		newText = "Select Cinema";
	    		SkApplication.cinemaName = "";
	    	}
	    	
	    	if(SkApplication.typeName.equals("") == false && SkApplication.type == 3){
	    		newText = SkApplication.cinemaName + " (" + SkApplication.typeName + ")";
	    		Spannable span = new SpannableString(newText);
	    		span.setSpan(new RelativeSizeSpan(0.6f), SkApplication.cinemaName.length() + 1, newText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    		span.setSpan(new ForegroundColorSpan(0x80808080), SkApplication.cinemaName.length() + 1, newText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    		textFilterCinema.setText(span);
	    	}else{
	    		textFilterCinema.setText(newText);
	    	}
	    	
	    	textFilterCinema.setSelected(true);
    		
    	}
    }
    
    /**
     * Stores the given label as the time filter name, turning null into an empty string, but shows
     * the raw text; the time text view must exist.
     */
    public void setTimeButtonText(String text){
    	SkApplication.timeName = text;
    	
       	if (SkApplication.timeName == null){
    		SkApplication.timeName = ""; 
    	}
    	
    	TextView textFilterTime = (TextView) findViewById(R.id.textFilterTime);
    	textFilterTime.setText(text);
    }
    
    @Override
    public void startActivity(Intent intent){
    	intent.putExtra("callingActivity", getLocalClassName());
    	super.startActivity(intent);
    }

	/**
	 * Logs the current cinema and both saved slots at error, debug and info levels so each group
	 * stands apart in the log.
	 */
	public void debugCinema(){
				
		Log.e(TAG, "# ==== CURRENT");
		Log.e(TAG, "# int cinemaId = " + SkApplication.cinemaId + ";" );
		Log.e(TAG, "# String cinemaName = \"" + SkApplication.cinemaName + "\";" );
		Log.e(TAG, "# int cinemaUid = " + SkApplication.cinemaUid + ";");
		Log.e(TAG, "# int regionId = " + SkApplication.regionId + ";");
		Log.e(TAG, "# String regionName = \"" + SkApplication.regionName + "\";");
		Log.e(TAG, "# int type = " + SkApplication.type + ";");
		Log.e(TAG, "# String typeName = \"" + SkApplication.typeName + "\";");
	
		Log.d(TAG, "# ==== COMMERCIAL");
		Log.d(TAG, "# int cinemaId = " + SkApplication.oldCommercialCinemaId + ";" );
		Log.d(TAG, "# String cinemaName = \"" + SkApplication.oldCommercialCinemaName + "\";" );
		Log.d(TAG, "# int cinemaUid = " + SkApplication.oldCommercialCinemaUid + ";");
		Log.d(TAG, "# int regionId = " + SkApplication.oldCommercialRegionId + ";");
		Log.d(TAG, "# String regionName = \"" + SkApplication.oldCommercialRegionName + "\";");
		Log.d(TAG, "# int type = " + SkApplication.oldCommercialType + ";");
		Log.d(TAG, "# String typeName = \"" + SkApplication.oldCommercialTypeName + "\";");
		
		Log.i(TAG, "# ==== NOUVEAU");
		Log.i(TAG, "# int cinemaId = " + SkApplication.oldNouveauCinemaId + ";" );
		Log.i(TAG, "# String cinemaName = \"" + SkApplication.oldNouveauCinemaName + "\";" );
		Log.i(TAG, "# int cinemaUid = " + SkApplication.oldNouveauCinemaUid + ";");
		Log.i(TAG, "# int regionId = " + SkApplication.oldNouveauRegionId + ";");
		Log.i(TAG, "# String regionName = \"" + SkApplication.oldNouveauRegionName + "\";");
		Log.i(TAG, "# int type = " + SkApplication.oldNouveauType + ";");
		Log.i(TAG, "# String typeName = \"" + SkApplication.oldNouveauTypeName + "\";");
		
		
	}
	
	/**
	 * Called from onActivityResult before the mode flags change, so SkApplication.isCommercial and
	 * isComingSoon still hold the old mode while this runs.
	 */
	public void setTypeFilterCinema(boolean newCommercial, boolean newComingSoon){
		
		// Two saved cinema slots, commercial and nouveau, are swapped as the mode changes. The
		// current cinema is saved into the slot being left (not when leaving coming soon, which
		// has cleared it) and loaded from the slot being entered.
		boolean oldIsCommercial = SkApplication.isCommercial;   	
		boolean isComingSoon = SkApplication.isComingSoon;   		
		
		// Entering commercial: coming from nouveau, the nouveau cinema is saved, then the
		// commercial slot is loaded, or the nouveau one again when the commercial slot is still
		// empty (id 0).
		if (newCommercial == true && newComingSoon == false){
			
			if (oldIsCommercial == false){
				if (!isComingSoon) saveNouveauCinema();

				if (SkApplication.oldCommercialCinemaId == 0){
					loadNouveauCinema();
				} else {
					loadCommercialCinema();
				}
				
			} else {
				loadCommercialCinema();
			}
			
		} else if (newCommercial == true && newComingSoon == true){
			
			// Entering commercial coming soon: after the slot bookkeeping, cinemaId and type are
			// zeroed at the end while the name and region are left as they are.
			if (oldIsCommercial == false){
				if (!isComingSoon) saveNouveauCinema();
				
				if (SkApplication.oldCommercialCinemaId == 0){
					// The current cinema is copied into the commercial slot so the next commercial
					// switch has a cinema to load.
					saveCommercialCinema();
					// If the current cinema is empty but a nouveau cinema is saved, that one is
					// loaded; its id and type are still zeroed below.
					if (SkApplication.cinemaId == 0 && SkApplication.oldNouveauCinemaId != 0){
						loadNouveauCinema();
					}
				} 

			} else {
				saveCommercialCinema();	
			}
			
			SkApplication.cinemaId = 0;
			SkApplication.type = 0;
	
		} else if (newCommercial == false && newComingSoon == false){
			
			// Entering nouveau from commercial: with no saved nouveau cinema, a current cinema not
			// of type 3 is swapped for the first type 3 cinema in its region and saved as the
			// nouveau slot. Example: cinema 12 in region 4 becomes the first type 3 cinema of
			// region 4, or nothing when none exists.
			if (oldIsCommercial == true){
				if (!isComingSoon) saveCommercialCinema();
				
				
				if (SkApplication.oldNouveauCinemaId == 0){
					if (SkApplication.type != 3){
						switchToClosestNouveauCinema();
					}
					saveNouveauCinema();
				} else {
					loadNouveauCinema();
				}

			} else {
				loadNouveauCinema();
			}

		} else if (newCommercial == false && newComingSoon == true){
			
			// Entering nouveau coming soon mirrors the commercial case, except the region lookup
			// runs whatever the current type is, and the id and type are zeroed at the end.
			if (oldIsCommercial == true){
				if (!isComingSoon) saveCommercialCinema();
				
				if (SkApplication.oldNouveauCinemaId == 0){		
					switchToClosestNouveauCinema();
					saveNouveauCinema();
				} else {
					loadNouveauCinema();
				}

			} else {
				saveNouveauCinema();	
			}
			
			SkApplication.cinemaId = 0;
			SkApplication.type = 0;

		}

	}
	
	/**
	 * The four save and load methods copy the same six fields (cinema id and name, region id and
	 * name, type and type name) between the current selection and a slot; genre and time are not
	 * part of a slot.
	 */
	public void saveCommercialCinema(){
		Log.v(TAG, "### saveCommercialCinema");
		SkApplication.oldCommercialCinemaId = SkApplication.cinemaId;
		SkApplication.oldCommercialCinemaName = SkApplication.cinemaName;
		SkApplication.oldCommercialRegionId = SkApplication.regionId;
		SkApplication.oldCommercialRegionName = SkApplication.regionName;
		SkApplication.oldCommercialType = SkApplication.type;
		SkApplication.oldCommercialTypeName = SkApplication.typeName;
	}
	
	public void saveNouveauCinema(){
		Log.v(TAG, "### saveNouveauCinema");
		SkApplication.oldNouveauCinemaId = SkApplication.cinemaId;
		SkApplication.oldNouveauCinemaName = SkApplication.cinemaName;
		SkApplication.oldNouveauRegionId = SkApplication.regionId;
		SkApplication.oldNouveauRegionName = SkApplication.regionName;
		SkApplication.oldNouveauType = SkApplication.type;
		SkApplication.oldNouveauTypeName = SkApplication.typeName;
	}
	
	public void loadCommercialCinema(){
		Log.v(TAG, "### loadCommercialCinema");
		SkApplication.cinemaId = SkApplication.oldCommercialCinemaId;
		SkApplication.cinemaName = SkApplication.oldCommercialCinemaName;
		SkApplication.regionId = SkApplication.oldCommercialRegionId;
		SkApplication.regionName = SkApplication.oldCommercialRegionName;
		SkApplication.type = SkApplication.oldCommercialType;
		SkApplication.typeName = SkApplication.oldCommercialTypeName;
	}
	
	public void loadNouveauCinema(){
		Log.v(TAG, "### loadNouveauCinema");
		SkApplication.cinemaId = SkApplication.oldNouveauCinemaId;
		SkApplication.cinemaName = SkApplication.oldNouveauCinemaName;
		SkApplication.regionId = SkApplication.oldNouveauRegionId;
		SkApplication.regionName = SkApplication.oldNouveauRegionName;
		SkApplication.type = SkApplication.oldNouveauType;
		SkApplication.typeName = SkApplication.oldNouveauTypeName;
	}
	
	/**
	 * Clears cinema, region, type, genre and time; the name becomes Select Cinema, and
	 * setCinemaText also treats id 0 as no selection.
	 */
	public void resetCinema(){
			   		
		SkApplication.cinemaId = 0;
		SkApplication.cinemaName = "Select Cinema";
		SkApplication.regionId = 0;
		SkApplication.regionName = ""; 
		
		SkApplication.type = 0;
		SkApplication.typeName = ""; 

		SkApplication.genreId = 0;
		SkApplication.genreName = "";
			
		SkApplication.timeId = 0;
		SkApplication.timeName = "";
				
	}
	
	/**
	 * Picks the first cinema of type 3 by name within the current regionId, without regard to
	 * location, and loads it with genre and time cleared; with no match everything is reset
	 * through resetCinema.
	 */
	public void switchToClosestNouveauCinema(){
		
		String query =  "SELECT cinemas.*, regions.name AS region_name " + 
						"FROM cinemas " +
						"INNER JOIN regions " +
						"ON cinemas.region_id = regions._id " +
		                "WHERE region_id = " + SkApplication.regionId + " " +
		                "AND type = 3 " +
		                "ORDER BY name " +
		                "LIMIT 1";      	
      	
      	MovieDbAdapter sqlCinemas = new MovieDbAdapter(this.getBaseContext());
      	Cursor cursor = sqlCinemas.rawQuery(query, null);
      	
      	if  (cursor.moveToFirst()){
      		
      		SkApplication.cinemaId = cursor.getInt(cursor.getColumnIndex("_id"));
    		SkApplication.cinemaName = cursor.getString(cursor.getColumnIndex("name"));
    		
    		SkApplication.regionId = cursor.getInt(cursor.getColumnIndex("region_id"));
    		SkApplication.regionName = cursor.getString(cursor.getColumnIndex("region_name"));	
    		
    		SkApplication.type = cursor.getInt(cursor.getColumnIndex("type"));
    		SkApplication.typeName = cursor.getString(cursor.getColumnIndex("type_name")); 
    		
    		SkApplication.genreId = 0;
    		SkApplication.genreName = "";
    		
    		SkApplication.timeId = 0;
    		SkApplication.timeName = "";
      		
      	} else {
      		resetCinema();
      	}
		
		
		
	}
	
   /**
    * Opens the calendar's event editor prefilled with the movie, cinema and description. Start and
    * end are the same instant, parsed from performanceAltDate and performanceShowTime; if parsing
    * fails nothing is launched.
    */
   public void add_to_calendar(String description) {
       String title = SkApplication.movieName;
       String location = SkApplication.cinemaName;
       long beginTime = 0;
       long endTime = 0;
       Boolean worked = true;
       try {
           Date myDate = ConvertToDate(SkApplication.performanceAltDate + " " + SkApplication.performanceShowTime);
           if (myDate != null) {
               beginTime = myDate.getTime();
               endTime = beginTime;
           } else {
               worked = false;
           }
       } catch (ParseException e1) {
           worked = false;
       }
       if (worked) {
           Intent intent = new Intent();
           intent.setType("vnd.android.cursor.item/event");
           intent.putExtra("title", title);
           intent.putExtra("description", description);
           intent.putExtra("eventLocation", location);
           intent.putExtra("beginTime", beginTime);
           intent.putExtra("endTime", endTime); 
           intent.setAction(Intent.ACTION_EDIT);
           startActivity(intent);
       }
   }
   
  

   private Date ConvertToDate(String dateString) throws ParseException {
       // The joined text must have the shape yyyyMMdd, a space, then HH:mm in 24-hour time, such
       // as an eight-digit date followed by 19:30.
       SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm");
       Date date = null;
       try {
           date = dateFormat.parse(dateString);
       } catch (android.net.ParseException e) {

       }
       return date;
   }
   
   /**
    * Without a saved profile, a device marked registered on the server is unmarked and
    * unregistered from GCM. With one, server registration is attempted only after registerGCM
    * reports a registration id.
    */
   public void checkPushRegistration() {
	    
	    if (SkApplication.savedProfileId == 0){
	    	Log.d("DevLog", "No profile id so deregister");
		    if (GCMRegistrar.isRegisteredOnServer(this)){
	        	GCMRegistrar.setRegisteredOnServer(getApplicationContext(), false);
	        	GCMRegistrar.unregister(this);
		    }
	    } else {
	        if (registerGCM()){
	        	registerSkServer();
	        }		    	
	    }
   }
   
   /**
    * Returns false on devices that fail GCMRegistrar.checkDevice. With no stored registration id
    * it calls register, which only starts the request; the id is read again at once and, if still
    * empty, false is returned so server registration waits for a later resume.
    */
   public boolean registerGCM(){
	    try {
	    	
	        GCMRegistrar.checkDevice(getApplicationContext());         	       
	         
	       } catch (UnsupportedOperationException e){
	           Log.d("DevLog", "Device is not compatible : " + e.getMessage());
	           //Device is not compatible with 'Cloud to Device Messaging' (no Google account?). So we won't do any further work here. Just exit.
	           return false;

	       }

	    // checkManifest throws when the manifest lacks the GCM entries; nothing here catches it.
	    GCMRegistrar.checkManifest(getApplicationContext());

	       //Get the registrationId for this device/app combination.
	       String deviceToken = GCMRegistrar.getRegistrationId(getApplicationContext());

	       if (deviceToken.equals("")) {
	        //NOT yet registered, due to device not compatible or error in registering.
	           Log.d("DevLog", "Try to register this device"); 

               //Register this device/app with GCM with a pre registered tokenId
               GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID"); 
               
               deviceToken = GCMRegistrar.getRegistrationId(getApplicationContext());
               
               if (deviceToken.equals("")){
            	   return false;
               }

	       } else {  
	        //registered Successfully
	           Log.d("DevLog", "registered with : " + deviceToken); 

	       }
	       return true;
   }
  
   /**
    * Runs PushRegisterTask only when GCMRegistrar is not yet marked registered on the server;
    * saveProfileId clears that mark when the profile changes.
    */
   public void registerSkServer(){
       if (GCMRegistrar.isRegisteredOnServer(getApplicationContext())) {
           Log.d("DevLog", "You are already registered on Reelhouse's server");

       } else {
    	   PushRegisterTask pushReg = new PushRegisterTask(this);
    	   pushReg.execute();
       }	   
   }

    public void fudgeCards() {
	    
	    JSONArray cards = new JSONArray();
	    
	    try {
 
		    JSONObject card = new JSONObject();
		    card.put("name", "Sam");
		    card.put("number", "122314124");
		    cards.put(card);
	
		    card = new JSONObject();
		    card.put("name", "Kim");
		    card.put("number", "120318291012");
		    cards.put(card);	    
		    
	    } catch (JSONException e) {
			Log.d("DevLog", "Cannot do this");
			e.printStackTrace();
			return;
	    }
		
	    this.loyaltySaveCards(cards);
	    
    }
	 
    /**
     * Rewrites the stored list without every entry matching both name and number and returns how
     * many entries were kept. Example: three stored cards with one match stores two and returns 2.
     * On a JSON error the stored list is left unchanged and the count so far is returned.
     */
    public int loyaltyDeleteCard(String name, String number){
    	
    	Log.d("Loyalty", "Please Remove card number : " + number + " For : " + name);
    	
    	JSONArray cards = this.loyaltyGetCards();
    	JSONArray newCards = new JSONArray();
    	int ret = 0;
    	
		try {
			 int jLenght = cards.length();
			 JSONObject card = new JSONObject();
			 
			 for (int i = 0; i < jLenght; i++) {
				 card = cards.getJSONObject(i);
				 if (card.get("number").equals(number) && card.get("name").equals(name)){
					Log.d("Loyalty", "Found the guy to delete");
					continue;
				 }else{
					 ret++;
					newCards.put(card);
				 }

			 }

		} catch (JSONException e) {
			 e.printStackTrace();
			 Log.d("Loyalty", "Cannot get the loyalty cards from the json object : " + e.getMessage());
			 return ret;
		}

      	/* Set Shared Preferences */
		SharedPreferences sharedPrefs = getSharedPreferences("SkPreferences", MODE_PRIVATE);

      	SharedPreferences.Editor editor = sharedPrefs.edit();
      	editor.putString("loyaltyCards", newCards.toString());
      	editor.commit();
      	
    	return ret;
	    	
    }
    
    
    /**
     * Tests whether the number starts with a fixed six-digit prefix; loyaltySaveCard lets such
     * numbers be stored twice under different names.
     */
    public boolean loyaltyIsCardEdgards(String cardNumber){
    	return cardNumber.startsWith("735331");
    }
    
	/**
	 * Returns the first stored card whose number equals cardNumber, or null when none matches,
	 * nothing is stored or the JSON cannot be read.
	 */
	public JSONObject loyaltyGetCard(String cardNumber){
		JSONArray cards = this.loyaltyGetCards();
		
    	if (cards == null) { 
    		return null;
    	} else {
    		try {
    			int jLenght = cards.length();
    			JSONObject card = new JSONObject();
    			for (int i = 0; i < jLenght; i++) {
    				 card = cards.getJSONObject(i);
    				 if (card.get("number").equals(cardNumber)){
    				 	return card;
    				 }
    			}
    			
    	    } catch (JSONException e){
    	    	e.printStackTrace();
    	    	Log.d("Loyalty", "Cannot get the loyalty cards from the json object : " + e.getMessage());
    	    	return null;
    	    }		
    	}
    	
    	return null;
		
	}	 
	 
	/**
	 * Cards live in the loyaltyCards preference as a JSON array string; an empty or missing value
	 * and unparsable JSON both return null, so callers must handle null.
	 */
	public JSONArray loyaltyGetCards() {
		SharedPreferences sharedPrefs = getSharedPreferences("SkPreferences", MODE_PRIVATE);
		String rawCards = sharedPrefs.getString("loyaltyCards", "");
    	if (rawCards.equals("")) { 
    		return null;
    	} else {
    		try {
    			return new JSONArray(rawCards);
    	    } catch (JSONException e){
    	    	e.printStackTrace();
    	    	Log.d("Loyalty", "Cannot get the loyalty cards into the json object : " + e.getMessage());
    	    	return null;
    	    }		
    	}
	}
	
	/**
	 * Returns 0 when nothing is stored or the stored JSON cannot be read.
	 */
	public int loyaltyGetCardsAmount() {
		int ret = 0;
		JSONArray cards = loyaltyGetCards();
       	
   		if (cards != null) {
   			ret =  cards.length();
    	}
   		
   		return ret;
	}
	
	/**
	 * With no stored cards the text asks to enable remembering cards; with some it lists
	 * cardNumbers under a shorter heading.
	 */
	public String loyaltyGetSaveMessage(String cardNumbers){
   		String message = "To make your future ticketing purchases quicker, the Reelhouse app would like to remember your loyalty card numbers. Would you like to enable this feature?";
   		
		if (this.loyaltyGetCardsAmount() > 0){
   			message = "The Reelhouse app would like to remember the following loyalty card number(s)\n" + cardNumbers;
   		}
   		
   		return message;
	}
	
	/**
	 * Counts stored entries whose number equals cardNumber; loyaltySaveCard uses this count to
	 * decide whether and how to add.
	 */
	public int loyaltyHasCardNumber(String cardNumber){

		JSONArray cards = this.loyaltyGetCards();
		
    	if (cards == null) { 
    		return 0;
    	} else {
    		try {
    			int ret = 0; 
    			int jLenght = cards.length();
    			JSONObject card = new JSONObject();
    			for (int i = 0; i < jLenght; i++) {
    				 card = cards.getJSONObject(i);
    				 if (card.get("number").equals(cardNumber)){
    				 	ret++;
    				 }
    			}
    			return ret;
    			
    	    } catch (JSONException e) {
    	    	e.printStackTrace();
    	    	Log.d("Loyalty", "Cannot get the loyalty cards from the json object : " + e.getMessage());
    	    	return 0;
    	    }		
    	}

	}
	
	/**
	 * Builds a name and number object, or returns null if JSON rejects the values.
	 */
	public JSONObject loyaltyMakeCard(String name, String number){
		JSONObject object = null;
		
        try {
            object = new JSONObject();
            object.put("name", name);
            object.put("number", number);
		} catch (JSONException e) {
			Log.d("Loyalty", "Unable to save single card : " + e.getMessage());
			e.printStackTrace();
			object = null;
		}		
        
        return object;
		
	}

	/**
	 * For numbers passing loyaltyIsCardEdgards up to two entries per number are kept: with none
	 * stored, two are appended, one named with a space and 1 added and one with the plain name;
	 * with one of the same name, the new name toggles that suffix; with two it returns. Other
	 * numbers are skipped when exactly one copy exists.
	 */
	public void loyaltySaveCard(String name, String number){
        JSONArray cards = new JSONArray();
        JSONObject object = null;

        int amount = this.loyaltyHasCardNumber(number);
        
    	if (loyaltyIsCardEdgards(number) == true){
        	
            if (0 == amount){
            	cards.put(this.loyaltyMakeCard(name + " 1", number));
            }            
            
            if (1 == amount){
            	
            	object = this.loyaltyGetCard(number);
            	try {
            		if (object.get("name").toString().equals(name)){
	                	if (name.endsWith(" 1")){
	                		Log.d("DevLog", "Duplicate Cards Name ends with 1 : " + name);
	                		// Example: a stored entry named Card 1 and a new name Card 1 give the
	                		// new entry the name Card, since the last two characters are removed.
	                		name = name.substring(0, name.length()-2);
	                	} else {
	                		Log.d("DevLog", "Duplicate Cards Name DOES NOT end with 1 : " + name);
	                		name = name + " 1";
	                	}
                	}
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	
            }
            
            // Edgards card already stored twice
            if (2 == amount){
            	return;
            }            
            
        // Not an edgards card
    	} else { 
    		if (1==amount){
    			return;
    		}
    	}

        cards.put(this.loyaltyMakeCard(name, number));
        
		loyaltySaveCards(cards);
	}
	
	/**
	 * Appends the given cards to the stored list without checking for duplicates and commits the
	 * whole array; with nothing stored the given array becomes the list.
	 */
	public void loyaltySaveCards(JSONArray cards){
		
		Log.d("Loyalty", "Cards to add " + cards.toString());
		
		SharedPreferences sharedPrefs = getSharedPreferences("SkPreferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		
		JSONArray existingCards = this.loyaltyGetCards(); 
        
        if (existingCards == null){
        	existingCards = cards;
        } else {
        	
			for (int i = 0; i < cards.length(); i++){
				try { 
					existingCards.put(cards.get(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
        	
        }
        
		Log.d("Loyalty", "All Cards " + existingCards.toString());
		editor.putString("loyaltyCards", existingCards.toString());
		editor.commit();  
		
	
	}
	
	/**
	 * Splits on commas without trimming and saves each number as Card 1, Card 2 and so on by
	 * position: a,b stores Card 1 for a and Card 2 for b, subject to loyaltySaveCard's duplicate
	 * rules.
	 */
	public void loyaltySaveCardsWithoutNames(String cardNumbers){   
        
        String[] cards = cardNumbers.split(",");
      	for (int i=0; i < cards.length; i++){
      		Log.d("Loyalty", "Saving card Card " + (i+1) + " : " + cards[i]);
      		this.loyaltySaveCard("Card " + (i+1), cards[i]);
      	}

	}
	
	/**
	 * Passes availableAmount to the club card selection screen, then finishes this one like the
	 * other navigations.
	 */
	public void showLoyaltyCardSelection(int availableAmount){
        
		Intent intent = new Intent(getApplicationContext(), ClubCardSelectionActivity.class);
		intent.putExtra("availableAmount", availableAmount);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);	
		finish();        
	}
	
	/**
	 * Opens the club card list; the More menu's Club Card Management item calls it unless that
	 * screen is already showing.
	 */
	public void showLoyaltyCards(){
        
		Intent intent = new Intent(getApplicationContext(), ClubCardActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);	
		finish();        
	}
	
}
