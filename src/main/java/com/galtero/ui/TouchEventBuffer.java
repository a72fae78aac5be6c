/*
 * Buffers the touch events of one gesture and, once the gesture reads as a scroll, hands them on
 * to one of two target views. dispatchTouchEvent copies each event into a queue and feeds it to a
 * scale detector and, unless scaling is active, to a gesture detector whose onScroll picks a
 * direction. On that choice the queue is replayed to the matching view, and later events go
 * straight to it.
 */
package com.galtero.ui;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.galtero.GalteRoApplication;
import android.view.ScaleGestureDetector;

import java.util.ArrayList;

class TouchEventBuffer implements ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener{
	private static final String TAG = "TouchEventBuffer";
	private final static boolean DEBUG = true;	
	
	private StringBuilder mDebugOut = new StringBuilder();
		
	/**
	 * Copies of the events seen since the last down event; filled only until a scroll direction is
	 * chosen, then replayed by sendMotionEvents.
	 */
	private ArrayList<MotionEvent> mEvents;
	private View mVerticallyScrolledView;
	private View mHorizontallyScrolledView;
	
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mDetector;
	
	/**
	 * At most one of the two flags is set between resets, since onScroll sets one only while both
	 * are false.
	 */
	private boolean mIsHorizontalScrollInProgress; 
	private boolean mIsVerticalScrollInProgress;
	
	public TouchEventBuffer() {
		GalteRoApplication app = GalteRoApplication.getInstance();
		mEvents = new ArrayList<MotionEvent>();
		mScaleDetector = new ScaleGestureDetector(app, this);
		mDetector = new GestureDetector(app, this);
		mDetector.setOnDoubleTapListener(this);
		mIsHorizontalScrollInProgress = false; 
	    mIsVerticalScrollInProgress = false;
	}
	
	
	public void setVerticalScrollView(View vertScrollDst) {
		mVerticallyScrolledView = vertScrollDst;
	}
	
	public void setHorizontalScrollView(View horizScrollDst) {
		mHorizontallyScrolledView = horizScrollDst;
	}
	
	public boolean isHorizontalScrollDetected() {
		return mIsHorizontalScrollInProgress;
	}

	public void dispatchTouchEvent(MotionEvent e) {
		if (e!=null) {
			if (DEBUG)
				dumpTouchEvent(e);
			int action = e.getActionMasked();
			switch(action) {
				case MotionEvent.ACTION_DOWN:
					// A new gesture starts: events left from an earlier gesture are dropped and
					// both flags cleared before the down event is stored.
					clearQueue();
					// MotionEvent.obtain makes a copy, so the queued event stays valid after the
					// framework reuses the original.
					mEvents.add(MotionEvent.obtain(e));
					break;
					
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					break;
					
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_POINTER_UP:
					// Once a direction is chosen, events are no longer queued since they are
					// forwarded directly below.
					if (!mIsVerticalScrollInProgress && !mIsHorizontalScrollInProgress) {
						mEvents.add(MotionEvent.obtain(e));
					}				
					break;
			}
			mScaleDetector.onTouchEvent(e);
			// While a pinch is in progress the gesture detector sees nothing, so a two-finger
			// pinch cannot be taken for a scroll.
			if (!mScaleDetector.isInProgress()) {
				mDetector.onTouchEvent(e);
			}
			// Forwarding runs after the detectors, so the event that triggered a direction choice
			// also reaches the target here.
			if (mIsVerticalScrollInProgress && (mVerticallyScrolledView !=null)) {
				mVerticallyScrolledView.dispatchTouchEvent(e);
			} else {
				if (mIsHorizontalScrollInProgress && (mHorizontallyScrolledView !=null)) {
					mHorizontallyScrolledView.dispatchTouchEvent(e);
				}
			}
			// Clearing happens after forwarding so the up or cancel event still reaches the chosen
			// view before the flags drop.
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				clearQueue();
			}
		}
	}
	
	public void reset() {
		mIsHorizontalScrollInProgress = false; 
	    mIsVerticalScrollInProgress = false;		
	}
	
	private void clearQueue() {
		Log.i(TAG, Integer.toString(mEvents.size())+" motion events in queue");
		mEvents.clear();
		reset();
	}
		
	private void dumpTouchEvent(MotionEvent me) {
		if (me != null) {
			mDebugOut.setLength(0);
			int action = me.getActionMasked();
			int nPointers = me.getPointerCount();
			switch(action) {
				case MotionEvent.ACTION_UP:
					mDebugOut.append("ACTION_UP");
					break;
					
				case MotionEvent.ACTION_DOWN:
					mDebugOut.append("ACTION_DOWN");
					break;
					
				case MotionEvent.ACTION_POINTER_UP:
					mDebugOut.append("ACTION_POINTER_UP");
					break;
					
				case MotionEvent.ACTION_POINTER_DOWN:
					mDebugOut.append("ACTION_POINTER_DOWN");
					break;
					
				case MotionEvent.ACTION_MOVE:
					mDebugOut.append("ACTION_MOVE");
					break;
					
				case MotionEvent.ACTION_OUTSIDE:
					mDebugOut.append("ACTION_OUTSIDE");
					break;
				
				case MotionEvent.ACTION_CANCEL:
					mDebugOut.append("ACTION_CANCEL");
					break;				

			}
			mDebugOut.append(", pointers: "+nPointers);
			Log.i(TAG, mDebugOut.toString());
		}
    }
	
	/**
	 * Replays the queue in arrival order, starting with the stored down event; a null view
	 * receives nothing.
	 */
	private void sendMotionEvents(View dstView) {
		if (dstView != null) {
			for (MotionEvent el : mEvents) {
				dstView.dispatchTouchEvent(el);
			}
		}
	}

	public boolean onDoubleTap(MotionEvent e) {
		Log.i(TAG, "onDoubleTap");
		return true;
	}
	
	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}
	
	public boolean onSingleTapConfirmed(MotionEvent e) {
		Log.i(TAG, "onSingleTapConfirmed");
		return true;
	}
	
	public boolean onDown(MotionEvent e) {
		Log.i(TAG, "onDown");
		return true;
	}
	
	public boolean onFling(MotionEvent e1,
			 MotionEvent e2,
			 float velocityX,
			 float velocityY) {
		Log.i(TAG, "onFling");
		return true;		
	}
	
	public void onLongPress(MotionEvent e) {
		
	}
	
	/**
	 * e1 is the down event of the gesture, so the comparison uses total displacement rather than
	 * the latest step in distanceX and distanceY.
	 */
	public boolean onScroll(MotionEvent e1,
			MotionEvent e2,
			float distanceX,
			float distanceY) {
		Log.i(TAG, "onScroll");
		if (!mIsVerticalScrollInProgress && !mIsHorizontalScrollInProgress) {
			// Example: down at (10, 10), current at (40, 20) gives 30 against 10, so horizontal is
			// chosen; equal displacements choose neither and the next scroll callback tries again.
			if (Math.abs(e1.getX()-e2.getX()) > Math.abs(e1.getY() - e2.getY())) {
				mIsHorizontalScrollInProgress = true;
				sendMotionEvents(mHorizontallyScrolledView);
			} else {
				if (Math.abs(e1.getY()-e2.getY()) > Math.abs(e1.getX() - e2.getX())) {
					mIsVerticalScrollInProgress = true;
					sendMotionEvents(mVerticallyScrolledView);
				}
			}
		}
		return true;
	}
	
	public void onShowPress (MotionEvent e) {
		
	}
	
	public boolean onSingleTapUp (MotionEvent e) {
		return true;
	}
	
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		Log.i(TAG, "onScaleBegin");
		return true;
	}
	
	public boolean onScale(ScaleGestureDetector detector) {
		Log.i(TAG, "onScale");
		return true;
	}
	
	public void onScaleEnd(ScaleGestureDetector detector) {
		Log.i(TAG, "onScaleEnd");
	}
}
