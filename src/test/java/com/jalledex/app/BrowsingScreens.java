package com.jalledex.app;

import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.AdapterView;
import android.widget.TextView;

import stubserver.StubServer;

/** What the browsing tests share: a fresh start of the app and a user's taps on what the screen shows. */
abstract class BrowsingScreens {

	final AppDriver driver = new AppDriver();

	@Before
	public void startServer() {
		StubServer.start();
	}

	/** Starts the app as a new process would (SkApplication's selection at its defaults) and lands on the movie list. */
	MovieListActivity launch() {
		// Static fields keep what an earlier test set, so every selection goes back to its
		// starting value before the launch.
		SkApplication.isCommercial = SkApplication.isCommercialBuild;
		SkApplication.isComingSoon = false;
		SkApplication.cinemaId = SkApplication.regionId = SkApplication.type = SkApplication.genreId = SkApplication.timeId = SkApplication.movieId = 0;
		SkApplication.cinemaName = SkApplication.regionName = SkApplication.typeName = SkApplication.genreName = SkApplication.timeName = SkApplication.movieName = "";
		SkApplication.oldCommercialCinemaId = SkApplication.oldCommercialRegionId = SkApplication.oldCommercialType = 0;
		SkApplication.oldNouveauCinemaId = SkApplication.oldNouveauRegionId = SkApplication.oldNouveauType = 0;
		SkApplication.oldCommercialCinemaName = SkApplication.oldCommercialRegionName = SkApplication.oldCommercialTypeName = "";
		SkApplication.oldNouveauCinemaName = SkApplication.oldNouveauRegionName = SkApplication.oldNouveauTypeName = "";
		driver.start(AppDriver.launcher());
		driver.until(() -> driver.current() instanceof MovieListActivity);
		return (MovieListActivity) driver.settle();
	}

	Activity current() {
		return driver.current();
	}

	View view(int id) {
		return driver.current().findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** The texts under a view, sorted, for comparing sets of names. */
	static List<String> sorted(View view) {
		// Sorts a copy, so the list that texts() returns is never reordered.
		List<String> texts = new ArrayList<String>(AppDriver.texts(view));
		Collections.sort(texts);
		return texts;
	}

	static List<String> sorted(String... names) {
		// List.of gives an immutable list that sort would reject, and it throws on a null name.
		List<String> list = new ArrayList<String>(List.of(names));
		Collections.sort(list);
		return list;
	}

	/** The movie names in the poster grid. */
	List<String> posters() {
		return sorted(view(R.id.tableMovies));
	}

	Fragment overlay() {
		return ((FragmentActivity) driver.current()).getSupportFragmentManager().findFragmentByTag("overlay");
	}

	List<String> overlayTexts() {
		return AppDriver.texts(overlay().getView());
	}

	/** Taps a view and lets the app settle. */
	void click(View view) {
		view.performClick();
		driver.settle();
	}

	void click(int id) {
		click(view(id));
	}

	/** Taps the shown text as a user would: its list row, or the view that takes the tap; then lets the app settle. */
	void tap(String text) {
		View found = find(driver.current().getWindow().getDecorView(), text);
		// A dialog has its own window outside the activity's view tree, so the latest showing
		// dialog is searched only when the activity has no match.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (found == null && dialog != null && dialog.isShowing()) {
			found = find(dialog.getWindow().getDecorView(), text);
		}
		// The failure lists every text on the screen, to show what was there instead.
		assertNotNull("no \"" + text + "\" on " + driver.current().getClass().getSimpleName() + ": " + AppDriver.texts(driver.current().getWindow().getDecorView()), found);
		tapView(found);
	}

	void tapView(View found) {
		// A clickable view met first ends the walk, so a button inside a list row takes its own
		// click rather than the row's item click.
		for (View v = found; v.getParent() instanceof View; v = (View) v.getParent()) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				driver.settle();
				return;
			}
			if (v.isClickable()) {
				break;
			}
		}
		// The nearest clickable ancestor gets the click; with none, the topmost view does.
		View target = found;
		while (!target.isClickable() && target.getParent() instanceof View) {
			target = (View) target.getParent();
		}
		click(target);
	}

	static View find(View root, String text) {
		// A hidden view hides its whole subtree; the first match in child order wins.
		if (!root.isShown()) {
			return null;
		}
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The poster cell of a movie in the grid. */
	View cell(String name) {
		View title = find(view(R.id.tableMovies), name);
		assertNotNull("no cell " + name, title);
		// The title sits directly in its cell.
		return (View) title.getParent();
	}

	/**
	 * Makes the current window visible and focused as on a device, where the window manager does
	 * so (Robolectric leaves a started activity's window app-invisible, and a drop-down shows only
	 * in a visible, focused window).
	 */
	void focusWindow(View view) {
		ViewRootImpl root = view.getRootView().getViewRootImpl();
		root.dispatchAppVisibility(true);
		root.windowFocusChanged(true);
		view.requestFocus();
		driver.settle();
	}
}
