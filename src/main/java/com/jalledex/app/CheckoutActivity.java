/*
 * Checkout screen that shows the basket built by CheckoutTask and lets the user pick credit card
 * or the other payment option before going on. onCreate takes the basket from CheckoutTask's
 * static field. onResume needs a connection and then pads the scroll area for the booking overlay,
 * builds the summary and starts the booking timer; any failure expires the booking session. Basket
 * amounts are whole cents, divided by 100 for display. The static basket is cleared only when the
 * activity finishes, so an activity that is recreated can read it again.
 */
package com.jalledex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalledex.app.feeds.Bapi;
import com.jalledex.app.feeds.BapiBasket;
import com.jalledex.app.tasks.CheckoutTask;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class CheckoutActivity
    extends BookingBaseActivity {

    private final String TAG = this.getClass().getSimpleName();

    private static final boolean DEBUG = false;

    ProgressDialog progressDialog;

    Bapi bapi = null;
    BapiBasket bapiBasket = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.checkout);

        bapi = new Bapi(this);

        // The basket is handed over through a static field rather than the intent, and onDestroy
        // clears it once the screen finishes.
        bapiBasket = CheckoutTask.bapiBasket;
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Adds the booking extras to the default event fields, unlike the plain screen events.
        Tracker event = new Tracker("Checkout");
        event.addDefaults();
        event.addBookingExtras();
        event.commit();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Without a connection the summary is not built and the timer is not started; the session
        // is expired at once.
        if ( !hasConnection() ) {

            expireBookingSession("Unable to process your booking at this time.");
        }
        else {

            addPaddingForOverlay();

            // Any exception while building the summary ends the session. This includes a null
            // basket or a null movie name, which throw a NullPointerException inside initSummary.
            try {
                initSummary();
            }
            catch (Exception e) {

                expireBookingSession("Sorry, there was a problem getting your basket.");
            }

            initBookingTimer();
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // Dismissed while pausing so the dialog does not stay open over a screen that is leaving.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
         }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the shared basket only when the screen is really closing, not when it is
        // destroyed in order to be recreated.
        if (isFinishing()) CheckoutTask.bapiBasket = null;
    }


    public void initStyle() {

        super.initStyle();

        // The same condition chooses the green heading, the styled button and the dark dividers
        // for every divider shown.
        if (!SkApplication.isCommercial || SkApplication.type == 3) {

            TextView textCheckoutInstruction = (TextView) findViewById(R.id.textCheckoutInstruction);
            textCheckoutInstruction.setTextAppearance(this, R.style.NormalGreenHeading);

            Button btnCheckoutProceed = (Button) findViewById(R.id.btnCheckoutProceed);
            SkApplication.styleButton(btnCheckoutProceed);

            ImageView imageSeatingDivider1 = (ImageView) findViewById(R.id.imageSeatingDivider1);
            imageSeatingDivider1.setImageResource(R.drawable.n_divider_dark);

            ImageView imageSeatingDivider2 = (ImageView) findViewById(R.id.imageSeatingDivider2);
            imageSeatingDivider2.setImageResource(R.drawable.n_divider_dark);

            ImageView imageSeatingDivider3 = (ImageView) findViewById(R.id.imageSeatingDivider3);
            imageSeatingDivider3.setImageResource(R.drawable.n_divider_dark);
        }
    }


    protected void initSummary() {

        String seats = "";

        TextView textCheckoutHeading = (TextView) findViewById(R.id.textCheckoutHeading);
        TextView textCheckoutSummary = (TextView) findViewById(R.id.textCheckoutSummary);
        TextView textCheckoutSeats = (TextView) findViewById(R.id.textCheckoutSeats);
        TextView textCheckoutBookingFee = (TextView) findViewById(R.id.textCheckoutBookingFee);
        TextView textCheckoutDiscount = (TextView) findViewById(R.id.textCheckoutDiscount);
        TextView textCheckoutDiscountCards = (TextView) findViewById(R.id.textCheckoutDiscountCards);
        TextView textCheckoutTotal = (TextView) findViewById(R.id.textCheckoutTotal);

        String movieName = SkApplication.movieName;
        // An empty name falls back to a generic label, which is also what the "3D" check at the
        // end tests.
        if (movieName.equals("")) {
            movieName = "Movie Performance";
        }

        // For two tickets and the movie "M" the heading reads "(2x) M ".
        String heading = String.format("(%sx) %s ", bapiBasket.getNumTickets(), movieName);

        textCheckoutHeading.setText(heading);

        // The pattern "#0.00" always gives two decimals and a leading zero, so 50 cents shows as
        // "0.50".
        DecimalFormat moneyFormat = new DecimalFormat("#0.00");

        String summary = String.format("%s on %s @ %s", SkApplication.cinemaName, SkApplication.timeName, SkApplication.performanceShowTime);

        textCheckoutSummary.setText(summary);

        HashMap<String, String> seatsBooked = bapiBasket.getSeatsBooked();

        // HashMap iteration order is not defined, so seat lines may appear in any order. A newline
        // goes before every entry except the first.
        for (Map.Entry<String, String> seat : seatsBooked.entrySet()) {

            if (!seats.equals("")) {
                seats += "\n";
            }

            String seatName = seat.getKey();

            // Keys that start with "Card" are shown as "Unreserved Seat"; any other key is shown
            // as a seat name, for example "Seat A5 @ " followed by its value.
            if (seatName.matches("Card.*")) {
                seatName = "Unreserved Seat";
                seats += String.format("%s @ %s", seatName, seat.getValue());
            }
            else {
                seats += String.format("Seat %s @ %s", seatName, seat.getValue());
            }
        }

        textCheckoutSeats.setText(seats);

        // A fee of 1250 cents is shown as "Booking Fee: R 12.50". A fee of zero or less hides the
        // line completely.
        if (bapiBasket.getBookingfee() > 0) {

            String bookingFee = moneyFormat.format(bapiBasket.getBookingfee() / 100d);
            textCheckoutBookingFee.setText(String.format("Booking Fee: R %s", bookingFee));
        }
        else {
            textCheckoutBookingFee.setVisibility(View.GONE);
        }

        // As with the fee, the discount line is hidden unless the amount is greater than zero.
        if (bapiBasket.getDiscount() > 0) {

            String discount = moneyFormat.format(bapiBasket.getDiscount() / 100d);
            textCheckoutDiscount.setText(String.format("Discount: R %s", discount));
        }
        else {
            textCheckoutDiscount.setVisibility(View.GONE);
        }

        String discountCardsString = "";

        HashMap<String, String> discountCards = bapiBasket.getDiscountCards();
        for (Map.Entry<String, String> card : discountCards.entrySet()) {

            if (!discountCardsString.equals("")) {
                discountCardsString += "\n";
            }

            String cardNumber = card.getKey();
            // attempt to filter out club card number
            String[] cardDisplayNumber = cardNumber.split(" ");
            if (cardDisplayNumber.length > 1) {
                cardNumber = cardDisplayNumber[1];
            }

            try {
                discountCardsString += String.format("Club card %s discount %s", cardNumber, card.getValue());
            }
            catch (java.lang.NumberFormatException e) {
            }
        }

        textCheckoutDiscountCards.setText(discountCardsString);

        // Unlike the fee and discount, the total is always shown, even when it is zero.
        String total = moneyFormat.format(bapiBasket.getTotal() / 100d);
        textCheckoutTotal.setText(String.format("Total: R%s", total));

        // Check for 3D movie
        if (movieName.contains("3D")) {
            // The match is case-sensitive, so only a name containing capital "3D" shows the 3D
            // info panel.
            LinearLayout layout3DInfo = (LinearLayout) findViewById(R.id.layout3DInfo);
            layout3DInfo.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void initButtons() {

        super.initButtons();

        Button btnCheckoutToPerformances = (Button) findViewById(R.id.btnCheckoutToPerformances);
        btnCheckoutToPerformances.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dialog ids 1 and 2 are built by the base activity's dialog creation.
                showDialog(1);
            }
        });

        LinearLayout layoutTerms = (LinearLayout) findViewById(R.id.layoutCheckoutTermsAndConditions);
        layoutTerms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((Activity) v.getContext()).showDialog(2);
            }
        });

        Button btnCheckoutProceed = (Button) findViewById(R.id.btnCheckoutProceed);
        btnCheckoutProceed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                final RadioButton radioCheckoutCreditCard =
                    (RadioButton) findViewById(R.id.radioCheckoutCreditCard);

                final RadioButton radioCheckoutMimoney =
                    (RadioButton) findViewById(R.id.radioCheckoutMimoney);

                // The two radio buttons are checked one after the other. When neither is selected,
                // an alert is shown and no payment screen opens.
                if (radioCheckoutCreditCard.isChecked()) {
                    showCreditCard();
                }
                else if (radioCheckoutMimoney.isChecked()) {
                    showMiMoney();
                }
                else {
                    // build alert box
                    AlertDialog.Builder builder = new AlertDialog.Builder(CheckoutActivity.this);

                    builder
                        .setMessage("Please select a payment type")
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // scroll to bottom of checkout so the payment methods are visible
                                final ScrollView scrollMain = (ScrollView) findViewById(R.id.scrollMain);
                                // Scrolls to the end of the page, where the payment options are,
                                // before the alert is closed.
                                scrollMain.fullScroll(ScrollView.FOCUS_DOWN);

                                dialog.cancel();
                            }
                        });

                    // alertDialog is not declared in this class; it is inherited from a
                    // superclass.
                    alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });

        final RadioButton radioCheckoutMimoney = (RadioButton) findViewById(R.id.radioCheckoutMimoney);
        final RadioButton radioCheckoutCreditCard = (RadioButton) findViewById(R.id.radioCheckoutCreditCard);

        // The two listeners uncheck each other, so checking one payment type clears the other and
        // at most one stays selected.
        radioCheckoutMimoney.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radioCheckoutCreditCard.setChecked(false);
                }
            }
        });

        radioCheckoutCreditCard.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radioCheckoutMimoney.setChecked(false);
                }
            }
        });

        // The plain radio image is used for the commercial build except for type 3; every other
        // case gets the alternate image.
        if (SkApplication.isCommercial && SkApplication.type != 3) {
            radioCheckoutMimoney.setButtonDrawable(R.drawable.radio_button_image);
            radioCheckoutCreditCard.setButtonDrawable(R.drawable.radio_button_image);
        } else {
            radioCheckoutMimoney.setButtonDrawable(R.drawable.n_radio_button_image);
            radioCheckoutCreditCard.setButtonDrawable(R.drawable.n_radio_button_image);
        }
    }


    /**
     * Pad the bottom of the scroll area by the booking overlay's height
     * so the overlay does not cover its content
     */
    protected void addPaddingForOverlay () {

        // The overlay's height is known only after layout, so it is read in a pre-draw callback
        // rather than right away.
        final LinearLayout layoutOverlay =
            (LinearLayout) findViewById(R.id.layoutBookingOverlay);

        final ViewTreeObserver vto = layoutOverlay.getViewTreeObserver();

        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            // The listener stays registered and runs before every draw, but this flag limits the
            // padding change to the first draw.
            boolean firstRun = true;

            public boolean onPreDraw ()
            {
                if (firstRun) {
                    firstRun = false;
                    int overlayHeight = layoutOverlay.getHeight();

                    // Turns overlayPadding from dp into pixels, rounding to the nearest pixel. For
                    // example, 10 at density 2.0 gives 20.5, which is truncated to 20 pixels.
                    overlayHeight += (int) (SkApplication.overlayPadding * getResources().getDisplayMetrics().density + 0.5f);

                    final LinearLayout layoutScrollArea =
                        (LinearLayout) findViewById(R.id.layoutCheckoutScrollArea);

                    // Left and right padding are set to zero and the top padding is kept; only the
                    // bottom grows to clear the overlay.
                    layoutScrollArea.setPadding(
                        0,
                        layoutScrollArea.getPaddingTop(),
                        0,
                        overlayHeight
                    );
                }

                // Returning true lets the current draw go ahead with the new padding.
                return true;
            }
        }
    );
}}
