/*
 * Shows pages from a VHPagerAdapter as a two-axis pager. Main pages sit side by side horizontally,
 * and a main page's extra pages stack below it, where vertical position -1 marks the main page
 * itself. Drags come in as GestureDetector onScroll callbacks, which lock to one axis, clamp the
 * distance at the content edges, scroll, and then add the next page or drop pages that have gone
 * off-screen. When the finger lifts, mCompleteTouchEvent picks the child with the largest visible
 * area and starts a Scroller toward it. mScrollEvent steps that Scroller, then keeps only that
 * child and reports the new selection. Every child must have an entry in mViewToPos, because
 * layout and all bound checks look up positions there.
 */
package com.galtero.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.galtero.ui.adapter.VHPagerAdapter;
import com.galtero.ui.layer.PDFViewLayout;

import java.util.HashMap;

/**
 * Serves as its own gesture and double-tap listener, so onScroll drives all dragging while the tap
 * callbacks only clear drag state.
 */
public class VHPager extends ViewGroup implements GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener {
	private static final boolean DEBUG = true;
	private static final String TAG = "VHPager";

	/**
	 * Reports the child at index 0 as the selection, which after generateChildren is the only
	 * child; it is posted so it runs after the current call returns.
	 */
	private class OnItemSelectionEvent implements Runnable {
		@Override
		public void run() {
			if (mOnItemSelListener != null) {
				View child = getChildAt(0);
				if (child != null) {
					mOnItemSelListener.onItemSelected(VHPager.this, child,
							mSelectedPosition, child.getId());
				}
			}
		}
	}

	/**
	 * Rebuilds the children from the current selection whenever the adapter reports a change or
	 * invalidation.
	 */
	private class VHPagerObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			dataSetChanged();
		}

		@Override
		public void onInvalidated() {
			dataSetChanged();
		}
	}

	public interface OnItemClickListener {
		void onItemClick(VHPager parent, View view, int position, long id);
	}

	/**
	 * onNothingSelected is sent when a snap ends on the page that was already selected.
	 */
	public interface OnItemSelectedListener {
		void onItemSelected(VHPager parent, View view, int position, long id);

		void onNothingSelected(VHPager parent);
	}

	private static final int SCROLLSTATE_DRAGGING = 1;

	private static final int SCROLLSTATE_IDLE = 0;

	private static final int SCROLLSTATE_SETTLING = 2;

	private VHPagerAdapter mAdapter;

	/**
	 * Both specs are EXACTLY the padded size of this view, so every child fills exactly one page
	 * cell.
	 */
	private int mChildHeightMeasureSpec;

	private int mChildWidthMeasureSpec;

	/**
	 * Snap target chosen by mCompleteTouchEvent and read by mScrollEvent when the animation ends;
	 * it is null between snaps.
	 */
	private View mDstView;

	/**
	 * Created in onMeasure, so onTouchEvent needs at least one measure pass to have run.
	 */
	private GestureDetector mGestureDetector;

	/**
	 * When set, generateChildren uses the in-layout add and remove calls, which do not request
	 * another layout.
	 */
	private boolean mInLayout;

	/**
	 * Last Scroller coordinates already applied. Integer.MIN_VALUE means no frame has been applied
	 * yet.
	 */
	private int mLastX;

	private int mLastY;

	private VHPagerObserver mObserver;

	private OnItemSelectedListener mOnItemSelListener;

	private Scroller mScroller;

	/**
	 * Maps each child to its (main, vertical) page position; layout and bound checks look up every
	 * child here.
	 */
	private HashMap<View, PagerPositionPair> mViewToPos = new HashMap<View, VHPager.PagerPositionPair>();

	/**
	 * Set on the first onScroll of a drag, so the axis is chosen only once per drag until
	 * resetScrollVars clears it.
	 */
	private boolean mIsBeingDragged = false;

	private boolean mIsHorizontalScroll = false;

	private boolean mIsVerticalScroll = false;

	private int mActivePointerId = -1;

	private int mScrollState = SCROLLSTATE_IDLE;

	private int mSelectedPosition = 0;

	/**
	 * -1 selects the main page itself; 0 and up select one of its vertical pages.
	 */
	private int mSelectedVerticalPagePosition = -1;

	/**
	 * Scratch rectangles in content coordinates, reused on every scroll to avoid allocation.
	 * mVisiblePagerRect also carries the visible area from isScrolledOutOfBound into
	 * canScrollHorizontally.
	 */
	private Rect mVisiblePagerRect = new Rect();

	private Rect mChildRect = new Rect();

	/**
	 * Holds child indices to remove, keyed 0..n-1 in the order they were found.
	 */
	private SparseIntArray mIndexToDelete = new SparseIntArray();

	/**
	 * While true, generateChildren returns without rebuilding; onLayout clears it.
	 */
	private boolean mDeferChildrenGeneration = false;

	public VHPager(Context context) {
		super(context);
		init(context);
	}

	public VHPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VHPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// The decelerating interpolator slows the snap animation as it nears its target page.
		mScroller = new Scroller(context, new DecelerateInterpolator());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Built lazily here because getHandler() returns a handler only once the view is attached.
		if (mGestureDetector == null) {
			Handler viewEventHandler = getHandler();
			mGestureDetector = new GestureDetector(getContext(), this,
					viewEventHandler);
			mGestureDetector.setOnDoubleTapListener(this);
		}
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
		int childWidthSize = getMeasuredWidth() - getPaddingLeft()
				- getPaddingRight();
		int childHeightSize = getMeasuredHeight() - getPaddingTop()
				- getPaddingBottom();
		mChildWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize,
				MeasureSpec.EXACTLY);
		mChildHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeightSize,
				MeasureSpec.EXACTLY);

		int size = getChildCount();
		for (int i = 0; i < size; ++i) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				Log.v(TAG, "Measuring #" + i + " " + child + ": "
						+ mChildWidthMeasureSpec);
				child.measure(mChildWidthMeasureSpec, mChildHeightMeasureSpec);
			}
		}

	}

	/**
	 * Places each child one full page width per main position to the right of the smallest loaded
	 * main position. Vertical pages go one page height per vertical position below the smallest
	 * vertical position. For example, with w = 1080 and loaded pages 3 and 4, page 3 is at offset
	 * 0 and page 4 at offset 1080.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		final int j = getChildCount();
		int w = r - l;
		int h = b - t;
		// Only the minimums are used for placement; all offsets are relative to them, so the
		// lowest loaded page always sits at offset 0.
		int minPosition = Integer.MAX_VALUE;
		int maxPosition = Integer.MIN_VALUE;

		int minVPosition = Integer.MAX_VALUE;
		int maxVPosition = -2;

		int pl = getPaddingLeft();
		int pt = getPaddingTop();

		for (int i = 0; i < j; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				PagerPositionPair pos = mViewToPos.get(child);
				if (pos.mMainPagePosition < minPosition)
					minPosition = pos.mMainPagePosition;
				if (pos.mMainPagePosition > maxPosition)
					maxPosition = pos.mMainPagePosition;
				if (pos.mVerticalPagePosition < minVPosition)
					minVPosition = pos.mVerticalPagePosition;
				if (pos.mVerticalPagePosition > maxVPosition)
					maxVPosition = pos.mVerticalPagePosition;
			}
		}
		for (int i = 0; i < j; i++) {

			View child = getChildAt(i);

			if (child.getVisibility() != View.GONE) {
				PagerPositionPair pos = mViewToPos.get(child);

				int childLeftOffset = w
						* (pos.mMainPagePosition - minPosition);
				// A main page is placed at the top. With minVPosition = -1, vertical page 0 gets
				// offset h × (0 − (−1)) = h, directly below it.
				if (pos.mVerticalPagePosition == -1) {
					child.layout(pl + childLeftOffset, pt, pl + childLeftOffset
							+ child.getMeasuredWidth(), pt
							+ child.getMeasuredHeight());
				} else {

					int childTopOffset = h
							* (pos.mVerticalPagePosition - minVPosition);

					child.layout(pl + childLeftOffset, pt + childTopOffset, pl
							+ childLeftOffset + child.getMeasuredWidth(), pt
							+ childTopOffset + child.getMeasuredHeight());
				}
			}
		}
		// Lets generateChildren rebuild again once a layout has placed the current children.
		this.mDeferChildrenGeneration = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Claiming ACTION_DOWN sends the whole gesture to this view's onTouchEvent rather than to
		// the children.
		final int action = ev.getActionMasked();
		return (action == MotionEvent.ACTION_DOWN);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();

		// The detector sees every event first, so onScroll and the tap callbacks have already run
		// when the switch below reacts.
		mGestureDetector.onTouchEvent(ev);
		switch (action) {
		case MotionEvent.ACTION_MOVE: {

			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {

			mActivePointerId = -1;
			// A snap is needed only after a real drag. It is posted so it runs after this event,
			// and the flags are cleared at once so the next gesture chooses its axis afresh.
			if (mIsHorizontalScroll || mIsVerticalScroll) {
				post(mCompleteTouchEvent);
				resetScrollVars();
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN: {
			final int pointerIndex = ev.getActionIndex();
			mActivePointerId = ev.getPointerId(pointerIndex);
			break;
		}
		case MotionEvent.ACTION_DOWN: {

			mActivePointerId = ev.getPointerId(0);
			break;
		}

		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			break;
		}
		// Always consuming the event keeps the rest of the gesture coming to this view.
		return true;
	}

	private void resetScrollVars() {
		mIsBeingDragged = false;
		mIsVerticalScroll = false;
		mIsHorizontalScroll = false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		// distanceX and distanceY are the previous position minus the current one, so a finger
		// moving left gives a positive X and scrolls content right.
		ScrollDistancePair dist = new ScrollDistancePair(distanceX, distanceY);

		int nItems = 0;
		if (mAdapter != null) {
			nItems = mAdapter.getCount();
		}

		// With no adapter or no items there is nothing to page, so the drag state is dropped.
		if (nItems == 0) {
			resetScrollVars();
			return false;
		}

		if (!mIsBeingDragged) {

			// Ties go vertical. For example, distanceX = 12 and distanceY = -5 locks horizontal,
			// and from then on distY is zeroed.
			if (Math.abs(distanceX) > Math.abs(distanceY)) {
				mIsHorizontalScroll = true;
				mIsVerticalScroll = false;
			} else {

				mIsVerticalScroll = true;
				mIsHorizontalScroll = false;
			}

			mIsBeingDragged = true;

		}

		if (mIsHorizontalScroll) {
			dist.distY = 0;
		} else if (mIsVerticalScroll) {
			dist.distX = 0;
		}

		// A hit bound that leaves no movement on the locked axis ends the drag. Returning false
		// after the reset makes the next onScroll pick an axis again.
		if (isScrolledOutOfBound(dist)
				&& ((mIsHorizontalScroll && dist.distX == 0) || (mIsVerticalScroll && dist.distY == 0))) {

			resetScrollVars();
			return false;

		}

		// The distance has already been clamped. Casting to int drops the fraction, so moves under
		// one pixel do not scroll.
		if (mIsHorizontalScroll && canScrollHorizontally(dist.distX)) {
			scrollBy((int) dist.distX, 0);
		} else if (mIsVerticalScroll && canScrollVertically(dist.distY)) {
			scrollBy(0, (int) dist.distY);
		}

		// Runs after the scroll so the new offset decides which neighbour page to add and which
		// children fall out of view.
		generateAndRecycleChildren();

		return true;
	}

	/**
	 * Clamps the scroll distance to the pager's content edges; returns true
	 * when the scroll hits a bound.
	 */
	private boolean isScrolledOutOfBound(ScrollDistancePair fp) {
		// Clamps the distance in place. It returns true only when movement is fully blocked,
		// because a clamp that still leaves some distance returns false.
		int j = getChildCount();

		mVisiblePagerRect.left = getScrollX();
		mVisiblePagerRect.top = getScrollY();
		mVisiblePagerRect.right = mVisiblePagerRect.left + getWidth();
		mVisiblePagerRect.bottom = mVisiblePagerRect.top + getHeight();
		View minPageChild = null;
		View maxPageChild = null;

		View minVPageChild = null;
		View maxVPageChild = null;
		PagerPositionPair loc;
		// Ties keep the earlier child, because each comparison is strict.
		for (int i = 0; i < j; i++) {
			View child = getChildAt(i);
			loc = mViewToPos.get(child);
			if (minPageChild == null)
				minPageChild = child;
			else if (loc.mMainPagePosition < mViewToPos.get(minPageChild).mMainPagePosition)
				minPageChild = child;
			if (maxPageChild == null)
				maxPageChild = child;
			else if (loc.mMainPagePosition > mViewToPos.get(maxPageChild).mMainPagePosition)
				maxPageChild = child;
			if (minVPageChild == null)
				minVPageChild = child;
			else if (loc.mVerticalPagePosition < mViewToPos.get(minVPageChild).mVerticalPagePosition)
				minVPageChild = child;
			if (maxVPageChild == null)
				maxVPageChild = child;
			else if (loc.mVerticalPagePosition > mViewToPos.get(maxVPageChild).mVerticalPagePosition)
				maxVPageChild = child;
		}

		if (mIsHorizontalScroll) {
			for (int i = 0; i < j; i++) {
				View child = getChildAt(i);
				mChildRect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
				loc = mViewToPos.get(child);

				// Horizontal paging is blocked while any vertical page (position 0 or more) is on
				// screen.
				if ((loc.mVerticalPagePosition >= 0) && Rect.intersects(mVisiblePagerRect, mChildRect)) {

					fp.distX = 0;
					return true;
				}
			}

			loc = mViewToPos.get(minPageChild);
			// At the first main page, the left edge is scroll offset 0. For example, scrollX = 30
			// with distX = -50 clamps to -30 and returns false; with scrollX = 0 it clamps to 0
			// and returns true.
			if ((fp.distX < 0) && (loc.mMainPagePosition == 0)) {
				if ((getScrollX() + fp.distX) < 0) {

					fp.distX = -getScrollX();
					return fp.distX == 0;
				}
			}
			loc = mViewToPos.get(maxPageChild);
			// At the last adapter page, the right edge is reached when that page's left edge meets
			// the scroll offset.
			if ((fp.distX > 0) && (loc.mMainPagePosition == (mAdapter.getCount() - 1))) {
				if ((getScrollX() + fp.distX) > maxPageChild.getLeft()) {
					fp.distX = maxPageChild.getLeft() - getScrollX();
					return fp.distX == 0;
				}
			}

		} else if (mIsVerticalScroll) {
			// Vertical paging needs every loaded child to share one main position. Min and max
			// stay the same child only in that case, because ties keep the first.
			if (minPageChild != maxPageChild) {
				fp.distY = 0;

				return true;
			}
			// A main page with no vertical pages cannot scroll vertically at all.
			if (mAdapter.getVerticalPageCount(mViewToPos.get(minVPageChild).mMainPagePosition) == 0) {
				fp.distY = 0;
				return true;
			}
			loc = mViewToPos.get(minVPageChild);
			// Position -1 is the main page at the top of the stack, so the top bound is scroll
			// offset 0.
			if ((fp.distY < 0) && (loc.mVerticalPagePosition == -1)) {
				if ((getScrollY() + fp.distY) < 0) {
					fp.distY = -getScrollY();
					return fp.distY == 0;
				}
			}
			loc = mViewToPos.get(maxVPageChild);
			j = mViewToPos.get(maxVPageChild).mMainPagePosition;
			// The bottom bound is the last vertical page, index count − 1, when its top meets the
			// scroll offset.
			if ((fp.distY > 0) && (loc.mVerticalPagePosition == (mAdapter.getVerticalPageCount(j) - 1))) {
				if ((getScrollY() + fp.distY) > maxVPageChild.getTop()) {
					fp.distY = maxVPageChild.getTop() - getScrollY();
					return fp.distY == 0;
				}
			}

		}
		return false;
	}

	/**
	 * Applies the same bounds as isScrolledOutOfBound but only answers yes or no. It uses the
	 * mVisiblePagerRect that isScrolledOutOfBound filled in earlier in the same onScroll call.
	 */
	private boolean canScrollHorizontally(float dx) {
		boolean ret = true;
		final int j = getChildCount();

		for (int i = 0; i < j; i++) {
			View child = getChildAt(i);
			mChildRect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
			PagerPositionPair loc = mViewToPos.get(child);
			if ((loc.mVerticalPagePosition >= 0) && Rect.intersects(mVisiblePagerRect, mChildRect)) {
				ret = false;
				break;
			}
		}

		if (ret) {
			PagerPositionPair pair;
			View minPageChild = null;
			View maxPageChild = null;
			View child;
			for (int i = 0; i < j; i++) {
				child = getChildAt(i);
				pair = mViewToPos.get(child);
				if (minPageChild == null) {
					minPageChild = child;
				} else {
					PagerPositionPair loc = mViewToPos.get(child);
					if (loc.mMainPagePosition < mViewToPos.get(minPageChild).mMainPagePosition) {
						minPageChild = child;
					}
				}
				if (maxPageChild == null)
					maxPageChild = child;
				else {
					PagerPositionPair loc = mViewToPos.get(child);
					if (loc.mMainPagePosition > mViewToPos.get(maxPageChild).mMainPagePosition)
						maxPageChild = child;
				}
			}

			PagerPositionPair loc = mViewToPos.get(minPageChild);
			// The distance here is already clamped, so reaching exactly 0 passes; only a move past
			// the edge fails.
			if ((dx < 0) && (loc.mMainPagePosition == 0)) {

				if ((getScrollX() + dx) < 0) {
					ret = false;
				}
			}

			loc = mViewToPos.get(maxPageChild);
			if ((dx > 0) && (loc.mMainPagePosition == (mAdapter.getCount() - 1))) {
				if ((getScrollX() + dx) > maxPageChild.getLeft())
					ret = false;
			}

		}

		return ret;

	}

	private boolean canScrollVertically(float dy) {
		boolean ret = true;
		final int j = getChildCount();
		View minPageChild = null;
		View maxPageChild = null;

		View minVPageChild = null;
		View maxVPageChild = null;
		PagerPositionPair loc;
		for (int i = 0; i < j; i++) {
			View child = getChildAt(i);
			loc = mViewToPos.get(child);
			if (minPageChild == null)
				minPageChild = child;
			else if (loc.mMainPagePosition < mViewToPos.get(minPageChild).mMainPagePosition)
				minPageChild = child;
			if (maxPageChild == null)
				maxPageChild = child;
			else if (loc.mMainPagePosition > mViewToPos.get(maxPageChild).mMainPagePosition)
				maxPageChild = child;
			if (minVPageChild == null)
				minVPageChild = child;
			else if (loc.mVerticalPagePosition < mViewToPos.get(minVPageChild).mVerticalPagePosition)
				minVPageChild = child;
			if (maxVPageChild == null)
				maxVPageChild = child;
			else if (loc.mVerticalPagePosition > mViewToPos.get(maxVPageChild).mVerticalPagePosition)
				maxVPageChild = child;
		}
		// Same rule as isScrolledOutOfBound: vertical moves need a single main position among the
		// loaded children.
		ret = ret && (minPageChild == maxPageChild);

		int hp = mViewToPos.get(minVPageChild).mMainPagePosition;
		if (ret) {
			// Both vertical-page counts are taken for the main position of the topmost vertical
			// child.
			if (mAdapter.getVerticalPageCount(hp) == 0) {

				ret = false;
			} else {
				loc = mViewToPos.get(minVPageChild);
				if ((dy < 0) && (loc.mVerticalPagePosition == -1)) {
					if ((getScrollY() + dy) < 0) {
						ret = false;
					}
				}

				loc = mViewToPos.get(maxVPageChild);
				int vpc = mViewToPos.get(maxVPageChild).mMainPagePosition;
				if ((ret) && (dy > 0) && (loc.mVerticalPagePosition == (mAdapter.getVerticalPageCount(hp) - 1))) {
					if ((getScrollY() + dy) > maxVPageChild.getTop())
						ret = false;
				}

			}
		}
		return ret;

	}

	/**
	 * Adds the neighbouring page once the scroll passes the loaded pages and
	 * removes children that are no longer visible, shifting the scroll offset
	 * to keep the visible content in place.
	 */
	private void generateAndRecycleChildren() {

		// Indices are collected before any addView. addView appends at the end, so the collected
		// indices still point at the same children when removal runs.
		int j = getChildCount();
		int maxLeft = Integer.MIN_VALUE;
		int minLeft = Integer.MAX_VALUE;
		int maxTop = Integer.MIN_VALUE;
		int minTop = Integer.MAX_VALUE;
		View view;
		PagerPositionPair loc;

		mIndexToDelete.clear();
		mVisiblePagerRect.left = getScrollX();
		mVisiblePagerRect.top = getScrollY();
		mVisiblePagerRect.right = mVisiblePagerRect.left + getWidth();
		mVisiblePagerRect.bottom = mVisiblePagerRect.top + getHeight();

		for (int i = 0; i < j; i++) {
			view = getChildAt(i);
			loc = mViewToPos.get(view);
			mChildRect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
			if (loc.mMainPagePosition > maxLeft)
				maxLeft = loc.mMainPagePosition;
			if (loc.mMainPagePosition < minLeft)
				minLeft = loc.mMainPagePosition;
			if (loc.mVerticalPagePosition > maxTop)
				maxTop = loc.mVerticalPagePosition;
			if (loc.mVerticalPagePosition < minTop)
				minTop = loc.mVerticalPagePosition;

			// An empty rect means a child that has not been laid out yet, such as one just added;
			// it is skipped so it is not removed at once.
			if (!mChildRect.isEmpty()) {
				if (!Rect.intersects(mChildRect, mVisiblePagerRect))
					mIndexToDelete.append(mIndexToDelete.size(), i);
			}

		}

		j = mIndexToDelete.size();
		int newHPos = -1;
		int newVPos = -2;

		// Scrolled left of offset 0 means past the leftmost loaded page, so page minLeft − 1 is
		// added. Layout will put that new page at offset 0, which shifts the others one width
		// right; scrollBy(getWidth()) keeps the view still. For example, scrollX = -10 with
		// minLeft = 3 adds page 2 and scrolls to width − 10.
		if (getScrollX() < 0) {
			newHPos = minLeft - 1;
			newVPos = -1;
			scrollBy(getWidth(), 0);
		} else if (getScrollX() > ((maxLeft - minLeft) * getWidth())) {
			newHPos = maxLeft + 1;
			newVPos = -1;
		}
		// A negative position, as below page 0, adds nothing.
		if (newHPos >= 0) {
			view = mAdapter.getView(newHPos, null, this);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			view.setLayoutParams(lp);
			addView(view);
			mViewToPos.put(view, new PagerPositionPair(newHPos, newVPos));

		}

		newHPos = -1;
		newVPos = -2;

		// Same as the horizontal case, but in the column of the selected main page. Above the main
		// page, minTop − 1 is -2, which the check below rejects.
		if (getScrollY() < 0) {
			newHPos = mSelectedPosition;
			newVPos = minTop - 1;
			scrollBy(0, getHeight());
		} else if (getScrollY() > ((maxTop - minTop) * getHeight())) {
			newHPos = mSelectedPosition;
			newVPos = maxTop + 1;
		}
		if ((newHPos >= 0) && (newVPos > -2)) {
			// Vertical position -1 is the main page, so it comes from getView; all others come
			// from getVerticalPageView.
			if (newVPos == -1)
				view = mAdapter.getView(newHPos, null, this);
			else
				view = mAdapter.getVerticalPageView(newHPos, newVPos, null, this);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			view.setLayoutParams(lp);
			addView(view);
			mViewToPos.put(view, new PagerPositionPair(newHPos, newVPos));

		}

		// Removing from the highest index down keeps the lower stored indices valid.
		for (int i = j - 1; i >= 0; i--) {
			int index = mIndexToDelete.get(i);
			view = getChildAt(index);
			mChildRect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
			// A removed child that lay left of or above the view shifts the rest toward offset 0
			// at the next layout, so the scroll is moved back one page to match.
			if (mChildRect.right <= mVisiblePagerRect.left)
				scrollBy(-getWidth(), 0);
			if (mChildRect.bottom <= mVisiblePagerRect.top)
				scrollBy(0, -getHeight());
			removeViewAt(index);
			mViewToPos.remove(view);
		}
	}

	/**
	 * Mutable so isScrolledOutOfBound can clamp the distances in place for onScroll to use.
	 */
	private class ScrollDistancePair {

		public float distX;
		public float distY;

		public ScrollDistancePair(float x, float y) {
			distX = x;
			distY = y;
		}

	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// A tap ends any axis lock, so the next drag chooses its axis afresh.
		resetScrollVars();
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		resetScrollVars();
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		resetScrollVars();
		return true;
	}

	/**
	 * When the tracked pointer lifts, tracking moves to the other of the first two pointers.
	 */
	private void onSecondaryPointerUp(MotionEvent ev) {
		final int pointerIndex = ev.getActionIndex();
		final int pointerId = ev.getPointerId(pointerIndex);

		if (pointerId == mActivePointerId) {

			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			mActivePointerId = ev.getPointerId(newPointerIndex);
		}
	}

	/**
	 * Position of one child: a main page index plus a vertical index, where -1 marks the main
	 * page; equals compares both fields.
	 */
	private class PagerPositionPair {

		public int mMainPagePosition;
		public int mVerticalPagePosition;

		public PagerPositionPair(int mainPosition, int verticalPosition) {
			mMainPagePosition = mainPosition;
			mVerticalPagePosition = verticalPosition;
		}

		public boolean equals(Object o) {
			if ((o == null) || !(o instanceof PagerPositionPair))
				return false;
			PagerPositionPair other = (PagerPositionPair) o;
			return (mMainPagePosition == other.mMainPagePosition) && (mVerticalPagePosition == other.mVerticalPagePosition);
		}
	}

	/**
	 * Replaces all children with the single page for the current selection and rebuilds mViewToPos
	 * to match.
	 */
	private void generateChildren() {
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if ((mAdapter == null) || (mAdapter.getCount() == 0))
			return;

		if (mDeferChildrenGeneration)
			return;

		mViewToPos.clear();

		// removeAllViewsInLayout and addViewInLayout avoid requesting a layout while one is
		// already in progress.
		if (!mInLayout)
			removeAllViews();
		else
			removeAllViewsInLayout();

		View view;
		if (mSelectedVerticalPagePosition == -1)
			view = mAdapter.getView(mSelectedPosition, null, this);
		else
			view = mAdapter.getVerticalPageView(mSelectedPosition, mSelectedVerticalPagePosition, null, this);

		mViewToPos.put(view, new PagerPositionPair(mSelectedPosition, mSelectedVerticalPagePosition));
		if (!mInLayout) {
			view.setLayoutParams(lp);
			addView(view);
		} else
			addViewInLayout(view, 0, lp);

	}

	/**
	 * The layout request makes onLayout place the rebuilt child at offset 0.
	 */
	void dataSetChanged() {
		generateChildren();
		requestLayout();
	}

	private Runnable mScrollEvent = new Runnable() {
		@Override
		public void run() {
			boolean completed = true;
			// computeScrollOffset returns false once the Scroller has finished, and it updates
			// getCurrX and getCurrY.
			completed = !mScroller.computeScrollOffset();
			int x = mScroller.getCurrX();
			int y = mScroller.getCurrY();
			Log.i("mScrollEvent", "x=" + x + ", y=" + y + ", completed=" + completed);

			// The first frame only records the Scroller's position; later frames scroll by the
			// change since the previous frame.
			if (mLastX == Integer.MIN_VALUE) {
				mLastX = x;
			} else {
				int diff = x - mLastX;
				if (diff != 0) {
					scrollBy(diff, 0);
					mLastX = x;
				}
			}
			if (mLastY == Integer.MIN_VALUE) {
				mLastY = y;
			} else {
				int diff = y - mLastY;
				if (diff != 0) {
					scrollBy(0, diff);
					mLastY = y;
				}
			}

			// Steps again every 10 ms until the Scroller finishes.
			if (!completed) {
				VHPager.this.postDelayed(this, 10);
			} else {

				View child;
				int j = getChildCount();
				// Only the target page stays. Removing from the end keeps the remaining indices
				// valid.
				for (int i = j - 1; i >= 0; i--) {
					child = getChildAt(i);
					if (child != mDstView) {
						removeView(child);
						mViewToPos.remove(child);

					}
				}
				// A single child is laid out at offset 0, so the scroll offset resets to match.
				scrollTo(0, 0);
				VHPager.this.requestLayout();
				PagerPositionPair pagePos = mViewToPos.get(mDstView);

				// Snapping back onto the current page reports onNothingSelected; otherwise the
				// selection moves and onItemSelected fires.
				if ((mSelectedPosition == pagePos.mMainPagePosition)
						&& (mSelectedVerticalPagePosition == pagePos.mVerticalPagePosition)) {
					if (mOnItemSelListener != null) {
						mOnItemSelListener.onNothingSelected(VHPager.this);
					}
				} else {
					mSelectedPosition = pagePos.mMainPagePosition;
					mSelectedVerticalPagePosition = pagePos.mVerticalPagePosition;

					if (mOnItemSelListener != null) {
						mOnItemSelListener.onItemSelected(VHPager.this, mDstView, mSelectedPosition, mDstView.getId());
					}

				}
				mDstView = null;
			}
		}
	};

	/**
	 * Chooses the child with the largest visible area as the snap target, then scrolls so that
	 * child fills the view. For example, with width 1080 and scrollX = 700 over pages 3 and 4,
	 * page 3 shows 380 columns and page 4 shows 700. Page 4 wins, so finX = 1080 and the Scroller
	 * moves 380 pixels.
	 */
	private Runnable mCompleteTouchEvent = new Runnable() {
		@Override
		public void run() {

			int j = getChildCount();
			int maxSqValue = 0;
			int sqValue;
			mDstView = null;
			PagerPositionPair minPagePos = null;
			for (int i = 0; i < j; i++) {
				// Rect.intersect overwrites the rect with the overlap, so the visible area is
				// reset for every child.
				mChildInterSectionRect.set(getScrollX(), getScrollY(),
						getWidth() + getScrollX(), getHeight() + getScrollY());
				final View child = getChildAt(i);
				mChildRect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
				if (mChildInterSectionRect.intersect(mChildRect)) {

					sqValue = mChildInterSectionRect.width() * mChildInterSectionRect.height();
					if (sqValue > maxSqValue) {
						maxSqValue = sqValue;
						mDstView = child;
					}
				}
				// Tracks the lowest position, which layout puts at offset 0; target offsets are
				// measured from it.
				PagerPositionPair pagePos = mViewToPos.get(child);
				if (minPagePos == null)
					minPagePos = pagePos;
				else if ((pagePos.mMainPagePosition < minPagePos.mMainPagePosition)
						|| (pagePos.mVerticalPagePosition < minPagePos.mVerticalPagePosition))
					minPagePos = pagePos;
			}

			// With one child there is no other page to snap to.
			if ((mDstView != null) && (j > 1)) {

				PagerPositionPair pagePos = mViewToPos.get(mDstView);
				int finX = getWidth() * (pagePos.mMainPagePosition - minPagePos.mMainPagePosition);
				int finY = getHeight() * (pagePos.mVerticalPagePosition - minPagePos.mVerticalPagePosition);
				int stX = getScrollX();
				int stY = getScrollY();
				mScroller.startScroll(stX, stY, finX - stX, finY - stY);
				invalidate();

				// Resetting the sentinels makes the first frame record the start point. Removing
				// pending callbacks avoids two stepping loops running at once.
				mLastX = mLastY = Integer.MIN_VALUE;
				removeCallbacks(mScrollEvent);
				post(mScrollEvent);
			}
		}
	};

	/**
	 * Scratch rect that mCompleteTouchEvent shrinks to each child's visible overlap.
	 */
	private Rect mChildInterSectionRect = new Rect();

	public void setSelection(int position) {
		setSelection(position, -1);
	}

	public void setVerticalPageSelection(int vpPosition) {
	}

	/**
	 * Children are rebuilt only when the position changes. The listener is still notified even
	 * when it does not.
	 */
	public void setSelection(int mainPosition, int verticalPagePosition) {
		int oldPosition = mSelectedPosition;
		int oldVerticalPosition = mSelectedVerticalPagePosition;
		mSelectedPosition = mainPosition;
		mSelectedVerticalPagePosition = verticalPagePosition;
		if ((oldPosition != mSelectedPosition) || (oldVerticalPosition != mSelectedVerticalPagePosition))

			generateChildren();

		if (mOnItemSelListener != null) {
			post(new OnItemSelectionEvent());
		}

	}

	public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
		mOnItemSelListener = onItemSelectedListener;
	}

	public void setOnItemClickListener(OnItemClickListener l) {

	}

	public VHPagerAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Detaching the old adapter resets the selection to the first main page and the scroll to 0.
	 */
	public void setAdapter(VHPagerAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
			removeAllViews();
			mSelectedPosition = 0;
			mSelectedVerticalPagePosition = -1;
			scrollTo(0, 0);
		}

		mAdapter = adapter;

		// A new observer is registered so adapter changes rebuild the children through
		// dataSetChanged.
		if (mAdapter != null) {
			mObserver = new VHPagerObserver();
			mAdapter.registerDataSetObserver(mObserver);
			removeAllViews();
			generateChildren();
		}

	}

	public void setChildClickResult(boolean isEmpty) {

	}

	/**
	 * Only one page is selected at a time, so both first and last visible positions report it.
	 */
	public int getFirstVisiblePosition() {
		return mSelectedPosition;
	}

	public int getLastVisiblePosition() {
		return mSelectedPosition;
	}

	public PDFViewLayout getCurrentChildLayout() {
		return null;
	}

}
