/*
 * Robolectric tests that drive the app through an AppDriver against the StubServer and check the
 * Terms web page and its 30-second load watchdog, the dashboard reached by logging in, the
 * Reelhouse Club benefit list and the analytics calls logged while moving between screens. Every
 * test starts the server first. Screens are reached the way a user would: launch() opens the
 * launcher and waits for the movie list. The static more(...) then picks an entry from the bottom
 * More menu. MessagesPushTest reuses more(...), and the terms tests use timeOut(...) to force the
 * watchdog's path.
 */
package com.jalledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import stubserver.StubServer;

/** Terms, Dashboard, Movie club and analytics. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

	/**
	 * JUnit builds a new instance for each test method, so each test gets a fresh driver.
	 */
	private final AppDriver driver = new AppDriver();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() {
		// Runs before each test so the server that the screens and page(...) fetch from is up
		// before any step runs.
		StubServer.start();
	}

	@Test
	public void termsLoadTheTermsPageInTheWebView() {
		launch();
		Activity terms = more(driver, "Terms and Conditions", TermsActivity.class);
		WebView page = (WebView) terms.findViewById(R.id.webview);
		// Robolectric's WebView loads nothing. The shadow only records the URL that loadUrl was
		// given, and the test checks that URL.
		String url = shadowOf(page).getLastLoadedUrl();
		assertEquals("http://www.terms.example/html/termsandconditions.php", url);
		// The same URL is fetched from the stub to prove it serves the real terms page.
		assertTrue(MessagesPushTest.page(url).contains("<h2>Terms and conditions</h2>"));

		// Robolectric never fires WebViewClient callbacks itself, so the end of the load is
		// simulated by calling onPageFinished by hand.
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		assertFalse(((TermsActivity) terms).progressDialog.isShowing());
		assertEquals(View.VISIBLE, page.getVisibility());
	}

	@Test
	public void termsStillLoadingAfter30SecondsAreStoppedAndReportedAndTheWatchdogEnds() throws InterruptedException {
		// Started directly, without the movie list, because only the terms screen's watchdog is
		// under test.
		Activity terms = driver.start(new Intent(app, TermsActivity.class));
		WebView page = (WebView) terms.findViewById(R.id.webview);
		// Ends the watchdog at once instead of waiting 30 seconds, and runs its queued stop on the
		// main looper.
		timeOut(page, TermsActivity.class);
		// A finish arriving after the timeout must not reveal the page: it stays INVISIBLE and the
		// failure alert is the latest dialog.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		assertEquals("Failed to load the terms and conditions.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.INVISIBLE, page.getVisibility());
	}

	@Test
	public void termsResumedWhileLoadingLeaveNoLoadingDialogOnceLoaded() {
		TermsActivity terms = (TermsActivity) driver.start(new Intent(app, TermsActivity.class));
		// Keeps the dialog from the first start, because a resume may create another one. The
		// check is that this earlier dialog is not left showing.
		ProgressDialog first = terms.progressDialog;
		new Instrumentation().callActivityOnPause(terms);
		new Instrumentation().callActivityOnResume(terms);
		WebView page = (WebView) terms.findViewById(R.id.webview);
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		assertFalse(first.isShowing());
	}

	@Test
	public void theDashboardAfterLoginOffersToSaveTheClubCardAndItsLinksCallTheApp() {
		launch();
		Activity login = more(driver, "My Profile", ProfileLoginActivity.class);
		((EditText) login.findViewById(R.id.editProfileLoginEmail)).setText("ben@example.com");
		((EditText) login.findViewById(R.id.editProfileLoginPassword)).setText("secret2");
		// The login goes through the stub server and the dashboard appears later, so until(...)
		// polls for it.
		login.findViewById(R.id.btnProfileLoginSubmit).performClick();
		Activity dashboard = driver.until(() -> driver.current() instanceof DashboardActivity);
		WebView page = (WebView) dashboard.findViewById(R.id.webview);
		String url = shadowOf(page).getLastLoadedUrl();
		assertEquals("http://admin.cinema.example/app_dashboard/?profile_id=2003&platform=android", url);

		// Finishing the dashboard load is what brings up the loyalty card prompt.
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(prompt).getMessage().toString().contains("would like to remember your loyalty card numbers"));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the save triggered by the positive button run before the stored card count is read.
		driver.settle();
		assertEquals(1, ((BaseActivity) dashboard).loyaltyHasCardNumber("6001000000000029"));

		// Takes the first view_movie link from the HTML the stub serves for this URL.
		// shouldOverrideUrlLoading stands in for the user tapping it.
		String link = MessagesPushTest.link(url, "view_movie");
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
		driver.until(() -> driver.current() instanceof MovieDetailActivity);
		// The link ends with the movie id the app stored, so the app must have parsed that id out
		// of the link.
		assertEquals(link, "jshandler:1:view_movie:" + SkApplication.movieId);
	}

	@Test
	public void theMovieClubListsItsBenefitsWithTheirImagesOnceAfterAResume() {
		launch();
		Activity club = more(driver, "Reelhouse Club", MovieClubActivity.class);
		// The pause and resume check that resuming does not add the benefit rows a second time:
		// the count must still be 8.
		new Instrumentation().callActivityOnPause(club);
		new Instrumentation().callActivityOnResume(club);
		ViewGroup rows = (ViewGroup) club.findViewById(R.id.movieClubItemContainer);
		assertEquals(8, rows.getChildCount());
		assertEquals("Earn 100 points per movie", AppDriver.texts(rows.getChildAt(0)).get(0));
		List<Integer> images = new ArrayList<Integer>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			// getCreatedFromResId tells which drawable resource each row's image was built from,
			// so the order can be compared.
			images.add(shadowOf(((ImageView) rows.getChildAt(i).findViewById(R.id.clubItemImage)).getDrawable()).getCreatedFromResId());
		}
		// Order matters and mc_200points appears twice, in rows two and three.
		assertEquals(Arrays.asList(R.drawable.mc_100points, R.drawable.mc_200points, R.drawable.mc_200points, R.drawable.mc_1000points,
				R.drawable.mc_free, R.drawable.mc_50, R.drawable.mc_kickstart, R.drawable.mc_double_points), images);
	}

	@Test
	public void sessionsAndEventsReachTheAnalyticsWithTheirParameters() {
		// Cinema 12 is remembered so that the movie list's analytics event can carry that cinema's
		// name.
		app.getSharedPreferences("SkPreferences", 0).edit().putInt("lastCinemaId", 12).commit();
		launch();
		more(driver, "About", AboutActivity.class);
		List<String> logged = new ArrayList<String>();
		// The analytics calls show up as log lines under the FlurryAgent tag and are read back
		// through ShadowLog.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			logged.add(item.msg);
		}
		int start = logged.indexOf("onStartSession MovieListActivity key=" + SkApplication.FlurryApiKey);
		// The whole log is the failure message, so a missing session start shows what was logged
		// instead.
		assertTrue(logged.toString(), start >= 0);
		// The MovieList event must come right after its session start, at index start + 1, not
		// just anywhere in the log.
		assertTrue(logged.get(start + 1), logged.get(start + 1).startsWith("logEvent MovieList {")
				&& logged.get(start + 1).contains("cinemaName=Parkview Nouveau"));
		// Opening About ends the list's session and starts About's with the same API key.
		assertTrue(logged.contains("onEndSession MovieListActivity"));
		assertTrue(logged.contains("onStartSession AboutActivity key=" + SkApplication.FlurryApiKey));
	}

	private void launch() {
		driver.start(AppDriver.launcher());
		driver.until(() -> driver.current() instanceof MovieListActivity);
	}

	/** Starts a page load and cuts its 30-second watchdog short; the watchdog must end cleanly and its stop run on the main looper. */
	static void timeOut(WebView page, Class<? extends Activity> screen) throws InterruptedException {
		// Snapshots the existing threads so the watchdog can be recognised as a thread absent from
		// this set.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
		Thread watchdog = null;
		// Polls until the watchdog thread appears, because onPageStarted starts it asynchronously.
		while (watchdog == null) {
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
				for (StackTraceElement frame : thread.getValue()) {
					// A new thread running code of an inner or anonymous class of the screen, such
					// as TermsActivity$1, is taken to be the watchdog.
					if (!before.contains(thread.getKey()) && frame.getClassName().startsWith(screen.getName() + "$")) {
						watchdog = thread.getKey();
					}
				}
			}
		}
		// A one-element array because the lambda may only capture effectively final variables. The
		// handler stores any exception the thread dies with.
		Throwable[] failure = new Throwable[1];
		watchdog.setUncaughtExceptionHandler((thread, e) -> failure[0] = e);
		// The interrupt cuts the 30-second wait short. join then waits up to 5 seconds for the
		// thread to end.
		watchdog.interrupt();
		watchdog.join(5000);
		assertNull(failure[0]);
		assertFalse(watchdog.isAlive());
		// The watchdog's stop is posted to the main looper. Idling it runs that stop and its
		// report before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the More menu of the current screen and picks the item; returns the screen it leads to. */
	static Activity more(AppDriver driver, String item, Class<? extends Activity> screen) {
		// Tapping the bottom More button opens the menu as an AlertDialog. settle lets it show
		// before it is read.
		driver.current().findViewById(R.id.layoutBottomMore).performClick();
		driver.settle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> items = Arrays.asList(shadowOf(menu).getItems());
		// Items are matched by their exact label text.
		shadowOf(menu).clickOnItem(items.indexOf(item));
		// Returns once the current activity is of the expected screen class.
		return driver.until(() -> screen.isInstance(driver.current()));
	}
}
