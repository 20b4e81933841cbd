/*
 * Lists the movie club benefits as rows inflated from movie_club_item, each with a text label and
 * an icon. onCreate sets the layout and, for non-commercial builds or type 3, swaps the header
 * background. onResume empties the container and re-adds the same eight rows, so returning to the
 * screen does not duplicate them. addItem depends on mLayoutInflater, which onResume assigns
 * before the first call.
 */
package com.jalledex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MovieClubActivity extends BaseActivity {
	private final String TAG = getClass().getSimpleName();
	private static final boolean DEBUG = false;
	
	LayoutInflater mLayoutInflater;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.movie_club);
		
		if(!SkApplication.isCommercial || SkApplication.type == 3) {
			LinearLayout layoutMovieHeading = (LinearLayout)findViewById(R.id.layoutMovieHeading);
			layoutMovieHeading.setBackgroundResource(R.drawable.n_bkg_topbar1);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		mLayoutInflater = getLayoutInflater();
		((LinearLayout) findViewById(R.id.movieClubItemContainer)).removeAllViews();
		
		// The first three rows reuse icons by name, and two of them share mc_200points.
		addItem("Earn 100 points per movie", "mc_100points");
		addItem("Earn 200 Kickstart Points for registering", "mc_200points");
		addItem("Earn 200 Points EVERY THURSDAY", "mc_200points");
		addItem("Burn 1000 Points on a FREE movie ticket", "mc_1000points");
		addItem("Get a FREE movie just by joining", "mc_free");
		addItem("50% OFF a movie ticket EVERY TUESDAY!", "mc_50");
		addItem("Earn 200 BONUS POINTS just for completing the SK CLUB registration.\nSimple", "mc_kickstart");
		addItem("Earn DOUBLE POINTS EVERY THURSDAY & on featured movies & promos once registered.", "mc_double_points");
	}
	
	public void addItem(String text, String image) {
		// Inflating with a null root ignores the item root's layout attributes, so addView gives
		// it the container's default params.
		View cItem = mLayoutInflater.inflate(R.layout.movie_club_item, null);
		
		TextView clubItemText = (TextView) cItem.findViewById(R.id.clubItemText); 
		clubItemText.setText(text);
		
		ImageView clubItemImage = (ImageView) cItem.findViewById(R.id.clubItemImage);
		// The drawable is resolved by name at runtime, so renaming it raises no compile error.
		// getIdentifier returns 0 when no drawable matches.
		int id = getResources().getIdentifier("com.jalledex.app:drawable/"+image, null, null);
		clubItemImage.setImageResource(id);
        
        LinearLayout movieClubItemContainer = (LinearLayout) findViewById(R.id.movieClubItemContainer);
		movieClubItemContainer.addView(cItem);
	}
}
