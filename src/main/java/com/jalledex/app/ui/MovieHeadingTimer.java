/*
 * Animates the movie heading strip as a back-and-forth marquee: each tick scrolls it one pixel in
 * the current direction, and the direction flips once the scroll position stops changing at either
 * edge. The timer stops itself if the layout has no such view, and finishing does nothing.
 */
package com.jalledex.app.ui;

import android.os.CountDownTimer;
import android.widget.HorizontalScrollView;

import com.jalledex.app.BaseActivity;
import com.jalledex.app.R;

public class MovieHeadingTimer extends CountDownTimer {
	BaseActivity activity;
	HorizontalScrollView scrollMovieHeading;
	
	Boolean forward = true;
	int lastX =0;
	
	public MovieHeadingTimer(long millisInFuture, long countDownInterval, BaseActivity activity) {
		super(millisInFuture, countDownInterval);
		this.activity = activity;

		scrollMovieHeading = (HorizontalScrollView) activity.findViewById(R.id.scrollMovieHeading);
	}

	@Override
	public void onFinish() {
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Cancelling here stops further ticks, since there is nothing to scroll.
		if(scrollMovieHeading == null) {
			cancel();
			return;
		}
		
		if(forward) {
			scrollMovieHeading.scrollBy(1, 0);
			// An unchanged scroll position means an edge was reached: at a maximum scroll of 200,
			// scrollBy(1, 0) leaves getScrollX() at 200, which matches lastX, so the direction
			// reverses.
			if(lastX == scrollMovieHeading.getScrollX()){
				forward = false;
			}
			else{
				lastX = scrollMovieHeading.getScrollX();
			}
		}
		else{
			scrollMovieHeading.scrollBy(-1, 0);
			if(lastX == scrollMovieHeading.getScrollX()){
				forward = true;
			}
			else{
				lastX = scrollMovieHeading.getScrollX();
			}			
		}
	
	}
}
