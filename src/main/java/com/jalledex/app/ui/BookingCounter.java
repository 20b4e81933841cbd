package com.jalledex.app.ui;

import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.jalledex.app.BaseActivity;
import com.jalledex.app.R;
import com.jalledex.app.Tracker;

/**
 * Counts down the time left to complete a booking, shows it in textCheckoutTimer and tells the
 * activity when it runs out.
 */
public class BookingCounter extends CountDownTimer {
	BaseActivity activity;
	TextView textCheckoutTimer;
	
	public BookingCounter(long millisInFuture, long countDownInterval, BaseActivity activity) {
		super(millisInFuture, countDownInterval);
		this.activity = activity;

		textCheckoutTimer = (TextView) activity.findViewById(R.id.textCheckoutTimer);
	}

	@Override
	public void onFinish() {
		try {
			textCheckoutTimer.setText("Booking has expired.");
			Tracker event = new Tracker("SessionExpired");
			event.addDefaults();
			event.addBookingExtras();
			event.commit();
		} catch (Exception e) {
		}
		
		// Runs even when the text update or tracking throws, so the activity always learns the
		// booking expired.
		activity.bookingExpired();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// The view is absent when the layout has no textCheckoutTimer; skip the text rather than
		// throw on every tick, and keep counting so onFinish still runs.
		if(textCheckoutTimer == null) {
			return;
		}
		// Whole seconds only; 125000 ms gives "02:05".
		textCheckoutTimer.setText(DateUtils.formatElapsedTime(millisUntilFinished/1000) + " min to complete your booking");
	}
}
