/*
 * Shows a full-screen help overlay for the movie detail screen and places each hint block using
 * pixel offsets read from the argument bundle. The share and swipe hints get only a top margin,
 * while the trailer and book hints get both left and top margins. A tap anywhere on the overlay
 * removes the fragment. If that removal throws, it falls back to SkApplication.killOverlays and
 * ignores any failure there. Callers must attach an argument bundle after newInstance, because
 * onCreateView reads it without a null check.
 */
package com.jalledex.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class IntroductionMovieDetail extends Fragment {
	private final String TAG = getClass().getSimpleName();
	
	private static final boolean DEBUG = false;
	
	BaseActivity activity;
	ViewGroup contentView = null;
	
	public static IntroductionMovieDetail newInstance() {
		IntroductionMovieDetail newFragment = new IntroductionMovieDetail();
		
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (BaseActivity)getActivity();
		
		contentView = (ViewGroup) inflater.inflate(R.layout.introduction_movie_detail, container, false);
		this.contentView.setOnClickListener(new View.OnClickListener() { 
			@Override
		    public void onClick(View v) { 
				// Dismiss the overlay on tap
				try {
					// The commit can throw, for example once the activity has saved its state, and
					// that sends control to the overlay-clearing fallback below.
					getActivity().getSupportFragmentManager().beginTransaction().remove(IntroductionMovieDetail.this).commit();
				} catch(Exception e) {
					try {
						// This is the last resort, and its exceptions are dropped so that a tap
						// can never crash the screen.
						SkApplication.killOverlays(activity);
					} catch(Exception f) {}
				}
			}
		});
		
		Bundle arguments = getArguments();
		
		// A missing key gives 0, which leaves the block with no top offset.
		int sharingTop = arguments.getInt("sharingTop", 0);
		LinearLayout layoutInstDetailShare = (LinearLayout)contentView.findViewById(R.id.layoutInstDetailShare);
		// The cast requires this block's parent in the layout to be a RelativeLayout. Calling
		// setLayoutParams again is what makes the changed margin take effect on the next layout
		// pass.
		RelativeLayout.LayoutParams lpShare = (RelativeLayout.LayoutParams)layoutInstDetailShare.getLayoutParams();
		lpShare.topMargin = sharingTop;
		layoutInstDetailShare.setLayoutParams(lpShare);
		
		int scrollTopY = arguments.getInt("scrollTopY", 0);
		LinearLayout layoutInstDetailSwipe = (LinearLayout)contentView.findViewById(R.id.layoutInstDetailSwipe);
		RelativeLayout.LayoutParams lpSwipe = (RelativeLayout.LayoutParams)layoutInstDetailSwipe.getLayoutParams();
		lpSwipe.topMargin = scrollTopY;
		layoutInstDetailSwipe.setLayoutParams(lpSwipe);
		
		// With trailerX=120 and trailerY=300, the trailer hint gets a 120 px left margin and a 300
		// px top margin inside the overlay.
		int trailerX = arguments.getInt("trailerX", 0);
		int trailerY = arguments.getInt("trailerY", 0);
		RelativeLayout layoutInstDetailTrailer = (RelativeLayout)contentView.findViewById(R.id.layoutInstDetailTrailer);
		RelativeLayout.LayoutParams lpTrailer = (RelativeLayout.LayoutParams)layoutInstDetailTrailer.getLayoutParams();
		lpTrailer.leftMargin = trailerX;
		lpTrailer.topMargin = trailerY;
		layoutInstDetailTrailer.setLayoutParams(lpTrailer);
		
		int bookX = arguments.getInt("bookX", 0);
		int bookY = arguments.getInt("bookY", 0);
		LinearLayout layoutInstDetailBook = (LinearLayout)contentView.findViewById(R.id.layoutInstDetailBook);
		RelativeLayout.LayoutParams lpBook = (RelativeLayout.LayoutParams)layoutInstDetailBook.getLayoutParams();
		lpBook.leftMargin = bookX;
		lpBook.topMargin = bookY;
		layoutInstDetailBook.setLayoutParams(lpBook);
		
		return contentView;
	}
}
