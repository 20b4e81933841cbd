package com.jalledex.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jalledex.app.feeds.Bapi;
import com.jalledex.app.feeds.dom4j.SkPerformance;
import com.jalledex.app.feeds.dom4j.SkPerformanceTime;
import com.jalledex.app.tasks.PerformanceTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PerformanceActivity extends BaseActivity
{	
	/**
	 * For enabling / disabling debugging
	 */
	private static final boolean DEBUG = false;
	
	/**
	 * Tag for this class
	 */
	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Constant for the screen number
	 */
	private static final String SCREEN = "screen";
	
	/**
	 * Constant for the alternative date (yyyyMMdd)
	 */
	private static final String ALTDATE = "altdate";
	
	/**
	 * Constant for the weekday
	 */
	private static final String WEEKDAY = "weekday";
	
	/**
	 * Constant for the date
	 */
	private static final String DATE = "date";
	
	/**
	 * List variable
	 */
	ExpandableListView	mList;
	
	/**
	 * Adapter variable
	 */
	private MyAdapter	mAdapter;	
	
	/**
	 * List for group data
	 */
	List<Map<String,String>> groupData = new ArrayList<Map<String,String>>();
	
	/**
	 * List for child data
	 */
	List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();	
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.performances);
		
		// Get uid from database
		Cursor c = SkApplication.db.query("cinemas", null, "_id="+SkApplication.cinemaId, null, null);
		// This assumes the cinema row exists. With no row, getInt on an empty cursor throws, and
		// the cursor is never closed.
		c.moveToFirst();
		
		SkApplication.cinemaUid = c.getInt( c.getColumnIndex( "uid" ) );
		
		mList = (ExpandableListView)findViewById(R.id.listPerformances);

	} // !onCreate
	
	@Override
	public void initTimeButtons()
	{
		// Set the filter to not clickable
		LinearLayout btnTimeLayout = (LinearLayout)findViewById( R.id.layoutFilterTime );
		if( btnTimeLayout != null )
		{
			btnTimeLayout.setOnClickListener(null);
			btnTimeLayout.setClickable(false);
			
			// Hide the arrow
			ImageView imageFilterTime = (ImageView)findViewById(R.id.imageFilterTime);
			imageFilterTime.setVisibility( View.GONE );
			
			// Centre the text (need to mess with layout)
			TextView textFilterTime = (TextView)findViewById( R.id.textFilterTime );
			if( textFilterTime != null )
			{
				LinearLayout.LayoutParams lpTime = (LinearLayout.LayoutParams)textFilterTime.getLayoutParams();
		        // The weight of 0.5 is what centres the text once the arrow beside it is gone.
		        lpTime.weight = 0.5f;
		        textFilterTime.setLayoutParams(lpTime);
			}
		}
	} // !initTimeButtons	
	
	@Override
	public void initCinemaButtons()
	{
		LinearLayout btnAreaFilter = (LinearLayout)findViewById(R.id.layoutFilterArea);
		
		if( btnAreaFilter != null )
		{	
			ImageView imageFilterCinema = (ImageView)findViewById(R.id.imageFilterCinema);
			
			btnAreaFilter.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{	
					// currentActivityName is compared by reference to F_CLASS_MOVIE_LIST, so it
					// matches only the same String instance.
					if( SkApplication.movieId != 0 && currentActivityName != SkApplication.F_CLASS_MOVIE_LIST )
					{
						// A movie is selected, so show the cinemas for it
						showCinemasForMovie();
					}
					else
					{
						if( SkApplication.cinemaId != 0 )
						{
							showClosestCinema();
						}
						else
						{
							// User has to select area  to continue					
							showAreaFilter();
						}
					}
				} // !onClick
			});
			
			// Set the imageview filter cinema to showing
			imageFilterCinema.setVisibility( View.VISIBLE );
		}
		
	} // !initCinemaButtons
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Track this screen
		Tracker performanceHit = new Tracker( "Performances" );
		performanceHit.addDefaults();
		performanceHit.commit();
		
		// Without a connection, the session ends before tracking data matters and before any list
		// is built.
		if( !hasConnection() )
		{
			expireBookingSession("Unable to retreive performances at this time." +
		  			                      " Please try again later.");
    		
			return;
		}
		
		// Check if the required data is present to continue
		if( SkApplication.cinemaUid != 0 && PerformanceTask.skPerformances != null )
		{
			// Populate groupData and childData
			initPerformances();
			
			// Set the adapter
			// The column names that we want to add to the data map
			// And our two textviews to receive them
			mAdapter = new MyAdapter( this, // context
					                  groupData, // list of group
					                  R.layout.performance_heading, // our group level layout
					                  new String[]
					                		  {
					                		    WEEKDAY,
					                		    DATE
					                		  }, // column names in groupData list
					                  new int[]
					                		  {
					                		    R.id.textPerformanceWeekday,
					                		    R.id.textPerformanceDate
					                		  }, // column names in our group level layout
					                	 childData, // list of maps
					                	 R.layout.performance_row_container,
								         new String[]
								        		  {
								                      SCREEN
								        		  }, // column names in childData dictionary
				                        new int[]
				                       		  {
				                                 // -1 is used to accomodate for the custom layout in getChildView()
				                                 -1
				                       		  }	// column names in our row layout
					                	 );
			
			if( mList != null )
			{
				mList.setAdapter(mAdapter);
			}

			// Position the group indicator and add event listeners
			mList.setIndicatorBounds(SkApplication.phoneWidth - 40, SkApplication.phoneWidth - 30);
			
			// When user expands a group, all other groups will collapse
			mList.setOnGroupExpandListener( new ExpandableListView.OnGroupExpandListener()
			{
				@Override
				public void onGroupExpand( int groupPosition )
				{
					// This collapses every other group, so at most one day stays expanded. That
					// keeps the single timeId set by getChildView meaningful.
					int len = mAdapter.getGroupCount();
					
					for( int i = 0; i < len; i++ )
					{
						if( i != groupPosition )
						{
							mList.collapseGroup(i);
						}
					}
				} // ! onGroupExpand
			});
			
			// When user collapses, if none are selected, then change text to show auto-select
			mList.setOnGroupCollapseListener( new ExpandableListView.OnGroupCollapseListener() {

				@Override
				public void onGroupCollapse( int groupPosition )
				{
					// getSelectedId() returns -1 when no item is selected, and the time filter
					// then returns to "Anytime".
					if( mList.getSelectedId() == -1 )
					{
						SkApplication.timeId = 0;
						setTimeButtonText( "Anytime" );
					}
				}
				
			});
			
			expandInitial();
		}
		else
		{
			expireBookingSession("Unable to retreive performances at this time." +
									  " Please try again later.");
		}
		
	} // !onResume
	
	/**
	 * Expand the group whose date matches SkApplication.timeId, if any
	 */
	public void expandInitial()
	{
		int len = mAdapter.getGroupCount();
		
		for( int i = 0; i < len; i++ )
		{
			Map<String,String> group = (Map<String,String>)mAdapter.getGroup(i);
			String altDate = group.get(ALTDATE);
			// altDate is read from the group map, where it was trimmed. A null timeId is
			// impossible here because it is an int, but a group missing ALTDATE would throw.
			if( altDate.equals( Integer.toString(SkApplication.timeId) ) )
			{
				mList.expandGroup(i);
				break;
			}
		}
	} // !expandInitial
	
	@Override
	public void initStyle()
	{
		super.initStyle();
		
		TextView textPerformancesHeading = (TextView)findViewById(R.id.textPerformancesHeading);
		
		// Set font color
		if( SkApplication.isCommercial && SkApplication.type != 3 )
		{
			textPerformancesHeading.setTextAppearance(this, R.style.MediumBlue);
		}
		else
		{
			textPerformancesHeading.setTextAppearance(this, R.style.MediumGreen);
		}
	} // !initStyle
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent intent )
	{	
		SkApplication.killOverlaysWithReplace( this , true );
		SkApplication.allowTouch = true;

		if( resultCode == RESULT_OK )
		{
			// Request code 5 is the cinema picker result. Other codes go to the base class, and
			// non-OK results are ignored here.
			if( requestCode == 5 )
			{
				int oldCinemaId = SkApplication.cinemaId;

				// Set the SkApplication cinema data
				SkApplication.cinemaId = intent.getIntExtra( "com.jalledex.app.cinemaId",  0 );

				// A cinema has been selected
				if( SkApplication.cinemaId != 0 )
				{
					// If the cinema selection is the same as current
					if( oldCinemaId == SkApplication.cinemaId )
					{
						SkApplication.allowTouch = true;
					}
					else
					{
						SkApplication.cinemaName = intent.getStringExtra( "com.jalledex.app.cinemaName" );
						
						SkApplication.regionId = intent.getIntExtra( "com.jalledex.app.regionId", 0 );
						SkApplication.regionName = intent.getStringExtra( "com.jalledex.app.regionName" );
						
						SkApplication.type = intent.getIntExtra( "com.jalledex.app.type", 0);
						SkApplication.typeName = intent.getStringExtra( "com.jalledex.app.typeName" );
						
						int returnToList = intent.getIntExtra( "com.jalledex.app.returnToList", 0);
						
						// Should we return to movie list
						if( returnToList == 1 )
						{
							// Set isCommercial
							if( !SkApplication.isCommercial )
							{
								SkApplication.isCommercial = true;
							}
							
							// Both branches set isCommercial to true, so isComingSoon only decides
							// whether the assignment repeats.
							if( !SkApplication.isComingSoon )
							{
								SkApplication.isCommercial = true;
							}
							
							showMovieList();
						}
						else
						{
							TextView textFilterCinema = (TextView)findViewById(R.id.textFilterCinema);
							TextView textFilterCinemaType = (TextView)findViewById(R.id.textFilterCinemaType);
							
							if( textFilterCinema != null )
							{
								// Change text and style of text if we have a cinema selected
								if( !SkApplication.cinemaName.equals("") )
								{
									textFilterCinema.setText( SkApplication.cinemaName );
									textFilterCinemaType.setText( SkApplication.typeName );
								}
								else
								{
									textFilterCinema.setText( R.string.filterAllCinemas );
									textFilterCinemaType.setText("");
								}
								
								// Style
								if( SkApplication.isCommercial && SkApplication.type !=3 )
								{
									textFilterCinema.setTextAppearance(this, R.style.MediumHoverText );
								}
								else
								{
									textFilterCinema.setTextAppearance(this, R.style.NMediumHoverText );
								}						
							}
							
							// The new cinema's uid is the one the online check asks about
							Cursor c = SkApplication.db.query("cinemas", null, "_id="+SkApplication.cinemaId, null, null);
							if( c.moveToFirst() )
							{
								SkApplication.cinemaUid = c.getInt( c.getColumnIndex( "uid" ) );
							}
							
							// Refresh performances
							PerformanceTask performanceTask = new PerformanceTask(this);
							performanceTask.execute();
						}
					} // !else
				}
				else
				{
					// Do nothing
					SkApplication.cinemaId = oldCinemaId;
					SkApplication.allowTouch = true;
				}
			} // !if cinema result
			else
			{
				super.onActivityResult( requestCode, resultCode, intent );
			}
		}
		
	} // !onActivityResult
	
	/**
	 * Fills in group and children with Map data
	 */
	public void initPerformances()
	{
		// Both lists are rebuilt on every call, so a refresh does not stack onto old days. The
		// adapter is created after this call, so it takes these new instances.
		groupData = new ArrayList<Map<String,String>>();
		childData = new ArrayList<List<Map<String, String>>>();
		
		for( SkPerformance skPerformance : PerformanceTask.skPerformances )
		{
			String altDate = skPerformance.getAltdate().trim();
			String screen = "";
			
			Map<String,String> curGroupMap = new HashMap<String,String>();
			
			curGroupMap.put( DATE,   skPerformance.getDate() );
			curGroupMap.put( ALTDATE,   altDate);
			curGroupMap.put( WEEKDAY, skPerformance.getWeekday() );
			
			List<Map<String,String>> children = null;
			
			// Does the $curGroupMap exist already
			if( !groupData.contains(curGroupMap) )
			{
				// Add the day to groupData as it does not exist
				groupData.add(curGroupMap);
				children = new ArrayList<Map<String,String>>();
			}
			else
			{
				// The day is listed already: this entry's screens join those of its one child
				screen = childData.get( groupData.indexOf(curGroupMap) ).get(0).get(SCREEN);
			}

			//
			// Add the SkPerformance Time to the SkPerformance child
			//
			List<SkPerformanceTime> skPerformanceTimes = skPerformance.getTimes();
			
			String previousScreen = null;
			
			for( SkPerformanceTime skPerformanceTime : skPerformanceTimes )
			{
				String timeScreen = skPerformanceTime.getScreen();
				if( timeScreen != null && !timeScreen.equals("") )
				{
					if( previousScreen == null || !timeScreen.equals(previousScreen) )
					{
						// Screens are joined in encounter order, and only a change from the
						// previous screen counts as new. Times A,A,B give "A,B", but A,B,A give
						// "A,B,A", so the same screen can appear in the list twice.
						previousScreen = timeScreen;
						
						// This compares references, not contents. It works only because screen
						// starts as the "" literal, or as the screens of a day listed already,
						// and becomes a new string once anything is appended.
						if( screen != "" )
						{
							screen += ",";
						}
						
						screen += timeScreen;						
					}
				}
			}
			
			// Dont insert performance/movie if screen is invalid
			if( screen != "" )
			{
				Map<String, String> curChildMap = new HashMap<String,String>();
				curChildMap.put( SCREEN, screen );
				
				if( children == null )
				{
					// The day listed already keeps its one child, now with the screens of both
					childData.get( groupData.indexOf(curGroupMap) ).set( 0, curChildMap );
				}
				else
				{
					// Add child data to children
					children.add(curChildMap);
					
					// Add children to the childData
					childData.add(children);
				}
			}
			else
			{
				// Because screen is invalid, we will remove the day
				groupData.remove(curGroupMap);
			}
		}
	}
	
	/**
	 * Custom implementation of the SimpleExpandableListAdapter
	 * Allows us to customise the output and layout of items
	 * inside of the ExpandableListView.
	 */
	public class MyAdapter extends SimpleExpandableListAdapter
	{
		private List<? extends List<? extends Map<String,?>>> mChildData;
		
        public MyAdapter( Context 		 	    context, 
                 List<? extends Map<String, ?>> groupData, 
                 int 								groupLayout, 
                 String[] 								groupFrom, 
                 int[]									groupTo, 
                 List<? extends List<? extends Map<String, ?>>> childData, 
                 int 								childLayout, 
                 String[] 								childFrom,
                 int[] 									childTo)
        {
            super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
            
            // This is so that we can access this data when the group view is expanded
            mChildData = childData;
        }
        
        /**
         * Called when the view is expanded/collapsed
         */
        @Override
        public View getGroupView( int groupPosition, boolean isExpanded, View convertView, ViewGroup parent )
        {
        	// Execute the default code
            View groupView = super.getGroupView( groupPosition, isExpanded, convertView, parent );
            
            // The non-commercial styling (when type is 3) is applied to the views the base adapter
            // returns.
            if( !SkApplication.isCommercial || SkApplication.type == 3 )
            {
            	TextView textPerformanceWeekday = (TextView)groupView.findViewById( R.id.textPerformanceWeekday );
            	textPerformanceWeekday.setTextAppearance( parent.getContext(), R.style.NMediumExpandableHeading );
            
            	TextView textPerformanceDate = (TextView)groupView.findViewById(R.id.textPerformanceDate);
            	textPerformanceDate.setTextAppearance( parent.getContext(), R.style.NMediumExpandableHeading );
            }
            

            // If the group is expanded
            if( isExpanded )
            {
            	// If it is a commercial cinema
            	if( SkApplication.isCommercial && SkApplication.type != 3 )
            	{
            		groupView.setBackgroundResource( R.drawable.bkg_item_down );
            	}
            	else
            	{
            		groupView.setBackgroundResource( R.drawable.n_bkg_item_down );
            	}
            }
            else
            {
            	if( SkApplication.isCommercial && SkApplication.type != 3 )
            	{
            		groupView.setBackgroundResource( R.drawable.list_item_hover );
            	}
            	else
            	{
            		groupView.setBackgroundResource( R.drawable.n_list_item_hover );
            	}
            }
            
            return groupView;
        }
		
        @Override
        public View getChildView( int groupPosition,
        					  	  int childPosition,
        						  boolean isLastChild, 
        						  View convertView, 
        						  ViewGroup parent )
        {
        	// Inflate a fresh container for the child rows
        	LayoutInflater inflater = getLayoutInflater();
        	View view = null;
        	if( SkApplication.isCommercial && SkApplication.type != 3 )
        	{
        		// A new container is inflated on every call and convertView is ignored. Each call
        		// also rebuilds all buttons, so expanding a day costs one inflation per screen and
        		// per time.
        		view = inflater.inflate( R.layout.performance_row_container, null );
        	}
        	else
        	{
        		view = inflater.inflate( R.layout.n_performance_row_container, null );
        	}
        	
        	// Layout for holding multiple row_items
        	LinearLayout viewPerformanceContainer = (LinearLayout)view.findViewById(R.id.layoutPerformanceContainer);
        	
            // Get the alt date
        	Map<String,String> group = (Map<String, String>)getGroup( groupPosition );
            final String altDate = group.get( ALTDATE );
            
            // Search for a match of the alt date from within skPerformances
            SkPerformance groupSkPerformance = null;
            List<SkPerformanceTime> skPerformanceTimes = new ArrayList<SkPerformanceTime>();
            
            for( SkPerformance skPerformance : PerformanceTask.skPerformances )
            {
            	// The group map's ALTDATE is trimmed, so getAltdate() is too. When several
            	// performances share an altdate, the day shows the times of all of them.
            	if( altDate.equals( skPerformance.getAltdate().trim() ) )
            	{
            		groupSkPerformance = skPerformance;
            		skPerformanceTimes.addAll( skPerformance.getTimes() );
            	}
            }
            
            if( groupSkPerformance == null )
            {
            	// Returning null from getChildView is allowed by the signature, but the list has
            	// no view to show for this row.
            	return null;
            }
            
            //
            // Get the date for group selected
            //
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date date = null;
            String newDate = group.get(ALTDATE);
            
            try
			{
				date = sdf.parse(newDate);
			}
            catch( ParseException e ){}
            
            // Set the timeid variable
            SkApplication.timeId = Integer.parseInt(newDate);
            
            // If the parse failed, date is still null and this throws. On success, Date.toString()
            // starts with the weekday, month and day, for example "Fri Jan 05", which is exactly
            // 10 characters.
            newDate = date.toString().substring(0, 10);
            
            // Set the relevant time fields in the top navigation
            setTimeButtonText( newDate );
            
            final String performanceDate = groupSkPerformance.getDate();
            
            // Current group selected has a list of screens (seperated by commas)
            Map<String,String> child = (Map<String,String>)getChild( groupPosition, childPosition );
            String[] screens = MovieDbAdapter.getStringArrayFromCsv( child.get(SCREEN) );
            
            Drawable backroundItem = getResources()
	          		   					.getDrawable( R.drawable.n_performance_row_bottom );
           
            //
            // Construct the row items
                       
            // Loop through all screens and add them and their times
        	for( int i = 0; i < screens.length; i++ )
        	{
        		final String screen = screens[i];        		
        		
        		// The table to hold a single row
        		TableLayout viewPerformanceRowItem = (TableLayout)inflater.inflate( R.layout.performance_row_item, null);
        		
        		// Access the heading for the button row
        		TextView textPerformancesCine = (TextView)viewPerformanceRowItem.findViewById(R.id.textPerformancesCine);
        		// A later prestige time overwrites this heading, so the heading shows "Prestige"
        		// if any time on this screen is flagged.
        		textPerformancesCine.setText( "Cine " + screen );
        		
        		// Access the button row
        		TableRow rowPerformanceTimes = (TableRow)viewPerformanceRowItem.findViewById(R.id.rowPerformanceTimes);
        		if( !SkApplication.isCommercial || SkApplication.type == 3 )
        		{
	        		rowPerformanceTimes.setBackgroundResource(R.drawable.n_performance_row_bottom);
	        		TableRow rowPerformanceTimesOld = (TableRow)viewPerformanceRowItem.findViewById(R.id.rowPerformanceTimesOld);
	        		rowPerformanceTimesOld.setBackgroundDrawable(backroundItem);
        		}
        		
        		// Padding for the heading
        		textPerformancesCine.setPadding( 10, 6, 10, 6 );
                
        		// Add the performance times for the current screen
        		for( SkPerformanceTime skPerformanceTime : skPerformanceTimes )
        		{
        			// Only add in the performance time for the current screen
        			if( screen.equals( skPerformanceTime.getScreen() ) )
        			{
        				final String uid 	  = skPerformanceTime.getUid();
        				final String showTime = skPerformanceTime.getShowTime();
        				final String showNum  = skPerformanceTime.getShowNum();
        				final String isReserved = skPerformanceTime.getIsreserved();
        				final String prestige = skPerformanceTime.getPrestige();
        					
        				// Add the button and set the onClick listener
        				Button btnPerformance = null;
        				if( SkApplication.isCommercial && SkApplication.type != 3 )
        				{
        					btnPerformance = (Button)inflater.inflate( R.layout.performance_button, null );
        				}
        				else
        				{
        					btnPerformance = (Button)inflater.inflate( R.layout.n_performance_button, null );
        				}
        				
        				if( prestige != null )
        				{
	        				if( prestige.equals("1") )
	        				{
	        					btnPerformance.setTextColor( Color.parseColor("#FF9900") );
	        					textPerformancesCine.setText( "Prestige Cine " + screen );
	        				}
        				}        				
        				
        				btnPerformance.setText( showTime );
        				btnPerformance.setOnClickListener( new View.OnClickListener()
        				{
        					@Override
        					public void onClick( View v )
        					{
        						// These cinema ids stop before SubmitTask starts, so no online
        						// check or performance data is written for them.
        						if( SkApplication.cinemaId == 1 
        								|| SkApplication.cinemaId == 59
        								|| SkApplication.cinemaId == 69
        								|| SkApplication.cinemaId == 8 )
        						{
        							// These cinemas do not allow online booking
        							AlertDialog.Builder builder = new AlertDialog.Builder( PerformanceActivity.this );
        				  			builder.setMessage("Sorry, you cannot book online for this performance.")
        				  			       .setCancelable(false)
        				  				   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        				  					   public void onClick( DialogInterface dialog, int id ) {	                    			
        				  						   dialog.cancel();
        				  					   }
        				  				   });
        				  			
        				  			alertDialog = builder.create();
        				  			alertDialog.show();  
        				  			
        				  			return;
        						}  						
        						
        						// The task starts before the fields below are set, but
        						// onPostExecute reads performanceIsReserved on the UI thread. That
        						// runs only after this handler returns, so the value is already
        						// assigned.
        						SubmitTask submitTask = new SubmitTask();
        						submitTask.execute();
        														
        						// Set the SkApplication performance data
        						SkApplication.performanceId = Integer.parseInt(uid);
        						SkApplication.performanceShowTime = showTime;
        						SkApplication.performanceShowNum = showNum;
        						SkApplication.performanceScreen = screen;
        						SkApplication.performanceDate = performanceDate; // formated
        						SkApplication.performanceAltDate = altDate;
        						
        						if( isReserved != null && isReserved.equals("1") )
        						{
        							SkApplication.performanceIsReserved = true;
        						}
        						else
        						{
        							SkApplication.performanceIsReserved = false;
        						}
        						
        						// Check if the timeid is okay
        						// Query to see if an existing time in the database is a match for the altdate
        						// If this date is not present in the database then we cannot send the user
        						// to the castList or seatingChart as neither of these activities have capacity
        						// for a null timeId but do have the capacity for a timeId of zero which will
        						// mean an alternative date display
        						String sql = "SELECT * FROM times WHERE date=? LIMIT 1";
								Cursor timeExists = SkApplication.db.rawQuery(sql, new String[] { altDate });
								
								// timeId is set to the altdate only if the times table holds that
								// date. Otherwise it is 0, which the next screens treat as an
								// alternative date display.
								if( timeExists.getCount() > 0 )
								{
									SkApplication.timeId = Integer.parseInt(altDate);
								}
								else
								{
									SkApplication.timeId = 0;
								}
        					}
        				});	
        				
        				TableRow.LayoutParams row = new TableRow.LayoutParams( TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT );
	        			row.leftMargin = 10;
	        			row.rightMargin = 10;
        				
	        			rowPerformanceTimes.addView( btnPerformance, row );

        			} // !if
        			
        		} // !for
        		
        		// Add to layout
        		viewPerformanceContainer.addView( viewPerformanceRowItem, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
        		
        	} // !For
        	
        	return view;
        }
		
	} // !MyAdapter
	
	private class SubmitTask extends AsyncTask<Void, Void, Void>
	{
		
		/**
		 * This stays false if the check throws, and onPostExecute then reports the cinema as
		 * offline.
		 */
		protected boolean isOnline = false;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			progressDialog = SkApplication.showLoadingDialogMessage( PerformanceActivity.this, 
																	 "Checking if the cinema is online...",
																	 true );
			progressDialog.setCancelable(false);
		}

		@Override
		protected Void doInBackground( Void... params )
		{
			try
			{
				Bapi bapi = new Bapi( PerformanceActivity.this );
				isOnline = bapi.isComplexOnline(SkApplication.cinemaUid);	
			}
			finally
			{
				// This dismiss runs on the background thread, in finally, so it happens even if
				// isComplexOnline throws. The exception still propagates, and onPostExecute is
				// then not reached.
				if( progressDialog != null )
				{
					progressDialog.dismiss();
				}
			}
			
			return null;
		}

        @Override
        protected void onPostExecute( Void result )
        {
        	if( !isOnline )
        	{
        		showDialogOK( "Sorry the cinema appears to be offline," +
        					  " please try again later." );
        	}
        	else
        	{
        		if( SkApplication.performanceIsReserved )
        		{
        			showSeatingWeb();
        		}
        		else
        		{
        			showSeatingUnreserved();
        		}
        	}
        }
        
		@Override
		protected void onCancelled()
		{
			if( progressDialog != null )
    		{
    			progressDialog.dismiss();
    		}
			
			// onCancelled already runs on the UI thread. runOnUiThread then calls showMovieList
			// directly.
			runOnUiThread( new Runnable()
			{
				public void run()
				{
					showMovieList();
				}
			});
		}
		
	} // ! SubmitTask
	
} // !PerformanceActivity
