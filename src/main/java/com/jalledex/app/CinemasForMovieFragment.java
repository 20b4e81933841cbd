/*
 * Shows a picker of cinemas for the current movie, in three sections: nearby cinemas showing it,
 * nearby cinemas not showing it, and the other cinemas in the same region. All of its inputs are
 * static SkApplication fields (selected cinema, movie, region, type, commercial flag, coming-soon
 * flag) and the shared database. onCreateView keeps the inflater and root view, and each onResume
 * rebuilds the three sections, wires the change button and pads the scroll area. A tap on a row
 * reports the chosen cinema to the host activity by calling its onActivityResult through
 * reflection, with extras describing the cinema and region.
 */
package com.jalledex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Populate cinema filter select lists.
 */
public class CinemasForMovieFragment extends Fragment {
	private final String TAG = CinemasForMovieFragment.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	BaseActivity activity;
	/**
	 * Restored from saved state under the key "forceToMovie"; it stays 0 on a fresh start.
	 */
	int forceMovie = 0;
	int movieId = 0;
	/**
	 * Root inflated in onCreateView; initButtons looks up the change button in it.
	 */
	ViewGroup contentView = null;
	/**
	 * Kept from onCreateView so that rows can be inflated later, during onResume.
	 */
	LayoutInflater mLayoutInflater;

    /**
     * Packs both values into the arguments bundle under "movieId" and "returnTo"; the overloads
     * below pass 0 for any value left out.
     */
    public static CinemasForMovieFragment newInstance(int movieId, int returnTo) {
    	CinemasForMovieFragment newFragment = new CinemasForMovieFragment();
    	Bundle args = new Bundle();
    	args.putInt("movieId", movieId);
    	args.putInt("returnTo", returnTo);
    	newFragment.setArguments(args);
    	return newFragment;
    }

    public static CinemasForMovieFragment newInstance(int movieId) {
    	return newInstance(movieId, 0);
    }

    public static CinemasForMovieFragment newInstance() {
    	return newInstance(0, 0);
    }
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// The host is cast to BaseActivity, so this fragment can only be attached to an activity
    	// of that type.
    	activity = (BaseActivity) getActivity();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard, if it is active for the focused view, when this screen opens.
		if (imm.isActive(activity.getCurrentFocus())) {
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

    	mLayoutInflater = inflater;
    	contentView = (ViewGroup) inflater.inflate(R.layout.cinemas_for_movie, container, false);

		// Only forceMovie survives recreation; every list is rebuilt from the database on resume.
		if (savedInstanceState != null) {
			forceMovie = savedInstanceState.getInt("forceToMovie", 0);
		}
    	
		return contentView;
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	
		// All three steps run on every resume, so the list methods first remove the rows built on
		// the previous resume. addPaddingForOverlay calls getView, which has a value only after
		// onCreateView has returned the root.
		initLists();
		initButtons();
		
		addPaddingForOverlay();
    }

    @SuppressWarnings({ "deprecation", "rawtypes", "unchecked" })
	protected void initLists() {
    	
    	// With no cinema selected, the host's no-argument showAreaFilter is called. The method is
    	// looked up by name on the activity's runtime class, so a host without it throws, the
    	// exception is swallowed, and nothing happens. The queries below still run.
    	if (SkApplication.cinemaId == 0) {
        	try {
        		Method sMethod = getActivity().getClass().getMethod("showAreaFilter");
    			sMethod.invoke(getActivity());
        	}
        	catch (Exception e) {
        		
        	}
    	}
    	
    	
		// Concatenated list of cinema ids this movie is showing at:
		String queryMovieCinemas = String.format(
				"SELECT DISTINCT GROUP_CONCAT(%s) AS %s FROM %s WHERE %s = %s ",
				"cinema_ids",
				"cinema_ids",
				"times",
				"movie_id",
				SkApplication.movieId
		);		
		// GROUP_CONCAT joins the cinema_ids of every times row for the movie into one
		// comma-separated string, using SQLite's default comma separator.
		Cursor cursorMovieCinemas = SkApplication.db.rawQuery(queryMovieCinemas, null);
		
		// Starts as "0" so that the membership test below never matches a real id when the query
		// yields no row.
		String movieCinemaIds = "0";
		if (cursorMovieCinemas.moveToFirst()) {
			String[] tmpMovieCinemaIds = MovieDbAdapter.getStringArrayFromCsv(cursorMovieCinemas.getString(cursorMovieCinemas.getColumnIndex("cinema_ids")));
			// Wrapping the ids in leading and trailing commas lets indexOf match whole ids only.
			// For example, rows "3,12" and "12,40" give ",3,12,12,40,"; searching ",12," finds a
			// match, while ",1," and ",4," do not. Duplicates do no harm.
			movieCinemaIds = "," + TextUtils.join(",", tmpMovieCinemaIds) + ",";
		}
		
		// All cinemas close to the current cinema selection
		String closestSelection = String.format(
				"%s = %s", 
				"parent_id", 				
				SkApplication.cinemaId
		);
		if (!SkApplication.isCommercial) {
			closestSelection += " AND type = 3"; // Type 3 are Nouveau cinemas
		}
		// The rows come back nearest first. Each row of closest_cinemas links the selected cinema
		// (parent_id) to a nearby cinema_id with a distance.
		Cursor cursorClosest = SkApplication.db.query(
				"closest_cinemas", 
				null, 
				closestSelection, 
				null, 
				"distance ASC"
		);

		List<String> closestShowingMovieIds = new ArrayList<String>();
		// Each id list is seeded with "0" so that the IN (...) lists built from it always hold at
		// least one entry.
		closestShowingMovieIds.add("0");
		
		List<String> closestNotMovieIds = new ArrayList<String>();
		closestNotMovieIds.add("0");
		
		String closestCinemaCsvIds = "0";
		
		// Splits the nearby cinemas into two groups by whether their id appears in the movie's
		// cinema list. All nearby ids are also gathered into closestCinemaCsvIds, which the region
		// query uses to exclude them.
		for (cursorClosest.moveToFirst(); !cursorClosest.isAfterLast(); cursorClosest.moveToNext()) {
			String tmpId = cursorClosest.getString(cursorClosest.getColumnIndex("cinema_id"));
			closestCinemaCsvIds += "," + tmpId;
			if (movieCinemaIds.indexOf("," + tmpId + ",") != -1) {
				closestShowingMovieIds.add(tmpId);
			}
			else {
				closestNotMovieIds.add(tmpId);
			}
		}
		
		String[] tmpShowingIds = closestShowingMovieIds.toArray(new String[closestShowingMovieIds.size()]);
		String showingCsvIds = TextUtils.join(",", tmpShowingIds);
		
		String[] tmpNotShowingIds = closestNotMovieIds.toArray(new String[closestNotMovieIds.size()]);
		String notShowingCsvIds = TextUtils.join(",", tmpNotShowingIds);
		
		// This query adds no type filter of its own: its ids come from the closest query above,
		// which already applied the type rule.
		Cursor cursorShowingMovie = SkApplication.db.query(
				"closest_cinemas", 
				null, 
				String.format(
						"%s = %s AND %s IN (%s)", 
						"parent_id", 				
						SkApplication.cinemaId,
						"cinema_id",
						showingCsvIds
				), 
				null, 
				"distance ASC"
		);
		
		String notShowingSelection = String.format(
				"%s = %s AND %s IN (%s)", 
				"parent_id", 				
				SkApplication.cinemaId,
				"cinema_id",
				notShowingCsvIds
		);
		if (!SkApplication.isCommercial) {
			notShowingSelection += " AND type = 3"; // Type 3 are Nouveau cinemas
		}
		Cursor cursorNotShowingMovie = SkApplication.db.query(
				"closest_cinemas", 
				null, 
				notShowingSelection, 
				null, 
				"distance ASC"
		);

		// All cinemas in the same region that are not among the close ones
		String regionSelection = String.format(
				"%s =  %s AND %s != %s AND %s NOT IN(%s)", 
				"region_id", 				
				SkApplication.regionId,
				"_id",
				SkApplication.cinemaId,
				"_id",
				closestCinemaCsvIds
		);
		if (!SkApplication.isCommercial) {
			regionSelection += " AND type = 3"; // Type 3 are Nouveau cinemas
		}
		Cursor cursorRegion = SkApplication.db.query(
			    "cinemas",
			    null,
			    regionSelection,
			    null,
			    "name ASC"
		);
		

		// No options at all: let the user pick another area
    	if (cursorShowingMovie.getCount() == 0 && cursorNotShowingMovie.getCount() == 0 && cursorRegion.getCount() == 0) {
        	try {
        		Method sMethod = getActivity().getClass().getMethod("showAreaFilter");
    			sMethod.invoke(getActivity());
        	}
        	catch (Exception e) {
        		
        	}
    	}
		
		initCloseShowing(cursorShowingMovie);
		initCloseNotShowing(cursorNotShowingMovie);
		initOthersInRegion(cursorRegion);
    }
    
    /**
     * Fills the "showing" section from closest_cinemas rows, which carry cinema_id and distance.
     * The section is hidden when there are no rows.
     */
    protected void initCloseShowing(Cursor cursorClosest) {
		// This view is found through the activity rather than the fragment's own root, so it
		// relies on this fragment's layout being attached to the activity window.
		LinearLayout listClosest = (LinearLayout) getActivity().findViewById(R.id.layoutClosestShowing);

		// Any closest cinemas?
		if (cursorClosest.getCount() >= 1) {
			// Column indexes are read once, outside the loop, because every row has the same
			// layout.
			final int colId = cursorClosest.getColumnIndex("cinema_id");
		    final int colName = cursorClosest.getColumnIndex("name");
		    final int colTypeName = cursorClosest.getColumnIndex("type_name");
		    final int colType = cursorClosest.getColumnIndex("type");
		    final int colDistance = cursorClosest.getColumnIndex("distance");
		    
		    // Rows of an earlier resume are removed; the heading stays.
		    listClosest.removeViews(1, listClosest.getChildCount() - 1);
			for (cursorClosest.moveToFirst(); !cursorClosest.isAfterLast(); cursorClosest.moveToNext()) {
				// Each row is inflated without a parent, and addView below attaches it to the
				// section.
				View closestRow = mLayoutInflater.inflate(R.layout.closest_cinema_row, null);
				TextView textClosestCinemaName = (TextView) closestRow.findViewById(R.id.textClosestCinemaName);
				TextView textClosestCinemaType = (TextView) closestRow.findViewById(R.id.textClosestCinemaType);
				TextView textClosestCinemaDistance = (TextView) closestRow.findViewById(R.id.textClosestCinemaDistance);
				
				final String closestCinemaId = cursorClosest.getString(colId);
				final String closestCinemaName = cursorClosest.getString(colName);
				// setTypeName leaves only the type name "nouveau" (any case) and blanks all
				// others, so the label reads either NOUVEAU or nothing.
				final String closestCinemaTypeName = setTypeName(cursorClosest.getString(colTypeName));
				final String closestCinemaType = cursorClosest.getString(colType);
				String closestCinemaDistance = cursorClosest.getString(colDistance);
				
				textClosestCinemaName.setText(closestCinemaName);
				textClosestCinemaType.setText(closestCinemaTypeName.toUpperCase());
				// The distance text is parsed as a double and rounded to whole kilometres: "3.6"
				// gives "4 km" and "2.4" gives "2 km". Text that is not a number throws
				// NumberFormatException.
				textClosestCinemaDistance.setText(Long.toString(Math.round(Double.parseDouble(closestCinemaDistance))) + " km");
				
				// This condition is the exact negation of the one that picks the heading colour
				// below, so the row style and the heading colour always belong to the same scheme.
				if (!SkApplication.isCommercial || SkApplication.type == 3) {
					closestRow.setBackgroundResource(R.drawable.n_list_item_hover);
					textClosestCinemaName.setTextAppearance(getActivity(), R.style.NMediumHoverText);
					textClosestCinemaDistance.setTextAppearance(getActivity(), R.style.NMediumHoverText);
					textClosestCinemaType.setTextAppearance(getActivity(), R.style.NSmallHoverTextAlt);
				}
				
				// The listener captures the row's values as final locals, so each row reports its
				// own cinema even though the cursor has moved on.
				closestRow.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("com.jalledex.app.cinemaId", Integer.parseInt(closestCinemaId));
						intent.putExtra("com.jalledex.app.cinemaName", closestCinemaName);
						intent.putExtra("com.jalledex.app.type", Integer.parseInt(closestCinemaType));
						intent.putExtra("com.jalledex.app.typeName", closestCinemaTypeName);
						intent.putExtra("com.jalledex.app.regionName", SkApplication.regionName);
						intent.putExtra("com.jalledex.app.regionId", SkApplication.regionId);
						
						// This section sends 2 for returnToList; the other two sections send 1.
						intent.putExtra("com.jalledex.app.returnToList", 2);
						
						Tracker trackEvent = new Tracker("CinemaFilter - Movie");
						trackEvent.add("cinemaName", closestCinemaName);
						trackEvent.add("selectionType", "CloseShowingMovie");
						trackEvent.commit();
				    	
				    	try {
				    		Method sMethod = getActivity().getClass().getMethod("onActivityResult", int.class, int.class, Intent.class);
							// The host's onActivityResult is called directly with request code 5
							// and RESULT_OK, as if a result had come back. Any failure of the
							// lookup or of the call is swallowed, so the tap then has no effect.
							sMethod.invoke(getActivity(), 5, Activity.RESULT_OK, intent);
				    	}
				    	catch (Exception e) {
				    		
				    	}
					}
				});
				
				listClosest.addView(closestRow);
			}
			
	    	TextView textHeading = (TextView) getActivity().findViewById(R.id.textClosestShowingHeading);
	    	String textHighlightColor;
	    	if (SkApplication.isCommercial && SkApplication.type != 3) {
	    		textHighlightColor = "0089CF";
	    	}
	    	else {
	    		textHighlightColor = "1AA353";
	    	}
	    	
	    	// The %1$s colour fills both font tags, so only the connecting words are coloured. For
	    	// a cinema "Central" and movie "Up", the heading reads "CINEMAS NEAR CENTRAL SHOWING
	    	// UP".
	    	textHeading.setText(Html.fromHtml(String.format(
	    			"<font color=\"#%1$s\">CINEMAS NEAR </font>%2$s<font color=\"#%1$s\"> SHOWING </font>%3$s", 
	    			textHighlightColor,
	    			SkApplication.cinemaName.toUpperCase(),
	    			SkApplication.movieName.toUpperCase()
	    	)));
		}
		else {
			listClosest.setVisibility(View.GONE);
		}
	}
    
    /**
     * Same row building as initCloseShowing, for the nearby cinemas that are not showing the
     * movie. It differs in its heading, its returnToList value and its tracking label, and it
     * clears the coming-soon flag on a tap.
     */
    protected void initCloseNotShowing(Cursor cursorClosest) {
		// This local shadows the field: it is the activity's content view, not this fragment's
		// root.
		ViewGroup contentView =  (ViewGroup) getActivity().findViewById(android.R.id.content);
		LinearLayout listClosest = (LinearLayout) contentView.findViewById(R.id.layoutClosestNotShowing);

		// Any closest cinemas?
		if (cursorClosest.getCount() >= 1) {
			final int colId = cursorClosest.getColumnIndex("cinema_id");
		    final int colName = cursorClosest.getColumnIndex("name");
		    final int colTypeName = cursorClosest.getColumnIndex("type_name");
		    final int colType = cursorClosest.getColumnIndex("type");
		    final int colDistance = cursorClosest.getColumnIndex("distance");
		    
		    listClosest.removeViews(1, listClosest.getChildCount() - 1);
			for (cursorClosest.moveToFirst(); !cursorClosest.isAfterLast(); cursorClosest.moveToNext()) {
				View closestRow = mLayoutInflater.inflate(R.layout.closest_cinema_row, null);
				
				TextView textClosestCinemaName = (TextView) closestRow.findViewById(R.id.textClosestCinemaName);
				TextView textClosestCinemaType = (TextView) closestRow.findViewById(R.id.textClosestCinemaType);
				TextView textClosestCinemaDistance = (TextView) closestRow.findViewById(R.id.textClosestCinemaDistance);
				
				final String closestCinemaId = cursorClosest.getString(colId);
				final String closestCinemaName = cursorClosest.getString(colName);
				final String closestCinemaTypeName = setTypeName(cursorClosest.getString(colTypeName));
				final String closestCinemaType = cursorClosest.getString(colType);
				String closestCinemaDistance = cursorClosest.getString(colDistance);
				
				textClosestCinemaName.setText(closestCinemaName);
				textClosestCinemaType.setText(closestCinemaTypeName.toUpperCase());
				textClosestCinemaDistance.setText(Long.toString(Math.round(Double.parseDouble(closestCinemaDistance))) + " km");
				
				if (!SkApplication.isCommercial || SkApplication.type == 3) {
					closestRow.setBackgroundResource(R.drawable.n_list_item_hover);
					textClosestCinemaName.setTextAppearance(getActivity(), R.style.NMediumHoverText);
					textClosestCinemaDistance.setTextAppearance(getActivity(), R.style.NMediumHoverText);
					textClosestCinemaType.setTextAppearance(getActivity(), R.style.NSmallHoverTextAlt);
				}
				
				closestRow.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("com.jalledex.app.cinemaId", Integer.parseInt(closestCinemaId));
						intent.putExtra("com.jalledex.app.cinemaName", closestCinemaName);
						intent.putExtra("com.jalledex.app.type", Integer.parseInt(closestCinemaType));
						intent.putExtra("com.jalledex.app.typeName", closestCinemaTypeName);
						intent.putExtra("com.jalledex.app.regionName", SkApplication.regionName);
						intent.putExtra("com.jalledex.app.regionId", SkApplication.regionId);
						
						intent.putExtra("com.jalledex.app.returnToList", 1);
						
						Tracker trackEvent = new Tracker("CinemaFilter - Movie");
						trackEvent.add("cinemaName", closestCinemaName);
						trackEvent.add("selectionType", "CloseNotShowingMovie");
						trackEvent.commit();
						
						// A pick from this section switches the app out of coming-soon mode before
						// the host is notified, so the host sees the flag already cleared.
						if(SkApplication.isComingSoon) {
							SkApplication.isComingSoon = false;
						}
				    	
				    	try {
				    		Method sMethod = getActivity().getClass().getMethod("onActivityResult", int.class, int.class, Intent.class);
							sMethod.invoke(getActivity(), 5, Activity.RESULT_OK, intent);
				    	}
				    	catch (Exception e) {
				    		
				    	}
					}
				});
				
				listClosest.addView(closestRow);
			}
			
	    	TextView textHeading = (TextView) getActivity().findViewById(R.id.textClosestNotShowingHeading);
	    	String textHighlightColor;
	    	if (SkApplication.isCommercial && SkApplication.type != 3) {
	    		textHighlightColor = "0089CF";
	    	}
	    	else {
	    		textHighlightColor = "1AA353";
	    	}
	    	
	    	textHeading.setText(Html.fromHtml(String.format(
	    			"<font color=\"#%1$s\">CINEMAS NEAR </font>%2$s<font color=\"#%1$s\"> NOT SHOWING </font>%3$s", 
	    			textHighlightColor,
	    			SkApplication.cinemaName.toUpperCase(),
	    			SkApplication.movieName.toUpperCase()
	    	)));
		}
		else {
			listClosest.setVisibility(View.GONE);
		}
	}
    
    /**
     * Lists the remaining region cinemas from the cinemas table, whose id column is _id and which
     * has no distance column, so the distance view is hidden on each row.
     */
    protected void initOthersInRegion(Cursor cursorClosest) {
    	ViewGroup contentView =  (ViewGroup) getActivity().findViewById(android.R.id.content);
		LinearLayout listClosest = (LinearLayout) contentView.findViewById(R.id.layoutClosestRegionCinemas);

		// Any other cinemas in the region?
		if (cursorClosest.getCount() >= 1) {
			final int colId = cursorClosest.getColumnIndex("_id");
		    final int colName = cursorClosest.getColumnIndex("name");
		    final int colTypeName = cursorClosest.getColumnIndex("type_name");
		    final int colType = cursorClosest.getColumnIndex("type");
		    
		    listClosest.removeViews(1, listClosest.getChildCount() - 1);
			for (cursorClosest.moveToFirst(); !cursorClosest.isAfterLast(); cursorClosest.moveToNext()) {
				View closestRow = mLayoutInflater.inflate(R.layout.closest_cinema_row, null);
				
				TextView textClosestCinemaName = (TextView) closestRow.findViewById(R.id.textClosestCinemaName);
				TextView textClosestCinemaType = (TextView) closestRow.findViewById(R.id.textClosestCinemaType);
				TextView textClosestCinemaDistance = (TextView) closestRow.findViewById(R.id.textClosestCinemaDistance);
				
				final String closestCinemaId = cursorClosest.getString(colId);
				final String closestCinemaName = cursorClosest.getString(colName);
				final String closestCinemaTypeName = setTypeName(cursorClosest.getString(colTypeName));
				final String closestCinemaType = cursorClosest.getString(colType);
				
				textClosestCinemaName.setText(closestCinemaName);
				textClosestCinemaType.setText(closestCinemaTypeName.toUpperCase());
				textClosestCinemaDistance.setVisibility(View.GONE);
				
				if (!SkApplication.isCommercial || SkApplication.type == 3) {
					closestRow.setBackgroundResource(R.drawable.n_list_item_hover);
					textClosestCinemaName.setTextAppearance(getActivity(), R.style.NMediumHoverText);
					textClosestCinemaDistance.setTextAppearance(getActivity(), R.style.NMediumHoverText);
					// The distance view still gets its style even though it is hidden, so that it
					// matches if it is ever shown.
					textClosestCinemaType.setTextAppearance(getActivity(), R.style.NSmallHoverTextAlt);
				}
				closestRow.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("com.jalledex.app.cinemaId", Integer.parseInt(closestCinemaId));
						intent.putExtra("com.jalledex.app.cinemaName", closestCinemaName);
						intent.putExtra("com.jalledex.app.type", Integer.parseInt(closestCinemaType));
						intent.putExtra("com.jalledex.app.typeName", closestCinemaTypeName);
						intent.putExtra("com.jalledex.app.regionName", SkApplication.regionName);
						intent.putExtra("com.jalledex.app.regionId", SkApplication.regionId);
						
						intent.putExtra("com.jalledex.app.returnToList", 1);
						
						Tracker trackEvent = new Tracker("CinemaFilter - Movie");
						trackEvent.add("cinemaName", closestCinemaName);
						trackEvent.add("selectionType", "OthersInRegion");
						trackEvent.commit();
						
						if(SkApplication.isComingSoon) {
							SkApplication.isComingSoon = false;
						}
				    	
				    	try {
				    		Method sMethod = getActivity().getClass().getMethod("onActivityResult", int.class, int.class, Intent.class);
							sMethod.invoke(getActivity(), 5, Activity.RESULT_OK, intent);
				    	}
				    	catch (Exception e) {
				    		
				    	}
					}
				});
				
				listClosest.addView(closestRow);
			}
			
	    	TextView textHeading = (TextView) getActivity().findViewById(R.id.textClosestRegionHeading);
	    	String textHighlightColor;
	    	if (SkApplication.isCommercial && SkApplication.type != 3) {
	    		textHighlightColor = "0089CF";
	    	}
	    	else {
	    		textHighlightColor = "1AA353";
	    	}
	    	
	    	// The arguments are consumed in order: the colour, then the upper-cased region name.
	    	textHeading.setText(Html.fromHtml(String.format(
	    			"<font color=\"#%s\">OTHER CINEMAS IN </font> %s", 
	    			textHighlightColor,
	    			SkApplication.regionName.toUpperCase()
	    	)));
		}
		else {
			// Nothing else in the region
			listClosest.setVisibility(View.GONE);
		}
    }
    
	/**
	 * In coming-soon mode the change button is hidden and no listener is attached.
	 */
	protected void initButtons() {
		Button btnClosestCinemaChange = (Button) contentView.findViewById(R.id.btnClosestCinemaChange);
		
        if(SkApplication.isComingSoon) {
        	btnClosestCinemaChange.setVisibility(View.GONE);
        }
        else {
			SkApplication.styleButton(btnClosestCinemaChange);
			btnClosestCinemaChange.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
		        	try {
		        		// The two-argument showAreaFilter is tried first, with 0 and 1. Any
		        		// exception, including one thrown from inside that method, falls back to
		        		// the no-argument version. A second failure is swallowed.
		        		Method sMethod = getActivity().getClass().getMethod("showAreaFilter", int.class, int.class);
		    			sMethod.invoke(getActivity(), 0, 1);
		        	}
		        	catch (Exception e) {
		        		try {
		        			Method sMethod = getActivity().getClass().getMethod("showAreaFilter");
			    			sMethod.invoke(getActivity());
		        		}
		        		catch (Exception ee) {
		        			
		        		}
		        	}
				}
			});
        }
	}
	
	protected void addPaddingForOverlay() {
		// Calculate the height & padding of the overlay, and add to scroll area
		final LinearLayout layoutOverlay = (LinearLayout) getView().findViewById(R.id.layoutClosestCinemaOverlay);

		// In coming-soon mode the overlay is hidden, and the scroll area keeps its own bottom
		// padding.
		if(SkApplication.isComingSoon) {
			layoutOverlay.setVisibility(View.GONE);
		}
		else {
			final LinearLayout layoutScrollArea = (LinearLayout) getView().findViewById(R.id.layoutCinemaForMovieScrollArea);
			// The overlay has no height until it has been laid out, so the padding is set just
			// before the first draw, once.
			layoutOverlay.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// The listener removes itself before doing anything else, so it runs only for
					// the first pre-draw.
					layoutOverlay.getViewTreeObserver().removeOnPreDrawListener(this);
				    int overlayHeight = layoutOverlay.getHeight();
					// SkApplication.overlayPadding is treated as dp and converted to pixels,
					// rounding to nearest by adding 0.5 before truncation. For example, 10 at
					// density 1.75 gives (int)(17.5 + 0.5) = 18 px added to the overlay height.
					overlayHeight += (int)(SkApplication.overlayPadding * layoutOverlay.getResources().getDisplayMetrics().density + 0.5f);
				
					// The bottom padding equals the overlay's height plus the margin, so the last
					// rows can scroll clear of the overlay. Top padding is kept, and left and
					// right padding are set to 0.
					layoutScrollArea.setPadding(0, layoutScrollArea.getPaddingTop(), 0, overlayHeight);
					// Returning true lets the current draw go ahead with the new padding.
					return true;
				}
			});
		}
	}
	
	
	/**
	 * Returns the input unchanged when it equals "nouveau" ignoring case, and an empty string
	 * otherwise. A null input throws NullPointerException.
	 */
	public String setTypeName(String typeName) {
		if (typeName.equalsIgnoreCase("nouveau")) {
			return typeName;
		}
		else {
			return "";
		}
	}
}
