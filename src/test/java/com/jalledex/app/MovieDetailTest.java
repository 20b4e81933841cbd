/*
 * Robolectric tests for search suggestions, the movie detail pager and its rating, release and
 * zoom details, the Book flow with and without a chosen cinema, the cinema overlay that groups
 * nearby cinemas, and trailer playback. Navigation (launch, click, tap, current, overlay and the
 * driver) comes from BrowsingScreens. The local helpers build the intent the list sends for a
 * movie, edit movie rows straight in the app's database to set up edge cases, read the current
 * pager page and type into the search field. Several tests open detail links with unusual ids (0,
 * an unknown id, a movie without shows) and check which movie and filters result.
 */
package com.jalledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

/** Search, the movie detail pages, the cinemas showing a movie, Book, and trailers. */
@RunWith(RobolectricTestRunner.class)
public class MovieDetailTest extends BrowsingScreens {

	@Test
	public void searchListsMatchingTitlesAndOpensThePickedOne() {
		launch();
		click(R.id.btnSearch);
		AutoCompleteTextView field = search("the");
		// Only the two titles containing "the" are suggested, in this order.
		assertEquals(List.of("The Last Lantern", "The Long Harbour"), AppDriver.texts(suggestions(field)));

		// Picking a suggestion opens the detail screen for that movie, id 101.
		tapView(find(suggestions(field), "The Long Harbour"));
		assertTrue(current() instanceof MovieDetailActivity);
		assertEquals(101, SkApplication.movieId);
		assertEquals("THE LONG HARBOUR", pageText(R.id.textMovieDetailName));
	}

	@Test
	public void searchWithoutAMatchHasNothingToOpen() {
		launch();
		click(R.id.btnSearch);
		AutoCompleteTextView field = search("t");
		// A single character yields a hint row instead of search results.
		assertEquals(List.of("Please enter 2 or more characters to start searching."), AppDriver.texts(suggestions(field)));

		search("zz");
		assertEquals(List.of("No results for 'zz'"), AppDriver.texts(suggestions(field)));
		// The no-results row is not a movie, so tapping it leaves the search screen current.
		tapView(find(suggestions(field), "No results for 'zz'"));
		assertTrue(current() instanceof SearchActivity);

		search("");
		// Clearing the text closes the drop-down entirely.
		assertFalse(field.isPopupShowing());
	}

	@Test
	public void detailPageShowsTheMovieAndSwipesToTheNext() {
		launch();
		tap("PAPER MOONS");
		MovieDetailActivity detail = (MovieDetailActivity) current();
		assertEquals("PAPER MOONS", pageText(R.id.textMovieDetailName));
		assertEquals("A", pageText(R.id.textMovieRestriction));
		assertEquals("Running Time: 1hr 28min", pageText(R.id.textMovieDetailOverlayLineTwo));
		assertEquals("Two paper cut-outs set off to find the moon.", pageText(R.id.textMovieDetailBody).trim());
		// the large poster (390 px wide) from the image host
		driver.until(() -> {
			Drawable poster = ((ImageView) page().findViewById(R.id.imageMovieDetail)).getDrawable();
			// The image view may hold another drawable first, so the wait continues until a bitmap
			// exactly 390 px wide arrives.
			return poster instanceof BitmapDrawable && ((BitmapDrawable) poster).getBitmap().getWidth() == 390;
		});

		TextView body = (TextView) page().findViewById(R.id.textMovieDetailBody);
		float size = body.getTextSize();
		click(page().findViewById(R.id.btnMovieZoomIn));
		// Zoom in grows the body text by one sp in pixels. For example, 14 px with a scaledDensity
		// of 1.5 becomes 15.5 px; 0.01 allows for float rounding.
		assertEquals(size + detail.getResources().getDisplayMetrics().scaledDensity, body.getTextSize(), 0.01);

		click(page().findViewById(R.id.btnFacebook));
		// driver.external records intents sent outside the app. The last one is the share link
		// carrying the movie id and title.
		assertTrue(driver.external.get(driver.external.size() - 1).getDataString().contains("sharer.php?mid=104&t=Paper Moons"));

		detail.getViewpager().setCurrentItem(1); // a swipe to the next movie
		driver.settle();
		// Swiping moves SkApplication.movieId to the next movie, 105, as well as the shown page.
		assertEquals(105, SkApplication.movieId);
		assertEquals("NIGHT SHIFT", pageText(R.id.textMovieDetailName));
		assertEquals("16", pageText(R.id.textMovieRestriction));
	}

	@Test
	public void aReasonWithAWordInMLeavesTheRatingAsItIs() {
		launch();
		// With its restriction cleared, movie 104 shows TBA. The "M" word in its reason does not
		// turn it into a rating.
		movie(104, "restriction", null);
		movie(104, "restriction_reason", "MILD PERIL");
		movie(105, "restriction_reason", "MILD VIOLENCE");
		tap("PAPER MOONS");
		assertEquals("TBA", pageText(R.id.textMovieRestriction));

		((MovieDetailActivity) current()).getViewpager().setCurrentItem(1);
		driver.settle();
		assertEquals("16", pageText(R.id.textMovieRestriction));
		// The app-wide restriction follows the page now shown, so movie 105 keeps its 16 despite
		// its reason.
		assertEquals("16", SkApplication.movieRestriction);
	}

	@Test
	public void aComingSoonMovieWithoutAReleaseDateIsReleasingTba() {
		launch();
		// A null release date shows as tba rather than as a date.
		movie(107, "release_date", null);
		driver.start(detailIntent(107));
		driver.settle();
		assertEquals("Releasing: tba", pageText(R.id.textMovieDetailOverlayLineOne));
	}

	@Test
	public void aDetailScreenRestoredWithoutItsListGoesBackToTheList() {
		launch();
		tap("PAPER MOONS");
		// recreate restores the detail screen without the list that opened it, and the screen then
		// hands control back to the movie list.
		driver.recreate();
		driver.settle();
		assertTrue(current() instanceof MovieListActivity);
	}

	@Test
	public void bookWithACinemaChosenGoesToPerformances() {
		launch();
		click(R.id.layoutFilterArea);
		// Choosing a region and then a cinema sets cinemaId 11 before the movie is opened, so Book
		// needs no further question.
		tap("Highveld");
		tap("Eastgate Junction");
		tap("NIGHT SHIFT");
		click(page().findViewById(R.id.btnMovieDetailBook));
		driver.until(() -> current() instanceof PerformanceActivity);
		assertEquals(105, SkApplication.movieId);
		assertEquals(11, SkApplication.cinemaId);
	}

	@Test
	public void bookWithoutACinemaAsksForOneShowingTheMovieThenGoesToPerformances() {
		launch();
		click(R.id.layoutFilterType);
		click(R.id.itemTypeFour); // Nouveau, coming soon: Tidewater has preview shows
		tap("TIDEWATER");
		click(page().findViewById(R.id.btnMovieDetailBook));
		// With no cinema chosen, Book opens the area overlay listing only cinemas that show this
		// movie, under their region heading.
		assertTrue(overlay() instanceof AreaFilterFragment);
		assertEquals(List.of("Coast", "Bayside Junction", "Seaside Nouveau", "NOUVEAU"), overlayTexts());

		tap("Bayside Junction");
		driver.until(() -> current() instanceof PerformanceActivity);
		assertEquals(16, SkApplication.cinemaId);
		assertTrue(SkApplication.isCommercial); // a Junction cinema is not Nouveau
	}

	@Test
	public void cinemasNearTheChosenOneAreGroupedByWhetherTheyShowTheMovie() {
		launch();
		tap("NIGHT SHIFT");
		click(page().findViewById(R.id.layoutFilterArea)); // no cinema yet: the cinemas showing the movie
		tap("Highveld");
		tap("Parkview Nouveau");
		assertEquals(12, SkApplication.cinemaId);

		click(page().findViewById(R.id.layoutFilterArea));
		assertTrue(overlay() instanceof CinemasForMovieFragment);
		// Cinemas that show the movie come first, then those that do not, each followed by its
		// distance, and CHANGE REGION comes last.
		assertEquals(List.of("CINEMAS NEAR PARKVIEW NOUVEAU SHOWING NIGHT SHIFT", "Eastgate Junction", "10 km",
				"CINEMAS NEAR PARKVIEW NOUVEAU NOT SHOWING NIGHT SHIFT", "Northcliff Classic", "5 km", "Central Classic", "5 km", "CHANGE REGION"),
				overlayTexts());
		tap("Eastgate Junction");
		assertTrue(current() instanceof MovieDetailActivity);
		assertEquals(11, SkApplication.cinemaId);
		// Picking a cinema in the overlay keeps the detail screen open and updates its cinema
		// label.
		assertEquals("Eastgate Junction", pageText(R.id.textFilterCinema));
	}

	@Test
	public void playOffersBothQualitiesAndOpensTheTrailerInAViewer() throws Exception {
		launch();
		tap("PAPER MOONS");
		click(page().findViewById(R.id.btnMovieDetailPlay));
		assertTrue(current() instanceof VideoSelectActivity);
		// The picker shows both qualities with their file sizes.
		assertTrue(AppDriver.texts(current().getWindow().getDecorView()).containsAll(List.of("HIGH QUALITY", "15.1 MB", "LOW QUALITY", "7.6 MB")));

		click(R.id.btnVideoSelectHigh);
		Intent viewer = driver.external.get(driver.external.size() - 1);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("video/mp4", viewer.getType());
		assertEquals("http://cdn1.trailer-assets.example/assets_video/104/104_hi_480.mp4", viewer.getDataString());
		// Opens the trailer URL against the stub server to prove it is served as video/mp4.
		HttpURLConnection clip = (HttpURLConnection) new URL(viewer.getDataString()).openConnection();
		assertEquals(200, clip.getResponseCode());
		assertEquals("video/mp4", clip.getContentType());
	}

	@Test
	public void theTrailerPickerReturningWithoutAResultIntentIsIgnored() {
		launch();
		tap("PAPER MOONS");
		((MovieDetailActivity) current()).getCurrentPage().onActivityResult(6, Activity.RESULT_OK, null); // as VideoSelectActivity returns
		assertEquals("PAPER MOONS", pageText(R.id.textMovieDetailName));
	}

	@Test
	public void playStaysOffForAMovieWithoutATrailer() {
		launch();
		tap("QUIET GARDENS");
		click(page().findViewById(R.id.btnMovieDetailPlay));
		assertTrue(current() instanceof MovieDetailActivity);

		click(page().findViewById(R.id.layoutFilterArea)); // the cinema overlay opens, and the page's buttons are set again
		click(page().findViewById(R.id.layoutFilterArea));
		// A second tap on the area control closes the overlay. Play is then tried again on the
		// reset buttons and must still do nothing.
		click(page().findViewById(R.id.btnMovieDetailPlay));
		assertTrue(current() instanceof MovieDetailActivity);
	}

	@Test
	public void aMovieOutsideTheFiltersKeepsTheChosenDayItPlaysOn() {
		launch();
		tap("DOCUMENTARY");
		click(R.id.layoutFilterTime);
		tap("Tomorrow");
		// The genre and the day together leave only QUIET GARDENS in the list.
		assertEquals(List.of("QUIET GARDENS"), posters());

		driver.start(detailIntent(101)); // not in the list: the genre excludes it, the day does not
		driver.settle();
		assertEquals("THE LONG HARBOUR", pageText(R.id.textMovieDetailName));
		// Opening a movie outside the list keeps the chosen day, since it plays then, but the
		// genre filter is cleared to 0.
		assertEquals("Tomorrow", pageText(R.id.textFilterTime));
		assertEquals(0, SkApplication.genreId);
	}

	@Test
	public void aLinkToAMovieNoLongerListedActsOnTheMovieShown() {
		launch();
		// An id that matches no listed movie lands on the movie the pager shows, and movieId
		// becomes that movie's id, not 999.
		driver.start(detailIntent(999));
		driver.settle();
		assertEquals("NIGHT SHIFT", pageText(R.id.textMovieDetailName));
		assertEquals(105, SkApplication.movieId);
	}

	@Test
	public void aMovieWithoutShowsOpensWhileADayIsChosen() {
		launch();
		click(R.id.layoutFilterTime);
		tap("Tomorrow");
		driver.start(detailIntent(107)); // coming soon, with no shows at all
		driver.settle();
		assertEquals("THE LAST LANTERN", pageText(R.id.textMovieDetailName));
		// Movie 107 has no shows at all, so the chosen day is cleared to 0 for it to open.
		assertEquals(0, SkApplication.timeId);
	}

	@Test
	public void aLinkWithoutAMovieShowsTheRememberedOne() {
		launch();
		tap("PAPER MOONS");
		// Id 0 means no movie in the link, so the movie picked earlier is shown again.
		driver.start(detailIntent(0));
		driver.settle();
		assertTrue(current() instanceof MovieDetailActivity);
		assertEquals("PAPER MOONS", pageText(R.id.textMovieDetailName));
	}

	/** The intent the movie list sends for a movie (BaseActivity.showMovieDetail). */
	private Intent detailIntent(int movieId) {
		// The key carries the app's package prefix, and callingActivity marks the intent as coming
		// from the movie list.
		return new Intent(current(), MovieDetailActivity.class).putExtra("com.jalledex.app.movieId", movieId)
				.putExtra("callingActivity", "MovieListActivity");
	}

	/** Changes a column of a movie's row, as a feed import with that value would. */
	private static void movie(int movieId, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		// Reaches the SQLiteDatabase held in the "db" field of the app's helper by reflection and
		// writes to it directly. Screens see the change the next time they read the movie.
		SQLiteDatabase db = ReflectionHelpers.getField(SkApplication.db.openDb(), "db");
		// The row is chosen by _id. Other columns keep their values.
		db.update("movies", values, "_id = ?", new String[] { String.valueOf(movieId) });
	}

	private View page() {
		// The fragment shown by the detail pager; its root view holds the page's fields and
		// buttons.
		return ((MovieDetailActivity) current()).getCurrentPage().getView();
	}

	private String pageText(int id) {
		return ((TextView) page().findViewById(id)).getText().toString();
	}

	/** Types into the search field, in a visible focused window as a device has it. */
	private AutoCompleteTextView search(String text) {
		AutoCompleteTextView field = (AutoCompleteTextView) view(R.id.autoSearch);
		// An AutoCompleteTextView only shows its drop-down while its window has focus, so focus is
		// given first.
		if (!field.hasWindowFocus()) {
			focusWindow(field);
		}
		field.setText(text);
		// settle lets the filtering finish and the drop-down update.
		driver.settle();
		return field;
	}

	/** The drop-down list of the search field. */
	private static ListView suggestions(AutoCompleteTextView field) {
		// The list is only meaningful while the popup is showing, so this is asserted first.
		assertTrue(field.isPopupShowing());
		// The popup is a private field of AutoCompleteTextView and is read by reflection to reach
		// its ListView.
		ListPopupWindow popup = ReflectionHelpers.getField(field, "mPopup");
		return popup.getListView();
	}
}
