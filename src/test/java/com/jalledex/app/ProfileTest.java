/*
 * Walks the profile screens end to end against the stub server and reads the results both from
 * views and from what StubServer recorded. The app keeps the login state in static fields of
 * SkApplication and ProfileEditTask, so setUp clears them before each test; otherwise one test's
 * profile would carry into the next. The two shadow classes let the three-step register and edit
 * form change tabs through real indicator clicks. Many checks go through dialog, which waits for
 * the app's message box, returns its text and closes it. The helpers at the end fill forms, pick
 * list rows and read the current tab.
 */
package com.jalledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.jalledex.app.feeds.ProfileParser;
import com.jalledex.app.tasks.ProfileEditTask;

import stubserver.StubServer;

/** The profile jobs: log in, select, check email, register, forgot password, edit and log out, against the stub profile server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ProfileTest.RealTabHost.class, ProfileTest.RealTabSpec.class })
public class ProfileTest {

	/** Run the framework's own TabHost (Robolectric's default shadow adds tabs that can't be clicked). */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// Empty shadow for TabSpec, paired with RealTabHost so the framework's tab specs are used as
	// well.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	private final AppDriver driver = new AppDriver();

	@Before
	public void setUp() {
		StubServer.start();
		StubServer.reset();
		// These static fields outlive any activity, so each one is reset here.
		SkApplication.profileId = 0;
		SkApplication.savedProfileId = 0;
		SkApplication.profileSessionId = "";
		SkApplication.userProfiles = null;
		SkApplication.selectedProfile = null;
		ProfileEditTask.profile = null;
	}

	@Test
	public void logInFromMyProfileListsTheAccountsProfiles() {
		driver.start(AppDriver.launcher());
		driver.until(() -> driver.current() instanceof MovieListActivity);
		// Closes any dialog left up after launch so it does not cover the More menu.
		dismissDialog();
		more("My Profile");
		Activity login = driver.until(() -> driver.current() instanceof ProfileLoginActivity);

		type(R.id.editProfileLoginPassword, "secret1");
		login.findViewById(R.id.btnProfileLoginSubmit).performClick();
		// A password with no email or card number is refused with this message.
		assertEquals("Please enter an email address or club card number", dialog());

		type(R.id.editProfileLoginEmail, "anna@example.com");
		type(R.id.editProfileLoginPassword, "wrong");
		login.findViewById(R.id.btnProfileLoginSubmit).performClick();
		assertTrue(dialog().startsWith("Sorry an error occurred while trying to login to your profile."));
		// A wrong password gives an error and leaves the account's profile list empty.
		assertEquals(0, SkApplication.userProfiles.size());

		type(R.id.editProfileLoginPassword, "secret1");
		login.findViewById(R.id.btnProfileLoginSubmit).performClick();
		Activity select = driver.until(() -> driver.current() instanceof ProfileSelectActivity);
		List<String> texts = AppDriver.texts(select.findViewById(R.id.listProfileSelect));
		// The right password opens profile select, which lists both profiles of the account, each
		// with a card number or Non-Member.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Anna Smith", "6001000000000011", "Tom Smith", "Non-Member")));
		assertEquals(2, SkApplication.userProfiles.size());
	}

	@Test
	public void selectingAProfileLogsItInAndRemembersIt() {
		logIn("anna@example.com", "secret1");
		Activity select = driver.until(() -> driver.current() instanceof ProfileSelectActivity);
		// Choosing the second profile logs it in. Its id must appear in profileId, savedProfileId
		// and the stored preferences, and a session id must be set.
		pick(select, "Tom Smith");

		Activity edit = driver.until(() -> driver.current() instanceof ProfileEditActivity);
		assertEquals("MY PROFILE", text(R.id.textMovieDetailName));
		assertEquals("Tom", text(R.id.editProfileEditName));
		assertEquals("0821234568", text(R.id.editProfileEditCell));
		assertEquals(2002, SkApplication.profileId);
		assertEquals(2002, SkApplication.savedProfileId);
		assertEquals(2002, edit.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE).getInt("profileId", 0));
		assertFalse(SkApplication.profileSessionId.isEmpty());
	}

	@Test
	public void theProfileListKeepsOneFooterOnResume() {
		logIn("anna@example.com", "secret1");
		Activity select = driver.until(() -> driver.current() instanceof ProfileSelectActivity);
		// A pause and resume must not add a second footer to the list.
		new Instrumentation().callActivityOnPause(select);
		new Instrumentation().callActivityOnResume(select);
		assertEquals(1, ((ListView) select.findViewById(R.id.listProfileSelect)).getFooterViewsCount());
	}

	@Test
	public void theEditScreenWithoutALoadedProfileLoadsItFirst() {
		editTom();
		// With the cached profile cleared, the edit screen first loads the profile and then opens
		// a new edit screen, hence the wait for an activity other than edit.
		ProfileEditTask.profile = null;
		Activity edit = driver.start(new Intent(RuntimeEnvironment.getApplication(), ProfileEditActivity.class));
		driver.until(() -> driver.current() instanceof ProfileEditActivity && driver.current() != edit);
		assertEquals("Tom", text(R.id.editProfileEditName));
	}

	@Test
	public void theDashboardLeavesTheCardFlagOffForAProfileWithoutACard() {
		editTom();
		Activity dashboard = driver.start(new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class));
		WebView page = dashboard.findViewById(R.id.webview);
		// The WebView loads nothing under Robolectric, so the test calls the client's
		// onPageFinished itself with the last loaded URL.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		assertFalse(SkApplication.hasMcNumber);
		// The default of true makes the check fail if the flag was never written.
		assertFalse(dashboard.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE).getBoolean("hasMcNumber", true));
	}

	@Test
	public void checkEmailSendsAKnownAddressToLogInAndANewOneToRegister() {
		Activity login = driver.start(new Intent(RuntimeEnvironment.getApplication(), ProfileLoginActivity.class));
		login.findViewById(R.id.textProfileLoginSignUp).performClick();
		Activity check = driver.until(() -> driver.current() instanceof ProfileCheckEmailActivity);

		type(R.id.editProfileCheckEmail, "anna@example");
		check.findViewById(R.id.btnProfileCheckEmailSubmit).performClick();
		// An address without a domain ending is refused.
		assertEquals("Please enter an email address", dialog());

		type(R.id.editProfileCheckEmail, "anna@example.com");
		check.findViewById(R.id.btnProfileCheckEmailSubmit).performClick();
		assertTrue(dialog().startsWith("The email address anna@example.com is already registered as a profile."));

		type(R.id.editProfileCheckEmail, "new@example.com");
		check.findViewById(R.id.btnProfileCheckEmailSubmit).performClick();
		// A new address opens registration with the email filled in and locked.
		Activity register = driver.until(() -> driver.current() instanceof ProfileRegisterActivity);
		EditText email = register.findViewById(R.id.editProfileEditEmail);
		assertEquals("new@example.com", email.getText().toString());
		assertFalse(email.isEnabled());
	}

	@Test
	public void registeringTakesThreeStepsAndTheNewProfileCanLogIn() {
		Activity register = startRegister("new@example.com");
		type(R.id.editProfileEditSurname, "Nkosi");
		type(R.id.editProfileEditCell, "082 555 1234");
		register.findViewById(R.id.radioProfileEditFemale).performClick();
		register.findViewById(R.id.btnProfileEditSubmit).performClick();
		// The first submit, with no first name, stops on step one with a message.
		assertEquals("Please enter a first name.", dialog());

		type(R.id.editProfileEditName, "Lindi");
		favourite(register, R.id.spinnerProfileFavouriteCinema1, "Central Classic");
		register.findViewById(R.id.btnProfileEditSubmit).performClick();
		driver.settle();
		// With step one valid, submit moves to tab 1. Each later submit moves one tab further
		// until the last one saves.
		assertEquals(1, tab(register));
		((CheckBox) option(register, R.id.scrollProfileEditCommSources, "SMS")).setChecked(false);
		register.findViewById(R.id.btnProfileEditSubmit).performClick();
		assertEquals(2, tab(register));
		((CheckBox) option(register, R.id.scrollProfileEditCommOptions, "Premieres")).setChecked(false);
		register.findViewById(R.id.btnProfileEditSubmit).performClick();
		// dialog(true) presses OK. The app then goes to login, and the dialog must no longer be
		// showing.
		assertEquals("Details saved succesfully. Check your email for login details.", dialog(true));
		driver.until(() -> driver.current() instanceof ProfileLoginActivity);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// The stub server records the new profile under 2004, so its saved fields can be checked
		// directly.
		Map<String, String> saved = StubServer.profile(2004);
		assertEquals("Lindi", saved.get("first_name"));
		assertEquals("Female", saved.get("gender"));
		assertEquals("082 555 1234", saved.get("cellphone"));
		// receive_info stays 1 because the unsubscribe box was left unticked.
		assertEquals("1", saved.get("receive_info"));
		assertEquals("{10=1}", saved.get("order"));
		// Only the year of the saved birth date is checked: 35 years before the current year.
		assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 35) + "", saved.get("birthdate").substring(0, 4));
		List<String> selected = Arrays.asList(saved.get("selected").split(","));
		// Three ids must be among the selected options, and two must be absent after the two
		// unticked boxes.
		assertTrue(selected.toString(), selected.containsAll(Arrays.asList("101", "103", "201")));
		assertFalse(selected.contains("102"));
		assertFalse(selected.contains("251"));

		// Logs in with the password the server stored for the new profile.
		logIn("new@example.com", saved.get("password"));
		driver.until(() -> driver.current() instanceof ProfileEditActivity);
		assertEquals("Lindi", text(R.id.editProfileEditName));
		assertEquals(2004, SkApplication.profileId);
	}

	@Test
	public void forgotPasswordSendsAReminderForAKnownAddressOnly() {
		Activity login = driver.start(new Intent(RuntimeEnvironment.getApplication(), ProfileLoginActivity.class));
		login.findViewById(R.id.textProfileLoginForgotPassword).performClick();
		Activity forgot = driver.until(() -> driver.current() instanceof ProfileForgotPasswordActivity);

		type(R.id.editProfileForgotPassword, "anna");
		forgot.findViewById(R.id.btnProfileForgotPasswordSubmit).performClick();
		assertEquals("Please enter an email address", dialog());

		type(R.id.editProfileForgotPassword, "nobody@example.com");
		forgot.findViewById(R.id.btnProfileForgotPasswordSubmit).performClick();
		assertEquals("Sorry the email address nobody@example.com is not valid, please check the address and try again.", dialog());
		// A rejected address must not produce a reminder on the server.
		assertEquals(null, StubServer.lastPasswordReminder());

		type(R.id.editProfileForgotPassword, "anna@example.com");
		forgot.findViewById(R.id.btnProfileForgotPasswordSubmit).performClick();
		// Success hides the email field and replaces the instruction text.
		driver.until(() -> !forgot.findViewById(R.id.editProfileForgotPassword).isShown());
		assertEquals("Thank you, your password has been emailed to: anna@example.com", text(R.id.textProfileForgotPasswordInstruction));
		assertEquals("anna@example.com", StubServer.lastPasswordReminder());
	}

	@Test
	public void editingAProfileSavesItOnTheServerAndAReloadShowsIt() {
		Activity edit = editTom();
		type(R.id.editProfileEditSurname, "");
		edit.findViewById(R.id.btnProfileEditSubmit).performClick();
		assertEquals("Please enter a surname.", dialog());
		// While step one is invalid, clicking the third tab is refused too, and the form stays on
		// tab 0.
		tabIndicator(edit, 2).performClick();
		assertEquals("Please complete the current step.", dialog());
		assertEquals(0, tab(edit));

		type(R.id.editProfileEditSurname, "Dlamini");
		// The cell number is expected on the server exactly as typed, dashes included.
		type(R.id.editProfileEditCell, "082-123-4500");
		edit.findViewById(R.id.btnProfileEditSubmit).performClick();
		assertEquals(1, tab(edit));
		((CheckBox) option(edit, R.id.scrollProfileEditCommSources, "Email")).setChecked(false);
		edit.findViewById(R.id.btnProfileEditSubmit).performClick();
		assertEquals(2, tab(edit));
		((CheckBox) option(edit, R.id.scrollProfileEditCommOptions, "Drama")).setChecked(true);
		// On the last step of an edit the button reads UPDATE; the registration test expects
		// SUBMIT there.
		assertEquals("UPDATE", text(R.id.btnProfileEditSubmit));
		edit.findViewById(R.id.btnProfileEditSubmit).performClick();
		assertEquals("Your profile has been saved.", dialog(true));

		Map<String, String> saved = StubServer.profile(2002);
		assertEquals("Dlamini", saved.get("last_name"));
		assertEquals("082-123-4500", saved.get("cellphone"));
		assertEquals("{10=1}", saved.get("order"));
		List<String> selected = Arrays.asList(saved.get("selected").split(","));
		assertFalse(selected.toString(), selected.contains("101"));
		assertTrue(selected.toString(), selected.contains("203"));

		// After the save the app returns to profile select. Picking the same profile again must
		// show the saved values in a new edit screen.
		Activity select = driver.until(() -> driver.current() instanceof ProfileSelectActivity);
		pick(select, "Tom Smith");
		Activity reloaded = driver.until(() -> driver.current() instanceof ProfileEditActivity && driver.current() != edit);
		assertEquals("Dlamini", text(R.id.editProfileEditSurname));
		assertFalse(((CheckBox) option(reloaded, R.id.scrollProfileEditCommSources, "Email")).isChecked());
		assertTrue(((CheckBox) option(reloaded, R.id.scrollProfileEditCommOptions, "Drama")).isChecked());
	}

	@Test
	public void aSurnameWithAnAmpersandIsSavedWhole() {
		Activity edit = editTom();
		type(R.id.editProfileEditSurname, "Smith & Jones");
		// Three submits walk through the three steps and save.
		edit.findViewById(R.id.btnProfileEditSubmit).performClick();
		edit.findViewById(R.id.btnProfileEditSubmit).performClick();
		edit.findViewById(R.id.btnProfileEditSubmit).performClick();
		assertEquals("Your profile has been saved.", dialog(true));
		// The surname must reach the server whole, including the ampersand and the words after it.
		assertEquals("Smith & Jones", StubServer.profile(2002).get("last_name"));
	}

	@Test
	public void loggingOutForgetsTheProfileAndSaysSo() {
		Activity edit = editTom();
		// The back button on the edit screen logs out. The asserts below check that every login
		// field it should clear is empty.
		edit.findViewById(R.id.btnProfileEditBack).performClick();
		driver.until(() -> driver.current() instanceof ProfileLoginActivity);
		assertEquals("You have been logged out.", dialog());
		assertEquals(0, SkApplication.profileId);
		assertEquals("", SkApplication.profileSessionId);
		assertEquals(0, SkApplication.userProfiles.size());
		assertEquals(null, SkApplication.selectedProfile);
		assertEquals(null, ProfileEditTask.profile);
	}

	@Test
	public void submitChecksTheDetailsAgainAndSendsTheUserBackToThem() {
		Activity register = startRegister("new@example.com");
		fillDetails(register);
		register.findViewById(R.id.btnProfileEditSubmit).performClick();
		register.findViewById(R.id.btnProfileEditSubmit).performClick();
		// After two steps, the test returns to step one and blanks the first name. Submit on step
		// three must check step one again, jump back to tab 0 and save nothing.
		tabIndicator(register, 0).performClick();
		type(R.id.editProfileEditName, "");
		tabIndicator(register, 2).performClick();
		assertEquals("SUBMIT", text(R.id.btnProfileEditSubmit));
		register.findViewById(R.id.btnProfileEditSubmit).performClick();
		assertEquals("Please enter a first name.", dialog());
		assertEquals(0, tab(register));
		assertEquals(null, StubServer.profile(2004));
	}

	@Test
	public void stepThreeKeepsItsRowsOnResumeAndLeavesUnsubscribeAlone() {
		Activity register = startRegister("new@example.com");
		// A pause and resume before the form is filled must not build step three's rows twice.
		new Instrumentation().callActivityOnPause(register);
		new Instrumentation().callActivityOnResume(register);
		fillDetails(register);
		register.findViewById(R.id.btnProfileEditSubmit).performClick();
		((CheckBox) register.findViewById(ProfileRegisterActivity.VIEW_CB_UNSUBSCRIBE)).setChecked(true);
		register.findViewById(R.id.btnProfileEditSubmit).performClick();
		ViewGroup genres = register.findViewById(R.id.scrollProfileEditCommOptions).findViewById(R.id.layoutScrollArea);
		// The row count must match a single build of the rows; a second build on resume would add
		// to it.
		assertEquals(2 + 7 + 2, genres.getChildCount());
		CheckBox drama = (CheckBox) option(register, R.id.scrollProfileEditCommOptions, "Drama");
		drama.setChecked(false);
		// Toggling a genre off and on must not undo the unsubscribe choice, which is saved as
		// receive_info 0.
		drama.setChecked(true);
		register.findViewById(R.id.btnProfileEditSubmit).performClick();
		dialog(true);
		assertEquals("0", StubServer.profile(2004).get("receive_info"));
	}

	@Test
	public void anotherProfileRegistersThePushDeviceAgain() {
		Application app = RuntimeEnvironment.getApplication();
		editTom();
		// Runs the next started service as GCMIntentService; the registration id it leaves is then
		// read back.
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		String regId = GCMRegistrar.getRegistrationId(app);
		driver.current().findViewById(R.id.btnProfileEditBack).performClick();
		// The stub server must record the registration id paired with the first profile's id.
		driver.until(() -> StubServer.pushRegistrations().contains(regId + "/2002"));

		logIn("ben@example.com", "secret2");
		driver.until(() -> driver.current() instanceof DashboardActivity);
		more("My Profile");
		driver.until(() -> driver.current() instanceof ProfileEditActivity);
		// After another account logs in and opens its profile, the same registration id must be
		// recorded again with that profile's id.
		driver.until(() -> StubServer.pushRegistrations().contains(regId + "/2003"));
	}

	// ---- helpers ----

	private void logIn(String email, String password) {
		// Starts a fresh login screen and submits it; the caller waits for whichever screen
		// follows.
		Activity login = driver.start(new Intent(RuntimeEnvironment.getApplication(), ProfileLoginActivity.class));
		type(R.id.editProfileLoginEmail, email);
		type(R.id.editProfileLoginPassword, password);
		login.findViewById(R.id.btnProfileLoginSubmit).performClick();
	}

	// Logs in to the first account and picks its second profile, returning the edit screen that
	// opens.
	private Activity editTom() {
		logIn("anna@example.com", "secret1");
		pick(driver.until(() -> driver.current() instanceof ProfileSelectActivity), "Tom Smith");
		return driver.until(() -> driver.current() instanceof ProfileEditActivity);
	}

	// Fills every field step one needs in order to pass.
	private void fillDetails(Activity register) {
		type(R.id.editProfileEditName, "Lindi");
		type(R.id.editProfileEditSurname, "Nkosi");
		type(R.id.editProfileEditCell, "0825551234");
		register.findViewById(R.id.radioProfileEditFemale).performClick();
		favourite(register, R.id.spinnerProfileFavouriteCinema1, "Central Classic");
	}

	// Goes through check email with an unregistered address to reach registration.
	private Activity startRegister(String email) {
		Activity check = driver.start(new Intent(RuntimeEnvironment.getApplication(), ProfileCheckEmailActivity.class));
		type(R.id.editProfileCheckEmail, email);
		check.findViewById(R.id.btnProfileCheckEmailSubmit).performClick();
		return driver.until(() -> driver.current() instanceof ProfileRegisterActivity);
	}

	private void pick(Activity select, String name) {
		ListView list = select.findViewById(R.id.listProfileSelect);
		// Searches only the rows currently laid out. Rows with no title view, such as the footer,
		// are passed over.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView title = row.findViewById(R.id.textProfileSelectTitle);
			if (title != null && name.equals(title.getText().toString())) {
				row.findViewById(R.id.btnProfileSelectLogin).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private void more(String item) {
		driver.current().findViewById(R.id.layoutBottomMore).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks the menu item at the index of its text; an absent item gives -1.
		shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(item));
	}

	private static void favourite(Activity a, int spinnerId, String name) {
		Spinner spinner = a.findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			// Entries are matched by the option name from ProfileParser, not by the spinner's
			// display text.
			if (name.equals(((ProfileParser.SkProfileOption) spinner.getItemAtPosition(i)).getName())) {
				spinner.setSelection(i);
				return;
			}
		}
		throw new AssertionError("no cinema " + name);
	}

	private static View option(Activity a, int scrollId, String caption) {
		ViewGroup area = a.findViewById(scrollId).findViewById(R.id.layoutScrollArea);
		for (int i = 0; i < area.getChildCount(); i++) {
			View v = area.getChildAt(i);
			// Only checkboxes are compared, so headers and other children of the scroll area are
			// passed over.
			if (v instanceof CheckBox && caption.equals(((CheckBox) v).getText().toString())) {
				return v;
			}
		}
		throw new AssertionError("no option " + caption);
	}

	private static View tabIndicator(Activity a, int index) {
		// Returns the tab's clickable indicator, so the test can change steps the way a user
		// would.
		return ((TabHost) a.findViewById(R.id.tabhostProfileRegister)).getTabWidget().getChildTabViewAt(index);
	}

	private static int tab(Activity a) {
		return ((TabHost) a.findViewById(R.id.tabhostProfileRegister)).getCurrentTab();
	}

	private void type(int id, String text) {
		((EditText) driver.current().findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) driver.current().findViewById(id)).getText().toString();
	}

	/** Waits for the app's message dialog and returns its message; closes it, with its OK button when asked. */
	private String dialog() {
		return dialog(false);
	}

	private String dialog(boolean pressOk) {
		driver.until(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is an AlertDialog too, so it is excluded; otherwise the app's busy
			// spinner would be read as the message.
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(d).getMessage().toString();
		if (pressOk) {
			// BUTTON_NEGATIVE is the button pressed as OK on these message dialogs.
			d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		} else {
			d.dismiss();
		}
		// Idles the main looper so the effects of closing the dialog land before the caller
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	private void dismissDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Does nothing when no dialog is showing.
		if (d != null && d.isShowing()) {
			d.dismiss();
		}
	}
}
