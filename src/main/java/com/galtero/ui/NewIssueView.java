/*
 * Draws an issue cover tile: the cover bitmap scaled into the padded area, the issue name, a
 * download arrow when the issue is not stored locally, and a page-curl badge showing the saved
 * page. In indicator mode the name box becomes a progress bar with a "current/total" label.
 * setIssueId starts loading the cover: the shared bitmap cache is checked first, otherwise the
 * shared parallel downloader fetches the image. When the download completes, the view (registered
 * as the downloader's listener) starts a JPEGDecodingThread, which decodes off the UI thread and
 * posts the result back to the main looper. cancelCurrentCover undoes all of this when the view is
 * detached or its issue changes.
 */
package com.galtero.ui;

import android.content.Context;
import android.content.res.Configuration;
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
import android.view.ViewGroup;
import android.view.ViewParent;

import com.galtero.GalteRoApplication;
import com.galtero.db.CurrentPageHelper;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.helper.BitmapDebugContainer;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Issue;
import com.jalrevo.theactuary.R;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Implements the downloader listener so completion and error callbacks for its own download group
 * reach it; callbacks for other groups are ignored.
 */
public class NewIssueView extends View implements IOnDownloadCompleteListener {

	private static final String TAG = NewIssueView.class.getSimpleName();
	private static final boolean DEBUG_VIEW = false;
	private static final boolean DEBUG = false;

	// Base page makeup parameters
	public static final int PADDING = 10;

	// Standard parameters
	private String mHashCode;
	/**
	 * Current decoding thread, or null; the thread clears this itself when it finishes, and
	 * onAttachedToWindow restarts loading only while it is null.
	 */
	private Thread mDecodingTask;

	// Issue structure parameters
	private int mIssueId;
	/**
	 * Parsed once from a string resource with Integer.parseInt, so a non-numeric resource throws
	 * here; paired with the tag's issue id to look up the saved page.
	 */
	private int mMagazineId;

	/**
	 * True after setIndicatorView and false after setTextView; switches drawIssueName between the
	 * plain name and the progress bar, and hides the page badge.
	 */
	private boolean mViewIndicator = false;
	private boolean isForminDownloadStructure = false;

	/**
	 * Numerator and denominator of the indicator bar; for example, page 3 of 12 fills a quarter of
	 * the name box.
	 */
	private int mCurrentPage;
	private int mTotalPages;

	// Download parameters
	private int mCoverLoadGroup;

	// Bmp data
	private Bitmap mMainBitmap;

	/**
	 * Reused on every onDraw so drawing allocates no rectangles or matrices.
	 */
	private RectF mContentRect = new RectF();
	private RectF mSrcRect = new RectF();
	private Matrix mContentMatrix = new Matrix();

	// Local paint structure
	private IssuePaintParams localPaintParams;

	public NewIssueView(Context context) {
		super(context);
		init();
	}

	public NewIssueView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NewIssueView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setFormingDownloadStructure(boolean b) {
		isForminDownloadStructure = b;
	}

	public boolean isFormingDownloadStructure() {
		return isForminDownloadStructure;
	}

	public void setIndicatorView(int currentPage, int totalPage) {
		mViewIndicator = true;
		mCurrentPage = currentPage;
		mTotalPages = totalPage;
		invalidate();
	}

	public boolean isIndicatorMode() {
		return mViewIndicator;
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	public int getNumPages() {	
		return mTotalPages;
	}

	/**
	 * Leaves indicator mode; in portrait it forces a parent invalidation past the six-second
	 * throttle.
	 */
	public void setTextView(int sreenMode) {
		mViewIndicator = false;
		invalidate();
		if (sreenMode == Configuration.ORIENTATION_PORTRAIT)
			performRefresh(true);
	}

	/**
	 * Uses a non-forced refresh, so frequent page updates reach the parent at most once per six
	 * seconds.
	 */
	public void updateIndicator(int newPage, int screenMode) {
		mCurrentPage = newPage;
		invalidate();
		if (screenMode == Configuration.ORIENTATION_PORTRAIT)
			performRefresh(false);
	}

	private void init() {
		mHashCode = TAG + "@" + Integer.toHexString(hashCode());

		mIssueId = -1;
		mMagazineId = Integer.parseInt(GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id));

		// The paint parameters are shared through the application, so only the first view that
		// finds them incomplete decodes the bitmaps, and later views reuse them.
		localPaintParams = GalteRoApplication.getInstance().getIssuePaintParams();
		mCoverLoadGroup = -1;
		
		if (!localPaintParams.isCompleted()) {
			Resources res = getResources();

			Paint textPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
			int color = res.getColor(R.color.text_color);
			textPaint.setColor(color);
			textPaint.setAntiAlias(true);

			Paint localBkgPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
			int bkgcolor = res.getColor(R.color.bg_pagenumber);
			localBkgPaint.setColor(bkgcolor);

			Bitmap localArrowBitmap = BitmapFactory.decodeResource(res, R.drawable.arrow);
			Bitmap localCurlBitmap = BitmapFactory.decodeResource(res, R.drawable.page_curl);

			localPaintParams.init(textPaint, localBkgPaint, localArrowBitmap, localCurlBitmap);
		}
	}

	/**
	 * This method could be called by UI-thread only!
	 */
	public void setIssueId(int newIssueId) {
		boolean shouldStartDownload = false;
		if (newIssueId != mIssueId) shouldStartDownload = true;
		// Loading restarts only when the id really changes, so binding the same issue again keeps
		// the current cover; -1 means no earlier cover exists to cancel.
		if ((mIssueId != -1) && shouldStartDownload) {
			cancelCurrentCover();
			mMainBitmap = null; // cancel super's draw...
		}
		mIssueId = newIssueId;
		if (shouldStartDownload) startSmallCoverDecodingTask();
	}

	/**
	 * interrupt() is overridden in JPEGDecodingThread to also cancel a decode that is already in
	 * progress.
	 */
	private void removeDecodingTask() {
		if (mDecodingTask != null) {
			if (mDecodingTask.isAlive()) mDecodingTask.interrupt();
		}
		mDecodingTask = null;
	}

	// --- Regular implementation ---
	protected void onDraw(Canvas canvas) {
		if (canvas != null) {
			// cancelCurrentCover recycles the bitmap, and drawing a recycled bitmap throws, so
			// both cases skip the cover.
			boolean isEmptySmallCover = mMainBitmap == null || mMainBitmap.isRecycled();

			if (!isEmptySmallCover) {
				mSrcRect.set(0, 0, mMainBitmap.getWidth(), mMainBitmap.getHeight());
				mContentRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight()
						- getPaddingBottom());
				// CENTER keeps the aspect ratio: a 480x640 bitmap in a 300x300 area scales by
				// min(0.625, 0.46875), giving 225x300 with 37.5 px on each side.
				mContentMatrix.setRectToRect(mSrcRect, mContentRect, Matrix.ScaleToFit.CENTER);
				canvas.drawBitmap(mMainBitmap, mContentMatrix, null);
			}

			// Text comes from the Issue in the view's tag, while the cover comes from mIssueId;
			// the two are set separately.
			Issue localIssue = (Issue)getTag();
			if ((localIssue != null) && (localIssue.getId() >= 0)) {
				drawIssueName(canvas, localIssue.getName());
				boolean isLocalArchive = GalteRoApplication.getInstance().getMainActivityIssueCache().isDownloaded(localIssue.getId());
				if (!isLocalArchive) {
					drawDownloadButtom(canvas);
				}
				// The stored page is shown plus one, so stored 4 reads "5"; a stored 0 shows no
				// badge.
				int pageNumber = CurrentPageHelper.getInstance(getContext()).getCurrentPage(mMagazineId, localIssue.getId());
				if ((pageNumber > 0) && (!mViewIndicator)) {
					drawCurrentPageNumber(canvas, pageNumber + 1);
				}
			}
		}
	}
	
	RectF drawIssueName_rounds = new RectF();
	RectF drawIssueName_indicator = new RectF();
	RectF drawIssueName_loadTextRounds = new RectF();
	Rect drawIssueName_bounds = new Rect();
	Rect drawIssueName_loadTextBounds = new Rect();
	
	private void drawIssueName(Canvas canvas, String name) {
		Paint localBkgPaint = localPaintParams.getBgPaint();
		Paint localTextPaint = localPaintParams.getTextPaint();
		String loadText = new StringBuilder().append(mCurrentPage).append("/").append(mTotalPages).toString();

		if ((localBkgPaint == null) || (localTextPaint == null)) return;

		localBkgPaint.getTextBounds(name, 0, name.length(), drawIssueName_bounds);

		// Centered horizontally with the baseline at 85% of the height; for a 300x400 view and 120
		// px of text, x is 90 and y is 340.
		int _xBkg = getWidth() / 2 - drawIssueName_bounds.width()  / 2;
		int _yBkg = (int) (getHeight() * 0.85);

		// Text bounds are relative to the baseline (top is negative), so offsetting them by the
		// draw position frames the text drawn there, with 3 px of margin added next.
		drawIssueName_bounds.offset(_xBkg, _yBkg);
		drawIssueName_rounds.set(drawIssueName_bounds.left - 3, drawIssueName_bounds.top - 3, drawIssueName_bounds.right + 3, drawIssueName_bounds.bottom + 3);
		canvas.drawRoundRect(drawIssueName_rounds, 3, 3, localBkgPaint);

		if (!mViewIndicator) {
			canvas.drawText(name, _xBkg, _yBkg, localTextPaint);
		} else {
			drawIssueName_indicator.set(drawIssueName_rounds);
			// The bar width is the page fraction of the name box; a 100 px box at page 3 of 12
			// ends 25 px from its left.
			drawIssueName_indicator.right = drawIssueName_indicator.left + ((float) mCurrentPage / (float) mTotalPages) * (drawIssueName_rounds.right - drawIssueName_rounds.left);
			canvas.drawRoundRect(drawIssueName_indicator, 3, 3, localTextPaint);

			localBkgPaint.getTextBounds(loadText, 0, loadText.length(), drawIssueName_loadTextBounds);

			// The label is right-aligned 6 px from the right edge, with its baseline at 15% of the
			// height.
			int _x = getWidth() - 6 - drawIssueName_loadTextBounds.width();
			int _y = (int) (getHeight() * 0.15);

			drawIssueName_loadTextBounds.offset(_x, _y);
			drawIssueName_loadTextRounds.set(drawIssueName_loadTextBounds.left - 3, drawIssueName_loadTextBounds.top - 3, drawIssueName_loadTextBounds.right + 3, drawIssueName_loadTextBounds.bottom + 3);
			canvas.drawRoundRect(drawIssueName_loadTextRounds, 3, 3, localBkgPaint);

			canvas.drawText(loadText, _x, _y, localTextPaint);
		}
	}
	
	private RectF drawDownloadButtom_rounds = new RectF();

	private void drawDownloadButtom(Canvas canvas) {
		Bitmap arrowBitmap = localPaintParams.getArrow();
		Paint localBkgPaint = localPaintParams.getBgPaint();
		Paint localTextPaint = localPaintParams.getTextPaint();

		int _xDownloadToolbar, _yDownloadToolbar;
		int width, height;
		if (arrowBitmap == null || localBkgPaint == null || localTextPaint == null) return;

		width = arrowBitmap.getWidth();
		height = arrowBitmap.getHeight();

		// The arrow is centered; a 64x64 arrow in a 300x400 view is drawn at (118, 168), inside a
		// 3 px rounded frame.
		_xDownloadToolbar = getWidth() / 2 - width / 2;
		_yDownloadToolbar = getHeight() / 2 - height / 2;

		drawDownloadButtom_rounds.set(_xDownloadToolbar - 3, _yDownloadToolbar - 3, _xDownloadToolbar + width + 3 , _yDownloadToolbar + height + 3);
		canvas.drawRoundRect(drawDownloadButtom_rounds, 3, 3, localBkgPaint);

		canvas.drawBitmap(arrowBitmap, _xDownloadToolbar, _yDownloadToolbar, localTextPaint);
	}
	
	private Rect drawCurrentPageNumber_bounds = new Rect();
	
	private void drawCurrentPageNumber(Canvas canvas, int pageNumber) {
		Paint localTextPaint = localPaintParams.getTextPaint();
		Bitmap pageCurlBitmap = localPaintParams.getCurr();

		if ((localTextPaint == null) || (pageCurlBitmap == null)) return;

		int paddingLeft = getPaddingLeft();
		String currentPageText = String.valueOf(pageNumber);
		localTextPaint.getTextBounds(currentPageText, 0,
				currentPageText.length(), drawCurrentPageNumber_bounds);

		// Badge side is a third of the width minus the left padding counted twice; width 330 with
		// padding 15 gives 100 px, and the curl is rescaled to that on each draw.
		int containerWidth = (getWidth() - paddingLeft * 2) / 3;
		// Views too narrow for a positive badge size draw no badge.
		if (containerWidth > 0) {
			Bitmap _localCurl = Bitmap.createScaledBitmap(pageCurlBitmap, containerWidth, containerWidth, true);
			canvas.drawBitmap(_localCurl, 
					getWidth() - containerWidth - paddingLeft, 0, localTextPaint);
	
			// The number is right-aligned inside the badge, PADDING in from its right edge, with
			// its baseline PADDING below the text height.
			float _xText = getWidth() - drawCurrentPageNumber_bounds.width() - NewIssueView.PADDING - paddingLeft;
			float _yText = drawCurrentPageNumber_bounds.height()	+ NewIssueView.PADDING;
	
			canvas.drawText(currentPageText, _xText, _yText, localTextPaint);
		}
	}

	private final Rect performRefresh_dirty = new Rect();
	private long invalidateTime;

	public void performRefresh(boolean isForced) {
		// invalidateTime changes only when a ViewGroup parent was invalidated, so a call made
		// without a parent does not restart the six-second window.
		if (((System.currentTimeMillis() - invalidateTime) > 6000L) || isForced) { // not more than 1 per 6 seconds!
			ViewParent v = getParent();
			if ((v != null) && (v instanceof ViewGroup)) {
				ViewGroup vg = (ViewGroup) v;
				// Left/top/right/bottom are in the parent's coordinates, so only this view's area
				// of the parent is marked dirty.
				performRefresh_dirty.set(getLeft(), getTop(), getRight(), getBottom());
				vg.invalidate(performRefresh_dirty);
				invalidateTime = System.currentTimeMillis();
			}
		}
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Resumes loading after a detach: the id is set, but there is no bitmap, no pending
		// download group and no decoding thread.
		if ((mIssueId != -1) && (mMainBitmap == null) && (mCoverLoadGroup == -1) && (mDecodingTask == null))
			startSmallCoverDecodingTask();
	}

	protected void onDetachedFromWindow() {
		cancelCurrentCover();
		super.onDetachedFromWindow();
	}

	/**
	 * Recycles the cover and removes it from the shared cache, because the cache holds that same
	 * bitmap. Each step swallows Throwable so teardown always reaches the group and field resets.
	 */
	private void cancelCurrentCover() {
		// Cancel download and decoding
		if (mMainBitmap != null) {
			mMainBitmap.recycle();
			mMainBitmap = null;
			try {
				GalteRoApplication.getInstance().getBitmapCache().remove(
						generateLargeCoverImageKey());
			} catch (Throwable t) {
			}
		}
		try {
			GalteRoApplication.getParallelDownloaderInstance().removeListener(this);
		} catch (Throwable t) {
		}
		removeDecodingTask();
		// Only positive group ids are removed from the downloader; -1 means no download is
		// pending.
		if (mCoverLoadGroup > 0) {
			try {
				GalteRoApplication.getParallelDownloaderInstance().removeGroup(mCoverLoadGroup);
			} catch (Throwable t) {
			}
		}
		mCoverLoadGroup = -1;
		mMainBitmap = null;
	}

	@Override
	public void onNoSDCardListener() {
		// do nothing
	}

	@Override
	public void onErrorDownloadListener(
			ParallelDownloader.DownloadStreamInfo dsi) {
		// Unregisters and resets the group so a later attach can start a new download.
		if ((mCoverLoadGroup != -1)
				&& (mCoverLoadGroup == dsi.groupId)) {
			GalteRoApplication.getParallelDownloaderInstance().removeListener(this);
			if (mCoverLoadGroup == dsi.groupId)
				mCoverLoadGroup = -1;
		}
	}

	@Override
	public void onDownloadCompleteListener(
			ParallelDownloader.DownloadStreamInfo dsi) {
		if ((mCoverLoadGroup != -1)
				&& (mCoverLoadGroup == dsi.groupId)) {
			GalteRoApplication.getParallelDownloaderInstance().removeListener(this);
			if (mCoverLoadGroup == dsi.groupId) {
				mCoverLoadGroup = -1;
				// dsi.local is the path of the downloaded file, decoded off the UI thread.
				mDecodingTask = new JPEGDecodingThread(dsi.local);
				mDecodingTask.start();
			}
		}
	}

	private void startSmallCoverDecodingTask() {
		// The listener is registered before the download is requested, and also on a cache hit;
		// cancelCurrentCover removes it.
		GalteRoApplication.getParallelDownloaderInstance().addListener(this);

		IssueListPartialDownloader.Magazine arch = GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine();

		IssueListPartialDownloader.Magazine.Issue issue = arch.getIssueByID(mIssueId);
		String urlCover960 = issue.getImgURL960();

		LruCache<String, BitmapDebugContainer> bc = GalteRoApplication.getInstance().getBitmapCache();

		BitmapDebugContainer largeCover = bc.get(generateLargeCoverImageKey());

		if (largeCover == null) {
			// The returned group id is what the download callbacks are matched against.
			mCoverLoadGroup = GalteRoApplication.getParallelDownloaderInstance().downloadPersistently(urlCover960, mIssueId, null);
		} else {
			mMainBitmap = largeCover.getBitmap();
			invalidate();
		}
	}

	private String generateLargeCoverImageKey() {
		// Cache key per issue, for example issue 42 gives "issuecovergallery_large_42".
		return "issuecovergallery_large_" + mIssueId;
	}

	private class JPEGDecodingThread extends Thread {
		private String mImgFilename;
		private BitmapFactory.Options mDecodeOpts;
		private Bitmap mBitmap;
		private Handler mUIHandler;
		/**
		 * Captured when the thread is built, that is, when the download completed; compared on the
		 * UI thread to drop covers for an issue the view no longer shows.
		 */
		private final int mThreadIssueId = mIssueId;

		public JPEGDecodingThread(String imgFile) {
			super();
			mImgFilename = imgFile;
			mDecodeOpts = new BitmapFactory.Options();
			mDecodeOpts.inScaled = false; // we need physical pixels here
			mDecodeOpts.inInputShareable = true;
			mDecodeOpts.inPurgeable = true;
			mUIHandler = new Handler(Looper.getMainLooper());
		}

		public void interrupt() {
			// mCancel asks BitmapFactory to abort a decode already running, since a thread
			// interrupt alone does not stop it.
			mDecodeOpts.mCancel = true;
			super.interrupt();
		}

		public void run(){
			try {
				RandomAccessFile imgFile = new RandomAccessFile( mImgFilename, "r" );
				FileDescriptor imgFD = imgFile.getFD();
				mBitmap = BitmapFactory.decodeFileDescriptor(imgFD, null, mDecodeOpts);
				imgFile.close();
			} catch (IOException e) {
				// A read failure posts an event that clears the cover on the UI thread.
				mUIHandler.post(mCoverImageFailsEvent);
				mDecodingTask = null;
				return;
			}
			
			// An interrupted thread or a null decode posts nothing, so the view keeps whatever it
			// had.
			if ((mBitmap != null) && !isInterrupted()) {
				mUIHandler.post(mCoverImageSetupEvent);
			} else {
				if (!isInterrupted() && mBitmap == null) {
				}
			}
			mDecodingTask = null;
		}

		private Runnable mCoverImageSetupEvent = new Runnable() {
			public void run() {
				// Runs on the main looper, so mIssueId is read on the UI thread; the cache key
				// built here uses mIssueId, which equals mThreadIssueId inside this check.
				if (!isInterrupted() && (mThreadIssueId == mIssueId)) {
					LruCache<String, BitmapDebugContainer> bc = GalteRoApplication.getInstance().getBitmapCache();
					bc.put(generateLargeCoverImageKey(), new BitmapDebugContainer(mBitmap));
					mMainBitmap = mBitmap;
					invalidate();
				}
			}
		};

		private Runnable mCoverImageFailsEvent = new Runnable() {
			public void run() {
				if (!isInterrupted()) {
					mMainBitmap = null;
					invalidate();
				}
			}
		};
	}

}
