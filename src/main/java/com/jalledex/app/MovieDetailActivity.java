/*
 * Shows a swipeable pager of movie detail pages built from a movie cursor, opening on the movie
 * named in the launching intent or held in the SkApplication globals. onResume settles which movie
 * to show. On the first run it waits for the first pre-draw to record the measured layout size
 * before calling initList; later resumes call initList directly. initList fetches the cursor,
 * which may relax global filters so the movie appears, then attaches MovieDetailAdapter to the
 * ViewPager and positions it. Each page selection runs initActivePage, which copies that row into
 * SkApplication, sends a tracking event, and moves the overlay and fragment holder onto the live
 * page. cursorList and currentCursorPosition are shared by all of these, and pager positions equal
 * cursor row positions.
 */
package com.jalledex.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalledex.app.ui.LinearLayoutMain;

public class MovieDetailActivity extends BaseActivity {
	private final String TAG = this.getClass().getSimpleName();
	private static final boolean DEBUG = false;	
	
	/**
	 * True until the first onResume installs the pre-draw listener; after that, resumes rebuild
	 * the pager by calling initList directly.
	 */
	boolean firstRun = true;
	
	public SkApplication skApp = null;
	MovieDbAdapter movieDb;

	String mMovieId = null;
	/**
	 * Cursor backing the pager, reassigned by initList and closed in onDestroy; row n is page n.
	 */
	public Cursor cursorList = null;
	/**
	 * Pager position of the active page, written by initList and onPageSelected and read by every
	 * lookup of the active or neighbouring fragments.
	 */
	public int currentCursorPosition = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.movie_detail);
	}
	
	@Override
	public void onResume(){
		super.onResume();

		// A missing extra reads as -1 and leaves the global movie untouched. A positive id
		// replaces the global. An explicit 0 falls back to the global, and if that is also 0 the
		// movie list is shown instead.
		int movieId = getIntent().getIntExtra("com.jalledex.app.movieId", -1);
		if(movieId > 0) SkApplication.movieId = movieId;
		
		if(movieId == 0){
			if(SkApplication.movieId == 0){
				showMovieList();
				return;
			} else {
				movieId = SkApplication.movieId;
			}
		}
		
		// Overwriting the extra with -1 means later resumes of the same intent, such as the one
		// onActivityResult triggers, keep the current global movie instead of reapplying the
		// launch id.
		getIntent().putExtra("com.jalledex.app.movieId", -1);

		if(firstRun) {
			
	        LinearLayoutMain layoutMain = (LinearLayoutMain) findViewById(R.id.layoutMain);
	        ViewTreeObserver vto = layoutMain.getViewTreeObserver(); 
	        // The listener stays attached and returns true so drawing goes on, but its own
	        // firstRun flag limits initList to the first pre-draw, when measured sizes exist; the
	        // size is stored only when both dimensions are positive.
	        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
	        	boolean firstRun = true;
                @Override 
                public boolean onPreDraw() { 
                	if(firstRun){
	                    int w = layoutMain.getMeasuredWidth(); 
	                    int h = layoutMain.getMeasuredHeight(); 
	
	                    if (w > 0 && h > 0) {
		                    SkApplication.phoneWidth = w;
		                    SkApplication.phoneHeight = h;
	                    }
	                    initList();
	                    firstRun=false;
                	}
                	return true;
                } 
            }); 	        
			
			// Cleared here rather than inside the listener, so the next onResume takes the direct
			// initList path.
			firstRun = false;
		} else {
			initList();
		}
		
		// Runs about 100 ms later on the main thread. It re-enables touch through
		// SkApplication.allowTouch and shows the introduction when hasSeenActivityBefore reports
		// false.
		final Handler handler = new Handler();
		Runnable r = new Runnable() {
			@Override
		     public void run() {
				SkApplication.allowTouch = true;
		    	if(!hasSeenActivityBefore()){
		    		showIntroduction();	
		    	}     
		     }
		};
		handler.postDelayed(r, 100);
	}
	
	@Override
	protected void onStop(){
		super.onStop();

	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		try {
			// Saves the current default font size into the private SkPreferences file and closes
			// the pager cursor; commit writes synchronously, and any exception is swallowed so
			// destruction completes.
			SharedPreferences sharedPrefs = getSharedPreferences("SkPreferences", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPrefs.edit();
	    
			editor.putInt("defaultFontSize", SkApplication.defaultFontSize);

			editor.commit();
			
			if(cursorList != null) {
				cursorList.close();
			}
		} catch(Exception e){
			
		}
	}

	// Items
	public ViewPager getViewpager() {
		// Returns null when the layout has no pager view; initList checks for that case.
		ViewPager pager = (ViewPager)findViewById(R.id.pager);
		return pager;
	}
	
	@Override
	public void initButtons(){
		initFooterButtons();
	}
	
	/**
	 * Refreshes the cinema and time filter labels on the two pages beside the active one, where
	 * the adapter still holds fragments with views. An empty time name is shown as "Anytime". An
	 * exception on one page is ignored, so the other page is still updated.
	 */
	public void setNeighbourFilterText() {
		int position = currentCursorPosition;
		MovieDetailAdapter adapter = (MovieDetailAdapter) getViewpager().getAdapter();

		DetailsFragment previousFragment = adapter.getFragment(position - 1); // Does not create on demand
		
		String timeName = SkApplication.timeName;
		if(timeName.equals("")) timeName = "Anytime";
		
		View fragmentView;
		if(previousFragment != null && previousFragment.getView() != null) {
			fragmentView = previousFragment.getView();
			try {
				setCinemaText(fragmentView);
				((TextView)fragmentView.findViewById(R.id.textFilterTime)).setText(timeName);
			} catch(Exception e) { }
		}
		DetailsFragment nextFragment = adapter.getFragment(position + 1); // Does not create on demand
		if(nextFragment != null && nextFragment.getView() != null) {
			fragmentView = nextFragment.getView();
			try {
				setCinemaText(fragmentView);
				((TextView)fragmentView.findViewById(R.id.textFilterTime)).setText(timeName);
			} catch(Exception e) { }
		}
	}
	
	/**
	 * With no global movie id, the full list is used and its first row becomes the chosen movie;
	 * an empty cursor on either path sends the user to the movie list instead.
	 */
	public void initList() {
		currentCursorPosition = 0;
		if(SkApplication.movieId == 0) {
			cursorList = SkApplication.db.getMovies();
			if(cursorList.moveToFirst() == false) {
				showMovieList();
				return;
			} else {
				SkApplication.movieId = cursorList.getInt(cursorList.getColumnIndex("_id"));
			}
		} else {
			// getMoviesForId may clear time, genre or cinema filters so that the requested movie
			// is present in the returned list.
			cursorList = getMoviesForId(SkApplication.movieId);
			if(cursorList.moveToFirst() == false) {
				showMovieList();
				return;
			}
		}
		
		// The adapter takes its page count from the cursor's row count once, here.
		MovieDetailAdapter mAdapter = new MovieDetailAdapter(getSupportFragmentManager(), cursorList);

		ViewPager mPager = getViewpager();
		if(mPager == null) {
			showMovieList();
		} else {
			// Reset neighbouring pages and init the active page when changing page
			mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
					// The neighbours are scrolled back to the top only once a swipe has settled.
					if(state == ViewPager.SCROLL_STATE_IDLE) {
						// currentCursorPosition has already been set by onPageSelected, so these
						// are the neighbours of the newly selected page.
						int position = currentCursorPosition;
						MovieDetailAdapter adapter = (MovieDetailAdapter) getViewpager().getAdapter();

						DetailsFragment previousFragment;
						ScrollView scrollMovieDetail;
						previousFragment = adapter.getFragment(position - 1);
						
						if(previousFragment != null && previousFragment.getView() != null) {
							scrollMovieDetail = (ScrollView) previousFragment.getView().findViewById(R.id.scrollMovieDetail);
							scrollMovieDetail.scrollTo(0, 0);
						}
						
						DetailsFragment nextFragment = adapter.getFragment(position + 1);
						if(nextFragment != null && nextFragment.getView() != null) {
							scrollMovieDetail = (ScrollView) nextFragment.getView().findViewById(R.id.scrollMovieDetail);
							scrollMovieDetail.scrollTo(0, 0);
						}
					}
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					// Must be stored before initActivePage, which reads the position from this
					// field rather than from a parameter.
					currentCursorPosition = position;
					initActivePage();
				}
			});
			
			// Finds the row whose _id matches; once found, the loop just runs the cursor to its
			// end. When no row matches, position 0 is used and its movie becomes the chosen one.
			if(SkApplication.movieId > 0) {
				
				int columnMovieId;
				int moveToPosition = -1;
				int rowMovieId;
				
				cursorList.moveToFirst();
				columnMovieId = cursorList.getColumnIndex("_id");
				while (!cursorList.isAfterLast()) {
					if (moveToPosition != -1) {
						cursorList.moveToNext();
						continue;
					}
					
					rowMovieId = cursorList.getInt(columnMovieId);
					if (SkApplication.movieId == rowMovieId) {
						moveToPosition = cursorList.getPosition();
					}
					cursorList.moveToNext();
				}
				// Example: with rows holding ids 7, 42 and 9 and movieId 42, moveToPosition is 1
				// and the pager opens on the second page.
				if(moveToPosition != -1) {
					mPager.setCurrentItem(moveToPosition, false);
					currentCursorPosition = moveToPosition;
				} else {
					currentCursorPosition = 0;
					mPager.setCurrentItem(0, false); 
					cursorList.moveToFirst();
					SkApplication.movieId = cursorList.getInt(cursorList.getColumnIndex("_id"));
				}
			}
			
			// A failing setAdapter falls back to the movie list, and initStyle and initButtons
			// still run through finally.
			try {
				mPager.setAdapter(mAdapter);
			} catch(Exception e) {
				showMovieList();
			} finally {
				initStyle();
				initButtons();
			}
		}
	}

	/**
	 * Returns null when the adapter holds no fragment at the current position, for example before
	 * the pager has instantiated that page.
	 */
	public DetailsFragment getCurrentPage(){
		MovieDetailAdapter adapter = (MovieDetailAdapter) getViewpager().getAdapter();
		DetailsFragment activeFragment = adapter.getFragment(currentCursorPosition);
		return activeFragment;		
	}
	
	/**
	 * Each showAreaFilter variant hands off to the active page's fragment; this one passes false
	 * for forcing the filter to the current movie.
	 */
	@Override
	public void showAreaFilter() {
		
		DetailsFragment fragment = getCurrentPage();
		fragment.showAreaFilter(false);
		
	}
	
	public void showAreaFilter(boolean forceToMovieId) {
		DetailsFragment fragment = getCurrentPage();
		fragment.showAreaFilter(forceToMovieId);
	}

	@Override
	public void showAreaFilter(int movieId, int returnToList){
		// Any positive movieId turns on filtering by movie; zero or a negative id leaves it off.
		// returnToList is passed through unchanged.
		boolean filterByMovie = false;
        if(movieId > 0){
        	filterByMovie = true;
        }
	
		DetailsFragment fragment = getCurrentPage();
		fragment.showAreaFilter(filterByMovie, returnToList);

	}
	
	/**
	 * Makes the page at currentCursorPosition the active one. It publishes that row's id, name and
	 * rating to SkApplication, logs a MovieDetail event with the genre, and gives that page a
	 * fresh holder and a slide-up overlay. It then removes the holders from the adjacent pages and
	 * closes open overlays.
	 */
	protected void initActivePage(){
		int position = currentCursorPosition;

		MovieDetailAdapter adapter = (MovieDetailAdapter) getViewpager().getAdapter();

		// Set movie from cursor
		cursorList.moveToPosition(position);
		// The position is within range because the adapter count was taken from this same cursor.
		SkApplication.movieId = cursorList.getInt(cursorList.getColumnIndex("_id"));
		SkApplication.movieName = cursorList.getString(cursorList.getColumnIndex("name"));

		Tracker event = new Tracker("MovieDetail");
		event.addDefaults();
		event.add("genreName", SkApplication.genreName);

		event.commit();
		
		String movieRestrictionReason = cursorList.getString(cursorList.getColumnIndex("restriction_reason"));
		String movieRestriction = cursorList.getString(cursorList.getColumnIndex("restriction"));
		// Both values are upper-cased so the "PG" and "MA" replacements below match regardless of
		// the stored case.
		if(movieRestriction != null) movieRestriction = movieRestriction.toUpperCase();
		if(movieRestrictionReason != null) movieRestrictionReason = movieRestrictionReason.toUpperCase();
		
		// Example: restriction "M", reason "PG VIOLENCE" gives "PG" with reason " VIOLENCE". A
		// reason with the word MA then appends "M" to a rating without one, so restriction "13"
		// with reason "MA V" gives "13M" and reason " V".
		if(movieRestrictionReason != null && movieRestrictionReason.matches("(?i).*PG.*")) {
			// This test has no word boundaries, so PG anywhere in the reason triggers it; for
			// example, reason "PG13 LANGUAGE" gives restriction "PG" and reason "13 LANGUAGE".
			movieRestriction = "PG";
			movieRestrictionReason = movieRestrictionReason.replace("PG", "");
		}
		
		// The \b boundaries make only a standalone MA count, so "DRAMA" or "MAX" in a reason
		// leaves the restriction alone.
		if(movieRestrictionReason != null && movieRestrictionReason.matches("(?i).*\\bMA\\b.*")) {
			if(movieRestriction == null) movieRestriction = "";
			if(!movieRestriction.contains("M")) movieRestriction += "M";
			movieRestrictionReason = movieRestrictionReason.replaceAll("\\bMA\\b", "");
		}

		// Only a restriction that is still null or empty becomes "TBA". For example, no
		// restriction and no reason gives "TBA", while no restriction with reason "MA" gives "M".
		if(movieRestriction == null || movieRestriction.equals("")){
			movieRestriction = "TBA";
		}
			
			
		SkApplication.movieRestriction = movieRestriction;
		SkApplication.movieRestrictionReason = movieRestrictionReason;
		
		// Set OVERLAY on visible movie
		DetailsFragment activeFragment = adapter.getFragment(position);
		if(activeFragment != null && activeFragment.getView() != null) {
			View activeFragmentView = activeFragment.getView();
			activeFragment.addPaddingForOverlay(activeFragmentView);

			// Set tag on page layout
			activeFragmentView.setTag(new StringBuilder("fragmentView").append(position).toString());
			
			activeFragment.initFragmentButtons( Integer.toString( SkApplication.movieId), activeFragmentView);

			// A new transparent, invisible holder with id fragmentAreaDetail is added each time a
			// page becomes active; the neighbouring pages lose theirs below.
			FrameLayout fragmentArea = new FrameLayout(this);
			fragmentArea.setLayoutParams( new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			fragmentArea.setId(R.id.fragmentAreaDetail);
			fragmentArea.setBackgroundColor(Color.TRANSPARENT);
			fragmentArea.setVisibility(View.INVISIBLE);
			
			// Add FragmentArea to parent layout
			RelativeLayout layoutMovieDetailArea = (RelativeLayout)activeFragmentView.findViewById(R.id.layoutMovieDetailArea);
			layoutMovieDetailArea.addView(fragmentArea);

			// Set overlay visible on active fragment
			LinearLayout layoutMovieDetails;
			layoutMovieDetails = (LinearLayout)activeFragment.getView().findViewById(R.id.layoutMovieDetails);
			LinearLayout layoutOverlay = (LinearLayout)activeFragment.getView().findViewById(R.id.layoutMovieDetailOverlay);
			// Make overlay active with animation
			if(layoutOverlay.getVisibility() != View.VISIBLE) {
				layoutOverlay.setVisibility(View.VISIBLE);
				layoutMovieDetails.setPadding(0, 0, 0, layoutOverlay.getHeight());			
				Animation slideUpOverlay = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
				layoutOverlay.startAnimation(slideUpOverlay);
			}
		}
		
		// Clean up the previous movie
		DetailsFragment previousFragment = adapter.getFragment(position - 1);
		FrameLayout fragmentArea;
		// Each neighbour that still has a view triggers killOverlays and loses its
		// fragmentAreaDetail holder, if it has one.
		if(previousFragment != null && previousFragment.getView() != null) {
			// Close open overlays
			SkApplication.killOverlays(this);

			// REMOVE DIALOG / FILTER MENU FRAGMENT HOLDER
			fragmentArea = (FrameLayout)previousFragment.getView().findViewById(R.id.fragmentAreaDetail);
			if(fragmentArea != null) {
				ViewGroup fragmentAreaParent = (ViewGroup)fragmentArea.getParent();
				fragmentAreaParent.removeView(fragmentArea);
			}
		}
		DetailsFragment nextFragment = adapter.getFragment(position + 1);
		if(nextFragment != null && nextFragment.getView() != null) {
			// Close open overlays
			SkApplication.killOverlays(this);

			// REMOVE DIALOG / FILTER MENU FRAGMENT HOLDER
			fragmentArea = (FrameLayout)nextFragment.getView().findViewById(R.id.fragmentAreaDetail);
			if(fragmentArea != null) {
				ViewGroup fragmentAreaParent = (ViewGroup)fragmentArea.getParent();
				fragmentAreaParent.removeView(fragmentArea);
			}
		}
	}
	
	/**
	 * Linear scan by _id. It returns false for a null or empty cursor or one without an _id
	 * column, and leaves the cursor on the match or after the last row, so callers must reposition
	 * it.
	 */
	public boolean isMovieInList(int movieId, Cursor cursor) {
		if(cursor == null || cursor.getCount() < 1) return false;
		int fieldId = cursor.getColumnIndex("_id");
		int rowMovieId;

		if(fieldId == -1) return false;
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			rowMovieId = cursor.getInt(fieldId);
			if (movieId == rowMovieId) {
				return true;
			}
			cursor.moveToNext();
		}
		return false;
	}

	/**
	 * Returns the current movie list from SkApplication.db.getMovies. When the requested movie is
	 * missing from it, the movie's own row is loaded together with all its showtimes, global
	 * filters that exclude it are cleared, and the list is queried again.
	 */
	public Cursor getMoviesForId(int movieId) {
		Cursor cursorList = SkApplication.db.getMovies();

		// Example: movieId 42 gives "SELECT movies.*, GROUP_CONCAT(cinema_ids) AS cinema_ids,
		// GROUP_CONCAT(date) AS date FROM movies LEFT JOIN times ON movies._id = times.movie_id
		// WHERE movies._id = 42 GROUP BY movies._id", one row joining the movie's showtime values
		// with commas.
		String movieQuery = String.format("SELECT %1$s.*, GROUP_CONCAT(%2$s) AS %2$s, GROUP_CONCAT(%7$s) AS %7$s FROM %1$s " +
			"LEFT JOIN %3$s ON %1$s.%4$s = %3$s.%5$s " +
			"WHERE %1$s.%4$s = %6$s " +
			"GROUP BY %1$s.%4$s",
			"movies", "cinema_ids", "times", "_id", "movie_id", movieId, "date");
		
		// An id of zero or below skips all checks and returns the unfiltered list query.
		if(movieId > 0) {
			boolean isCommercial, isComingSoon;
			String cinemaIds;
			String genreIds, displayTimes;
			Cursor cursorMovie = SkApplication.db.rawQuery(movieQuery, null);
			if(cursorMovie.moveToFirst()) {
				// MOVIE FOUND
				boolean foundInList = isMovieInList(movieId, cursorList);
				if(foundInList == false) {
					// Check to see if times instance exists
					if(SkApplication.timeId > 0) {
						// If not change timeId and vice versa
						displayTimes = cursorMovie.getString(cursorMovie.getColumnIndex("date"));
						// A substring test on the comma-joined dates. When the time id text is
						// absent, the time filter is cleared, the header is refreshed and the list
						// is queried again, returning early if the movie now appears.
						if(displayTimes == null || displayTimes.indexOf(String.valueOf(SkApplication.timeId)) == -1) {
							SkApplication.timeId = 0;
							initTimeHeader();
							cursorList = SkApplication.db.getMovies();
							// Check for movie id in list again
							if(isMovieInList(movieId, cursorList) == true) {
								return cursorList;
							}
						}
					}

					// determine if commercial or not
					isCommercial = true;
					// A nouveau value of 1 marks the movie as not commercial; the global
					// commercial and coming-soon flags are set from the movie's own row before the
					// final query.
					if(cursorMovie.getInt(cursorMovie.getColumnIndex("nouveau")) == 1){
						isCommercial = false;
					}
					// sync the global commercial flag with the movie
					if(isCommercial != SkApplication.isCommercial){
						SkApplication.isCommercial = isCommercial;
					}
					
					// determine if coming soon or not
					isComingSoon = false;
					if(cursorMovie.getInt(cursorMovie.getColumnIndex("coming_soon")) == 1){
						isComingSoon = true;
					}
					// sync the global coming soon flag with the movie
					if(isComingSoon != SkApplication.isComingSoon){
						SkApplication.isComingSoon = isComingSoon;
					}

					// Make sure filter has correct values
					if(SkApplication.genreId != 0) {
						genreIds = cursorMovie.getString(cursorMovie.getColumnIndex("genre_ids"));
						// Wrapping the id in commas makes genre 5 search for ",5,", which is found
						// in ",3,5," but not in ",15,".
						String t = String.format(",%s,", SkApplication.genreId);
						if(genreIds.indexOf(t) == -1) {
							SkApplication.genreId = 0;
							SkApplication.genreName = "";
						}
					}
					
					// FILTER CINEMA/REGION/TYPE if Item does not exist in cursor
					if(SkApplication.cinemaId != 0) {
						cinemaIds = cursorMovie.getString(cursorMovie.getColumnIndex("cinema_ids"));
						String t = String.format(",%s,", SkApplication.cinemaId); // ,3,
						// A cinema the movie is not shown at clears the cinema, region and type
						// filters together, since they narrow the list as a set.
						if(cinemaIds == null || cinemaIds.indexOf(t) == -1) {
							SkApplication.cinemaId = 0;
							SkApplication.cinemaName = "";
							SkApplication.regionId = 0;
							SkApplication.regionName = "";
							SkApplication.type = 0;
							SkApplication.typeName = "";
						}
					}
					// Returned even if the movie is still absent; initList then falls back to the
					// first row.
					cursorList = SkApplication.db.getMovies();
				}
			}
		}

		return cursorList;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A non-OK result with request code 3 goes to the base class. Any other request closes
		// overlays and reruns onResume to rebuild the pager.
		if(resultCode != RESULT_OK){ // close overlays if the result is not ok
			if(requestCode == 3) {
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				SkApplication.killOverlays(this);
				onResume();
			}
			return;
		}

		// strip the fragment index bits from the request code
        int fixedRequestCode = requestCode & 0xffff;
		if(fixedRequestCode == 3) {
			super.onActivityResult(fixedRequestCode, resultCode, data);
		} else {
			try {
				ViewPager pager = getViewpager();
				// Forwarded to the fragment at the pager's current item; exceptions, such as a
				// missing adapter or fragment, are ignored.
				DetailsFragment fragment = ((MovieDetailAdapter)pager.getAdapter()).getFragment(pager.getCurrentItem());
				fragment.onActivityResult(fixedRequestCode, resultCode, data);
			} catch(Exception e){ // not supposed to happen
			}
		}
	}	

	/**
	 * On the next pre-draw, scrolls the active page so its Facebook button sits about a third of
	 * the screen height below the scroll view's top. It then adds IntroductionMovieDetail to
	 * layoutFullScreenOverlay, passing the on-screen positions of the scroll view, the sharing
	 * area, and the play and book buttons as arguments.
	 */
	private void showIntroduction() {
 
		
        LinearLayoutMain layoutMain = (LinearLayoutMain) findViewById(R.id.layoutMain);
        ViewTreeObserver vto = layoutMain.getViewTreeObserver(); 
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
        	// The listener stays registered, but this flag makes its body run only once.
        	boolean firstRun = true;
               public boolean onPreDraw() { 
            	if(firstRun){
                   firstRun = false;
                    DetailsFragment fragDetails = getCurrentPage();
                    
                    if(fragDetails != null && fragDetails.getView() != null){
        				ScrollView  scrollMovieDetail = (ScrollView) fragDetails.getView().findViewById(R.id.scrollMovieDetail);

        				int scrollY = 0;
        				ImageView btnFacebook = (ImageView) fragDetails.getView().findViewById(R.id.btnFacebook);
        				View viewScrollTo = btnFacebook; 

        				// Sum the offsets up to the scroll view
        	    	    while (viewScrollTo.getParent() != scrollMovieDetail && viewScrollTo.getParent() != viewScrollTo.getRootView() ) {
        	    	    		// Adds the top of the button and of each ancestor below the scroll
        	    	    		// view's direct child. Example: button top 40 inside a row at 900
        	    	    		// gives 940, and a 1200 px screen then gives 940 - 400 = 540.
        	    	    		scrollY += viewScrollTo.getTop();
        	    		        viewScrollTo = (View) viewScrollTo.getParent();
        	    		    }        	    	    
        				scrollY -= SkApplication.getScreenHeight(MovieDetailActivity.this)/3;
        				final int scrollYfinal = scrollY;
        				final ScrollView scrollViewForRun = scrollMovieDetail;
        				// Posted so the scroll runs after the current layout pass rather than
        				// during pre-draw.
        				scrollViewForRun.post(new Runnable() {

        	    	         @Override
        	    	         public void run() {                           
        	    	        	 scrollViewForRun.scrollTo(scrollViewForRun.getLeft(), scrollYfinal);
        	    	         }
        	    	     });
        		    	    

                        FragmentManager fragManager = getSupportFragmentManager();
                        FragmentTransaction ft = fragManager.beginTransaction();
                        
                        Fragment fragment = IntroductionMovieDetail.newInstance();
                        ft.add( R.id.layoutFullScreenOverlay, fragment, "introduction");
                        
                        Bundle extras = new Bundle();
        	    	    int scrollTopY = getRelativeTop(scrollMovieDetail);
        	    	    extras.putInt("scrollTopY", scrollTopY);

        		    	// Example: scrollTopY 100, button height 60 and a 1200 px screen give 100
        		    	// - 60 + 400 = 440.
        		    	extras.putInt("sharingTop", scrollTopY - btnFacebook.getHeight() + SkApplication.getScreenHeight(MovieDetailActivity.this)/3);
        		    	ImageButton btnMovieDetailPlay =(ImageButton) fragDetails.getView().findViewById(R.id.btnMovieDetailPlay);
        		    	int trailerX = getRelativeLeft(btnMovieDetailPlay);
        		    	int trailerY = getRelativeTop(btnMovieDetailPlay);
        		    	extras.putInt("trailerX", trailerX);
        		    	extras.putInt("trailerY", trailerY);

        		    	Button btnMovieDetailBook = (Button) fragDetails.getView().findViewById(R.id.btnMovieDetailBook);
        		    	int bookX = getRelativeLeft(btnMovieDetailBook);
        		    	int bookY = getRelativeTop(btnMovieDetailBook);
        		    	// Moves bookY one button height above the button's top edge.
        		    	bookY -= btnMovieDetailBook.getHeight();
        		    	extras.putInt("bookY", bookY);
        		    	extras.putInt("bookX", bookX);

        		    	fragment.setArguments(extras);

                        // Allows the commit even after state has been saved; in that case the
                        // introduction fragment may not be restored with the activity.
                        ft.commitAllowingStateLoss();
                        
                    }
            	}
                    return true; 
               } 
           }); 
	}

}
