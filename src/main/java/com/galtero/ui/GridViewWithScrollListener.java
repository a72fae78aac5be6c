/*
 * A GridView that reports scroll start and finish to registered listeners through a
 * ScrollStartFinishTracker wrapped around this view. Each scroll change marks the tracker as
 * scrolling. Listener methods and the inScrolling query are forwarded to it. It is detached when
 * the view leaves the window.
 */
package com.galtero.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridViewWithScrollListener extends GridView implements IScrollStartFinishTracker
{
	private static final String TAG = "GridViewWithScrollListener";
	
	private ScrollStartFinishTracker mScrollStartFinishTracker;

	public GridViewWithScrollListener(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public GridViewWithScrollListener(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GridViewWithScrollListener(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Called from all three constructors, so the tracker is never null in the overrides.
	 */
	private void init()
	{
		mScrollStartFinishTracker = new ScrollStartFinishTracker(this);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		// The tracker is detached first, then the superclass detaches.
		mScrollStartFinishTracker.detach();
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onScrollChanged (int  l, int  t, int  oldl, int  oldt)
	{
		// Sets the scrolling flag on each change, before the superclass runs.
		mScrollStartFinishTracker.setInScrolling(true);
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	public void addScrollListener(IScrollListener listener)
	{
		mScrollStartFinishTracker.addScrollListener(listener);
	}
	
	@Override
	public void removeScrollListener(IScrollListener listener)
	{
		mScrollStartFinishTracker.removeScrollListener(listener);
	}
	
	@Override
	public boolean inScrolling()
	{
		return mScrollStartFinishTracker.inScrolling();
	}

}
