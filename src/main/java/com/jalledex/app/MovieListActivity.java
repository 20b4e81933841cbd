/*
 * Shows a grid of movies built from the shared SkApplication filter state, with a scrollable row
 * of genre options above it. onCreate clears the selected movie, and onResume logs a tracker event
 * and rebuilds the grid through initList, which queries the database and then drops the genre,
 * time and coming-soon filters in turn while the result stays empty. Each genre option writes
 * SkApplication.genreId and genreName, and calls initList again only when the id changed;
 * highlightGenre marks the chosen option. onActivityResult copies results from the search, cinema
 * and time screens into the shared state and calls onResume to redraw.
 */
package com.jalledex.app;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jalledex.app.ui.LinearLayoutMain;
import com.jalledex.app.ui.MovieTableLayout;

public class MovieListActivity extends BaseActivity {
	
	private final String TAG = this.getClass().getSimpleName();

	private static final boolean DEBUG = false;


	/**
	 * Clears the selected movie in shared state so an earlier choice does not carry into this
	 * screen; in coming-soon mode the cinema and type are cleared as well.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		this.setContentView(R.layout.movie_list);
				
		if (SkApplication.isComingSoon == true) {
			//Coming Soon
			SkApplication.cinemaId = 0;
			SkApplication.cinemaName = "";
			SkApplication.type = 0;
			SkApplication.typeName = "";
		}
		
		SkApplication.movieId = 0;
		SkApplication.movieName = "";
		SkApplication.movieRestriction = "";
		SkApplication.movieRestrictionReason = "";
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Records a "MovieList" event carrying the current genre name each time the screen
		// resumes, including the refreshes that onActivityResult triggers by calling onResume.
		Tracker event = new Tracker("MovieList");
		event.addDefaults();
		event.add("genreName", SkApplication.genreName);
		event.commit();
		
		// Any exception from initList is dropped here, so a failed query or missing view leaves
		// the grid as it was and onResume still goes on to the introduction check.
		try {
			this.initList();
		} catch (Exception ex) {
		}
		
		if (this.hasSeenActivityBefore() == false) {
			this.showIntroduction();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		MovieTableLayout tableMovies = (MovieTableLayout) findViewById(R.id.tableMovies);
		tableMovies.removeAllCells();
		tableMovies.setMyAdapter(null);
	}

	@Override
	public void initButtons() {
		super.initButtons();

		//Top
		ImageButton btnSearch = (ImageButton) this.findViewById(R.id.btnSearch);
		// Only layouts that contain btnSearch get the search handler; otherwise nothing is wired.
		if (btnSearch != null) {
			btnSearch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MovieListActivity.this.showSearch();
				}
			});
		}
	}

	public void initStyle() {
		super.initStyle();

		ViewGroup layoutBackground = (ViewGroup) this.findViewById(R.id.fragmentArea);
		int backgroundColor = 0;
		// The same rule picks blue or green throughout this class: blue only when isCommercial is
		// true and type is not 3, so type 3 is always green.
		if (SkApplication.isCommercial == true && SkApplication.type != 3) {
			//backgroundBlue
			backgroundColor = SkApplication.getColor("backgroundBlueAlt");
		} else {
			//backgroundGreen
			backgroundColor = SkApplication.getColor("backgroundGreenAlt");
		}		
		if (layoutBackground != null) {
			layoutBackground.setBackgroundColor(backgroundColor);
		}
	}

	/**
	 * getMovies takes no arguments, so it reads the filters from SkApplication. Each fallback
	 * below resets a shared field for good. For example, with genreId 5 and a time filter that
	 * together match nothing, genreId becomes 0 and the query reruns; if it is still empty, timeId
	 * and timeName are cleared and it reruns again. The header and later screens then see the
	 * relaxed filters.
	 */
	private void initList() {
		//Coming Soon
		if (SkApplication.isComingSoon == true) {
			// Coming-soon movies are not tied to a place, so cinema, type and region are zeroed
			// and the cinema label shows "Coming Soon".
			SkApplication.cinemaId = 0;			
			SkApplication.cinemaName = "Coming Soon";
			SkApplication.type = 0;
			SkApplication.typeName = "";
			SkApplication.regionId = 0;
			SkApplication.regionName = "";
			
			TextView textFilterCinema = (TextView) this.findViewById(R.id.textFilterCinema);
			textFilterCinema.setText("Coming Soon");
		}
		
		//Get the movies
		Cursor cursorList = SkApplication.db.getMovies();

		//Check if no movies have been found and the movies have been filtered
		if (cursorList.getCount() == 0 && SkApplication.genreId > 0) {
			//Reset the genre and search for all genres
			SkApplication.genreId = 0;
			cursorList = SkApplication.db.getMovies();
		} 
		
		if (cursorList.getCount() == 0 && SkApplication.timeId > 0) {
			//Reset the time filter and search again
			SkApplication.timeId = 0;
			SkApplication.timeName = "";
			cursorList = SkApplication.db.getMovies();
		}
		
		if (cursorList.getCount() == 0 && SkApplication.isComingSoon == true) {
			//Go back to current, no "coming soon" movies found
			SkApplication.isComingSoon = false;
			cursorList = SkApplication.db.getMovies();
		}

		// The adapter reads its fields from this cursor, and the row count comes from the
		// movielist_rows resource; both are handed to the table together.
		MovieTableLayout tableMovies = (MovieTableLayout) findViewById(R.id.tableMovies);

		//Show all movies for selected time
		MovieTableCursorAdapter moviePosterCursorAdapter =
				new MovieTableCursorAdapter(
						MovieListActivity.this, 
						R.layout.movie_list_cell,
						cursorList,
						MovieTableCursorAdapter.from,
						MovieTableCursorAdapter.to);
		
		int numRows = Integer.parseInt(getString(R.integer.movielist_rows));
		tableMovies.setMyAdapter(moviePosterCursorAdapter, numRows);
		
		HorizontalScrollView scrollMovieList = (HorizontalScrollView) this.findViewById(R.id.scrollMovieList);
		// Scrolls back to the first movie so a rebuilt list does not keep the old horizontal
		// offset.
		scrollMovieList.fullScroll(HorizontalScrollView.FOCUS_LEFT);
		
		//Update table with new images
		tableMovies.loadImages();
	}

	public void initMovieHeader() {
		//Adds all the filters to the top of the list e.g.,
		//ALL MOVIES A CANADIAN FILM, DRAMA, SCIENCE FICTION
		this.initGenreSearchHeader();
	}

	/**
	 * Rebuilds the genre row: an "All" option first, then one option per genre that appears among
	 * the movies matching every filter except genre. Layouts without rowGenreFilter get nothing.
	 */
	public void initGenreSearchHeader() {
		TableRow rowGenreFilter = (TableRow) this.findViewById(R.id.rowGenreFilter);
		if (rowGenreFilter != null) {
			// Clearing first keeps repeated calls from stacking duplicate options.
			rowGenreFilter.removeAllViews();
			
			//Genre Background and divider lines
			HorizontalScrollView scrollGenreBackground = (HorizontalScrollView) this.findViewById(R.id.scrollGenreBackground);
			if (SkApplication.isCommercial == true && SkApplication.type != 3) {
				//Blue
				scrollGenreBackground.setBackgroundResource(R.drawable.bkg_topbar1);
			} else {
				//Green
				scrollGenreBackground.setBackgroundResource(R.drawable.n_bkg_topbar1);
			}

			//All Genres
			View genreFilterOptionAll = this.getLayoutInflater().inflate(R.layout.genre_filter, rowGenreFilter, false);
			genreFilterOptionAll.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			TextView textGenreFilterAll = (TextView) genreFilterOptionAll.findViewById(R.id.textGenreFilterName);
			textGenreFilterAll.setText(this.getString(R.string.filterAllGenres));

			//Hide the left divider line for the first option
			View genreFilterAllSeperator = genreFilterOptionAll.findViewById(R.id.genreFilterSeperator);
			// The first option has no neighbour on its left, so its divider is hidden.
			genreFilterAllSeperator.setVisibility(View.GONE);

			// Tags of the form "genreId" + id let highlightGenre(int) find an option with
			// findViewWithTag; "All" uses 0 because genreId 0 means no genre filter.
			genreFilterOptionAll.setTag("genreId0");
			genreFilterOptionAll.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					int currentGenreId = SkApplication.genreId;
					
					SkApplication.genreId = 0;
					SkApplication.genreName = "ALL MOVIES";

					// Only a real change re-highlights, closes overlays and reloads; clicking
					// "All" while already on all genres does nothing visible. The " AT" form is
					// used when a cinema is selected.
					if (currentGenreId != SkApplication.genreId) {
						TextView textFilterGenre = (TextView) MovieListActivity.this.findViewById(R.id.textFilterGenre);
						textFilterGenre.setText("ALL MOVIES");
						if (SkApplication.cinemaId != 0) {
							textFilterGenre.setText("ALL MOVIES AT");
						}
						
						//Highlight button
						MovieListActivity.this.highlightGenre(view, false);
						
						//Close fragment
						SkApplication.killOverlays(MovieListActivity.this);
						
						//Initialise the list with movies of the genre
						MovieListActivity.this.initList();
					}
				}
			});
			rowGenreFilter.addView(genreFilterOptionAll);
			
			//Get movie genre Ids for furthur filtering
			//Get movies regardless of genre filter
			int tmpGenreId = SkApplication.genreId;
			SkApplication.genreId = 0;
			Cursor movieGenreIds = SkApplication.db.getMovies();
			SkApplication.genreId = tmpGenreId;
			
			//Get the csv genre Ids
			String csvGenreIds = "";
			movieGenreIds.moveToFirst();
			while(!movieGenreIds.isAfterLast()) {
				csvGenreIds += movieGenreIds.getString(movieGenreIds.getColumnIndex("genre_ids"));

				movieGenreIds.moveToNext();
			}

			// An empty cursor skips the loop and leaves the text empty, so the method returns here
			// with only the "All" option, skipping the highlight and the pre-draw step below.
			if (csvGenreIds == null || csvGenreIds.equals("")) {
				return;
			}
			
			String[] genreIdsArray = MovieDbAdapter.getStringArrayFromCsv(csvGenreIds);
	        // getStringArrayFromCsv splits the text, and the join rebuilds a plain comma list for
	        // the SQL IN clause.
	        csvGenreIds = TextUtils.join(",", genreIdsArray);
			
	        //Create Filter
	        String selection = "";
			// For ids 1, 4 and 7 the final selection reads "1=1  AND _id IN (1,4,7) ", and the
			// genres come back sorted by name.
			selection += String.format(" AND %s IN (%s) ", "_id", csvGenreIds);

			//Start queries
			selection = "1=1 " + selection;

			Cursor genreCursor = SkApplication.db.query("genres", new String[] {"_id", "name"}, selection, null, "name ASC");
			
			genreCursor.moveToFirst();
			while(genreCursor.isAfterLast() == false) {
				// Final copies, because each option's click handler keeps its own genre id and
				// name.
				final String genreId = genreCursor.getString(genreCursor.getColumnIndex("_id"));
				final String genreName = genreCursor.getString(genreCursor.getColumnIndex("name"));

				View genreFilterOption = this.getLayoutInflater().inflate(R.layout.genre_filter, rowGenreFilter, false);
				genreFilterOption.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
				
				//Genre name
				TextView textGenreFilter = (TextView) genreFilterOption.findViewById(R.id.textGenreFilterName);
				// Only the label is upper-cased; genreName keeps the database spelling.
				textGenreFilter.setText(genreName.toUpperCase());

				genreFilterOption.setTag("genreId" + genreId);
				genreFilterOption.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {						
						int currentGenreId = SkApplication.genreId;
						
						SkApplication.genreId = Integer.parseInt(genreId);
						SkApplication.genreName = genreName;
	
						TextView textFilterGenre = (TextView) MovieListActivity.this.findViewById(R.id.textFilterGenre);
						// The label is refreshed on every click, even on the option already
						// chosen, but the list reloads only when the id changed.
						if (textFilterGenre != null && !SkApplication.genreName.trim().equals("")) {
							if (SkApplication.cinemaId != 0) {
								textFilterGenre.setText(SkApplication.genreName.toUpperCase() + " AT");
							} else {
								textFilterGenre.setText(SkApplication.genreName.toUpperCase());
							}
						}
						
						if (currentGenreId != SkApplication.genreId) {
							//Highlight button
							MovieListActivity.this.highlightGenre(view, false);
							
							//Close fragment
							SkApplication.killOverlays(MovieListActivity.this);
							
							//Initialise the list with movies of the genre
							MovieListActivity.this.initList();
						}
					}
				});
				rowGenreFilter.addView(genreFilterOption);
				
				genreCursor.moveToNext();
			}
			
			// With no genre filter, "All" is highlighted right away without scrolling, and the
			// label is reset to match.
			if (SkApplication.genreId == 0) {
				this.highlightGenre(genreFilterOptionAll, false);
				
				//Check if the filter all is selected
				TextView textFilterGenre = (TextView) this.findViewById(R.id.textFilterGenre);
				if (textFilterGenre != null) {
					textFilterGenre.setText("ALL MOVIES");
					if (SkApplication.cinemaId != 0) {
						textFilterGenre.setText("ALL MOVIES AT");
					}
				}
			}
			
			//Add the preview draw so that it can highlight the selected genre when the contents have been drawn
			ViewTreeObserver vto = rowGenreFilter.getViewTreeObserver();	
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				boolean firstRun = true;

				public boolean onPreDraw() {
					//Only highlight on the first run
					if (firstRun == true) {
						MovieListActivity.this.highlightGenre(SkApplication.genreId);
						
						firstRun = false;
					}
					return true;
				}
			});
		} //end rowFilterGenre
	}
	
	/**
	 * Finds the option by its tag and highlights it with scrolling. A genre that has no option in
	 * the row is ignored.
	 */
	public void highlightGenre(int genreId) {
		TableRow rowGenreFilter = (TableRow) this.findViewById(R.id.rowGenreFilter);
		View genreFilterOption = rowGenreFilter.findViewWithTag("genreId" + genreId);
		
		if (genreFilterOption != null) {
			this.highlightGenre(genreFilterOption, true);
		}
	}
	
	/**
	 * Every child of the row must contain textGenreFilterName and imageGenreFilterName, as
	 * genre_filter cells do. All of them are reset first so that only one option stays
	 * highlighted. A view with no parent is ignored.
	 */
	public void highlightGenre(View view, boolean scrollToGenre) {
		TableRow viewParent = (TableRow) view.getParent();
		if (viewParent != null) {
			//Unhighlight all rows (must do all to ensure not double highlighting)
			int childrenCount = viewParent.getChildCount();
			for (int i = 0; i < childrenCount; i++) {
				View child = viewParent.getChildAt(i);
				TextView textGenreFilterName = (TextView) child.findViewById(R.id.textGenreFilterName);
				textGenreFilterName.setTextColor(SkApplication.getColor("grey"));
				
				ImageView imageGenreFilterName = (ImageView) child.findViewById(R.id.imageGenreFilterName);
				imageGenreFilterName.setBackgroundDrawable(null);
			}		

			//Highlight Text
			TextView textGenreFilterName = (TextView) view.findViewById(R.id.textGenreFilterName);
			if (SkApplication.isCommercial == true && SkApplication.type != 3) {
				textGenreFilterName.setTextColor(SkApplication.getColor("blue"));
			} else {
				textGenreFilterName.setTextColor(SkApplication.getColor("green"));
			}
			
			//Get the size of the text genre filter to highlight the correct size rectangle
			int height = view.getMeasuredHeight();
			int width = view.getMeasuredWidth();

			ImageView imageBackground = (ImageView) view.findViewById(R.id.imageGenreFilterName);
			imageBackground.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

			if (SkApplication.isCommercial == true && SkApplication.type != 3) {
				imageBackground.setBackgroundResource(R.drawable.highlight_topbar1);
			} else {
				imageBackground.setBackgroundResource(R.drawable.n_highlight_topbar1);
			}
			
			if (scrollToGenre) {
				//Scroll to the highlighted genre
				HorizontalScrollView hsvGenre = (HorizontalScrollView) findViewById(R.id.scrollGenreBackground);
				// Scrolls so that the option's left edge sits at the start of the scroll view.
				int genreScrollX = view.getLeft();
				int genreScrollY = view.getTop();
				hsvGenre.scrollTo(genreScrollX, genreScrollY);
			}
		} //end viewParent
	}

	/**
	 * Overlays are closed for every result, including cancelled ones. Request code 0 returns from
	 * search, 4 from cinema selection and 2 from time selection; every other code and every non-OK
	 * result goes to BaseActivity.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//Close all overlays that are still hanging on
		SkApplication.killOverlays(MovieListActivity.this);
		
		if (resultCode == RESULT_OK) {
			//RETURNING FROM SEARCH
			if (requestCode == 0) {										
				int returnToList = data.getIntExtra("com.jalledex.app.returnToList", 0);
				
				//IntentDetails
				this.setCinemaFromIntent(data);

				// A returnToList of 2 asks to book. With a cinema selected, the performance screen
				// opens and the method returns without a refresh; without one, a dialog asks for a
				// cinema and the list refreshes.
				if (returnToList == 2) {
					//Book MOVIE 
					SkApplication.movieId = data.getIntExtra("com.jalledex.app.movieId", 0);
					if (SkApplication.movieId == 0) {
						showDialogOK("Unable to book for this movie at this time.");
					}

					if (SkApplication.cinemaId > 0) {
						this.showPerformance();
						return;
					} else {
						showDialogOK("Please select a cinema in order to book tickets.");
					}
				}
				
				//Refresh list
				this.onResume();
			//RETURNING FROM SELECTing CINEMA
			} else if (requestCode == 4) {
				//IntentDetails
				this.setCinemaFromIntent(data);

				//Refresh list
				this.onResume();
			//RETURNING FROM SELECTing TIME
			} else if (requestCode == 2) {				
				SkApplication.timeId = data.getIntExtra("com.jalledex.app.timeId", 0);
				SkApplication.timeName = data.getStringExtra("com.jalledex.app.timeName");
				
				// A missing timeName extra becomes an empty string, so timeName is never left
				// null.
				if (SkApplication.timeName == null) {
					SkApplication.timeName = "";
				}

				//Refresh list
				this.onResume();
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Waits for the first pre-draw so that the filter labels and the first movie cell have real
	 * positions. Their offsets are passed as fragment arguments to the introduction overlay.
	 */
	private void showIntroduction() {
		LinearLayoutMain layoutMain = (LinearLayoutMain) this.findViewById(R.id.layoutMain);
		ViewTreeObserver vto = layoutMain.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			boolean firstRun = true;

			public boolean onPreDraw() {
				//Only show the introduction on the first run
				if (firstRun == true) {
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					Fragment fragment = IntroductionMovieList.newInstance();
					ft.add(R.id.layoutFullScreenOverlay, fragment, "introduction");
					
					//Update button positions
					Intent intent = new Intent();

					//Cinema filter
					TextView textFilterCinema = (TextView) MovieListActivity.this.findViewById(R.id.textFilterCinema);
					int filterCinemaX = getRelativeLeft(textFilterCinema);
					intent.putExtra("filterCinemaX", filterCinemaX);
					//Time filter
					TextView textFilterTime = (TextView) MovieListActivity.this.findViewById(R.id.textFilterTime);
					int filterTimeX = getRelativeLeft(textFilterTime);
					intent.putExtra("filterTimeX", filterTimeX);
					
					//Size of cell
					int movieCellX = 0;
					// If the table has no rows or cells yet, the lookup throws and the cell width
					// falls back to 0.
					try {							
						MovieTableLayout tableMovies = (MovieTableLayout) findViewById(R.id.tableMovies);						

						TableRow rowMovies1 = (TableRow) tableMovies.getChildAt(0);
						RelativeLayout movieListCell = (RelativeLayout) rowMovies1.getChildAt(0);
						movieCellX = movieListCell.getWidth();
					} catch (Exception ex) {
						movieCellX = 0;
					}
					intent.putExtra("movieCellX", movieCellX);						
										
					fragment.setArguments(intent.getExtras());							
							
					// Allows the commit even if the activity state has already been saved, where a
					// plain commit would throw.
					ft.commitAllowingStateLoss();
					
					firstRun = false;
				}
				
				return true;
			}
		});
	}
}
