/*
 * Shows four tappable items, each standing for one pair of flags (commercial or nouveau, coming
 * soon or now showing), and reports the chosen pair to the hosting activity. Each item's click
 * puts the two booleans into an Intent and calls the activity's onActivityResult by reflection
 * with request code 3 and RESULT_OK. Tapping the spacer sends RESULT_CANCELED instead. In a
 * non-commercial build the slots are swapped so the nouveau options come first, and their icons
 * are changed to match. Any exception during delivery is caught and ignored, so a failed tap does
 * nothing visible.
 */
package com.jalledex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.reflect.Method;

public class TypeFilterFragment extends Fragment {

	private static final boolean DEBUG = false;
	
	//Setup logging using the simple name of this class
    private final String TAG = this.getClass().getSimpleName();


	/**
	 * No arguments are needed; everything the view uses is read from SkApplication statics.
	 */
	public static TypeFilterFragment newInstance(){
		TypeFilterFragment newFragment = new TypeFilterFragment();
        return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View fragmentContent = inflater.inflate(R.layout.type_filter, container, false);
		
		// By default slots one and two are commercial (now showing, coming soon) and slots three
		// and four are nouveau.
		int idItemTypeCommercialNowShowing 	= R.id.itemTypeOne;
		int idItemTypeCommercialComingSoon 	= R.id.itemTypeTwo;
		int idItemTypeNouveauNowShowing 	= R.id.itemTypeThree;
		int idItemTypeNouveauComingSoon 	= R.id.itemTypeFour;
		
		// Swapping the ids here makes, e.g., itemTypeOne act as nouveau now showing; the icons are
		// swapped to match, so each picture fits the action bound to its slot below.
		if( !SkApplication.isCommercialBuild ){
			idItemTypeCommercialNowShowing = R.id.itemTypeThree;
			idItemTypeCommercialComingSoon = R.id.itemTypeFour;
			idItemTypeNouveauNowShowing = R.id.itemTypeOne;
			idItemTypeNouveauComingSoon = R.id.itemTypeTwo;
			
			//Change the images
			ImageView imageTypeOne = (ImageView) fragmentContent.findViewById(R.id.imageTypeOne);  
			ImageView imageTypeTwo = (ImageView) fragmentContent.findViewById(R.id.imageTypeTwo);  
			imageTypeOne.setImageResource(R.drawable.sk_nouveau_small);
			imageTypeTwo.setImageResource(R.drawable.sk_nouveau_small);
			
			ImageView imageTypeThree = (ImageView) fragmentContent.findViewById(R.id.imageTypeThree);  
			ImageView imageTypeFour = (ImageView) fragmentContent.findViewById(R.id.imageTypeFour);  
			imageTypeThree.setImageResource(R.drawable.sk_small);
			imageTypeFour.setImageResource(R.drawable.sk_small);
		}
		
		// The lookups use the ids after any swap, so each listener lands on the matching slot. The
		// layout must hold all four ids, or the setOnClickListener calls below throw
		// NullPointerException.
		LinearLayout itemTypeCommercialComingSoon	= (LinearLayout) fragmentContent.findViewById(idItemTypeCommercialComingSoon);
		LinearLayout itemTypeCommercialNowShowing	= (LinearLayout) fragmentContent.findViewById(idItemTypeCommercialNowShowing);
		LinearLayout itemTypeNoveauComingSoon		= (LinearLayout) fragmentContent.findViewById(idItemTypeNouveauComingSoon);
		LinearLayout itemTypeNoveauNowShowing		= (LinearLayout) fragmentContent.findViewById(idItemTypeNouveauNowShowing);
		
		//Set our listeners; each one delivers the result to the hosting activity
		itemTypeNoveauComingSoon.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				try{
					Intent sendIntent = new Intent();
					sendIntent.putExtra("com.jalledex.app.isCommercial", false);
					sendIntent.putExtra("com.jalledex.app.isComingSoon", true);
					// getMethod finds only public methods, including inherited ones.
					// Activity.onActivityResult is protected, so the call works only when the host
					// class overrides it as public; otherwise NoSuchMethodException is caught and
					// the tap is ignored. Code 3 lets the host tell this result apart from, e.g.,
					// the time filter's 2.
					Method sMethod = getActivity().getClass().getMethod("onActivityResult", Integer.TYPE, Integer.TYPE, Intent.class);
					sMethod.invoke( getActivity(), 3, Activity.RESULT_OK, sendIntent);
				}catch( Exception e ){}
			}
		});
		itemTypeNoveauNowShowing.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				try{
					Intent sendIntent = new Intent();
					sendIntent.putExtra("com.jalledex.app.isCommercial", false);
					sendIntent.putExtra("com.jalledex.app.isComingSoon", false);
					Method sMethod = getActivity().getClass().getMethod("onActivityResult", Integer.TYPE, Integer.TYPE, Intent.class);
					sMethod.invoke( getActivity(), 3, Activity.RESULT_OK, sendIntent);
				}catch( Exception e ){}
			}
		});
		itemTypeCommercialComingSoon.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				try{
					Intent sendIntent = new Intent();
					sendIntent.putExtra("com.jalledex.app.isCommercial", true);
					sendIntent.putExtra("com.jalledex.app.isComingSoon", true);
					Method sMethod = getActivity().getClass().getMethod("onActivityResult", Integer.TYPE, Integer.TYPE, Intent.class);
					sMethod.invoke( getActivity(), 3, Activity.RESULT_OK, sendIntent);
				}catch( Exception e ){}
			}
		});
		itemTypeCommercialNowShowing.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				try{					
					Intent sendIntent = new Intent();
					sendIntent.putExtra("com.jalledex.app.isCommercial", true);
					sendIntent.putExtra("com.jalledex.app.isComingSoon", false);
					Method sMethod = getActivity().getClass().getMethod("onActivityResult", Integer.TYPE, Integer.TYPE, Intent.class);
					sMethod.invoke( getActivity(), 3, Activity.RESULT_OK, sendIntent);
				}catch( Exception e ){}
			}
		});
		
		//Set a listener on our spacer for cancellation
		View viewTypeFilterSpacer = fragmentContent.findViewById( R.id.viewTypeFilterSpacer );
		// The spacer tap counts as a cancel: the result is RESULT_CANCELED with an Intent carrying
		// no extras, so the host should not read the flags from it.
		viewTypeFilterSpacer.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					Intent sendIntent = new Intent();
					Method sMethod = getActivity().getClass().getMethod("onActivityResult", Integer.TYPE, Integer.TYPE, Intent.class);
					sMethod.invoke( getActivity(), 3, Activity.RESULT_CANCELED, sendIntent);
				}catch( Exception e ){}
			}
		});
		
		//Set our colours
		if( !SkApplication.isCommercial || SkApplication.type == 3 ){
			itemTypeNoveauComingSoon.setBackgroundResource(R.drawable.n_type_filter_hover);
			itemTypeNoveauNowShowing.setBackgroundResource(R.drawable.n_type_filter_hover);
			itemTypeCommercialComingSoon.setBackgroundResource(R.drawable.n_type_filter_hover);
			itemTypeCommercialNowShowing.setBackgroundResource(R.drawable.n_type_filter_hover);
			
			ImageView imageDevider = (ImageView) fragmentContent.findViewById(R.id.imageSeatingDivider1); 
			imageDevider.setImageResource( R.drawable.n_divider_dark );
		}

		//Remove the background colour
		fragmentContent.setBackgroundColor( Color.TRANSPARENT );
		
		return fragmentContent;
	}

	/**
	 * Logs a TYPE_FILTER event with both flags as "true"/"false" and commits it at once.
	 */
	protected void submitTracking( boolean isCommercial, boolean isComingSoon ){
		//Flurry tracking
		Tracker trackEvent = new Tracker( Tracker.TYPE_FILTER );
			
		//Generate Tracking data
		trackEvent.add("isCommercial", isCommercial?"true":"false");
		trackEvent.add("isComingSoon", isComingSoon?"true":"false");

		trackEvent.commit();
	}
}
