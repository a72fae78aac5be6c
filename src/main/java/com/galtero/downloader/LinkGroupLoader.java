/*
 * Loads the link data for every page of an issue (the right and left add-ons, the regular pages
 * and their interstitials) and reports each page's links to registered listeners. It then reports
 * once that the whole issue is done. start creates one LinkDownloader per page that needs links
 * and registers itself as that loader's callback. checkLoadResources gathers the carousel,
 * rollover and HTML resource URLs those loaders report. Pages with carousel or rollover resources
 * are held back until a ParallelDownloader group has fetched their URLs. The final
 * onLinksLoadCompleted fires only after every loader has finished, every URL is handled and any
 * HTMLLinkResourceLoader run has reported back.
 */
package com.galtero.downloader;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.Issue;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.HTMLLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.RolloverLink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LinkGroupLoader implements LinkDownloader.ILinkLoadListener {
	
	/**
	 * Loaders of regular and add-on pages, keyed by page id; an entry is removed when its page
	 * reports success or failure, so an empty table means all of them have finished.
	 */
	private Hashtable<Integer, LinkDownloader> mLoaders;
	private Hashtable<Integer, LinkDownloader> mInterstitialLoaders;
	private Hashtable<Integer, String> mInterstitialTypes;
	
	private HTMLLinkResourceLoader mHTMLinkLoader = null;
	
	/**
	 * Number of carousel or rollover resource URLs a page still waits for; a missing key means
	 * none, which pageHasResourcesToLoad detects through the -1 default.
	 */
	private SparseIntArray mPageResourceFlags = new SparseIntArray();
	
	/**
	 * Tells onLoad which listener callback to use for a page whose links were held back: true for
	 * interstitials.
	 */
	private SparseBooleanArray mInterstitialFlag = new SparseBooleanArray();
	private SparseArray<List<Link>> mSavedLinks = new SparseArray<List<Link>>();
	
	private SparseArray<List<String>> mHTMLLinkArray = null;
	
	/**
	 * URL to the page ids that use it, with one entry per occurrence, so a URL listed twice by one
	 * page also counts down that page twice.
	 */
	private HashMap<String, List<Integer>> mResURLToPageId = new HashMap<String, List<Integer>>();
	/**
	 * Unique URLs handed to the ParallelDownloader as one group.
	 */
	private ArrayList<String> mIssueLinkResourceList = new ArrayList<String>();
	
	private ArrayList<IOnLinkGroupLoadListener> mListeners;
	/**
	 * Group id returned by downloadGroupPersistently; -1 while no group is running, which the
	 * download callbacks check before acting.
	 */
	private int mIssueLinkResourceGroup = -1;
	private int mMediaLinkLoadingMode;

	private Context mParent;
	private int mIssueId;
	private Issue mIssueData;
	private boolean mIsRight;
	private String mCookieString;
	
	public LinkGroupLoader(Context parent, Issue issueData, String cookieStr, int mediaLinkLoadingMode) {
		this.mParent = parent;
		this.mIssueId = issueData.getIssueId();
		this.mIssueData = issueData;
		this.mIsRight = mIssueData.isRightToLeft();
		this.mCookieString = cookieStr;
		this.mMediaLinkLoadingMode = mediaLinkLoadingMode;
		this.mListeners = new ArrayList<IOnLinkGroupLoadListener>();
		this.mCookieString = cookieStr;
	}
	
	/**
	 * Index -2 stands for the right add-on and -1 for the left add-on, and either is skipped when
	 * absent. A page whose links are already in LinkDB, with their media files loaded, gets no
	 * loader and no per-page callback from here. Interstitials always get a fresh loader.
	 */
	public void start() {
		int sz = mIssueData.getPagesSize();
		mLoaders = new Hashtable<Integer, LinkDownloader>(sz);
		mInterstitialLoaders = new Hashtable<Integer, LinkDownloader>();
		mInterstitialTypes = new Hashtable<Integer, String>();
		
		LinkDownloader currentLinksLoader;
		Issue.Page p;
		Issue.Page []iarr;
		int pageId;
		for(int i=-2;i<sz;i++) {
			if(i==-2) {
				p = mIssueData.getRightAddon();
				if(p==null) continue;
			} else if(i==-1) {
				p = mIssueData.getLeftAddon();
				if(p==null) continue;
			} else {
				p = mIssueData.getPageAt(i);
			}
			pageId = p.getId();

			List<Link> curLinks = LinkDB.checkLinkDB(pageId);
			if(curLinks==null
					|| !LinkDownloader.mediaFilesLoad(mIssueData.getIssueId(), curLinks, mMediaLinkLoadingMode)) {
				currentLinksLoader = new LinkDownloader(mParent, mIssueId, mMediaLinkLoadingMode);
				currentLinksLoader.addListener(this);
				mLoaders.put(pageId, currentLinksLoader);
				currentLinksLoader.start(pageId);
			} 
			iarr = p.getInterstitials();
			if(iarr!=null) {
				for(int j=0;j<iarr.length;j++) {
					pageId = iarr[j].getId();
					currentLinksLoader = new LinkDownloader(mParent, mIssueId, mMediaLinkLoadingMode);
					currentLinksLoader.addListener(this);
					mInterstitialLoaders.put(pageId, currentLinksLoader);
					mInterstitialTypes.put(pageId, iarr[j].getPageType());
					currentLinksLoader.start(pageId);
				}
			}
		}
		
		// With nothing to wait for, completion is reported at once, still through
		// callOnLinksLoadCompleted.
		if(mLoaders.size()==0 && mInterstitialLoaders.size()==0) {
			callOnLinksLoadCompleted();
		}
	}
	
	public void addListener(IOnLinkGroupLoadListener l) {
		mListeners.add(l);
	}
	
	public void removeListener(IOnLinkGroupLoadListener l) {
		mListeners.remove(l);
	}
	
	/**
	 * Listeners are cleared first so that nothing started earlier can reach them. Each downloader
	 * is then detached before the tables are emptied, and the HTML loader and the download group
	 * are shut down. Errors while removing the group are swallowed.
	 */
	public void stop() {
		mListeners.clear();
		if(mLoaders.size()>0) {
			int pageId;
			Set<Integer> keys = mLoaders.keySet();
			Iterator<Integer> it = keys.iterator();
			while(it.hasNext()) {
				pageId = it.next();
				LinkDownloader ld = mLoaders.get(pageId);
				if(ld!=null) {
					ld.removeListener(this);
				}
			}
			mLoaders.clear();
		}
		if(mInterstitialLoaders.size()>0) {
			Iterator<LinkDownloader> ilIt = mInterstitialLoaders.values().iterator();
			while(ilIt.hasNext()) {
				LinkDownloader ld = ilIt.next();
				if(ld!=null) {
					ld.removeListener(this);
				}
			}
			mInterstitialLoaders.clear();
		}
		if(mHTMLinkLoader!=null) {
			mHTMLinkLoader.shutdown();
			mHTMLinkLoader = null;
		}
		if(mIssueLinkResourceGroup>0) {
			try {
				ParallelDownloader pd = GalteRoApplication.getParallelDownloaderInstance();
				pd.removeGroup(mIssueLinkResourceGroup);
				mIssueLinkResourceGroup = -1;
				pd.removeListener(mResourceLoadListener);
			} catch(Throwable th) {}
		}
	}
	
	@Override
	public boolean checkLoadResources(int pageId, Link link, List<String> resourceFileUrls) {
		if(resourceFileUrls==null || resourceFileUrls.size()<=0) {
			return false;
		}
		if(link instanceof HTMLLink) {
			// Any HTML link with resources makes the final completion wait for the
			// HTMLLinkResourceLoader callback.
			mIsHtmLoaderComplete = false;
			if(mHTMLLinkArray==null) mHTMLLinkArray = new SparseArray<List<String>>();
			mHTMLLinkArray.put(link.getId(), resourceFileUrls);
		} else if(link instanceof CarouselLink || link instanceof RolloverLink) {
			Iterator<String> resIt = resourceFileUrls.iterator();
			if(!pageHasResourcesToLoad(pageId)) {
				mPageResourceFlags.put(pageId, resourceFileUrls.size());
			} else {
				int c = mPageResourceFlags.get(pageId);
				c += resourceFileUrls.size();
				mPageResourceFlags.put(pageId, c);
			}
		    while(resIt.hasNext()) {
		    	String url = resIt.next();
		    	List<Integer> pageIds;
		    	if(mResURLToPageId.containsKey(url)) {
		    		pageIds = mResURLToPageId.get(url);
		    	} else {
		    		pageIds = new ArrayList<Integer>();
		    		mResURLToPageId.put(url, pageIds);
		    	}
		    	pageIds.add(new Integer(pageId));
		    	if(!mIssueLinkResourceList.contains(url)) {
		    		mIssueLinkResourceList.add(url);
		    	}
		    }
			return false;
		}
		return false;
	}
	
	private boolean pageHasResourcesToLoad(int pageId) {
		int c = mPageResourceFlags.get(pageId, -1);
		return (c>=0);
	}
	
	private void removeLinkResourcesToLoad(final int pageId) {
		mPageResourceFlags.delete(pageId);
		mSavedLinks.delete(pageId);
	}
	
	private void savePageLinksForFuture(int pageId, final List<Link> links) {
		mSavedLinks.put(pageId, links);
		mInterstitialFlag.put(pageId, false);
	}
	
	private void saveInterStitialPageLinksForFuture(int pageId, final List<Link> links) {
		mSavedLinks.put(pageId, links);
		mInterstitialFlag.put(pageId, true);
	}
	
	
	/**
	 * The page's links go out now only if no resource count was recorded for the page by the time
	 * its loader reports. Otherwise they are stored and later sent by the download listener once
	 * the page's count reaches zero.
	 */
	@Override
	public void onLinksLoaded(int pageId, List<Link> links) {
		LinkDownloader ld = null;
		if(mLoaders.containsKey(pageId)) {
			ld = mLoaders.remove(pageId);
			if(!pageHasResourcesToLoad(pageId)) {
				callOnNextLinkLoad(pageId, links);
			} else {
				savePageLinksForFuture(pageId, links);
			}
		} else if(mInterstitialLoaders.containsKey(pageId)) {
			ld = mInterstitialLoaders.remove(pageId);
			if(!pageHasResourcesToLoad(pageId)) {
				callOnNextInterstitialLinksLoad(true, pageId, links);
			} else {
				saveInterStitialPageLinksForFuture(pageId, links);
			}
		}
		if(ld!=null) {
			ld.removeListener(this);
		}
		// After the last loader reports, resource downloading starts, or completion is announced
		// if nothing is pending.
		if(mLoaders.size()==0 && (mInterstitialLoaders.size()==0)) {
			callOnLinksLoadCompleted();
		}
	}

	
	@Override
	public void onLinksLoadFails(int pageId) {
		LinkDownloader ld = null;
		removeLinkResourcesToLoad(pageId);
		
		if(mLoaders.containsKey(pageId)) {
			ld = mLoaders.remove(pageId);
		} else if(mInterstitialLoaders.containsKey(pageId)) {
			ld = mInterstitialLoaders.remove(pageId);
			InterstitialPageLoader.setFailedInterstitial(mIssueId, pageId, mInterstitialTypes.get(pageId));
			callOnNextInterstitialLinksLoad(false, pageId, null);
		}
		if(ld!=null) {
			ld.removeListener(this);
		}
		if(mLoaders.size()==0 && (mInterstitialLoaders.size()==0)) {
			callOnLinksLoadCompleted();
		}
	}
	
	
	private void callOnNextLinkLoad(int pageId, List<Link> links) {
		IOnLinkGroupLoadListener e;
		Iterator<IOnLinkGroupLoadListener> it = mListeners.iterator();
		while(it.hasNext()) {
			e = it.next();
			e.onNextPageLinksLoad(pageId, links);
		}
	}

	private void callOnNextInterstitialLinksLoad(boolean isOk, int pageId, List<Link> links) {
		IOnLinkGroupLoadListener e;
		Iterator<IOnLinkGroupLoadListener> it = mListeners.iterator();
		while(it.hasNext()) {
			e = it.next();
			e.onNextInterstitialLinksLoad(isOk, pageId, links);
		}
	}

	/**
	 * Starts true so that an issue without HTML link resources does not wait for a loader that is
	 * never created.
	 */
	private boolean mIsHtmLoaderComplete = true;
	
	/**
	 * Called once all downloaders have finished. Either it notifies listeners directly, or it
	 * starts the pending downloads, whose callbacks then report completion when the last of them
	 * finishes.
	 */
	private void callOnLinksLoadCompleted() {
		if(mResURLToPageId.size()<=0 && mIsHtmLoaderComplete) {
			callOnLinksLoadCompletedListeners();
		} else {
			ParallelDownloader pd = GalteRoApplication.getParallelDownloaderInstance(); 
			if(mResURLToPageId.size()>0) {
				pd.addListener(mResourceLoadListener);
				mIssueLinkResourceGroup = pd.downloadGroupPersistently(mIssueLinkResourceList, mIssueId, null);
			}
			if(mHTMLLinkArray!=null && mHTMLLinkArray.size()>0) {
				mHTMLinkLoader = new HTMLLinkResourceLoader(mIssueId, mHTMLLinkArray, mHTMLLinkListener, null);
				mHTMLinkLoader.start();
			}
		}
	}
	
	private void callOnLinksLoadCompletedListeners() {
		IOnLinkGroupLoadListener e;
		Iterator<IOnLinkGroupLoadListener> it = mListeners.iterator();
		while(it.hasNext()) {
			e = it.next();
			e.onLinksLoadCompleted(mIssueData.getIssueId());
		}
	}
	
	/**
	 * Failed downloads count the same as finished ones, so a broken resource URL cannot hold back
	 * a page's links forever. Events from other groups are ignored by comparing group ids.
	 */
	private IOnDownloadCompleteListener mResourceLoadListener = new IOnDownloadCompleteListener() {
		
		@Override
		public void onNoSDCardListener() {}
		
		@Override
		public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
			if(mIssueLinkResourceGroup>=0 && mIssueLinkResourceGroup==dsi.groupId) {
				onLoad(dsi);
			}
		}

		@Override
		public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
			if(mIssueLinkResourceGroup>=0 && mIssueLinkResourceGroup==dsi.groupId) {
				onLoad(dsi);
			}
		}
		
		// Counts down the pending resources of every page using this URL and
		// delivers the saved links once a page has none left.
		private void onLoad(ParallelDownloader.DownloadStreamInfo dsi) {
			List<Integer> pageIds = mResURLToPageId.get(dsi.url);
			int pageId;
			Iterator<Integer> pageIt = pageIds.iterator();
			while(pageIt.hasNext()) {
				pageId = pageIt.next();
				int pageResCount = mPageResourceFlags.get(pageId);
				pageResCount--;
				if(pageResCount==0) {
					mPageResourceFlags.delete(pageId);
					if(mInterstitialFlag.get(pageId)) {
						callOnNextInterstitialLinksLoad(true, pageId, mSavedLinks.get(pageId));
					} else {
						callOnNextLinkLoad(pageId, mSavedLinks.get(pageId));
					}
					mSavedLinks.delete(pageId);
				} else {
					mPageResourceFlags.put(pageId, pageResCount);
				}
			}
			// Removing the URL after processing means each URL is counted down only once. With the
			// example above, A finishing releases page 7 and leaves page 5 at 1, and B finishing
			// then releases page 5 and empties the map.
			mResURLToPageId.remove(dsi.url);
			// Completion needs both the URL map to be empty and the HTML loader to be finished.
			// Whichever of the two finishes last sends the notification.
			if(mResURLToPageId.size()==0 && mIsHtmLoaderComplete) callOnLinksLoadCompletedListeners();
		}
	};
	
	private HTMLLinkResourceLoader.IOnHTMLLinkResourceLoadListener mHTMLLinkListener = new HTMLLinkResourceLoader.IOnHTMLLinkResourceLoadListener() {
		
		@Override
		public void onHTMLLinkResourcesLoad(SparseArray<List<String>> htmlResources, Object userObject) {
			// The resource map passed in is not used; only the completion state matters here.
			mIsHtmLoaderComplete = true;
			if(mResURLToPageId.size()==0) callOnLinksLoadCompletedListeners();
		}
	};
	
	
	/**
	 * Receives per-page link results in the order loaders finish, then one completion call
	 * carrying the issue id.
	 */
	public interface IOnLinkGroupLoadListener {
		void onNextPageLinksLoad(int pageId, List<Link> links);
		void onNextInterstitialLinksLoad(boolean isOk, int pageId, List<Link> links);
		void onLinksLoadCompleted(int issueId);
	}
	
}
