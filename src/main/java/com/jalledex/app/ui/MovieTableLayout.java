/*
 * Fills a set number of table rows with cells built by a cursor adapter, placing cursor items
 * across the rows in turn and blanking rows left without an item. The adapter is kept only while
 * filling and is cleared afterwards, so getCursorAdapter returns null outside that call. After
 * filling, loadImages starts an image load for each cell from a URL held in a text view inside the
 * cell.
 */
package com.jalledex.app.ui;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jalledex.app.MovieTableCursorAdapter;
import com.jalledex.app.R;
import com.jalledex.app.SkApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.DecodingType;

/**
 * <p>
 * An adapter turned into a TableLayout that dynamically fills.
 */

public class MovieTableLayout extends TableLayout {

	public MovieTableLayout(Context context) {
		super(context);
	}

	public MovieTableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMyAdapter(MovieTableCursorAdapter adapter) {
		setMyAdapter(adapter, 1);
	}

	/**
	 * A count below 1 is raised to 1, so the later modulo by the row count never divides by zero.
	 */
	public void setMyAdapter(MovieTableCursorAdapter adapter, int numberOfRows) {
		this.cursorAdapter = adapter;

		if (this.cursorAdapter != null) {

			if (numberOfRows < 1) {
				numberOfRows = 1;
			}
			createTableRows(numberOfRows);
			removeAllCells();
			addViewsFromAdaptor();
		}
		// The adapter reference is dropped even when it was null, so nothing keeps it after the
		// fill.
		this.cursorAdapter = null;
	}

	protected void createTableRows(int numberOfRows) {
		// Loop thru children to remove cellLayout onclick/onlongclick
		removeAllCells();

		// Existing rows are reused when the count already matches; otherwise they are rebuilt.
		if (numberOfRows != this.getChildCount()) {
			removeAllViews();

			float scale = getContext().getResources().getDisplayMetrics().density;
			// Turns 3 dp into pixels with rounding; at density 2.0 this gives 6 px.
			int intTopMargin = (int) (3 * scale + 0.5f);
			int intBottomMargin = (int) (3 * scale + 0.5f);

			for (int i = 0; i < numberOfRows; i++) {
				TableRow tr = new TableRow(getContext());
				TableLayout.LayoutParams lpTr = new TableLayout.LayoutParams();
				lpTr.height = LayoutParams.FILL_PARENT;
				lpTr.width = LayoutParams.WRAP_CONTENT;
				lpTr.weight = 1;
				lpTr.topMargin = intTopMargin;
				lpTr.bottomMargin = intBottomMargin;
				this.addView(tr, i, lpTr);
			}
		}
	}

	public MovieTableCursorAdapter getCursorAdapter() {
		return this.cursorAdapter;
	}

	/**
	 * Removes the cells of every row but keeps the rows themselves.
	 */
	public void removeAllCells() {

		int intChildCount = this.getChildCount();
		for (int i = 0; i < intChildCount; i++) {

			// Assumes every child is a TableRow and every cell a RelativeLayout, or the casts
			// throw.
			TableRow tableRowCell = (TableRow) this.getChildAt(i);

			int intCellCount = tableRowCell.getChildCount();
			for (int j = 0; j < intCellCount; j++) {

				RelativeLayout cellLayout = (RelativeLayout) tableRowCell
						.getChildAt(j);

				cellLayout.setOnClickListener(null);
				cellLayout.setOnLongClickListener(null);
			}
			// Remove all cells of the row.
			tableRowCell.removeAllViews();
		}
	}

	private void addViewsFromAdaptor() {
		// add views
		if (this.cursorAdapter != null) {
			Cursor cursor = this.cursorAdapter.getCursor();
			cursor.moveToFirst();

			// Reference to rows in table
			TableRow trAddTo;
			// Number of rows in the table
			int numberOfRows = this.getChildCount();

			int i = 0;
			// Item i goes to row i modulo the row count: with 2 rows, items 0, 2 and 4 are passed
			// with row 0 and items 1 and 3 with row 1.
			while (cursor.moveToPosition(i)) {
				// Will constantly loop thru rows
				trAddTo = (TableRow) this.getChildAt(i % numberOfRows);
				cursorAdapter.newView(this.getContext(), cursor, trAddTo);
				i++;

			}

			// If there is a gap
			if (cursor.getCount() < numberOfRows) {
				// Walks down from the last row to the first row without an item: with 3 rows and 1
				// item, rows 2 and 1 are blanked.
				for (i = numberOfRows; i > cursor.getCount(); i--) {
					trAddTo = (TableRow) this.getChildAt(i - 1);
					if (trAddTo != null) {
						cursorAdapter.blankView(this.getContext(), trAddTo);
					}

				}
			}

		}
	}
	
	/*
	 * Load Movie Images
	 */
	public void loadImages() {
		
		 	// Shows the list placeholder while loading or for an empty URL, caches in memory and
		 	// on disc, and decodes with the memory-saving mode.
		 	DisplayImageOptions optionsList =new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.movie_placeholder_list)
			.showImageForEmptyUrl(R.drawable.movie_placeholder_list)
			.cacheInMemory()
			.cacheOnDisc()
			.decodingType(DecodingType.MEMORY_SAVING)
			.build();

		 	
			int intChildCount = this.getChildCount();
			for (int i = 0; i < intChildCount; i++) {

				TableRow tableRowCell = (TableRow) this.getChildAt(i);
				int intCellCount = tableRowCell.getChildCount();
				for (int j = 0; j < intCellCount; j++) {
					try{
						RelativeLayout cellLayout = (RelativeLayout) tableRowCell
								.getChildAt(j);
						
						TextView textMovieListImageUrl = (TextView) cellLayout
								.findViewById(R.id.textMovieListImageUrl);
						
						ImageView imageMovieList = (ImageView) cellLayout
								.findViewById(R.id.imageMovieList);
		
						// Any exception on one cell is swallowed, so the remaining cells still
						// load.
						SkApplication.imageLoader.displayImage(
								(String)textMovieListImageUrl.getText(),
								imageMovieList,
								optionsList);
					}
					catch (Exception e){
					}
				}
			}
	}
	
	public final String TAG = this.getClass().getSimpleName();
	private static final boolean DEBUG = false;
	private MovieTableCursorAdapter cursorAdapter; // Adapter to pull data out.
}
