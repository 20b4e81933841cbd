/*
 * Shows one stored booking, read back from the local bookings and booking_items tables and chosen
 * by the `bookingId` intent extra. The summary is rebuilt from the database on every `onResume`.
 * The user is sent back to the history list when the id is missing or no matching rows exist.
 * Amounts are stored in cents and formatted with two decimals, while seat and discount lines come
 * from booking_items rows filtered by item_type.
 */
package com.jalledex.app;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BookingHistoryDetailActivity extends BaseActivity {
    private final String TAG = this.getClass().getSimpleName();
    private final static boolean DEBUG =  false;
    /**
     * A value of 0 means no booking was passed; it is also the default when the extra is absent.
     */
    protected int bookingId = 0;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bookingId = getIntent().getIntExtra("bookingId", 0);
        // Navigates to the list but does not return, so the layout is still set and `onResume`
        // still runs `initSummary`.
        if (bookingId == 0) {
            showBookingHistoryList();
        }

        setContentView(R.layout.booking_history_detail);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Only the default fields are tracked here, with no booking extras.
        Tracker event = new Tracker("BookingHistoryDetail");
        event.addDefaults();
        event.commit();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Rebuilt on every resume; each resume adds a pre-draw listener that sets the padding once
        // and then removes itself.
        initSummary();
        addPaddingForOverlay();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initStyle() {
        super.initStyle();

        // Same style condition as the booking complete screen. Each divider and the instruction
        // text are null-checked, so a layout without one of them is styled without a crash.
        if (!SkApplication.isCommercial || SkApplication.type == 3){
            Button btnBookingHistoryBack = (Button) findViewById(R.id.btnBookingHistoryBack);
            SkApplication.styleButton(btnBookingHistoryBack);

            ImageView imageSeatingDivider1 = (ImageView) findViewById(R.id.imageSeatingDivider1);
            if (imageSeatingDivider1 != null) {
                imageSeatingDivider1.setImageResource(R.drawable.n_divider_dark);
            }

            ImageView imageSeatingDivider2 = (ImageView) findViewById(R.id.imageSeatingDivider2);
            if (imageSeatingDivider2 != null) {
                imageSeatingDivider2.setImageResource(R.drawable.n_divider_dark);
            }

            ImageView imageSeatingDivider3 = (ImageView) findViewById(R.id.imageSeatingDivider3);
            if (imageSeatingDivider3  != null) {
                imageSeatingDivider3.setImageResource(R.drawable.n_divider_dark);
            }

            TextView textBookingHistoryInstruction = (TextView) findViewById(R.id.textBookingHistoryInstruction);
            if (textBookingHistoryInstruction != null) {
                textBookingHistoryInstruction.setTextAppearance(this,
                        R.style.NormalGreenHeading);
            }

        }
    }

    protected void initSummary() {

        // Both queries interpolate the integer `bookingId`. The booking row holds the names and
        // amounts, and booking_items holds one row per seat or discount line.
        Cursor cursorBooking =
                SkApplication.db.rawQuery(
                        String.format(
                                "SELECT * FROM %s WHERE %s = %s",
                                "bookings",
                                "_id",
                                bookingId
                                ),
                        null);
        Cursor cursorItems =
                SkApplication.db.rawQuery(
                        String.format(
                                "SELECT * FROM %s WHERE %s = %s",
                                "booking_items",
                                "booking_id",
                                bookingId
                                ),
                        null);


        // The count checks come first and short-circuit, so `moveToFirst` runs only on non-empty
        // cursors. A booking with no item rows is treated as missing and returns the user to the
        // list.
        if (cursorBooking.getCount() == 0 || cursorItems.getCount() == 0
                || !cursorBooking.moveToFirst() || !cursorItems.moveToFirst()) {
            cursorBooking.close();
            cursorItems.close();
            showBookingHistoryList();
            return;
        }

        TextView textBookingHistoryHeading = (TextView) findViewById(R.id.textBookingHistoryHeading);
        TextView textBookingHistorySummary = (TextView) findViewById(R.id.textBookingHistorySummary);
        TextView textBookingHistorySeats = (TextView) findViewById(R.id.textBookingHistorySeats);
        TextView textBookingHistoryBookingFee = (TextView) findViewById(R.id.textBookingHistoryBookingFee);
        TextView textBookingHistoryDiscount = (TextView) findViewById(R.id.textBookingHistoryDiscount);
        TextView textBookingHistoryDiscountCards = (TextView) findViewById(R.id.textBookingHistoryDiscountCards);
        TextView textBookingHistoryTotal = (TextView) findViewById(R.id.textBookingHistoryTotal);

        // Amounts and payment type are copied into locals here because both cursors are closed
        // before the fee, discount and total lines are filled.
        int intBookingFee = cursorBooking.getInt(cursorBooking.getColumnIndex("booking_fee"));
        int intDiscount = cursorBooking.getInt(cursorBooking.getColumnIndex("discount"));
        int intTotal = cursorBooking.getInt(cursorBooking.getColumnIndex("total"));
        String paymentType = cursorBooking.getString(cursorBooking.getColumnIndex("payment_type"));

        String movieName = cursorBooking.getString(cursorBooking.getColumnIndex("movie_name"));
        
        if (movieName.equals("")) {
            movieName = "Movie Performance";
        }  
        
        // The seat count is read as text and placed in the heading as stored, e.g. "(3x) " plus
        // the movie name.
        String numSeats = cursorBooking.getString(cursorBooking.getColumnIndex("seats"));
        String heading = String.format("(%sx) %s ", numSeats, movieName);
        textBookingHistoryHeading.setText(heading);

        DecimalFormat moneyFormat = new DecimalFormat("#0.00");

        String cinemaName = cursorBooking.getString(cursorBooking.getColumnIndex("cinema_name"));
        String strDateBooked = cursorBooking.getString(cursorBooking.getColumnIndex("date"));

        // Converts stored "yyyy-MM-dd HH:mm:ss" text into a shorter day, month and time form. If
        // parsing fails, the stored text is kept; if it is null, only the cinema name is shown.
        try {
            SimpleDateFormat sdfMySQL = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
            Date dateBooked = sdfMySQL.parse(strDateBooked);

            SimpleDateFormat sdfDay = new SimpleDateFormat("dd MMM HH:mm");
            strDateBooked = sdfDay.format(dateBooked);
        }
        catch (Exception e) {

        }

        String summary = cinemaName;
        if (strDateBooked != null && !strDateBooked.equals("")) {
            summary += " on " + strDateBooked;
        }
        textBookingHistorySummary.setText(summary);

        String seats = "";
        String itemType;
        // Column indexes are looked up once and reused by both passes over the items.
        int colIndexItemType = cursorItems.getColumnIndex("item_type");
        int colIndexName = cursorItems.getColumnIndex("name");
        int colIndexTotal = cursorItems.getColumnIndex("total");
        // The first pass keeps only rows whose item_type is seat. Every branch must call
        // `moveToNext`, or the loop would never reach `isAfterLast`.
        while (!cursorItems.isAfterLast()) {
            itemType = cursorItems.getString(colIndexItemType);

            if (!itemType.equals("seat")) {
                cursorItems.moveToNext();
                continue;
            }
            String itemName = cursorItems.getString(colIndexName);
            String itemTotal =  cursorItems.getString(colIndexTotal);
            if (!seats.equals("")) {
                seats += "\n";
            }

            seats +=  String.format("%s @ %s", itemName, itemTotal);

            cursorItems.moveToNext();
        }
        textBookingHistorySeats.setText(seats);

        String discountCardsString = "";
        // Rewinds to the first item so a second pass can collect discount rows in the same way.
        cursorItems.moveToFirst();
        while (!cursorItems.isAfterLast()) {
            itemType = cursorItems.getString(colIndexItemType);

            if (!itemType.equals("discount")) {
                cursorItems.moveToNext();
                continue;
            }

            String itemName = cursorItems.getString(colIndexName);
            String itemTotal =  cursorItems.getString(colIndexTotal);

            if (!discountCardsString.equals("")) {
                discountCardsString += "\n";
            }

            discountCardsString +=  String.format("Club card %s discount %s", itemName, itemTotal);
            cursorItems.moveToNext();
        }

        textBookingHistoryDiscountCards.setText(discountCardsString);
        // Both cursors are closed only after both passes, since the second pass still reads
        // `cursorItems`.
        cursorBooking.close();
        cursorItems.close();

        // Only a positive fee or discount is shown; zero hides the line.
        if (intBookingFee > 0) {
            String bookingFee =  moneyFormat.format(intBookingFee / 100.0);

            textBookingHistoryBookingFee.setText(String.format("Booking Fee: R %s", bookingFee));

        }
        else {
            textBookingHistoryBookingFee.setVisibility(View.GONE);
        }

        if (intDiscount > 0) {
            String discount =  moneyFormat.format(intDiscount / 100.0);
            textBookingHistoryDiscount.setText(String.format("Discount: R %s", discount));

        }
        else {
            textBookingHistoryDiscount.setVisibility(View.GONE);
        }

        // A stored total of 9000 cents shows as "Total: R90.00".
        String total = moneyFormat.format(intTotal / 100.0);
        textBookingHistoryTotal.setText(String.format("Total: R%s", total));


        RadioButton radioPayment = (RadioButton)findViewById(R.id.radioBookingHistoryPaymentType);
        radioPayment.setText(paymentType);


    }

    @Override
    public void initButtons() {
        // Fills the footer, sets the fixed header title and wires the back button to the history
        // list.
        initFooterButtons();

        final TextView textMovieDetailName =
                (TextView) findViewById(R.id.textMovieDetailName);
        textMovieDetailName.setText("BOOKING HISTORY");

        Button btnBookingHistoryBack = (Button) findViewById(R.id.btnBookingHistoryBack);
        btnBookingHistoryBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showBookingHistoryList();
            }
        });
    }

    /**
     * Same padding calculation as the booking complete screen, applied to this layout's scroll
     * area. It runs from `onResume`, so a listener is added each time the screen returns.
     */
    protected void addPaddingForOverlay() {
        final LinearLayout layoutOverlay = (LinearLayout) findViewById(R.id.layoutBookingOverlay);

        ViewTreeObserver vto = layoutOverlay.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            boolean firstRun = true;

            @Override
            public boolean onPreDraw() {
                if (firstRun) {
                    // height is ready
                    firstRun = false;
                    // The listener removes itself on its first pre-draw, so the listeners added on
                    // each resume do not pile up. `firstRun` still guards the block.
                    layoutOverlay.getViewTreeObserver().removeOnPreDrawListener(this);

                    int overlayHeight = layoutOverlay.getHeight();
                    final float scale = getResources().getDisplayMetrics().density;
                    // Converts `overlayPadding` from dp to pixels, adding 0.5 before the int cast,
                    // e.g. 10 dp at density 2.0 adds 20 pixels.
                    overlayHeight += (int) (SkApplication.overlayPadding * scale + 0.5f);


                    final LinearLayout layoutScrollArea =
                            (LinearLayout) findViewById(R.id.layoutBookingHistoryScrollArea);
                    layoutScrollArea.setPadding(
                            0, layoutScrollArea.getPaddingTop(), 0, overlayHeight);

                }
                return true;
            }
        });

    }

}
