/*
 * Shows one or more page bitmaps side by side and lets the user pan and zoom them through a single
 * Matrix that maps page-strip coordinates to view pixels. setSrc installs the bitmaps and flags a
 * refit, and the next onLayout computes the fit-to-screen scale that acts as the lower zoom bound.
 * Scroll, pinch, double tap and the zoom buttons all change the matrix through setNewScaleFactor
 * or setNewOffset, which clamp it with alignMatrix and keep the links layer in step. When PDF
 * sources exist, the first draw starts a PDFLoader, and the loaded paths lead to asynchronous size
 * queries and then to render. render draws only the visible part of each page into a buffer
 * bitmap, and the render callback swaps the PDF layer in over the bitmap layer.
 */
package com.galtero.ui.layer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.helper.DisplayHelper;
import com.galtero.pdf.LandscapeBitmapDrawable;
import com.galtero.pdf.SinglePDFProcessingThread;
import com.galtero.structure.links.Link;

import java.util.HashMap;
import java.util.List;

/**
 * Implements the gesture listener interfaces itself, so the GestureDetector built in init delivers
 * taps, scrolls and double taps to this instance; the scale callbacks follow the
 * ScaleGestureDetector begin, scale and end order.
 */
public class PDFViewLayout extends PageViewLayout implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener
{
    public static final int NONE = 0;						//The images are at the starting size
    public static final int DRAG = 1;						//User is dragging
    public static final int ZOOM = 2;						//Pinch zooming
    public static final String TAG = "PDFViewLayout";
    private static final boolean DEBUG = false;
    /**
     * Discrete zoom steps for the zoom buttons; the last entry (4.0) is also the hard upper bound
     * that alignScale and alignMatrix clamp to, so changing it changes the maximum zoom
     * everywhere.
     */
    private static float[] SCALES = {1.0f, 1.5f, 2.0f, 2.5f, 3.0f, 3.5f, 4.0f};

    protected ImageView bitmapLayer;
    protected ImageView pdfLayer;
    protected ZoomControls zoom;

    /**
     * Uniform transform from page-strip coordinates (pages laid left to right, each largePageWidth
     * wide) to view pixels; MSCALE_X is read as "the" scale throughout, so a non-uniform scale
     * would break the clamping and rendering math.
     */
    private Matrix matrix = new Matrix();					//Holds the current matrix for zoomed images

    /**
     * Recomputed from matrix right before each use; maps view pixels back to page-strip
     * coordinates.
     */
    private Matrix inverted = new Matrix();					//Inverse of the current matrix

    private RectF screenRect = new RectF();			// screen corners in view coordinates
    private RectF srcRect = new RectF();			// screen corners in untransformed coordinates
    /**
     * Scratch rectangles reused for every page inside render, so they hold only the values of the
     * page being processed.
     */
    private RectF intersect = new RectF();
    private RectF intersectOnCacheF = new RectF();
    private Rect intersectOnCache = new Rect();

    /**
     * Stay -1 until the first onLayout stores the measured size.
     */
    private int layoutWidth = -1;
    private int layoutHeight = -1;

    /**
     * Shared scratch buffer overwritten by most methods, so its contents are only current right
     * after a matrix.getValues or alignMatrix call.
     */
    private float[] matrixValues = new float[9];		// used to get the image scale and translation in the matrix

    /**
     * Size of one page in page-strip units, taken from linkWidth and linkHeight in setSrc; the
     * whole strip is largePageWidth * page count wide.
     */
    private int largePageWidth;
    private int largePageHeigt;

    /**
     * View position of the page-strip origin (the matrix translation), refreshed after every
     * matrix change by computeAuxLinksLayerPosition.
     */
    private PointF absoluteTLCorner = new PointF(0, 0);

    /**
     * Set by setSrc so that the next onLayout recomputes the fit scale and resets the matrix.
     */
    private boolean isFitToScreenRequired = false;
    
    /**
     * Zooms to the next step: at or above 1 it takes the first SCALES entry strictly greater than
     * the current scale (1.2 becomes 1.5), below 1 it multiplies by 4/3 (0.6 becomes 0.8). At 4.0
     * nothing is larger, so the scale stays 4.0 and the early return skips any work.
     */
    private View.OnClickListener zoomInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isMaxScale = true;

            // STEP 1: get current matrix values
            matrix.getValues(matrixValues);
            // The matrix holds a uniform scale, so MSCALE_X alone gives the current zoom.
            float newScale = matrixValues[Matrix.MSCALE_X];
            if (newScale < 1)
            {
                // below 1 the scale grows by a factor of 4/3
                newScale = (4 * newScale) / 3.0f;
            }
            else
            {
                for (int i = 0; i < SCALES.length; i++)
                {
                    if (SCALES[i] > newScale)
                    {
                        newScale = SCALES[i];
                        isMaxScale = false;
                        break;
                    }
                }
                if (isMaxScale)
                    newScale = SCALES[SCALES.length - 1];
            }
            // Exact equality only holds when the scale is already at the top step; no rescale or
            // re-render is then needed.
            if (newScale == matrixValues[Matrix.MSCALE_X])
                return;

            // STEP 2: set new scale
            setDefaultZoomCenter();
            // setNewScaleFactor takes a relative factor, so the target is divided by the current
            // scale: going from 1.2 to 1.5 applies 1.25 around the view center.
            setNewScaleFactor(newScale / matrixValues[Matrix.MSCALE_X]);
            // The matrix changed, so the PDF buffer no longer matches and is redrawn for the new
            // visible region.
            startPDFRendering();
        }
    };
    
    /**
     * Zooms to the previous step: at or above 1 it takes the largest SCALES entry strictly smaller
     * (2.2 becomes 2.0), below 1 it multiplies by 2/3 (0.9 becomes 0.6). At exactly 1.0 nothing is
     * smaller, so the target becomes 2/3 of 1.0, about 0.667.
     */
    private View.OnClickListener zoomOutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isMinTableScale = true;

            // STEP 1: get current matrix values
            matrix.getValues(matrixValues);
            float newScale = matrixValues[Matrix.MSCALE_X];
            if (newScale < 1)
            {
                // below 1 the scale shrinks by a factor of 2/3
                newScale = (2 * newScale) / 3.0f;
            }
            else
            {
                for (int i = SCALES.length - 1; i >= 0; i--)
                {
                    if (SCALES[i] < newScale)
                    {
                        newScale = SCALES[i];
                        isMinTableScale = false;
                        break;
                    }
                }
                if (isMinTableScale)
                    newScale = (2f * SCALES[0]) / 3.0f;
            }
            // Never goes below the fit-to-screen scale; once there the equality check below turns
            // further presses into no-ops.
            if (newScale < mMinimumScale)
                newScale = mMinimumScale;
            if (newScale == matrixValues[Matrix.MSCALE_X])
                return;

            // STEP 2: set new scale
            setDefaultZoomCenter();
            setNewScaleFactor(newScale / matrixValues[Matrix.MSCALE_X]);
            startPDFRendering();
        }
    };

    /**
     * Scratch array used only by computeAuxLinksLayerPosition.
     */
    private float[] countCoordinatesDrug_values = new float[9];
    /**
     * Pivot in view pixels for the next setNewScaleFactor; set by setDefaultZoomCenter or
     * setZoomCenter just before each scale change.
     */
    private float[] mViewCenter = new float[2];// contains view center coordinates on screen after scale
    private StringBuilder dbgSetNewOffset = new StringBuilder();
    /**
     * Tap position, first in view pixels and then, after inverted.mapPoints, in page-strip
     * coordinates.
     */
    private float[] mClickXYTranslated = new float[2];// contains x and y after translation frame coordinates into page coordinates
    /**
     * When false, onInterceptTouchEvent never replays the down event, so children keep the
     * gesture; changed through setChildClickResult.
     */
    private boolean allowInterseption = true;

    // pdf
    private float[] pdfScales;
    /**
     * Where each PDF page lies in page-strip coordinates; render intersects these with the visible
     * region.
     */
    private RectF[] pdfRect;
    private PointF[] mPdfSize;
    /**
     * Local PDF paths delivered by PDFLoader; a non-null value means loading finished and is the
     * gate for startPDFRendering and for not starting a second loader.
     */
    private String[] mPDFPath;
    /**
     * Obtained from the application's PDF renderer at view size on the first render and handed
     * back in onDetachedFromWindow.
     */
    private Bitmap mBufferBitmap; 					// Buffer to draw PDF to. Redraws computational intense, so buffer is cached.
    /**
     * Non-null only while a load is pending or running; dispatchDraw uses that to start at most
     * one loader.
     */
    private PDFLoader mPDFLoader;
    private boolean mIsPDFRenderingEnabled;
    private Paint mPDFWhiteFillPaint;
    /**
     * Copy of the last ACTION_DOWN, so onInterceptTouchEvent can replay the start of the gesture
     * once it decides to take it.
     */
    private MotionEvent firstEvent;
    /**
     * Number of ACTION_MOVE events seen since the last down; more than four makes the layout take
     * the gesture.
     */
    private int counter;
    private GestureDetector mGesture;
    private boolean mIsFakeOnTouchEventMustCalled;
    private FakePDFDrawable mFakePdfDrawable;
    
    // common
    private int mPageIdForStatsCollector;
    private boolean mIsScrollGestureDetected;
    private boolean mIsScaleGestureDetected;
    private int nPages;
    /**
     * Computed in onLayout from the layout size and the page-strip size; every scale path clamps
     * to at least this value.
     */
    private float mMinimumScale;// scale for which layout's matrix was initialized (screen fits exactly into book in viewer)
    private boolean isPortrait;
    private float mInitialOffsetX;
    private float mInitialOffsetY;
    /**
     * Set from bitmapSource.length in setSrc and used as the page count for the strip width and
     * for matching the PDF source count.
     */
    private int mNumPages = 0;
    private String mDebugPageName;
    /**
     * Null when PDF rendering is disabled, which keeps dispatchDraw from starting a loader.
     */
    private String[] mPDFSourceURL;
    /**
     * Set by onDoubleTap so that the confirmed single tap that follows is ignored.
     */
    private boolean mIsAfterDoubleTap;
    /**
     * When true, the render callback leaves the bitmap layer in front instead of showing the PDF
     * layer.
     */
    private boolean mDisablePDFOutput;

    // pinch zoom
    private Matrix mPinchZoomSavedMatrix;
    private float[] mPinchZoomSavedMatrixValues;
    private boolean mIsLastPinchZoomFocusSet;
    /**
     * Last pinch focus in view pixels, reused as the pivot in onScaleEnd when
     * mIsLastPinchZoomFocusSet is true.
     */
    private float mLastFocusX;
    private float mLastFocusY;

    /**
     * Maps a favorite-area index returned by LandscapeBitmapDrawable to the page index passed to
     * PageActivity; set through setPageIndex.
     */
    private int[] pageIndex;

    /**
     * Each constructor builds the child views before calling init, because init configures and
     * adds them.
     */
    public PDFViewLayout(Context context) {
        super(context);
        zoom = new ZoomControls(context);
        bitmapLayer = new ImageView(context);
        pdfLayer = new ImageView(context);
        init(context);
    }

    public PDFViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        zoom = new ZoomControls(context, attrs);
        bitmapLayer = new ImageView(context, attrs);
        pdfLayer = new ImageView(context, attrs);
        init(context);
    }

    public PDFViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        zoom = new ZoomControls(context, attrs);
        bitmapLayer = new ImageView(context, attrs, defStyle);
        pdfLayer = new ImageView(context, attrs, defStyle);
        init(context);
    }

    /**
     * Sets up gesture detection, orientation and the child layers, then adds the bitmap layer, PDF
     * layer and zoom controls as children.
     */
    private void init(Context context)
    {
        DisplayHelper dh;
        int w;
        int h;
        Rect displ = new Rect(0, 0, 0, 0);

        // This view is both the gesture and the double-tap listener, so all tap and scroll
        // callbacks below come from this detector.
        mGesture = new GestureDetector(context, this);
        mGesture.setOnDoubleTapListener(this);
        mIsFakeOnTouchEventMustCalled = false;
        // detect view orientation
        dh = DisplayHelper.getInstance();
        // Casts the context to Activity, so the layout can only be built inside an Activity; any
        // other context throws ClassCastException.
        dh.init((Activity)getContext());
        w = dh.getDisplayWidth();
        h = dh.getDisplayHeight();
    
        getWindowVisibleDisplayFrame(displ);
        // Portrait is judged from the display size, not from the layout size; setSrc uses it to
        // decide on the automatic zoom-in.
        if (w < h)
            isPortrait = true;
        else
            isPortrait = false;
    
        mPDFWhiteFillPaint = new Paint();
        mPDFWhiteFillPaint.setColor(0xFFFFFFFF);
        mPDFWhiteFillPaint.setStyle(Paint.Style.FILL);
        mPageIdForStatsCollector = -1;

        // The layout itself is neither enabled nor clickable; touches reach the gesture code
        // through onInterceptTouchEvent.
        setEnabled(false);
        setClickable(false);
        setLongClickable(false);
        setBackgroundDrawable(null);

        // zoom controls
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        zoom.setLayoutParams(layoutParams);
        zoom.setVisibility(View.INVISIBLE);
        zoom.setOnZoomInClickListener(zoomInListener);
        zoom.setOnZoomOutClickListener(zoomOutListener);

        //bitmap layer
        bitmapLayer.setScaleType(ImageView.ScaleType.MATRIX);
        bitmapLayer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bitmapLayer.setBackgroundDrawable(null);
        bitmapLayer.setWillNotCacheDrawing(true);
        bitmapLayer.setEnabled(false);
        bitmapLayer.setClickable(false);
        bitmapLayer.setLongClickable(false);

        //pdf layer
        mIsPDFRenderingEnabled = GalteRoApplication.getInstance().isPDFRenderingEnabled();
        if (mIsPDFRenderingEnabled)
        {
            pdfLayer.setScaleType(ImageView.ScaleType.MATRIX);
            pdfLayer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pdfLayer.setBackgroundDrawable(null);
            pdfLayer.setWillNotCacheDrawing(true);
            // Gives the PDF layer a drawable that has bounds but draws nothing, until render
            // installs the buffer bitmap.
            mFakePdfDrawable = new FakePDFDrawable();
            pdfLayer.setImageDrawable(mFakePdfDrawable);

            pdfLayer.setEnabled(false);
            pdfLayer.setClickable(false);
            pdfLayer.setLongClickable(false);
        }
        else
            pdfLayer.setVisibility(View.INVISIBLE);
        
        // Both overlay layers start with a zero-size Scaler; setSrc and the scale and offset
        // methods initialize the links scaler later.
        getLinksLayer().setScaler(new Scaler(0, 0));
        ImageLayerView ilv = getImageLayer();
        ilv.setScaler(new Scaler(0, 0));
        ilv.setEnabled(false);
        ilv.setVisibility(View.GONE);

        bitmapLayer.setTag("bitmapLayer");
        pdfLayer.setTag("pdfLayer");
        zoom.setTag("zoom");

        // Indices 1 and 2 put the PDF layer above the bitmap layer, so a visible PDF layer covers
        // the bitmap; the zoom controls are added last and draw on top.
        addView(bitmapLayer, 1);
        addView(pdfLayer, 2);
        addView(zoom);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Expects a non-empty bitmapSource, whose first bitmap is read at once. Page names are joined
     * with "-" ({"12","13"} becomes "12-13") to form the key passed to the PDF renderer.
     */
    public void setSrc(String[] debugPageName, Bitmap[] bitmapSource, String[] pdfSource, List<List<Link>> pageLinks, int linkWidth, int linkHeight)
    {
        boolean scalingNeeded = false;

        // Bitmaps wider than the link page size count as needing a zoom-in, which is applied at
        // the end in portrait.
        if (linkWidth < bitmapSource[0].getWidth())
            scalingNeeded = true;

        mDebugPageName = "";
        for (int pc = 0; pc < debugPageName.length; pc++)
        {
            mDebugPageName += debugPageName[pc];
            if (pc < debugPageName.length - 1)
                mDebugPageName += "-";
        }
        mPDFSourceURL = mIsPDFRenderingEnabled ? pdfSource : null;

        largePageWidth = linkWidth;
        largePageHeigt = linkHeight;
        mNumPages = bitmapSource.length;
        // The actual fit happens in the next onLayout, which needs the page size set just below.
        isFitToScreenRequired = true;
        nPages = bitmapSource.length;
        // One drawable holds all page bitmaps at the link page size, so the matrix acts on the
        // whole strip.
        bitmapLayer.setImageDrawable(new LandscapeBitmapDrawable(bitmapSource, linkWidth, linkHeight));
        if (bitmapLayer.getVisibility() != View.VISIBLE)
            bitmapLayer.setVisibility(View.VISIBLE);

        if (pageLinks != null && pageLinks.size() > 0)
        {
            List<Link> currentList;
            int i, j;
            LinksLayerViewgroup ll = getLinksLayer();
            // The links layer spans all pages horizontally and one page vertically, the same strip
            // the matrix maps.
            ll.setBounds(mNumPages * linkWidth, linkHeight);
            ll.getScaler().init(0.0f, 0.0f, ll.getScaler().getiWidth(), ll.getScaler().getiHeight());

            for (i = 0; i < pageLinks.size(); i++)
            {
                currentList = pageLinks.get(i);
                if (currentList != null && currentList.size() > 0)
                    for (j = 0; j < currentList.size(); j++)
                    {
                    }
            }
        }
        // In portrait, presses the zoom-in button once on the user's behalf.
        if (scalingNeeded && isPortrait)
            zoomInListener.onClick(zoom);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Teardown order: detach the gesture listener, return the buffer bitmap to the renderer,
        // stop any running loader with its listener cleared so it cannot call back, then cancel
        // queued renderer tasks keyed by this view.
        mGesture.setOnDoubleTapListener(null);
        mGesture = null;
        if (mIsPDFRenderingEnabled)
        {
            if (mBufferBitmap != null)
            {
                GalteRoApplication.getInstance().getPDFRenderer().releaseBufferBitmap(mBufferBitmap);
                mBufferBitmap = null;
            }
            if (mPDFLoader != null && mPDFLoader.isAlive())
            {
                mPDFLoader.setLoaderListener(null);
                mPDFLoader.interrupt();
                mPDFLoader = null;
            }
            GalteRoApplication.getInstance().getPDFRenderer().cancelTasks(this);
        }
        super.onDetachedFromWindow();
    }

    /**
     * The current zoom, read from the uniform matrix scale.
     */
    public float getScale() {
        matrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    public int getPageIdForStats()
    {
        return mPageIdForStatsCollector;
    }

    public void setPageIdForStats(int pageId)
    {
        mPageIdForStatsCollector = pageId;
    }

    /**
     * Starts PDF loading lazily on a draw after setSrc, and only when rendering is enabled, no
     * paths are loaded yet, no loader exists and there is one source per page. The loader is
     * created here but started later in PDFLoadEvent.run through post.
     */
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

        if (mIsPDFRenderingEnabled && mPDFPath == null && mPDFLoader == null && mPDFSourceURL != null && mPDFSourceURL.length == mNumPages)
        {
            mPDFLoader = new PDFLoader(this, mPDFSourceURL);
            PDFLoadEvent pdfLoadEvent = new PDFLoadEvent();
            mPDFLoader.setLoaderListener(pdfLoadEvent);
            post(pdfLoadEvent);
        }
    }

    /**
     * Recomputes the fit-to-screen matrix once per setSrc. Example: a 1080x1920 layout with two
     * 800x1200 pages gives totalWidth 1600 and a scale of min(1081/1600, 1921/1200) = 0.675625,
     * offsets (1080-1081)/2 = -0.5 and (1920-810.75)/2 = 554.625. setSrc must have supplied
     * positive page sizes, since they are divisors here.
     */
    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        layoutWidth = getMeasuredWidth();
        layoutHeight = getMeasuredHeight();
        if (isFitToScreenRequired)
        {
            int totalWidth = largePageWidth * nPages;

            isFitToScreenRequired = false;
            // fit-to-screen scale and centering offset
            mMinimumScale = Math.min(((float)(layoutWidth + 1)) / totalWidth, ((float)(layoutHeight + 1)) / largePageHeigt);
            mInitialOffsetX = (layoutWidth - totalWidth * mMinimumScale) / 2.0f;
            mInitialOffsetY = (layoutHeight - largePageHeigt * mMinimumScale) / 2.0f;
                
            // reset, then scale, then translate, so the offset is in view pixels and not scaled.
            matrix.reset();
            matrix.postScale(mMinimumScale, mMinimumScale);
            matrix.postTranslate(mInitialOffsetX, mInitialOffsetY);
            bitmapLayer.setImageMatrix(matrix);
            if (bitmapLayer.getVisibility() != View.VISIBLE)
                bitmapLayer.setVisibility(View.VISIBLE);
            if (pdfLayer.getVisibility() != View.INVISIBLE)
                pdfLayer.setVisibility(View.INVISIBLE);
            // Uses favoriteView from the superclass; it is shown once the page is fitted.
            favoriteView.setVisibility(View.VISIBLE);
        }

        // A new empty drawable sized to the layout is made on every layout, but it is installed
        // only while the PDF layer has no BitmapDrawable, so a buffer set by setImageBitmap is
        // kept.
        mFakePdfDrawable = new FakePDFDrawable();
        mFakePdfDrawable.setBounds(0, 0, r - l, b - t);
        Drawable drawable = pdfLayer.getDrawable();
        if (drawable == null || !(drawable instanceof BitmapDrawable))
            pdfLayer.setImageDrawable(mFakePdfDrawable);
        // Pins the zoom controls to the bottom-right corner at their measured size.
        zoom.layout(r - zoom.getMeasuredWidth(), b - zoom.getMeasuredHeight(), r, b);
    }

    /**
     * Stores the matrix translation in absoluteTLCorner; it is called after every scale or offset
     * change so the stored corner matches the clamped matrix.
     */
    private void computeAuxLinksLayerPosition()
    {
        matrix.getValues(countCoordinatesDrug_values);
        float x = countCoordinatesDrug_values[Matrix.MTRANS_X]; // holds new left corner x from top-left after scaling or 0
        float y = countCoordinatesDrug_values[Matrix.MTRANS_Y]; // holds new left corner y from top-left after scaling or 0
        absoluteTLCorner.set(x, y);
    }

    public boolean isFakeOnTouchEventMustCalled()
    {
        return mIsFakeOnTouchEventMustCalled;
    }
    
    /**
     * Resets the fake onTouchEvent call flag.
     */
    public void clearFakeOnTouchEventCallFlag()
    {
        mIsFakeOnTouchEventMustCalled = false;
    }

    /**
     * Copies each ACTION_DOWN, and once a second pointer appears or more than four moves have
     * passed (with interception allowed), replays that down event through onTouchEvent and returns
     * its result. Returning true takes the rest of the gesture away from the children, so small
     * movements and single taps still reach them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret = false;
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
        {
            firstEvent = MotionEvent.obtain(ev);
            counter = 0;
        }
        if (ev.getAction() == MotionEvent.ACTION_POINTER_DOWN && allowInterseption)
        {
            ret = onTouchEvent(firstEvent);
        }
        else
        {
            if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE)
            {
                counter++;
                if (counter > 4 && allowInterseption)
                {
                    ret = onTouchEvent(firstEvent);
                    return ret;
                }
            }
        }
        return ret;
    }
    

    /**
     * Clamps an absolute scale into [mMinimumScale, 4.0]; with a minimum of 0.68, a pinch result
     * of 0.3 becomes 0.68 and 6.0 becomes 4.0.
     */
    private float alignScale(float scale)
    {
        if (scale < mMinimumScale)
            scale = mMinimumScale;
        else if (scale > SCALES[SCALES.length - 1])
            scale = SCALES[SCALES.length - 1];
        return scale;
    }

    /**
     * Alignment to the center of the current layer size - it is default scale factor center point.
     */
    private void setDefaultZoomCenter()
    {
        // Integer division of the view size, so an odd width of 1081 gives a pivot at 540.
        mViewCenter[0] = getWidth() / 2;
        mViewCenter[1] = getHeight() / 2;
    }

    private void setZoomCenter(float x, float y)
    {
        mViewCenter[0] = x;
        mViewCenter[1] = y;
    }

    /**
     * Set new scale factor.
     * @param dScale relative scale factor applied around the current zoom center
     */
    private void setNewScaleFactor(float dScale)
    {
        LinksLayerViewgroup ll = getLinksLayer();
        Scaler linkScaler = ll.getScaler();
        matrix.postScale(dScale, dScale, mViewCenter[0], mViewCenter[1]);

        alignMatrix();

        matrix.getValues(matrixValues);
        matrix.invert(inverted);
        screenRect.set(0, 0, getWidth(), getHeight());
        inverted.mapRect(srcRect, screenRect);
        linkScaler.init(srcRect);
        ll.requestLayout();

        bitmapLayer.setImageMatrix(matrix);

        computeAuxLinksLayerPosition();
    }
    
    /**
     * Limits the scale and aligns displayed frame to borders of the pdf book frame:
     *    - nothing is rendered outside of the display area;
     *    - if image is scaled in a such way that it can be shown on display without being scrolled,
     *      then image location on screen is done in the center of the screen.
     */
    private void alignMatrix()
    {
        // Scale is clamped first, with postScale around the origin, and the translation is clamped
        // afterwards, so the clamping below sees the final zoomed size.
        matrix.getValues(matrixValues);
        if (matrixValues[0] > SCALES[SCALES.length - 1])
        {
            float dSc = SCALES[SCALES.length - 1] / matrixValues[0];
            matrix.postScale(dSc, dSc);
        }
        else if (matrixValues[0] < mMinimumScale)
        {
            float dSc = mMinimumScale / matrixValues[0];
            matrix.postScale(dSc, dSc);
        }
        matrix.getValues(matrixValues);
        // Width and height both use MSCALE_X because the scale is uniform.
        float linksAreaZoomedWidth = (mNumPages * largePageWidth) * matrixValues[Matrix.MSCALE_X];
        float linksAreaZoomedHeight = largePageHeigt * matrixValues[Matrix.MSCALE_X];
        float viewWidthOnScreen = getWidth();
        float viewHeightOnScreen = getHeight();
        if (linksAreaZoomedWidth < viewWidthOnScreen)
        {
            // we got here when image is smaller than the screen - then it is necessary to center image
            matrixValues[Matrix.MTRANS_X] = (viewWidthOnScreen - linksAreaZoomedWidth) / 2.0f;
        }
        else
        {
            // we got here when image is bigger than the screen - then it is necessary to check that every side is located at the border of the screen
            if (matrixValues[Matrix.MTRANS_X] > 0)
            {
                // Example: a strip 3200 pixels wide in a 1080 view with translation +50 is pulled
                // back to 0; with -2300 the right edge would be at 900, so the next branch sets
                // -2120.
                matrixValues[Matrix.MTRANS_X] = 0;
            }
            else if (matrixValues[Matrix.MTRANS_X] + linksAreaZoomedWidth < viewWidthOnScreen)
            {
                matrixValues[Matrix.MTRANS_X] = viewWidthOnScreen - linksAreaZoomedWidth;
            }
        }
        if (linksAreaZoomedHeight < viewHeightOnScreen)
        {
            matrixValues[Matrix.MTRANS_Y] = (viewHeightOnScreen - linksAreaZoomedHeight) / 2.0f;
        }
        else
        {
            if (matrixValues[Matrix.MTRANS_Y] > 0)
            {
                matrixValues[Matrix.MTRANS_Y] = 0;
            }
            else if (matrixValues[Matrix.MTRANS_Y] + linksAreaZoomedHeight < viewHeightOnScreen)
            {
                matrixValues[Matrix.MTRANS_Y] = viewHeightOnScreen - linksAreaZoomedHeight;
            }
        }
        // Writes the clamped translation back; matrixValues now equals matrix, which callers rely
        // on.
        matrix.setValues(matrixValues);
    }

    /**
     * Sets new position for zoomed images.
     * @param dx horizontal shift in screen pixels
     * @param dy vertical shift in screen pixels
     */
    private void setNewOffset(float dx, float dy)
    {
        LinksLayerViewgroup ll = getLinksLayer();
        Scaler linkScaler = ll.getScaler();
        matrix.postTranslate(dx, dy);

        alignMatrix();

        matrix.invert(inverted);
        screenRect.set(0, 0, getWidth(), getHeight());
        inverted.mapRect(srcRect, screenRect);
        linkScaler.init(srcRect);
        ll.requestLayout();
        bitmapLayer.setImageMatrix(matrix);

        computeAuxLinksLayerPosition();
    }

    /**
     * These flags hold back the render that ObtainPDFArraySize would start while a gesture is in
     * progress.
     */
    public void resetScrollGesture() 
    {
        mIsScrollGestureDetected = false;
    }

    public void resetScaleGesture() 
    {
        mIsScaleGestureDetected = false;
    }

    //ScaleGestureDetector.OnScaleGestureListener ---------------------------------------- START
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Returning false below leaves the event unconsumed, so the detector keeps measuring this
        // factor from the last consumed event; applying it to the snapshot from onScaleBegin each
        // time keeps the steps from compounding. Example: saved 1.0 and factor 1.3 give target 1.3
        // and dScale 1.3; factor 6 gives 4.0.
        float currScaleFactor = detector.getScaleFactor();
        float resultScaleFactor;

        // scale is computed relative to the matrix saved at gesture start
        mPinchZoomSavedMatrix.getValues(mPinchZoomSavedMatrixValues);
        // Each step restarts from the snapshot, so setNewScaleFactor below applies the whole
        // factor at once.
        matrix.set(mPinchZoomSavedMatrix);
        resultScaleFactor = alignScale(mPinchZoomSavedMatrixValues[Matrix.MSCALE_X] * currScaleFactor);

        mIsLastPinchZoomFocusSet = true;

        // STEP 1: remember the focus point
        mLastFocusX = detector.getFocusX();
        mLastFocusY = detector.getFocusY();
        mIsLastPinchZoomFocusSet = true;
        
        // STEP 2: scale zoom-enabled layers
        setZoomCenter(mLastFocusX, mLastFocusY);
        setNewScaleFactor(resultScaleFactor / mPinchZoomSavedMatrixValues[Matrix.MSCALE_X]);

        matrix.getValues(matrixValues);

        return false;
    }

    public void finalizePDFRenderTasks()
    {
        GalteRoApplication.getInstance().getPDFRenderer().cancelTasks(this);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        matrix.getValues(matrixValues);
        mIsScaleGestureDetected = true;
        
        if (mPinchZoomSavedMatrix == null)
        {
            mPinchZoomSavedMatrix = new Matrix(matrix);
            mPinchZoomSavedMatrixValues = new float[9];
        }
        else
            mPinchZoomSavedMatrix.set(matrix);
        
        mIsLastPinchZoomFocusSet = false;

        makeWebViewsInvisible();
        return true;
    }
    
    // when we get here the scale gesture is finished, so gesture flags are reset
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Applies the final factor one more time around the last focus point (or the view center
        // if none was reported), clears the gesture flags and brings the web overlays back.
        float currScaleFactor = detector.getScaleFactor();
        float resultScaleFactor;

        // scale is computed relative to the matrix saved at gesture start
        mPinchZoomSavedMatrix.getValues(mPinchZoomSavedMatrixValues);
        matrix.set(mPinchZoomSavedMatrix);
        resultScaleFactor = alignScale(mPinchZoomSavedMatrixValues[Matrix.MSCALE_X] * currScaleFactor);

        if (mIsLastPinchZoomFocusSet)
            // set zoom center
            setZoomCenter(mLastFocusX, mLastFocusY);
        else
            setDefaultZoomCenter();

        mIsScrollGestureDetected = false;
        mIsScaleGestureDetected = false;
        mIsLastPinchZoomFocusSet = false;

        setNewScaleFactor(resultScaleFactor / mPinchZoomSavedMatrixValues[Matrix.MSCALE_X]);

        reloadWebViews();
    }
    //ScaleGestureDetector.OnScaleGestureListener ---------------------------------------- END
    
    //GestureDetector.OnGestureListener ------------------------------------------------------ START
    @Override
    public boolean onDown(MotionEvent e) {
        // Resets all gesture flags at the start of each gesture, so a tap following a double tap
        // is treated normally.
        mIsAfterDoubleTap = false;
        mIsScaleGestureDetected = false;
        mIsScrollGestureDetected = false;
        return true;
    }
    
    @Override
    public void onShowPress(MotionEvent e) {}
    
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // A scroll cancels any pinch state and sets the flag that keeps a pending size callback
        // from rendering.
        mIsScrollGestureDetected = true;
        mIsScaleGestureDetected = false;
        mIsLastPinchZoomFocusSet = false;

        // The PDF buffer was drawn for the old matrix, so the bitmap layer is shown while the page
        // moves.
        switchImageLayerToBitmap();

        matrix.getValues(matrixValues);
        // the page is moved only when zoomed in beyond the fitting scale
        if (matrixValues[Matrix.MSCALE_X] - mMinimumScale > 0.01f)
            setNewOffset(-distanceX, -distanceY);
        return false;
    }
    
    @Override
    public void onLongPress(MotionEvent e) {}
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
    //GestureDetector.OnGestureListener ------------------------------------------------------ END

    //GestureDetector.OnDoubleTapListener ---------------------------------------- START
    @Override
    public boolean onDoubleTap(MotionEvent e) 
    {
        float currentScale = matrixValues[0];
        float newScale;
        if (e != null)
            setZoomCenter(e.getX(), e.getY());
        else
            setDefaultZoomCenter();
        if (Math.abs(matrixValues[0] - mMinimumScale) <= 0.01f)
            // we are in screen-fitting scale => switch to zoomed mode
            newScale = mMinimumScale * 2.0f;
        else
            newScale = mMinimumScale;
        switchImageLayerToBitmap();
        setNewScaleFactor(newScale / matrixValues[0]);
        mIsAfterDoubleTap = true;
        // Deferred with post so the web overlays reload and the PDF is rendered after the current
        // touch handling finishes, with the new matrix in place.
        post(new Runnable()
        {
        	@Override
			public void run() {
				reloadWebViews();
				startPDFRendering();
			}
        });
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e){
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        if (mIsAfterDoubleTap)
            mIsAfterDoubleTap = false;
        else
        {
            LinksLayerViewgroup ll = getLinksLayer();
            if (!ll.hit((int)e.getX(), (int)e.getY(), true))
            {
                matrix.getValues(matrixValues);
                LandscapeBitmapDrawable pageDrawable = (LandscapeBitmapDrawable)bitmapLayer.getDrawable();
                if (pageDrawable != null && Math.abs(matrixValues[0] - mMinimumScale) <= 0.01f)
                {
                    /*
                     * Clicks on favorite areas are handled only at the
                     * screen-fitting scale factor.
                     */
                    matrix.invert(inverted);
                    mClickXYTranslated[0] = e.getX();
                    mClickXYTranslated[1] = e.getY();
                    inverted.mapPoints(mClickXYTranslated);
                    int favIndex = pageDrawable.isPointInFavoriteArea(mClickXYTranslated[0], mClickXYTranslated[1]);
                    if (favIndex >= 0 && getContext() instanceof PageActivity)
                    {
                        final PageActivity parent = (PageActivity)getContext();
                        // pageIndex must have been set through setPageIndex, with an entry for
                        // every favorite index the drawable can return.
                        final int fpIndex = pageIndex[favIndex];
                        // Calls the activity through post, so it runs after this touch callback
                        // returns.
                        post(new Runnable() 
                        {
                        	@Override
							public void run() {
                                parent.favoriteActionOnPage(fpIndex);
							}
                        });
                    }
                }
            }
            mIsScrollGestureDetected = false;
            mIsScaleGestureDetected = false;
            return true;
        }
        return false;
    }
    //GestureDetector.OnDoubleTapListener ---------------------------------------- END

    private void initPDFRendering()
    {
        if (mPDFPath == null)
        {
            if (pdfLayer.getVisibility() != View.INVISIBLE)
                pdfLayer.setVisibility(View.INVISIBLE);
        }
        else
        {
            ObtainPDFArraySize listener = new ObtainPDFArraySize();
            for (int i = 0; i < mPDFPath.length; i++)
            {
                GalteRoApplication.getInstance().getPDFRenderer().obtainPDFSize(this, mPDFPath[i], listener);
            }
        }
    }

    /**
     * True when any array is missing or empty, any rect or size is null, or any scale is within
     * 0.001 of zero; render treats that as "sizes not ready yet".
     */
    private boolean isPDFDataEmpty()
    {
        boolean ret = (pdfRect == null || pdfRect.length == 0 || pdfScales == null || pdfScales.length == 0 || mPdfSize == null || mPdfSize.length == 0);
        if (!ret)
        {
            for (int i = 0; i < pdfRect.length; i++)
                ret = ret || pdfRect[i] == null;
            if (!ret)
            {
                for (int i = 0; i < pdfScales.length; i++)
                    ret = ret || Math.abs(pdfScales[i]) < 0.001f;
                if (!ret)
                {
                    for (int i = 0; i < mPdfSize.length; i++)
                        ret = ret || mPdfSize[i] == null;
                }
            }
        }
        return ret;
    }

    /**
     * Renders only with complete PDF data; otherwise it requests the page sizes again, and that
     * request ends in another render. The buffer is allocated once at the current view size. The
     * bitmap layer stays in front until the render callback swaps the layers.
     */
    public void render()
    {
        boolean setupBitmap = false;
        if (!(pdfRect == null || pdfRect.length == 0 || pdfScales == null || pdfScales.length == 0 || mPdfSize == null || mPdfSize.length == 0 || isPDFDataEmpty()))
        {
            matrix.getValues(matrixValues);

            matrix.invert(inverted);
            screenRect.set(0, 0, getWidth(), getHeight());
            inverted.mapRect(srcRect, screenRect);

            if (mBufferBitmap == null)
            {
                mBufferBitmap = GalteRoApplication.getInstance().getPDFRenderer().obtainBufferBitmap(mDebugPageName, getWidth(), getHeight());
                setupBitmap = true;
            }
            if (bitmapLayer.getVisibility() != View.VISIBLE)
                bitmapLayer.setVisibility(View.VISIBLE);
            if (pdfLayer.getVisibility() != View.INVISIBLE)
                pdfLayer.setVisibility(View.INVISIBLE);

            if (setupBitmap)
                pdfLayer.setImageBitmap(mBufferBitmap);

            OnPDFRenderCallback callback = new OnPDFRenderCallback();
            // The buffer is already the PDF layer's bitmap, so it is cleared before each render.
            mBufferBitmap.eraseColor(Color.BLACK);
            SinglePDFProcessingThread.PDFRenderParams params = new SinglePDFProcessingThread.PDFRenderParams(mBufferBitmap);
            for (int i = 0; i < pdfRect.length; i++)
                if (intersect.setIntersect(srcRect, pdfRect[i]))
                {
                    matrix.mapRect(intersectOnCacheF, intersect);
                    intersectOnCacheF.roundOut(intersectOnCache);
                    // Pixels per PDF unit for this page: a view scale of 2 and a page scale of 0.5
                    // give 1.
                    float pdfSc = matrixValues[0] * pdfScales[i];
                    params.setPDFPathAndIntersectionRect(i, mPDFPath[i], new Rect(intersectOnCache));
                    params.setPDFSizeScale(i, mPdfSize[i], pdfSc);
                    // With scale 2 and translation -1400, the visible region starts at page-strip
                    // x 700; page 1 at x 800 lands at buffer x 200, so its shift is -200 +
                    // 2*(800-800) = -200.
                    params.setPDFShiftInBufferPixels(i, (-intersectOnCache.left + matrixValues[0] * (intersect.left - pdfRect[i].left)), 
                            (-intersectOnCache.top + matrixValues[0] * (intersect.top - pdfRect[i].top)));
                }
                else
                    params.setEmptyMarkAtIndex(i);
            GalteRoApplication.getInstance().getPDFRenderer().renderPDF(mDebugPageName, this, params, callback);
        }
        else
            initPDFRendering();
    }

    /**
     * Nothing is rendered before the loader has delivered paths or while rendering is disabled.
     */
    private void startPDFRendering()
    {
        if (mPDFPath != null && mIsPDFRenderingEnabled)
            render();
    }
    
    public void setChildClickResult(boolean allowInterseption)
    {
        this.allowInterseption = allowInterseption;
    }

    public void setPageIndex(int[] pIndex)
    {
        pageIndex = pIndex;
    }

    /**
     * Shows the scaled bitmap and hides the PDF layer; used whenever the matrix changes faster
     * than a render can follow.
     */
    public void switchImageLayerToBitmap()
    {
        if (bitmapLayer.getVisibility() != View.VISIBLE)
            bitmapLayer.setVisibility(View.VISIBLE);
        if (pdfLayer.getVisibility() != View.INVISIBLE)
            pdfLayer.setVisibility(View.INVISIBLE);
    }

    public void switchImageLayerToPDF()
    {
        if (bitmapLayer.getVisibility() != View.INVISIBLE)
            bitmapLayer.setVisibility(View.INVISIBLE);
        if (pdfLayer.getVisibility() != View.VISIBLE)
            pdfLayer.setVisibility(View.VISIBLE);
    }
    
    /**
     * Re-queries the page sizes, which leads to a new render once all of them are back.
     */
    public void reinitiatePDFRender()
    {
        initPDFRendering();
    }
    
    public boolean isNotZoomed()
    {
    	matrix.getValues(matrixValues);
        // Uses the same 0.01 tolerance as the double-tap and favorite-tap checks.
        return (Math.abs(matrixValues[0] - mMinimumScale) <= 0.01f);
    }

    /**
     * Hides and pauses every visible HtmlOverlayView in the links layer, starting at child 1 so
     * the child at index 0 is skipped.
     */
    private void makeWebViewsInvisible()
    {
        LinksLayerViewgroup linksLayer = getLinksLayer();
        int j = linksLayer.getChildCount();
        View v;
        HtmlOverlayView webv;
        for (int i = 1; i < j; i++)
        {
            v = linksLayer.getChildAt(i);
            // find only web views, which are visible
            if (v.getVisibility() == View.VISIBLE && v instanceof HtmlOverlayView)
            {
                webv = (HtmlOverlayView)v;
                webv.setVisibility(View.INVISIBLE);
                webv.pauseWebRendering();
            }
        }
    }

    /**
     * Resumes and shows every HtmlOverlayView from child 1 on, including any that were already
     * hidden before a pinch.
     */
    private void reloadWebViews()
    {
        LinksLayerViewgroup linksLayer = getLinksLayer();
        int j = linksLayer.getChildCount();
        View v;
        HtmlOverlayView webv;
        for (int i = 1; i < j; i++)
        {
            v = linksLayer.getChildAt(i);
            // find only web views
            if (v instanceof HtmlOverlayView)
            {
            	webv = (HtmlOverlayView)v;
                Log.i("PDFViewLayout", "WebViews reloaded");
                webv.resumeWebRendering();
                if (v.getVisibility() != View.VISIBLE)
                    v.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Draws nothing and reports its bounds as its intrinsic and minimum size, so an ImageView can
     * hold it at the view size set in onLayout while showing no content.
     */
    private class FakePDFDrawable extends Drawable
    {
        public FakePDFDrawable()
        {
            setBounds(0, 0, 0, 0);
        }
        
        @Override
        public void draw(Canvas canvas) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }
        
        @Override
        public int getIntrinsicHeight ()
        {
            return getBounds().height();
        }
        
        @Override
        public int getIntrinsicWidth ()
        {
            return getBounds().width();
        }
        
        @Override
        public int getMinimumHeight ()
        {
            return getBounds().height();
        }
        
        @Override
        public int getMinimumWidth ()
        {
            return getBounds().width();
        }
    }
    
    /**
     * Ignores the returned paths and bitmap because the renderer draws into mBufferBitmap, which
     * is already the PDF layer's image; it redraws that layer and brings it in front of the bitmap
     * layer.
     */
    private class OnPDFRenderCallback implements SinglePDFProcessingThread.IOnPDFRenderingCallback
    {
        @Override
        public void onPDFRenderingCompleted(String[] pathList, Bitmap bmp)
        {
            if (mDisablePDFOutput)
            {
                if (bitmapLayer.getVisibility() != View.VISIBLE)
                    bitmapLayer.setVisibility(View.VISIBLE);
            }
            else
            {
                pdfLayer.invalidate();
                if (bitmapLayer.getVisibility() != View.INVISIBLE)
                    bitmapLayer.setVisibility(View.INVISIBLE);
                if (pdfLayer.getVisibility() != View.VISIBLE)
                    pdfLayer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Collects the asynchronous size answers for all pages, mapping each path back to its page
     * index; the constructor allocates a fresh mPdfSize array, so each new query drops the sizes
     * from before.
     */
    private class ObtainPDFArraySize implements SinglePDFProcessingThread.IOnPDFSizeCallback
    {
        private HashMap<String, Integer> mSizes;

        public ObtainPDFArraySize()
        {
            mSizes = new HashMap<String, Integer>();
            mPdfSize = new PointF[mPDFPath.length];
            for (int i = 0; i < mPDFPath.length; i++)
                mSizes.put(mPDFPath[i], new Integer(i));
        }

        @Override
        public void onObtainPDFSize(String pathList, PointF size) {
            int i = mSizes.get(pathList).intValue();
            float left = 0.0f;
            mPdfSize[i] = size;
            mSizes.remove(pathList);
            // Only the last answer, after which the map is empty, builds the scales and
            // rectangles.
            if (mSizes.size() == 0)
            {
                // compute pdf rectangles
                pdfScales = new float[mPDFPath.length];
                pdfRect = new RectF[mPDFPath.length];
                for (i = 0; i < mPDFPath.length; i++)
                {
                    pdfScales[i] = largePageWidth / mPdfSize[i].x;
                    pdfRect[i] = new RectF(left, 0.0f, left + largePageWidth, mPdfSize[i].y * pdfScales[i]);
                    left += largePageWidth;
                }
                // scales & rectangles calculated
                // vertically center the pages of a two-page spread
                if (mPDFPath.length == 2)
                {
                    for (i = 0; i < mPDFPath.length; i++)
                        if (pdfRect[i].bottom < largePageHeigt)
                        {
                            float dy = (largePageHeigt - pdfRect[i].bottom) / 2.0f;
                            pdfRect[i].top += dy;
                            pdfRect[i].bottom += dy;
                        }
                }
                // During a scroll or pinch the data is kept but nothing is rendered; the next zoom
                // or double tap triggers the render.
                if (mIsScrollGestureDetected || mIsScaleGestureDetected)
                    return;
                startPDFRendering();
            }
        }
    }

    /**
     * run is posted from dispatchDraw and starts the loader thread with the bitmap layer in front;
     * onPDFLoadCompleted stores the paths and drops the loader, so dispatchDraw does not start
     * another one, then requests the page sizes.
     */
    private class PDFLoadEvent implements Runnable, PDFLoader.OnPDFLoaderListener
    {
        @Override
        public void run()
        {
            if (pdfLayer.getVisibility() != View.INVISIBLE)
                pdfLayer.setVisibility(View.INVISIBLE);
            if (bitmapLayer.getVisibility() != View.VISIBLE)
                bitmapLayer.setVisibility(View.VISIBLE);
            mPDFLoader.start();
        }

        @Override
        public void onPDFLoadCompleted(String[] sources)
        {
            mPDFPath = sources;
            mPDFLoader = null;
            initPDFRendering();
        }
    }
}
