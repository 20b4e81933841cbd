/*
 * Lists regions as expandable groups, each holding its cinemas as children, limited to cinemas
 * that show a chosen movie. The picked cinema, or a reset to all cinemas, is handed back to the
 * host activity by calling its onActivityResult through reflection. newInstance stores movieId and
 * returnToList as arguments, which onCreateView reads. onResume then rebuilds the filter, region
 * query, adapter, footer and listeners on every resume. State is shared through SkApplication
 * statics and through filteredCinemaIds, which onResume fills and getChildrenCursor reads when
 * loading each region's cinemas.
 */
package com.jalledex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.jalledex.app.ui.ExpandableListFragment;

import java.lang.reflect.Method;

	public class AreaFilterFragment extends ExpandableListFragment {
		private static final boolean DEBUG = false;
		private final String TAG = getClass().getSimpleName();
	    BaseActivity activity;
		MovieDbAdapter movieDb;

		private ExpandableListAdapter mAdapter;
		private ExpandableListView mList;
	    String[] filteredCinemaIds = null;
	    
		ViewGroup contentView = null;
		
	    // Initialise overlay fragment
	    public static AreaFilterFragment newInstance(int movieId, int returnToList) {
	    	AreaFilterFragment newFragment = new AreaFilterFragment();
	        // Supply parameters
	        Bundle args = new Bundle();
	        // Arguments outlive fragment recreation. Zero means no movie, and returnToList is
	        // echoed back to the host in every result intent.
	        args.putInt("movieId", movieId);
	        args.putInt("returnToList", returnToList);
	        newFragment.setArguments(args);
	        return newFragment;
	    }
	    
	    
	    public static AreaFilterFragment newInstance(int movieId) {
	    	return newInstance(movieId, 0);
	        
	    }
	    
	    public static AreaFilterFragment newInstance() {
	    	return newInstance(0, 0);
	    }
	    
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    						Bundle savedInstanceState) {

			// Kept so that onResume and addPaddingForOverlay can read currentActivityName.
			activity = (BaseActivity)getActivity();
			
			contentView = (ViewGroup)inflater.inflate(R.layout.area_filter, container, false);

		    Bundle bundle = getArguments();
		    if(bundle != null) {
		    	// Missing keys default to 0. Without a bundle, the field initialisers below also
		    	// leave both at 0.
		    	movieId = bundle.getInt("movieId", 0);
		    	returnToList = bundle.getInt("returnToList", 0);
		    } 
		    
			movieDb = SkApplication.db;
			
			return contentView;
	    }


	    private int returnToList = 0;
	    private int movieId = 0;
	    
		@Override 
	    public void onResume() {
			
			super.onResume();
			
			// Touch is blocked while the list is rebuilt. It is re-enabled on the early return for
			// an empty result and again at the end of this method.
			SkApplication.allowTouch = false;
	   	    
	   	    // Button stuff
		    Button btnAreaFilterReset = (Button)contentView.findViewById(R.id.btnAreaFilterReset);
	    	if(!SkApplication.isCommercial || SkApplication.type == 3)
	    		SkApplication.styleButton(btnAreaFilterReset);
			
			// If a movie is selected, filter by movie
			Cursor moviesCursor;
	        // The global cinema, time and genre filters are cleared, and the movie filter is set
	        // to this fragment's movieId, only around the getMovies call. All four are then put
	        // back, so the query runs with the movie filter alone and the app-wide selections
	        // survive unchanged.
	        int tmpCinemaId = SkApplication.cinemaId;
	        int tmpMovieId = SkApplication.movieId;
	        int tmpTimeId = SkApplication.timeId;
	        int tmpGenreId = SkApplication.genreId;
	        SkApplication.cinemaId = 0;
	        SkApplication.timeId = 0;
	        SkApplication.genreId = 0;
	        SkApplication.movieId = movieId;
			moviesCursor = SkApplication.db.getMovies();
	        SkApplication.cinemaId = tmpCinemaId;
	    	SkApplication.timeId = tmpTimeId;
	    	SkApplication.movieId = tmpMovieId;
	    	SkApplication.genreId = tmpGenreId;
			
	    	// Built with a leading comma per row. For example, rows with cinema_ids "3,5" and "7"
	    	// give ",3,5,7".
	    	String csvCinemaIdsForMovies = "";
			int colIndexMovieId =  moviesCursor.getColumnIndex("_id");
			int colIndexCinemaIds = moviesCursor.getColumnIndex("cinema_ids");
			if (moviesCursor.moveToFirst()) {
				// When movieId is set and the first row is that movie, only its cinemas are used.
				// Otherwise, including when movieId is 0, the cinema ids of every returned row are
				// joined.
				if(movieId > 0 && moviesCursor.getInt(colIndexMovieId) == movieId) {
					csvCinemaIdsForMovies += ("," + moviesCursor.getString(colIndexCinemaIds));
				} else {
					while (!moviesCursor.isAfterLast()) {
				    	csvCinemaIdsForMovies += ("," + moviesCursor.getString(colIndexCinemaIds));
						moviesCursor.moveToNext();
				    }
				}
			}
			
			// An empty result becomes the single id "0", which keeps the IN list below non-empty.
			if(csvCinemaIdsForMovies == null || csvCinemaIdsForMovies.equals(""))
				filteredCinemaIds = new String[] {"0"};
			else
				filteredCinemaIds = MovieDbAdapter.getStringArrayFromCsv(csvCinemaIdsForMovies);
	
			// With ids {3,5,7} this gives " cinemas._id IN (3,5,7) ".
			String selection =  String.format(" %s.%s IN (%s) ", "cinemas",
				"_id" , TextUtils.join(",", filteredCinemaIds));
			
        	// In non-commercial mode that is not coming-soon, only cinemas of type 3 are kept.
        	if(!SkApplication.isCommercial && ! SkApplication.isComingSoon)
        		selection += " AND type = 3 ";
        		
			// Expands to: SELECT DISTINCT regions.*, GROUP_CONCAT(cinemas._id) AS cinema_ids FROM
			// regions INNER JOIN cinemas ON cinemas.region_id = regions._id WHERE <selection>
			// GROUP BY regions._id ORDER BY regions.name ASC. The result is one row per region
			// that has at least one matching cinema, carrying those cinemas' ids.
			String query = String.format("SELECT DISTINCT %1$s.*, GROUP_CONCAT(%2$s.%3$s)  AS %4$s " + 
						"FROM %1$s INNER JOIN %2$s ON %2$s.%5$s = %1$s.%3$s " + 
						"WHERE " + selection +
						" GROUP BY %1$s.%3$s ORDER BY %1$s.%6$s ASC;"
						,"regions"
						,"cinemas"
						,"_id"
						,"cinema_ids"
						,"region_id"
						,"name"
			);
			Cursor groupCursor = movieDb.rawQuery(query, null);

			// This checks the app-wide movie filter, not this fragment's movieId. The message
			// names the date only when a time filter is also set.
			if (groupCursor.getCount() == 0 && SkApplication.movieId != 0) {
				String message;
				if(SkApplication.timeId != 0)
					message = "Unable to find any cinemas displaying the movie selected on the date selected.";
				else
					message = "Unable to find any cinemas displaying the movie selected.";
				((BaseActivity)getActivity()).showDialogOK(message);
				SkApplication.killOverlays((BaseActivity)getActivity());
				SkApplication.allowTouch = true;
				return; 
			}
			
			// The ids are re-collected from the region rows so that filteredCinemaIds also
			// reflects the type 3 restriction. getChildrenCursor reads this field when it loads
			// each region's cinemas.
			groupCursor.moveToFirst();
		    String tmpIds = ""; 
		    while (!groupCursor.isAfterLast()) {
		    	tmpIds += ("," + groupCursor.getString(groupCursor.getColumnIndex("cinema_ids")));
		    	groupCursor.moveToNext();
		    }
			
		    if(tmpIds == null || tmpIds.equals(""))
		    	filteredCinemaIds = null;
		    else
		    	filteredCinemaIds = MovieDbAdapter.getStringArrayFromCsv(tmpIds);
			
			// The adapter of an earlier resume lets go of its cursors before a new one replaces it.
			if (mAdapter != null)
				((MyExpandableListAdapter) mAdapter).changeCursor(null);
			// Group rows bind the region name. Child rows bind the cinema name and type_name,
			// which getChildView then adjusts.
			mAdapter = new MyExpandableListAdapter(
					groupCursor,
	                getActivity(),
	                R.layout.area_row,
	                R.layout.area_cinema_row,
	                new String[] { "name" },
	                new int[] { R.id.textFilterAreaRegion },
	                new String[] { "name", "type_name" },
	                new int[] { R.id.textFilterAreaCinema, R.id.textFilterAreaCinemaType }
					);
			
			mList = getExpandableListView();
		
	        // The footer is a disabled, unfocusable black spacer. onResume runs on every resume,
	        // so it is added only when the list has no footer yet. addPaddingForOverlay later sets
	        // its height.
	        TextView footerView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.blankview, null);
	        footerView.setFocusable(false);
	        footerView.setEnabled(false);
	        footerView.setBackgroundColor(Color.BLACK);
	        if (mList.getFooterViewsCount() == 0)
	        	mList.addFooterView(footerView, null, false);
		
			// Must run after onCreateView, because it looks up the overlay through getView().
			addPaddingForOverlay();
	
			setListAdapter(mAdapter);
			
			// Ensure the list starts from the top if there is no cinema selected
			if(activity.currentActivityName.equals("CinemaDetailsActivity") || SkApplication.cinemaId == 0) {
				// Uses the same condition under which addPaddingForOverlay hides the overlay, so
				// the list loses its top padding exactly when no overlay covers it.
				mList.setPadding(0, 0, 0, 0);
			}
			
			// A first estimate from the screen width. The posted runnable below resets the bounds
			// from the list's measured size.
			mList.setIndicatorBounds(SkApplication.phoneWidth - 40, SkApplication.phoneWidth - 30);
	
			// only allow one region to be expanded
	        mList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
	            // len is kept in the listener so that the posted runnable can read it. Expanding
	            // the last region collapses all the others, then scrolls to that region once the
	            // list has handled the change. Exceptions from setSelection are ignored.
	            int len = 0;
	            @Override
	        	public void onGroupExpand(int groupPosition) {
	            	len = mAdapter.getGroupCount();
	            	for (int i = 0; i < len; i++) {
	            		if (i != groupPosition) {
	            			mList.collapseGroup(i);
	            		}
	            	}
	        		
	            	if(groupPosition == len - 1) {
	            		mList.post(new Runnable() {
	                		@Override
	                		public void run() {
	                			try {
	                				setSelection(len-1);
	                			} catch(Exception e) {}
	                		}
	                	});
	            	}
	            }
	        });
	
			// Child taps are handled by onChildClick below.
			mList.setOnChildClickListener(this);
			
			// Keep the indicators on the list once it has been laid out
	    	new Handler().post(new Runnable() {
				public void run() {
					// Posted so it runs after layout, when getRight and getWidth hold real sizes.
					mList.setIndicatorBounds(mList.getRight() - 80, mList.getWidth() - 30);
				}
			});
		    
		    // Overlay button backgrounds, if tablet, add a padding so that the background reaches over the scrollbar
			View layoutAreaFilterOverlay = contentView.findViewById(R.id.layoutAreaFilterOverlay);
			if(SkApplication.isTablet) {
				
			    // Converts 30 dp to pixels, rounding to nearest. For example, density 2.0 gives
			    // (int)(60.5) = 60 px of right padding.
			    final float scale = getResources().getDisplayMetrics().density;
			    int gradientPadding = (int) (30 * scale + 0.5f);
				layoutAreaFilterOverlay.setPadding(layoutAreaFilterOverlay.getPaddingRight(), layoutAreaFilterOverlay.getPaddingTop(),
						gradientPadding, layoutAreaFilterOverlay.getPaddingBottom());
			}
			
	        // Reset sends the same extras as a cinema pick, but with zero ids, empty names and
	        // types, and the "all cinemas" label.
	        btnAreaFilterReset.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	Tracker trackEvent = new Tracker("CinemaFilter - Regions");
		        	trackEvent.add("cinemaName", getString(R.string.filterAllCinemas));
		        	trackEvent.commit();
		        	
		        	Intent intent = new Intent();
		            intent.putExtra("com.jalledex.app.regionId", 0);
		            intent.putExtra("com.jalledex.app.regionName",	"");
		            intent.putExtra("com.jalledex.app.cinemaId", 0);
		    		intent.putExtra("com.jalledex.app.jalleDex", 0);
		            intent.putExtra("com.jalledex.app.cinemaName", getString(R.string.filterAllCinemas));
		            intent.putExtra("com.jalledex.app.type", 0);
		            intent.putExtra("com.jalledex.app.typeName", "");
		            intent.putExtra("com.jalledex.app.returnToList", returnToList);
		            
		    		// Deliver the result through the hosting activity's onActivityResult
		        	try {
		    			// getMethod finds only public methods, so the host must override
		    			// onActivityResult as public. Otherwise the exception is swallowed and no
		    			// result is delivered.
		    			Method sMethod = getActivity().getClass().getMethod("onActivityResult", int.class, int.class, Intent.class);
		    			sMethod.invoke(getActivity(), 0, Activity.RESULT_OK, intent);
		    		} catch (Exception e) {
		    		}
		        	
	            }});
	        
	        // A lone region is opened automatically.
	        if(mAdapter.getGroupCount() == 1)
	        	mList.expandGroup(0);
			
			SkApplication.allowTouch = true;
	    }

	
		@Override
		public boolean onChildClick(final ExpandableListView parent, View v, int groupPosition, int childPosition,
	            long id) {
			
	    	Intent intent = new Intent();
	    	
	    	// getGroup and getChild return the adapter's cursors already moved to the clicked row.
	    	Cursor regionCursor = (Cursor)mAdapter.getGroup(groupPosition);
	    	int regionId = regionCursor.getInt(regionCursor.getColumnIndex("_id"));
	        String regionName = regionCursor.getString(regionCursor.getColumnIndex("name"));
	    	
	    	Cursor cursor = (Cursor)mAdapter.getChild(groupPosition, childPosition);
	    	int cinemaId = cursor.getInt(cursor.getColumnIndex("_id"));
	    	String cinemaName = cursor.getString(cursor.getColumnIndex("name"));
	        
	        int type = cursor.getInt(cursor.getColumnIndex("type"));
	        String typeName = cursor.getString(cursor.getColumnIndex("type_name"));
	    
	        // All values are read into locals before the adapter lets go of its cursors.
	        ((MyExpandableListAdapter) mAdapter).changeCursor(null);
	        
	        intent.putExtra("com.jalledex.app.regionId", regionId);
	        intent.putExtra("com.jalledex.app.regionName", regionName);
	        intent.putExtra("com.jalledex.app.cinemaId", cinemaId);
	        intent.putExtra("com.jalledex.app.cinemaName", cinemaName);
	        intent.putExtra("com.jalledex.app.type", type);
	        intent.putExtra("com.jalledex.app.typeName", typeName);
	        intent.putExtra("com.jalledex.app.returnToList", returnToList);
	        
	    	Tracker trackEvent = new Tracker("CinemaFilter - Regions");
	    	trackEvent.add("cinemaName", cinemaName);
	    	trackEvent.commit();
	    		
	    	// Picking a cinema also clears the genre filter.
	    	SkApplication.genreId = 0;
	    	
	    	// Deliver the result through the hosting activity's onActivityResult
	    	try {
				Method sMethod = getActivity().getClass().getMethod("onActivityResult", int.class, int.class, Intent.class);
				sMethod.invoke(getActivity(), 0, Activity.RESULT_OK, intent);
			} catch (Exception e) {
			}
	    	
	    	return true;
		}
		
		/**
		 * Groups come from the region cursor, and each group's children come from
		 * getChildrenCursor.
		 */
		public class MyExpandableListAdapter extends SimpleCursorTreeAdapter {

			public MyExpandableListAdapter(Cursor cursor, Context context, int groupLayout, int childLayout,
	                String[] groupFrom, int[] groupTo, String[] childrenFrom, int[] childrenTo) {
	            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childrenFrom, childrenTo);
	        }
			
		    @Override
		    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                    View convertView, ViewGroup parent) {

		        View view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		        TextView textFilterAreaCinemaType = (TextView)view.findViewById(R.id.textFilterAreaCinemaType);
	        	// Uses the same styling rule as the reset button: alternate hover styling unless
	        	// the app is commercial with a type other than 3.
	        	if(!SkApplication.isCommercial || SkApplication.type == 3) {
		        	view.setBackgroundResource(R.drawable.n_list_item_hover);
		        	TextView textFilterAreaCinema = (TextView)view.findViewById(R.id.textFilterAreaCinema);
		        	textFilterAreaCinema.setTextAppearance(view.getContext(), R.style.NMediumHoverTextAlt);
		        	textFilterAreaCinemaType.setTextAppearance(view.getContext(), R.style.NSmallHoverTextAlt);
	        	}
		        
		        // Any cinema type text other than "NOUVEAU" is blanked. In the filtered query,
		        // type_name is upper-cased before this comparison.
		        if(!textFilterAreaCinemaType.getText().equals("NOUVEAU"))
	        		textFilterAreaCinemaType.setText("");
		        
		        return view;
		    }
		    
		    @Override
		    public View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
		        View view = super.newGroupView(context, cursor, isExpanded, parent);
	        	if(!SkApplication.isCommercial || SkApplication.type == 3) {
		        	TextView textFilterAreaRegion = (TextView)view.findViewById(R.id.textFilterAreaRegion);
		        	textFilterAreaRegion.setTextAppearance(view.getContext(), R.style.NMediumExpandableHeading);
	        	}
		        return view;
		    }
		    
			@Override
			protected Cursor getChildrenCursor(Cursor groupCursor) {
				Cursor cursorCinemas;
				// Get the cinemas in the region
				String regionId = groupCursor.getString(groupCursor.getColumnIndex("_id"));
				
				// With region 4 and ids {3,5,7}, the selection is "region_id = 4 AND _id IN
				// (3,5,7)". Without a filter, every cinema of the region is listed, sorted by
				// name.
				if(filteredCinemaIds != null) {
					String selection = String.format("%s = %s AND _id IN (%s)", 
							"region_id", regionId, TextUtils.join(",", filteredCinemaIds));
					cursorCinemas = movieDb.query("cinemas", 
							new String[] {"_id", "name", 
								"type", 
								String.format("UPPER(%s) AS %s", "type_name",
											"type_name")
							}, 
							selection, null,
						"name ASC ");
				} else {
					String selection = "region_id = " + regionId;
					cursorCinemas = movieDb.query("cinemas", 
							new String[] {"_id", "name", 
								"type", "type_name"
							}, 
							selection, null,
						"name ASC ");					
				}
				movieDb.closeDb();
				return cursorCinemas;
			}
		}
		
		/**
		 * Hides the overlay in CinemaDetailsActivity or when no cinema is selected. Otherwise it
		 * sizes the list footer so the last rows can scroll clear of the overlay.
		 */
		protected void addPaddingForOverlay() {
			final LinearLayout layoutOverlay = (LinearLayout)getView().findViewById(R.id.layoutAreaFilterOverlay);
			
			if(activity.currentActivityName.equals("CinemaDetailsActivity") || SkApplication.cinemaId == 0) {
				layoutOverlay.setVisibility(View.GONE);
				return;
			}
			
		    ViewTreeObserver vto = layoutOverlay.getViewTreeObserver(); 
		    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
		        boolean firstRun = true;
				@Override 
		        public boolean onPreDraw() { 
		            // The pre-draw listener stays registered, so firstRun limits the resizing to
		            // the first draw.
		            if (firstRun) {
		            	firstRun = false;
		            	int overlayHeight = layoutOverlay.getHeight(); 
		            	// Adds overlayPadding dp in pixels. For example, a 120 px overlay with
		            	// padding 10 at density 1.5 gives 120 + 15 = 135 px.
		            	overlayHeight += (int)(SkApplication.overlayPadding * getResources().getDisplayMetrics().density + 0.5f);
		            	TextView footerView = (TextView) getView().findViewById(R.id.blankView);
		            	AbsListView.LayoutParams lpFooter = (AbsListView.LayoutParams) footerView.getLayoutParams();
		            	lpFooter.height = overlayHeight;
		            	footerView.setLayoutParams(lpFooter);
		            	footerView.setMinimumHeight(overlayHeight);
	            	}
		            return true; 
		        } 
		    }); 
		}
	}
