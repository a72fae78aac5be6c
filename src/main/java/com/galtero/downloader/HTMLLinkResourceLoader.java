package com.galtero.downloader;

import android.util.SparseArray;

import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * Given source of: Page-1
 *             HTMLLink-1 HTMLLinkResourceURL-1 HTMLLinkResourceURL-2 Number(2)
 *             HTMLLinkResourceURL-N Number(N) Page-2 HTMLLink-2
 *             HTMLLinkResourceURL-1 HTMLLinkResourceURL-2
 *             HTMLLinkResourceURL-3 HTMLLinkResourceURL-4 HTMLLinkResourceURL-M
 *             Number(M) ... Page-L HTMLLink-L HTMLLinkResourceURL-1
 *             HTMLLinkResourceURL-2 HTMLLinkResourceURL-3
 *             HTMLLinkResourceURL-4 HTMLLinkResourceURL-5 HTMLLinkResourceURL-6
 *             HTMLLinkResourceURL-7 HTMLLinkResourceURL-8 HTMLLinkResourceURL-H
 *             Number(H)
 * 
 *             Loads all HTMLLinkResourceURL-* to FileSystem memory asyncronous.
 * 
 */
public class HTMLLinkResourceLoader implements IOnDownloadCompleteListener {
	/**
	 * Sparse array of lists of HTMLLinkResourceURLs
	 */
	private SparseArray<List<String>> mSources;
	/**
	 * Callback when all HTMLResources downloaded
	 */
	private IOnHTMLLinkResourceLoadListener mCallback;
	/**
	 * User object to pass with callback method
	 */
	private Object mUserObject;
	/**
	 * Count of loadable resource urls
	 */
	private int mGroupSize;
	/**
	 * Loader id
	 */
	private int mGroup;
	/**
	 * Refference to all downloader
	 */
	private ParallelDownloader mPD;
	/**
	 * Issue ID
	 */
	private int mIssueId;

	public HTMLLinkResourceLoader(int parentIssueId,
			SparseArray<List<String>> htmlResources, IOnHTMLLinkResourceLoadListener callback,
			Object userObject) {
		this.mSources = htmlResources;
		this.mCallback = callback;
		this.mUserObject = userObject;
		this.mGroup = -1;
		mPD = GalteRoApplication.getParallelDownloaderInstance();
		mIssueId = parentIssueId;
	}

	/**
	 * Start HTMLLinkResources loading
	 */
	public void start() {
		int j = mSources.size();
		ArrayList<String> resourceLoadList = new ArrayList<String>();
		/**
		 * Join loaded resources into one dimention array
		 */
		for (int i = 0; i < j; i++) {
			List<String> resURList = mSources.valueAt(i);
			resourceLoadList.addAll(resURList);
		}
		mGroupSize = resourceLoadList.size();
		mPD.addListener(this);
		mGroup = mPD.downloadGroupPersistently(resourceLoadList, mIssueId, null);
	}
	
	/**
	 * Clear loader and complete
	 */
	public void shutdown() {
		mPD.removeListener(this);
		if (mGroup > 0) {
			try {
				mPD.removeGroup(mGroup);
			} catch (Throwable ex) {
			}
			mGroup = -1;
		}
	}

	
	/**
	 * Download events
	 */
	@Override
	public void onNoSDCardListener() {
	}

	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		if (mGroup > 0) {
			if (mGroup == dsi.groupId) {
				for(int i = 0; i < mSources.size(); i++){
					List<String> resURLs = mSources.valueAt(i);
					if(resURLs.contains(dsi.url)){
						mGroupSize--;
					}
				}
				
				if (mGroupSize == 0) {
					mGroup = -1;
					mPD.removeListener(this);
					if(mCallback != null){
						mCallback.onHTMLLinkResourcesLoad(mSources, mUserObject);
					}
				}
			}
		}
	}

	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		if (mGroup > 0) {
			if (mGroup == dsi.groupId) {
				for(int i = 0; i < mSources.size(); i++){
					List<String> resURLs = mSources.valueAt(i);
					if(resURLs.contains(dsi.url)){
						mGroupSize--;
					}
				}
				
				if (mGroupSize == 0) {
					mGroup = -1;
					mPD.removeListener(this);
					if(mCallback != null){
						mCallback.onHTMLLinkResourcesLoad(mSources, mUserObject);
					}
				}
			}
		}
	}

	/**
	 * HTMLLinkLoader callback interface
	 */
	public interface IOnHTMLLinkResourceLoadListener {
		void onHTMLLinkResourcesLoad(SparseArray<List<String>> sources, Object userObject);
	}
}
