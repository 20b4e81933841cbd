/*
 * Robolectric tests for the messages inbox reached from the unread-count prompt, GCM device and
 * profile registration, notifications built from received pushes, and the About text that reports
 * registration. Before each test the StubServer is started and reset, because the tests compare
 * its recorded registration lists exactly. push(...) delivers a message intent to GCMIntentService
 * and runs it through NewsTest.runService. link(...) and page(...) read the HTML the stub serves;
 * InfoScreensTest reuses them for its dashboard and terms checks.
 */
package com.jalledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import stubserver.StubServer;

/** Messages (the inbox page and the unread count), push registration and received pushes, and About. */
@RunWith(RobolectricTestRunner.class)
public class MessagesPushTest {

	private final AppDriver driver = new AppDriver();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() {
		StubServer.start();
		// The registration assertions compare whole lists, so what earlier tests recorded must not
		// carry over.
		StubServer.reset();
	}

	@Test
	public void theUnreadCountOffersTheInboxWhoseMovieLinksOpenTheMovie() {
		// Profile 2001 is saved as logged in, and the seenMovieListActivity flag is set before
		// launch.
		app.getSharedPreferences("SkPreferences", 0).edit().putInt("profileId", 2001).putBoolean("seenMovieListActivity", true).commit();
		// Turned off so that the latest alert dialog the wait looks for is the unread-count
		// prompt.
		SkApplication.promptForLogin = false;
		driver.start(AppDriver.launcher());
		// Both conditions are needed: the list must be current and the prompt must already be up.
		driver.until(() -> driver.current() instanceof MovieListActivity && ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You have 1 new message. View them now?", shadowOf(prompt).getMessage());

		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity inbox = driver.until(() -> driver.current() instanceof MessageActivity);
		WebView page = (WebView) inbox.findViewById(R.id.webview);
		String url = shadowOf(page).getLastLoadedUrl();
		// The noCache parameter varies, so only the prefix up to it is compared.
		assertTrue(url, url.startsWith("http://admin.cinema.example/app_messages/inbox/2001/?platform=android&noCache="));

		String link = link(url, "view_movie");
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
		driver.until(() -> driver.current() instanceof MovieDetailActivity);
		// The movie id parsed from the inbox link must be the one the app stored.
		assertEquals(link, "jshandler:1:view_movie:" + SkApplication.movieId);
	}

	@Test
	public void pushRegistrationRegistersTheDeviceThenTheProfileOnTheNextScreen() {
		app.getSharedPreferences("SkPreferences", 0).edit().putInt("profileId", 2003).commit();
		driver.start(AppDriver.launcher());
		driver.until(() -> driver.current() instanceof MovieListActivity);
		// Running the service performs the device registration. The resulting id is then read back
		// from GCMRegistrar.
		NewsTest.runService(GCMIntentService.class);
		String regId = GCMRegistrar.getRegistrationId(app);
		assertEquals(Arrays.asList(regId), StubServer.deviceRegistrations());
		// At this point only the device is known to the server, not the profile.
		assertTrue(StubServer.pushRegistrations().isEmpty());

		// Moving to another screen is what registers the profile. The app does this
		// asynchronously, so the test waits for GCMRegistrar to report it.
		InfoScreensTest.more(driver, "Terms and Conditions", TermsActivity.class);
		driver.until(() -> GCMRegistrar.isRegisteredOnServer(app));
		// The stub records each profile registration as registrationId/profileId.
		assertEquals(Arrays.asList(regId + "/2003"), StubServer.pushRegistrations());
	}

	@Test
	public void eachPushNotificationOpensTheInboxAtItsOwnMessage() {
		// A saved profile is what lets a push produce a notification, as the last test shows for
		// 0.
		SkApplication.savedProfileId = 2001;
		push("301", "Welcome to the club");
		push("302", "Double points this weekend");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Two pushes with different message ids give two notifications, so the second does not
		// replace the first.
		assertEquals(2, shadowOf(notifications).size());

		// The notification is looked up by id 302, the numeric message id of the second push.
		Notification notification = shadowOf(notifications).getNotification(302);
		assertEquals("Double points this weekend", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Starting the notification's saved content intent opens the inbox. Its URL carries the
		// message id after the profile id.
		Activity inbox = driver.start(shadowOf(notification.contentIntent).getSavedIntent());
		String url = shadowOf((WebView) inbox.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://admin.cinema.example/app_messages/inbox/2001/302/?platform=android&noCache="));
	}

	@Test
	public void withoutASavedProfileAPushShowsNothing() {
		// With no saved profile (0), the push is received but no notification is posted.
		SkApplication.savedProfileId = 0;
		push("303", "A new Nouveau season");
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void aboutShowsTheVersionAndWhetherPushIsRegistered() {
		driver.start(AppDriver.launcher());
		driver.until(() -> driver.current() instanceof MovieListActivity);
		Activity about = InfoScreensTest.more(driver, "About", AboutActivity.class);
		// The About text is built when the screen starts, so before registration it reports false.
		assertEquals("Version: 1.0\nRegistered for push with GCM : false", ((TextView) about.findViewById(R.id.versionName)).getText().toString());

		NewsTest.runService(GCMIntentService.class);
		// About is started again after registration so it rebuilds the text and now reports true.
		about = driver.start(new Intent(app, AboutActivity.class));
		assertEquals("Version: 1.0\nRegistered for push with GCM : true", ((TextView) about.findViewById(R.id.versionName)).getText().toString());
	}

	/** Google's push service delivers a message to the app's GCMIntentService. */
	private void push(String messageId, String message) {
		// The RECEIVE action, addressed explicitly to GCMIntentService, with the message text and
		// id as extras, the way a push arrives.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(app, GCMIntentService.class.getName())
				.putExtra("message", message).putExtra("messageId", messageId);
		// startService under Robolectric only records the intent; NewsTest.runService is what
		// processes it.
		app.startService(intent);
		NewsTest.runService(GCMIntentService.class);
	}

	/** The first jshandler link for the method on the page the server serves at the URL. */
	static String link(String url, String method) {
		// Takes everything after the prefix up to the next double quote, so a link inside href="…"
		// is returned without its closing quote.
		Matcher m = Pattern.compile("jshandler:1:" + method + "[^\"]*").matcher(page(url));
		// null when the page has no link for that method.
		return m.find() ? m.group() : null;
	}

	static String page(String url) {
		try (InputStream in = new URL(url).openStream()) {
			// Reads the whole response body and decodes it as UTF-8.
			return new String(in.readAllBytes(), "UTF-8");
		} catch (Exception e) {
			// Any failure becomes an AssertionError, so callers fail the test without handling
			// checked exceptions.
			throw new AssertionError(e);
		}
	}
}
