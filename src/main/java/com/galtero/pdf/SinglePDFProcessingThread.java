/*
 * Runs PDF work for the UI on one shared background HandlerThread: reading the size of a PDF's
 * first page, rendering the first page of one or more PDFs into regions of a caller's buffer
 * bitmap, and rendering a standalone cover bitmap. Each public request builds a Task, files it in
 * mTaskQueue under a parent object (a View, a Drawable or a path string) and posts it to mHandler.
 * The task then runs MuPDFCore on the worker thread, removes itself from the queue and posts its
 * callback to the main thread. cancelTasks and cancelAllTasks set each task's flag and clear its
 * callback, which the tasks check before working and again when the callback is delivered. Render
 * tasks draw into temporary bitmaps borrowed from a synchronized size-keyed pool and return them
 * after compositing, and getInstance must run first because it starts the thread and creates both
 * handlers.
 */
package com.galtero.pdf;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.FloatMath;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SinglePDFProcessingThread extends HandlerThread
{
	
	/**
	 * Returns "null" for a null object, otherwise the simple class name, "@" and the hash code in
	 * hex, e.g. "Bitmap@1b2c3d".
	 */
	public static final String getClassAndHashCode(Object o)
	{
		return o == null			?
				 "null" 			:
				 o.getClass().getSimpleName() + "@" + Integer.toHexString(o.hashCode());
	}
	
	public static interface IOnPDFSizeCallback
	{
		/**
		 * This method gets called when the size of the first PDF page is obtained
		 * @param pdfPath - path to the PDF
		 * @param pdfPageSize - size of the PDF page. May be null.
		 */
		public void onObtainPDFSize(String pdfPath, PointF pdfPageSize);
	}
	
	public static interface IOnPDFRenderingCallback
	{
		/**
		 * This method gets called when PDF rendering into the buffer bitmap is completed
		 * @param pdfPathsToRenderAtIndexes - PDF paths per parameter index, "null" for empty indexes. Can be null in case of errors
		 * @param renderTargetBitmap - buffer bitmap that was drawn on. Can be equal to null in case of errors
		 */
		public void onPDFRenderingCompleted(String[] pdfPathsToRenderAtIndexes, Bitmap renderTargetBitmap);
	}
	
	public static interface IOnPDFCoverRenderingCallback
	{
		/**
		 * This method gets called when PDF cover is ready
		 * @param renderedBitmap - a new bitmap with rendered cover.
		 * 						If equal to null means an error occurred.
		 */
		public void onPDFCoverRenderingCompleted(Bitmap renderedBitmap);
	}
	
	/**
	 * Holds the temporary per-PDF bitmaps a render task has drawn, each paired by position with
	 * the destination rectangle it covers; entry i of both lists belongs together.
	 */
	private class RenderedBuffers
	{
		private ArrayList<Rect> mDrawingRects = new ArrayList<Rect>();
		private ArrayList<Bitmap> mBufferBitmaps = new ArrayList<Bitmap>();
		
		public RenderedBuffers()
		{
		}
		
		public void addBuffer(Rect bufferDrawingRect, Bitmap bufferBitmap)
		{
			mDrawingRects.add(bufferDrawingRect);
			mBufferBitmaps.add(bufferBitmap);
		}
		
		/**
		 * Passing the same rectangle as source and destination copies only that region of each
		 * buffer onto the same region of the canvas, so areas outside every rect keep what the
		 * canvas already had.
		 */
		public void drawBuffers(Canvas cv)
		{
			for (int i = 0; i < mDrawingRects.size(); i++)
			{
				Rect rect = mDrawingRects.get(i);
				Bitmap buffer = mBufferBitmaps.get(i);
				cv.drawBitmap(buffer, rect, rect, null);
			}
		}
		
		public void eraseBuffers()
		{
			for (Bitmap b : mBufferBitmaps)
			{
				b.eraseColor(Color.TRANSPARENT);
			}
		}
		
		/**
		 * Hands each bitmap back to the pool, where it is erased and marked free, then empties the
		 * bitmap list so a second release or drawBuffers sees no bitmaps; the rectangle list is
		 * left as is.
		 */
		public void release()
		{
			for (Bitmap b : mBufferBitmaps)
			{
				releaseBufferBitmap(b);
			}
			mBufferBitmaps.clear();
		}
	}
	
	/**
	 * Describes one render request: the destination bitmap plus, per integer index, the PDF to
	 * draw, the destination rectangle it fills, its scaled size and its shift. Each setter creates
	 * the index's entry on first use and marks it non-empty; the getters read an existing entry
	 * and throw NullPointerException for an index that was never set.
	 */
	public static class PDFRenderParams
	{
		private class InnerParams
		{
			public String mPDFPath;
			public Rect mIntersectOnCache;
			public int	 mScaledPDFWidth;
			public int	 mScaledPDFHeight;
			public int   mUnscaledShiftX;
			public int   mUnscaledShiftY;
			public boolean mIsEmpty;
		}
		
		private SparseArray<InnerParams> mParams;
		private int mBufferBitmapWidth;
		private int mBufferBitmapHeight;
		private Bitmap mBuffer;
		
		public PDFRenderParams(Bitmap buffer)
		{
			mBufferBitmapWidth = buffer.getWidth();
			mBufferBitmapHeight = buffer.getHeight();
			mBuffer = buffer;
			mParams = new SparseArray<PDFRenderParams.InnerParams>();
		}
		
		public void setEmptyMarkAtIndex(int index)
		{
			InnerParams p = new InnerParams();
			p.mIsEmpty = true;
			mParams.put(index, p);
		}
		
		/**
		 * An index counts as empty when it has no entry, a null entry, or an entry marked by
		 * setEmptyMarkAtIndex; any later setter on that index clears the mark.
		 */
		public boolean isEmptyAtIndex(int index)
		{
			return 	mParams.indexOfKey(index) < 0 == true ||
					mParams.get(index) == null            ||
					mParams.get(index).mIsEmpty == true;
		}
		
		/**
		 * Counts entries, not the largest index; the render loop walks indices 0 to this size
		 * minus one, so indices are expected to run contiguously from 0.
		 */
		public int getParameterSize()	{	return mParams.size();	}
		
		public void			setPDFPathAndIntersectionRect(int atIndex, String pDFPath, Rect intersectOnCache)
		{
			InnerParams ip;
			
			if (mParams.indexOfKey(atIndex) < 0)
			{
				ip = new InnerParams();
				mParams.put(atIndex, ip);
			}
			else
			{
				ip = mParams.get(atIndex);
			}
			ip.mIsEmpty = false; //=== Because it is getting set actually
			ip.mPDFPath = pDFPath;
			ip.mIntersectOnCache = intersectOnCache;
		}
		public String		getPDFPath(int index)					{	return mParams.get(index).mPDFPath;	}
		public Rect			getIntersectOnCacheRect(int index)		{	return mParams.get(index).mIntersectOnCache;	}
		
		public void 		setPDFSizeScale(int atIndex, PointF pdfSize, float pdfScale)
		{
			InnerParams ip;
			
			if (mParams.indexOfKey(atIndex) < 0)
			{
				ip = new InnerParams();
				mParams.put(atIndex, ip);
			}
			else
			{
				ip = mParams.get(atIndex);
			}
			ip.mIsEmpty = false; //=== Because it is getting set actually
			// Truncates toward zero, e.g. a 612 x 792 page at scale 0.5 gives 306 x 396, and at
			// scale 0.33 gives 201 x 261.
			ip.mScaledPDFWidth	= (int)(pdfSize.x * pdfScale);
			ip.mScaledPDFHeight = (int)(pdfSize.y * pdfScale);
		}
		public int 			getScaledPDFWidth(int index)			{	return mParams.get(index).mScaledPDFWidth;	}
		public int 			getScaledPDFHeight(int index)			{	return mParams.get(index).mScaledPDFHeight;	}
		
		public void setPDFShiftInBufferPixels(int atIndex, float shiftX, float shiftY)
		{
			InnerParams ip;
			
			if (mParams.indexOfKey(atIndex) < 0)
			{
				ip = new InnerParams();
				mParams.put(atIndex, ip);
			}
			else
			{
				ip = mParams.get(atIndex);
			}
			ip.mIsEmpty = false; //=== Because it is getting set actually
			// Rounds half away from zero: 2.5 gives 3, 2.4 gives 2 and -2.5 gives -3.
			ip.mUnscaledShiftX = (int)(shiftX + (shiftX >= 0 ? 0.5f : -0.5f));
			ip.mUnscaledShiftY = (int)(shiftY + (shiftY >= 0 ? 0.5f : -0.5f));
		}
		public int			getUnscaledShiftX(int index)				{	return mParams.get(index).mUnscaledShiftX;	}
		public int  		getUnscaledShiftY(int index)				{	return mParams.get(index).mUnscaledShiftY;	}
		
		public int	getBufferBitmapWidth()							{	return mBufferBitmapWidth;	}
		public int	getBufferBitmapHeight()							{	return mBufferBitmapHeight;	}
		public Bitmap getBufferBitmap()								{	return mBuffer;				}
	}
	
	private static final String TAG = SinglePDFProcessingThread.class.getSimpleName();
	
	/**
	 * Replaced by getInstance when it is null or its looper is gone, and set to null by shutdown.
	 */
	private static SinglePDFProcessingThread mInstance = null;
	
	/**
	 * Base for all queued work. A task is filed in mTaskQueue under mParentObject and calls
	 * removeTask on its exit paths, otherwise its entry would keep the parent key in the map.
	 */
	private abstract class Task<T> implements Runnable
	{
		private static final String TAG = "Task";
		
		protected boolean mIsCancelled = false;
		protected T				mCallback;
		protected Object mParentObject;
		
		public Task(Object parentObject, T callback)
		{
			mCallback = callback;
			mParentObject = parentObject;
		}
		
		/**
		 * Synchronized so the flag and the callback change together while cancel runs on another
		 * thread.
		 */
		public synchronized boolean isCancelled()
		{
			return mIsCancelled;
		}
		
		/**
		 * Clears the callback as well as setting the flag, so a callback already posted to the
		 * main thread finds nothing to call.
		 */
		public synchronized void cancel()
		{
			mIsCancelled = true;
			mCallback = null;
		}

		/**
		 * Removes only this task from its parent's list and drops the parent key once the list is
		 * empty or missing, so other pending tasks for the same parent stay reachable by
		 * cancelTasks.
		 */
		protected void removeTask()
		{
			synchronized (mTaskQueue)
			{
				ArrayList<Task<?>> viewTaskList = mTaskQueue.get(mParentObject);
				if (viewTaskList != null)
				{
					viewTaskList.remove(this);
				}
				if (viewTaskList == null  ||
					viewTaskList.size() == 0)
				{
					mTaskQueue.remove(mParentObject);
				}
			}
		}
	}
	
	/**
	 * Opens the PDF on the worker thread, reads the size of page 0 and reports it on the main
	 * thread. On a failed open or a PDF with no pages it returns without calling the callback.
	 */
	private class PageGalleryPDFSizeTask extends Task<IOnPDFSizeCallback>
	{
		private static final String TAG = "PDFSizeTask";
		
		private PointF mPDFSize;
		private String mPDFPath;
		private View mParent;
		
		public PageGalleryPDFSizeTask(View parent, String path, IOnPDFSizeCallback callback)
		{
			super(parent, callback);
			mPDFPath = path;
			mParent = parent;
		}

		@Override
		public void run()
		{
			// A task cancelled before it reaches the front of the handler queue does no work at
			// all.
			if (isCancelled())
			{
				removeTask();
				return;
			}
			
			MuPDFCore pdfObject;
			try
			{
				pdfObject = new MuPDFCore(mPDFPath);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "Exception on opening PDF", ex);
				removeTask();
				return;
			}
			if (pdfObject.countPages() == 0)
			{
				pdfObject.onDestroy();
				
				removeTask();
				return;
			}
			
			pdfObject.gotoPage(0);
			
			// Read before the native object is destroyed and kept in a field for the posted
			// runnable.
			mPDFSize = pdfObject.getPageSize(0);
			
			pdfObject.onDestroy();
			
			mUIHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Checked again on the main thread because cancel may run between the post and
					// its delivery.
					if (isCancelled() == false)
					{
						if (mCallback != null)
						{
							mCallback.onObtainPDFSize(mPDFPath, mPDFSize);
						}
					}
				}
			});
			
			removeTask();
		}
	}
	
	/**
	 * Renders page 0 of a file into a new bitmap capped at PDFPAGEDIMENSIONLIMIT on its longer
	 * side and delivers it through the parent drawable's scheduleSelf, so delivery depends on the
	 * Drawable.Callback attached to that drawable. A cancelled task makes no callback.
	 */
	private class PDFCoverTask extends Task<IOnPDFCoverRenderingCallback>
	{
		private static final String TAG = "PDFCoverTask";
		
		private final static float PDFPAGEDIMENSIONLIMIT = 1000.0f;
		
		private Drawable 		mParentDrawable;
		private String 				mPdfName;
		private Bitmap				mResult;
		
		public PDFCoverTask(Drawable parentDrawable, String fileName, IOnPDFCoverRenderingCallback callback)
		{
			super(parentDrawable, callback);
			
			mParentDrawable = parentDrawable;
			mPdfName = fileName;
		}

		@Override
		public void run()
		{
			boolean succ = true;
			MuPDFCore pdfObject = null;
			try
			{
				pdfObject = new MuPDFCore(mPdfName);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "Exception on opening PDF", ex);
				succ = false;
			}
			// succ is false whenever the open failed, so pdfObject is non-null inside this block.
			if (succ                  == true &&
				mIsCancelled          == false)
			{
				if (pdfObject.countPages() == 0)
				{
					if (pdfObject != null)
					{
						pdfObject.onDestroy();
					}
					mParentDrawable.scheduleSelf(new Runnable()
					{
						@Override
						public void run()
						{
							if (mCallback != null)
							{
								mCallback.onPDFCoverRenderingCompleted(null);
							}
						}
					}, 0);
					removeTask();
					return;
				}
				
				pdfObject.gotoPage(0);
				PointF pageSize = pdfObject.getPageSize(0);
				if (pageSize != null)
				{
					scaleDownPageSize(pageSize);
					
					try
					{
						// ARGB_8888 takes 4 bytes per pixel; with the cap applied, a cover stays
						// near 1001 x 1001 at most, about 4 MB.
						mResult = Bitmap.createBitmap((int)pageSize.x, (int)pageSize.y, Config.ARGB_8888);
					}
					catch (Throwable e)
					{
						//=== Likely an OutOfMemoryError
						succ = false;
					}
					if (succ                  == true &&
						mIsCancelled			== false)
					{
						pdfObject.drawPage(0, mResult, (int)pageSize.x, (int)pageSize.y, 0, 0, mResult.getWidth(), mResult.getHeight());
					}
				}
				else
				{
					succ = false;
				}
			}
			if (pdfObject != null)
			{
				pdfObject.onDestroy();
			}
			
			removeTask();
			
			// A cancelled task ends here without a callback; the result bitmap, if created, is not
			// passed on.
			if (mIsCancelled == false)
			{
				if (succ == true)
				{
					mParentDrawable.scheduleSelf(new Runnable()
					{
						@Override
						public void run()
						{
							if (mCallback != null)
							{
								mCallback.onPDFCoverRenderingCompleted(mResult);
							}
						}
					}, 0);
					
					return;
				}
				mParentDrawable.scheduleSelf(new Runnable()
				{
					@Override
					public void run()
					{
						if (mCallback != null)
						{
							mCallback.onPDFCoverRenderingCompleted(null);
						}
					}
				}, 0);
			}
		}
		
		/**
		 * Pages under the limit in both dimensions stay untouched; otherwise both sides are scaled
		 * by the limit over the longer side. For 2000 x 1500 the scale is 0.5 and rounding after
		 * adding 0.5 gives 1001 x 751.
		 */
		private void scaleDownPageSize(PointF size)
		{
			if (size.x < PDFPAGEDIMENSIONLIMIT  &&
				size.y < PDFPAGEDIMENSIONLIMIT)	return;
			
			float maxDim = Math.max(size.x, size.y);
			float scale = PDFPAGEDIMENSIONLIMIT / maxDim;
			
			size.x = (float)Math.round(size.x * scale + 0.5f);
			size.y = (float)Math.round(size.y * scale + 0.5f);
		}
	}
	
	/**
	 * Like the cover task but keyed in mTaskQueue by the path string, rendering page 0 at its full
	 * page size on white and posting through its own main-thread handler. It reuses mIsCancelled
	 * to mark failures, so an open error, a null page size or a failed allocation take the same
	 * path as a cancel.
	 */
	private class PDFCoverTask2 extends Task<IOnPDFCoverRenderingCallback>
	{
		private String mPath;
		private Handler mUIHandler;
		private Bitmap mRenderResult;
		/**
		 * Shadows Task.mCallback; cancel() clears only the Task field, so this one stays set after
		 * a cancel.
		 */
		private IOnPDFCoverRenderingCallback mCallback;
		
		public PDFCoverTask2(String path, IOnPDFCoverRenderingCallback callback)
		{
			super(path, callback);
			
			mPath = path;
			mCallback = callback;
			mIsCancelled = false;
			mUIHandler = new Handler(Looper.getMainLooper());
		}

		@Override public void run()
		{
			MuPDFCore pdfObject = null;
			try
			{
				pdfObject = new MuPDFCore(mPath);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "Exception on opening PDF", ex);
				mIsCancelled = true;
			}
			
			if (mIsCancelled == true)
			{
				if (pdfObject != null)
				{
					pdfObject.onDestroy();
				}
				removeTask();
				return;
			}
			
			if (pdfObject.countPages() == 0)
			{
				if (pdfObject != null)
				{
					pdfObject.onDestroy();
				}
				removeTask();
				mUIHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (mCallback != null && 
							mIsCancelled == false)
							mCallback.onPDFCoverRenderingCompleted(null);
					}
				});
				
				return;
			}
			
			pdfObject.gotoPage(0);
			
			PointF pageSize = pdfObject.getPageSize(0);
			
			if (pageSize != null)
			{
				try
				{
					mRenderResult = Bitmap.createBitmap((int)pageSize.x, (int)pageSize.y, Config.ARGB_8888);
					// Filled white so areas the page leaves transparent show as paper.
					mRenderResult.eraseColor(Color.WHITE);
				}
				catch (Throwable e)
				{
					//=== Likely an OutOfMemoryError
					mIsCancelled = true;
				}
				
				if (mIsCancelled == false)
				{
					pdfObject.drawPage(0, mRenderResult, (int)pageSize.x, (int)pageSize.y, 0, 0, mRenderResult.getWidth(), mRenderResult.getHeight());
				}
			}
			else
			{
				mIsCancelled = true;
			}
			
			// Reached on cancel or on any failure above; the posted runnable calls back with null
			// only if cancel() has not cleared the Task callback by the time it runs.
			if (mIsCancelled == true)
			{
				if (pdfObject != null)
				{
					pdfObject.onDestroy();
				}
				
				mUIHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (mCallback != null && 
							PDFCoverTask2.super.mCallback != null)
							mCallback.onPDFCoverRenderingCompleted(null);
					}
				});
				
				removeTask();
				return;
			}
			
			if (pdfObject != null)
			{
				pdfObject.onDestroy();
			}
			
			// mIsCancelled can only be true here if cancel() ran on another thread after the check
			// above.
			if (mIsCancelled == false)
			{
				mUIHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (mCallback != null)
						{
							mCallback.onPDFCoverRenderingCompleted(mRenderResult);
						}
					}
				});
			}
			else
			{
				mUIHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (mCallback != null)
							mCallback.onPDFCoverRenderingCompleted(null);
					}
				});
			}
			removeTask();
		}
	}
	
	/**
	 * Renders page 0 of each non-empty index into its own pooled bitmap the size of the
	 * destination, then posts a PDFinalizerEvent that composites those bitmaps into the
	 * destination on the main thread. A failure, a PDF with no pages or a cancel resets
	 * mLastRenderedPosition to -1 and releases the borrowed bitmaps.
	 */
	private class PageGalleryPDFRenderTask extends Task<IOnPDFRenderingCallback>
	{
		private static final String TAG = "PDFRenderingTask";
		
		private RenderedBuffers mSecondLayerBuffers;
		private PDFRenderParams mRenderParams;
		private String mDebugInfo;
		
		private Paint mPdfWhiteFillPaint;
		private Paint mPdfBlackFillPaint;
		
		public PageGalleryPDFRenderTask(String dbgInfo, View parent, PDFRenderParams renderParams, IOnPDFRenderingCallback cbk)
		{
			super(parent, cbk);
			
			mDebugInfo = dbgInfo;
			mRenderParams = renderParams;
			
			mPdfWhiteFillPaint = new Paint();
			mPdfBlackFillPaint = new Paint();
			mPdfWhiteFillPaint.setColor(Color.WHITE);
			mPdfWhiteFillPaint.setStyle(Paint.Style.FILL);
			mPdfBlackFillPaint.setColor(0);
			mPdfBlackFillPaint.setStyle(Paint.Style.FILL);
		}
		
		/**
		 * Paints the index's target rectangle white, so page areas without content appear as paper
		 * while the rest of the buffer stays transparent.
		 */
		private void prepareBufferArea(int index, Bitmap seconLayerBuffer)
		{
			Canvas cv = new Canvas(seconLayerBuffer);
			cv.drawRect(mRenderParams.getIntersectOnCacheRect(index), mPdfWhiteFillPaint);
		}

		@Override public void run()
		{
			MuPDFCore pdfObject = null;
			Bitmap dst = mRenderParams.getBufferBitmap();
			
			PDFinalizerEvent endEvent = null;
			
			// A fresh holder per run, so buffers from an earlier run of this task are never drawn
			// again.
			mSecondLayerBuffers = new RenderedBuffers();
			
			try
			{
				int spIndex = 0;
				while (spIndex < mRenderParams.getParameterSize())
				{
					if (mRenderParams.isEmptyAtIndex(spIndex) == true)
					{
						spIndex += 1;
						continue;
					}
					
					// Checked once per non-empty index, so a cancel during a page takes effect
					// only before the next PDF is opened.
					if (isCancelled() == true)
					{
						removeTask();
						mLastRenderedPosition = -1;
						
						mSecondLayerBuffers.release();
						
						return;
					}
					
					pdfObject = new MuPDFCore(mRenderParams.getPDFPath(spIndex));
					// A PDF without pages aborts the whole request: the callback gets null for
					// both arguments even if other indexes already rendered.
					if (pdfObject.countPages() == 0)
					{
						mUIHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								if (isCancelled() == false)
								{
									if (mCallback != null)
									{
										mCallback.onPDFRenderingCompleted(null, null);
									}
								}
								
								mSecondLayerBuffers.release();
							}
						});
						removeTask();
						
						mLastRenderedPosition = -1;
						
						if (pdfObject != null)
						{
							pdfObject.onDestroy();
						}
						
						mSecondLayerBuffers.release();
						
						return;
					}
					
					pdfObject.gotoPage(0);
					// Each index gets its own full-size buffer because indexes cover different
					// rectangles of the same destination and are composited separately.
					Bitmap bufferBitmap = obtainBufferBitmap(mDebugInfo, dst.getWidth(), dst.getHeight());
					prepareBufferArea(spIndex, bufferBitmap);
					
					Rect intersectRect = mRenderParams.getIntersectOnCacheRect(spIndex);
					// A ratio below 1 means the scaled page is smaller than its target rectangle
					// in that direction.
					float ratioX = (float)mRenderParams.getScaledPDFWidth(spIndex) / (float)intersectRect.width();
					float ratioY = (float)mRenderParams.getScaledPDFHeight(spIndex) / (float)intersectRect.height();
					
					int pdfScaledWidth  = mRenderParams.getScaledPDFWidth(spIndex);
					int pdfScaledHeight = mRenderParams.getScaledPDFHeight(spIndex);
					
					//=== Enlarge the rendered page size when the scaled PDF is smaller than the intersect rectangle
					if (ratioY < 1.0f)
					{
						// Dividing by the ratio brings the size up to the rectangle's, e.g. scaled
						// height 400 in a rectangle 500 high gives ratio 0.8 and ceil(400 / 0.8) =
						// 500.
						pdfScaledHeight = (int)(FloatMath.ceil(pdfScaledHeight / ratioY));
					}
					if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 13)
					{
						// On SDK 11 to 13 the height grows by 3 pixels in proportion to the
						// rectangle, e.g. a 500 pixel rectangle and height 500 give 503 * 500 /
						// 500 = 503, with integer division truncating.
						pdfScaledHeight = (intersectRect.height() + 3) * pdfScaledHeight/intersectRect.height();
					}
					if (ratioX < 1.0f)
					{
						pdfScaledWidth = (int)(FloatMath.ceil(pdfScaledWidth / ratioX));
					}
					
					int bufLeft	  = mRenderParams.getUnscaledShiftX(spIndex);
					int bufTop	  = mRenderParams.getUnscaledShiftY(spIndex);
					int bufWidth  = mRenderParams.getBufferBitmapWidth();
					int bufHeight = mRenderParams.getBufferBitmapHeight();
					
					pdfObject.drawPage(0, bufferBitmap, pdfScaledWidth, pdfScaledHeight, bufLeft, bufTop, bufWidth, bufHeight);
					
					// The rectangle is copied so later changes to the caller's rectangle do not
					// move the composited region.
					mSecondLayerBuffers.addBuffer(new Rect(mRenderParams.getIntersectOnCacheRect(spIndex)), bufferBitmap);
					pdfObject.onDestroy();
					
					spIndex += 1;
				}
				
				// Built on the worker thread after every page is drawn, so the paths it snapshots
				// match what was rendered.
				endEvent = new PDFinalizerEvent();
				
				mUIHandler.post(endEvent);
			}
			catch (Throwable e)
			{
				Log.e(TAG, "Exception when rendering", e);
				mSecondLayerBuffers.eraseBuffers();
				mLastRenderedPosition = -1;
				removeTask();
				if (pdfObject != null)
				{
					pdfObject.onDestroy();
				}
				// If the finalizer is still queued it is withdrawn, so it cannot draw the buffers
				// released just below.
				if (endEvent != null)
				{
					mUIHandler.removeCallbacks(endEvent);
				}
				
				mSecondLayerBuffers.release();
				
				return;
			}
			
			// The buffers stay borrowed until the finalizer has drawn them on the main thread.
			removeTask();
		}
		
		/**
		 * Runs on the main thread: draws each recorded buffer into the destination, blacks out the
		 * destination outside the rendered rectangles, reports the result, and returns the buffers
		 * to the pool whether or not it reported.
		 */
		private class PDFinalizerEvent implements Runnable
		{
			private String[] mPdfPaths;
			private Paint mBlackPaint;
			
			public PDFinalizerEvent()
			{
				int count = mRenderParams.getParameterSize();
				
				mBlackPaint = new Paint();
				mBlackPaint.setColor(Color.BLACK);
				mBlackPaint.setStyle(Paint.Style.FILL);
				
				mPdfPaths = new String[count];
				for (int i = 0; i < count; i++)
				{
					if (mRenderParams.isEmptyAtIndex(i) == false)
					{
						mPdfPaths[i] = mRenderParams.getPDFPath(i);
					}
					else
					{
						// Empty indexes are reported as the four-character string "null", not a
						// null reference.
						mPdfPaths[i] = "null";
					}
				}
			}
			
			@Override public void run()
			{
				if (isCancelled() == false && mCallback != null)
				{
					Bitmap outBitmap = mRenderParams.getBufferBitmap();
					Canvas cv = new Canvas(outBitmap);
					int dw = outBitmap.getWidth();
					int dh = outBitmap.getHeight();
					
					Rect leftRect = null;
					Rect rightRect = null;
					Rect topRect = null;
					Rect bottomRect = null;
					
					mSecondLayerBuffers.drawBuffers(cv);
					
					// With one index the black margins are the four bands outside its rectangle;
					// their corners overlap, which an opaque fill does not show. In an 800 wide
					// destination a rectangle from x 100 to 700 leaves a left band 0 to 100 and a
					// right band 700 to 800.
					if (mRenderParams.getParameterSize() == 1)
					{
						Rect iocRect;
						
						if (mRenderParams.isEmptyAtIndex(0) == false)
							iocRect = mRenderParams.getIntersectOnCacheRect(0);
						else
							iocRect = mRenderParams.getIntersectOnCacheRect(1);
						
						leftRect = new Rect(0, 0, iocRect.left, dh);
						rightRect = new Rect(iocRect.right, 0, dw, dh);
						topRect = new Rect(0, 0, dw, iocRect.top);
						bottomRect = new Rect(0, iocRect.bottom, dw, dh);
					}
					else if (mRenderParams.getParameterSize() == 2)
					{
						// With two indexes the rectangles are treated as side by side: only the
						// band left of the first and right of the second are blacked, or both
						// sides of whichever one rectangle exists.
						Rect iocRect = mRenderParams.getIntersectOnCacheRect(0);
						Rect iocRect2 = mRenderParams.getIntersectOnCacheRect(1);
						
						if (iocRect != null		&& 
							iocRect2 != null)
						{
							leftRect = new Rect(0, 0, iocRect.left, dh);
							rightRect = new Rect(iocRect2.right, 0, dw, dh);
						}
						else if (iocRect != null)
						{
							leftRect = new Rect(0, 0, iocRect.left, dh);
							rightRect = new Rect(iocRect.right, 0, dw, dh);
						}
						else if (iocRect2 != null)
						{
							leftRect = new Rect(0, 0, iocRect2.left, dh);
							rightRect = new Rect(iocRect2.right, 0, dw, dh);
						}
					}
					
					// Bands with no area, such as beside a rectangle touching the edge, are
					// skipped.
					if (leftRect != null && leftRect.width() > 0 && leftRect.height() > 0)
						cv.drawRect(leftRect, mBlackPaint);
					if (rightRect != null && rightRect.width() > 0 && rightRect.height() > 0)
						cv.drawRect(rightRect, mBlackPaint);
					if (topRect != null && topRect.width() > 0 && topRect.height() > 0)
						cv.drawRect(topRect, mBlackPaint);
					if (bottomRect != null && bottomRect.width() > 0 && bottomRect.height() > 0)
						cv.drawRect(bottomRect, mBlackPaint);
					
					mCallback.onPDFRenderingCompleted(mPdfPaths, outBitmap);
				}
				else
				{
					// A cancelled run leaves the destination untouched and marks no position as
					// rendered.
					mSecondLayerBuffers.eraseBuffers();
					mLastRenderedPosition = -1;
				}
				mSecondLayerBuffers.release();
			}
		}
	}

	private Handler mHandler;
	private Handler mUIHandler;
	/**
	 * Maps each parent object to its pending tasks; guarded by synchronizing on the map itself,
	 * both in the request methods and when tasks remove themselves on the worker thread.
	 */
	private HashMap<Object, ArrayList<Task<?>>> mTaskQueue = new HashMap<Object, ArrayList<Task<?>>>();
	
	/**
	 * One pooled bitmap with its size and whether a render task currently holds it.
	 */
	private class BufferBitmapCachElement
	{
		public Bitmap bitmap;
		public boolean isUsed;
		public int width;
		public int height;
		public String mDebugInfo = "empty bitmap";
		
		public BufferBitmapCachElement(int w, int h)
		{
			bitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
			bitmap.eraseColor(Color.TRANSPARENT);
			width = w;
			height = h;
			isUsed = false;
		}
	}
	
	private ArrayList<BufferBitmapCachElement> mBufferBitmapCache = new ArrayList<SinglePDFProcessingThread.BufferBitmapCachElement>();
	private int								   mLastRenderedPosition = -1;		//=== -1 means no rendering occurred (yet or at all)
	
	/**
	 * getLooper on a started HandlerThread waits until its looper is prepared, so the worker
	 * handler can be created right after start.
	 */
	public static SinglePDFProcessingThread getInstance()
	{
		if (mInstance == null			||
			mInstance.getLooper() == null   )
		{
			mInstance = new SinglePDFProcessingThread("SinglePDFProcessingThread");
			mInstance.start();
			
			mInstance.mHandler   = new Handler(mInstance.getLooper());
			mInstance.mUIHandler = new Handler(Looper.getMainLooper());
		}
		
		return mInstance;
	}
	
	/**
	 * Cancels every task and empties the map, removing through the iterators so the map and lists
	 * can change while being walked. Tasks already posted to the handler still run but see the
	 * flag.
	 */
	public void cancelAllTasks()
	{
		synchronized (getInstance().mTaskQueue)
		{
			Set<Object> viewSet = getInstance().mTaskQueue.keySet();
			Iterator<Object> viewIt = viewSet.iterator();
			while (viewIt.hasNext() == true)
			{
				Object currView = viewIt.next();
				ArrayList<Task<?>> taskList = getInstance().mTaskQueue.get(currView);
				Iterator<Task<?>> taskIter = taskList.iterator();
				while (taskIter.hasNext() == true)
				{
					Task<?> currTask = taskIter.next();
					
					currTask.cancel();
					taskIter.remove();
				}
				viewIt.remove();
			}
		}
	}
	
	/**
	 * Same as cancelAllTasks but for one parent's tasks; tasks filed under other parents keep
	 * running.
	 */
	public void cancelTasks(Object parent)
	{
		synchronized (getInstance().mTaskQueue)
		{
			if (getInstance().mTaskQueue.containsKey(parent) == true)
			{
				ArrayList<Task<?>> taskList = getInstance().mTaskQueue.get(parent);
				Iterator<Task<?>> taskIter = taskList.iterator();
				while (taskIter.hasNext() == true)
				{
					Task<?> task = taskIter.next();
					
					task.cancel();
					taskIter.remove();
				}
				if (taskList.size() == 0)
				{
					getInstance().mTaskQueue.remove(parent);
				}
			}
		}
	}
	
	/**
	 * Clears the pool, cancels all tasks and stops the looper; the next getInstance starts a new
	 * thread. Pooled bitmaps are dropped from tracking, not recycled.
	 */
	public void shutdown()
	{
		if (mInstance != null)
		{
			mBufferBitmapCache.clear();
			
			cancelAllTasks();
			mInstance.quit();
			mInstance.interrupt();
			
			mHandler = null;
			mInstance = null;
		}
	}
	
	private SinglePDFProcessingThread(String name)
	{
		super(name);
	}
	
	/**
	 * Filed in the queue before it is posted, so cancelTasks(parent) can reach it even before the
	 * worker starts it.
	 */
	public void obtainPDFSize(View parent, String pdfPath, IOnPDFSizeCallback szCbk)
	{
		PageGalleryPDFSizeTask task = new PageGalleryPDFSizeTask(parent, pdfPath, szCbk);
		
		synchronized (mTaskQueue)
		{
			ArrayList<Task<?>> taskList;
			
			if (mTaskQueue.containsKey(parent) == false)
			{
				taskList = new ArrayList<SinglePDFProcessingThread.Task<?>>();
				mTaskQueue.put(parent, taskList);
			}
			else
			{
				taskList = mTaskQueue.get(parent);
			}
			
			taskList.add(task);
			mTaskQueue.put(parent, taskList);
		}
		
		mHandler.post(task);
	}
	
	public void renderPDF(String debugInfo, View parent, PDFRenderParams renderParams, IOnPDFRenderingCallback cbk)
	{
		PageGalleryPDFRenderTask task = new PageGalleryPDFRenderTask(debugInfo, parent, renderParams, cbk);
		synchronized (mTaskQueue)
		{
			ArrayList<Task<?>> taskList;
			
			if (mTaskQueue.containsKey(parent) == false)
			{
				taskList = new ArrayList<SinglePDFProcessingThread.Task<?>>();
				mTaskQueue.put(parent, taskList);
			}
			else
			{
				taskList = mTaskQueue.get(parent);
			}
			
			taskList.add(task);
			mTaskQueue.put(parent, taskList);
		}
		
		mHandler.post(task);
	}
	
	public void renderPdfCover(Drawable parent, String localFileName, IOnPDFCoverRenderingCallback cbk)
	{
		PDFCoverTask task = new PDFCoverTask(parent, localFileName, cbk);
		synchronized (mTaskQueue)
		{
			ArrayList<Task<?>> taskList;
			
			if (mTaskQueue.containsKey(parent) == false)
			{
				taskList = new ArrayList<SinglePDFProcessingThread.Task<?>>();
				mTaskQueue.put(parent, taskList);
			}
			else
			{
				taskList = mTaskQueue.get(parent);
			}
			
			taskList.add(task);
			mTaskQueue.put(parent, taskList);
		}
		
		mHandler.post(task);
	}
	
	/**
	 * Keyed by the path string rather than a view, so cancelTasks(pdfPath) is what cancels it.
	 */
	public void renderPDF(String pdfPath, IOnPDFCoverRenderingCallback cbk)
	{
		PDFCoverTask2 task = new PDFCoverTask2(pdfPath, cbk);
		synchronized (mTaskQueue)
		{
			ArrayList<Task<?>> taskList;
			
			if (mTaskQueue.containsKey(pdfPath) == false)
			{
				taskList = new ArrayList<SinglePDFProcessingThread.Task<?>>();
				mTaskQueue.put(pdfPath, taskList);
			}
			else
			{
				taskList = mTaskQueue.get(pdfPath);
			}
			
			taskList.add(task);
			mTaskQueue.put(pdfPath, taskList);
		}
		
		mHandler.post(task);
	}
	
	public int getLastRenderedPosition()	{	return mLastRenderedPosition;	}
	
	@Override
	public boolean quit()
	{
		return super.quit();
	}
	
	/**
	 * Compares with equals against each pooled bitmap; a bitmap not in the pool, for example after
	 * releaseAllBufferBitmaps, is ignored.
	 */
	public synchronized void releaseBufferBitmap(Bitmap b)
	{
		for (int i = 0; i < mBufferBitmapCache.size(); i++)
		{
			BufferBitmapCachElement el = mBufferBitmapCache.get(i);
			if (el.bitmap.equals(b) == true)
			{
				el.bitmap.eraseColor(Color.TRANSPARENT);
				el.mDebugInfo = null;
				el.isUsed = false;
				
				return;
			}
		}
	}
	
	/**
	 * Reuses the first free pooled bitmap of exactly w by h, otherwise grows the pool with a new
	 * one. Entries are never removed here, so per size the pool holds as many bitmaps as were ever
	 * in use at once.
	 */
	public synchronized Bitmap obtainBufferBitmap(String dbgName, int w, int h)
	{
		Bitmap ret = null;
		BufferBitmapCachElement el;
		
		for (int i = 0; i < mBufferBitmapCache.size(); i++)
		{
			el = mBufferBitmapCache.get(i);
			if (el.width == w &&
				el.height == h &&
				el.isUsed == false)
			{
				el.isUsed = true;
				ret = el.bitmap;
				el.mDebugInfo = dbgName;
				break;
			}
		}
		if (ret == null)
		{
			el = new BufferBitmapCachElement(w, h);
			ret = el.bitmap;
			el.isUsed = true;
			el.mDebugInfo = dbgName;
			mBufferBitmapCache.add(el);
			ret.eraseColor(Color.TRANSPARENT);
		}
		return ret;
	}
	
	/**
	 * Drops every entry, including ones held by running tasks; their later release finds no match
	 * and does nothing.
	 */
	public synchronized void releaseAllBufferBitmaps()
	{
		mBufferBitmapCache.clear();
	}
}
