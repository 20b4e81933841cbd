/*
 * Shows one movie's detail page, filled from the row of a shared Cursor at this fragment's "index"
 * argument. onCreateView reads the row, looks up genre names, loads the poster, rewrites the
 * rating, date and running time for display, and, only for the page the activity currently shows,
 * adds an overlay frame and wires the buttons. The cinema, cinemas-for-movie and time filters open
 * as fragments tagged "overlay" inside that frame, and onActivityResult copies picker results into
 * static SkApplication fields before restyling and asking MovieDetailActivity to rebuild. Theme,
 * font size, cinema and time are static fields shared with every page.
 */
package com.jalledex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalledex.app.ui.MovieHeadingTimer;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DetailsFragment extends Fragment {
	/**
	 * Built from the runtime class, so a subclass logs under its own simple name.
	 */
	public final String TAG = getClass().getSimpleName();
	/**
	 * Compile-time false, so the release-date and running-time logs it guards never run.
	 */
	private static final boolean DEBUG = false; 

	/**
	 * Only newInstance sets this, and it is not stored in the arguments Bundle. A fragment the
	 * framework recreates on its own therefore has it null, and onCreateView then backs out.
	 */
	Cursor mCursor; 
	/**
	 * The row's _id as text, set in onCreateView. The time filter parses it as an int, the trailer
	 * click does too, and the cinema query in onActivityResult puts it straight into SQL.
	 */
	String movieId;
	/**
	 * Created by initHeadingScroll and cancelled on the first touch of the heading scroll view.
	 */
	MovieHeadingTimer headingCarousel;
		
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keep the user visible hint set.
		setUserVisibleHint(true);
	}
	
	/**
	 * Dispatches on the request code: 0 and 5 are the region and cinema pickers and 2 is the time
	 * filter. Any other code, such as 6 from the trailer picker, only clears the overlays. Results
	 * are copied into static SkApplication fields, so the other pages see them too.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// A picker that returns with no result intent, such as the trailer picker, returns to nothing.
		int returnTo = data == null ? 0 : data.getIntExtra("com.jalledex.app.returnToList",0);

		// Overlay fragments are removed first, so the page is rebuilt without a filter panel still
		// open over it.
		SkApplication.killOverlays((BaseActivity)getActivity());
		
		View view = getView();

		// A returnTo of 2 matches the value the Book button passes to showAreaFilter when no
		// cinema is chosen yet, so this branch carries on into booking.
		if((requestCode == 0) && (resultCode == Activity.RESULT_OK)) { // The user is selecting the region and cinema. Both first and second level
			if(returnTo == 2) {
				SkApplication.cinemaId = data.getIntExtra("com.jalledex.app.cinemaId", 0);
				SkApplication.cinemaName = data.getStringExtra("com.jalledex.app.cinemaName");
				
				SkApplication.regionId = data.getIntExtra("com.jalledex.app.regionId", 0);
				SkApplication.regionName = data.getStringExtra("com.jalledex.app.regionName");

				SkApplication.type = data.getIntExtra("com.jalledex.app.type", 0);
				SkApplication.typeName = data.getStringExtra("com.jalledex.app.typeName");
				
				// Set isCommercial
				if ((SkApplication.type != 3) && SkApplication.isCommercial != true)  {
					SkApplication.isCommercial = true;
				}
				
				// Booking needs a positive cinema id; 0, the default for a missing extra, brings
				// up the dialog instead.
				if (SkApplication.cinemaId > 0) {
					initStyle(view);
					initFragmentButtons(SkApplication.movieId + "", view);			
					((BaseActivity)getActivity()).initFooterStyle();
					((BaseActivity)getActivity()).showPerformance();
				} else {
					((BaseActivity)getActivity()).showDialogOK("Please select a cinema in order to book tickets.");
				}

				// Called directly to repeat the neighbour filter text and zoom setup; this also
				// runs super.onResume again.
				onResume();
			} else {
				SkApplication.cinemaId = data.getIntExtra("com.jalledex.app.cinemaId", 0);
				SkApplication.cinemaName = data.getStringExtra("com.jalledex.app.cinemaName");
				
				SkApplication.regionId = data.getIntExtra("com.jalledex.app.regionId", 0);
				SkApplication.regionName = data.getStringExtra("com.jalledex.app.regionName");
	
				SkApplication.type = data.getIntExtra("com.jalledex.app.type", 0);
				SkApplication.typeName = data.getStringExtra("com.jalledex.app.typeName");
	
				// The same extra as returnTo, read again. The query below may then override it.
				int returnToList = data.getIntExtra("com.jalledex.app.returnToList",0);
				
				// If the user hasn't chosen a cinema for which the current movie is showing, we return to the list.
				if(SkApplication.cinemaId != 0) {
					// %% becomes a literal %, so for cinema 12 the test reads cinema_ids LIKE
					// '%,12,%'. That matches ",3,12," but not ",112,", and it only finds a first
					// or last id if the stored list also has commas at both ends.
					Cursor cursorCinemaShowsMovie = SkApplication.db.rawQuery(String.format("SELECT * FROM %s WHERE %s = %s AND %s LIKE '%%,%s,%%' LIMIT 1;",
							"times", "movie_id",
							movieId, "cinema_ids", SkApplication.cinemaId),null);
					
					// A single matching times row is enough (LIMIT 1) to keep the user on this
					// page.
					if(cursorCinemaShowsMovie.getCount() > 0){
						returnToList = 0;
					}
				}
				if(returnToList == 1) { // Go back to list
					if ((SkApplication.type != 3) && SkApplication.isCommercial != true)  {
						SkApplication.isCommercial = true;
					}
					((BaseActivity)getActivity()).showMovieList();
					
				} else {

					// Stays on this page: refresh it, then have the activity restyle and rebuild
					// its list.
					onResume();

					MovieDetailActivity movieDetailActivity = getMovieDetailActivity();
					movieDetailActivity.initStyle();
					movieDetailActivity.initList();
				}
			}
		} else if(requestCode == 5) { // The user is selecting the region and cinema. Both first and second level
			if(resultCode == Activity.RESULT_OK) { 
				SkApplication.cinemaId = data.getIntExtra("com.jalledex.app.cinemaId", 0);
				SkApplication.cinemaName = data.getStringExtra("com.jalledex.app.cinemaName");
				
				SkApplication.regionId = data.getIntExtra("com.jalledex.app.regionId", 0);
				SkApplication.regionName = data.getStringExtra("com.jalledex.app.regionName");
				
				SkApplication.type = data.getIntExtra("com.jalledex.app.type", 0);
				SkApplication.typeName = data.getStringExtra("com.jalledex.app.typeName");

				int returnToList = data.getIntExtra("com.jalledex.app.returnToList",0);
				
				// The early return skips the refresh below, because the activity is moving to the
				// movie list.
				if(returnToList == 1) { // Go back to list
					if ((SkApplication.type != 3) && SkApplication.isCommercial != true)  {
						SkApplication.isCommercial = true;
					}
					((BaseActivity)getActivity()).showMovieList();
					return;
				} else {
					// Writes the new choice into this page's filter bar without rebuilding the
					// page.
					TextView textFilterCinema = (TextView)view.findViewById(R.id.textFilterCinema);
					TextView textFilterCinemaType = (TextView)view.findViewById(R.id.textFilterCinemaType);
					
					textFilterCinema.setText(SkApplication.cinemaName);
					textFilterCinemaType.setText(SkApplication.typeName);
				}
			} 

			// Runs for both a picked and a cancelled result, so the page is refreshed either way.
			onResume();

			MovieDetailActivity movieDetailActivity = getMovieDetailActivity();
			movieDetailActivity.initStyle();
			movieDetailActivity.initList();
			
		} else if(requestCode == 2) { // The user is selecting the time filter.
			// A cancelled time pick keeps the previous SkApplication.timeId and timeName.
			if(resultCode == Activity.RESULT_OK) {
				SkApplication.timeId = data.getIntExtra("com.jalledex.app.timeId", 0);
				SkApplication.timeName = data.getStringExtra("com.jalledex.app.timeName");
						
				TextView textFilterTime = (TextView)view.findViewById(R.id.textFilterTime);
				textFilterTime.setText(SkApplication.timeName);
			}
			
			onResume();

			MovieDetailActivity movieDetailActivity = getMovieDetailActivity();
			movieDetailActivity.initStyle();
			movieDetailActivity.initList();
		}
	}

	/**
	 * The cursor is passed by reference, so pages made from the same cursor move one shared
	 * position. Only the index goes into the Bundle, so only the index survives the fragment being
	 * recreated.
	 */
	public static DetailsFragment newInstance(int index, Cursor cursor) {
		DetailsFragment f = new DetailsFragment();
		f.mCursor = cursor;
		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt("index", index);
		f.setArguments(args);

		return f;
	}

	public int getShownIndex() {
		// Gives 0 when the argument is missing.
		return getArguments().getInt("index", 0);
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		

		// With no container the fragment has no place on screen, so no view is built.
		if (container == null) {
			return null;
		}

		MovieDetailActivity activity = getMovieDetailActivity();
		int index = getShownIndex();

		View view = null;

		// Without a cursor the page can't be filled, so it leaves the screen and returns the
		// still-null view.
		if(mCursor == null) {
			activity.onBackPressed();
		} else {

			// The cursor is shared between pages, so it must be moved to this page's row before
			// every read; getTrailerLink repositions it again for the same reason.
			mCursor.moveToPosition(index);
			
			if (mCursor == null) {
				return null;
			}
			
			movieId = mCursor.getString(mCursor.getColumnIndex("_id"));
			String movieName = mCursor.getString(mCursor.getColumnIndex("name"));
			String movieBody = mCursor.getString(mCursor.getColumnIndex("body"));
			String imageUrl = mCursor.getString(mCursor.getColumnIndex("large_image"));
			String movieRestrictionReason = mCursor.getString(mCursor.getColumnIndex("restriction_reason"));
			String movieRestriction = mCursor.getString(mCursor.getColumnIndex("restriction"));
			String movieActors = mCursor.getString(mCursor.getColumnIndex("actors"));
			String movieReleaseDate = mCursor.getString(mCursor.getColumnIndex("release_date"));
			String movieRunningTime = mCursor.getString(mCursor.getColumnIndex("running_time"));
			String movieDirectors = mCursor.getString(mCursor.getColumnIndex("directors"));
			String movieProducers = mCursor.getString(mCursor.getColumnIndex("producers"));
			String cinemaPrestigeIds = mCursor.getString(mCursor.getColumnIndex("cinema_prestige_ids"));
			
			Cursor cursorGenre;
			String movieGenres = "";
			String movieGenreFull = "";
			// The CSV of genre ids becomes an IN clause. For example, ids 4 and 9 give "_id IN
			// (4,9)".
			String movieGenresIdsCsv = mCursor.getString(mCursor.getColumnIndex("genre_ids"));
			String[] tmpGenreIds = MovieDbAdapter.getStringArrayFromCsv(movieGenresIdsCsv);
			String genreSelection = String.format("%s IN (%s)","_id",TextUtils.join(",",tmpGenreIds));
			
			cursorGenre = SkApplication.db.query("genres", new String[]{"_id", "name"}, genreSelection, null, "name ASC");
			// movieGenreFull joins every name with ", ". movieGenres keeps only the first name,
			// unless that name is "3D", in which case the next name replaces it. For example,
			// "3D", "Action", "Drama" (digits sort before letters) give a full text of "3D,
			// Action, Drama" and a short genre of "Action".
			if (cursorGenre.moveToFirst()) {
				try {
					movieGenres = cursorGenre.getString(cursorGenre.getColumnIndex("name"));
					movieGenreFull = movieGenres;
					
					while(cursorGenre.moveToNext()) {
						movieGenreFull += ", " + cursorGenre.getString(cursorGenre.getColumnIndex("name"));
						
						if(movieGenres.equals("3D")){
							movieGenres = cursorGenre.getString(cursorGenre.getColumnIndex("name"));
						}
					}
				}catch(Exception e) {
					movieGenres = "";
				}
			}

			view = inflater.inflate(R.layout.movie_detail_row, container, false);
						
			ImageView imageMovieDetail = (ImageView) view.findViewById(R.id.imageMovieDetail);
			ImageView imageMovieDetailBackground = (ImageView)view.findViewById(R.id.imageMovieDetailBackground);
			
			// The poster's 130:193 shape is scaled to the screen width, rounding up. A 720-pixel
			// screen gives ceil(720 × 193 / 130) = ceil(1068.92) = 1069.
			int posterWidth = 130;
			int posterHeight = 193;
			int screenWidth = SkApplication.getScreenWidth(getActivity());
			int imageHeight = (int)Math.ceil(screenWidth * ((double)posterHeight / posterWidth));

			RelativeLayout.LayoutParams lpImageMovieDetail = (RelativeLayout.LayoutParams)imageMovieDetail.getLayoutParams();
			
			imageMovieDetail.setMaxWidth(screenWidth);
			// With a URL, the poster gets its full computed size up front, and a spinner shows
			// while the image loader works. A failed load drops the height back to wrap_content so
			// the empty view doesn't keep the reserved space.
			if(imageUrl != null && !imageUrl.equals("")) {
				lpImageMovieDetail.width = screenWidth;
				lpImageMovieDetail.height = imageHeight;
				imageMovieDetail.setLayoutParams(lpImageMovieDetail);
				
				final ProgressBar spinner = (ProgressBar) view.findViewById(R.id.progressMovieDetail);
				
				try {
					SkApplication.imageLoader.displayImage(imageUrl, imageMovieDetail, new ImageLoadingListener(){

						@Override
						public void onLoadingStarted() {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(FailReason reason) {
							spinner.setVisibility(View.GONE);
							
							RelativeLayout.LayoutParams lpImageMovieDetail = (RelativeLayout.LayoutParams)imageMovieDetail.getLayoutParams();
							lpImageMovieDetail.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
							imageMovieDetail.setLayoutParams(lpImageMovieDetail);
						}

						@Override
						public void onLoadingComplete() {
							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingCancelled() {
							spinner.setVisibility(View.GONE);
						}
					});
				} catch(Exception e){
										
				}
				
				// The same URL also fills the background image, stretched to the screen width. A
				// failure there clears its background drawable.
				RelativeLayout.LayoutParams lpMovieDetailBackground = (RelativeLayout.LayoutParams)imageMovieDetailBackground.getLayoutParams();
				lpMovieDetailBackground.width = screenWidth;
				imageMovieDetailBackground.setLayoutParams(lpMovieDetailBackground);
				
				try {
					SkApplication.imageLoader.displayImage(imageUrl, imageMovieDetailBackground);
				} catch(Exception e){
					imageMovieDetailBackground.setBackgroundDrawable(null);
				}
			} else {
				// With no URL, the poster wraps its content instead of reserving the computed
				// height.
				lpImageMovieDetail.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				imageMovieDetail.setLayoutParams(lpImageMovieDetail);
				
				SkApplication.imageLoader.displayImage(imageUrl, imageMovieDetail);
			}

			TextView textMovieDetailName = (TextView)view.findViewById(R.id.textMovieDetailName);
			
			// Sharing is wired on the activity with this row's name and id.
			getMovieDetailActivity().initSharing(view, movieName, movieId);
			
			TextView textMovieDetailBody = (TextView)view.findViewById(R.id.textMovieDetailBody);
			TextView textMovieDetailOverlayLineOne = (TextView)view.findViewById(R.id.textMovieDetailOverlayLineOne);
			TextView textMovieDetailOverlayLineTwo = (TextView)view.findViewById(R.id.textMovieDetailOverlayLineTwo);
			TextView textMovieDetailReleaseDate = (TextView)view.findViewById(R.id.textMovieDetailReleaseDate);
			TextView textMovieDetailActor = (TextView)view.findViewById(R.id.textMovieDetailActor);
			TextView textMovieDetailGenre = (TextView)view.findViewById(R.id.textMovieDetailGenre);
			TextView textMovieDetailDirectedBy = (TextView)view.findViewById(R.id.textMovieDetailDirectors);
			TextView textMovieDetailProducers =  (TextView)view.findViewById(R.id.textMovieDetailProducers);
			
			textMovieDetailName.setText(movieName.toUpperCase());
			// A TextView only runs a marquee while selected, so this starts scrolling of a long
			// title if the layout asks for a marquee.
			textMovieDetailName.setSelected(true);
			
			textMovieDetailBody.setText(Html.fromHtml(movieBody));
			
			textMovieDetailGenre.setText(movieGenreFull);
			
			TextView textMovieRestriction = (TextView)view.findViewById(R.id.textMovieRestriction);
			TextView textMovieRestrictionReason = (TextView)view.findViewById(R.id.textMovieRestrictionReason);
			
			// Normalise the rating and derive it from the restriction reason where needed.
			Log.d("Robin", movieName);
			// Upper-casing matters because the regex tests below ignore case but replace and
			// replaceAll do not. Without it a lower-case "pg" would match the test yet stay in the
			// reason.
			if(movieRestriction != null) {
				movieRestriction = movieRestriction.toUpperCase();
				Log.d("Robin", movieRestriction);
			}
			if(movieRestrictionReason != null) {
				movieRestrictionReason = movieRestrictionReason.toUpperCase();
				Log.d("Robin", movieRestrictionReason);
			}
			Log.d("Robin", "\n");
			
			// A reason that mentions PG with no rating supplies the rating, and every "PG" is cut
			// from the reason. For example, "PG - MILD VIOLENCE" gives rating "PG" and reason " -
			// MILD VIOLENCE".
			if(movieRestrictionReason != null && movieRestrictionReason.matches("(?i).*PG.*") && movieRestriction == null) {
				movieRestriction = "PG";
				movieRestrictionReason = movieRestrictionReason.replace("PG", "");
			}

			// A reason with the word MA adds "M" to the rating, unless the rating has an M already,
			// and "MA" is removed from the reason.
			if(movieRestrictionReason != null && movieRestrictionReason.matches("(?i).*\\bMA\\b.*")) {
				if(movieRestriction == null) movieRestriction = "";
				if(!movieRestriction.contains("M")) movieRestriction += "M";
				movieRestrictionReason = movieRestrictionReason.replaceAll("\\bMA\\b", "");
			}

			// if there is no rating, we see TBA
			if (movieRestriction == null || movieRestriction.equals("")) movieRestriction = "TBA";
			
			textMovieRestriction.setText(movieRestriction);
			textMovieRestrictionReason.setText(movieRestrictionReason);
			
			// An empty link dims the play button to 64 of 255 alpha and makes it inert;
			// initFragmentButtons also leaves it unclickable in that case.
			String trailerLink = getTrailerLink();
			
			if(trailerLink.equals("")) {
				ImageButton btnMovieDetailPlay = (ImageButton)view.findViewById(R.id.btnMovieDetailPlay);
				btnMovieDetailPlay.setAlpha(64);
				btnMovieDetailPlay.setClickable(false);
				btnMovieDetailPlay.setOnClickListener(null);
			}
			
			// The first overlay line starts as the short genre; coming-soon movies later replace
			// it with the release date.
			textMovieDetailOverlayLineOne.setText("Genre: " + movieGenres);
			
			// Read again straight from the cursor, so the banner lookup gets the raw stored date,
			// not the display form built below. A result of -1 means no banner.
			String releaseDate = mCursor.getString(mCursor.getColumnIndex("release_date"));
			String genreIds = mCursor.getString(mCursor.getColumnIndex("genre_ids"));
			String comingSoon = mCursor.getString(mCursor.getColumnIndex("coming_soon"));
			
			int bannerResource = SkApplication.getBannerResource(releaseDate, comingSoon, true);
			
			if(bannerResource != -1) {
				ImageView imageMovieListBanner = (ImageView) view.findViewById(R.id.imageMovieDetailBanner);
				if(imageMovieListBanner != null){
					imageMovieListBanner.setImageResource(bannerResource);
					imageMovieListBanner.setVisibility(View.VISIBLE);			
				}
			}
			
			// genreIds is not wrapped in commas here, so the 3D badge shows only when the stored
			// CSV already starts and ends with commas, like ",4,9,".
			if(genreIds.indexOf("," + SkApplication.DATA_GENRE_ID_3D + ",") != -1) {
				ImageView imageMovieList3d = (ImageView) view.findViewById(R.id.imageMovieDetail3d);
				imageMovieList3d.setVisibility(View.VISIBLE);
			}
			
			// Wrapping in commas lets the first and last ids match, and stops partial matches.
			// "5,12" becomes ",5,12,", which contains ",12," but not ",2,".
			if(SkApplication.cinemaId != 0 && cinemaPrestigeIds != null) {
				cinemaPrestigeIds = "," + cinemaPrestigeIds + ",";
				if(cinemaPrestigeIds.contains("," + SkApplication.cinemaId + ",")){
					ImageView imageMoviePrestige = (ImageView) view.findViewById(R.id.imageMoviePrestige);
					imageMoviePrestige.setImageResource(R.drawable.prestige);
					imageMoviePrestige.setVisibility(View.VISIBLE);
				}
			}
			// Turns a yyyy-MM-dd value into weekday, day, month abbreviation and four-digit year
			// in the default locale. A null or malformed value throws, and the catch shows "tba".
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date parsedReleaseDate = sdf.parse(movieReleaseDate);
					
				SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE dd LLL yyyy");
				movieReleaseDate = displayDateFormat.format(parsedReleaseDate);
			} catch(Exception e) {
				if(DEBUG) {
					Log.d(TAG,"Release Date not found");
				}
				movieReleaseDate = "tba";
			}
			
			textMovieDetailReleaseDate.setText(movieReleaseDate);

			try {
				// Integer division gives whole hours, and the remainder gives minutes. "135"
				// becomes "2hrs 15min", "60" becomes "1hr", and "45" becomes "0hr 45min", since
				// only more than one hour takes the "s".
				int runtimeHours = (int) Math.floor(Integer.parseInt(movieRunningTime)/60);
				int runtimeMinutes = (int) Math.floor(Integer.parseInt(movieRunningTime) - runtimeHours*60);
				
				if(runtimeMinutes != 0) {
					movieRunningTime = String.format("%shr%s %smin",runtimeHours,runtimeHours > 1?"s":"",runtimeMinutes); 
				} else {
					movieRunningTime = String.format("%shr%s",runtimeHours,runtimeHours > 1?"s":"");

				}
				
			} catch (NumberFormatException e) {
				if(DEBUG) {
					Log.d(TAG,"Running Time not found");
				}
				movieRunningTime = "tba";
				textMovieDetailOverlayLineTwo.setVisibility(View.GONE);
			}
			textMovieDetailOverlayLineTwo.setText("Running Time: " + movieRunningTime);
			
			if(SkApplication.isComingSoon) {
				// For coming-soon movies the overlay shows the release date without its last four
				// characters, which drops the year from the formatted date; "tba" is shown whole.
				textMovieDetailOverlayLineOne.setText("Releasing: " + (movieReleaseDate.equals("tba") ? movieReleaseDate : movieReleaseDate.substring(0, movieReleaseDate.length() - 4)));
				// Coming-soon pages label the date heading "Releasing" to match the overlay line.
				TextView textMovieDetailReleaseDateHeading = (TextView)view.findViewById(R.id.textMovieDetailReleaseDateHeading);
				textMovieDetailReleaseDateHeading.setText("Releasing");
			}
			
			// Each empty credit hides both its value and its heading, so no label shows without a
			// value. Producers and actors below follow the same rule.
			if(movieDirectors == null || movieDirectors.equals("")) {
				textMovieDetailDirectedBy.setVisibility(View.GONE);
				
				TextView textMovieDetailDirectorsHeading = (TextView)view.findViewById(R.id.textMovieDetailDirectorsHeading);
				textMovieDetailDirectorsHeading.setVisibility(View.GONE);
			} else {
				textMovieDetailDirectedBy.setText(movieDirectors);
			}

			if(movieProducers == null || movieProducers.equals("")) {
				textMovieDetailProducers.setVisibility(View.GONE);
				
				TextView textMovieDetailProducersHeading = (TextView)view.findViewById(R.id.textMovieDetailProducersHeading);
				textMovieDetailProducersHeading.setVisibility(View.GONE);
			} else {
				textMovieDetailProducers.setText(movieProducers);
			}

			if(movieActors == null|| movieActors.equals("")) {
				textMovieDetailActor.setVisibility(View.GONE);
				
				TextView textMovieActorHeading = (TextView)view.findViewById(R.id.textMovieDetailActorHeading);
				textMovieActorHeading.setVisibility(View.GONE);
			} else {
				textMovieDetailActor.setText(movieActors);
			}

			
			// Only the page at the activity's current cursor position runs this block. It gets the
			// overlay frame, publishes its name and rating, sends the tracking event and wires its
			// buttons; the other pages skip all of it.
			if(activity.currentCursorPosition == getShownIndex()) { 

				// The filter overlays are added into this frame by its id, and it starts hidden.
				// It is the last child added to the RelativeLayout, so it draws above the page
				// content when shown.
				FrameLayout fragmentArea = new FrameLayout(getActivity());
				fragmentArea.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				fragmentArea.setId(R.id.fragmentAreaDetail);
				fragmentArea.setBackgroundColor(Color.TRANSPARENT);
				fragmentArea.setVisibility(View.GONE);

				RelativeLayout layoutMovieDetailArea = (RelativeLayout)view.findViewById(R.id.layoutMovieDetailArea);
				layoutMovieDetailArea.addView(fragmentArea);
				
				// These static copies let other screens use the name and rating after this page's
				// normalisation.
				SkApplication.movieName = movieName;
				SkApplication.movieRestriction = movieRestriction;
				SkApplication.movieRestrictionReason = movieRestrictionReason;	
				
				final Tracker event = new Tracker("MovieDetail");
				event.addDefaults();
				event.add("genreName", SkApplication.genreName);
				event.commit();

				// The buttons are wired with SkApplication.movieId, and they read this fragment's
				// movieId field when checking bookability.
				this.initFragmentButtons(SkApplication.movieId + "", view);
				
				LinearLayout layoutOverlay = (LinearLayout)view.findViewById(R.id.layoutMovieDetailOverlay);
				if(layoutOverlay.getVisibility() != View.VISIBLE) {
					layoutOverlay.setVisibility(View.VISIBLE);
				}
				
			}

			// initStyle below sets this text again, falling back to the Anytime string when no
			// time is chosen.
			TextView textFilterTime = (TextView)view.findViewById(R.id.textFilterTime);
			
			if(SkApplication.timeName != null && !SkApplication.timeName.equals("")) {
				textFilterTime.setText(SkApplication.timeName);
			}
			
			if(SkApplication.isTablet == true) {
				ImageButton btnSearch = (ImageButton)view.findViewById(R.id.btnSearch);
				if(btnSearch != null) {
					btnSearch.setVisibility(View.GONE);
				}
			}
			
			// Styling comes last, so the theme's text appearances are applied after all text has
			// been set.
			initStyle(view);
			
			
		}

		return view;
	}

	/**
	 * Works only when the activity's layout has scrollMovieHeading; otherwise nothing starts. The
	 * timer is built with 10000000L and 40L and started, and the first touch cancels it. Returning
	 * false lets the scroll view still handle that touch, so the user can scroll by hand.
	 */
	public void initHeadingScroll(String name) {
		MovieDetailActivity activity = getMovieDetailActivity();

		HorizontalScrollView scrollMovieHeading = (HorizontalScrollView)activity.findViewById(R.id.scrollMovieHeading);

		if(scrollMovieHeading != null) {
			 
			headingCarousel = new MovieHeadingTimer(10000000L, 40L, activity);
			headingCarousel.start();
		 
			scrollMovieHeading.setOnTouchListener(
					new View.OnTouchListener(){
						@Override
						public boolean onTouch(final View v, MotionEvent event) {
							headingCarousel.cancel();
							return false;
						}
					});
		}
	}
	
	/**
	 * The cast throws ClassCastException if the fragment is hosted by any other activity type.
	 */
	private MovieDetailActivity getMovieDetailActivity() {
		return (MovieDetailActivity)getActivity();
	}

	/**
	 * Adds bottom padding equal to the overlay's height plus SkApplication.overlayPadding, so the
	 * detail text can scroll clear of the overlay. Left and right padding become 0 and the top
	 * padding is kept.
	 */
	public void addPaddingForOverlay(View view) {
		if(view == null) {
			view = getView();
			if(view == null) {
				return;
			}
		}
		
		LinearLayout layoutMovieDetailOverlay = (LinearLayout)view.findViewById(R.id.layoutMovieDetailOverlay);
		
		// Before layout the measured height is 0, so the current height and then the layout params
		// height are tried in turn. A wrap_content param gives its constant, -2, rather than a
		// size.
		int overlayHeight = layoutMovieDetailOverlay.getMeasuredHeight();
		
		try {
			if(overlayHeight == 0) {
				overlayHeight = layoutMovieDetailOverlay.getHeight();
			}
			
			if(overlayHeight == 0) { // Still not set? Use the Layouts height
				overlayHeight = layoutMovieDetailOverlay.getLayoutParams().height;
			}
		} catch (Exception e) {
			if(overlayHeight == 0) { 
				// Density conversion rounds to the nearest pixel. For example, heightFooter 50 at
				// density 1.5 gives (int)(75 + 0.5) = 75.
				overlayHeight = (int) ((SkApplication.heightFooter * this.getResources().getDisplayMetrics().density) + 0.5f);
			}
		}
		
		overlayHeight = overlayHeight + (int) ((SkApplication.overlayPadding * this.getResources().getDisplayMetrics().density) + 0.5f);
		
		LinearLayout layoutMovieDetails = (LinearLayout)view.findViewById(R.id.layoutMovieDetails);

		layoutMovieDetails.setPadding(0,layoutMovieDetails.getPaddingTop(), 0,overlayHeight);
	}
	
	
	/**
	 * Wires every control in the filter bar and the overlay for the given view, or for the
	 * fragment's own view when that is null; it does nothing if there is neither. The otherMovieId
	 * argument is not read here; bookability and the trailer use the movieId field.
	 */
	public void initFragmentButtons(String otherMovieId, View view) {
		
		if(view == null) {
			view = getView();
			if(view == null) {
				return;
			}
		}

		this.initCinemaButtons(view);
		this.initTimeButtons(view);
		this.initZoomButtons(view);
		
		ImageButton btnMovieDetailPlay = (ImageButton)view.findViewById(R.id.btnMovieDetailPlay);
		
		// Theme rule used throughout: the commercial theme needs isCommercial and a type other
		// than 3; anything else uses the n_ resources.
		if(SkApplication.isCommercial && SkApplication.type != 3) {
			btnMovieDetailPlay.setImageResource(R.drawable.btn_play);
		} else {
			btnMovieDetailPlay.setImageResource(R.drawable.n_btn_play);
		}

		String playLink = this.getTrailerLink();
		
		if(!playLink.equals("")) {
			// The trailer picker is started with request code 6, which onActivityResult answers
			// only by clearing overlays.
			btnMovieDetailPlay.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent = new Intent (getActivity(), VideoSelectActivity.class);
					intent.putExtra("com.jalledex.app.movieId", Integer.parseInt(movieId));
					
					startActivityForResult(intent, 6); 
				}
			});
		} else {
			btnMovieDetailPlay.setClickable(false);
		}
		
		Button btnMovieDetailBook = (Button)view.findViewById(R.id.btnMovieDetailBook);
		
		SkApplication.styleButton(btnMovieDetailBook);
		
		// Matches the Book button to the play button's height. Before the first layout getHeight
		// reports 0.
		btnMovieDetailBook.setHeight(btnMovieDetailPlay.getHeight());
		
		if(SkApplication.db.isMovieBookable(movieId)) {
			// For these four cinema ids the label becomes TIMES; all others keep the label set by
			// the layout.
			if(SkApplication.cinemaId == 1 || SkApplication.cinemaId == 59 || SkApplication.cinemaId == 69 || SkApplication.cinemaId == 8) {
				btnMovieDetailBook.setText("TIMES");
			}
			btnMovieDetailBook.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// With no cinema chosen yet, booking first opens the cinema picker with
					// returnToList 2, which onActivityResult uses to continue to booking.
					if(SkApplication.cinemaId < 1) {
						showAreaFilter(true, 2);
					} else {
						((BaseActivity)getActivity()).showPerformance();
					}
					
				}
				
			});				
		} else {
			btnMovieDetailBook.getBackground().setAlpha(64);
			btnMovieDetailBook.setClickable(false);
		}
		
		TextView textMovieDetailName = (TextView)view.findViewById(R.id.textMovieDetailName);
		textMovieDetailName.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				((BaseActivity)getActivity()).showMovieList();
			}
		});
		
		// Touch is allowed again only after the buttons have been wired.
		SkApplication.allowTouch = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		View view = getView();
		// A page recreated without its cursor has no view, and the pager may have no adapter yet.
		if(view == null) {
			return;
		}
		
		((MovieDetailActivity) getActivity()).setNeighbourFilterText();
		
		// The font size is static and may have changed on another page, so the sizes are applied
		// again each time the page resumes.
		initZoomButtons(view);
	}
	
	@Override
	public void onDestroy() {
		// Recycles the bitmap behind the background drawable of the poster and of the background
		// image, and detaches each drawable's callback. This runs before super.onDestroy, while
		// getView still returns the view.
		if ( getView() != null ) {
			
			ImageView imageMovieDetail = (ImageView)(getView().findViewById(R.id.imageMovieDetail));
			if (imageMovieDetail != null) {
			    Drawable drawable = imageMovieDetail.getBackground();
			    if (drawable instanceof BitmapDrawable) {
			       BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
			       bmpDrawable.getBitmap().recycle();
			        }
			    drawable.setCallback(null);
			    imageMovieDetail.setBackgroundDrawable(null);
			}
			
			ImageView imageMovieDetailBackground = (ImageView)(getView().findViewById(R.id.imageMovieDetailBackground));
			if(imageMovieDetailBackground != null) {
				Drawable drawable = imageMovieDetailBackground.getBackground();
			    if (drawable instanceof BitmapDrawable) {
			       BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
			       bmpDrawable.getBitmap().recycle();
			        }
			    drawable.setCallback(null);
			    imageMovieDetailBackground.setBackgroundDrawable(null);
			}
		}

		super.onDestroy();
	}
	
	/**
	 * Clamps the shared font size to 14–20 sp and applies it to every heading and value in the
	 * list. It then enables or dims each zoom button at the bounds. Each click changes the static
	 * size by one and reruns this method on the same view, so 19 plus one click becomes 20 and
	 * zoom-in is disabled.
	 */
	public void initZoomButtons(View view) {
		Button btnMovieZoomIn = (Button) view.findViewById(R.id.btnMovieZoomIn);
		Button btnMovieZoomOut = (Button) view.findViewById(R.id.btnMovieZoomOut);
		
		if(SkApplication.defaultFontSize < 14) SkApplication.defaultFontSize = 14;
		else if(SkApplication.defaultFontSize > 20) SkApplication.defaultFontSize = 20;

		int[] viewsToChange = {R.id.textMovieDetailReleaseDateHeading,
				R.id.textMovieDetailReleaseDate,				
				R.id.textMovieDetailActorHeading,
				R.id.textMovieDetailActor,				
				R.id.textMovieDetailGenreHeading,
				R.id.textMovieDetailGenre,				
				R.id.textMovieDetailBodyHeading,
				R.id.textMovieDetailBody,				
				R.id.textMovieDetailDirectorsHeading,
				R.id.textMovieDetailDirectors,			
				R.id.textMovieDetailProducersHeading,
				R.id.textMovieDetailProducers
				};
		
		for(int viewId : viewsToChange){
			// Every id in the list must exist in the layout, because the result is used without a
			// null check.
			TextView viewToChange = (TextView) view.findViewById(viewId);
			viewToChange.setTextSize(TypedValue.COMPLEX_UNIT_SP, SkApplication.defaultFontSize);			
		}	
		
		OnClickListener oclZoomIn = new OnClickListener() {
			@Override
			public void onClick(View v) {
				SkApplication.defaultFontSize++;
				initZoomButtons(view);
			}
		};
		OnClickListener oclZoomOut = new OnClickListener() {
			@Override
			public void onClick(View v) {
				SkApplication.defaultFontSize--;
				initZoomButtons(view);
			}
		};

        if(SkApplication.isCommercial && SkApplication.type != 3) {
        	btnMovieZoomOut.setBackgroundResource(R.drawable.btn_minus);
		} else {
			btnMovieZoomOut.setBackgroundResource(R.drawable.n_btn_minus);
		}
        
        if(SkApplication.isCommercial && SkApplication.type != 3) {
        	btnMovieZoomIn.setBackgroundResource(R.drawable.btn_plus);
		} else {
			btnMovieZoomIn.setBackgroundResource(R.drawable.n_btn_plus);
		}
        
		if (SkApplication.defaultFontSize >= 20) {
			btnMovieZoomIn.getBackground().setAlpha(64);
			btnMovieZoomIn.setClickable(false);
			btnMovieZoomIn.setOnClickListener(null);		
		} else {
			btnMovieZoomIn.getBackground().setAlpha(255);
			btnMovieZoomIn.setClickable(true);
			btnMovieZoomIn.setOnClickListener(oclZoomIn);
		}
			
		if (SkApplication.defaultFontSize <= 14) {
			btnMovieZoomOut.getBackground().setAlpha(64);
			btnMovieZoomOut.setClickable(false);
			btnMovieZoomOut.setOnClickListener(null);
		} else {
			btnMovieZoomOut.getBackground().setAlpha(255);
			btnMovieZoomOut.setClickable(true);
			btnMovieZoomOut.setOnClickListener(oclZoomOut);			
		}	

	}
	
	
	

	/**
	 * Resets the cinema filter on each call: its listener is cleared first, then set again only
	 * when the filter can open. A coming-soon movie that isn't bookable shows "Coming Soon" with
	 * the arrow hidden and no click action.
	 */
	public void initCinemaButtons(View v) {
		LinearLayout btnAreaFilter = (LinearLayout)v.findViewById(R.id.layoutFilterArea);
		
		if(btnAreaFilter != null){
			btnAreaFilter.setOnClickListener(null);
			btnAreaFilter.setClickable(true);
			
			ImageView imageFilterCinema = (ImageView)v.findViewById(R.id.imageFilterCinema);
			// Set arrow color according to theme
			Drawable d = null;
			if(SkApplication.isCommercial && SkApplication.type != 3) {
				d = getResources().getDrawable(R.drawable.filter_arrow);
			} else {
				d = getResources().getDrawable(R.drawable.n_filter_arrow);
			}
			imageFilterCinema.setImageDrawable(d);

			TextView textFilterCinema = (TextView)v.findViewById(R.id.textFilterCinema);
			TextView textFilterCinemaType = (TextView)v.findViewById(R.id.textFilterCinemaType);
			
			if(!SkApplication.cinemaName.equals("")) {
				((BaseActivity)getActivity()).setCinemaText(v);
			} else {
				textFilterCinema.setText("Select Cinema");
				textFilterCinemaType.setText("");
			}

			if(SkApplication.isComingSoon && !SkApplication.db.isMovieBookable(movieId)) {
				// Disable the cinema filter while the movie is coming soon and not bookable
				btnAreaFilter.setClickable(false);
				textFilterCinema.setText("Coming Soon");
				
				imageFilterCinema.setVisibility(View.INVISIBLE);
				
			} else {  
				
				btnAreaFilter.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// With no movie, no cinema or a coming-soon movie, the general area picker
						// opens. Otherwise the list of cinemas showing this movie opens.
						if(SkApplication.movieId == 0 || SkApplication.cinemaId == 0 || SkApplication.isComingSoon) {
							showAreaFilter(true);
						} else {
							showCinemasForMovie();
						}
					}
				});
				
				imageFilterCinema.setVisibility(View.VISIBLE);
			}
			
			// Checked last so that, for a bookable coming-soon movie with no cinema, it overrides
			// the text set by setCinemaText above.
			if(SkApplication.isComingSoon && SkApplication.db.isMovieBookable(movieId) && SkApplication.cinemaId == 0) {
				textFilterCinema.setText("Select Cinema");
			}
		}
	}

	public void initTimeButtons(View v) {
		LinearLayout btnTimeLayout = (LinearLayout)v.findViewById(R.id.layoutFilterTime);
		
		if(btnTimeLayout != null){
			TextView textFilterTime = (TextView)v.findViewById(R.id.textFilterTime);
			ImageView imageFilterTime = (ImageView)v.findViewById(R.id.imageFilterTime);
			btnTimeLayout.setOnClickListener(null);
			
			// INVISIBLE, not GONE, hides the time filter while keeping its space in the bar.
			if(SkApplication.isComingSoon) {
				btnTimeLayout.setVisibility(View.INVISIBLE);
				
				if(textFilterTime != null) {
					textFilterTime.setVisibility(View.INVISIBLE);
				}
				
				if(imageFilterTime != null) {
					imageFilterTime.setVisibility(View.INVISIBLE);
				}
			} else {
				btnTimeLayout.setVisibility(View.VISIBLE);
				
				if(textFilterTime != null) {
					textFilterTime.setVisibility(View.VISIBLE);
				}
				
				if(imageFilterTime != null) {
					imageFilterTime.setVisibility(View.VISIBLE);
				}
				
				btnTimeLayout.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						showTimeFilter();
					}
				});
			}
			
			// The same view as imageFilterTime, looked up again for its theme arrow.
			ImageView arrow = (ImageView)v.findViewById(R.id.imageFilterTime);
			Drawable d = null;
			if(SkApplication.isCommercial && SkApplication.type != 3) {
				d = getResources().getDrawable(R.drawable.filter_arrow);
			} else {
				d =this.getResources().getDrawable(R.drawable.n_filter_arrow);
			}
			arrow.setImageDrawable(d);
		}
	}
	
	public void showAreaFilter(boolean filterByMovie) {
		// Uses returnToList 0, so onActivityResult decides from the intent and the cinema query
		// alone.
		showAreaFilter(filterByMovie, 0);
	}
	
	/**
	 * Needs the overlay frame that onCreateView adds only to the current page. An existing
	 * "overlay" fragment makes the removal run in replace mode. The new fragment is then added
	 * under the same tag, which is what the next call finds.
	 */
	public void showAreaFilter(boolean filterByMovie, int returnToList) {
		final View fragmentView = DetailsFragment.this.getView();

		Fragment fragment = ((BaseActivity)getActivity()).getSupportFragmentManager().findFragmentByTag("overlay");
		FrameLayout fragmentAreaDetail = (FrameLayout)fragmentView.findViewById(R.id.fragmentAreaDetail);
		
		fragmentAreaDetail.setVisibility(View.VISIBLE);
		
		if(fragment != null) {
			SkApplication.killOverlaysWithReplace((BaseActivity)getActivity(), true);
		} else {
			SkApplication.killOverlaysWithReplace((BaseActivity)getActivity(), false);
		}
				
		FragmentTransaction ft = ((BaseActivity)getActivity()).getSupportFragmentManager().beginTransaction();
		
		ft.setCustomAnimations(R.anim.slide_down_in, R.anim.slide_up_out); 
	
		if(filterByMovie) {
			fragment = AreaFilterFragment.newInstance(SkApplication.movieId, returnToList);
		} else {
			fragment = AreaFilterFragment.newInstance(0, returnToList);
		}
		
		ft.add(R.id.fragmentAreaDetail, fragment, "overlay");
		
		ft.commit();
		
		// The listener below must be set after this call, because initCinemaButtons would
		// otherwise replace it with the open-filter listener. While the panel is open, a tap on
		// the filter closes it and restores the normal buttons.
		initFragmentButtons(movieId,fragmentView);
		getMovieDetailActivity().initButtons();
			
		LinearLayout btnAreaFilter = (LinearLayout)fragmentView.findViewById(R.id.layoutFilterArea);
		btnAreaFilter.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				SkApplication.killOverlays((BaseActivity)getActivity());
				
				initFragmentButtons(SkApplication.movieId + "",fragmentView);
				getMovieDetailActivity().initButtons();
				
				LinearLayout layoutFilterArea = (LinearLayout)fragmentView.findViewById(R.id.layoutFilterArea);
				
				ImageView arrow = (ImageView)layoutFilterArea.findViewById(R.id.imageFilterCinema);
				Drawable d = null;
				if(SkApplication.isCommercial && SkApplication.type != 3) {
					d = getActivity().getResources().getDrawable(R.drawable.filter_arrow);
				} else {
					d =getActivity().getResources().getDrawable(R.drawable.n_filter_arrow);
				}
				
				arrow.setImageDrawable(d);
			}
		});
		
		// The selected arrow marks the filter as open until the closing tap puts the plain arrow
		// back.
		ImageView arrow = (ImageView)btnAreaFilter.findViewById(R.id.imageFilterCinema);
		Drawable d = null;
		if(SkApplication.isCommercial && SkApplication.type != 3) {
			d = getActivity().getResources().getDrawable(R.drawable.filter_arrow_selected);
		} else {
			d = getActivity().getResources().getDrawable(R.drawable.n_filter_arrow_selected);
		}
		arrow.setImageDrawable(d);

	}

	/**
	 * Opens the same way as showAreaFilter but with CinemasForMovieFragment. The buttons are not
	 * rebuilt before the closing listener is set, and closing does not call the activity's
	 * initButtons.
	 */
	public void showCinemasForMovie() {
		final View fragmentView = DetailsFragment.this.getView();

		Fragment fragment = ((BaseActivity)getActivity()).getSupportFragmentManager().findFragmentByTag("overlay");
		FrameLayout fragmentAreaDetail = (FrameLayout)fragmentView.findViewById(R.id.fragmentAreaDetail);
		
		fragmentAreaDetail.setVisibility(View.VISIBLE);
		
		if(fragment != null) {
			SkApplication.killOverlaysWithReplace((BaseActivity)getActivity(), true);
		} else {
			SkApplication.killOverlaysWithReplace((BaseActivity)getActivity(), false);
		}
				
		FragmentTransaction ft = ((BaseActivity)getActivity()).getSupportFragmentManager().beginTransaction();
		
		ft.setCustomAnimations(R.anim.slide_down_in, R.anim.slide_up_out); 
		fragment = CinemasForMovieFragment.newInstance();
		
		ft.add(R.id.fragmentAreaDetail, fragment, "overlay");
		
		ft.commit();
		
		
		LinearLayout btnAreaFilter = (LinearLayout)fragmentView.findViewById(R.id.layoutFilterArea);
		btnAreaFilter.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				SkApplication.killOverlays((BaseActivity)getActivity());
				
				initFragmentButtons(SkApplication.movieId + "",fragmentView);
				
				LinearLayout layoutFilterArea = (LinearLayout)fragmentView.findViewById(R.id.layoutFilterArea);
				ImageView arrow = (ImageView)layoutFilterArea.findViewById(R.id.imageFilterCinema);
				Drawable d = null;
				if(SkApplication.isCommercial && SkApplication.type != 3) {
					d = getActivity().getResources().getDrawable(R.drawable.filter_arrow);
				} else {
					d =getActivity().getResources().getDrawable(R.drawable.n_filter_arrow);
				}
				arrow.setImageDrawable(d);
			}
		});
		
		ImageView arrow = (ImageView)btnAreaFilter.findViewById(R.id.imageFilterCinema);
		Drawable d = null;
		if(SkApplication.isCommercial && SkApplication.type != 3) {
			d = getActivity().getResources().getDrawable(R.drawable.filter_arrow_selected);
		} else {
			d = getActivity().getResources().getDrawable(R.drawable.n_filter_arrow_selected);
		}
		arrow.setImageDrawable(d);
	}

	/**
	 * Clears overlays before showing the frame, the reverse of the other two openers. It needs
	 * movieId to parse as an int for TimeFilterFragment.
	 */
	public void showTimeFilter() {
		final View fragmentView = DetailsFragment.this.getView();

		Fragment fragment = ((BaseActivity)getActivity()).getSupportFragmentManager().findFragmentByTag("overlay");

		if(fragment != null) {
			SkApplication.killOverlaysWithReplace((BaseActivity)getActivity(), true);
		} else {
			SkApplication.killOverlaysWithReplace((BaseActivity)getActivity(), false);
		}
		
		FrameLayout fragmentAreaDetail = (FrameLayout)fragmentView.findViewById(R.id.fragmentAreaDetail);
		
		fragmentAreaDetail.setVisibility(View.VISIBLE);
		
		FragmentTransaction ft = ((BaseActivity)getActivity()).getSupportFragmentManager().beginTransaction();
		
		ft.setCustomAnimations(R.anim.slide_down_in, R.anim.slide_up_out); 
		
		fragment = TimeFilterFragment.newInstance(Integer.parseInt(movieId));
		
		ft.add(R.id.fragmentAreaDetail, fragment, "overlay");
		
		ft.commit();
		
		final LinearLayout btnAreaFilter = (LinearLayout)fragmentView.findViewById(R.id.layoutFilterTime);
		btnAreaFilter.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				SkApplication.killOverlays((BaseActivity)getActivity());
				// v is the clicked layoutFilterTime itself. findViewById also matches a view's own
				// id, so initTimeButtons finds the same layout and its children.
				initTimeButtons(v);
				
			}
		});
		
		ImageView arrow = (ImageView)btnAreaFilter.findViewById(R.id.imageFilterTime);
		Drawable d = null;
		if(SkApplication.isCommercial  && SkApplication.type != 3) {
			d = getActivity().getResources().getDrawable(R.drawable.filter_arrow_selected);
		} else {
			d = getActivity().getResources().getDrawable(R.drawable.n_filter_arrow_selected);
		}
		arrow.setImageDrawable(d);
	}

	/**
	 * Applies the theme to the filter bar, heading bar and play and book buttons. Only the
	 * non-commercial branch restyles the detail headings green. The genre and time filter texts
	 * are also refreshed from the static state.
	 */
	public void initStyle(View view) {
		if(view == null) {
			view = getView();
			if(view == null) {
				return;
			}
		}

		ImageButton btnMovieDetailPlay = (ImageButton)view.findViewById(R.id.btnMovieDetailPlay);
		
		if(SkApplication.isCommercial && SkApplication.type != 3) {
			btnMovieDetailPlay.setImageResource(R.drawable.btn_play);
		} else {
			btnMovieDetailPlay.setImageResource(R.drawable.n_btn_play);
		}

		Button btnMovieDetailBook = (Button)view.findViewById(R.id.btnMovieDetailBook);

		SkApplication.styleButton(btnMovieDetailBook);
		
		if(!SkApplication.isCommercial || SkApplication.type == 3) {	
			TextView textMovieActorHeading = (TextView)view.findViewById(R.id.textMovieDetailActorHeading);
			textMovieActorHeading.setTextAppearance(view.getContext(), R.style.NormalGreenHeading);
			
			TextView textMovieDetailReleaseDateHeading = (TextView)view.findViewById(R.id.textMovieDetailReleaseDateHeading);
			textMovieDetailReleaseDateHeading.setTextAppearance(view.getContext(), R.style.NormalGreenHeading);

			TextView textMovieDetailBodyHeading = (TextView)view.findViewById(R.id.textMovieDetailBodyHeading);
			textMovieDetailBodyHeading.setTextAppearance(view.getContext(), R.style.NormalGreenHeading);

			TextView textMovieDetailDirectorsHeading = (TextView)view.findViewById(R.id.textMovieDetailDirectorsHeading);
			textMovieDetailDirectorsHeading.setTextAppearance(view.getContext(), R.style.NormalGreenHeading);

			TextView textMovieDetailProducersHeading = (TextView)view.findViewById(R.id.textMovieDetailProducersHeading);
			textMovieDetailProducersHeading.setTextAppearance(view.getContext(), R.style.NormalGreenHeading);

			TextView textMovieGenre = (TextView)view.findViewById(R.id.textMovieDetailGenreHeading);
			textMovieGenre.setTextAppearance(view.getContext(), R.style.NormalGreenHeading);
		}
		
		// A boolean resource decides whether the genre filter text appears at all.
		boolean genreVisible = getResources().getBoolean(R.bool.filter_genre_visibile);
		
		if(!genreVisible) {
			TextView textFilterGenre = (TextView)view.findViewById(R.id.textFilterGenre);
			if(textFilterGenre != null){
				textFilterGenre.setVisibility(View.GONE);
			}
		}
		
		LinearLayout layoutMovieFilter = (LinearLayout)view.findViewById(R.id.layoutMovieFilter);
		
		if(layoutMovieFilter != null){
			if(SkApplication.isCommercial && SkApplication.type != 3) {
				layoutMovieFilter.setBackgroundResource(R.drawable.bkg_topbar2);
			} else {
				layoutMovieFilter.setBackgroundResource(R.drawable.n_bkg_topbar2);			
			}
		}
		
		ImageView imageFilterArrow = (ImageView)view.findViewById(R.id.imageFilterArrow);
		if(imageFilterArrow != null) {
			if(SkApplication.isCommercial && SkApplication.type != 3) {
				imageFilterArrow.setImageResource(R.drawable.bkg_topbar2_arrow);
			} else {
				imageFilterArrow.setImageResource(R.drawable.n_bkg_topbar2_arrow);
			}
		}
		
		TextView textFilterCinema = (TextView)view.findViewById(R.id.textFilterCinema);
		
		if(textFilterCinema != null) {
			
			if(SkApplication.isCommercial && SkApplication.type != 3) {
				textFilterCinema.setTextAppearance(view.getContext(), R.style.MediumHoverText);
			} else {
				textFilterCinema.setTextAppearance(view.getContext(), R.style.NMediumHoverText);
			}
		}

		TextView textFilterGenre = (TextView)view.findViewById(R.id.textFilterGenre);
		
		// A chosen cinema appends " AT" so the genre reads into the cinema name. For example,
		// "action" becomes "ACTION AT".
		if(textFilterGenre != null && !SkApplication.genreName.trim().equals("")) {
			if(SkApplication.cinemaId != 0) {
				textFilterGenre.setText(SkApplication.genreName.toUpperCase() + " AT");
			} else {
				textFilterGenre.setText(SkApplication.genreName.toUpperCase());
			}
		}
		
		TextView textFilterTime = (TextView)view.findViewById(R.id.textFilterTime);
		
		if(textFilterTime != null) {
			
			if(SkApplication.timeName == null || SkApplication.timeName.equals("")) {
				textFilterTime.setText(R.string.filterAnytime);
			} else {
				textFilterTime.setText(SkApplication.timeName);
			}
		
			if(SkApplication.isCommercial && SkApplication.type != 3) {
				textFilterTime.setTextAppearance(view.getContext(), R.style.MediumHoverText);
			} else {
				textFilterTime.setTextAppearance(view.getContext(), R.style.NMediumHoverText);
			}

		}
		
		ImageView imageFilterCinema = (ImageView)view.findViewById(R.id.imageFilterCinema);
		if(imageFilterCinema != null) {
			if(SkApplication.isCommercial && SkApplication.type != 3) {
				imageFilterCinema.setImageResource(R.drawable.filter_arrow);
			} else {
				imageFilterCinema.setImageResource(R.drawable.n_filter_arrow);
			}
		}

		ImageView imageFilterTime = (ImageView)view.findViewById(R.id.imageFilterTime);
		if(imageFilterTime != null) {
			if(SkApplication.isCommercial && SkApplication.type != 3) {
				imageFilterTime.setImageResource(R.drawable.filter_arrow);
			} else {
				imageFilterTime.setImageResource(R.drawable.n_filter_arrow);
			}
		}
		
		LinearLayout layoutMovieHeading = (LinearLayout)view.findViewById(R.id.layoutMovieHeading);
		
		if(layoutMovieHeading != null){
			if(SkApplication.isCommercial && SkApplication.type != 3) {
				layoutMovieHeading.setBackgroundResource(R.drawable.bkg_topbar1);
			} else {
				layoutMovieHeading.setBackgroundResource(R.drawable.n_bkg_topbar1);
			}			
		}
		
	}

	/**
	 * Picks the trailer URL in order of preference: hi_480, lo_480, hi_320, then lo_320. It
	 * returns "" when none is set, and callers compare against "". It reads this page's row.
	 */
	public String getTrailerLink() {
		String trailerLink = "";
		// The cursor is shared with other pages, so it is moved back to this page's row before
		// reading.
		mCursor.moveToPosition(getShownIndex());
		
		int COL_HI_480 = mCursor.getColumnIndex("hi_480");
		int COL_LO_480 = mCursor.getColumnIndex("lo_480");
		int COL_HI_320 = mCursor.getColumnIndex("hi_320");
		int COL_LO_320 = mCursor.getColumnIndex("lo_320");
		
		// Only null counts as missing. An empty string in a higher-preference column is returned
		// as "", so the lower columns are not tried.
		if(mCursor.getString(COL_HI_480) != null) {
			trailerLink = mCursor.getString(COL_HI_480);
		} else if(mCursor.getString(COL_LO_480) != null) {
			trailerLink = mCursor.getString(COL_LO_480);
		} else if(mCursor.getString(COL_HI_320) != null) {
			trailerLink = mCursor.getString(COL_HI_320);
		} else if(mCursor.getString(COL_LO_320) != null) {
			trailerLink = mCursor.getString(COL_LO_320);
		}
		
		return trailerLink;
	}
}
