/*
 * Checks the news list and article screens, and the large-screen news sidebar, against the stub
 * server. The list and article activities get their content from NewsService, which Robolectric
 * does not run on its own, so the test runs it with runService after each screen starts. On a
 * large screen the sidebar fills with no such step. loadedImage counts an image as loaded once a
 * 320 px wide bitmap is set. The cache test stops the server partway through and restarts it in a
 * finally block, so the server is up again for the tests that follow.
 */
package com.jalledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.utils.StorageUtils;

import stubserver.StubServer;

/** News: the list and article screens (through NewsService), and the large-screen sidebar (through NewsTask). */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/**
	 * Expected row texts in list order: each section header followed by its articles.
	 */
	private static final List<String> LIST = Arrays.asList("Latest News", "Double points on weekdays", "New Nouveau season opens",
			"Holiday opening hours", "Competitions", "Win a year of movies", "Premiere tickets giveaway");
	private final AppDriver driver = new AppDriver();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() {
		// Every test needs the server; the cache test stops it and restarts it itself.
		StubServer.start();
	}

	@Test
	public void newsFromTheMoreMenuListsTheSectionsWithImagesAndATapOpensTheArticle() {
		driver.start(AppDriver.launcher());
		driver.until(() -> driver.current() instanceof MovieListActivity);
		Activity news = InfoScreensTest.more(driver, "News", NewsListActivity.class);
		// The list screen has started NewsService, and the rows appear only after the test runs it
		// here.
		runService(NewsService.class);
		ListView list = (ListView) news.findViewById(R.id.myList);
		driver.until(() -> AppDriver.texts(list).equals(LIST));
		// Rows 1 and 6 carry images. Row 3 has no image and hides its image view.
		driver.until(() -> loadedImage(list.getChildAt(1).findViewById(R.id.btnNewsRow)) && loadedImage(list.getChildAt(6).findViewById(R.id.btnNewsRow)));
		assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.btnNewsRow).getVisibility());

		// Tapping row 5 opens the article screen, which starts NewsService again, so the service
		// is run a second time.
		list.getChildAt(5).performClick();
		Activity detail = driver.until(() -> driver.current() instanceof NewsDetailActivity);
		runService(NewsService.class);
		driver.until(() -> AppDriver.texts(detail.findViewById(R.id.contentView)).contains("Win a year of movies"));
	}

	@Test
	public void theArticleShowsItsTitleImageAndBody() {
		// Opens an article directly, giving the article screen the id and type extras it reads.
		Activity detail = driver.start(new Intent(app, NewsDetailActivity.class)
				.putExtra("com.jalledex.app.newsId", "401").putExtra("com.jalledex.app.newsType", "1"));
		runService(NewsService.class);
		driver.until(() -> loadedImage(detail.findViewById(R.id.newsImage)));
		List<String> texts = AppDriver.texts(detail.findViewById(R.id.contentView));
		assertEquals("Double points on weekdays", texts.get(0));
		// The body is trimmed because the assertion compares only its words.
		assertEquals("Members earn double points on every weekday ticket this month.", texts.get(1).trim());
	}

	@Test
	@Config(qualifiers = "large")
	public void onALargeScreenTheSidebarListsTheNewsAndOpensAnArticle() {
		driver.start(AppDriver.launcher());
		// With the large qualifier the movie list holds the sidebar in myList, and the wait covers
		// both the screen and the sidebar's rows.
		Activity movies = driver.until(() -> driver.current() instanceof MovieListActivity
				&& AppDriver.texts(driver.current().findViewById(R.id.myList)).equals(LIST));
		ListView sidebar = (ListView) movies.findViewById(R.id.myList);
		driver.until(() -> loadedImage(sidebar.getChildAt(2).findViewById(R.id.btnNewsRow)));

		sidebar.getChildAt(2).performClick();
		Activity detail = driver.until(() -> driver.current() instanceof NewsDetailActivity);
		runService(NewsService.class);
		driver.until(() -> AppDriver.texts(detail.findViewById(R.id.contentView)).contains("New Nouveau season opens"));
		// The article screen on a large screen shows the same sidebar.
		assertEquals(LIST, AppDriver.texts(detail.findViewById(R.id.myList)));
	}

	@Test
	@Config(qualifiers = "large")
	public void theSidebarUsesItsCachedNewsForAnHourThenFetchesAgain() {
		driver.start(AppDriver.launcher());
		driver.until(() -> driver.current() instanceof MovieListActivity
				&& AppDriver.texts(driver.current().findViewById(R.id.myList)).equals(LIST));
		// The cached feed is stored under XmlCache in the image loader's cache directory, named by
		// the MD5 of the feed URL.
		File cached = new File(StorageUtils.getCacheDirectory(app), "XmlCache/"
				+ SkApplication.md5("http://www.jalledex.example/website/scripts/xml_feed.php?name=news_android"));
		// With the server down, a fresh screen can fill the sidebar only from this cache.
		StubServer.stop();
		try {
			driver.start(new Intent(app, AboutActivity.class));
			driver.until(() -> AppDriver.texts(driver.current().findViewById(R.id.myList)).equals(LIST));

			// Backdating the file by 61 minutes puts it past the hour. The next screen then goes
			// to the stopped server, shows the load-failure toast and leaves the sidebar empty.
			assertTrue(cached.setLastModified(System.currentTimeMillis() - 61 * 60 * 1000));
			driver.start(new Intent(app, AboutActivity.class));
			driver.until(() -> app.getString(R.string.news_load_fail).equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(AppDriver.texts(driver.current().findViewById(R.id.myList)).isEmpty());
		} finally {
			StubServer.start();
		}
	}

	/** Runs the next service of that class the app started, on the intent it was started with, as the device would. */
	static void runService(Class<? extends IntentService> type) {
		Intent intent;
		do {
			// Started intents for other services are skipped until one matches, so the named
			// service must already have been started.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(type.getName()));
		// Creates the service and calls handleIntent on the test thread, as a device would on the
		// service's worker.
		Robolectric.buildIntentService(type, intent).create().handleIntent();
		// Idles the main looper so results the service posts back reach the screen before the
		// caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether the image loader has set the server's image (its news images are 320 wide). */
	private static boolean loadedImage(View view) {
		ImageView image = (ImageView) view;
		// A missing drawable or a placeholder fails the check until the server's bitmap is set.
		return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 320;
	}
}
