/*
 * Runs on its own thread and downloads a set of PDF URLs as one group through the shared
 * ParallelDownloader. It then blocks until every URL has reported either success or an error. The
 * downloader's listener callbacks fill per-index arrays and release a one-shot latch when the last
 * entry completes. The result is posted to the parent view's Handler: local file paths in URL
 * order if all downloads succeeded, otherwise null. The callback is delivered at most once, and
 * never after interrupt().
 */
package com.galtero.ui.layer;

import android.os.Handler;
import android.view.View;

import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

class PDFLoader extends Thread implements IOnDownloadCompleteListener {
    private static final String TAG     = PDFLoader.class.getSimpleName();
    private static final boolean DEBUG = false;
    
	private String[] mPDFile;
	private boolean[] mIsLoaded;
	private boolean[] mIsCompleted;
	private ArrayList<String> mLoadList;
	private ParallelDownloader mLoader;
	private	 int mPDFGroup;
	private String[] mResult;
	private Handler mUIHandler;
	private CountDownLatch mDownloadCompletion;
	
	public PDFLoader(View parentView, String[] pdfUrl) {
		super("PDFLoader");
		// The Handler is taken at construction time, so the result callback runs on that handler's
		// thread rather than on this one.
		mUIHandler= parentView.getHandler();
		// The count is 1 because the latch is released once, when the last URL reports.
		mDownloadCompletion = new CountDownLatch(1);
		mLoader = GalteRoApplication.getParallelDownloaderInstance();
		// A value of -1 means no group is active. Downloader events are matched against this id.
		mPDFGroup= -1;
		mLoadList = new ArrayList<String>(pdfUrl.length);
		mIsLoaded = new boolean[pdfUrl.length]; 
		mIsCompleted = new boolean[pdfUrl.length]; 
		mPDFile = new String[pdfUrl.length]; 
		
		// Index i in mLoadList lines up with index i in mIsLoaded, mIsCompleted and mPDFile.
		for ( int i=0; i < pdfUrl.length; i++) {
			mLoadList.add(pdfUrl[i]);
		}
	}

    public interface OnPDFLoaderListener {
        public void onPDFLoadCompleted(String[] pdfNames);
    }
    
    private OnPDFLoaderListener mCallback;
    public void setLoaderListener(OnPDFLoaderListener callback) {
        mCallback = callback;
    }
    
    @Override
    public void interrupt() {
    	// Clearing the callback before interrupting means a result already posted to the UI thread
    	// is dropped when it runs.
    	mCallback = null;
		super.interrupt();
	}

	@Override
	 public void run() {
		 mLoader.addListener(this);
		 // The listener is registered before the group starts, so no completion event can arrive
		 // unheard.
		 mPDFGroup = mLoader.downloadGroup(mLoadList, true, -1);

		 try {
			 // On interruption the loader unregisters itself and removes the pending group, then
			 // returns without invoking any callback.
			 mDownloadCompletion.await();
		 } catch ( InterruptedException e) {
		     mLoader.removeListener(this);
		     if ( mPDFGroup != -1) {
				mLoader.removeGroup(mPDFGroup);
				mPDFGroup = -1;
			 }
			 mResult = null;
			 return;
		 }
		 // The result is all or nothing. For example, with three URLs where one reported an error,
		 // mResult is null and the callback receives null.
		 boolean isAllLoad = true;
		 for(int i=0; i < mIsLoaded.length; i++) {
			 isAllLoad = isAllLoad && mIsLoaded[i];
		 }
		
		if (isAllLoad) {
			mResult = new String[mPDFile.length];
			for (int i=0; i < mPDFile.length; i++) {
				 // If the thread is interrupted while copying, the result is discarded and no
				 // callback is posted.
				 if ( isInterrupted() ) {
					 mResult= null;
					 return; 
				 }
				mResult[i] = mPDFile[i];
			}
			
			invokeCallback();
		} else {
			mResult = null;
			invokeCallback();
		}
	}

	
	/**
	 * mResult is read on the UI thread when the Runnable runs. Nulling mCallback afterward makes
	 * the delivery one-shot.
	 */
	private void invokeCallback() {
		mUIHandler.post(new Runnable(){

			@Override
			public void run() {
			    if (mCallback != null) {
			        mCallback.onPDFLoadCompleted(mResult);
			        mCallback = null;
				}
			}
		});		
	}
	
	@Override
	public void onNoSDCardListener() {}
	
	/**
	 * Returns true only when every entry has reported, whether it succeeded or failed.
	 */
	private boolean isCompleted() {
		boolean ret = true;
		
		for(int i=0; i < mIsCompleted.length; i++) {
			ret = ret && mIsCompleted[i];
		}
		
		return ret;
	}
	
	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// Events from other groups are ignored. The URL is matched to the first equal entry in the
		// list.
		if ( dsi.groupId == mPDFGroup) {
			for ( int i=0; i < mLoadList.size(); i++) {
				if ( dsi.url.equals(mLoadList.get(i))) {
					mIsCompleted[i] = true;
					mIsLoaded[i] = false;
					mPDFile[i] = null;
					break;
				}
			}
			// After the last report, the latch is released and the listener removed. The group id
			// is reset so later events carrying the old id are ignored.
			if ( isCompleted() ) {
				mDownloadCompletion.countDown();			
				mLoader.removeListener(this);
				mPDFGroup = -1;
			}
		}
	}

	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		if ( dsi.groupId == mPDFGroup) {
			for ( int i=0; i < mLoadList.size(); i++) {
				if ( dsi.url.equals(mLoadList.get(i))) {
					mIsCompleted[i] = true;
					mIsLoaded[i] = true;
					mPDFile[i] = dsi.local;
					break;
				}
			}
			if ( isCompleted() ) {
				mDownloadCompletion.countDown();			
				mLoader.removeListener(this);
				mPDFGroup = -1;
			}
		}				
	}
}
