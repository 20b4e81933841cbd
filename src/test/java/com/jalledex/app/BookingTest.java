/*
 * Drives the booking screens end to end under Robolectric. AppDriver starts the launcher and
 * follows each activity the app opens, while StubServer answers the app's booking calls and lets
 * each test read back seats, sessions and notices. Helpers build the way in: launch waits for the
 * movie list, enter stores a cinema and performance in SkApplication, and seating or
 * unreservedSeating opens the seat screen. The seating page is driven by passing its jshandler
 * URLs to the WebViewClient. Dialogs are read and answered by message and button label, and bapi
 * acts as a second client of the same booking API.
 */
package com.jalledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.shadows.ShadowInstrumentation;

import com.jalledex.app.feeds.MovieParser;
import com.jalledex.app.feeds.dom4j.SkPerformance;
import com.jalledex.app.feeds.dom4j.SkPerformanceTime;

import stubserver.StubServer;

/** The booking jobs: seating, club cards, discounts, checkout, both payments, completion, the timer and cancelling. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

	/**
	 * URLs with this prefix are how the seating page calls into the app; page() appends the method
	 * name and its colon-separated argument.
	 */
	private static final String PAGE = "http://api.booking.example/bapi_newsite/jshandler:";
	private final AppDriver driver = new AppDriver();

	@Before
	public void startServer() {
		StubServer.start();
		StubServer.reset();
		// no booking left over from the test before (a live one would skip the feeds import)
		SkApplication.bapiSessionId = "";
		SkApplication.bapiSessionExpires = null;
		SkApplication.bookingCounter = null;
	}

	// ---- job 1: reserved seating ----

	@Test
	public void reservedSeatingSelectsSeatsOnThePageAndReservesThemOnTheServer() {
		seating();
		// Only the prefix is checked; whatever follows headings=1 in the loaded URL is not pinned
		// down.
		assertTrue(shadowOf(web()).getLastLoadedUrl().startsWith(
				"http://api.booking.example/bapi_newsite/seating.php?performance_id=" + SkApplication.performanceId + "&headings=1"));
		assertEquals("Retrieving seating layout...", dialog());
		// The page reports its fade-in and then that its seats have loaded; after both calls the
		// loading dialog must no longer show.
		page("fade_in:0");
		page("seatsHaveLoaded");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Proceeding with no seats selected is refused with a prompt.
		click(R.id.btnSeatingProceed);
		assertEquals("Please select your seats.", dialog());
		answer("OK");

		// freeSeats asks the server which seats nobody holds, so the seats added next can actually
		// be reserved.
		List<String> free = freeSeats(2);
		page("addSeat:" + free.get(0));
		page("addSeat:" + free.get(1));
		assertEquals("2 SEATS SELECTED", text(R.id.textSeatingNumberOfSeats));
		// A pair call adds both comma-separated seats, so 2 + 2 = 4, and removeSeats takes the
		// same pair off again.
		page("addSeatySeat:F3,F4");
		assertEquals("4 SEATS SELECTED", text(R.id.textSeatingNumberOfSeats));
		page("removeSeats:F3,F4");
		assertEquals("2 SEATS SELECTED", text(R.id.textSeatingNumberOfSeats));
		// a pair call with one seat fails after adding it; the next call still runs its own method
		page("addSeatySeat:F3");
		page("removeSeat:F3");
		assertEquals("2 SEATS SELECTED", text(R.id.textSeatingNumberOfSeats));

		click(R.id.btnSeatingProceed);
		// Proceeding reserves the selected seats on the server; the wait ends when the discount
		// screen opens.
		driver.until(() -> driver.current() instanceof DiscountActivity);
		String session = SkApplication.bapiSessionId;
		// The app's session must be the newest one the server created, and the server must hold
		// exactly the two chosen seats for that session.
		assertEquals(StubServer.lastSessionId(), session);
		assertEquals(session, StubServer.seatHolder(SkApplication.performanceId, free.get(0)));
		assertEquals(session, StubServer.seatHolder(SkApplication.performanceId, free.get(1)));
		assertEquals(new HashSet<String>(free), new HashSet<String>(StubServer.sessionSeats(session)));
	}

	@Test
	public void aSeatAlreadySoldIsRefusedAndZoomStartsAgainAfterAResume() {
		seating();
		page("fade_in:0");
		String sold = null;
		// Scans columns 1, 2 and onward of rows B to E until the server reports a seat as SOLD;
		// the loop ends only when it finds one.
		for (int n = 1; sold == null; n++) {
			for (String row : new String[] { "B", "C", "D", "E" }) {
				if ("SOLD".equals(StubServer.seatHolder(SkApplication.performanceId, row + n))) sold = row + n;
			}
		}
		// The page accepts the sold seat; only the reservation on proceed fails, and the session
		// must be left holding nothing.
		page("addSeat:" + sold);
		click(R.id.btnSeatingProceed);
		assertEquals("Sorry, there was a problem reserving your seats.", dialog());
		assertTrue(StubServer.sessionSeats(StubServer.lastSessionId()).isEmpty());
		answer("OK");

		// zoom in to the limit, then the screen goes off and on: the page reloads unscaled
		for (int i = 0; i < 4; i++) click(R.id.btnZoomIn);
		assertFalse(driver.current().findViewById(R.id.btnZoomIn).isEnabled());
		pauseAndResume();
		assertEquals("0 SEAT SELECTED", text(R.id.textSeatingNumberOfSeats));
		// After the resume, one zoom-in loads scale_up and enables zoom-out, which shows that the
		// page scale and the zoom buttons both started over; the seat count above also reads 0
		// after the reload.
		click(R.id.btnZoomIn);
		assertEquals("javascript:scale_up()", shadowOf(web()).getLastLoadedUrl());
		assertTrue(driver.current().findViewById(R.id.btnZoomOut).isEnabled());
	}

	@Test
	public void aReloadAfterAResumeGetsItsOwnTimeToLoad() {
		seating();
		page("fade_in:0");
		// 10 s into the first load's 15 s the screen goes off and on; the reload gets 15 s of its own
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		pauseAndResume();
		// Robolectric's WebView loads no page, so the reload's start is reported by hand, and the
		// reload's own timer starts here.
		shadowOf(web()).getWebViewClient().onPageStarted(web(), shadowOf(web()).getLastLoadedUrl(), null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("Retrieving seating layout...", message(ShadowDialog.getLatestDialog()));
		// Sixteen seconds after the reload started, which is past its 15, the failure message
		// replaces the loading dialog. At 10 seconds the loading dialog still showed, even though
		// the first load's 15 s had run out 5 s after the resume.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals("Unable to load the seating plan", message(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void whenNoSessionCanBeMadeTheReasonIsShownAndTheReservingDialogCloses() {
		seating();
		page("fade_in:0");
		page("addSeat:" + freeSeats(1).get(0));
		// With the server stopped, no session can be created. The finally block restarts the
		// server so that a failed assertion does not leave later tests without one.
		StubServer.stop();
		try {
			click(R.id.btnSeatingProceed);
			driver.until(() -> "Sorry, a problem occurred creating your session.".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			StubServer.start();
		}
		// Every dialog shown so far is checked, not only the latest, because the reserving dialog
		// need not be the last one shown.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && "Reserving seats...".equals(message(d))));
	}

	// ---- job 2: unreserved seating ----

	@Test
	public void unreservedSeatingCountsTheFreeSeatsAndReservesTheNumberChosen() {
		unreservedSeating();
		int free = 0;
		// The expected count comes from the server: the seats GA1 to GA40 that nobody holds. For
		// example, 12 held seats give "There are 28 seats".
		for (int n = 1; n <= 40; n++) if (StubServer.seatHolder(SkApplication.performanceId, "GA" + n) == null) free++;
		assertEquals("There are " + free + " seats\nof 40 seats available", text(R.id.textSeatAmountOfTotal));

		// Proceeding with zero seats is refused with a prompt.
		click(R.id.btnSeatingProceed);
		assertEquals("You have to select at least 1 seat", dialog());
		answer("Ok");

		chooseSeats(3);
		click(R.id.btnSeatingProceed);
		driver.until(() -> driver.current() instanceof DiscountActivity);
		// The server holds three seats for the app's session, and the discount screen shows the
		// count and the card label.
		assertEquals(3, StubServer.sessionSeats(SkApplication.bapiSessionId).size());
		assertTrue(texts().contains("3 SEATS SELECTED"));
		assertTrue(texts().contains("Card"));
	}

	@Test
	public void whenTheServerCannotHoldTheSeatsTheReasonIsShownAndTheBookingEnds() {
		unreservedSeating();
		chooseSeats(2);
		// other buyers take all but one of the free seats meanwhile (at most 15 each)
		for (int left = Integer.parseInt(text(R.id.textSeatAmountOfTotal).replaceAll("There are (\\d+) seats[\\s\\S]*", "$1")) - 1; left > 0; left -= 15) {
			// Pulls the new session id out of the NewBookingResult element in the raw response.
			String other = bapi("NewBooking&vendor=Box&channel=Office").replaceAll(".*<NewBookingResult>(.*)</NewBookingResult>.*", "$1");
			bapi("ReserveNumberOfSeats&sessionID=" + other + "&performanceID=" + SkApplication.performanceId + "&numberOfSeats=" + Math.min(15, left));
		}

		click(R.id.btnSeatingProceed);
		assertEquals("Sorry, there was a problem reserving your seats.", dialog());
		answer("OK");
		// A failed unreserved reservation ends the booking: the app returns to the movie list and
		// the server marks the session cancelled.
		driver.until(() -> driver.current() instanceof MovieListActivity);
		assertEquals("Cancelled Booking", StubServer.sessionState(StubServer.lastSessionId()));
	}

	// ---- job 3: club cards ----

	@Test
	public void cardsUsedForADiscountAreSavedWithTheirAliasesAndCanBeManaged() {
		toDiscount(2);
		// Two card numbers fill the first two slots on the discount screen; after Yes, both are
		// stored, and the first comes back from loyaltyGetCard named "Anna Smith".
		discountCards("6001000000000011", "6001000000000029");
		click(R.id.btnDiscountProceed);
		assertTrue(dialog().contains("would like to remember your loyalty card numbers"));
		answer("Yes");
		driver.until(() -> driver.current() instanceof CheckoutActivity);
		// The wait gives both cards time to be stored after the checkout screen appears.
		driver.until(() -> ((BaseActivity) driver.current()).loyaltyGetCardsAmount() == 2);
		assertEquals("Anna Smith", ((BaseActivity) driver.current()).loyaltyGetCard("6001000000000011").optString("name"));

		((BaseActivity) driver.current()).showLoyaltyCards();
		driver.until(() -> driver.current() instanceof ClubCardActivity);
		LinearLayout rows = (LinearLayout) driver.current().findViewById(R.id.cardsContainer);
		assertEquals(2, rows.getChildCount());
		// A pause and resume must not add the rows a second time.
		pauseAndResume();
		assertEquals(2, rows.getChildCount());
		assertEquals("6001000000000011", ((TextView) rows.getChildAt(0).findViewById(R.id.cardNumberLabel)).getText().toString());

		EditText alias = (EditText) rows.getChildAt(0).findViewById(R.id.cardNumberEdit);
		// Two characters is below the three-character minimum, so saving is blocked.
		alias.setText("A!");
		click(R.id.btnCardSave);
		assertEquals("All aliases have to be at least 3 characters long.", dialog());
		answer("Ok");
		// The alias is saved without its apostrophe, as "Annas card" in the stored JSON checked at
		// the end.
		alias.setText("Anna's card");

		rows.getChildAt(1).findViewById(R.id.cardDelete).performClick();
		assertEquals("Are you sure you want to remove 6001000000000029?", dialog());
		// Removal happens only after Delete is confirmed, and the row leaves the list at once.
		answer("Delete");
		assertEquals(1, rows.getChildCount());
		click(R.id.btnCardSave);
		driver.until(() -> driver.current() instanceof MovieListActivity);
		// Only the remaining card is stored, as JSON under loyaltyCards in SkPreferences.
		assertEquals("[{\"number\":\"6001000000000011\",\"name\":\"Annas card\"}]",
				driver.current().getSharedPreferences("SkPreferences", Context.MODE_PRIVATE).getString("loyaltyCards", ""));
	}

	@Test
	public void savedCardsAreOfferedForTheBookingUpToOnePerSeat() {
		// With two saved cards and one seat, proceeding from seating opens the card selection
		// screen before the discount screen.
		seating().loyaltySaveCard("Anna", "6001000000000011");
		((BaseActivity) driver.current()).loyaltySaveCard("Ben", "6001000000000029");
		page("fade_in:0");
		page("addSeat:" + freeSeats(1).get(0));
		click(R.id.btnSeatingProceed);
		driver.until(() -> driver.current() instanceof ClubCardSelectionActivity);
		LinearLayout rows = (LinearLayout) driver.current().findViewById(R.id.cardsContainer);
		((CheckBox) rows.getChildAt(0).findViewById(R.id.cardChecked)).setChecked(true);
		// A pause and resume must not build the rows twice.
		pauseAndResume();
		assertEquals(2, rows.getChildCount());

		((CheckBox) rows.getChildAt(1).findViewById(R.id.cardChecked)).setChecked(true);
		((CheckBox) rows.getChildAt(0).findViewById(R.id.cardChecked)).setChecked(true);
		// Ticking row 0 while row 1 is ticked would put two cards on one seat, so the limit
		// message shows and the box just ticked is unticked.
		assertEquals("You can only select 1 discount card.", dialog());
		answer("Ok");
		assertFalse(((CheckBox) rows.getChildAt(0).findViewById(R.id.cardChecked)).isChecked());
		((CheckBox) rows.getChildAt(1).findViewById(R.id.cardChecked)).setChecked(false);
		((CheckBox) rows.getChildAt(0).findViewById(R.id.cardChecked)).setChecked(true);
		// Unticking row 1 makes room again, so row 0 can be ticked; saving then carries its number
		// back to the discount screen.
		assertTrue("another card can be ticked after the limit message", ((CheckBox) rows.getChildAt(0).findViewById(R.id.cardChecked)).isChecked());
		click(R.id.btnCardSave);
		driver.until(() -> driver.current() instanceof DiscountActivity);
		assertEquals("6001000000000011", ((EditText) driver.current().findViewById(R.id.editCard)).getText().toString());
	}

	// ---- job 4: discounts ----

	@Test
	public void aClubCardDiscountIsAddedToTheBasketAndBadCardsAreRefused() {
		toDiscount(2);
		// Each of the three refused numbers gets its own message; only the number ending in 11 is
		// accepted.
		discountCards("123");
		click(R.id.btnDiscountProceed);
		assertTrue(dialog().startsWith("Card number 123 appears to be invalid"));
		answer("OK");
		discountCards("6001000000000099");
		click(R.id.btnDiscountProceed);
		assertEquals("Card 6001000000000099 is invalid.", dialog());
		answer("OK");
		discountCards("6001000000000037");
		click(R.id.btnDiscountProceed);
		assertEquals("Card 6001000000000037 is not active.", dialog());
		answer("OK");

		discountCards("6001000000000011");
		click(R.id.btnDiscountProceed);
		// The remember-cards question is declined with Cancel, and the booking still goes on to
		// checkout.
		dialog();
		answer("Cancel");
		driver.until(() -> driver.current() instanceof CheckoutActivity);
		// Two seats at R65 plus the R10 fee make R140; less the R20 card discount, that leaves
		// R120.
		assertTrue(texts().toString(), texts().containsAll(List.of("Discount: R 20.00", "Club card 6001000000000011 discount R20.00", "Total: R120.00")));
	}

	@Test
	public void whenTheServerCannotBeReachedTheDiscountScreenAsksToStartAgain() {
		toDiscount(1);
		discountCards("6001000000000011");
		// Stopping the server makes the discount step fail; the finally block restarts it for the
		// tests that follow.
		StubServer.stop();
		try {
			click(R.id.btnDiscountProceed);
			assertEquals("There was a problem with your booking, please restart the process", dialog());
		} finally {
			StubServer.start();
		}
	}

	// ---- job 5: checkout ----

	@Test
	public void checkoutShowsTheBasketConfirmsTheBookingAndAsksForAPaymentType() {
		List<String> seats = toDiscount(2);
		click(R.id.btnDiscountProceed);
		driver.until(() -> driver.current() instanceof CheckoutActivity);
		// Proceeding from the discount screen confirms the booking on the server before checkout
		// shows.
		assertEquals("Confirmed Booking", StubServer.sessionState(SkApplication.bapiSessionId));
		assertEquals("(2x) The Long Harbour ", text(R.id.textCheckoutHeading));
		assertTrue(text(R.id.textCheckoutSeats).contains("Seat " + seats.get(0) + " @ R65.00"));
		assertEquals("Booking Fee: R 10.00", text(R.id.textCheckoutBookingFee));
		// 2 x R65 + R10 fee = R140; with no discount, the discount line is hidden.
		assertEquals("Total: R140.00", text(R.id.textCheckoutTotal));
		assertEquals(View.GONE, driver.current().findViewById(R.id.textCheckoutDiscount).getVisibility());

		click(R.id.layoutCheckoutTermsAndConditions);
		assertTrue(dialog().startsWith("Tickets are valid only for the performance"));
		answer("OK");
		click(R.id.btnCheckoutProceed);
		// Proceeding without a payment type is refused; choosing MiMoney then leads to its screen.
		assertEquals("Please select a payment type", dialog());
		answer("Ok");
		((RadioButton) driver.current().findViewById(R.id.radioCheckoutMimoney)).setChecked(true);
		click(R.id.btnCheckoutProceed);
		driver.until(() -> driver.current() instanceof MiMoneyActivity);
	}

	@Test
	public void aBookingTheServerNoLongerHoldsIsNotConfirmed() {
		toDiscount(1);
		// Another client cancels the session without the app knowing, so the confirm on proceed
		// fails.
		bapi("CancelBooking&sessionID=" + SkApplication.bapiSessionId);
		click(R.id.btnDiscountProceed);
		assertEquals("Sorry, there was a problem confirming your booking", dialog());
	}

	// ---- jobs 7 and 8: credit card, booking complete (reserved seating) ----

	@Test
	public void aReservedBookingPaidByCreditCardIsCompletedStoredAndShared() {
		toCheckout(2);
		String session = SkApplication.bapiSessionId;
		((RadioButton) driver.current().findViewById(R.id.radioCheckoutCreditCard)).setChecked(true);
		click(R.id.btnCheckoutProceed);
		driver.until(() -> driver.current() instanceof CreditCardActivity);
		// The pay label repeats the checkout total of R140 for two seats.
		assertEquals("PAY\nR 140.00", text(R.id.textCreditCardTotal));
		click(R.id.btnCreditCardProceed);
		assertEquals("Please enter the Account Holder Name.", dialog());
		answer("OK");
		type(R.id.editCreditCardHolderName, "Mara Quinn");
		// This number differs from the accepted one only in its last digit and is refused.
		type(R.id.editCreditCardNumber, "4111 1111 1111 1112");
		click(R.id.btnCreditCardProceed);
		assertEquals("Invalid credit card number.", dialog());
		answer("OK");
		type(R.id.editCreditCardNumber, "4111 1111 1111 1111");
		type(R.id.editCreditCardCVV, "123");
		// A cell number for the SMS notice; the server's last notice must carry it together with
		// the payment type and the session.
		type(R.id.editCreditCardSmsCellnumber, "0821234567");
		click(R.id.btnCreditCardProceed);

		driver.until(() -> driver.current() instanceof BookingCompleteActivity);
		assertEquals("Complete Booking", StubServer.sessionState(session));
		Map<String, String> sms = StubServer.lastSmsNotice();
		assertEquals("0821234567", sms.get("to"));
		assertEquals("creditCard", sms.get("paymentType"));
		assertEquals(session, sms.get("bapiSession"));
		assertEquals("Total: R140.00", text(R.id.textBookingCompleteTotal));
		assertEquals("Credit card", text(R.id.radioBookingCompletePaymentType));
		assertEquals(View.VISIBLE, driver.current().findViewById(R.id.collectionPoint).getVisibility());
		// Answering Yes to the calendar question and pressing both share buttons start three
		// intents outside the app: an event edit and two share links. AppDriver collects these in
		// external.
		assertEquals("Do you want to add this booking to your calendar?", dialog());
		answer("Yes");
		click(R.id.btnFacebook);
		click(R.id.btnTwitter);
		driver.until(() -> driver.external.size() == 3);
		List<String> started = new ArrayList<String>();
		for (Intent intent : driver.external) started.add(intent.getAction() + " " + intent.getType() + " " + intent.getDataString());
		assertTrue(started.toString(), started.containsAll(List.of(
				Intent.ACTION_EDIT + " vnd.android.cursor.item/event null",
				Intent.ACTION_VIEW + " null http://www.facebook.com/sharer.php?u=http://www.picturehouse.example/sharer.php?mid=101&t=The Long Harbour",
				Intent.ACTION_VIEW + " null http://mobile.twitter.com/home?status=Checking+out+The Long Harbour+on+my+amazing+Android+Picture+House+App+@picturehouseapp")));

		// The stored row keeps the seat count and the total in cents (R140.00 as 14000), with the
		// session as its reference.
		Cursor booking = SkApplication.db.rawQuery("SELECT * FROM bookings WHERE reference = ?", new String[] { session });
		assertTrue(booking.moveToFirst());
		assertEquals(2, booking.getInt(booking.getColumnIndex("seats")));
		assertEquals(14000, booking.getInt(booking.getColumnIndex("total")));
		booking.close();
		// Home returns to the movie list, and the history list opened from there must show the
		// booking's reference.
		click(R.id.btnBookingCompleteHome);
		((BaseActivity) driver.until(() -> driver.current() instanceof MovieListActivity)).showBookingHistoryList();
		driver.until(() -> texts().contains("Ref: " + session));
	}

	@Test
	public void aDeclinedCardIsReportedAndTheBookingStaysOpen() {
		toCheckout(1);
		((RadioButton) driver.current().findViewById(R.id.radioCheckoutCreditCard)).setChecked(true);
		click(R.id.btnCheckoutProceed);
		driver.until(() -> driver.current() instanceof CreditCardActivity);
		type(R.id.editCreditCardHolderName, "Mara Quinn");
		// The server declines this card number; the booking stays confirmed rather than complete,
		// and no SMS notice is sent.
		type(R.id.editCreditCardNumber, "4000000000000002");
		type(R.id.editCreditCardCVV, "123");
		click(R.id.btnCreditCardProceed);
		assertTrue(dialog().startsWith("Please note that your card has been declined by the bank."));
		assertEquals("Confirmed Booking", StubServer.sessionState(SkApplication.bapiSessionId));
		assertNull(StubServer.lastSmsNotice());
	}

	@Test
	public void eachBasketScreenKeepsItsBasketWhenItIsRecreated() {
		toDiscount(1);
		// Each screen of the flow is recreated in turn and must show the same basket: one seat at
		// R65 plus the R5 fee, which is R70.
		recreate();
		assertEquals("1 SEAT SELECTED", text(R.id.textDiscountNumberOfSeats));
		click(R.id.btnDiscountProceed);
		driver.until(() -> driver.current() instanceof CheckoutActivity);
		recreate();
		assertEquals("Total: R70.00", text(R.id.textCheckoutTotal));
		((RadioButton) driver.current().findViewById(R.id.radioCheckoutCreditCard)).setChecked(true);
		click(R.id.btnCheckoutProceed);
		driver.until(() -> driver.current() instanceof CreditCardActivity);
		recreate();
		assertEquals("PAY\nR 70.00", text(R.id.textCreditCardTotal));
		// Going back from the credit card screen to checkout keeps the booking, so MiMoney can be
		// chosen instead.
		click(R.id.btnCreditCardToCheckout);
		driver.until(() -> driver.current() instanceof CheckoutActivity);
		((RadioButton) driver.current().findViewById(R.id.radioCheckoutMimoney)).setChecked(true);
		click(R.id.btnCheckoutProceed);
		driver.until(() -> driver.current() instanceof MiMoneyActivity);
		recreate();
		assertEquals("PAY\nR 70.00", text(R.id.textMiMoneyTotal));
	}

	// ---- jobs 6 and 8: MiMoney (unreserved seating) ----

	@Test
	public void anUnreservedBookingPaidByMiMoneyIsCompletedAndStored() {
		unreservedSeating();
		chooseSeats(2);
		click(R.id.btnSeatingProceed);
		driver.until(() -> driver.current() instanceof DiscountActivity);
		String session = SkApplication.bapiSessionId;
		click(R.id.btnDiscountProceed);
		driver.until(() -> driver.current() instanceof CheckoutActivity);
		// Unreserved seats have no seat name and cost R55 each here, so 2 x R55 + R10 fee = R120
		// on the pay screen.
		assertEquals("Unreserved Seat @ R55.00\nUnreserved Seat @ R55.00", text(R.id.textCheckoutSeats));
		((RadioButton) driver.current().findViewById(R.id.radioCheckoutMimoney)).setChecked(true);
		click(R.id.btnCheckoutProceed);
		driver.until(() -> driver.current() instanceof MiMoneyActivity);
		assertEquals("PAY\nR 120.00", text(R.id.textMiMoneyTotal));

		type(R.id.editMiMoneyVoucherNumber, "100000000000000002");
		// A five-digit cell number is refused with its own message.
		type(R.id.editMiMoneyCellnumber, "12345");
		click(R.id.btnMiMoneyProceed);
		assertEquals("Invalid Cell number.", dialog());
		answer("OK");
		type(R.id.editMiMoneyCellnumber, "0821234567");
		click(R.id.btnMiMoneyProceed);
		// The voucher ending in 02 lacks the credit; the one ending in 01 then pays, and the
		// server's notice records that voucher.
		assertTrue(dialog().startsWith("You do not have enough credit on your voucher."));
		answer("OK");
		type(R.id.editMiMoneyVoucherNumber, "100000000000000001");
		type(R.id.editMiMoneySmsCellnumber, "0831234567");
		click(R.id.btnMiMoneyProceed);

		driver.until(() -> driver.current() instanceof BookingCompleteActivity);
		assertEquals("Complete Booking", StubServer.sessionState(session));
		assertEquals("100000000000000001", StubServer.lastSmsNotice().get("voucher"));
		assertEquals("mimoney", text(R.id.radioBookingCompletePaymentType));
		Cursor booking = SkApplication.db.rawQuery("SELECT * FROM bookings WHERE reference = ?", new String[] { session });
		assertTrue(booking.moveToFirst());
		// The stored booking records mimoney as its payment type.
		assertEquals("mimoney", booking.getString(booking.getColumnIndex("payment_type")));
		booking.close();
	}

	// ---- job 9: booking timer and cancel ----

	@Test
	public void backAsksBeforeCancellingAndOnlyYesCancelsOnTheServer() {
		toCheckout(1);
		String session = SkApplication.bapiSessionId;
		// The countdown starts at 15 minutes, so right after reaching checkout it reads between
		// 10:00 and 14:59.
		assertTrue(text(R.id.textCheckoutTimer).matches("1[0-4]:\\d\\d min to complete your booking"));
		driver.current().onBackPressed();
		assertEquals("Are you sure you wish to cancel this booking?", dialog());
		// No keeps the booking confirmed on the server, and the timer keeps running: five seconds
		// later its text has changed.
		answer("No");
		assertEquals("Confirmed Booking", StubServer.sessionState(session));
		String before = text(R.id.textCheckoutTimer);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(before.equals(text(R.id.textCheckoutTimer)));

		driver.current().onBackPressed();
		// Yes cancels the booking on the server and frees every seat the session held.
		answer("Yes");
		assertEquals("Cancelled Booking", StubServer.sessionState(session));
		assertTrue(StubServer.sessionSeats(session).stream().allMatch(s -> StubServer.seatHolder(SkApplication.performanceId, s) == null));
	}

	@Test
	public void whenTheTimeRunsOutTheBookingExpiresAndIsCancelled() {
		toDiscount(1);
		String session = SkApplication.bapiSessionId;
		// Idling the looper for the full 15 minutes runs the timer to its end. The timer text then
		// reads expired and the expiry dialog shows; after Ok the app is back on the movie list
		// with the session cancelled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
		assertEquals("Booking has expired.", text(R.id.textCheckoutTimer));
		assertEquals("Your booking has expired.", dialog());
		answer("Ok");
		driver.until(() -> driver.current() instanceof MovieListActivity);
		assertEquals("Cancelled Booking", StubServer.sessionState(session));
	}

	// ---- the way in: the movie list, then the performance the show-times screen leaves chosen ----

	private BaseActivity launch() {
		driver.start(AppDriver.launcher());
		// Waits for the movie list, however many activities the app passes through while starting.
		return (BaseActivity) driver.until(() -> driver.current() instanceof MovieListActivity);
	}

	/** Chooses "The Long Harbour" at the cinema and its first (non-prestige) performance of that seating kind. */
	private void enter(int cinemaId, boolean reserved) {
		SkApplication.movieId = 101;
		SkApplication.movieName = "The Long Harbour";
		// Reads the cinema's uid, name and type from the app's own database.
		Cursor cinema = SkApplication.db.rawQuery("SELECT * FROM cinemas WHERE _id = ?", new String[] { String.valueOf(cinemaId) });
		cinema.moveToFirst();
		SkApplication.cinemaId = cinemaId;
		SkApplication.cinemaUid = cinema.getInt(cinema.getColumnIndex("uid"));
		SkApplication.cinemaName = cinema.getString(cinema.getColumnIndex("name"));
		SkApplication.type = cinema.getInt(cinema.getColumnIndex("type"));
		cinema.close();
		for (SkPerformance day : new MovieParser(RuntimeEnvironment.getApplication()).getPerformances(101, cinemaId)) {
			for (SkPerformanceTime time : day.getTimes()) {
				// Takes the first time whose isreserved flag matches the wanted seating kind and
				// whose prestige flag is not "1".
				if (reserved == "1".equals(time.getIsreserved()) && !"1".equals(time.getPrestige())) {
					SkApplication.performanceId = Integer.parseInt(time.getUid());
					SkApplication.performanceShowTime = time.getShowTime();
					SkApplication.performanceAltDate = day.getAltdate();
					SkApplication.performanceIsReserved = reserved;
					// The day's altdate serves both as the integer timeId and as the input to
					// getRelativeDayName.
					SkApplication.timeId = Integer.parseInt(day.getAltdate());
					SkApplication.timeName = SkApplication.getRelativeDayName(day.getAltdate());
					return;
				}
			}
		}
		// Fails the test when the movie has no such performance at that cinema.
		throw new AssertionError("no performance");
	}

	private SeatingWebActivity seating() {
		BaseActivity list = launch();
		// Cinema 10 must have a reserved performance and cinema 11 an unreserved one; otherwise
		// enter fails.
		enter(10, true);
		list.showSeatingWeb();
		SeatingWebActivity seating = (SeatingWebActivity) driver.until(() -> driver.current() instanceof SeatingWebActivity);
		// Robolectric's WebView loads no page, so the page-finished callback is sent by hand for
		// the URL the screen loaded.
		shadowOf(web()).getWebViewClient().onPageFinished(web(), shadowOf(web()).getLastLoadedUrl());
		return seating;
	}

	private void unreservedSeating() {
		BaseActivity list = launch();
		enter(11, false);
		list.showSeatingUnreserved();
		driver.until(() -> driver.current() instanceof SeatingUnreservedActivity);
	}

	private void chooseSeats(int seats) {
		((Spinner) driver.current().findViewById(R.id.spinnerAmount)).setSelection(seats);
		driver.until(() -> (seats + " SEATS SELECTED").equals(text(R.id.textSeatingNumberOfSeats)));
	}

	private List<String> toDiscount(int seats) {
		seating();
		page("fade_in:0");
		List<String> free = freeSeats(seats);
		// Each free seat is added through the page; proceeding then reserves them and opens the
		// discount screen.
		for (String seat : free) page("addSeat:" + seat);
		click(R.id.btnSeatingProceed);
		driver.until(() -> driver.current() instanceof DiscountActivity);
		return free;
	}

	private void toCheckout(int seats) {
		toDiscount(seats);
		click(R.id.btnDiscountProceed);
		driver.until(() -> driver.current() instanceof CheckoutActivity);
	}

	private List<String> freeSeats(int count) {
		List<String> free = new ArrayList<String>();
		// Scans row C from C2 upward and keeps each seat the server reports as unheld, until count
		// seats are found.
		for (int n = 2; free.size() < count; n++) {
			if (StubServer.seatHolder(SkApplication.performanceId, "C" + n) == null) free.add("C" + n);
		}
		return free;
	}

	// ---- driving the screens ----

	private WebView web() {
		return (WebView) driver.current().findViewById(R.id.webview);
	}

	/** A call the seating page makes through its jshandler: links. */
	private void page(String call) {
		// Passes the URL to the WebViewClient as a link the page follows would be, so the app's
		// own URL handling runs.
		shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), PAGE + call);
	}

	private void click(int id) {
		driver.current().findViewById(id).performClick();
	}

	private void type(int id, String text) {
		((EditText) driver.current().findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) driver.current().findViewById(id)).getText().toString();
	}

	private List<String> texts() {
		return AppDriver.texts(driver.current().getWindow().getDecorView());
	}

	private void discountCards(String... numbers) {
		LinearLayout slots = (LinearLayout) driver.current().findViewById(R.id.layoutCardSlots);
		for (int i = 0; i < numbers.length; i++) ((EditText) slots.getChildAt(i).findViewById(R.id.editCard)).setText(numbers[i]);
	}

	/** Waits for a message dialog (not a progress dialog) and gives its message. */
	private String dialog() {
		// Progress dialogs are skipped except the seating-layout one, so a test can wait for
		// either kind of message; the wait fails after AppDriver's 30 s.
		driver.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
						|| "Retrieving seating layout...".equals(message(ShadowDialog.getLatestDialog()))));
		return message(ShadowDialog.getLatestDialog());
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private void answer(String label) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Tries the three standard buttons and clicks the visible one with the given label, then
		// idles the looper so the click's work runs before the test goes on.
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
			Button button = dialog.getButton(which);
			if (button != null && button.getVisibility() == View.VISIBLE && label.equals(button.getText().toString())) {
				button.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// If no button matches, the test fails with the dialog's message, which shows which dialog
		// was open.
		throw new AssertionError("no button " + label + " on " + message(dialog));
	}

	/** The screen goes off and on. */
	private void pauseAndResume() {
		// Runs the full pause, stop, restart, start and resume sequence, then lets queued
		// main-thread work finish.
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		Activity activity = driver.current();
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnStop(activity);
		instrumentation.callActivityOnRestart(activity);
		instrumentation.callActivityOnStart(activity);
		instrumentation.callActivityOnResume(activity);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen is destroyed and made again, as on a change of configuration. */
	private void recreate() {
		// Recreates from the saved state, so the screen must rebuild itself from its bundle.
		driver.recreate();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Another client of the booking API (another buyer, or the box office). */
	private static String bapi(String query) {
		// Calls the booking API directly, without going through the app, as a second client; any
		// failure fails the test.
		try (InputStream in = new URL("http://api.booking.example/bapi_newsite/scriptapps.php?method=" + query).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
