/*
 * Robolectric tests that drive the app through AppDriver against the stub server and check the
 * cinema details screen, the show times screen and what choosing a time does. setUp launches the
 * app, waits for the movie list and clears the chosen movie, time and cinema. The tests then call
 * choose, showTimes or showFeed to set SkApplication's static selection and open a screen, tap
 * list groups, rows and time buttons, and assert on views, dialogs and SkApplication fields.
 * PerformanceTask.skPerformances is the feed shared between the app and assertChosen, so the feed
 * the app read is what a chosen time is checked against.
 */
package com.jalledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.simpleframework.xml.core.Persister;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalledex.app.feeds.dom4j.SkPerformance;
import com.jalledex.app.feeds.dom4j.SkPerformanceList;
import com.jalledex.app.feeds.dom4j.SkPerformanceTime;
import com.jalledex.app.tasks.PerformanceTask;

import stubserver.StubServer;

/** Cinema details, the show times of a movie at a cinema, and choosing a time (stub data: cinemas 10, 11, 13 offline, 8 not bookable online). */
@RunWith(RobolectricTestRunner.class)
public class CinemaPerformanceTest {

	/**
	 * The map URL up to its size; the tests append "WxW&scale=2&zoom=N", so a screen width of 480
	 * gives "size=240x240&scale=2&zoom=13".
	 */
	private static final String MAP = "http://maps.google.com/maps/api/staticmap?sensor=false&markers=-26.2041,28.0473&format=png&size=";

	/**
	 * JUnit builds a new instance for each test, so each test gets its own driver.
	 */
	private final AppDriver driver = new AppDriver();

	@Before
	public void setUp() {
		// The server starts before the launch so the app's first requests reach it.
		StubServer.start();
		// a user's taps put the screen in touch mode, where a list has no selected item
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		driver.start(AppDriver.launcher());
		driver.until(() -> driver.current() instanceof MovieListActivity);
		SkApplication.movieId = 0;
		SkApplication.timeId = 0;
		// Each test starts with no movie, time or cinema chosen, which showTimes and the cinema
		// details test rely on.
		choose(0);
	}

	@Test
	public void moreMenuCinemaDetailsShowTheChosenCinemaAndItsMap() {
		choose(10);
		// The More menu opens as an AlertDialog whose list items are matched below by their label,
		// not by position.
		driver.current().findViewById(R.id.layoutBottomMore).performClick();
		driver.settle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItemAtPosition(i).toString().equals("Cinema Details")) {
				// The loop does not stop at a match, so every "Cinema Details" item gets clicked.
				shadowOf(items).performItemClick(i);
			}
		}
		Activity details = driver.until(() -> driver.current() instanceof CinemaDetailsActivity);
		driver.settle();

		assertEquals("Address:\n12 Main Road, Central", text(details, R.id.textAddress));
		assertEquals("GPS: -26.20,28.047", text(details, R.id.textGps));
		WebView map = details.findViewById(R.id.webview);
		// The map is square, half the screen width on each side.
		String width = String.valueOf(SkApplication.getScreenWidth(details) / 2);
		assertEquals(MAP + width + "x" + width + "&scale=2&zoom=13", shadowOf(map).getLastLoadedUrl());
		// Zooming in reloads the map with the zoom one step higher, here from 13 to 14.
		details.findViewById(R.id.btnZoomIn).performClick();
		assertTrue(shadowOf(map).getLastLoadedUrl().endsWith("&zoom=14"));
	}

	@Test
	public void aMapStillLoadingAfter30SecondsIsStoppedAndReportedAndTheWatchdogEnds() throws InterruptedException {
		choose(10);
		// The details screen is started directly instead of through the More menu.
		Activity details = driver.start(new Intent(driver.current(), CinemaDetailsActivity.class));
		WebView map = details.findViewById(R.id.webview);
		InfoScreensTest.timeOut(map, CinemaDetailsActivity.class);
		// A page-finished callback arrives only after the timeout, and the test checks that it
		// neither clears the error nor shows the map again.
		shadowOf(map).getWebViewClient().onPageFinished(map, shadowOf(map).getLastLoadedUrl());
		assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("The map for this cinema could not be loaded"));
		assertEquals(View.GONE, map.getVisibility());
	}

	@Test
	public void aZoomWhileTheMapLoadsLeavesNoLoadingDialogOnceLoaded() {
		choose(10);
		CinemaDetailsActivity details = (CinemaDetailsActivity) driver.start(new Intent(driver.current(), CinemaDetailsActivity.class));
		// The dialog is kept before the zoom because the zoom can put another dialog in
		// progressDialog, and the first one must not be left showing.
		Dialog first = details.progressDialog;
		details.findViewById(R.id.btnZoomIn).performClick();
		WebView map = details.findViewById(R.id.webview);
		shadowOf(map).getWebViewClient().onPageFinished(map, shadowOf(map).getLastLoadedUrl());
		assertFalse(first.isShowing());
	}

	@Test
	public void cinemaDetailsWithNoCinemaAskForOneAndShowIt() {
		((BaseActivity) driver.current()).showCinemaDetails();
		Activity details = driver.until(() -> driver.current() instanceof CinemaDetailsActivity);
		driver.settle();
		// findList skips the show times list, so this finds the area filter's list that opens when
		// no cinema is chosen.
		ExpandableListView regions = (ExpandableListView) findList(details.getWindow().getDecorView(), ExpandableListView.class);
		assertNotNull("the area filter is open", regions);
		// Tapping the region expands it so that its cinema row is shown and can be tapped.
		tapRow(regions, "Coast");
		tapRow(regions, "Bayside Junction");
		driver.settle();

		// 16 is the stub data's id for the cinema tapped.
		assertEquals(16, SkApplication.cinemaId);
		assertEquals("Address:\n20 Bay Drive, Bayside", text(details, R.id.textAddress));
		assertEquals("GPS: -33.86,18.51", text(details, R.id.textGps));
	}

	@Test
	public void bookListsThePerformancesByDayAndADaySetsTheTimeFilter() {
		choose(10);
		((BaseActivity) driver.current()).showMovieDetail(101);
		Activity detail = driver.until(() -> driver.current() instanceof MovieDetailActivity);
		driver.settle();
		detail.findViewById(R.id.btnMovieDetailBook).performClick();
		PerformanceActivity times = (PerformanceActivity) driver.until(() -> driver.current() instanceof PerformanceActivity);
		driver.settle();

		ExpandableListView days = times.findViewById(R.id.listPerformances);
		// The stub feed lists seven days.
		assertEquals(7, days.getExpandableListAdapter().getGroupCount());
		LocalDate day = LocalDate.now().plusDays(1);
		assertTrue(AppDriver.texts(days).containsAll(Arrays.asList(day.format(DateTimeFormatter.ofPattern("EEEE", Locale.ENGLISH)),
				day.format(DateTimeFormatter.ofPattern("d MMMM", Locale.ENGLISH)))));
		// Group 1 is taken as tomorrow, with group 0 as today.
		tapGroup(days, 1);
		// timeId holds the day as a yyyymmdd number, so 1 June 2030 becomes 20300601.
		int altdate = Integer.parseInt(day.format(DateTimeFormatter.BASIC_ISO_DATE));
		assertEquals(altdate, SkApplication.timeId);
		// The filter label formats the same day as, for example, "Sat Jun 01".
		assertEquals(day.format(DateTimeFormatter.ofPattern("EEE MMM dd", Locale.ENGLISH)), text(times, R.id.textFilterTime));
		assertEquals(Arrays.asList("10:00", "13:30", "17:00", "20:30"), buttons(days));
		assertTrue(AppDriver.texts(days).contains("Prestige Cine 5"));

		// Tapping the same day again collapses it and clears the time filter back to Anytime and
		// 0.
		tapGroup(days, 1);
		assertEquals("Anytime", text(times, R.id.textFilterTime));
		assertEquals(0, SkApplication.timeId);
	}

	@Test
	public void aTimeOpensTheSeatingItsPerformanceHas() {
		// Day 1 at cinema 10 has reserved seating and opens the web seating screen, while day 2 at
		// cinema 11 opens the unreserved screen.
		showTimes(101, 10);
		tapTime(1, "13:30");
		driver.until(() -> driver.current() instanceof SeatingWebActivity);
		assertChosen(1, "13:30", true);

		showTimes(101, 11);
		tapTime(2, "17:00");
		driver.until(() -> driver.current() instanceof SeatingUnreservedActivity);
		assertChosen(2, "17:00", false);
	}

	@Test
	public void cinemasNotBookableOnlineAndOfflineCinemasSaySo() {
		showTimes(104, 8);
		// performanceId is cleared first so the assertion below shows that the refused tap set
		// nothing.
		SkApplication.performanceId = 0;
		tapTime(0, "10:15");
		assertEquals("Sorry, you cannot book online for this performance.", message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(0, SkApplication.performanceId);

		showTimes(101, 13);
		tapTime(0, "13:30");
		// The offline message only appears once the app has checked the cinema, so the test waits
		// until the latest dialog is showing and has a message text.
		driver.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& message(ShadowDialog.getLatestDialog()) != null);
		assertEquals("Sorry the cinema appears to be offline, please try again later.", message(ShadowDialog.getLatestDialog()));
		assertTrue(driver.current() instanceof PerformanceActivity);
	}

	@Test
	public void aCinemaChosenOnTheShowTimesIsTheOneCheckedOnline() {
		showTimes(101, 10);
		driver.current().findViewById(R.id.layoutFilterArea).performClick();
		driver.settle();
		View northcliff = findText(driver.current().getWindow().getDecorView(), "Northcliff Classic");
		((View) northcliff.getParent()).performClick();
		driver.settle();
		assertEquals(13, SkApplication.cinemaId);

		// The offline reply proves the booking checked cinema 13, not the cinema 10 the screen was
		// opened with.
		tapTime(0, "13:30");
		driver.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& message(ShadowDialog.getLatestDialog()) != null);
		assertEquals("Sorry the cinema appears to be offline, please try again later.", message(ShadowDialog.getLatestDialog()));
		assertTrue(driver.current() instanceof PerformanceActivity);
	}

	@Test
	public void theCinemasForTheMovieScrollClearOfTheButtonsOverThem() {
		showTimes(101, 10);
		((BaseActivity) driver.current()).showCinemasForMovie();
		driver.settle();
		View buttons = driver.current().findViewById(R.id.layoutClosestCinemaOverlay);
		View scrollArea = driver.current().findViewById(R.id.layoutCinemaForMovieScrollArea);
		// overlayPadding is in dp and is converted to pixels with rounding; 10 dp at density 1.5
		// gives (int) 15.5 = 15 px.
		int padding = (int) (SkApplication.overlayPadding * driver.current().getResources().getDisplayMetrics().density + 0.5f);
		assertTrue(buttons.getHeight() > 0);
		assertEquals(buttons.getHeight() + padding, scrollArea.getPaddingBottom());
	}

	@Test
	public void aDayListedTwiceShowsTheTimesOfBoth() throws Exception {
		// Both entries share one altdate, so they merge into one group that lists each screen's
		// times in feed order.
		ExpandableListView days = showFeed(day("20300601", "1@10:00", "2@13:30") + day("20300601", "1@17:00", "2@20:30"));
		assertEquals(1, days.getExpandableListAdapter().getGroupCount());
		tapGroup(days, 0);
		assertEquals(Arrays.asList("Saturday", "1 June", "Cine 1", "10:00", "17:00", "Cine 2", "13:30", "20:30"), AppDriver.texts(days));
	}

	@Test
	public void aDateWithSpacesAroundItStillShowsItsTimes() throws Exception {
		// The padded altdate must still match its day once it is read.
		ExpandableListView days = showFeed(day(" 20300601 ", "1@10:00"));
		tapGroup(days, 0);
		assertEquals(Arrays.asList("10:00"), buttons(days));
	}

	/** The cinema as the area filter hands it to the app (0: none). */
	private static void choose(int cinemaId) {
		// Builds the intent the area filter returns and hands it to setCinemaFromIntent, as a pick
		// in the filter would.
		Intent pick = new Intent();
		if (cinemaId != 0) {
			Cursor c = SkApplication.db.getCinema(cinemaId);
			// The cinema must exist in the app's database, or the cursor has no row to read.
			c.moveToFirst();
			pick.putExtra("com.jalledex.app.cinemaId", cinemaId);
			pick.putExtra("com.jalledex.app.cinemaName", c.getString(c.getColumnIndex("name")));
			pick.putExtra("com.jalledex.app.regionId", c.getInt(c.getColumnIndex("region_id")));
			pick.putExtra("com.jalledex.app.regionName", c.getString(c.getColumnIndex("region_name")));
			pick.putExtra("com.jalledex.app.type", c.getInt(c.getColumnIndex("type")));
			pick.putExtra("com.jalledex.app.typeName", c.getString(c.getColumnIndex("type_name")));
		} else {
			// For no cinema, only an empty name is sent, with no ids.
			pick.putExtra("com.jalledex.app.cinemaName", "");
		}
		BaseActivity.setCinemaFromIntent(pick);
	}

	/** The movie and cinema chosen, then the show times as the detail page's Book opens them. */
	private void showTimes(int movieId, int cinemaId) {
		// showPerformance is called from the movie list, so any other screen is left first.
		if (!(driver.current() instanceof MovieListActivity)) {
			((BaseActivity) driver.current()).showMovieList();
			driver.until(() -> driver.current() instanceof MovieListActivity);
		}
		// The movie and cinema are set before showPerformance, which opens the screen for them.
		SkApplication.movieId = movieId;
		choose(cinemaId);
		((BaseActivity) driver.current()).showPerformance();
		driver.until(() -> driver.current() instanceof PerformanceActivity);
		driver.settle();
	}

	/** The show times screen refreshed, as PerformanceTask refreshes it, with a feed of the given days. */
	private ExpandableListView showFeed(String days) throws Exception {
		showTimes(101, 10);
		// The days are wrapped in the feed's root and item elements and parsed with Simple XML,
		// replacing the list the app reads; onResume then shows it.
		PerformanceTask.skPerformances = new Persister().read(SkPerformanceList.class, "<performances><item>" + days + "</item></performances>").getPerformances();
		((PerformanceActivity) driver.current()).onResume();
		driver.settle();
		return driver.current().findViewById(R.id.listPerformances);
	}

	/** A day of the performance feed; each time is "screen@hh:mm". */
	private static String day(String altdate, String... times) {
		// Each time "1@10:00" becomes screen 1 at 10:00, and every time gets uid 1 and is marked
		// remote.
		StringBuilder b = new StringBuilder("<performance><weekday>Saturday</weekday><date>1 June</date><altdate>" + altdate + "</altdate><times>");
		for (String time : times) {
			String[] t = time.split("@");
			b.append("<time><uid>1</uid><show_time>" + t[1] + "</show_time><screen>" + t[0] + "</screen><remote>1</remote><show_num>1</show_num></time>");
		}
		return b.append("</times></performance>").toString();
	}

	private void tapTime(int day, String time) {
		ExpandableListView days = driver.current().findViewById(R.id.listPerformances);
		// Only a collapsed day is tapped, since tapping an expanded one would collapse it and hide
		// its buttons.
		if (!days.isGroupExpanded(day)) {
			tapGroup(days, day);
		}
		Button button = (Button) findText(days, time);
		button.performClick();
		driver.settle();
	}

	private void tapGroup(ExpandableListView days, int group) {
		// Converts the group number into its position in the flattened list of groups and
		// children; with only collapsed groups, group 1 is flat position 1.
		int position = days.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
		// getChildAt counts only the rows on screen, so the first visible position is subtracted.
		days.performItemClick(days.getChildAt(position - days.getFirstVisiblePosition()), position, days.getItemIdAtPosition(position));
		driver.settle();
	}

	/** The booking state matches the time of that day in the feed the app read. */
	private static void assertChosen(int day, String time, boolean reserved) {
		// day indexes the feed the app read, and the uid is taken from the time in that day whose
		// show time matches.
		SkPerformance performance = PerformanceTask.skPerformances.get(day);
		for (SkPerformanceTime t : performance.getTimes()) {
			if (t.getShowTime().equals(time)) {
				assertEquals(Integer.parseInt(t.getUid()), SkApplication.performanceId);
			}
		}
		assertEquals(time, SkApplication.performanceShowTime);
		assertEquals(performance.getAltdate(), SkApplication.performanceAltDate);
		assertEquals(reserved, SkApplication.performanceIsReserved);
	}

	private static void tapRow(ExpandableListView list, String label) {
		View row = findText(list, label);
		// Climbs to the list's direct child, the row view that getPositionForView knows.
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		// As a static helper without the driver, this idles the main looper itself to let the tap
		// take effect.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String message(Dialog dialog) {
		TextView message = dialog.findViewById(android.R.id.message);
		// Returns null for a dialog without the standard message view, which the waits above treat
		// as not yet showing the message.
		return message == null ? null : message.getText().toString();
	}

	private static List<String> buttons(View view) {
		List<String> texts = new ArrayList<String>();
		// Only shown buttons count, so the times of collapsed days are left out; order is
		// depth-first, as laid out.
		if (view instanceof Button && view.isShown()) {
			texts.add(((Button) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(buttons(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	private static View findText(View view, String text) {
		// Unlike the search in the browsing tests, a hidden group's children are still searched,
		// but a match must itself be shown.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View findList(View view, Class<?> type) {
		// The show times list is skipped so that a filter list opened over it is the one found.
		if (type.isInstance(view) && view.isShown() && view.getId() != R.id.listPerformances) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findList(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
