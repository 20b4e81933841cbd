/*
 * Drives the launcher activity through AppDriver against StubServer, which is started before each
 * test, and waits until MovieListActivity is on screen. The tests then edit sk.db and the
 * SkPreferences file directly and relaunch, to see when a feed is imported again. Within the hour
 * after lastUpdate nothing is reimported. Once lastUpdate is an hour old, a feed is reimported
 * only when its stored hash differs: here the movies feed is, and the genres feed is not. Other
 * tests insert a minimal parsed feed and check that a stopped server leaves the splash screen
 * showing a Retry dialog.
 */
package com.jalledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.simpleframework.xml.core.Persister;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalledex.app.feeds.MovieParser;
import com.jalledex.app.feeds.dom4j.SkMovieList;

import stubserver.StubServer;

/** The start-up job: the splash screen imports the feeds into the database and opens the movie list. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	private final AppDriver driver = new AppDriver();

	@Before
	public void startServer() {
		StubServer.start();
	}

	@Test
	public void launcherImportsTheFeedsAndShowsTheMoviesNowShowing() {
		Activity splash = driver.start(AppDriver.launcher());
		assertTrue(splash instanceof SplashActivity);
		assertNotNull(splash.findViewById(R.id.textSplash));

		// The splash screen moves on by itself once the import finishes, so the test waits for the
		// list activity rather than checking right away.
		Activity list = driver.until(() -> driver.current() instanceof MovieListActivity);
		List<String> cells = AppDriver.texts(list.findViewById(R.id.tableMovies));
		assertTrue(cells.toString(), cells.containsAll(Arrays.asList(
				"THE LONG HARBOUR", "SKYLINE RACERS 3D", "QUIET GARDENS", "PAPER MOONS", "NIGHT SHIFT")));
		assertFalse(cells.contains("WINTER ORCHARD"));
	}

	@Test
	public void feedsAreImportedAgainOnlyAfterAnHourAndOnlyWhenTheirHashChanged() {
		driver.start(AppDriver.launcher());
		driver.until(() -> driver.current() instanceof MovieListActivity);
		// Flags 0 open the app's own database file read-write, so these edits bypass the app and
		// show up only if a later import overwrites them.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(driver.current().getDatabasePath("sk.db").getPath(), null, 0);
		db.execSQL("UPDATE movies SET name = ? WHERE _id = 101", new Object[] { "Edited" });
		db.execSQL("UPDATE genres SET name = ? WHERE _id = 3", new Object[] { "Edited" });

		// lastUpdate was just written by the first import, so this start is inside the hour and
		// must leave the edited name alone.
		relaunch();
		assertEquals("Edited", name(db, "movies", 101));

		// 61 * 60 * 1000 = 3,660,000 ms puts lastUpdate one minute past the hour. "old" makes the
		// stored movies hash differ from the feed's, while the genres hash stays as the import
		// saved it.
		driver.current().getSharedPreferences("SkPreferences", Context.MODE_PRIVATE).edit()
				.putLong("lastUpdate", System.currentTimeMillis() - 61 * 60 * 1000).putString("hashMovies", "old").commit();
		relaunch();
		assertEquals("The Long Harbour", name(db, "movies", 101));
		// The genres hash still matches, so genres are skipped and the edit survives.
		assertEquals("Edited", name(db, "genres", 3));
	}

	@Test
	public void aFeedCheckedButNotImportedIsImportedOnTheNextStart() {
		driver.start(AppDriver.launcher());
		driver.until(() -> driver.current() instanceof MovieListActivity);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(driver.current().getDatabasePath("sk.db").getPath(), null, 0);
		db.execSQL("UPDATE movies SET name = ? WHERE _id = 101", new Object[] { "Edited" });
		SharedPreferences prefs = driver.current().getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);
		prefs.edit().putString("hashMovies", "old").commit();

		// Runs only the check, with no import after it. lastUpdate is then set back, so that the
		// relaunch passes the hour rule and must still import the movies feed that the check found
		// changed.
		new MovieParser(driver.current()).importRequired(null); // the check, then the app is killed
		prefs.edit().putLong("lastUpdate", System.currentTimeMillis() - 61 * 60 * 1000).commit();
		relaunch();
		assertEquals("The Long Harbour", name(db, "movies", 101));
	}

	@Test
	public void aMovieWithoutImagesOrTrailersIsImported() throws Exception {
		driver.start(AppDriver.launcher());
		driver.until(() -> driver.current() instanceof MovieListActivity);
		SkMovieList feed = new Persister().read(SkMovieList.class,
				"<movies><item><id>109</id><name>Plain</name></item></movies>");
		// The feed has only id and name, so this proves missing image and trailer elements are
		// accepted; 1 is the count for the single item.
		assertEquals(1, SkApplication.db.insertMovies(feed.getSkMovies()));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(driver.current().getDatabasePath("sk.db").getPath(), null, 0);
		assertEquals("Plain", name(db, "movies", 109));
	}

	@Test
	public void withTheServerDownTheSplashOffersARetry() {
		StubServer.stop();
		try {
			driver.start(AppDriver.launcher());
			// With no server the import cannot finish, so the test waits for a showing dialog
			// instead of the list activity.
			driver.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			assertTrue(driver.current() instanceof SplashActivity);
			assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Retry"));
		} finally {
			// The server is started again even when an assertion fails, so the stopped state does
			// not carry over to later tests.
			StubServer.start();
		}
	}

	private void relaunch() {
		driver.start(AppDriver.launcher());
		driver.until(() -> driver.current() instanceof MovieListActivity);
	}

	/**
	 * The row must exist: moveToFirst's result is not checked before getString.
	 */
	private static String name(SQLiteDatabase db, String table, int id) {
		Cursor cursor = db.rawQuery("SELECT name FROM " + table + " WHERE _id = ?", new String[] { String.valueOf(id) });
		cursor.moveToFirst();
		String name = cursor.getString(0);
		cursor.close();
		return name;
	}
}
