/*
 * Shows the user's saved bookings as a list, newest first, read from the local "bookings" table.
 * Each resume runs a new query into cursorHistory and wraps it in a new MySimpleCursorAdapter. The
 * adapter and the click listener both move that one cursor: the adapter to fill each row, the
 * listener to read the tapped row's "_id" for showBookingHistoryDetail. Each replaced cursor is
 * closed on the next resume, and the last one is closed in onDestroy.
 */
package com.jalledex.app;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BookingHistoryListActivity extends BaseActivity {

    private final String TAG = this.getClass().getSimpleName();
    private static final boolean DEBUG = false;

    private ListView mList;
    private ListAdapter mAdapter;

    /**
     * Shared by the adapter (as its mCursor) and the item click listener, so both always see the
     * rows of the latest resume.
     */
    protected Cursor cursorHistory;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.booking_history_list);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Logs a "BookingHistoryList" event with the default fields each time the screen becomes
        // visible.
        Tracker event = new Tracker("BookingHistoryList");
        event.addDefaults();
        event.commit();
    }


    @Override
    public void onResume() {
        super.onResume();

        // The query runs on every resume, so a booking saved while the activity was in the
        // background shows up on return. Rows come back ordered by the "date" column, descending.
        // The cursor of the previous resume is closed first, and onDestroy closes the last one.
        if (cursorHistory != null) cursorHistory.close();
        cursorHistory = SkApplication.db.query("bookings", null, null, null, "date DESC");

        // no history yet
        if (cursorHistory.getCount() == 0) {
            // The notice is only made visible here. An empty result still gets an adapter below,
            // so the list shows no rows under the notice.
            TextView textNoHistory = (TextView) findViewById(R.id.textNoHistory);
            textNoHistory.setVisibility(View.VISIBLE);

        }

        mList = (ListView) findViewById(R.id.listBookingHistory);

        // The from array is empty, so SimpleCursorAdapter binds no columns itself; getView fills
        // every row field by hand from the cursor.
        mAdapter =
                new MySimpleCursorAdapter(
                    this,
                    R.layout.booking_history_list_item,
                    cursorHistory,
                    new String[] {},
                    new int[] {-1}
                );

        if (mList != null)  {
            mList.setAdapter(mAdapter);
        }

        /*
         * Add listener to ListView
         */
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // The position matches a cursor row because the adapter wraps this same cursor. The
            // row's "_id" is read as a string before it is handed to the detail screen.
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {

                cursorHistory.moveToPosition(position);

                String bookingId =
                    cursorHistory.getString(cursorHistory.getColumnIndex("_id"));

                showBookingHistoryDetail(bookingId);
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the cursor from the last resume; earlier ones were closed when onResume replaced
        // them.
        if (cursorHistory != null) cursorHistory.close();
    }


    public void initButtons() {

        // add footer nav buttons
        initFooterButtons();

        // Reuses the detail-screen heading view as this screen's title.
        final TextView textMovieDetailName = (TextView) findViewById(R.id.textMovieDetailName);

        textMovieDetailName.setText("BOOKING HISTORY");
    }


    @Override
    public void initStyle() {

        super.initStyle();

        // The same isCommercial/type test picks the alternate styling here, in the row highlight
        // colour and in the row backgrounds in getView.
        if (!SkApplication.isCommercial || SkApplication.type == 3) {
            ImageView imageSeatingDivider1 = (ImageView) findViewById(R.id.imageSeatingDivider1);
            imageSeatingDivider1.setImageResource(R.drawable.n_divider_dark);
        }
    }



    /**
     * Custom list adaptor to format booking history rows
     */
    public class MySimpleCursorAdapter
        extends SimpleCursorAdapter {

        /**
         * The same object as cursorHistory, so moving it here also moves the cursor that the click
         * listener reads.
         */
        Cursor mCursor;

        public MySimpleCursorAdapter(
                Context context,
                int layout,
                Cursor c,
                String[] from,
                int[] to
        ) {
            super(context, layout, c, from, to);

            mCursor = c;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row already has the item layout, so only a fresh row is inflated through
            // the superclass. Every field is then set again below for this position.
            if (convertView == null) {
                convertView = super.getView(position, convertView, parent);
            }

            final TextView textBookingHistoryListReference = (TextView) convertView.findViewById(R.id.textBookingHistoryListReference);
            final TextView textBookingHistoryListTitle = (TextView) convertView.findViewById(R.id.textBookingHistoryListTitle);
            final TextView textBookingHistoryListTime = (TextView) convertView.findViewById(R.id.textBookingHistoryListTime);

            // Must run before the column reads, since a recycled row or an earlier click may have
            // left the cursor on another row.
            mCursor.moveToPosition(position);

            String cinemaName = mCursor.getString(mCursor.getColumnIndex("cinema_name"));
            String movieName = mCursor.getString(mCursor.getColumnIndex("movie_name"));
            String numSeats = mCursor.getString(mCursor.getColumnIndex("seats"));
            String strDateBooked = mCursor.getString(mCursor.getColumnIndex("date"));
            String reference = mCursor.getString(mCursor.getColumnIndex("reference"));

            textBookingHistoryListReference.setText("Ref: " + reference);

            // format date nicely
            try {
                // The stored date text is parsed with the pattern "yyyy-MM-dd HH:mm:ss" and shown
                // as day, short month name and hours:minutes, so the year and seconds are dropped.
                SimpleDateFormat sdfMySQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dateBooked = sdfMySQL.parse(strDateBooked);

                SimpleDateFormat sdfDay = new SimpleDateFormat("dd MMM HH:mm");
                textBookingHistoryListTime.setText(sdfDay.format(dateBooked));
                textBookingHistoryListTime.setVisibility(View.VISIBLE);
            }
            // just hide time view if problem
            catch (ParseException e) {
                // INVISIBLE rather than GONE keeps the row layout the same size when a date cannot
                // be parsed.
                textBookingHistoryListTime.setVisibility(View.INVISIBLE);
            }

            String textHighlightColor;
            if (!SkApplication.isCommercial || SkApplication.type == 3) {
                // The hex colour is placed into the font tags of the title below and must have no
                // leading '#'.
                textHighlightColor = "1AA353";
            }
            else {
                textHighlightColor = "0089CF";
            }

            // Argument 1 is the colour and arguments 2 to 4 are seats, movie and cinema. For seats
            // "2", movie "M" and cinema "C" this gives "2 x M @ C", with " x " and " @ " coloured.
            String title = String.format("%2$s<font color=\"#%1$s\"> x </font>%3$s<font color=\"#%1$s\"> @ </font>%4$s", textHighlightColor, numSeats, movieName, cinemaName);
            textBookingHistoryListTitle.setText(Html.fromHtml(title));

            if (!SkApplication.isCommercial || SkApplication.type == 3) {
                // Applied on every bind while the condition holds, so recycled rows keep the
                // alternate background and text style.
                convertView.setBackgroundResource(R.drawable.n_list_item_hover);
                textBookingHistoryListTime.setTextAppearance(convertView.getContext(), R.style.NSmallHoverTextAlt);
                textBookingHistoryListReference.setTextAppearance(convertView.getContext(), R.style.NSmallHoverTextAlt);
            }

            return convertView;
        }
    }
}
