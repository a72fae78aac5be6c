/*
 * A horizontal gallery that shows PDF page views as items and splits touches between its own
 * paging and the zoom and pan of the selected page. Each touch goes to the base gallery unless the
 * only page child is zoomed or a pinch is running. It is then fed to a scale detector and to a
 * scroll/tap detector, whose listeners forward gestures to the PDFViewLayout found by a recursive
 * class-name search of the child views. Pinch, pan, fling and double tap post jobs that stop
 * rendering on the page layouts collected for the current event, and the next ACTION_UP re-renders
 * the selected page. A finished gallery scroll restarts rendering and link animations on the
 * selected page only.
 */
package com.galtero.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.directionalviewpager.DirectionalViewPager;
import com.galtero.GalteRoApplication;
import android.widget.AdapterView;
import com.galtero.ui.customgallery.Gallery;
import com.galtero.ui.layer.PDFViewLayout;
import android.view.ScaleGestureDetector;

/**
 * The gallery registers itself as its own item-selected and scroll start/stop listener, so the
 * selection callbacks arrive here first and are then passed on.
 */
public  class OnePageGallery extends Gallery implements AdapterView.OnItemSelectedListener, Gallery.OnScrollStartStopListener {
    private final static String TAG = "OnePageGallery";
    private final static boolean DEBUG = false;
    public final static boolean USE_NEW_SCROLL_AND_SCALE_GESTURES_DETECTOR = false;
    private ScaleGestureDetector mPinchZoomDetector = null;
    private GestureDetector mScrollAndTapDetector = null;
    private AdapterView.OnItemSelectedListener mParentListener = null;
    /**
     * Page layouts of the current children, keyed by child index. getChildPDFLayouts rebuilds it
     * on each touch event and each selection, and it is cleared after use so that views from
     * earlier layouts are not kept.
     */
    private SparseArray<PDFViewLayout> mChildLayout;
    /**
     * Set by onFling and read by onItemSelected to pick which of two visible children is the new
     * page.
     */
    private boolean mIsScrollingLeft;
    private boolean mIsScrollProcessed;
    private TouchEventBuffer mTouchEventsBuffer;

    private String mHashCode;

    public OnePageGallery(final Context context) {
        super(context);
        init(context);
    }

    public OnePageGallery(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OnePageGallery(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The base setters are called through super, because this class overrides
     * setOnItemSelectedListener to store outside listeners instead of installing them.
     */
    private void init(Context context) {
        mHashCode = "@" + Integer.toHexString(hashCode());
        mPinchZoomDetector = new ScaleGestureDetector(context, mPinchZoomListener);
        mScrollAndTapDetector = new GestureDetector(context, mScrollAndTapListener);
        // Double taps come from the same GestureDetector that reports scrolls and single taps.
        mScrollAndTapDetector.setOnDoubleTapListener(mDoubleTapListener);
        super.setOnItemSelectedListener(this);
        super.setOnScrollStartStopListener(this);
        mTouchEventsBuffer = new TouchEventBuffer();
        mTouchEventsBuffer.setHorizontalScrollView(this);
    }

    /**
     * getChildAt takes an index among the visible children, so the adapter position is offset by
     * the first visible position. For example, first visible 4 and selected 5 gives child 1. A
     * missing child yields null from the search below.
     */
    private PDFViewLayout getSelectedPDFLayout() {
        PDFViewLayout ret = null;
        final int fp = this.getFirstVisiblePosition();
        final int sp = this.getSelectedItemPosition();
        ViewGroup selected = (ViewGroup) this.getChildAt(sp - fp);
        View vw = findSelectedViewClass(selected, PDFViewLayout.class);
        if (null != vw) {
            ret = (PDFViewLayout) vw;
        }
        return ret;
    }

    /**
     * A finger moving right, e.g. from x=100 to x=300, counts as scrolling left, toward the
     * previous item.
     */
    private boolean isScrollingLeft(final MotionEvent e1, final MotionEvent e2) {
        return e2.getX() > e1.getX();
    }

    /**
     * Posted to the layout's own queue, so it runs after the current touch dispatch. It cancels
     * the renderer's tasks for that layout before switching the layout to its bitmap image layer.
     */
    private class DisablePdfRenderingEvent implements Runnable {
        private PDFViewLayout mLayout;

        public DisablePdfRenderingEvent(final PDFViewLayout layout) {
            mLayout = layout;
        }

        @Override
        public void run() {
            GalteRoApplication.getInstance().getPDFRenderer().cancelTasks(mLayout);
            mLayout.switchImageLayerToBitmap();
        }
    }

    /**
     * Turns any fling into a one-item step by sending a D-pad key, instead of the base gallery's
     * free fling. It returns true in every branch. It does nothing when flinging left while item 0
     * is the only visible child, or flinging right while the only visible child is the adapter's
     * last item.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        final int fp = this.getFirstVisiblePosition();
        final int lp = this.getLastVisiblePosition();
        mIsScrollProcessed = false;
        if (isScrollingLeft(e1, e2)) {
            if (fp == 0) {
                if (lp == 0) {
                    return true;
                }
            }
            mIsScrollingLeft = true;
            onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
        } else {
            if (fp == lp) {
                if (lp == this.getAdapter().getCount() - 1) {
                    return true;
                }
            }
            mIsScrollingLeft = false;
            onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        }
        return true;
    }

    public void setChildClickResult(boolean allowInterseption) {
    }

    /**
     * Returns the page layout of the first child whose left and right edges lie within the
     * gallery's own left and right, or null if none passes.
     */
    public PDFViewLayout getCurrentChildLayout() {
        PDFViewLayout ret = null;
        final int n = this.getChildCount();
        View child;
        for (int i = 0; i < n; i++) {
            child = this.getChildAt(i);
            View vw = findSelectedViewClass(child, PDFViewLayout.class);
            if (vw != null && child.getLeft()>=this.getLeft() && child.getRight()<=this.getRight()) {
                ret = (PDFViewLayout) vw;
                break;
            }
        }
        return ret;
    }

    /**
     * Only ViewGroup children are searched. Keys are child indices, so an index without a page
     * layout leaves a gap, and callers read the entries with valueAt or get.
     */
    private void getChildPDFLayouts() {
        final int childCount = this.getChildCount();
        View child;
        if (null == mChildLayout) {
            mChildLayout = new SparseArray<PDFViewLayout>();
        }
        mChildLayout.clear();
        for (int i = 0; i < childCount; i++) {
            child = this.getChildAt(i);
            if (null != child) {
                if (child instanceof ViewGroup) {
                    View rawL = findSelectedViewClass((ViewGroup) child, PDFViewLayout.class);
                    if (null != rawL) {
                        final PDFViewLayout layout = (PDFViewLayout) rawL;
                        mChildLayout.put(i, layout);
                    }
                }
            }
        }
    }

    /**
     * Depth-first search that returns the first view, in child order, whose runtime class name
     * equals the given class name exactly, so subclasses do not match. It returns null for a null
     * parent.
     */
    private View findSelectedViewClass(View parent, Class clazz) {
        View ret = null;
        String parentClassName;
        if (null != parent) {
            parentClassName = parent.getClass().getName();
            if (parentClassName.equals(clazz.getName())) {
                ret = parent;
            } else {
                if (parent instanceof ViewGroup) {
                    ViewGroup g = (ViewGroup) parent;
                    final int n = g.getChildCount();
                    View child;
                    for (int i = 0; i < n; i++) {
                        child = g.getChildAt(i);
                        ret = findSelectedViewClass(child, clazz);
                        if (null != ret) {
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Reads mChildLayout as filled by dispatchTouchEvent. The detector listeners that call this
     * method run inside that dispatch, before the set is cleared. It sets mDoRender only when at
     * least one layout was found, so an empty set leaves the flag unchanged.
     */
    private void disablePdfRendering() {
        if (mChildLayout.size() > 0) {
            PDFViewLayout childLayout;
            for (int i = 0; i < mChildLayout.size(); i++) {
                childLayout = mChildLayout.valueAt(i);
                childLayout.post(new DisablePdfRenderingEvent(childLayout));
            }
            mDoRender = true;
            return;
        }
    }

    /**
     * Marks that rendering was switched off during this gesture, so that ACTION_UP schedules a
     * re-render. It is reset on every ACTION_UP.
     */
    private boolean mDoRender;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Set for 100 ms after a double tap that leaves the page unzoomed. Returning false drops
        // those touches before either detector sees them.
        if (mIsBlockingTouchesAfterDoubleTap) {
            // Touches are ignored for a short time after a double tap.
            return false;
        }
        boolean ret = true;
        getChildPDFLayouts();
        final MotionEvent evCopy = MotionEvent.obtain(ev);
        boolean skipSuperCall = false;
        // A zoomed single page or an active pinch keeps the gallery from paging, so the finger
        // pans or scales the page instead. The detectors below still receive the event.
        if (mChildLayout.size() == 1) {
            PDFViewLayout layout = mChildLayout.valueAt(0);
            if (!layout.isNotZoomed()) {
                skipSuperCall = true;
            }
        }
        if (mIsScrollAndTapDetectorBlocked) {
            skipSuperCall = true;
        }
        if (!skipSuperCall) {
            ret = super.dispatchTouchEvent(ev);
        }

        // Masking removes the pointer index bits, so multi-touch pointer events do not match DOWN
        // or UP.
        int action = evCopy.getAction() & MotionEvent.ACTION_MASK;
        try {
            // Anything thrown by the scale detector is discarded, so the scroll/tap detector still
            // receives the event.
            mPinchZoomDetector.onTouchEvent(ev);
        } catch (Throwable t) {
        }
        mScrollAndTapDetector.onTouchEvent(ev);

        if (action == MotionEvent.ACTION_DOWN) {

        } else {
            if (action == MotionEvent.ACTION_UP) {
                final PDFViewLayout layout = getSelectedPDFLayout();
                if (null!=layout) {
                    if (mDoRender) {
                        // Posted rather than run inline, so the render follows the disabling jobs
                        // queued during this gesture. The gesture state is reset before render().
                        post(new Runnable() {
                            @Override
                            public void run() {
                                layout.resetScrollGesture();
                                layout.resetScaleGesture();
                                layout.render();
                            }
                        });
                        mDoRender = false;
                    }
                }
                mIsScrollProcessed = false;
                // Cleared on every UP, even with no selected layout, so a flag from this gesture
                // cannot trigger a render on a later one.
                mDoRender = false;
            }
        }
        mChildLayout.clear();
        return ret;
    }

    /**
     * Hands the touch buffer the first DirectionalViewPager found inside a child that lies fully
     * within the gallery's bounds.
     */
    private void detectVerticalScrollLayout() {
        int nViews = this.getChildCount();
        View child;
        for (int i = 0; i < nViews; i++) {
            child = this.getChildAt(i);
            if (child.getLeft()>=this.getLeft() && child.getRight()<=this.getRight()) {
                View vw = findSelectedViewClass(child, DirectionalViewPager.class);
                if (vw != null) {
                    mTouchEventsBuffer.setVerticalScrollView(vw);
                    return;
                }
            }
        }
    }

    /**
     * Stores the outside listener in place of the base one. onItemSelected and onNothingSelected
     * forward to it.
     */
    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mParentListener = listener;
    }

    /**
     * With several page layouts present, the callback is forwarded only when lastVisible minus
     * firstVisible is 1 or 2. For example, first 3 and last 3 returns early, skipping both the
     * forward and the clearing of mChildLayout.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        getChildPDFLayouts();

        final int n = mChildLayout.size();
        if (n > 0) {
            PDFViewLayout lastPdfLayout = null;
            if (n == 1) {
                lastPdfLayout = mChildLayout.get(0);
            } else {
                final int fp = this.getFirstVisiblePosition();
                final int lp = this.getLastVisiblePosition();
                if ((lp - fp) == 0 || (lp - fp) > 2) {
                    return;
                }
                final int ch = 1;
                // With two visible children, a right-to-left move takes the child at index 1 and a
                // leftward scroll takes index 0.
                if (!mIsScrollingLeft) {
                    lastPdfLayout = mChildLayout.get(ch);
                }
                else {
                    lastPdfLayout = mChildLayout.get(0);
                }
            }
        }
        mChildLayout.clear();

        /*
         * Notifying the upper-level handler about the selection change.
         */
        if (null != mParentListener) {
            mParentListener.onItemSelected(parent, view, position, id);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if (null != mParentListener) {
            mParentListener.onNothingSelected(parent);
        }
    }

    @Override
    public void scrollStarted() {
    }

    /**
     * Returns early when the selection lies outside the visible range. Otherwise it resets link
     * animations on the other visible pages and restarts the selected one. For example, first 2,
     * last 4 and current 3 give l=2 and s=1: children 0 and 2 are reset and child 1 is
     * re-rendered.
     */
    @Override
    public void scrollFinished() {
        final int firstPos = this.getFirstVisiblePosition();
        final int lastPos = this.getLastVisiblePosition();
        final int currentPos = this.getSelectedItemPosition();
        if (firstPos > lastPos || currentPos < firstPos || currentPos > lastPos) {
            return;
        }
        View child;
        View vw;
        PDFViewLayout pdfLayout;
        final int f = 0;
        final int l = lastPos - firstPos;
        final int s = currentPos - firstPos;
        for (int i = f; i <= l; i++) {
            if (i != s) {
                child = this.getChildAt(i);
                vw = findSelectedViewClass((ViewGroup) child, PDFViewLayout.class);
                if (vw != null) {
                    pdfLayout = (PDFViewLayout) vw;
                    pdfLayout.getLinksLayer().resetAnimations();
                }
            }
        }
        child = this.getChildAt(s);
        vw = findSelectedViewClass((ViewGroup) child, PDFViewLayout.class);
        if (vw != null) {
            pdfLayout = (PDFViewLayout) vw;
            pdfLayout.resetScrollGesture();
            pdfLayout.reinitiatePDFRender();
            pdfLayout.getLinksLayer().restartAnimations();
        }
    }

    /**
     * True from onScaleBegin until onScaleEnd. While it is set, base gallery dispatch is skipped
     * and the scroll, tap and double-tap callbacks do nothing.
     */
    private boolean mIsScrollAndTapDetectorBlocked;

    private ScaleGestureDetector.OnScaleGestureListener mPinchZoomListener = new ScaleGestureDetector.OnScaleGestureListener() {
        private static final String TAG = "OnePageGallery.OnScaleGestureListener";

        private float mStartScale;
        private float mZoomCenterX;
        private float mZoomCenterY;
        private boolean mIsInitialZoomSet = false;

        // Returning false keeps the detector accumulating, so the scale factor the layout sees is
        // measured from the start of the pinch rather than from the previous event.
        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            PDFViewLayout layout = getSelectedPDFLayout();
            if (null != layout) {
                layout.onScale(detector);
            }
            return false;
        }

        // Blocks the other gestures and stops rendering first. It then records the page's starting
        // scale and the pinch focus, which onScaleEnd uses to report the zoom direction.
        @Override
        public boolean onScaleBegin(final ScaleGestureDetector detector) {
            mIsScrollAndTapDetectorBlocked = true;
            mIsScrollProcessed = false;

            disablePdfRendering();

            PDFViewLayout layout = getSelectedPDFLayout();
            if (null != layout) {
                layout.onScaleBegin(detector);
                mIsInitialZoomSet = true;
                mStartScale = layout.getScale();
                mZoomCenterX = detector.getFocusX();
                mZoomCenterY = detector.getFocusY();
            }
            return true;
        }


        // Unblocks scroll and tap, then compares the final scale with the starting scale. For
        // example, 1.0 to 2.5 gives a ratio of 2.5 and reports zoom-in, 2.0 to 1.0 reports
        // zoom-out, and an equal scale reports nothing. The focus reported is the one from the
        // start of the pinch.
        @Override
        public void onScaleEnd(final ScaleGestureDetector detector) {
            OnePageGallery.this.mIsScrollProcessed = false;
            OnePageGallery.this.mIsScrollAndTapDetectorBlocked = false; 
            PDFViewLayout layout = getSelectedPDFLayout();
            if (null != layout) {
                layout.onScaleEnd(detector);
                if (mIsInitialZoomSet) {
                    mIsInitialZoomSet = false;
                    final float finishScale = layout.getScale();
                    if (finishScale/mStartScale>1) {
                        GalteRoApplication.getStatsCollectorInstance().reportZoomIn(layout.getPageIdForStats(), mZoomCenterX, mZoomCenterY);
                    } else if (finishScale/mStartScale<1) {
                        GalteRoApplication.getStatsCollectorInstance().reportZoomOut(layout.getPageIdForStats(), mZoomCenterX, mZoomCenterY);
                    }
                }                
            }
        }
    };

    long actionDownTime = 0;

    private GestureDetector.OnGestureListener mScrollAndTapListener = new GestureDetector.OnGestureListener() {
        private static final String TAG = "OnePageGallery.OnGestureListener";

        @Override
        public boolean onDown(MotionEvent e) {
            return (!mIsScrollAndTapDetectorBlocked);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            if (mIsScrollAndTapDetectorBlocked) {
                return;
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!mIsScrollAndTapDetectorBlocked) {
                OnePageGallery.this.mIsScrollProcessed = false;
            }
            return false;
        }

        // Pans the selected page, stopping rendering first so that the page moves as a bitmap.
        // Returns false while a pinch blocks gestures.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean ret = true;
            if (mIsScrollAndTapDetectorBlocked) {
                return false;
            }
            PDFViewLayout layout = getSelectedPDFLayout();
            if (null != layout) {
                OnePageGallery.this.disablePdfRendering();
                layout.onScroll(e1, e2, distanceX, distanceY);
            }

            OnePageGallery.this.mIsScrollProcessed = true;
            return ret;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mIsScrollAndTapDetectorBlocked) {
                return;
            }
        }

        // Separate from the gallery's own onFling override: this one only stops page rendering and
        // does not consume the fling.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!mIsScrollAndTapDetectorBlocked) {
                OnePageGallery.this.disablePdfRendering();
            }

            return false;
        }
    };

    private boolean mIsBlockingTouchesAfterDoubleTap;
    
    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        private static final String TAG = "OnePageGallery.OnGestureListener";

        // Fires only after the detector rules out a double tap, and forwards the tap to the
        // selected page.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!mIsScrollAndTapDetectorBlocked) {
                final PDFViewLayout layout = getSelectedPDFLayout();
                if (null != layout) {
                    layout.onSingleTapConfirmed(e);
                }
                OnePageGallery.this.mIsScrollProcessed = false;
                return true;
            }
            return false;
        }

        // Lets the page handle the double tap after rendering is stopped, then checks the page's
        // zoom state. If the page ends unzoomed, this counts as zoom-out, and touches are blocked
        // for 100 ms through a delayed post. Otherwise it counts as zoom-in. With no selected page
        // the tap is still consumed.
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!mIsScrollAndTapDetectorBlocked) {
                OnePageGallery.this.mIsScrollProcessed = false;
                PDFViewLayout layout = getSelectedPDFLayout();
                if (null != layout) {
                    disablePdfRendering();
                    layout.onDoubleTap(e);
                }
                if (null == layout) {
                    return true;
                }

                if (layout.isNotZoomed()) {
                    mIsBlockingTouchesAfterDoubleTap = true;
                    OnePageGallery.this.postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            mIsBlockingTouchesAfterDoubleTap = false;
                        }
                    }, 100);
                    GalteRoApplication.getStatsCollectorInstance().reportZoomOut(layout.getPageIdForStats(), e.getX(), e.getY());
                } else { 
                    mIsBlockingTouchesAfterDoubleTap = false;
                    GalteRoApplication.getStatsCollectorInstance().reportZoomIn(layout.getPageIdForStats(), e.getX(), e.getY());
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return (!mIsScrollAndTapDetectorBlocked);
        }
    };

}
