package com.jalledex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * List of the days that have showings under the current global filters, with an extra "anytime"
 * row at the top; the picked day is sent back to the hosting activity.
 */
public class TimeFilterFragment extends ListFragment {

	private static final boolean DEBUG = false;
	private final String TAG = this.getClass().getSimpleName();

	public SkApplication skApp;
	private ListAdapter mAdapter;

	String[] filteredMovieIds = null;
	LayoutInflater mLayoutInflater;

	int movieId = 0;

	/**
	 * A movieId of 0 means no movie filter; any other value limits the days to that movie.
	 */
	public static TimeFilterFragment newInstance( int movieId ){
		TimeFilterFragment newFragment = new TimeFilterFragment();
		
		//If we pass as a bundle, we can pass a movie id to filter as well
        Bundle args = new Bundle();
        args.putInt("movieId", movieId);
        newFragment.setArguments(args);
        
        return newFragment;
	}
	public static TimeFilterFragment newInstance(  ){
		return TimeFilterFragment.newInstance(0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		mLayoutInflater = inflater;

		//Create our layout
		View fragmentContent = inflater.inflate(R.layout.timefilter, container, false);

		//Process our arguments
		Bundle args = getArguments();
		// Without arguments movieId keeps its previous value, which starts at 0.
		if( args != null ){
			movieId = args.getInt("movieId", 0);
		}

		// Starting with an always-true condition lets every filter below be added as " AND ..." in
		// any order.
		String WhereSQL = " WHERE 1=1 ";

		filteredMovieIds = new String[]{"0"};
		
    	//If we are not showing commercial movies, we always also filter on nouveau
    	if( !SkApplication.isCommercial ){
    		WhereSQL += String.format(" AND %s = 1", "nouveau" );
    	}

    	//Filter on if we need coming soons, or just now showings
    	if( !SkApplication.isComingSoon ){
    		// Now showing means not flagged coming soon and having at least one performance.
    		// Coming soon is the other case: flagged, or at most one performance.
    		WhereSQL += String.format(" AND %s = 0 AND %s > 0", "coming_soon", "performance_count" );
    	}else{
    		WhereSQL += String.format(" AND (%s = 1 OR %s <= 1)", "coming_soon", "performance_count" );
    	}

    	//Apply the genre Filter
		if( SkApplication.genreId > 0 )
			WhereSQL += String.format(" AND %s LIKE '%%,%s,%%' ", "genre_ids", SkApplication.genreId );
		//Apply the cinema filter
		if( SkApplication.cinemaId > 0 )
			WhereSQL += String.format(" AND %s.%s LIKE '%%,%s,%%' ", "times", "cinema_ids", SkApplication.cinemaId );
		//Apply the movie filter
		if( movieId != 0 )
			WhereSQL += String.format(" AND %s.%s = %s", "movies", "_id", movieId );

		// The date is selected twice, the second time as _id, because a cursor adapter needs an
		// _id column. DISTINCT leaves one row per date however many showings share it.
		String Query = String.format("SELECT DISTINCT %1$s, %1$s AS %2$s FROM %3$s INNER JOIN %4$s ON %3$s.%5$s = %4$s.%2$s  ", 
				"date",  		// %1$s
				"_id", 			// %2$s
				"times",		// %3$s
				"movies",		// %4$s
				"movie_id"		// %5$s
		);

		//Finish up the Query
		Query += WhereSQL + " ORDER BY " + "date" + " ASC";

		// The cursor is handed to the adapter and is read again for every row drawn.
		Cursor returnTimeCursor = SkApplication.db.rawQuery( Query, null);  

		// No columns are bound automatically; the rows are filled in getView
		String[] from = new String[]{
		};

		// The empty mappings leave all row text to MySimpleCursorAdapter.getView.
		int[] to = new int[]{
		};

		// Now create a simple cursor adapter and set it to display
		mAdapter = new MySimpleCursorAdapter(
				getActivity(), 
				R.layout.time_row, 
				returnTimeCursor,
				from, 
				to);       

		setListAdapter(mAdapter);

		return fragmentContent;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		int timeId = 0;
		String timeName = "";
		Cursor cursor;

		//The first row is the "anytime" entry
		position = position-1;
		// List position 0 is the "anytime" row, which sends timeId 0 and the anytime label. Cursor
		// rows start at list position 1.
		if( position == -1 ){
			timeName = getString(R.string.anytime);
		}else{
			cursor = (Cursor) mAdapter.getItem(position);
			// timeId holds the integer value of the date column, read through its _id alias.
			timeId = cursor.getInt( cursor.getColumnIndex( "_id" ));   
			timeName = SkApplication.getRelativeDayName(
					cursor.getString( cursor.getColumnIndex( "date" ) )
			);
			// The cursor is the adapter's own, so the adapter lets go of it.
			((MySimpleCursorAdapter) mAdapter).changeCursor(null);
		}

		try{
			Intent sendIntent = new Intent();
			sendIntent.putExtra("com.jalledex.app.timeId", timeId);
			sendIntent.putExtra("com.jalledex.app.timeName", timeName );

			//Flurry tracking
			Tracker trackEvent = new Tracker( Tracker.TIME_FILTER );
			trackEvent.add("timeId", timeId);
			trackEvent.add("timeName", timeName);
			trackEvent.commit();

			//Deliver the result to the hosting activity
			Method sMethod = getActivity().getClass().getMethod("onActivityResult", Integer.TYPE, Integer.TYPE, Intent.class);
			// Request code 2 marks a time-filter result. The host is found by reflection; any
			// failure is swallowed and no result is delivered.
			sMethod.invoke( getActivity(), 2, Activity.RESULT_OK, sendIntent);
		}catch( Exception e ){}
	}

	/**
	 * Adds one leading "anytime" row ahead of the cursor rows, so every list position is one more
	 * than its cursor position.
	 */
	public class MySimpleCursorAdapter extends SimpleCursorAdapter { 
		Cursor mCursor;
		public MySimpleCursorAdapter(Context context, int layout, Cursor c,	String[] from, int[] to) {
			super(context, layout, c, from, to); 
			mCursor = c;
		}
		@Override 
		public int getCount() { 
			// One extra row for "anytime". An empty cursor still gives a count of 1.
			return super.getCount() + 1; 
		}
		@Override 
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			TextView textFilterTimeRowName;
			position = position-1;

			if( position == -1 ){
				// The anytime row is always freshly inflated instead of reused, so it never shows
				// a recycled date.
				row = mLayoutInflater.inflate(R.layout.time_row, null, false);
				textFilterTimeRowName = (TextView) row.findViewById(R.id.textFilterTimeRowName);
				textFilterTimeRowName.setText( getResources().getString(R.string.anytime) );				
			}else{
				row = super.getView(position, convertView, parent);
				textFilterTimeRowName = (TextView) row.findViewById(R.id.textFilterTimeRowName);
				// The cursor is moved explicitly so the date read here belongs to this row.
				mCursor.moveToPosition(position);
				String date = mCursor.getString( mCursor.getColumnIndex( "date" ) );
				String dayName = SkApplication.getRelativeDayName(date);
				textFilterTimeRowName.setText( dayName );
			}
			
			// Rows get the hover style when commercial movies are hidden or the type is 3, the
			// same rule TypeFilterFragment uses.
			if( !SkApplication.isCommercial || SkApplication.type == 3 ){
				row.setBackgroundResource( R.drawable.n_list_item_hover );			
				textFilterTimeRowName.setTextAppearance( row.getContext(), R.style.NMediumHoverText );
			}
			
			return row;
		} 
	}; 
}
