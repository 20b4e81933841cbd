package com.jalledex.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.jalledex.app.SkApplication;

/*
 * Disables swipe if SkApplication.allowTouch = false
 * 
 * Calculates the actual size of the layout
 * - Assigns actual size to SkApplication.phoneWidth and SkApplication.phoneHeight to be used across other activities
 */
public class LinearLayoutMain extends LinearLayout {
	
    /*
     * Load actual values for screen resolution
     */
    public LinearLayoutMain(Context context) {
        super(context);
        initMeasurements();
    }

    /*
     * Load actual values for screen resolution
     */
	public LinearLayoutMain(Context context, AttributeSet attrs){
        super(context, attrs);
        initMeasurements();
    }
       
	/*
	 * Register listener to get the actual values of screen resolution
	 */
    protected void initMeasurements()
    {
        // Measured size is only known once layout has run, so it is read just before the first
        // draw.
        ViewTreeObserver vto = this.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() 
        {
        	boolean firstRun = true;
			@Override
			public boolean onPreDraw() 
            {
				// Only the first pre-draw is used; later redraws still pass through but never
				// overwrite the stored size.
				if(firstRun){
					int w= getMeasuredWidth();
					int h =getMeasuredHeight();
				
					// A zero size means layout has not produced real values yet; keep the previous
					// values instead of storing zeros.
					if(w>0&&h>0){
						SkApplication.phoneWidth=w;
						SkApplication.phoneHeight=h;
					}
					firstRun=false;
				}
				// Always let the drawing proceed
				return true;
			}              
        });
    }
    
	/*
	 * Only perform touch events if SkApplication.allowTouch is set to true
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) { 
		if(SkApplication.allowTouch){
			 return super.onInterceptTouchEvent(event);
		}
		else{
		  // Returning true claims the whole gesture, so children never see touches while
		  // allowTouch is false.
		  return true;
		}
	}
}
