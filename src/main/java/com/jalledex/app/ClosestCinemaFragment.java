/*
 * Builds two lists of cinemas to pick from: those nearest the selected cinema, ordered by
 * distance, and the other cinemas of the current region, ordered by name. On each resume it first
 * collects the cinema ids found in the movie list, so both queries can be limited to them. The
 * nearest list returns the ids it rendered so the region list can leave them out, and when both
 * lists come back empty the host activity is asked to show its area filter instead. Tapping a row
 * hands the chosen cinema to the host activity through a reflective onActivityResult call.
 */
package com.jalledex.app;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

public class ClosestCinemaFragment extends Fragment {
	/**
	 * Taken from SkApplication.db in onCreateView; initNearestList and initRegionList query
	 * through it, so they rely on onCreateView having run first.
	 */
	MovieDbAdapter movieDb;
	public SkApplication skApp;
	public final String TAG = this.getClass().getSimpleName();
	private static final boolean DEBUG = false;
	/**
	 * Comma-separated cinema ids rebuilt in every onResume; an empty string means no IN filter is
	 * added to either query.
	 */
	String cinemaIdWhitelist = null;

	/**
	 * Restored from the saved instance state only; otherwise it stays 0.
	 */
	int movieId = 0;
	ViewGroup contentView = null;

	/**
	 * Packs movieId and returnTo into the argument bundle; the shorter overloads pass 0 for the
	 * values they omit.
	 */
	public static ClosestCinemaFragment newInstance(int movieId, int returnTo) {
		ClosestCinemaFragment newFragment = new ClosestCinemaFragment();
		Bundle args = new Bundle();
		args.putInt("movieId", movieId);
		args.putInt("returnTo", returnTo);
		newFragment.setArguments(args);
		return newFragment;
	}

	public static ClosestCinemaFragment newInstance(int movieId) {
		return ClosestCinemaFragment.newInstance(movieId, 0);
	}

	public static ClosestCinemaFragment newInstance() {
		return ClosestCinemaFragment.newInstance(0, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		contentView = (ViewGroup)inflater.inflate(R.layout.closest_cinema, container, false);
		if (savedInstanceState != null) {
			movieId = savedInstanceState.getInt("movieId", 0);
		}

		// prepare the adapter
		movieDb = SkApplication.db;

		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();

		Cursor cursorMovies;
		cinemaIdWhitelist = "";

		int tmpCinemaId = SkApplication.cinemaId;
		int tmpTimeId = SkApplication.timeId;

		// The global cinema and time selections are zeroed only for the getMoviesNoGenre call and
		// put back right after, so that query sees neither; the restore must happen before
		// initNearestList, which reads SkApplication.cinemaId.
		SkApplication.cinemaId = 0;
		SkApplication.timeId = 0;

		cursorMovies = SkApplication.db.getMoviesNoGenre();

		SkApplication.cinemaId = tmpCinemaId;
		SkApplication.timeId = tmpTimeId;

		cursorMovies.moveToFirst();
		while (!cursorMovies.isAfterLast()) {

			// Appends each movie's cinema_ids value to the running string, which is split and
			// rejoined with commas below.
			cinemaIdWhitelist += cursorMovies.getString(cursorMovies.getColumnIndex("cinema_ids"));
			cursorMovies.moveToNext();
		}
		cursorMovies.close();

		// normalise the collected id list
		final String[] arrTemp = MovieDbAdapter.getStringArrayFromCsv(cinemaIdWhitelist);

		cinemaIdWhitelist = TextUtils.join(",", arrTemp);

		// Order matters: the ids returned by the nearest list feed the exclusion in the region
		// list.
		String nearestIds = initNearestList();
		int cinemasInRegion = initRegionList(nearestIds);

		// With nothing in either list there is nothing to choose, so the area filter is opened; if
		// the host activity has no public showAreaFilter method, the reflective call throws and
		// the exception is dropped.
		if ((nearestIds.equals("")) && (cinemasInRegion == 0)) {
			try {
				Method sMethod = getActivity().getClass().getMethod("showAreaFilter");
				sMethod.invoke(getActivity());
			} catch (Exception ee) {
			}
		} else {
			if (nearestIds.equals("")) {
				getActivity().findViewById(R.id.layoutClosestCinema).setVisibility(View.GONE);
			}
			if (cinemasInRegion == 0) {
				getActivity().findViewById(R.id.layoutClosestRegionCinemas).setVisibility(View.GONE);
			}
		}

		
		addPaddingForOverlay();
		initButtons();

	}

	protected void addPaddingForOverlay() {

		// Looked up through getView, so this must run after onCreateView has returned the layout.
		final LinearLayout layoutOverlay = (LinearLayout) getView().findViewById(R.id.layoutClosestCinemaOverlay);
		final LinearLayout layoutScrollArea = (LinearLayout) getView().findViewById(R.id.layoutClosestCinemaScrollArea);
		// getHeight() is 0 until the overlay has been laid out, so the padding is set just before
		// the first draw, once.
		layoutOverlay.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				layoutOverlay.getViewTreeObserver().removeOnPreDrawListener(this);
				int overlayHeight = layoutOverlay.getHeight();

				float scale = layoutOverlay.getResources().getDisplayMetrics().density;
				// Converts dp to pixels with rounding, e.g. 10 dp at density 1.5 gives (int)(15.0
				// + 0.5) = 15 px, which is added to the overlay height to form the scroll area's
				// bottom padding.
				int overlayPadding = (int) (SkApplication.overlayPadding * scale + 0.5f);
				overlayHeight += overlayPadding;

				layoutScrollArea.setPadding(0, layoutScrollArea.getPaddingTop(), 0, overlayHeight);
				return true;
			}
		});
	}

	protected void initButtons() {

		Button btnClosestCinemaChange = (Button) contentView.findViewById(R.id.btnClosestCinemaChange);
		SkApplication.styleButton(btnClosestCinemaChange);

		// On tablets the overlay's right padding becomes 30 dp, e.g. 30 * 2.0 + 0.5 = 60.5,
		// truncated to 60 px at density 2; the left padding takes the old right padding value.
		if (SkApplication.isTablet) {
			View layoutClosestCinemaOverlay = contentView.findViewById(R.id.layoutClosestCinemaOverlay);
			float scale = getResources().getDisplayMetrics().density;
			int overlayPadding = (int) (30 * scale + 0.5f);
			layoutClosestCinemaOverlay.setPadding(layoutClosestCinemaOverlay.getPaddingRight(),
					layoutClosestCinemaOverlay.getPaddingTop(), overlayPadding,
					layoutClosestCinemaOverlay.getPaddingBottom());
		}
		btnClosestCinemaChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Same reflective call as in onResume, so the button does nothing if the host
					// lacks a public showAreaFilter.
					Method sMethod = getActivity().getClass().getMethod("showAreaFilter");
					sMethod.invoke(getActivity());
				} catch (Exception ee) {
				} // catch
			}
		});

	}

	/**
	 * Renders one row per cinema whose parent_id is the selected cinema, replacing rows from an
	 * earlier resume, and returns their ids; returns "" when the query gives no cursor, in which
	 * case the headings are left unchanged.
	 */
	protected String initNearestList() {
		String selection = "";
		String excludeIds = "";

		selection = String.format("%s =  %s", "parent_id", SkApplication.cinemaId);

		if (!SkApplication.isCommercial) {
			selection += " AND " + "type" + " =  " + 3;
		}

		if (!cinemaIdWhitelist.equals("")) {
			selection += " AND " + "cinema_id" + " IN (" + cinemaIdWhitelist + ")";
		}

		Cursor cursorClosest = movieDb.query("closest_cinemas", null, selection, null,
				"distance" + " ASC");
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// This local hides the field and is the activity's root content view, so the lists are
		// looked up in the whole activity layout.
		ViewGroup contentView = (ViewGroup) getActivity().findViewById(android.R.id.content);

		LinearLayout listClosest = (LinearLayout) contentView.findViewById(R.id.layoutClosestCinema);
		if (cursorClosest != null) {

			int colId = cursorClosest.getColumnIndex("cinema_id");
			int colName = cursorClosest.getColumnIndex("name");
			int colTypeName = cursorClosest.getColumnIndex("type_name");
			int colType = cursorClosest.getColumnIndex("type");
			int colDistance = cursorClosest.getColumnIndex("distance");

			// Rows of an earlier resume are removed; the heading stays.
			listClosest.removeViews(1, listClosest.getChildCount() - 1);
			cursorClosest.moveToFirst();
			while (!cursorClosest.isAfterLast()) {

				View closestRow = inflater.inflate(R.layout.closest_cinema_row, null);

				TextView textClosestCinemaName = (TextView) closestRow.findViewById(R.id.textClosestCinemaName);
				TextView textClosestCinemaType = (TextView) closestRow.findViewById(R.id.textClosestCinemaType);
				TextView textClosestCinemaDistance = (TextView) closestRow.findViewById(R.id.textClosestCinemaDistance);

				final String closestCinemaId = cursorClosest.getString(colId);
				final String closestCinemaName = cursorClosest.getString(colName);
				// The type label is upper-cased before filtering, so a raw "nouveau" shows as
				// "NOUVEAU".
				final String closestCinemaTypeName = setTypeName(cursorClosest
						.getString(colTypeName).toUpperCase());
				final String closestCinemaType = cursorClosest.getString(colType);
				String closestCinemaDistance = cursorClosest.getString(colDistance);

				textClosestCinemaName.setText(closestCinemaName);
				textClosestCinemaType.setText(closestCinemaTypeName);
				// Distance is rounded to whole kilometres, e.g. "3.6" becomes Math.round(3.6) = 4
				// and the label "4 km"; a non-numeric value throws NumberFormatException.
				textClosestCinemaDistance.setText(String.valueOf(Math.round((Double.parseDouble(closestCinemaDistance))))
						+ " km");

				// Rows get the alternative background and text styles when the build is
				// non-commercial or the type is 3; the heading colour below uses the same test.
				if (!SkApplication.isCommercial || SkApplication.type == 3) {
					closestRow.setBackgroundResource(R.drawable.n_list_item_hover);
					textClosestCinemaName.setTextAppearance(getActivity(), R.style.NMediumHoverText);
					textClosestCinemaDistance.setTextAppearance(getActivity(), R.style.NMediumHoverText);
					textClosestCinemaType.setTextAppearance(getActivity(), R.style.NSmallHoverTextAlt);
				}

				closestRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("com.jalledex.app.cinemaId", Integer.parseInt(closestCinemaId));
						intent.putExtra("com.jalledex.app.cinemaName", closestCinemaName);
						intent.putExtra("com.jalledex.app.type", Integer.parseInt(closestCinemaType));
						intent.putExtra("com.jalledex.app.typeName", closestCinemaTypeName);
						intent.putExtra("com.jalledex.app.regionName", SkApplication.regionName);
						intent.putExtra("com.jalledex.app.regionId", SkApplication.regionId);

						// Records the pick with the cinema name and a selectionType that tells
						// this list apart from the region list.
						Tracker trackEvent = new Tracker("CinemaFilter - Closest");
						trackEvent.add("cinemaName", closestCinemaName);
						trackEvent.add("selectionType", "ClosestCinemas");
						trackEvent.commit();

						SkApplication.genreId = 0;

						try {
							// getMethod finds only public methods, so the host must declare
							// onActivityResult public; the call passes request code 4 and
							// RESULT_OK with the intent built above, and any failure is dropped.
							Method sMethod = getActivity().getClass().getMethod("onActivityResult", int.class,
									int.class, Intent.class);
							sMethod.invoke(getActivity(), 4, Activity.RESULT_OK, intent);
						} catch (Exception ee) {
						} // catch

					}
				});

				listClosest.addView(closestRow);

				// Each id is followed by a comma, so the result ends with one, e.g. "12,15,".
				excludeIds += closestCinemaId + ",";

				cursorClosest.moveToNext();

			}

			TextView textHeading = (TextView) getActivity().findViewById(R.id.textClosestCinemaHeading);
			String textHighlightColor;
			if (!SkApplication.isCommercial || SkApplication.type == 3) {
				textHighlightColor = "1AA353";
			} else {
				textHighlightColor = "0089CF";
			}
			// Html.fromHtml turns the font tag into coloured text, so only the fixed words are
			// highlighted and the cinema name follows in the default colour.
			textHeading.setText(Html.fromHtml(String.format("<font color=\"#%s\">CINEMAS NEAR</font> %s",
					textHighlightColor, SkApplication.cinemaName.toUpperCase())));

			TextView textChangeRegion = (TextView) getActivity().findViewById(R.id.textClosestCinemaChangeHeading);
			textChangeRegion.setText(String.format("SHOWING CINEMAS IN THE %s", SkApplication.regionName.toUpperCase()));

			cursorClosest.close();
			return excludeIds;
		}

		return "";
	}

	/**
	 * Keeps the label only when it equals "nouveau" ignoring case and blanks every other value,
	 * e.g. "NOUVEAU" stays and "STANDARD" becomes "". A null argument throws at equalsIgnoreCase.
	 */
	public String setTypeName(String typeName) {

		if (!typeName.equalsIgnoreCase("nouveau")) {
			typeName = "";
		}

		return typeName;
	}

	protected int initRegionList(String excludeIds) {
		String selection;
		// The selected cinema is added to the exclusion, e.g. "12,15," becomes "12,15,,7", and the
		// list is passed through getStringArrayFromCsv and rejoined, so neither the nearest rows
		// nor the current cinema show up again here.
		excludeIds += "," + SkApplication.cinemaId; 
		final String[] excludeIdsArray = MovieDbAdapter.getStringArrayFromCsv(excludeIds);
		excludeIds = TextUtils.join(",", excludeIdsArray);
		selection = String.format("%s = %s AND %s NOT IN(%s)", "region_id",
				SkApplication.regionId, "_id", excludeIds);

		// Same type and whitelist filters as the nearest list, matched here on the cinemas table's
		// _id column.
		if (!SkApplication.isCommercial) {
			selection += " AND " + "type" + " =  " + 3;
		}

		if (!cinemaIdWhitelist.equals("")) {
			selection += " AND " + "_id" + " IN (" + cinemaIdWhitelist + ")";
		}

		Cursor cursorClosest = movieDb.query("cinemas", null, selection, null,
				"name" + " ASC");
		if (cursorClosest != null) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			ViewGroup contentView = (ViewGroup) getActivity().findViewById(android.R.id.content);

			LinearLayout listClosest = (LinearLayout) contentView.findViewById(R.id.layoutClosestRegionCinemas);

			int colId = cursorClosest.getColumnIndex("_id");
			int colName = cursorClosest.getColumnIndex("name");
			int colTypeName = cursorClosest.getColumnIndex("type_name");
			int colType = cursorClosest.getColumnIndex("type");

			listClosest.removeViews(1, listClosest.getChildCount() - 1);
			cursorClosest.moveToFirst();
			while (!cursorClosest.isAfterLast()) {

				View closestRow = inflater.inflate(R.layout.closest_cinema_row, null);

				TextView textClosestCinemaName = (TextView) closestRow.findViewById(R.id.textClosestCinemaName);
				TextView textClosestCinemaType = (TextView) closestRow.findViewById(R.id.textClosestCinemaType);
				TextView textClosestCinemaDistance = (TextView) closestRow.findViewById(R.id.textClosestCinemaDistance);
				
				if (!SkApplication.isCommercial || SkApplication.type == 3) {
					closestRow.setBackgroundResource(R.drawable.n_list_item_hover);
					textClosestCinemaName.setTextAppearance(getActivity(), R.style.NMediumHoverText);
					textClosestCinemaDistance.setTextAppearance(getActivity(), R.style.NMediumHoverText);
					textClosestCinemaType.setTextAppearance(getActivity(), R.style.NSmallHoverTextAlt);
				}

				final String closestCinemaId = cursorClosest.getString(colId);
				final String closestCinemaName = cursorClosest.getString(colName);
				final String closestCinemaTypeName = setTypeName(cursorClosest.getString(colTypeName)
						.toUpperCase());
				final String closestCinemaType = cursorClosest.getString(colType);

				textClosestCinemaName.setText(closestCinemaName);
				textClosestCinemaType.setText(closestCinemaTypeName);
				// No distance is read for region rows, so that field is hidden.
				textClosestCinemaDistance.setVisibility(View.GONE);

				closestRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("com.jalledex.app.cinemaId", Integer.parseInt(closestCinemaId));
						intent.putExtra("com.jalledex.app.cinemaName", closestCinemaName);
						intent.putExtra("com.jalledex.app.type", Integer.parseInt(closestCinemaType));
						intent.putExtra("com.jalledex.app.typeName", closestCinemaTypeName);
						intent.putExtra("com.jalledex.app.regionName", SkApplication.regionName);
						intent.putExtra("com.jalledex.app.regionId", SkApplication.regionId);
						// The returnToList extra is only sent by region rows; nearest rows send no
						// such flag.
						intent.putExtra("com.jalledex.app.returnToList", 1);

						Tracker trackEvent = new Tracker("CinemaFilter - Closest");
						trackEvent.add("cinemaName", closestCinemaName);
						trackEvent.add("selectionType", "OthersInRegion");
						trackEvent.commit();

						SkApplication.genreId = 0;

						try {
							Method sMethod = getActivity().getClass().getMethod("onActivityResult", int.class,
									int.class, Intent.class);
							sMethod.invoke(getActivity(), 4, Activity.RESULT_OK, intent);
						} catch (Exception ee) {
						} // catch

					}
				});

				listClosest.addView(closestRow);

				excludeIds += closestCinemaId + ",";
				cursorClosest.moveToNext();

			}

			TextView textHeading = (TextView) getActivity().findViewById(R.id.textClosestRegionHeading);
			String textHighlightColor;
			if (!SkApplication.isCommercial || SkApplication.type == 3) {
				textHighlightColor = "1AA353";
			} else {
				textHighlightColor = "0089CF";
			}
			textHeading.setText(Html.fromHtml(String.format("<font color=\"#%s\">OTHER CINEMAS IN</font> %s",
					textHighlightColor, SkApplication.regionName.toUpperCase())));

			// The row count drives onResume: 0 hides the region section, or opens the area filter
			// when the nearest list is empty too.
			int cinemasInRegion = cursorClosest.getCount();
			cursorClosest.close();
			return cinemasInRegion;
		}

		return 0;
	}
}
