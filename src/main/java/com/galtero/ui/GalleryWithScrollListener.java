/*
 * A Gallery that lets listeners learn when scrolling starts and finishes, by handing the work to a
 * ScrollStartFinishTracker built around this view. Each scroll change marks the tracker as
 * scrolling. Listener registration and the inScrolling query are forwarded to it. The tracker is
 * detached when the view leaves its window.
 */
package com.galtero.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class GalleryWithScrollListener extends Gallery implements IScrollStartFinishTracker
{
	private static final String TAG = "GalleryWithScrollListener";

	private ScrollStartFinishTracker mScrollStartFinishTracker;
	
	public GalleryWithScrollListener(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public GalleryWithScrollListener(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GalleryWithScrollListener(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Every constructor calls this, so the tracker exists before any override below can use it.
	 */
	private void init(Context ct)
	{
		mScrollStartFinishTracker = new ScrollStartFinishTracker(this);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		// The tracker is detached before the superclass finishes its own detach.
		mScrollStartFinishTracker.detach();
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onScrollChanged (int  l, int  t, int  oldl, int  oldt)
	{
		// Marked on every scroll change, before the superclass handles it.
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
		// Answers from the tracker rather than from Gallery state.
		return mScrollStartFinishTracker.inScrolling();
	}

}
