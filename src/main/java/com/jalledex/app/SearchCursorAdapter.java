/*
 * Serves movie-title suggestions: a SimpleCursorAdapter that is also its own FilterQueryProvider,
 * so typed text goes through runQuery into getMoviesByTitle, which queries the movies table
 * through MovieDbAdapter. getView binds each row's name and _id into a cached view holder. When
 * the text is shorter than two characters or matches nothing, the query returns one synthetic row
 * with _id 0 and a message in name, which the search screen ignores on click.
 */
package com.jalledex.app;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class SearchCursorAdapter extends SimpleCursorAdapter implements
		FilterQueryProvider {
	Context mContext;
	/**
	 * Column positions are looked up once and cached, -1 meaning not yet found; every cursor built
	 * here has _id at 0 and name at 1, so the cache holds when the cursor changes.
	 */
	int columnIndexName = -1;
	int columnIndexId = -1;
	LayoutInflater mLayoutInflater;
	
	MovieDbAdapter movieDb;

	public SearchCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
		movieDb = new MovieDbAdapter(context);
	}

	static class SearchViewHolder {
		TextView txtName;
		TextView txtId;
		TextView comingId;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null)
		{
			// Inflated without a parent, so the row's root layout attributes from the XML are not
			// applied.
			v = mLayoutInflater.inflate(R.layout.movie_search_item, null);
			SearchViewHolder holder = new SearchViewHolder();
			holder.txtName = (TextView) v.findViewById(R.id.textSearchSuggestionName);
			holder.txtId = (TextView) v.findViewById(R.id.textSearchSuggestionId);
			v.setTag(holder);
		}
		
		// Rows are read from the adapter's own cursor, the one its count comes from. When the
		// position is outside the cursor the method returns null rather than a view.
		Cursor cursor = getCursor();
		if (cursor.moveToPosition(position)) {
			if ( columnIndexName == -1)
			{
				columnIndexName = cursor.getColumnIndex("name");
			}
			if ( columnIndexId == -1 )
			{
				columnIndexId = cursor.getColumnIndex("_id");
			}
			
			SearchViewHolder holder = (SearchViewHolder) v.getTag();
			holder.txtName.setText(cursor.getString(columnIndexName));
			holder.txtId.setText(cursor.getString(columnIndexId));

			if (!SkApplication.isCommercial || SkApplication.type == 3) {				
				v.setBackgroundResource(R.drawable.n_list_item_hover);
				holder.txtName.setTextAppearance(parent.getContext(), R.style.NMediumExpandableHeading);
			}
		}
		else
		{
			v = null;
		}
		return v;
	}
	
	/**
	 * Builds the suggestion cursor for the typed title, always moved to its first row. A null
	 * title counts as empty.
	 */
	public Cursor getMoviesByTitle(String title) throws SQLException {
		if (title == null) {
			title = "";
		}

		Cursor cursor = null;
		String sql = String.format("SELECT %s, %s, %s FROM %s", "_id", "name", "coming_soon", "movies");

		// For example "a" gives the single message row, while "ab" runs the LIKE search for
		// "%ab%".
		if (title.length() < 2) {
			sql = String.format(
					"SELECT 0 AS %1$s, \"Please enter 2 or more characters to start searching.\" AS %2$s;",
					"_id", "name", title);
			cursor = movieDb.rawQuery(sql, null);
			cursor.moveToFirst();
		} else {
			String[] selectionArgs = null;
			if (!title.equals("")) {
				sql += " WHERE name LIKE ? ORDER BY name";
				// Only the pattern is trimmed; the length test above uses the untrimmed text, so "
				// x" passes it and searches "%x%".
				selectionArgs = new String[] { "%" + title.trim() + "%" };
			}

			try {
				cursor = movieDb.rawQuery(sql, selectionArgs);
				if (cursor != null && cursor.getCount() != 0) {
					cursor.moveToFirst();
				} else {
					// the search text is bound as a parameter, not spliced into the SQL
					sql = String.format(
							"SELECT 0 AS %1$s, ? AS %2$s;", "_id", "name");
					cursor = movieDb.rawQuery(sql, new String[] { "No results for '" + title + "'" });
					cursor.moveToFirst();
				}
			} catch (SQLException e) {
				throw e;
			}
		}
		
		return cursor;
	}
	
	@Override
	public Cursor runQuery(CharSequence text)
	{
		// Runs on the filter's thread; the base adapter takes the new cursor later, on the main
		// thread, and getView reads rows from it there.
		return getMoviesByTitle(text != null ? text.toString() : "");
	}

}
