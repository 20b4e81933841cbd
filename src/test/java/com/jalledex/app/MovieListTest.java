/*
 * Drives the movie list screen through Robolectric, using helpers inherited from BrowsingScreens,
 * and checks which posters are listed as the genre, type, time, area and closest-cinema filters
 * change. It also checks where the More menu, the footer logo and the introduction overlays lead.
 * Each test starts from launch() and then acts by tapping visible text or clicking views by id.
 * Assertions compare posters() and the filter captions with expected title lists. Several tests
 * also read static fields of SkApplication, such as genreId, cinemaId and allowTouch, which hold
 * the filter choices across screens.
 */
package com.jalledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** The movie list and the filters over it: genre, type, time, region and cinema, closest cinemas; the More menu and footer; the introductions. */
@RunWith(RobolectricTestRunner.class)
public class MovieListTest extends BrowsingScreens {

	/**
	 * Expected posters for the default commercial now-showing view, built with sorted like the
	 * other expected lists compared with posters().
	 */
	static final List<String> NOW_SHOWING = sorted("NIGHT SHIFT", "PAPER MOONS", "QUIET GARDENS", "SKYLINE RACERS 3D", "THE LONG HARBOUR");
	/**
	 * The titles at one Highveld cinema: every now-showing title except NIGHT SHIFT.
	 */
	static final List<String> AT_CENTRAL = sorted("PAPER MOONS", "QUIET GARDENS", "SKYLINE RACERS 3D", "THE LONG HARBOUR");

	@Test
	public void listShowsPostersWithGenreBarAndBadgesAndAGenrePickFiltersIt() {
		launch();
		assertEquals(NOW_SHOWING, posters());
		// The genre bar starts with ALL and 3D, followed by the genres in alphabetical order.
		assertEquals(List.of("ALL", "3D", "ACTION", "ANIMATION", "COMEDY", "DOCUMENTARY", "DRAMA", "FAMILY", "THRILLER"), AppDriver.texts(view(R.id.rowGenreFilter)));
		List<String> releasedThisWeek = List.of("NIGHT SHIFT", "PAPER MOONS", "SKYLINE RACERS 3D");
		for (String name : NOW_SHOWING) {
			// The title is passed as the assertion message so a failure names the cell; only the
			// 3D title may show the 3D badge.
			assertEquals(name, name.equals("SKYLINE RACERS 3D"), cell(name).findViewById(R.id.imageMovieList3d).isShown());
			// The banner is shown on exactly the three titles in releasedThisWeek.
			assertEquals(name, releasedThisWeek.contains(name), cell(name).findViewById(R.id.imageMovieListBanner).isShown());
		}
		// medium posters (260 px wide) from the image host, through the image loader
		driver.until(() -> NOW_SHOWING.stream().allMatch(name -> posterWidth(cell(name)) == 260));

		// Picking a genre narrows the list to it and puts the genre's name in the genre caption.
		tap("ACTION");
		assertEquals(List.of("SKYLINE RACERS 3D"), posters());
		assertEquals("ACTION", text(R.id.textFilterGenre));
	}

	/**
	 * A cinema and a genre are combined, then the mode is switched to one where that genre has no
	 * titles; the genre must be cleared instead of leaving an empty list.
	 */
	@Test
	public void aFilterThatLeavesNothingIsDropped() {
		launch();
		click(R.id.layoutFilterArea);
		tap("Highveld");
		tap("Parkview Nouveau");
		tap("ACTION");
		// At this cinema in the default mode, ACTION leaves a single title.
		assertEquals(List.of("SKYLINE RACERS 3D"), posters());

		click(R.id.layoutFilterType);
		click(R.id.itemTypeThree); // Nouveau, now showing: no action movie there
		assertEquals(sorted("NIGHT SHIFT", "QUIET GARDENS"), posters());
		// The shared genre id goes back to 0, and the list holds both Nouveau now-showing titles.
		assertEquals(0, SkApplication.genreId);
	}

	@Test
	public void typeFilterShowsNowShowingAndComingSoonForBothCinemaTypes() {
		launch();
		click(R.id.layoutFilterType);
		// Four entries: a now-showing and a coming-soon choice for each of the two cinema types.
		assertEquals(List.of("NOW SHOWING", "COMING SOON", "NOW SHOWING", "COMING SOON"), overlayTexts());

		click(R.id.itemTypeTwo); // commercial, coming soon
		assertEquals(sorted("THE LAST LANTERN", "TIDEWATER", "WINTER ORCHARD"), posters());
		assertEquals("COMING SOON", text(R.id.textFilterType));
		// In coming soon the cinema caption shows the mode name, and the time filter is hidden.
		assertEquals("Coming Soon", text(R.id.textFilterCinema));
		assertFalse(view(R.id.layoutFilterTime).isShown());
		// Tidewater has preview shows, so it can be booked already
		ImageView banner = (ImageView) cell("TIDEWATER").findViewById(R.id.imageMovieListBanner);
		// getCreatedFromResId reports which drawable resource the banner was built from; here it
		// is the book-now image.
		assertEquals(R.drawable.book_now_large, shadowOf(banner.getDrawable()).getCreatedFromResId());

		click(R.id.layoutFilterType);
		click(R.id.itemTypeFour); // Nouveau, coming soon
		assertEquals(List.of("TIDEWATER"), posters());

		click(R.id.layoutFilterType);
		click(R.id.itemTypeThree); // Nouveau, now showing
		assertEquals(sorted("NIGHT SHIFT", "QUIET GARDENS"), posters());
		assertEquals("NOW SHOWING", text(R.id.textFilterType));

		click(R.id.layoutFilterType);
		click(R.id.itemTypeOne); // commercial, now showing
		// Returning to commercial now showing restores the full default list.
		assertEquals(NOW_SHOWING, posters());
	}

	@Test
	public void typeFilterKeepsTheChosenCinemaForItsMode() {
		launch();
		click(R.id.layoutFilterArea);
		tap("Highveld");
		tap("Central Classic");

		click(R.id.layoutFilterType);
		click(R.id.itemTypeOne); // the mode already shown
		// Reselecting the mode already shown must keep the chosen cinema and its list.
		assertEquals("Central Classic", text(R.id.textFilterCinema));
		assertEquals(AT_CENTRAL, posters());

		click(R.id.layoutFilterType);
		// A round trip through the other three modes must still bring back the same cinema on
		// return.
		click(R.id.itemTypeTwo); // coming soon, then Nouveau, then back
		click(R.id.layoutFilterType);
		click(R.id.itemTypeThree);
		click(R.id.layoutFilterType);
		click(R.id.itemTypeOne);
		assertEquals("Central Classic", text(R.id.textFilterCinema));
		assertEquals(AT_CENTRAL, posters());
	}

	@Test
	public void timeFilterShowsOnlyTheMoviesPlayingThatDay() {
		launch();
		click(R.id.layoutFilterTime);
		// Only the first three entries are fixed; the entries after them are day names relative to
		// today.
		assertEquals(List.of("Anytime", "Today", "Tomorrow"), overlayTexts().subList(0, 3));

		// Quiet Gardens ends its run after three days
		String day = SkApplication.getRelativeDayName(LocalDate.now().plusDays(3).format(DateTimeFormatter.BASIC_ISO_DATE));
		// getRelativeDayName turns a yyyyMMdd date into the caption the menu shows, so the test
		// taps the label for the day three days ahead.
		tap(day);
		assertEquals(day, text(R.id.textFilterTime));
		// Every now-showing title except QUIET GARDENS is still playing on that day.
		assertEquals(sorted("NIGHT SHIFT", "PAPER MOONS", "SKYLINE RACERS 3D", "THE LONG HARBOUR"), posters());
	}

	@Test
	public void areaFilterPicksACinemaOfARegion() {
		launch();
		click(R.id.layoutFilterArea);
		// The first level lists regions. After a region is tapped, the list shows the region's
		// name and then its cinemas; the NOUVEAU text follows the Nouveau cinema's name.
		assertEquals(List.of("Coast", "Highveld"), overlayTexts());
		tap("Highveld");
		assertEquals(List.of("Highveld", "Central Classic", "Eastgate Junction", "Northcliff Classic", "Parkview Nouveau", "NOUVEAU"), overlayTexts());

		tap("Central Classic");
		// Picking a cinema closes the overlay and changes the genre caption to ALL MOVIES AT.
		assertNull(overlay());
		assertEquals("Central Classic", text(R.id.textFilterCinema));
		assertEquals("ALL MOVIES AT", text(R.id.textFilterGenre));
		assertEquals(AT_CENTRAL, posters());
		for (String name : AT_CENTRAL) {
			// Each title at this cinema must show the prestige image.
			assertTrue(name, cell(name).findViewById(R.id.imageMoviePrestige).isShown());
		}
	}

	@Test
	public void areaFilterForAMovieNoCinemaShowsSaysSoAndLeavesTouchOn() {
		launch();
		click(R.id.layoutFilterType);
		click(R.id.itemTypeTwo); // coming soon
		// Opening this coming-soon title makes it the chosen movie before the area filter is
		// called directly below.
		tap("WINTER ORCHARD"); // no cinema shows it yet
		((BaseActivity) current()).showAreaFilter(106, 0);
		driver.settle();
		assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains("Unable to find any cinemas displaying the movie selected."));
		// allowTouch must be true while the message shows, so touch is not left blocked behind the
		// dialog.
		assertTrue(SkApplication.allowTouch);
	}

	@Test
	public void closestCinemaPickShowsOnTheListAndTheDetailPage() {
		launch();
		click(R.id.layoutFilterArea);
		tap("Highveld");
		tap("Eastgate Junction");

		click(R.id.layoutFilterArea);
		// Once a cinema is chosen, the area control opens the closest-cinemas overlay instead of
		// the region list.
		assertTrue(overlay() instanceof ClosestCinemaFragment);
		// The heading names the chosen cinema, and the other cinemas follow in order of distance:
		// 7, 10 and 15 km.
		assertEquals(List.of("CINEMAS NEAR EASTGATE JUNCTION", "Central Classic", "7 km", "Parkview Nouveau", "NOUVEAU", "10 km",
				"Northcliff Classic", "15 km"), overlayTexts().subList(0, 8));
		tap("Northcliff Classic");
		assertEquals("Northcliff Classic", text(R.id.textFilterCinema));
		assertEquals(List.of("THE LONG HARBOUR"), posters());

		tap("THE LONG HARBOUR");
		View page = ((MovieDetailActivity) current()).getCurrentPage().getView();
		// The detail page reads the same cinema choice, so its cinema caption matches the list's.
		assertEquals("Northcliff Classic", ((TextView) page.findViewById(R.id.textFilterCinema)).getText().toString());
	}

	@Test
	public void aClosestCinemaPickIsTakenOnAnyScreen() {
		launch();
		click(R.id.layoutFilterArea);
		tap("Highveld");
		tap("Eastgate Junction");
		click(R.id.layoutBottomMore);
		tap("Cinema Details");
		assertTrue(current() instanceof CinemaDetailsActivity);

		// what a cinema bar does with a cinema and no movie chosen
		((BaseActivity) current()).showClosestCinema();
		driver.settle();
		tap("Northcliff Classic");
		assertNull(overlay());
		// The pick lands in the shared cinemaId even though the overlay was opened on another
		// screen.
		assertEquals(13, SkApplication.cinemaId);
		// The logo leads back to the list, which then applies the stored cinema.
		click(R.id.imageSkLogo);
		assertEquals("Northcliff Classic", text(R.id.textFilterCinema));
		assertEquals(List.of("THE LONG HARBOUR"), posters());
	}

	@Test
	public void moreMenuAndFooterLeadToTheirScreens() {
		launch();
		click(R.id.layoutBottomMore);
		// containsAll is used instead of equals because the menu can hold more items; the club
		// card test below finds Club Card Management in it once cards are stored.
		assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).containsAll(
				List.of("MORE OPTIONS", "My Profile", "Booking History", "News", "Cinema Details", "Reelhouse Club", "Show Tutorials", "About")));
		tap("About");
		assertTrue(current() instanceof AboutActivity);

		// The logo returns to the movie list from another screen.
		click(R.id.imageSkLogo);
		assertTrue(current() instanceof MovieListActivity);
	}

	@Test
	public void clubCardItemOnTheClubCardScreenOnlyClosesTheMenu() {
		launch();
		// A card list is written to the app's preferences before the menu opens; the test then
		// taps the club card item in the menu.
		current().getSharedPreferences("SkPreferences", 0).edit()
				.putString("loyaltyCards", "[{\"name\":\"Anna Smith\",\"number\":\"6001000000000011\"}]").commit();
		click(R.id.layoutBottomMore);
		tap("Club Card Management");
		Activity cards = current();
		assertTrue(cards instanceof ClubCardActivity);

		// Choosing the same item on the club card screen must keep the same activity, leave it
		// unfinished and close the menu dialog.
		click(R.id.layoutBottomMore);
		tap("Club Card Management");
		assertSame(cards, current());
		assertFalse(cards.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void introductionsShowOnceThenNotAgain() {
		launch();
		// On a first launch the list shows its introduction.
		assertNotNull(introduction());
		tap("Tap anywhere to close");
		assertNull(introduction());
		tap("PAPER MOONS");
		view(R.id.pager).requestLayout(); // a later frame (a device keeps drawing; the test window does not)
		driver.until(() -> introduction() != null);
		tap("Tap anywhere to close");
		assertNull(introduction());
		// Back returns to the list. The next launch finds both introductions already seen.
		current().onBackPressed();
		driver.settle();

		launch();
		assertNull(introduction());
		tap("PAPER MOONS");
		assertNull(introduction());
		current().onBackPressed();
		driver.settle();

		// Show Tutorials lands on the movie list with the introduction showing again.
		click(R.id.layoutBottomMore);
		tap("Show Tutorials");
		assertTrue(current() instanceof MovieListActivity);
		assertNotNull(introduction());
	}

	/**
	 * Settles pending work first, then looks up the fragment by its tag; returns null when no
	 * introduction is attached.
	 */
	private Fragment introduction() {
		driver.settle();
		return ((FragmentActivity) current()).getSupportFragmentManager().findFragmentByTag("introduction");
	}

	/**
	 * Returns the width of the loaded poster bitmap, or 0 while the view holds no BitmapDrawable;
	 * the first test polls this until the 260 px images arrive.
	 */
	private static int posterWidth(View cell) {
		Drawable poster = ((ImageView) cell.findViewById(R.id.imageMovieList)).getDrawable();
		return poster instanceof BitmapDrawable ? ((BitmapDrawable) poster).getBitmap().getWidth() : 0;
	}
}
