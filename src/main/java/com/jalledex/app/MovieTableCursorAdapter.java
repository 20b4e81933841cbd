/*
 * Builds movie cells for a table by hand instead of returning views to a list. newView inflates a
 * cell for the cursor's current row, fills it and adds it straight to the parent row it is given.
 * Poster sizes come from the screen height minus the header, filter and footer heights, split
 * across the table's rows, at a 540:802 width-to-height ratio, and are cached after the first
 * cell. blankView adds invisible spacer cells with the same cached size, and
 * getBiggestListImageWidth works out a poster width without an adapter.
 */
package com.jalledex.app;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MovieTableCursorAdapter extends SimpleCursorAdapter {

	public final String TAG = this.getClass().getSimpleName();
	
	/**
	 * Passed to the superclass only; with the empty "to" array nothing is bound automatically, and
	 * newView sets every field itself.
	 */
	static final String[] from = {
		"_id",
		"name",
		"genre_ids",
		"restriction_reason",
		"restriction",
		"large_image",
		"hi_480",
		"lo_480",
		"hi_320",
		"lo_320",
		"release_date"
	};

	static final int[] to = new int[] {};
	
	//Indexes
	private int indId;
	private int indName;
	private int indMediumImage;
	private int indReleaseDate;
	private int indGenreIds;
	private int indCinemaPrestigIds;
	
	private LayoutInflater mLayoutInflater;
	private Cursor mCursor;

	/**
	 * Zero means not yet computed; newView fills all four on the first cell it builds.
	 */
	private int imageWidth = 0;
	private int imageHeight = 0;
	private int numberOfRows = 0;
	private int bannerHeight = 0;
	SimpleDateFormat simpleDateFormat;
	Calendar today = Calendar.getInstance();
	
	/**
	 * One LayoutParams object is shared by every cell: wrap the width, fill the row height.
	 */
	private TableRow.LayoutParams cellLayoutParams = null;

	/**
	 * The layout argument is not used; movie_list_cell is always passed to the superclass.
	 */
	public MovieTableCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, R.layout.movie_list_cell, c, from, to);

		this.mCursor = c;
		this.mLayoutInflater = LayoutInflater.from(context);

		//Store indexes
		indId = mCursor.getColumnIndex("_id");
		indName = mCursor.getColumnIndex("name");
		indMediumImage = mCursor.getColumnIndex("medium_image");
		indReleaseDate = mCursor.getColumnIndex("release_date");
		indGenreIds = mCursor.getColumnIndex("genre_ids");
		indCinemaPrestigIds = mCursor.getColumnIndex("cinema_prestige_ids");
		
		cellLayoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	}

	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		//Add row to the table
		View view = mLayoutInflater.inflate(R.layout.movie_list_cell, null, false);
		TextView textMovieListName = (TextView) view.findViewById(R.id.textMovieMainName);
		ImageView imageMovieList = (ImageView) view.findViewById(R.id.imageMovieList);
		TextView textMovieListImageUrl = (TextView) view.findViewById(R.id.textMovieListImageUrl);

		//Get fields			
		final String movieId = mCursor.getString(indId);
		final String movieName = mCursor.getString(indName);
		final String imageUrl = mCursor.getString(indMediumImage);
		final String releaseDate = mCursor.getString(indReleaseDate);
		final String genreIds = mCursor.getString(indGenreIds);
		final String movieComing = mCursor.getString(mCursor.getColumnIndex("coming_soon"));
		final int performanceCount = mCursor.getInt(mCursor.getColumnIndex("performance_count"));
		final String cinemaPrestigeIds = mCursor.getString(indCinemaPrestigIds);
		
		//Select row
		view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	((BaseActivity) view.getContext()).showMovieDetail(Integer.parseInt(movieId));
            }
        });
		
		// Runs once per adapter while any cached size is still 0. The parent must be a TableRow
		// inside a TableLayout, whose child count is taken as the number of rows.
		if (this.numberOfRows == 0 || this.imageHeight == 0 || this.imageWidth == 0 || bannerHeight == 0) {
			//Set global width and height
			final float scale = context.getResources().getDisplayMetrics().density;
			int posterWidth = 540;
			int posterHeight = 802;

			// Converts dp to pixels, rounded to the nearest pixel: 48 dp at density 1.5 gives 48 *
			// 1.5 + 0.5 = 72.5, truncated to 72.
			final int genreHeight = (int) (SkApplication.heightMovieHeader * scale + 0.5f);
			final int filterHeight = (int) (SkApplication.heightFilter * scale + 0.5f);
			final int footerHeight = (int) (SkApplication.heightFooter * scale + 0.5f);
			final int paddingHeight = (int) (6 * scale + 0.5f);
			final int screenHeight = SkApplication.getScreenHeight(context);
			
			//Get the number of rows
			TableLayout tableMovies = (TableLayout) parent.getParent();
			this.numberOfRows = tableMovies.getChildCount();

			//Set image height and width
			int orientation = context.getResources().getConfiguration().orientation;
			if (Configuration.ORIENTATION_PORTRAIT == orientation) {
				//Portrait
				this.imageHeight = ((screenHeight - (genreHeight + filterHeight + footerHeight)) / this.numberOfRows) - paddingHeight;
			} else {
				//Landscape
				this.imageHeight = ((screenHeight - (genreHeight + filterHeight + footerHeight)) / this.numberOfRows) - paddingHeight;
			}
				
			// Keeps the 540:802 poster ratio, rounding up: 481 * 540 / 802 = 323.87, so the width
			// is 324. The banner height is ceil(481 / 3) = 161.
			this.imageWidth = (int) Math.ceil(this.imageHeight * ((double)posterWidth / (double)posterHeight));
			
			this.bannerHeight = (int) Math.ceil((double)this.imageHeight / 3);
		}

		//Set image height and width
		RelativeLayout.LayoutParams lpImage = (RelativeLayout.LayoutParams) imageMovieList.getLayoutParams();
		lpImage.width = this.imageWidth;
		lpImage.height = this.imageHeight;
		imageMovieList.setLayoutParams(lpImage);
		
		textMovieListImageUrl.setText(imageUrl);
				
		textMovieListName.setText(movieName.toUpperCase());

		//Choose the correct status images
		int bannerResource = -1;
		// In coming-soon mode, a movie that already has performances shows "book now"; otherwise
		// getBannerResource picks the banner, and -1 means none.
		if (SkApplication.isComingSoon == true && performanceCount > 0) {
			bannerResource = R.drawable.book_now_large;
		} else {
			bannerResource = SkApplication.getBannerResource(releaseDate, movieComing, false);
		}
		
		//If banner image, add
		if (bannerResource != -1) {
			ImageView imageMovieListBanner = (ImageView) view.findViewById(R.id.imageMovieListBanner);
			imageMovieListBanner.setImageResource(bannerResource);
			imageMovieListBanner.setVisibility(View.VISIBLE);
		}

		//Check for if there is a cinema and if it is a prestige cinema
		if (SkApplication.cinemaId != 0 && cinemaPrestigeIds != null) {
			// Wrapping both sides in commas makes the match whole-id only: cinema 1 does not match
			// ",12,5," because ",1," is not in it.
			String tmpCinemaPrestigeIds = "," + cinemaPrestigeIds + ",";
			String tmpCinemaId = "," + SkApplication.cinemaId + ",";

			if (tmpCinemaPrestigeIds.contains(tmpCinemaId)) {
				//Found prestige cinema, show prestige image
				ImageView imageMovieListPrestige = (ImageView) view.findViewById(R.id.imageMoviePrestige);
				imageMovieListPrestige.setImageResource(R.drawable.prestige_small);				
				imageMovieListPrestige.setVisibility(View.VISIBLE);
			}
		}
		
		// The 3D genre is shown with the 3-D badge. The match needs commas on both sides, so genre_ids
		// must already carry leading and trailing commas.
		if (genreIds.indexOf("," + SkApplication.DATA_GENRE_ID_3D + ",") != -1) {
			//3-D
			ImageView imageMovieList3d = (ImageView) view.findViewById(R.id.imageMovieList3d);
			imageMovieList3d.setVisibility(View.VISIBLE);
		}	

		// The cell is attached here with the shared params.
		view.setLayoutParams(cellLayoutParams);
		parent.addView(view);
		
		// The cell is already in parent, so the return value is null; callers must work through
		// the parent.
		return null;
	}

	/**
	 * Adds an invisible cell that still takes up space. It uses the cached poster size, which
	 * stays 0 until newView has built at least one cell.
	 */
	public void blankView(Context context, ViewGroup parent) {
		//Add row to the table
		View view = mLayoutInflater.inflate(R.layout.movie_list_cell, parent, false);
		// The spacer cell does nothing when tapped.
		view.setOnClickListener(null);
		
		ImageView imageMovieList = (ImageView) view.findViewById(R.id.imageMovieList);

		//Set image height and width
		RelativeLayout.LayoutParams lpImage = (RelativeLayout.LayoutParams) imageMovieList.getLayoutParams();
		lpImage.width = this.imageWidth;
		lpImage.height = this.imageHeight;
		imageMovieList.setLayoutParams(lpImage);

		view.setVisibility(View.INVISIBLE);
		parent.addView(view);
	}

	/**
	 * Uses the same height formula as newView, but takes the row count from the movielist_rows
	 * resource rather than from a table, falling back to 2 rows when that text is not a number.
	 */
	public static int getBiggestListImageWidth(Context context) {
		final float scale = context.getResources().getDisplayMetrics().density;
		int numberOfRows = 2;
		try {
			numberOfRows = Integer.parseInt(context.getString(R.integer.movielist_rows));
		} catch (NumberFormatException ex) {
			numberOfRows = 2;
		}
		
		//Set global width and height
		int posterWidth = 540;
		int posterHeight = 802;

		final int genreHeight = (int) (SkApplication.heightMovieHeader * scale + 0.5f);
		final int filterHeight = (int) (SkApplication.heightFilter * scale + 0.5f);
		final int footerHeight = (int) (SkApplication.heightFooter * scale + 0.5f);
		final int paddingHeight = (int) (6 * scale + 0.5f);
		final int screenHeight = SkApplication.getScreenHeight(context);

		//Image height per row
		int imageHeight = ((screenHeight - (genreHeight + filterHeight + footerHeight)) / numberOfRows) - paddingHeight;

		return (int) Math.ceil(imageHeight * ((double)posterWidth / (double)posterHeight));
	}
}
