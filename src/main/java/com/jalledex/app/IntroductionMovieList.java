/*
 * Shows a full-screen help overlay for the movie list and lines up its hint images and blocks with
 * on-screen controls, using pixel values from the argument bundle. The filter hints are shifted by
 * replacing only their left padding. The tap-on-a-movie block gets its width set, and the root is
 * sized to SkApplication's stored screen dimensions. A tap anywhere removes the fragment, falling
 * back to SkApplication.killOverlays if removal throws. Callers must set an argument bundle, since
 * it is read without a null check.
 */
package com.jalledex.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class IntroductionMovieList extends Fragment {
	private final String TAG = getClass().getSimpleName();
	
	private static final boolean DEBUG = false;
	
	BaseActivity activity;
	ViewGroup contentView = null;
	
	public static IntroductionMovieList newInstance() {
		IntroductionMovieList newFragment = new IntroductionMovieList();
		
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (BaseActivity)getActivity();
		
		contentView = (ViewGroup) inflater.inflate(R.layout.introduction_movie_list, container, false);
		this.contentView.setOnClickListener(new View.OnClickListener() { 
			@Override
		    public void onClick(View v) { 
				// Dismiss the overlay on tap
				try {
					getActivity().getSupportFragmentManager().beginTransaction().remove(IntroductionMovieList.this).commit();
				} catch(Exception e) {
					try {
						// This runs only when the remove transaction throws, and its own failures
						// are ignored.
						SkApplication.killOverlays(activity);
					} catch(Exception f) {}
				}
			}
		});
		
		Bundle arguments = getArguments();
		
		// Only the left padding changes, so with filterCinemaX=200 the image content starts 200 px
		// from its left edge while the other paddings keep their layout values.
		int filterCinemaX = arguments.getInt("filterCinemaX", 0);
		ImageView imageIntroView3 = (ImageView)contentView.findViewById(R.id.imageIntroView3);
		imageIntroView3.setPadding(filterCinemaX, imageIntroView3.getPaddingTop(), imageIntroView3.getPaddingRight(), imageIntroView3.getPaddingBottom());
		
		int filterTimeX = arguments.getInt("filterTimeX", 0);
		ImageView imageIntroView4 = (ImageView)contentView.findViewById(R.id.imageIntroView4);
		imageIntroView4.setPadding(filterTimeX, imageIntroView4.getPaddingTop(), imageIntroView4.getPaddingRight(), imageIntroView4.getPaddingBottom());
		
		int movieCellX = arguments.getInt("movieCellX", 0);
		LinearLayout layoutInstTapOnAMovie = (LinearLayout)contentView.findViewById(R.id.layoutInstTapOnAMovie);
		RelativeLayout.LayoutParams lpTapOnAMovie = (RelativeLayout.LayoutParams)layoutInstTapOnAMovie.getLayoutParams();
		// This value sets the block's width, not a margin, so the block spans from its anchor out
		// to the movie cell position.
		lpTapOnAMovie.width = movieCellX;
		layoutInstTapOnAMovie.setLayoutParams(lpTapOnAMovie);
		
		// Stretch the overlay over the whole screen
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)contentView.getLayoutParams();
		// The FrameLayout cast holds only when onCreateView receives a FrameLayout container,
		// because inflating with that container and attachToRoot false creates the root's params
		// from it.
		lp.width = SkApplication.phoneWidth;
		lp.height = SkApplication.phoneHeight;
		contentView.setLayoutParams(lp);
		
		return contentView;
	}
}
