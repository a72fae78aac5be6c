/*
 * A Gallery that leaves touches to its children until a drag is sustained, then replays the saved
 * down event to its own scrolling handling so the gallery takes over.
 */
package com.galtero.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.Gallery;

public class RolloverGallery extends Gallery {
    final private String LOG_TAG = "RolloverGallery";
    private int mooveCounter = 0;
    private MotionEvent firstEvent;

    public RolloverGallery(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
    	boolean retVal = false;
    

    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
    		mooveCounter = 0;
    		firstEvent =  MotionEvent.obtain(event);
    	}
    	
    	if (event.getAction() == MotionEvent.ACTION_MOVE) {
    		mooveCounter++;

    		// The sixth move after a down is the first that hands the saved down event to
    		// Gallery.onTouchEvent.
    		if (mooveCounter > 5) {
    			return super.onTouchEvent(firstEvent);
    		}
    	}

    	if (event.getAction() == MotionEvent.ACTION_UP) {
    		if (mooveCounter > 5) {
    			retVal = super.onTouchEvent(firstEvent);
    		}
    	}
    	
        return retVal;
    }
}
