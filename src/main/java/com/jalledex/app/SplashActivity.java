/*
 * Shows a splash screen that either refreshes the movie data or sends the user straight back to
 * the screen they last used. Each resume clears the message flags, then isUpdateRequired decides:
 * with a live booking session or an import newer than an hour it restores preferences and calls
 * resumeLastActivity. Otherwise initImport runs ImportDataTask, which walks the MovieParser steps
 * in the background and posts their captions into textSplash. Network callbacks from
 * ConnectivityReceiver and the retry dialogs all go back through initImport. isImporting,
 * importDataTask and alertDialog are the shared state that stops duplicate imports and stacked
 * dialogs.
 */
package com.jalledex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalledex.app.feeds.ConnectivityReceiver;
import com.jalledex.app.feeds.MovieParser;
import com.jalledex.app.tasks.PerformanceTask;

import java.util.Calendar;
import java.util.Date;

public class SplashActivity extends Activity implements ConnectivityReceiver.OnNetworkAvailableListener
{
	private final String TAG = getClass().getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Set to the application object on first create so the activity always has it.
	 */
	public SkApplication skApp;
	
	/**
	 * Reports connection changes back through onNetworkAvailable and onNetworkUnavailable, and
	 * answers hasConnection for initImport.
	 */
	ConnectivityReceiver connectivityReceiver = null;
	
    /**
     * True from the task's onPreExecute until it finishes or is cancelled; together with
     * importDataTask it stops a second import from starting.
     */
    public boolean isImporting = false;
    
	ImportDataTask importDataTask = null;
    /**
     * Holds whichever dialog onCreateDialog built last, so callers can check whether a prompt is
     * already on screen before showing another.
     */
    AlertDialog alertDialog = null;
    
    TextView textSplash;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (this.skApp == null)
        	this.skApp = (SkApplication) getApplication();

        setContentView(R.layout.splash);
        
		textSplash = (TextView)findViewById(R.id.textSplash);
		
        connectivityReceiver = new ConnectivityReceiver(this);
        // Binding here and again in onResume means network callbacks can arrive before the first
        // import decision; onDestroy undoes it.
        connectivityReceiver.bind(this);
        
        // default the background for the commercial build
        final View v = findViewById(R.id.layoutBackground);
        
		// The commercial build gets the blue background and every other build the green one.
		if (SkApplication.isCommercialBuild == false)
			v.setBackgroundColor(SkApplication.getColor("backgroundGreen"));
		else
			v.setBackgroundColor(SkApplication.getColor("backgroundBlue"));
    }
    
	public static void setAutoOrientationEnabled(ContentResolver resolver, boolean enabled)
	{
	    // Stores 1 to turn auto-rotate on and 0 to turn it off; writing system settings needs the
	    // write-settings permission.
	    Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
	}
	
    @Override
    protected void onStart()
    {
        super.onStart();
        Tracker.startSession(this);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        if (connectivityReceiver != null)
      	  connectivityReceiver.bind(this);
        
        // The message flags are cleared before the screen is chosen, so any later screen starts
        // with no cached inbox state.
        resetKopanoVars();

        // An import leaves the user here until the task's onPostExecute opens the movie list; the
        // other branch leaves the splash at once.
        if (isUpdateRequired() == true)
		{
			initImport();
			SkApplication.allowTouch = true;
		}
		else
		{
			initUserPreferences();
			resumeLastActivity();
		}
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        Tracker.endSession(this);
    }
    
    @Override
    protected void onDestroy()
    {
    	connectivityReceiver.unbind(this);
        super.onDestroy();
    }
    
    public void resetKopanoVars()
    {
    	SkApplication.hasCheckedMessages = false;
    	SkApplication.hasMessages = false;
    	SkApplication.hasNewMessages = false;
    	// The count is a string, so it is reset to "0" and not to an empty value.
    	SkApplication.newMessageCount = "0";
    	
    	persistedMcNumber();
    }
    
    public void persistedMcNumber()
    {
		SharedPreferences sharedPrefs = this.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);
		
		// Defaults to false when the preference has never been written.
		SkApplication.hasMcNumber = sharedPrefs.getBoolean("hasMcNumber", false);
    }
    
   @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        final Configuration defaultConfig = new Configuration();
        defaultConfig.setToDefaults();

        super.onConfigurationChanged(newConfig);
              
        // Any orientation that differs from a default Configuration locks the screen so the sensor
        // cannot rotate it.
        if (newConfig.orientation != defaultConfig.orientation)
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }
  
    public void initLogo()
    {
        final Boolean dude = true;
        
        if (dude == false)
        {
		    // split out the logo drawable
		    final int resid = R.drawable.bkg_logo;
		    
		    ImageView logo = (ImageView) findViewById(R.id.imageSplashLogo);
		    
		    if (logo != null)
		    {
                // clear the original image
                logo.setImageDrawable(null);
            
                // calculate the requested image size
                final int phoneWidth = SkApplication.phoneWidth;
                final int maxLogoWidth = (int) Math.round((phoneWidth * 0.80));
                final int maxLogoHeight = (int) Math.round((maxLogoWidth * 0.29389312977099236));
                
                try
                {
                    // grab the image sizing options so we can reduce the image memory load
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    
                    // decode the image bounds from resources
                    BitmapFactory.decodeResource(logo.getContext().getResources(), resid, options);
                                
                    // calculate the requested sample size
                    options.inSampleSize = 1;
                    
                    final int scaleWidth = (int)Math.floor((double)options.outWidth / maxLogoWidth);
                    final int scaleHeight = (int)Math.floor((double)options.outHeight / maxLogoHeight);
                    final int scale = Math.min(scaleWidth, scaleHeight);
                    
                    if (scale > 1)
                        options.inSampleSize = scale;
                    
                    options.inJustDecodeBounds = false;
                        
                    // decode the image from resources
                    final Bitmap bitmap = BitmapFactory.decodeResource(logo.getContext().getResources(), resid, options);
                    final BitmapDrawable bd = new BitmapDrawable(logo.getContext().getResources(), bitmap);
                    
                    // set the active pixel image data
                    logo.setImageDrawable(bd);
                    
                    return;
                }
                catch (Exception e)
                {
                }
		    }
        }
    }
    
    /**
     * Returns false at once while a booking session with a non-empty id has not passed its expiry
     * time. Otherwise it requires an update when no import time is stored or the last one is more
     * than 60 whole minutes old. Example: an import 61 minutes ago gives 61 > 60, so true; one 60
     * minutes 59 seconds ago truncates to 60, so false.
     */
    protected boolean isUpdateRequired()
    {
    	// - If BapiSession is still active(not after expiry date and is not empty) then do not show the splash screen
    	// - If BapiSession is invalid or not present(is empty, or after) 
    	// 		- then we continue to check the "lastUpdate" shared pref
    	
    	boolean isUpdateRequired = false;
    	
    	if (SkApplication.bapiSessionExpires != null)
    	{
        	if (SkApplication.bapiSessionId.equalsIgnoreCase("") == false)
        	{
                Calendar c = Calendar.getInstance();
                if (c.after(SkApplication.bapiSessionExpires) == false)
                {
                	// session still live, dont get an update
                	return false;
                }
        	}
    	}
    	
		SharedPreferences sharedPrefs = this.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);

		// check if we should do a full import
		Date now = new Date();

		long timeNowMs = now.getTime();
		// -1 is the marker for "never imported"; a stored time is never negative, so the check
		// below can tell the cases apart.
		long timeThenMs = sharedPrefs.getLong("lastUpdate", -1);
		
		if (timeThenMs < 0)
		{
			// no datetime saved, perform update!
			isUpdateRequired = true;
		}
		else
		{
			// Integer division drops any leftover seconds before the comparison.
			int minutes  = (int)((timeNowMs - timeThenMs) / (1000 * 60));
			
			if (minutes > 60)
				isUpdateRequired = true;
		}
		
		return isUpdateRequired;
    }
    
    protected void saveLastUpdate()
    {
    	// store the time of this update
    	SharedPreferences sharedPrefs = this.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
	
    	final Date lastUpdate = new Date();
    	// Written only after a full import has finished, so a failed or cancelled import leaves
    	// the old time in place.
    	editor.putLong("lastUpdate", lastUpdate.getTime());
    	editor.commit();
    }
    
    protected void initUserPreferences()
    {
		SharedPreferences sharedPrefs = this.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);

        // check if we have a last cinema and profile id
        SkApplication.cinemaId = sharedPrefs.getInt("lastCinemaId", 0);

        // Joins the saved cinema with its region and aliases the region name as region_name.
        // Example: id 12 gives a query ending "WHERE cinemas._id = 12".
        final String cinemaQuery = String.format("SELECT %1$s.*, %2$s.name AS %4$s FROM %1$s INNER JOIN %2$s ON %2$s.%3$s = %1$s.region_id WHERE %1$s.%3$s = %5$s"
                                           , "cinemas", "regions", "_id", "region_name", SkApplication.cinemaId);
            
        Cursor cursorCinema = SkApplication.db.rawQuery(cinemaQuery, null);

        if (cursorCinema.moveToFirst())
        {
            SkApplication.cinemaName = cursorCinema.getString(cursorCinema.getColumnIndex("name"));
            SkApplication.cinemaUid = cursorCinema.getInt(cursorCinema.getColumnIndex("uid"));
            SkApplication.regionId = cursorCinema.getInt(cursorCinema.getColumnIndex("region_id"));
            SkApplication.regionName = cursorCinema.getString(cursorCinema.getColumnIndex("region_name"));
            SkApplication.type = cursorCinema.getInt(cursorCinema.getColumnIndex("type"));
            SkApplication.typeName = cursorCinema.getString(cursorCinema.getColumnIndex("type_name"));
        }
        else
        	SkApplication.cinemaId = 0;
        cursorCinema.close();
        
        SkApplication.savedProfileId = sharedPrefs.getInt("profileId", 0);
        // The active profile is always cleared here; only the saved id survives, and a missing one
        // sets promptForLogin.
        SkApplication.profileId = 0;
        
        if (SkApplication.savedProfileId == 0)
        {
           	Log.d("Alex", "What gives? " + String.valueOf(SkApplication.savedProfileId));
            SkApplication.promptForLogin = true;
        }
        else
        	Log.d("Alex", "This is my profile id " + String.valueOf(SkApplication.savedProfileId));
	}
    
    /**
     * Picks the class to reopen from the saved lastActivity name, starts it and closes the splash.
     * Performances needs a cinema, its uid, a movie and cached performances. Booking screens also
     * need a performance and a time name. Payment and completion screens further need a booking
     * session that is set, has an id and has not expired; an expired one is cleared. Any failed
     * check falls back to the movie list.
     */
    protected void resumeLastActivity()
    {
		SharedPreferences sharedPrefs = this.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);
		// A missing preference reads as F_CLASS_NONE, which the first checks below turn into the
		// movie list.
		String lastActivity = sharedPrefs.getString("lastActivity", SkApplication.F_CLASS_NONE);
		
		// default the last activity
		if (lastActivity == null)
			lastActivity = SkApplication.F_CLASS_MOVIE_LIST;
		else if (lastActivity.equals(SkApplication.F_CLASS_NONE))
			lastActivity = SkApplication.F_CLASS_MOVIE_LIST;
		else if (lastActivity.equals(SkApplication.F_CLASS_PERFORMANCES))
		{
            if (SkApplication.cinemaId == 0 || SkApplication.cinemaUid == 0 || SkApplication.movieId == 0 || PerformanceTask.skPerformances == null)
            	lastActivity = SkApplication.F_CLASS_MOVIE_LIST;
		}
        // we're doing a kopano order or re-order, so check the booking vars before resuming
        else if (lastActivity.equals(SkApplication.F_CLASS_SEATING_RESERVED) || lastActivity.equals(SkApplication.F_CLASS_SEATING_UNRESERVED) || lastActivity.equals(SkApplication.F_CLASS_DISCOUNT) || lastActivity.equals(SkApplication.F_CLASS_CHECKOUT) || 
                 lastActivity.equals(SkApplication.F_CLASS_MIMONEY) || lastActivity.equals(SkApplication.F_CLASS_CREDIT_CARD) || lastActivity.equals(SkApplication.F_CLASS_BOOKING_COMPLETE))
        {
            // reset to the movie list if we've run into some trouble
            if (SkApplication.cinemaId == 0 || SkApplication.cinemaUid == 0 || SkApplication.movieId == 0 || SkApplication.performanceId == 0 || SkApplication.timeName == null || SkApplication.timeName.equals(""))
            	lastActivity = SkApplication.F_CLASS_MOVIE_LIST;
            else if (lastActivity.equals(SkApplication.F_CLASS_DISCOUNT) || lastActivity.equals(SkApplication.F_CLASS_CHECKOUT) || lastActivity.equals(SkApplication.F_CLASS_MIMONEY) || lastActivity.equals(SkApplication.F_CLASS_CREDIT_CARD) || 
                     lastActivity.equals(SkApplication.F_CLASS_BOOKING_COMPLETE))
            {
                // we need to check the session is actually still live
	        	if (SkApplication.bapiSessionExpires != null)
	        	{
                   	if (SkApplication.bapiSessionId.equalsIgnoreCase("") == false)
                   	{
                        Calendar c = Calendar.getInstance();
                        if (c.after(SkApplication.bapiSessionExpires))
                        {
                    	   	// the session has expired, so reset the values
                    	   	SkApplication.bapiSessionExpires = null;
                    	   	// Clearing both values makes the next isUpdateRequired call skip the
                    	   	// live-session shortcut.
                    	   	SkApplication.bapiSessionId = "";
                    	   	
                        	// we need to re-login after the last process
                    	   	lastActivity = SkApplication.F_CLASS_MOVIE_LIST;
                        }
                   	}
                   	else
                	{
                       	// we need to re-login after the last process
                	   	lastActivity = SkApplication.F_CLASS_MOVIE_LIST;
                	}
		        }
                else
                {
                	// we need to re-login after the last process
                	lastActivity = SkApplication.F_CLASS_MOVIE_LIST;
                }
            }
        }
        
		Class<?> clz = null;
		
		try
		{
			// The saved name is a simple class name resolved under the application's package name;
			// an unknown name falls back to MovieListActivity.
			clz = Class.forName(new StringBuilder(this.getPackageName()).append(".").append(lastActivity).toString());
		}
		catch (ClassNotFoundException e1)
		{
			clz = MovieListActivity.class;
		}

		try
		{
			final Intent intent = new Intent(getApplicationContext(), clz);
			
			// Only the detail screen gets the movie id as an extra, and only when one is set.
			if (clz == MovieDetailActivity.class && SkApplication.movieId != 0)
				intent.putExtra("com.jalledex.app.movieId", SkApplication.movieId);
			
			this.startActivity(intent);
			
			overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
		}
		catch (Exception ex)
		{			
			final Intent intent = new Intent(getApplicationContext(), MovieListActivity.class);
			this.startActivity(intent);
			
			overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
		}
	
        // Finishing removes the splash, so back from the resumed screen does not come back here.
        finish();
    }
    
    @Override
    public boolean onSearchRequested()
    {
        // Returning true without starting a search keeps the search key from opening search over
        // the splash.
        return true;
    }
    
    /**
     * Starts a new import only when none is marked as running or no task object exists. Any open
     * dialog is dismissed first so a retry does not leave the old prompt up. Without a connection
     * it cancels a live task or drops a cancelled one, clears isImporting and shows the connection
     * dialog unless another dialog is showing.
     */
    protected void initImport()
    {
    	if (alertDialog != null && alertDialog.isShowing())
    		alertDialog.dismiss();
    	
    	if (isImporting == false || importDataTask == null)
        {
        	if (connectivityReceiver.hasConnection() == false)
        	{
            	if (importDataTask != null && importDataTask.isCancelled() == false)
                	importDataTask.cancel(true);
            	else
            		importDataTask = null;

            	isImporting = false;
        		
        		if (alertDialog == null || alertDialog.isShowing() == false)
        			showDialog(3);
        	}
        	else
        	{
            	// perform the data import
        		importDataTask = new ImportDataTask();
        		importDataTask.execute();
                return;
        	}
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
		// Dialog 3 asks for a connection; dialog 4 offers to retry after a failed import.
		if (id == 3)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Internet connection required.")
                   .setCancelable(false)
                   .setPositiveButton("Retry", new DialogInterface.OnClickListener()
                   {
                       public void onClick(final DialogInterface dialog, final int id)
                       {
                    	   dialog.dismiss();
                    	   // The retry is posted so initImport runs after the dismiss has been
                    	   // handled, not inside the click callback.
                    	   new Handler().post(new Runnable()
                    	   {
                    		   @Override
                    		   public void run() 
                    		   {
                    			   initImport();
                    		   }
                    	   });
                       }
                   })
                   .setNegativeButton("Exit", new DialogInterface.OnClickListener()
                   {
                       public void onClick(final DialogInterface dialog, final int id)
                       {
                           // Exit closes the splash, which ends the start-up flow without an
                           // import.
                           SplashActivity.this.finish();
                           
                           dialog.cancel();
                       }
                   })
                   .setOnKeyListener(new DialogInterface.OnKeyListener()
		            {
		        		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		        		{
		        			if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
		        			{
	        	                // swallow the search key while the dialog is showing
	        	                return true;
		        			}
	
		        			return false;
		        		}
		            });

            alertDialog = builder.create();
            return alertDialog;
        }
		else if (id == 4)
		{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Sorry, the movie info update failed at this time, would you like to retry?")
                   .setCancelable(false)
                   .setPositiveButton("Retry", new DialogInterface.OnClickListener()
                   {
                       public void onClick(final DialogInterface dialog, final int id)
                       {
                    	   // initImport dismisses this dialog itself before it checks the
                    	   // connection.
                    	   initImport();
                       }
                   })
                   .setNegativeButton("Exit", new DialogInterface.OnClickListener()
                   {
                       public void onClick(final DialogInterface dialog, final int id)
                       {
                           SplashActivity.this.finish();
                           
                           dialog.cancel();
                       }
                   })
                   .setOnKeyListener(new DialogInterface.OnKeyListener()
		            {
		        		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		        		{
		        			if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
		        			{
	        	                // swallow the search key while the dialog is showing
	        	                return true;
		        			}
	
		        			return false;
		        		}
		            });

            alertDialog = builder.create();
            return alertDialog;
		}
		
		return null; 
    }
    
	@Override
	public void onNetworkAvailable()
	{
    	// Starts an import only when none is running, so a connection coming back during an import
    	// does not start a second one.
    	if (isImporting == false || importDataTask == null)
    		initImport();
	}

	@Override
	public void onNetworkUnavailable()
	{
    	// A cancelled task goes through onCancelled, which may show the retry dialog; the
    	// connection dialog below is shown only if no dialog is up.
    	if (importDataTask != null && importDataTask.isCancelled() == false)
    		importDataTask.cancel(true);
		
		if (alertDialog == null || alertDialog.isShowing() == false)
			showDialog(3);
	}

    /**
     * Runs the import off the UI thread, reports step captions to the splash text and decides the
     * next screen when it ends. Failure and cancellation both end in onCancelled, where
     * showFailedDialog chooses whether to offer a retry.
     */
    public class ImportDataTask extends AsyncTask<Void, String, Void>
    {
    	protected static final String TAG = "ImportDataTask";
        
        /**
         * Set whenever a step fails, throws or sees cancellation; read in onCancelled to decide on
         * dialog 4.
         */
        boolean showFailedDialog = false;
        
        @Override
        protected void onPreExecute()
        {
        	super.onPreExecute();

            showFailedDialog = false;

            // Marked before doInBackground starts, so initImport and onNetworkAvailable see the
            // import as running from this point.
            isImporting = true;
            
            final Tracker trackEvent = new Tracker("ImportData");
            trackEvent.add("connection", connectivityReceiver.getConnectionType());
            // The import's duration is timed from here and stopped in onPostExecute.
            trackEvent.commitWithTimer();
        }
        
    	/**
    	 * Lets the parser, which gets this task, post progress text through the protected
    	 * publishProgress.
    	 */
    	public void publishProgressPublic(String progress)
    	{
    		this.publishProgress(progress);
    	}
        
        @Override
        protected Void doInBackground(final Void... params)
        {
        	try
        	{
	            // create the parser
	            final MovieParser parser = new MovieParser(getApplicationContext());
	            
	            // publish progress
	            publishProgress("Checking for updates...");
	            
	            // will contain the errornr or -127
            	int result = parser.importRequired(this);

	            // if cancelled or any problems, just cancel ourselves as well here
	            if (result == MovieParser.FAILED_IMPORT || isCancelled())
	            {
	            	showFailedDialog = true;
	            	// Cancelling itself sends the task to onCancelled rather than onPostExecute.
	            	cancel(true);
	            	return null;
	            }
	            
	            // publish progress
	            publishProgress("Downloading movies...");
	            
	            // perform the save
	            result = parser.importMovies(this);
	
	            // if cancelled or any problems, just cancel ourselves as well here
	            if (result == MovieParser.FAILED_IMPORT || isCancelled())
	            {
	            	showFailedDialog = true;
	            	cancel(true);
	            	return null;
	            }

	            // publish progress
	            publishProgress("Categorizing genres...");
	            
	            // perform the save
	            result = parser.importGenres(this);

	            // if cancelled or any problems, just cancel ourselves as well here
	            if (result == MovieParser.FAILED_IMPORT || isCancelled())
	            {
	            	showFailedDialog = true;
	            	cancel(true);
	            	return null;
	            }

	            // publish progress
	            publishProgress("Loading cinemas...");
	            
	            // perform the save
	            result = parser.importCinemas(this);

	            // if cancelled or any problems, just cancel ourselves as well here
	            if (result == MovieParser.FAILED_IMPORT || isCancelled())
	            {
	            	showFailedDialog = true;
	            	cancel(true);
	            	return null;
	            }

	            // publish progress
	            publishProgress("Setting up show times...");
	            
	            // perform the save
	            result = parser.importTimes(this);

	            // if cancelled or any problems, just cancel ourselves as well here
	            if (result == MovieParser.FAILED_IMPORT || isCancelled())
	            {
	            	showFailedDialog = true;
	            	cancel(true);
	            	return null;
	            }
        	}
            catch (Exception ex)
            {
	            // be sure to catch the exception and cancel the task, rather than just removing it!
            	showFailedDialog = true;
            	cancel(true);
            	return null;
            }
            
            return null;
        }

        @Override
        protected void onProgressUpdate(final String... values)
        {
            // Only the first value is shown; each publishProgress call sends one caption.
            final String caption = values[0];
            textSplash.setText(caption);
        }
        
        @Override
        protected void onPostExecute(final Void result)
        {
            super.onPostExecute(result);
        	
        	Tracker.endTimer("ImportData");
            
            // Cleared before the result is handled, so a later resume can start a fresh import.
            isImporting = false;
            
    		if (isCancelled())
    			this.onCancelled();
            else
            {
        		// if we made it to here, the import completed successfully
        		initUserPreferences();
        		saveLastUpdate();

                // A finished import always goes to the movie list and not to the saved last
                // screen.
                final Intent intent = new Intent(getApplicationContext(), MovieListActivity.class);
                SplashActivity.this.startActivity(intent);
                
                overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
                SplashActivity.this.finish();
            }
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();

            if (showFailedDialog)
            {
	            // The dialog is posted to the UI thread, and any error while showing it is
	            // ignored.
	            runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						try 
	    				{
							// No dialog is stacked on one that is already showing.
							if (alertDialog == null || alertDialog.isShowing() == false)
								showDialog(4);
						} 
	    				catch (Exception e)
						{
						}
					}
				});
            }
            
            // Cleared here as well, so a retry from dialog 4 can start a new task.
            isImporting = false;
        }
    }
}
