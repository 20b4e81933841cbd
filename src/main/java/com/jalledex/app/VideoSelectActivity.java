/*
 * Lets the user pick a high- or low-quality trailer for one movie and hands the chosen video to an
 * external player. onCreate reads the movie id from the launching Intent and loads that movie's
 * row. If no row is found, it finishes with RESULT_CANCELED. For each quality it takes the 480
 * link if present, else the 320 link, shows the file sizes, and hides any button with no link. A
 * tap records the quality and size, starts an ACTION_VIEW Intent and finishes with RESULT_OK.
 * onStart opens the analytics session, and onDestroy logs one VIDEO_SELECTION event and closes it.
 */
package com.jalledex.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jalledex.app.feeds.ConnectivityReceiver;

public class VideoSelectActivity extends Activity {

	protected final String TAG = this.getClass().getSimpleName();

	Tracker trackEvent = null;
	/**
	 * Set by the button listeners and read in onDestroy; they stay "None" and 0 when the user
	 * closes without playing.
	 */
	protected String videoPlayed = "None";
	protected long videoFilesize = 0;

	/**
	 * Fields rather than locals so the listeners can read them after onCreate; each stays 0 when
	 * its quality has no link, and then its size label keeps its layout text.
	 */
	long 			filesizeHigh = 0;
	long 			filesizeLow = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Get rid of the title bar
		getWindow().requestFeature(Window.FEATURE_NO_TITLE); 

		// requestFeature above has to run before setContentView, or the platform throws
		// AndroidRuntimeException.
		setContentView(R.layout.video_selector);

		final Intent intent = getIntent();
		final int movieId = intent.getIntExtra("com.jalledex.app.movieId", 0);

		//Query for our movie trailer links
		Cursor cursorMovie = SkApplication.db.query("movies", null, "_id" + " = " + movieId, null, null);

		// Returning right after finish stops the code below from reading an empty cursor.
		if( cursorMovie.getCount() < 1 ){
			this.setResult( RESULT_CANCELED );
			finish();
			return;
		}

		String movieTitle;
		String highLink;
		String lowLink;


		// A new cursor sits before its first row, so this move is needed before any getString;
		// only the first row is used.
		cursorMovie.moveToFirst();
		movieTitle = cursorMovie.getString(cursorMovie.getColumnIndex("name"));

		//Get the column indexes
		final int COL_HI_480 	= cursorMovie.getColumnIndex( "hi_480" );
		final int COL_LO_480 	= cursorMovie.getColumnIndex( "lo_480" );
		final int COL_HI_320 	= cursorMovie.getColumnIndex( "hi_320" );
		final int COL_LO_320 	= cursorMovie.getColumnIndex( "lo_320" );
		final int COL_HI_480_SIZE		= cursorMovie.getColumnIndex( "hi_480_size" );
		final int COL_LO_480_SIZE		= cursorMovie.getColumnIndex( "lo_480_size" );
		final int COL_HI_320_SIZE	= cursorMovie.getColumnIndex( "hi_320_size" );
		final int COL_LO_320_SIZE	= cursorMovie.getColumnIndex( "lo_320_size" );

		//Check as to which trailer link we should use
		if( cursorMovie.getString(COL_HI_480) != null ){
			// The 480 link is preferred. E.g. with hi_480 null and hi_320 set, the 320 link and
			// its size are used. With both null, the link is "" and the button is hidden below.
			// The low links follow the same order.
			highLink = cursorMovie.getString(COL_HI_480);
			filesizeHigh = cursorMovie.getLong( COL_HI_480_SIZE );
		}else if( cursorMovie.getString(COL_HI_320) != null ){
			highLink = cursorMovie.getString(COL_HI_320);
			filesizeHigh = cursorMovie.getLong( COL_HI_320_SIZE );
		}else{
			highLink = "";
		}

		if( cursorMovie.getString(COL_LO_480) != null ){
			lowLink = cursorMovie.getString(COL_LO_480);
			filesizeLow = cursorMovie.getLong( COL_LO_480_SIZE );
		}else if( cursorMovie.getString(COL_LO_320) != null ){
			lowLink = cursorMovie.getString(COL_LO_320);
			filesizeLow = cursorMovie.getLong( COL_LO_320_SIZE );
		}else{
			lowLink = "";
		}

		//Create the text to output
		String bodyText = String.format(
			"You are about to watch the trailer for movie %s \n Please note\nTrailer downloads may incur network data charges as your applicable rate.\nPlease select your trailer qualtiy below",
			movieTitle
		);

		//Set the text view body text with our replacement
		TextView textVideoSelectBody = (TextView) findViewById(R.id.textVideoSelectBody);
		textVideoSelectBody.setText( bodyText );

		//Set up our body text with size information
		TextView textVideoSelectHigh = (TextView) findViewById(R.id.textVideoSelectHigh);
		TextView textVideoSelectLow = (TextView) findViewById(R.id.textVideoSelectLow);
		// A size is shown only when positive.
		if( filesizeHigh > 0 ) textVideoSelectHigh.setText( MovieDbAdapter.humanReadableByteCount(filesizeHigh, false) );
		if( filesizeLow > 0 ) textVideoSelectLow.setText( MovieDbAdapter.humanReadableByteCount(filesizeLow, false) );

		//Add the links
		Button btnHigh = (Button) this.findViewById( R.id.btnVideoSelectHigh ); 
		Button btnLow = (Button) this.findViewById( R.id.btnVideoSelectLow ); 

		// An empty link hides the button, and no listener is registered for it.
		if( highLink.equals("") ){
			btnHigh.setVisibility(View.GONE);
		}else{

			// Copied into a final local so the anonymous listener can capture it.
			final String link = highLink;
			btnHigh.setOnClickListener( new View.OnClickListener(){
				public void onClick(View view) {
					videoPlayed = "High";
					videoFilesize = filesizeHigh;
					Intent intent = new Intent(Intent.ACTION_VIEW);

					// The URL is a fixed base path followed by the movie id and the link's file
					// name. The video/mp4 type lets the system choose a player app.
					Uri data = Uri.parse( String.format("http://cdn1.trailer-assets.example/assets_video/%s/%s", Integer.toString(movieId), link) );
					intent.setDataAndType(data, "video/mp4");
					startActivity(intent);

					// The result is set before finish so the caller receives RESULT_OK.
					setResult( RESULT_OK );
					finish();
				}//onClick  
			}); 
		}

		if( lowLink.equals("") ){
			btnLow.setVisibility( View.GONE );
		}else{

			final String link = lowLink;
			btnLow.setOnClickListener( new View.OnClickListener(){   
				public void onClick(View view) {
					videoPlayed = "Low";
					videoFilesize = filesizeLow;
					Intent intent = new Intent(Intent.ACTION_VIEW);

					Uri data = Uri.parse( String.format("http://cdn1.trailer-assets.example/assets_video/%s/%s", Integer.toString(movieId), link) );
					intent.setDataAndType(data, "video/mp4");
					startActivity(intent);

					setResult( RESULT_OK );
					finish();
				}//onClick  
			}); 

		}

		Button btnVideoSelectClose = (Button) findViewById( R.id.btnVideoSelectClose );
		btnVideoSelectClose . setOnClickListener( new View.OnClickListener(){  
			public void onClick(View view) {
				// Closing leaves videoPlayed as "None", which the onDestroy event then records.
				setResult( RESULT_CANCELED );
				finish();
			}//onClick  
		}); 
	}//onCreate

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with Tracker.endSession in onDestroy, not in onStop.
		Tracker.startSession(this);
	}

	@Override
	protected void onDestroy() {

		//Analytics Tracking
		trackEvent = new Tracker( Tracker.VIDEO_SELECTION );

		final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver(this);

		//Generate Tracking data
		trackEvent.add("movieName", SkApplication.movieName);
		trackEvent.add("connection", connectivityReceiver.getConnectionType() );
		trackEvent.add("videoPlayed", videoPlayed );
		trackEvent.add("videoFilesize", videoFilesize );

		//Commit
		trackEvent.commit();

		//Disable Reporting
		Tracker.endSession(this);
		// super.onDestroy runs last, after the event is committed and the session is ended.
		super.onDestroy();
	}
}//VideoSelect
