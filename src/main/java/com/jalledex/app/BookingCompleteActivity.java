/*
 * Shows the confirmation screen after a successful booking. It stores the basket left in
 * `BookingCompleteTask`'s static field in the local database, then fills the summary views from
 * that basket and from `SkApplication`'s static booking state. It also offers a calendar prompt
 * and links for sharing the movie. `onCreate` does the storing and the view setup, `onStart`
 * records a tracking event with the time taken to book, and `onDestroy` clears the static basket
 * so a later screen does not pick it up. Any exception while building the views ends the booking
 * session instead of leaving a partly filled screen.
 */
package com.jalledex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalledex.app.feeds.Bapi;
import com.jalledex.app.feeds.BapiBasket;
import com.jalledex.app.tasks.BookingCompleteTask;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BookingCompleteActivity extends BookingBaseActivity {
    public final String TAG = this.getClass().getSimpleName();
    private final static boolean DEBUG = false;
    /**
     * Taken from the static `BookingCompleteTask.bapiBasket` in `onCreate`, then read again by
     * `onStart` and `initSummary`.
     */
    BapiBasket bapiBasket;
    Bapi bapi = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booking_complete);
        bapi = new Bapi(this);
        // The basket arrives through a static field rather than the intent. It is written to the
        // database only when present, but the rest of `onCreate` runs either way.
        bapiBasket = BookingCompleteTask.bapiBasket;
        if (bapiBasket != null) {
            SkApplication.db.insertBooking(bapiBasket);
        }

        // Overlay padding, summary and sharing are set up inside one try. An exception from any of
        // them, such as a failed read in the printer query, ends the booking session with a
        // completion message.
        try {
            addPaddingForOverlay();
            initSummary();
            initSharing(SkApplication.movieName, Integer.toString(SkApplication.movieId));
        }catch (Exception e) {
            expireBookingSession("Booking completed.");
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Fields are added in turn and the event is committed only after the time to book and the
        // basket total are known.
        Tracker event = new Tracker("BookingComplete");
        event.addDefaults();
        event.addBookingExtras();
        event.add("paymentType", SkApplication.paymentType);

        // the session start is taken as 15 minutes before its expiry
        SkApplication.bapiSessionExpires.add(Calendar.MINUTE, -15);
        // Seconds from the assumed session start to now. For example, an expiry of 10:15 gives a
        // start of 10:00, and a booking finished at 10:07:30 gives 450.
        Date dateNow = new Date();
        int timeToBook = (int) ((dateNow.getTime() - SkApplication.bapiSessionExpires.getTimeInMillis()) / 1000);

        event.add("timeToBook", timeToBook);
        event.add("basketTotal", bapiBasket.getTotal());
        event.commit();
        // Puts back the 15 minutes taken off above. The calendar is shared static state, so
        // without this step every `onStart` would leave the session 15 minutes shorter.
        SkApplication.bapiSessionExpires.add(Calendar.MINUTE, 15);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static handoff so the next booking flow starts without this basket. If
        // `onCreate` runs again afterwards, it sees null and skips the database insert.
        BookingCompleteTask.bapiBasket = null;
    }

    @Override
    public void initStyle() {
        super.initStyle();

        // Non-commercial builds and type 3 get green headings and dark dividers. The inverse of
        // this condition in `initSummary` picks the commercial radio drawable, so the two checks
        // must change together.
        if (!SkApplication.isCommercial || SkApplication.type == 3){
            TextView textBookingCompleteNotice = (TextView) findViewById(R.id.textBookingCompleteNotice);
            TextView textBookingCompleteHeading = (TextView) findViewById(R.id.textBookingCompleteHeading);
            textBookingCompleteNotice.setTextAppearance(this, R.style.NormalGreenHeading);
            textBookingCompleteHeading.setTextAppearance(this, R.style.NormalGreenHeading);

            TextView paymentMethodText = (TextView) findViewById(R.id.paymentMethodText);
            paymentMethodText.setTextAppearance(this, R.style.NormalGreenHeading);

            Button btnCheckoutProceed = (Button) findViewById(R.id.btnCheckoutProceed);
            SkApplication.styleButton(btnCheckoutProceed);

            Button btnHome = (Button) findViewById(R.id.btnBookingCompleteHome);

            SkApplication.styleButton(btnHome);

            ImageView imageSeatingDivider1 = (ImageView) findViewById(R.id.imageSeatingDivider1);
            imageSeatingDivider1.setImageResource(R.drawable.n_divider_dark);
            ImageView imageSeatingDivider2 = (ImageView) findViewById(R.id.imageSeatingDivider2);
            imageSeatingDivider2.setImageResource(R.drawable.n_divider_dark);

        }
    }
    
    // shows the ticket collection point notice when the cinema has the printer flag set
    public void super_cool_printer_message() 
    {
	    // The numeric cinema id is concatenated into the query, and `moveToFirst` positions on the
	    // matching row before the flag column is read.
	    String query = "SELECT * FROM cinemas WHERE _id = " + SkApplication.cinemaId;
	    Cursor cinema = SkApplication.db.rawQuery(query, null);
	    cinema.moveToFirst();

        try {
            // A flag value of 1 reveals the collection point layout; any other value leaves the
            // layout's default visibility untouched.
            if (1 == cinema.getInt(cinema.getColumnIndex("super_cool_printer")))
            {
                LinearLayout layout;

                layout = (LinearLayout) findViewById(R.id.collectionPoint);
                layout.setVisibility(View.VISIBLE);

            }
        } finally {
            // Closes the cursor even when reading the row or column throws.
            cinema.close();
        }

    }
    
    
    
    protected void initSummary() {

        super_cool_printer_message();

        TextView textBookingCompleteHeading = (TextView) findViewById(R.id.textBookingCompleteHeading);
        TextView textBookingCompleteSummary = (TextView) findViewById(R.id.textBookingCompleteSummary);
        TextView textBookingCompleteSeats = (TextView) findViewById(R.id.textBookingCompleteSeats);
        TextView textBookingCompleteBookingFee = (TextView) findViewById(R.id.textBookingCompleteBookingFee);
        TextView textBookingCompleteDiscount = (TextView) findViewById(R.id.textBookingCompleteDiscount);
        TextView textBookingCompleteDiscountCards = (TextView) findViewById(R.id.textBookingCompleteDiscountCards);
        TextView textBookingCompleteTotal = (TextView) findViewById(R.id.textBookingCompleteTotal);

        String movieName = SkApplication.movieName;
        // An empty movie name falls back to a generic label so the heading never starts with an
        // empty title.
        if (movieName.equals("")) {
            movieName = "Movie Performance";
        }

        // With 2 tickets the heading reads "(2x) " followed by the movie name and a trailing
        // space.
        String heading = String.format("(%sx) %s ",
                bapiBasket.getNumTickets(), movieName);
        textBookingCompleteHeading.setText(heading);

        // The "#0.00" pattern always keeps one integer digit and two decimals, so cent amounts
        // such as 1250 and 50 show as 12.50 and 0.50.
        DecimalFormat moneyFormat = new DecimalFormat("#0.00");

        String summary = String.format("%s on %s @ %s",
                SkApplication.cinemaName,
                SkApplication.timeName,
                SkApplication.performanceShowTime);
        textBookingCompleteSummary.setText(summary);

        String seats = "";
        // Seat lines are joined with newlines in the HashMap's iteration order, which need not
        // match booking order. The value after @ is shown exactly as stored.
        HashMap<String, String> seatsBooked = bapiBasket.getSeatsBooked();
        for (Map.Entry<String, String> seat : seatsBooked.entrySet()) {
            if (!seats.equals("")) {
                seats += "\n";
            }
            String seatName = seat.getKey();
            // `matches` needs the whole key to fit the pattern, so only keys beginning with Card
            // become "Unreserved Seat" lines, and these lines drop the "Seat" prefix.
            if (seatName.matches("Card.*")) {
                seatName = "Unreserved Seat";
                seats +=  String.format("%s @ %s", seatName, seat.getValue());
            }
            else {
                seats +=  String.format("Seat %s @ %s", seatName, seat.getValue());
            }
        }
        textBookingCompleteSeats.setText(seats);

        // Fee and discount lines appear only for positive amounts; zero or negative amounts hide
        // the view entirely.
        if (bapiBasket.getBookingfee() > 0) {
            String bookingFee =  moneyFormat.format(bapiBasket.getBookingfee() / 100.0);
            textBookingCompleteBookingFee.setText(String.format("Booking Fee: R %s", bookingFee));
        }
        else {
            textBookingCompleteBookingFee.setVisibility(View.GONE);
        }

        if (bapiBasket.getDiscount() > 0) {
            String discount =  moneyFormat.format(bapiBasket.getDiscount() / 100.0);
            textBookingCompleteDiscount.setText(String.format("Discount: R %s", discount));
        }
        else {
            textBookingCompleteDiscount.setVisibility(View.GONE);
        }

        String discountCardsString = "";
        HashMap<String, String> discountCards = bapiBasket.getDiscountCards();
        for (Map.Entry<String, String> item : discountCards.entrySet()) {
            if (!discountCardsString.equals("")) {
                discountCardsString += "\n";
            }
            // The card number is the second space-separated word of the key, so a key of "Card
            // 1234" yields "1234".
            String cardNumber = item.getKey().split(" ")[1];
            try {
                discountCardsString +=  String.format("Club Card %s Discount %s", cardNumber, item.getValue());
            }
            catch  (NumberFormatException ne) {

            }
        }
        textBookingCompleteDiscountCards.setText(discountCardsString);

        // The total is always shown, even when it is zero, unlike the fee and discount lines.
        String total = moneyFormat.format(bapiBasket.getTotal() / 100.0);
        textBookingCompleteTotal.setText(String.format("Total: R%s", total));

        RadioButton radioPayment = (RadioButton)findViewById(R.id.radioBookingCompletePaymentType);
        radioPayment.setText(SkApplication.paymentType);

        // Inverse of the `initStyle` condition: commercial builds that are not type 3 get the
        // commercial radio image, and all others get the alternative one.
        if (SkApplication.isCommercial && SkApplication.type != 3){
            radioPayment.setButtonDrawable(R.drawable.radio_button_image);
        }
        else{
            radioPayment.setButtonDrawable(R.drawable.n_radio_button_image);
        }

        Button btnHome = (Button) findViewById(R.id.btnBookingCompleteHome);
        btnHome.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                showMovieList();
            }
        });



        // The dialog cannot be dismissed with back, so the user must answer Yes or No. Yes passes
        // the summary line (cinema, time and show time) to `add_to_calendar`, and both buttons
        // then close the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to add this booking to your calendar?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        add_to_calendar(summary);
                        dialog.cancel();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Pads the bottom of the scroll area by the overlay's height plus
     * `SkApplication.overlayPadding` converted from dp to pixels, so content can scroll clear of
     * the overlay. The height is only known after layout, hence the pre-draw listener.
     */
    protected void addPaddingForOverlay() {
        final LinearLayout layoutOverlay = (LinearLayout) findViewById(R.id.layoutBookingOverlay);

        ViewTreeObserver vto = layoutOverlay.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            boolean firstRun = true;

            @Override
            public boolean onPreDraw() {
                // The listener stays registered, so `firstRun` limits the padding change to the
                // first pre-draw. Returning true lets every draw go ahead.
                if (firstRun) {
                    // height is ready

                    firstRun = false;

                    int overlayHeight = layoutOverlay.getHeight();
                    final float scale = getResources().getDisplayMetrics().density;
                    // An `overlayPadding` of 10 at density 1.5 adds 15 pixels (15.5 truncated by
                    // the cast), so a 120 pixel overlay gives a bottom padding of 135.
                    overlayHeight += (int) (SkApplication.overlayPadding * scale + 0.5f);

                    final LinearLayout layoutScrollArea =
                            (LinearLayout) findViewById(R.id.layoutBookingCompleteScrollArea);
                    layoutScrollArea.setPadding(
                            0, layoutScrollArea.getPaddingTop(), 0, overlayHeight);

                }
                return true;
            }
        });

    }

    /**
     * The movie name and id are captured as final values when the buttons are wired, so later
     * changes to `SkApplication` do not change what is shared.
     */
    public void initSharing(final String movieName, final String movieId) {
        ImageView fbImage = (ImageView) findViewById(R.id.btnFacebook);
        fbImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareFacebook(movieName, movieId);
            }
        });

        ImageView twImage = (ImageView) findViewById(R.id.btnTwitter);
        twImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareTwitter(movieName);
            }
        });
    }

    @Override
    public void shareFacebook(String movieTitle, String movieId) {
        // Builds the share address by plain concatenation and opens it with `ACTION_VIEW`, leaving
        // the choice of app to the system. The title and id are appended as given.
        Intent browserIntent =
                new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "http://www.facebook.com/sharer.php?u=" +
                                "http://www.picturehouse.example/sharer.php?mid=" +
                                movieId + "&t=" + movieTitle
                ));
        startActivity(browserIntent);
    }

    @Override
    public void shareTwitter(String movieTitle) {
        // Same approach as `shareFacebook`: the title is concatenated into a prefilled status and
        // opened with `ACTION_VIEW`.
        Intent browserIntent =
                new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "http://mobile.twitter.com/home?status=Checking+out+" +
                                movieTitle +
                                "+on+my+amazing+Android+Picture+House+App+" +
                                "@picturehouseapp"
                ));
        startActivity(browserIntent);
    }

}
