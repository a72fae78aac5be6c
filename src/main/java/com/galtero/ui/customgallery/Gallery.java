package com.galtero.ui.customgallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * android.widget.Gallery that tells an {@link OnScrollStartStopListener} when its items start moving
 * (a scroll or a fling) and when they have settled again with the selected item centred.
 */
public class Gallery extends android.widget.Gallery {
	private static final String LOG_TAG = "Gallery";

	/** How long the items must stay still before the movement counts as finished, ms */
	private static final int SCROLL_SETTLE_TIMEOUT = 100;

	public interface OnScrollStartStopListener {
		public void scrollStarted();
		public void scrollFinished();
	}

	private OnScrollStartStopListener mScrollStartStopListener;
	private boolean mIsScrolling;

	public Gallery(Context context) {
		super(context);
	}

	public Gallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Gallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollStartStopListener(OnScrollStartStopListener listener) {
		mScrollStartStopListener = listener;
	}

	/**
	 * android.widget.Gallery calls this on every step of a scroll or fling
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (!mIsScrolling) {
			mIsScrolling = true;
			if (mScrollStartStopListener != null)
				mScrollStartStopListener.scrollStarted();
		}
		removeCallbacks(mScrollSettleCheck);
		postDelayed(mScrollSettleCheck, SCROLL_SETTLE_TIMEOUT);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mScrollSettleCheck);
		mIsScrolling = false;
		super.onDetachedFromWindow();
	}

	/**
	 * Scroll has finished when the items stopped moving and the selected one is centred
	 * (a finger holding the items still leaves it off centre)
	 */
	private Runnable mScrollSettleCheck = new Runnable() {
		public void run() {
			View selected = getSelectedView();
			if (selected != null && selected.getLeft() + selected.getWidth() / 2
					!= getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2) {
				postDelayed(this, SCROLL_SETTLE_TIMEOUT);
				return;
			}
			mIsScrolling = false;
			if (mScrollStartStopListener != null)
				mScrollStartStopListener.scrollFinished();
		}
	};
}
