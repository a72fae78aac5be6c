/*
 * Shows one magazine issue cover and draws its title, a download arrow and a page badge over it,
 * loading the cover image in a small (320) and a large (960) size in the background. setIssueId
 * and startSmallCoverDecodingTask look up cached bitmaps by file name through the cover size hint
 * cache and the shared LruCache. When a bitmap is missing they post a JPEGLoadingTask, which
 * downloads through the parallel downloader, or a JPEGDecodingTask, which decodes a local file.
 * Decoded bitmaps come back on the UI thread, go into the shared cache and trigger a redraw.
 * Scroll callbacks cancel unfinished work when scrolling starts and restart it when it finishes.
 * The four task fields are cleared by the tasks themselves, so a null field means a new task of
 * that kind may be posted.
 */
package com.galtero.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.view.View;

import com.galtero.GalteRoApplication;
import com.galtero.db.CurrentPageHelper;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.helper.BitmapDebugContainer;
import com.galtero.helper.CoverSizeHintCache;
import com.galtero.origin.BackgroundTaskExecutor;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.jalrevo.theactuary.R;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.CountDownLatch;

/**
 * Implements the scroll and visibility listener interfaces so that a scrolling parent can pause,
 * resume and trim cover work for this view.
 */
public class IssueView extends View implements IScrollListener, IOnInvisibilityListener {
    /**
     * -1 means no issue yet; setIssueId skips cancelling when the previous value is -1, which is
     * why onScrollFinished resets it to -1 before calling setIssueId again.
     */
    private int mIssueId;


    /**
     * Used only in indicator mode, for the progress fill and the "page/total" text drawn by
     * drawIssueName.
     */
    private int mCurrentPage;
    private int mTotalPages;
    private boolean mViewIndicator = false;

    /**
     * Only stored and returned by this class; nothing here reads it while drawing.
     */
    private boolean isForminDownloadStructure = false;

    /**
     * Pixel gap between the page number text and the right and top edges in drawCurrentPageNumber.
     */
    public static final int PADDING = 10;

    /**
     * When the parent reports scrolling, setIssueId defers decoding and onDraw prefers the small
     * bitmap.
     */
    private IScrollStartFinishTracker mScrollableParent;
    private JPEGLoadingTask mLoadingTask;
    private JPEGDecodingTask mDecodingTask;
    private BitmapDebugContainer mSmallCoverBitmap;
    private JPEGLoadingTask mLargeLoadingTask;
    private BitmapDebugContainer mLargeCoverBitmap;
    private JPEGDecodingTask mLargeDecodingTask;
    /**
     * Once disableDrawing sets this to false, onDraw draws nothing; no method in this class sets
     * it back to true.
     */
    private boolean mIsDrawingEnabled = true;
    /**
     * These rects, the matrix and the corner array are reused on every onDraw to avoid allocating
     * during drawing.
     */
    private RectF mContentRect = new RectF();
    private RectF mSrcRect = new RectF();
    private Matrix mContentMatrix = new Matrix();
    /**
     * The bitmap's top-right corner mapped into view coordinates, computed on the first successful
     * draw and then reused as the vertical position of the page badge.
     */
    private float[] mTRCorner = new float[2];
    /**
     * The scaled bitmap rectangle in view coordinates. Before any bitmap has been drawn it is all
     * zeros, so "Loading..." is laid out against a zero width and height.
     */
    private RectF mBitmapBounds = new RectF();
    private boolean mIsTRCornerSet = false;
    /**
     * Parsed from a string resource in init, so Integer.parseInt throws if that resource is not a
     * decimal integer. Paired with the issue id as the key for CurrentPageHelper.
     */
    private int mMagazineId;

    /**
     * Shared by all issue views through the application object; init fills it only on the first
     * view that finds it not completed.
     */
    private IssuePaintParams localPaintParams;

    public IssueView(final Context context) {
        super(context);
        init();
    }

    public IssueView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IssueView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setFormingDownloadStructure(final boolean isForming) {
        isForminDownloadStructure = isForming;
    }

    public boolean isFormingDownloadStructure() {
        return isForminDownloadStructure;
    }

    /**
     * Switches to indicator mode. drawIssueName then draws a progress bar and "page/total" instead
     * of the title, and onDraw suppresses the current page badge.
     */
    public void setIndicatorView(final int page, final int total) {
        mViewIndicator = true;
        mCurrentPage = page;
        mTotalPages = total;
        invalidate();
    }

    public boolean isIndicatorMode() {
        return mViewIndicator;
    }

    public int getCurrentPage() { return mCurrentPage; }

    public int getNumPages() {
        return mTotalPages;
    }

    /**
     * Returns to title mode; the stored page counts stay as they were.
     */
    public void setTextView(final int total) {
        mViewIndicator = false;
        invalidate();
    }

    /**
     * Updates only the current page; mTotalPages keeps the value from setIndicatorView.
     */
    public void updateIndicator(final int page, final int total) {
        mCurrentPage = page;
        invalidate();
    }

    private void init() {
        final GalteRoApplication app = GalteRoApplication.getInstance();
        // Zero padding makes mContentRect cover the whole view and makes getPaddingLeft 0 in
        // drawCurrentPageNumber unless padding is changed later.
        setPadding(0, 0, 0, 0);
        mIssueId = -1;
        // In the layout editor the application singletons are not touched, so localPaintParams
        // stays null there.
        if (!isInEditMode()) {
            localPaintParams = app.getIssuePaintParams();
            mMagazineId = Integer.parseInt(app.getResources().getString(R.string.magazine_id));

            // paint params are shared by all issue views, set them up only once
            if (!localPaintParams.isCompleted()) {
                final Resources resources = getResources();

                // FILTER_BITMAP_FLAG matters because the text paint is also used to draw the arrow
                // and page curl bitmaps.
                final Paint textPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
                final int textColor = resources.getColor(R.color.text_color);
                textPaint.setColor(textColor);
                textPaint.setAntiAlias(true);

                final Paint bgPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
                final int bgColor = resources.getColor(R.color.bg_pagenumber);
                bgPaint.setColor(bgColor);

                // Decoded once and kept in the shared paint params, so every view draws the same
                // arrow and curl bitmaps.
                final Bitmap arrow = BitmapFactory.decodeResource(resources, R.drawable.arrow);
                final Bitmap curr = BitmapFactory.decodeResource(resources, R.drawable.page_curl);

                localPaintParams.init(textPaint, bgPaint, arrow, curr);
            }
        }
    }


    /**
     * Example: going from id 5 to id 7 cancels all tasks and clears both bitmaps before starting
     * again. Setting id 7 again cancels nothing but still runs startSmallCoverDecodingTask, which
     * posts only when the task fields are null.
     */
    public void setIssueId(final int newIssueId) {
        boolean isIssueChanged = false;
        if (newIssueId != mIssueId) {
            isIssueChanged = true;
        }
        if (mIssueId != -1 && isIssueChanged) {
            cancelCurrentCover(true);
        }
        mIssueId = newIssueId;

        // start decoding only when the parent is not scrolling
        if (mScrollableParent == null || !mScrollableParent.inScrolling()) {
            startSmallCoverDecodingTask();
        }
    }

    /**
     * Cancels the small and large decoding tasks. Each task's cancel also nulls its own field, and
     * both fields are nulled here as well.
     */
    private void removeDecodingTask() {
        if (mDecodingTask != null) {
            mDecodingTask.cancel();
            GalteRoApplication.getInstance().getBackgroundExecutor()
                    .cancelBackgroundTask(getContext(), mDecodingTask);
        }
        mDecodingTask = null;
        if (mLargeDecodingTask != null) {
            mLargeDecodingTask.cancel();
            GalteRoApplication.getInstance().getBackgroundExecutor()
                    .cancelBackgroundTask(getContext(), mDecodingTask);
        }
        mLargeDecodingTask = null;
    }

    /**
     * Used to stop all further drawing of this view; see mIsDrawingEnabled.
     */
    public void disableDrawing() {
        mIsDrawingEnabled = false;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // ! never assume passed canvas is not null
        if (canvas != null && mIsDrawingEnabled) {

            // Picks the bitmap to draw. While the parent scrolls and a small bitmap exists, the
            // small one is used. Otherwise the large one is used, falling back to the small one.
            // If neither exists, only the text is drawn.
            BitmapDebugContainer activeBitmap = mLargeCoverBitmap;

            if (mScrollableParent != null && mScrollableParent.inScrolling() && mSmallCoverBitmap != null) {
                // draw faster small image on scrolling if possible
                activeBitmap = mSmallCoverBitmap;
            } else if (activeBitmap == null) {
                activeBitmap = mSmallCoverBitmap;
            }

            // the small cover is available but the large one is not,
            // start loading or decoding the large cover
            if (mSmallCoverBitmap != null && mLargeCoverBitmap == null && mLargeLoadingTask == null
                    && mLargeDecodingTask == null) {
                // Requests the large cover at most once: both large task fields must be null, and
                // each task clears its field when it finishes or is cancelled.
                final GalteRoApplication app = GalteRoApplication.getInstance();
                final CoverSizeHintCache csc = app.getCoverSizeCache();

                final IssueListPartialDownloader loader = app.getIssueListPartialDownloader();
                final IssueListPartialDownloader.Magazine arch = loader.getMagazine();
                final IssueListPartialDownloader.Magazine.Issue issue = arch.getIssueByID(mIssueId);

                // Without a known local file name for the large cover it must be downloaded first;
                // otherwise the known file is decoded directly.
                if (!csc.containsIssueIdLargeCoverFilename(mIssueId)) {
                    mLargeLoadingTask = new JPEGLoadingTask(mIssueId, issue.getImgURL960(), true);
                    app.getBackgroundExecutor().postBackgroundTask(getContext(), mLargeLoadingTask);
                } else {
                    mLargeDecodingTask = new JPEGDecodingTask(csc.getLargeCoverFileName(mIssueId), mIssueId, true);
                    app.getBackgroundExecutor().postBackgroundTask(getContext(), mLargeDecodingTask);
                }
            }

            boolean isDrawableRecycled;
            // A missing container, a missing bitmap and a recycled bitmap are all treated alike.
            // The bitmap is then skipped, and mBitmapBounds keeps its previous value for the text
            // layout.
            if (activeBitmap == null || activeBitmap.getBitmap() == null || activeBitmap.getBitmap().isRecycled()) {
                isDrawableRecycled = true;
            } else {
                // drawable is valid
                isDrawableRecycled = false;
            }

            if (!isDrawableRecycled) {
                final int activeBmWidth = activeBitmap.getBitmap().getWidth();
                final int activeBmHeight = activeBitmap.getBitmap().getHeight();
                mSrcRect.set(0, 0, activeBmWidth, activeBmHeight);
                mContentRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight()
                        - getPaddingBottom());
                // CENTER keeps the aspect ratio. Example: a 320x480 bitmap in a 200x200 view
                // scales by 0.4167 to 133x200 and is shifted right by about 33, so the mapped
                // bounds become (33.3, 0, 166.7, 200).
                mContentMatrix.setRectToRect(mSrcRect, mContentRect, Matrix.ScaleToFit.CENTER);

                // ! important, keep the mapped bitmap bounds, the text is positioned against them
                mBitmapBounds.set(0, 0, activeBmWidth, activeBmHeight);
                mContentMatrix.mapRect(mBitmapBounds);
                canvas.drawBitmap(activeBitmap.getBitmap(), mContentMatrix, null);

                // Maps the point (bitmap width, 0) only once; in the example above it becomes
                // (166.7, 0).
                if (!mIsTRCornerSet) {
                    mTRCorner[0] = activeBitmap.getBitmap().getWidth();
                    mTRCorner[1] = 0;
                    mContentMatrix.mapPoints(mTRCorner);
                    mIsTRCornerSet = true;
                }
            }

            // The issue data comes from the view tag, not from mIssueId, and the cast fails if the
            // tag holds another type. A null tag or a negative issue id shows "Loading...".
            final IssueListPartialDownloader.Magazine.Issue issue = (IssueListPartialDownloader.Magazine.Issue) getTag();
            if (issue != null && issue.getIssueId() >= 0) {
                final String title = issue.getIssueName();
                this.drawIssueName(canvas, title);

                // The download arrow appears only while the main activity issue cache does not
                // report the issue as downloaded.
                if (!GalteRoApplication.getInstance().getMainActivityIssueCache().isDownloaded(issue.getIssueId())) {
                    // now draw download button
                    this.drawDownloadButtom(canvas);
                }
                // The stored page is zero-based and shown plus one. A stored 0 shows no badge, a
                // stored 4 shows "5", and indicator mode hides the badge.
                final int currPageNumber = CurrentPageHelper.getInstance(getContext()).getCurrentPage(mMagazineId,
                        issue.getIssueId());
                if (currPageNumber > 0 && !mViewIndicator) {
                    this.drawCurrentPageNumber(canvas, currPageNumber + 1);
                }
            } else {
                // just draw "Loading..." until we have the issue data
                this.drawIssueName(canvas, "Loading...");
            }
        }
    }

    /**
     * Reused scratch rects for drawIssueName, so onDraw allocates none of them.
     */
    RectF drawIssueName_rounds = new RectF();
    RectF drawIssueName_indicator = new RectF();
    RectF drawIssueName_loadTextRounds = new RectF();
    Rect drawIssueName_bounds = new Rect();
    Rect drawIssueName_loadTextBounds = new Rect();

    /**
     * Positions everything against mBitmapBounds, so the text follows the scaled cover rather than
     * the view edges.
     */
    private void drawIssueName(final Canvas canvas, final String title) {
        final Paint bgPaint = this.localPaintParams.getBgPaint();
        final Paint txPaint = this.localPaintParams.getTextPaint();
        // Example: page 3 of 10 gives "3/10".
        final String loadText = mCurrentPage + "/" + mTotalPages;

        final int width = (int) (this.mBitmapBounds.right - this.mBitmapBounds.left);
        final int height = (int) (this.mBitmapBounds.bottom - this.mBitmapBounds.top);
        final int firstH = (int) this.mBitmapBounds.top;

        if (bgPaint != null && txPaint != null) {
            // The text is measured with the background paint but drawn with the text paint; the
            // measured box fits the drawn text only while both paints share text size and
            // typeface.
            bgPaint.getTextBounds(title, 0, title.length(), drawIssueName_bounds);

            // center the text horizontally, near the bottom of the bitmap

            final int dx = (width - drawIssueName_bounds.width()) / 2;
            // dx centers the text within the scaled bitmap width, and dy puts the baseline at 85%
            // of the bitmap height below its top. Example: width 133, text width 60 and height 200
            // at top 0 give dx 36 and dy 170.
            final int dy = (int) (0.85F * height + firstH);

            // getTextBounds returns the box relative to the baseline origin, with a negative top,
            // so offsetting by (dx, dy) moves it to where drawText will draw.
            drawIssueName_bounds.offset(dx, dy);

            // add 3 px of space around the text
            drawIssueName_rounds.set(drawIssueName_bounds.left - 3, drawIssueName_bounds.top - 3,
                    drawIssueName_bounds.right + 3, drawIssueName_bounds.bottom + 3);
            canvas.drawRoundRect(drawIssueName_rounds, 3, 3, bgPaint);

            if(!mViewIndicator) {
                canvas.drawText(title, dx, dy, txPaint);
            }
            else {
                drawIssueName_indicator.set(drawIssueName_rounds);
                // Fills the fraction mCurrentPage / mTotalPages of the label width. Example: 3 of
                // 10 over a 66 px label fills 19.8 px. A zero total makes the float division give
                // Infinity, or NaN when the page is also 0.
                drawIssueName_indicator.right=  drawIssueName_indicator.left+(float) mCurrentPage/ mTotalPages * (drawIssueName_rounds.right-drawIssueName_rounds.left);
                canvas.drawRoundRect(drawIssueName_indicator, 3, 3, txPaint);

                bgPaint.getTextBounds(loadText, 0, loadText.length(), drawIssueName_loadTextBounds);

                // Right-aligns the counter 6 px inside the bitmap width and puts its baseline at
                // 15% of the bitmap height.
                final int dxLoad = width - 6 - drawIssueName_loadTextBounds.width();
                final int dyLoad = (int) (0.15F * height + firstH);

                drawIssueName_loadTextBounds.offset(dxLoad, dyLoad);
                drawIssueName_loadTextRounds.set((float) drawIssueName_loadTextBounds.left - 3, (float) drawIssueName_loadTextBounds.top - 3,
                        (float) drawIssueName_loadTextBounds.right + 3, (float) drawIssueName_loadTextBounds.bottom + 3);

                canvas.drawRoundRect(drawIssueName_loadTextRounds, 3, 3, bgPaint);
                canvas.drawText(loadText, dxLoad, dyLoad, txPaint);
            }
        }
    }

    /**
     * Scratch rect reused for the download button background.
     */
    private RectF drawDownloadButtom_rounds = new RectF();

    /**
     * Centers the arrow in the whole view, not in the bitmap. Example: a 200x300 view and a 48x48
     * arrow give position (76, 126) and a background rect of (73, 123, 127, 177).
     */
    private void drawDownloadButtom(final Canvas canvas) {
        final Bitmap arrow = this.localPaintParams.getArrow();
        final Paint bgPaint = this.localPaintParams.getBgPaint();
        final Paint txPaint = this.localPaintParams.getTextPaint();
        if (arrow != null && bgPaint != null && txPaint != null) {

            // center the arrow in the view
            final int width = arrow.getWidth();
            final int height = arrow.getHeight();

            final int dx = -width / 2;
            final int dy = -height / 2;

            final int dxNew = getWidth() / 2 + dx;
            final int dyNew = getHeight() / 2 + dy;

            drawDownloadButtom_rounds.set(dxNew - 3, dyNew - 3, dxNew + width + 3,
                                            dyNew + height + 3);
            canvas.drawRoundRect(drawDownloadButtom_rounds, 3, 3, bgPaint);
            canvas.drawBitmap(arrow, dxNew, dyNew, txPaint);

        }
    }

    /**
     * Scratch rect reused to measure the page number text.
     */
    private Rect drawCurrentPageNumber_bounds = new Rect();

    private void drawCurrentPageNumber(final Canvas canvas, final int currentPage) {
        final Paint paint = this.localPaintParams.getTextPaint();
        final Bitmap curr = this.localPaintParams.getCurr();
        if (paint != null && curr != null) {

            // This is the left padding, which is 0 after init unless changed later.
            final int width = getPaddingLeft();

            final String text = String.valueOf(currentPage);

            // draw page curl in the top right corner, then the number over it
            paint.getTextBounds(text, 0, text.length(), drawCurrentPageNumber_bounds);
            final int dxFull = getWidth() - width * 2;
            // The curl is a square one third of the view width minus twice the left padding.
            // Example: width 200 and padding 0 give a 66 px square at x 134. Views narrower than 3
            // px give 0, and nothing is drawn.
            final int dx = dxFull / 3;
            if (dx > 0) {
                // createScaledBitmap builds a new scaled copy of the curl on every draw.
                canvas.drawBitmap(Bitmap.createScaledBitmap(curr, dx, dx, true),
                        getWidth() - dx, mIsTRCornerSet ? mTRCorner[1] : 0, paint);

                // The number is right-aligned PADDING px from the right edge, and its top sits
                // PADDING px below the mapped top-right corner of the cover.
                canvas.drawText(text,
                        getWidth() - drawCurrentPageNumber_bounds.width() - PADDING - width,
                        (mIsTRCornerSet ? mTRCorner[1] : 0) + drawCurrentPageNumber_bounds.height() + PADDING, paint);
            }
        }
    }

    /**
     * Cancels all tasks, drops both bitmaps and unregisters from the parent, so later scroll
     * events do not reach a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        /* clean up references and settings */
        cancelCurrentCover(true);
        if (mScrollableParent != null) {
            mScrollableParent.removeScrollListener(this);
        }
        super.onDetachedFromWindow();
    }

    /**
     * With clearBitmaps false the bitmaps on screen are kept and only pending work is stopped;
     * onScrollStarted relies on this. Each task's cancel also nulls its own field.
     */
    public void cancelCurrentCover(final boolean clearBitmaps) {
        GalteRoApplication app = GalteRoApplication.getInstance();
        if (clearBitmaps) {
            mLargeCoverBitmap = null;
            mSmallCoverBitmap = null;
        }
        removeDecodingTask();
        if (mLoadingTask != null) {
            mLoadingTask.cancel();
            app.getBackgroundExecutor().cancelBackgroundTask(app, mLoadingTask);
        }
        mLoadingTask = null;
        if (mLargeLoadingTask != null) {
            mLargeLoadingTask.cancel();
            app.getBackgroundExecutor().cancelBackgroundTask(app, mLargeLoadingTask);
        }
        mLargeLoadingTask = null;
    }

    /**
     * Work is cancelled only while a cover is still missing, and the bitmaps are kept. The
     * invalidate lets onDraw switch to the small bitmap during scrolling.
     */
    @Override
    public void onScrollStarted() {
        if (mSmallCoverBitmap == null || mLargeCoverBitmap == null) {
            cancelCurrentCover(false);
        }
        invalidate();
    }

    /**
     * If a cover is still missing, the id is reset to -1 and set again, so setIssueId neither
     * cancels nor clears anything and simply restarts loading. This happens only for ids above 0.
     */
    @Override
    public void onScrollFinished() {
        int issueId = mIssueId;
        if (mSmallCoverBitmap == null || mLargeCoverBitmap == null) {
            // starting anew
            mIssueId = -1;
            // set the issue id again to start decoding promptly
            if (issueId > 0) {
                setIssueId(issueId);
            }
        } else {
            invalidate();
        }
    }

    @Override
    public void setScrollableParent(final IScrollStartFinishTracker parent) {
        mScrollableParent = parent;
    }

    /**
     * Only the large cover download stops here; a running large decode is left to finish.
     */
    @Override
    public void onGoingInvisibleArea() {
        // stop loading the large cover while offscreen
        stopLargeCoverLoadAndDecode();
    }

    @Override
    public void onGoingVisibleArea() {}

    private void stopLargeCoverLoadAndDecode() {
        // only the loading task is stopped, decoding is left to finish
        if (mLargeLoadingTask != null) {
            mLargeLoadingTask.cancel();
        }
        mLargeLoadingTask = null;
    }

    /**
     * Handles both sizes despite its name. It looks up cached bitmaps for this issue and then
     * starts at most one task: the small cover first, then the large one. When both are cached it
     * shows them at once.
     */
    private void startSmallCoverDecodingTask() {
        final GalteRoApplication app = GalteRoApplication.getInstance();
        final IssueListPartialDownloader issueListPartLoader = app.getIssueListPartialDownloader();
        final IssueListPartialDownloader.Magazine arch = issueListPartLoader.getMagazine();
        final IssueListPartialDownloader.Magazine.Issue issue = arch.getIssueByID(mIssueId);
        // Starts as the 320 image URL; on the small cover decode path it is replaced by the known
        // local file name.
        String urlCover960 = issue.getImgURL320();
        final LruCache<String, BitmapDebugContainer> bc = app.getBitmapCache();

        BitmapDebugContainer smallCoverBitmap = null;
        BitmapDebugContainer largeCoverBitmap = null;
        final CoverSizeHintCache csc = app.getCoverSizeCache();
        if (csc.containsIssueIdCoverFilename(mIssueId)) {
            // hope it won't be recycled here...
            smallCoverBitmap = bc.get(csc.getCoverFileName(mIssueId));
        }
        if (csc.containsIssueIdLargeCoverFilename(mIssueId)) {
            // hope it won't be recycled here...
            largeCoverBitmap = bc.get(csc.getLargeCoverFileName(mIssueId));
        }

        // No usable small bitmap in the cache: a known local file is decoded, otherwise the 320
        // image is downloaded. Nothing is posted if a small task is already pending.
        if (smallCoverBitmap == null || smallCoverBitmap.getBitmap() == null) {
            if (mLoadingTask == null && mDecodingTask == null) {
                if (csc.containsIssueIdCoverFilename(mIssueId)) {
                    urlCover960 = csc.getCoverFileName(mIssueId);
                    mDecodingTask = new JPEGDecodingTask(urlCover960, mIssueId, false);
                    app.getBackgroundExecutor().postBackgroundTask(getContext(), mDecodingTask);
                } else {
                    mLoadingTask = new JPEGLoadingTask(mIssueId, urlCover960, false);
                    app.getBackgroundExecutor().postBackgroundTask(app, mLoadingTask);
                }
            }
        } else {
            // The small cover is cached, but the large one must be decoded from a known file or
            // downloaded as the 960 image.
            if (largeCoverBitmap == null || largeCoverBitmap.getBitmap() == null) {
                // that is sad, we have to reload...
                if (mLargeLoadingTask == null && mLargeDecodingTask == null) {
                    if (csc.containsIssueIdLargeCoverFilename(mIssueId)) {
                        final String nameCover960 = csc.getLargeCoverFileName(mIssueId);

                        mLargeDecodingTask = new JPEGDecodingTask(nameCover960, mIssueId, true);
                        app.getBackgroundExecutor().postBackgroundTask(getContext(), mLargeDecodingTask);
                    } else {
                        urlCover960 = issue.getImgURL960();
                        mLargeLoadingTask = new JPEGLoadingTask(mIssueId, urlCover960, true);
                        app.getBackgroundExecutor().postBackgroundTask(app, mLargeLoadingTask);
                    }
                }
            } else {
                // apply bitmap containers
                mSmallCoverBitmap = smallCoverBitmap;
                mLargeCoverBitmap = largeCoverBitmap;
                invalidate();
            }
        }
    }

    /**
     * Decodes one local JPEG file in the background, then applies the result on the UI thread. On
     * success it records the file name in the hint cache, so later lookups can decode without
     * downloading.
     */
    private class JPEGDecodingTask extends BackgroundTaskExecutor.BackgroundTask {
        private Bitmap mBitmap;
        private String mImgFilename;
        private BitmapFactory.Options mDecodeOpts;
        private Handler mUIHandler;
        private int mLocalIID;

        private boolean mIsLargeImage;

        public JPEGDecodingTask(final String imgFile, final int issueId, final boolean isLarge) {
            mIsLargeImage = isLarge;
            mLocalIID = issueId;
            mImgFilename = imgFile;
            // inScaled false decodes at the file's own pixel size, with no density scaling.
            mDecodeOpts = new BitmapFactory.Options();
            mDecodeOpts.inScaled = false;
            mDecodeOpts.inInputShareable = true;
            mDecodeOpts.inPurgeable = true;
            // Bound to the main looper so the result Runnables change the view's bitmap fields and
            // call invalidate on the UI thread.
            mUIHandler = new Handler(Looper.getMainLooper());
        }

        /**
         * Sets the inherited cancel flag, asks any decode in progress to abort through
         * Options.mCancel, removes result Runnables not yet run, and clears the matching field in
         * the view.
         */
        public void cancel() {
            mIsCancelled = true;

            // cancel bitmap decoding...
            mDecodeOpts.mCancel = true;

            mUIHandler.removeCallbacks(mCoverImageSetupEvent);
            mUIHandler.removeCallbacks(mCoverImageFailsEvent);

            // cancel decoding variable...
            if (mIsLargeImage) {
                mLargeDecodingTask = null;
            } else {
                mDecodingTask = null;
            }
        }

        /**
         * An IOException while opening or reading posts the failure event. A null bitmap, from a
         * failed or aborted decode, or a cancel also posts it. Only a non-null, uncancelled result
         * is recorded and posted as success.
         */
        @Override
        public void run() {
            final GalteRoApplication app = GalteRoApplication.getInstance();
            final CoverSizeHintCache csc = app.getCoverSizeCache();
            try {
                final RandomAccessFile imgFile = new RandomAccessFile(mImgFilename, "r");
                final FileDescriptor imgFD = imgFile.getFD();
                mBitmap = BitmapFactory.decodeFileDescriptor(imgFD, null, mDecodeOpts);
                imgFile.close();
            } catch (final IOException e) {
                if (mIsLargeImage) {
                    mLargeDecodingTask = null;
                } else {
                    mDecodingTask = null;
                }
                mUIHandler.post(mCoverImageFailsEvent);
                return;
            }
            if (mBitmap != null && !mIsCancelled) {
                csc.putCoverFilename(mLocalIID, mImgFilename, mIsLargeImage);
                mUIHandler.post(mCoverImageSetupEvent);
            } else {
                mUIHandler.post(mCoverImageFailsEvent);
            }
            if (mIsLargeImage) {
                mLargeDecodingTask = null;
            } else {
                mDecodingTask = null;
            }
        }

        // posted to the UI thread when decoding succeeded
        private Runnable mCoverImageSetupEvent = new Runnable() {
            @Override
            public void run() {
                mDecodingTask = null;
                if (!mIsCancelled) {
                    final GalteRoApplication appInst = GalteRoApplication.getInstance();
                    final LruCache<String, BitmapDebugContainer> bc = appInst.getBitmapCache();
                    if (!mIsLargeImage) {
                        // newly decoded bitmap, put it into the cache
                        mSmallCoverBitmap = new BitmapDebugContainer(mBitmap);
                        mSmallCoverBitmap.setDebugString("issueId " + mIssueId + ", img320");
                        bc.put(mImgFilename, mSmallCoverBitmap);
                    } else {
                        mLargeCoverBitmap = new BitmapDebugContainer(mBitmap);
                        mLargeCoverBitmap.setDebugString("issueId " + mIssueId + ", img960");
                        bc.put(mImgFilename, mLargeCoverBitmap);
                    }
                    invalidate();
                }
            }
        };

        /**
         * Clears the bitmap of the failed size so onDraw stops drawing it. Without a small bitmap,
         * onDraw also stops requesting the large one.
         */
        private Runnable mCoverImageFailsEvent = new Runnable() {
            @Override
            public void run() {
                mDecodingTask = null;
                if (!mIsCancelled) {
                    if (!mIsLargeImage) {
                        mSmallCoverBitmap = null;
                    } else {
                        mLargeCoverBitmap = null;
                    }
                    invalidate();
                }
            }
        };

        /**
         * Results are delivered through mUIHandler instead, so nothing is needed here.
         */
        @Override
        public void postOnUIThread() {}
    }

    /**
     * Downloads one cover through the shared parallel downloader. run registers as a listener,
     * starts the download and blocks on the latch until a callback for its own group or cancel
     * releases it.
     */
    private class JPEGLoadingTask extends BackgroundTaskExecutor.BackgroundTask implements IOnDownloadCompleteListener {
        private String mCoverUrl;
        private boolean mIsLargeCover;
        private ParallelDownloader mPD;
        private String mCoverFilename;
        private boolean mIsLoadedSuccessfully;
        /**
         * Separate from the view's mIssueId, so the task keeps the id it was created for even if
         * the view moves to another issue.
         */
        private int mIssueId;
        private int mCoverGroup;
        /**
         * Count of one: released by success, error or cancel, whichever comes first; further
         * countDown calls have no effect.
         */
        private CountDownLatch mLatch;

        public JPEGLoadingTask(final int issueId, final String url, final boolean isLargeCover) {
            mIssueId = issueId;
            mCoverUrl = url;
            mIsLargeCover = isLargeCover;
            mCoverGroup = -1;
            mLatch = new CountDownLatch(1);
            mPD = GalteRoApplication.getParallelDownloaderInstance();
        }

        /**
         * Downloader errors while unregistering or removing the group are ignored so that cancel
         * always reaches the latch release at its end. The group is removed only for ids above 0.
         */
        public void cancel() {
            mIsCancelled = true;
            mIsLoadedSuccessfully = false;

            // remove the listener since we won't receive data at this point
            try {
                GalteRoApplication.getParallelDownloaderInstance().removeListener(this);
            } catch (final Throwable e) {
                // ignored
            }
            // cancel the group downloading too
            if (mCoverGroup > 0) {
                try {
                    GalteRoApplication.getParallelDownloaderInstance().removeGroup(mCoverGroup);
                } catch (final Throwable e) {
                    // ignored
                }
                mCoverGroup = -1;
            }

            // finally, remove ourself from the loading variable
            if (mIsLargeCover) {
                mLargeLoadingTask = null;
            } else {
                mLoadingTask = null;
            }

            mLatch.countDown();
        }

        /**
         * Events are handled only once downloadPersistently has returned this task's group id and
         * the event carries that id. Resetting the group to -1 makes any later event be ignored.
         */
        @Override
        public void onErrorDownloadListener(final ParallelDownloader.DownloadStreamInfo dsi) {
            // only process our group
            if (mCoverGroup != -1 && mCoverGroup == dsi.groupId) {
                GalteRoApplication.getParallelDownloaderInstance().removeListener(this);
                mCoverGroup = -1;
                mIsLoadedSuccessfully = false;
                mLatch.countDown();
            }
        }

        @Override
        public void onDownloadCompleteListener(final ParallelDownloader.DownloadStreamInfo dsi) {
            // only process our group
            if (mCoverGroup != -1 && mCoverGroup == dsi.groupId) {
                GalteRoApplication.getParallelDownloaderInstance().removeListener(this);
                mCoverGroup = -1;
                mIsLoadedSuccessfully = true;
                // The local file path from the downloader becomes the input of the decoding task
                // posted in postOnUIThread.
                mCoverFilename = dsi.local;
                mLatch.countDown();
            }
        }

        @Override
        public void onNoSDCardListener() {}

        /**
         * Blocks the background thread until the latch is released; the download itself runs in
         * the downloader.
         */
        @Override
        public void run() {
            // add our downloader as listener
            mPD.addListener(this);
            // start the download and wait until it completes, fails or is cancelled
            mCoverGroup = mPD.downloadPersistently(mCoverUrl, mIssueId, null);
            try {
                // An interrupt ends the wait early; mIsLoadedSuccessfully then stays false unless
                // a callback has already set it.
                mLatch.await();
            } catch (final InterruptedException ie) {
                // nothing to do...
            }
        }

        /**
         * Starts decoding if the cover was downloaded, then clears the loading task reference.
         */
        @Override
        public void postOnUIThread() {
            // Chains to a decoding task of the same size on the downloaded file, but only after a
            // successful, uncancelled download. The loading field is cleared in every case, so
            // later checks of that field may post a new task.
            if (mIsLoadedSuccessfully && !mIsCancelled) {
                if (mIsLargeCover) {
                    mLargeDecodingTask = new JPEGDecodingTask(mCoverFilename, mIssueId, mIsLargeCover);
                    GalteRoApplication.getInstance().getBackgroundExecutor()
                            .postBackgroundTask(getContext(), mLargeDecodingTask);
                } else {
                    mDecodingTask = new JPEGDecodingTask(mCoverFilename, mIssueId, mIsLargeCover);
                    GalteRoApplication.getInstance().getBackgroundExecutor()
                            .postBackgroundTask(getContext(), mDecodingTask);
                }
            }
            // finally remove ourselves from corresponding variable...
            if (mIsLargeCover) {
                mLargeLoadingTask = null;
            } else {
                mLoadingTask = null;
            }
        }
    }
}
