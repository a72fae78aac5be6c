package com.galtero.ui;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Tracks scroll start/finish and notifies registered listeners.
 * 
 */
class ScrollStartFinishTracker {

	private static final boolean DEBUG = false;
	private static final String TAG = ScrollStartFinishTracker.class.getSimpleName();
	
	private static final int SCROLL_FINISH_TIMEOUT = 1000;
	private boolean mIsScrolled; 
	private ArrayList<IScrollListener> mScrollListeners;
	private ViewGroup mParentView;
	
	public ScrollStartFinishTracker(ViewGroup parent) {
		mParentView = parent;
		mScrollListeners = new ArrayList<IScrollListener>();
	}
	
	public boolean inScrolling() {
		return mIsScrolled;
	}
	
	public void detach() {
		mParentView.removeCallbacks(mScrollModeFinishEvent);
		mScrollListeners.clear();
	}
		
	public void setInScrolling(boolean yes) {
		if (yes) {
			mParentView.removeCallbacks(mScrollModeFinishEvent);
			mParentView.postDelayed(mScrollModeFinishEvent, SCROLL_FINISH_TIMEOUT);
		}
		
		if (mIsScrolled != yes) {
			mIsScrolled = yes;
	        if (mIsScrolled) {
	        	callOnScrollStartListeners();
	        } else {
	        	callOnScrollFinishListeners();
	        }
		} 
	}
	   /*
	    * Scroll mode finish event, called delayed on scrolling finish
	    */
	   private Runnable mScrollModeFinishEvent = new Runnable() {

		public void run() {
			setInScrolling(false);
		}
	} ;    

	   
	/**
	 * Add scroll start and finish listener
	 * @param l - listener implements IScrollListener interface
	 */
	public synchronized void addScrollListener(IScrollListener l) {
		if (l != null && !mScrollListeners.contains(l)) {
			mScrollListeners.add(l);
			  
			if (mIsScrolled) {
				l.onScrollStarted();
			}
		}
	}
	
    /**
     * Remove scroll start and finish listener
     * @param l - listener implements IScrollListener interface
     */
	public synchronized void removeScrollListener(IScrollListener l) {
		if (l != null && mScrollListeners.contains(l)) {
			mScrollListeners.remove(l);
		} 		 
	}
	
	/** 
	 * In case of scroll finished. Iterates through scroll events listeners. 
	 */
	private synchronized void callOnScrollFinishListeners() {
		Iterator<IScrollListener> it = mScrollListeners.iterator();
		while (it.hasNext()) {
			IScrollListener lst = it.next();
			lst.onScrollFinished();
		}
	}

    /**
     * In case of scroll started. Iterates through scroll events listeners.
     */
	private synchronized void callOnScrollStartListeners() {
		Iterator<IScrollListener> it = mScrollListeners.iterator();
		while (it.hasNext()) {
			IScrollListener lst = it.next();
			lst.onScrollStarted();
		}
	}
}
