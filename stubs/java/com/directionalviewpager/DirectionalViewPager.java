/*
 * Stand-in for com.directionalviewpager.DirectionalViewPager, a customised copy of the
 * DirectionalViewPager library (a ViewPager paging horizontally or vertically) that no registry serves.
 * Written from the app's callers only (MagazineActivity, PortraitPageAdapter, LandscapePageAdapter,
 * OnePageGallery): support-v4's ViewPager inflated from XML with android:orientation, plus the
 * resetItemList() and com.galtero.ui.IScrollStartFinishTracker the app added to it.
 * Vertical paging keeps ViewPager's horizontal logic: touches reach it with x and y swapped and
 * every page is moved from its horizontal slot to the matching vertical one.
 */
package com.directionalviewpager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.galtero.ui.IScrollListener;
import com.galtero.ui.IScrollStartFinishTracker;

import java.util.ArrayList;

public class DirectionalViewPager extends ViewPager implements IScrollStartFinishTracker {
	private static final String LOG_TAG = "DirectionalViewPager";
	private static final int SETTLE_STEP_MS = 16;

	private int mOrientation = LinearLayout.HORIZONTAL;
	private boolean mIsScrolling;
	private int mScrollState = SCROLL_STATE_IDLE;
	private final ArrayList<IScrollListener> mScrollListeners = new ArrayList<IScrollListener>();
	private final Matrix mSwapMatrix = new Matrix();

	public DirectionalViewPager(Context context) {
		super(context);
		init();
	}

	public DirectionalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.orientation });
		mOrientation = a.getInt(0, LinearLayout.HORIZONTAL);
		a.recycle();
		init();
	}

	private void init() {
		setOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				mScrollState = state;
				if (state == SCROLL_STATE_SETTLING)
					post(mSettleStep);
				setInScrolling(state != SCROLL_STATE_IDLE);
			}
		});
	}

	/**
	 * ViewPager moves a settling page on each draw; this keeps it moving where nothing is drawn (host tests)
	 */
	private final Runnable mSettleStep = new Runnable() {
		public void run() {
			if (mScrollState == SCROLL_STATE_SETTLING) {
				computeScroll();
				postDelayed(this, SETTLE_STEP_MS);
			}
		}
	};

	/**
	 * Drops the pages of the current adapter, before a new adapter is set
	 */
	public void resetItemList() {
		setAdapter(null);
	}

	private boolean isVertical() {
		return mOrientation == LinearLayout.VERTICAL;
	}

	// vertical paging ----------------------------------------------------------------------

	/**
	 * Moves each page from its horizontal place to the vertical one at the same distance
	 */
	private void placePagesVertically() {
		float stride = getWidth() + getPageMargin();
		if (stride <= 0)
			return;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			float d = child.getLeft() - getScrollX() - getPaddingLeft();
			child.setTranslationX(-d);
			child.setTranslationY(d * getHeight() / stride);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (isVertical())
			placePagesVertically();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (isVertical())
			placePagesVertically();
	}

	/**
	 * Gives ViewPager's horizontal logic the event with x and y swapped
	 */
	private MotionEvent swapXY(MotionEvent ev) {
		float w = getWidth();
		float h = getHeight();
		mSwapMatrix.setValues(new float[] { 0, w / h, 0, h / w, 0, 0, 0, 0, 1 });
		MotionEvent swapped = MotionEvent.obtain(ev);
		swapped.transform(mSwapMatrix);
		return swapped;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isVertical() || getWidth() == 0 || getHeight() == 0)
			return super.onInterceptTouchEvent(ev);
		MotionEvent swapped = swapXY(ev);
		boolean ret = super.onInterceptTouchEvent(swapped);
		swapped.recycle();
		return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isVertical() || getWidth() == 0 || getHeight() == 0)
			return super.onTouchEvent(ev);
		MotionEvent swapped = swapXY(ev);
		boolean ret = super.onTouchEvent(swapped);
		swapped.recycle();
		return ret;
	}

	/**
	 * The swapped coordinates do not match the pages' places: pages do not take vertical drags over
	 */
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		return !isVertical() && super.canScroll(v, checkV, dx, x, y);
	}

	// IScrollStartFinishTracker ------------------------------------------------------------

	private void setInScrolling(boolean yes) {
		if (mIsScrolling == yes)
			return;
		mIsScrolling = yes;
		ArrayList<IScrollListener> listeners;
		synchronized (mScrollListeners) {
			listeners = new ArrayList<IScrollListener>(mScrollListeners);
		}
		for (IScrollListener l : listeners) {
			if (yes)
				l.onScrollStarted();
			else
				l.onScrollFinished();
		}
	}

	@Override
	public void addScrollListener(IScrollListener listener) {
		synchronized (mScrollListeners) {
			if (listener == null || mScrollListeners.contains(listener))
				return;
			mScrollListeners.add(listener);
		}
		if (mIsScrolling)
			listener.onScrollStarted();
	}

	@Override
	public void removeScrollListener(IScrollListener listener) {
		synchronized (mScrollListeners) {
			mScrollListeners.remove(listener);
		}
	}

	@Override
	public boolean inScrolling() {
		return mIsScrolling;
	}
}
