/*
 * Movie search screen: an AutoCompleteTextView gets suggestions from SearchCursorAdapter, which
 * queries the local movie database as the user types. Picking a suggestion whose id is not "0"
 * hides the keyboard, records the movie id and name in SkApplication, logs a tracker event, clears
 * the selected cinema if the movie has no times there, and opens the movie's detail screen. Rows
 * with id "0" are the adapter's message rows and are ignored. The adapter and all listeners are
 * rebuilt on every resume.
 */
package com.jalledex.app;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class SearchActivity extends BaseActivity {
	// status
	private static final boolean DEBUG = false;

	public final String TAG = getClass().getSimpleName();

	private AutoCompleteTextView autoSearch;
	/**
	 * Maps the cursor's name and _id columns onto the row's two text views; the click handler
	 * reads the id back from the row's view.
	 */
	static final String[] from = new String[] { "name", "_id" };
	static final int[] to = new int[] { R.id.textSearchSuggestionName,
			R.id.textSearchSuggestionId };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.movie_search);
	}

	@Override
	public void onResume() {
		super.onResume();

		autoSearch = (AutoCompleteTextView) findViewById(R.id.autoSearch);

		final SearchCursorAdapter adapter = new SearchCursorAdapter(this,
				R.layout.movie_search_item, null, from, to);

		autoSearch.setAdapter(adapter);

		autoSearch
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> listView, View view,
							int position, long id) {

						TextView textId = (TextView) view
								.findViewById(R.id.textSearchSuggestionId);
						TextView textSearchSuggestionName = (TextView) view
								.findViewById(R.id.textSearchSuggestionName);
						
						String movieId = (String) textId.getText();
						
						// "0" is the _id of the message rows ("enter 2 or more characters", "No
						// results"), so tapping them does nothing.
						if (!movieId.equals("0")) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									autoSearch.getWindowToken(), 0);

							SkApplication.movieId = Integer.parseInt(movieId);
							SkApplication.movieName = (String) textSearchSuggestionName
									.getText();

							Tracker event = new Tracker("SearchClick");
							event.add("movieName", SkApplication.movieName);
							event.commit();

							// Must run after SkApplication.movieId is set, since its query selects
							// by that id.
							setCinemaSettings();

							showMovieDetail(Integer.parseInt(movieId));
						}

					}
				});

		// After a pick, the field's text is replaced with this converter's result, so the field is
		// left empty instead of showing a title.
		adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
			public String convertToString(Cursor cursor) {
				return "";
			}
		});

		// The adapter is its own query provider, so each filter pass calls its runQuery with the
		// typed text.
		adapter.setFilterQueryProvider(adapter);

		// initButtons already calls initFooterButtons()
		// called to style the actionscreen with correct buttons
		initStyle();

		// open the keyboard
		autoSearch.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(autoSearch, 0);
			}
		}, 200);
		
		SkApplication.allowTouch = true;
	}

	/**
	 * Loads the chosen movie with a comma-joined list of cinema ids from its times, then clears
	 * the cinema selection (name "Select Cinema", type 0, id 0) when the current cinema is not in
	 * that list.
	 */
	public void setCinemaSettings() {
		MovieDbAdapter movieDb = new MovieDbAdapter(getBaseContext());
		String sql = String
				.format("SELECT %1$s.*, GROUP_CONCAT(%2$s) AS %2$s"
						+ " FROM %1$s"
						+ " LEFT JOIN %3$s ON %3$s.%4$s = %1$s.%5$s"
						+ " WHERE %1$s.%5$s = %6$s"
						+ " GROUP BY %1$s.%5$s", "movies", "cinema_ids",
						"times", "movie_id", "_id", SkApplication.movieId);

		Cursor cursor = movieDb.rawQuery(sql, null);
		int cinemaIdsIndex = cursor.getColumnIndex("cinema_ids");
		if (cursor.moveToFirst()) {
			String cinemaIds = cursor.getString(cinemaIdsIndex);

			if (cinemaIds == null
					|| !cinemaIds.contains("," + SkApplication.cinemaId + ",")) {
				SkApplication.cinemaName = "Select Cinema";
				SkApplication.typeName = "";
				SkApplication.type = 0;
				SkApplication.cinemaId = 0;
			}
		}

		int comingSoonIndex = cursor.getColumnIndex("coming_soon");
		// coming_soon "1" sets isComingSoon, which this method only ever sets to true, and
		// relabels an unset cinema as "Coming Soon".
		if (cursor.getString(comingSoonIndex).equals("1")) {
			SkApplication.isComingSoon = true;

			if (SkApplication.cinemaName.equals("Select Cinema"))
				SkApplication.cinemaName = "Coming Soon";
		}
		cursor.close();
	}

	// declare buttons of the button bar
	@Override
	public void initButtons() {
		// Replaces the base button setup without calling super, so it calls initFooterButtons
		// itself at the end.
		final Button btnClear = (Button) findViewById(R.id.btnSearchClear);
		final ImageButton btnSearchClose = (ImageButton) findViewById(R.id.btnSearchClose);

		btnClear.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				autoSearch.setText("");
			}
		});

		btnSearchClose.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMovieList();
			}
		});

		initFooterButtons();
	}

	// initialise the style of the actionscreen
	@Override
	public void initStyle() {
		
		super.initStyle();
		
		LinearLayout layoutMovieSearch = (LinearLayout) findViewById(R.id.layoutMovieSearch);
		if (layoutMovieSearch != null) {
			// Commercial builds other than type 3 use the plain drawables; all other cases use the
			// n_ variants, the same test the list rows use.
			if (SkApplication.isCommercial && SkApplication.type != 3)
				layoutMovieSearch.setBackgroundResource(R.drawable.bkg_searchbar);
			else
				layoutMovieSearch.setBackgroundResource(R.drawable.n_bkg_searchbar);
		}

		Button btnSearchClear = (Button) findViewById(R.id.btnSearchClear);
		SkApplication.styleButton(btnSearchClear);

		ImageButton btnSearchClose = (ImageButton) findViewById(R.id.btnSearchClose);
		if (btnSearchClose != null) {
			if (SkApplication.isCommercial && SkApplication.type != 3)
				btnSearchClose.setImageResource(R.drawable.btn_close);
			else
				btnSearchClose.setImageResource(R.drawable.n_btn_close);
		}
	}
}
