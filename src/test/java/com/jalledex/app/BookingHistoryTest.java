/*
 * Stores bookings directly in the database the way the booking flow would, then opens the history
 * list and detail screens through AppDriver and checks what they show. The SkApplication statics
 * outlive each test, so setUp clears the booking session, the saved profile and the messages flag,
 * and starts the stub server. A booking's reference is whatever bapiSessionId held when it was
 * stored, which is why the first test opens a session between its two bookings.
 */
package com.jalledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalledex.app.feeds.Bapi;
import com.jalledex.app.feeds.BapiBasket;

import stubserver.StubServer;

/** Booking history: the bookings the booking flow stored, listed by date, opened in detail; leaving for Messages cancels the open booking session. */
@RunWith(RobolectricTestRunner.class)
public class BookingHistoryTest {

	private final AppDriver driver = new AppDriver();

	@Before
	public void setUp() {
		StubServer.start();
		SkApplication.bapiSessionId = "";
		SkApplication.savedProfileId = 0;
		SkApplication.hasMessages = false;
	}

	@Test
	public void historyListsBookingsByDateOpensOneAndMessagesCancelsItsSession() {
		book(20240301, "19:30", "Central Classic", "The Long Harbour", "Credit card", 0, "F7", "F8", "F9");
		// The first booking was stored while there was no session, so its row shows an empty
		// reference; the second booking is stored under this new session.
		new Bapi(RuntimeEnvironment.getApplication()).newSession();
		String session = SkApplication.bapiSessionId;
		book(20240415, "14:00", "Parkview Nouveau", "Quiet Gardens", "mimoney", 500, "F7", "F8");

		Activity history = driver.start(new Intent(RuntimeEnvironment.getApplication(), BookingHistoryListActivity.class));
		ListView list = history.findViewById(R.id.listBookingHistory);
		// Rows run from the latest date down, so the later-dated booking is row 0.
		assertEquals(2, list.getCount());
		assertEquals(Arrays.asList("2 x Quiet Gardens @ Parkview Nouveau", "Ref: " + session, "15 Apr 14:00"), AppDriver.texts(list.getChildAt(0)));
		assertEquals(Arrays.asList("3 x The Long Harbour @ Central Classic", "Ref: ", "01 Mar 19:30"), AppDriver.texts(list.getChildAt(1)));

		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Activity detail = driver.until(() -> driver.current() instanceof BookingHistoryDetailActivity);
		assertEquals("(2x) Quiet Gardens ", text(R.id.textBookingHistoryHeading));
		assertEquals("Parkview Nouveau on 15 Apr 14:00", text(R.id.textBookingHistorySummary));
		List<String> seats = Arrays.asList(text(R.id.textBookingHistorySeats).split("\n"));
		// Seat lines are compared as a set because their order is not fixed. The total is 2 x 6500
		// + 500 = 13500 cents, shown as R135.00.
		assertTrue(seats.toString(), seats.containsAll(Arrays.asList("Seat F7 @ 65", "Seat F8 @ 65")));
		assertEquals("Booking Fee: R 5.00", text(R.id.textBookingHistoryBookingFee));
		assertEquals("Total: R135.00", text(R.id.textBookingHistoryTotal));
		assertEquals("mimoney", text(R.id.radioBookingHistoryPaymentType));

		SkApplication.hasMessages = true; // as MessageTask leaves it for a profile with messages
		detail.findViewById(R.id.layoutBottomMore).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The menu item is picked by its label, so moving it within the menu does not break the
		// test.
		shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf("Messages"));
		driver.until(() -> driver.current() instanceof MessageActivity && SkApplication.bapiSessionId.equals(""));
		assertEquals("Cancelled Booking", StubServer.sessionState(session));
	}

	@Test
	public void aRecycledRowShowsTheTimeOfItsBooking() {
		// A booking with day 0 and an empty time hides its time. Reusing that row for a dated
		// booking must show the time again.
		book(0, "", "Central Classic", "The Long Harbour", "Credit card", 0, "F7");
		book(20240415, "14:00", "Parkview Nouveau", "Quiet Gardens", "mimoney", 0, "F7");
		Activity history = driver.start(new Intent(RuntimeEnvironment.getApplication(), BookingHistoryListActivity.class));
		ListView list = history.findViewById(R.id.listBookingHistory);
		ListAdapter adapter = list.getAdapter();

		// The undated booking sorts last, at position 1, and its new row is then passed as the
		// convertView for position 0.
		View row = adapter.getView(1, null, list);
		assertEquals(View.INVISIBLE, row.findViewById(R.id.textBookingHistoryListTime).getVisibility());
		row = adapter.getView(0, row, list);
		TextView time = row.findViewById(R.id.textBookingHistoryListTime);
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals("15 Apr 14:00", time.getText().toString());
	}

	@Test
	public void aResumeClosesTheCursorItRequeries() {
		book(20240415, "14:00", "Parkview Nouveau", "Quiet Gardens", "mimoney", 0, "F7");
		BookingHistoryListActivity history = (BookingHistoryListActivity) driver.start(new Intent(RuntimeEnvironment.getApplication(), BookingHistoryListActivity.class));
		Cursor before = history.cursorHistory;
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		// A pause and resume query the list again; the earlier cursor must be closed, and the new
		// cursor must still hold the single booking.
		instrumentation.callActivityOnPause(history);
		instrumentation.callActivityOnResume(history);
		assertTrue(before.isClosed());
		assertEquals(1, ((ListView) history.findViewById(R.id.listBookingHistory)).getCount());
	}

	/** Stores a booking as the booking-complete screen does, from the selection state and basket it reads. */
	private static void book(int day, String time, String cinema, String movie, String payment, long fee, String... seats) {
		// A day of 0 and an empty time store a booking with no showing date.
		SkApplication.timeId = day;
		SkApplication.performanceShowTime = time;
		SkApplication.cinemaName = cinema;
		SkApplication.movieName = movie;
		SkApplication.paymentType = payment;
		BapiBasket basket = new BapiBasket();
		for (String seat : seats) {
			basket.addSeat(seat, "65.00");
		}
		basket.setBookingfee(fee);
		// The total is in cents: each seat adds 6500 and the fee is added once, so two seats with
		// a fee of 500 give 13500.
		basket.setTotal(seats.length * 6500 + fee);
		assertTrue(SkApplication.db.insertBooking(basket));
	}

	private String text(int id) {
		return ((TextView) driver.current().findViewById(id)).getText().toString();
	}
}
