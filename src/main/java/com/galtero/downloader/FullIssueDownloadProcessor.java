/*
 * Downloads a whole issue, or a pair of linked issues, for offline reading on its own looper
 * thread, and reports progress to registered listeners through a main-thread handler. A request
 * first passes authorization, and then a helper thread fetches the issue, its contents and
 * advertisers and posts message 16 with the Issue array to the local handler. In case 16
 * handleMessage builds per-page load state, maps each resource URL to the pages waiting for it and
 * hands every URL to ParallelDownloader as one group. Download results are reposted onto the local
 * looper, which marks resource flags. When a page's last resource is done, a LinkDownloader
 * fetches its links; then its vertical pages load and the page is recorded in fullissuepages. Once
 * the recorded rows reach the issue's page total, the issue is written to fullissues and the next
 * queued issue starts.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.db.DBHelper;
import com.galtero.origin.AdvertisersServerPresentation;
import com.galtero.origin.FileCache;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnOfflineSearchDataLoadCompleted;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.KeywordsServerPresentation;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Advertiser;
import com.galtero.structure.Content;
import com.galtero.structure.links.Link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FullIssueDownloadProcessor
					extends HandlerThread 
					implements IOnDownloadCompleteListener,
					           Handler.Callback,
					           IOnOfflineSearchDataLoadCompleted
{

	/**
	 * Result of getFullIssueLoadInfo: isLoad is true when the issue has a row in fullissues, and
	 * isCoverInterstitialShown mirrors that row's interstitial column, where any nonzero value
	 * means shown.
	 */
	public static class FullIssueLoadingInfo
	{
		public boolean isLoad;
		public boolean isCoverInterstitialShown;

		public FullIssueLoadingInfo()
		{
			isLoad = false;
			isCoverInterstitialShown = false;
		}
	}
	/**
	 * Data class to hold data for full issue displayed info
	 */
	public class FullIssueInfo
	{
		/**
		 * Filled by getFullIssueIDs: id comes from fullissues, and name, page count and the cached
		 * cover file name come from the issue stored in the database.
		 */
		public int id;
		
		public String name;
		
		public int numpages;
		
		public String coverfilename;
		
		public FullIssueInfo(int id)
		{
			this.id = id;
		}
	}
	
	private static final String LOG_TAG = "FullIssueDownloadProcessor";
	
	private static final boolean ERASE_LINKS_ON_ISSUE_REMOVE = true;
	

	/**
	 * Message number that notifies about full data loading completion
	 */
	public static final int MSG_FULLISSUELOADED = 111;

	/**
	 * Message number that notifies that issue to be loaded was queued
	 */
	public static final int MSG_ISSUEQUEUED = 112;

	/**
	 * Message number that notifies that issue download have started
	 */
	public static final int MSG_ISSUESTARTED = 113;
	
	/**
	 * Message number that notifies about load of issue page
	 */
	public static final int MSG_ISSUEPAGELOADED = 114;
	
	/**
	 * Private UI code, sent after an issue is marked complete so every activity rebuilds its
	 * options menu; it is kept apart from the public codes 111 to 114.
	 */
	private static final int MSG_UPDATEOPTIONSMENU = 0x78;
	
	/**
	 * Main-thread handler created in onLooperPrepared; it turns the MSG_* codes into listener
	 * callbacks, which are only invoked from it, so listeners run on the main thread.
	 */
	private Handler mUIHandler;
	
	/**
	 * Handler on this thread's own looper with this object as its callback; download results and
	 * the loader thread's messages 16 and 17 are posted here so their handling runs in order on
	 * one thread.
	 */
	private Handler mLocalHandler;
	
	/**
	 * Set by stopFullDownloader; once it is true, handleMessage returns false for every message.
	 */
	private boolean mStop;
	
	/**
	 * current loaded issue data
	 */
	private Issue[] mIssueData = null;
	
	/**
	 * ParallelDownloader reference
	 */
	private ParallelDownloader mTD = ParallelDownloader.getInstance();
	
	/**
	 * Last group, returned from ParallelDownloader
	 */
	private int  mCurrentGroup = 0;
	
	/**
	 * callback for full download
	 */
	private ArrayList<IOnLoadingFullIssueListener> mListeners;
	
	/**
	 * Set to true when a download is requested and to false each time a page of the current issue
	 * is recorded; exposed through getIssueIdToSpinnerMap.
	 */
	private HashMap<Integer, Boolean> issueIdtoDownloadStatusMap = new HashMap<Integer, Boolean>();
	
	/**
	 * whether link media content is loaded for the current issue
	 */
	private boolean mIsLoadMediaForIssue = true;
	/**
	 * helper inner class for storing page load state info
	 */
	private class PageLoadInfo
	{
		/**
		 * URL of page image
		 */
		private String mPageImageUrl;
		
		/**
		 * URL of thumbnail image url
		 */
		private String mThumbUrl;
		
		/**
		 * URL of PDF url
		 */
		private String mPDFUrl;
		
		/**
		 * Interstitial image URL
		 */
		private String mInterstitialImage;
		
		/**
		 * Interstitial link id, cached from Issue.Page
		 */
		private int    mInterstitialLinkId;
		
		/**
		 * boolean flag for page image present in local cache
		 */
		private boolean mIsImageLoad;
		
		/**
		 * boolean flag for thumb image present in local cache
		 */
		private boolean mIsThumbLoad;
		
		/**
		 * boolean flag for pdf present in local cache
		 */
		private boolean mIsPDFLoad;
		
		/**
		 * boolean flag for all interstitials content present in cache
		 */
		private boolean mIsInterstitialsLoad;
		
		/**
		 * boolean flag for all links and link media content present in cache
		 */
		private boolean mIsLinksLoad;
		
		/**
		 * background audio load flag
		 */
		private boolean mIsBackgroundAudioLoad;
		
		/**
		 * URL of background audio stream
		 */
		private String mBackgroundAudioURL;
		
		/************************
		 * Page id
		 *************************/
		private int mPageId;
		
		/**
		 * Issue that owns the page; used for link media checks and for the failed-interstitial
		 * registry.
		 */
		private int issueId;
		
		/**
		 * Copies the page's resource URLs, then probes the file cache and the link database so
		 * each flag starts true for anything already stored persistently; the verify calls read
		 * the URL fields, so they must run after those fields are set.
		 */
		public PageLoadInfo(int issueId, Issue.Page pg)
		{
			this.issueId = issueId;
			mPageId = pg.getId();
			
			mPageImageUrl = pg.getIPhoneImageUrl();
			mThumbUrl = pg.getPageThumbUrl();
			mPDFUrl = pg.getPagePdfUrl();
			
			// Every flag is reset first, so only the verify calls below can turn one on.
			mIsBackgroundAudioLoad = mIsInterstitialsLoad = mIsPDFLoad = mIsThumbLoad = mIsImageLoad = mIsLinksLoad = false;
			
			mInterstitialImage = null;
			mInterstitialLinkId = -1;
			
			verifyThatPageImageLoad();
			verifyPDFLoad();
			verifyThumbLoad();
			verifyThatLinksLoad();
			verifyInterstitials(pg.getInterstitials());
			verifyThatBackgroundAudioLoad(pg);
		}
		
		public int getPageId()
		{
			return mPageId;
		}
		
		public boolean isPageBackgroundAudioLoad()
		{
			return mIsBackgroundAudioLoad;
		}
		
		public void setPageBackgroundAudioLoad()
		{
			mIsBackgroundAudioLoad = true;
		}
		
		public String getPageBackgroundAudioURL()
		{
			return mBackgroundAudioURL;
		}
		
		/**
		 * A page without music autostart counts as having its audio loaded and keeps a null URL,
		 * so handleMessage queues no audio for it; otherwise the flag follows the persistent cache
		 * state of the music URL.
		 */
		private void verifyThatBackgroundAudioLoad(Issue.Page pg)
		{
			if (!pg.getMusicAutostart())
			{
				setPageBackgroundAudioLoad();
				mBackgroundAudioURL = null;
			}
			else
			{
				mBackgroundAudioURL = pg.getMusicUrl();
				FileCache pstCache = GalteRoApplication.getInstance().getFileCacheInstance();
				FileCache.CachedFileInfo fi = pstCache.checkFile(mBackgroundAudioURL);
				mIsBackgroundAudioLoad = (fi != null ? fi.getPersistentCacheFlag() : false);
			}
		}
		
		/**
		 * True only when image, thumbnail and PDF are all cached; interstitials, links and audio
		 * play no part in this check.
		 */
		public boolean isPageImagesLoad()
		{
			return mIsImageLoad && mIsThumbLoad && mIsPDFLoad;
		}
		public void setPageImageLoad()
		{
			mIsImageLoad = true;
		}
		
		private void verifyThatPageImageLoad()
		{
			FileCache pCache = GalteRoApplication.getInstance().getFileCacheInstance();
			FileCache.CachedFileInfo fi = pCache.checkFile(mPageImageUrl);
			mIsImageLoad = (fi != null ? fi.getPersistentCacheFlag() : false);
		}
		
		/**
		 * Links count as loaded when the link database returns a list for this page id; when media
		 * loading is on, every link's media must also be present, checked through LinkDownloader
		 * with the same mode value 2 that startLinkLoadForPage uses.
		 */
		private void verifyThatLinksLoad()
		{
			List<Link> links = LinkDB.checkLinkDB(mPageId);
			
			mIsLinksLoad = (links != null ? true : false);
			
			// Reads the processor-wide media flag, so handleMessage sets mIsLoadMediaForIssue
			// before it calls initPageLoadArray.
			if (mIsLoadMediaForIssue)
			{
				mIsLinksLoad = mIsLinksLoad && LinkDownloader.mediaFilesLoad(issueId, links, 2);
			}
		}
		
		
		public void setLinksListLoad()
		{
			mIsLinksLoad = true;
		}
		
		/**
		 * Tracks only the first interstitial of type "Android" whose loading has not been recorded
		 * as failed; the flag is true only if its image is persistently cached and its link list
		 * exists. With a null array or no such interstitial the page needs none, and the flag
		 * stays true.
		 */
		private void verifyInterstitials(Issue.Page[] inters)
		{
			FileCache pstCache = GalteRoApplication.getInstance().getFileCacheInstance();
			mIsInterstitialsLoad = true;
			mInterstitialImage = null;
			mInterstitialLinkId = -1;
			
			if (inters == null)
				return;
			
			for (int i = 0; i < inters.length; i++)
			{
				if (inters[i].getPageType().equals("Android")
					&& !InterstitialPageLoader.isInterstitialLoadingFailed(issueId, mPageId, inters[i].getPageType()))
				{
					mIsInterstitialsLoad = false;
					mInterstitialImage = inters[i].getPageUrl();
					mInterstitialLinkId = inters[i].getId();
					
					FileCache.CachedFileInfo fi = pstCache.checkFile(mInterstitialImage);
					if (fi != null ? fi.getPersistentCacheFlag() : false)
					{
						if (LinkDB.checkLinkDB(mInterstitialLinkId) != null)
						{
							mIsInterstitialsLoad = true;
						}
					}
					// Stops at the first match; any other interstitials on the page are never
					// tracked.
					break;
				}
			}
		}
		
		public String getInterstitialImageUrls()
		{
			return mInterstitialImage;
		}
		
		public boolean containsInterstitialId(int linkid)
		{
			return (mInterstitialLinkId != -1 && mInterstitialLinkId == linkid);
		}
		
		/**
		 * Re-checks the tracked interstitial image, using the given page id as the key for the
		 * link-list check.
		 */
		public void setInterstitialIdLoad(int pageId, String interstitialType)
		{
			checkInterstitial(mInterstitialImage, pageId, interstitialType);
		}
		
		/**
		 * Marks the interstitial done when the URL is persistently cached and either no link id is
		 * given (-1) or its links are in the database, or when loading for this page and type was
		 * recorded as failed. It only ever sets the flag to true and never clears it.
		 */
		private void checkInterstitial(String url, int interstitialPageId, String interstitialType)
		{
			FileCache pCache = GalteRoApplication.getInstance().getFileCacheInstance();
			
			FileCache.CachedFileInfo fi = pCache.checkFile(url);
			if ((url != null 
				 && (fi != null ? fi.getPersistentCacheFlag() : false)
				 && (interstitialPageId == -1 
				     || (interstitialPageId != -1
				         && LinkDB.checkLinkDB(interstitialPageId) != null
				         )
				    )
				 )
				 || InterstitialPageLoader.isInterstitialLoadingFailed(issueId, mPageId, interstitialType)
			   )
			{
				mIsInterstitialsLoad = true;
			}
		}
		
		/**
		 * Returns false when the page tracks no interstitial, so a null URL field never matches.
		 */
		public boolean containsInterstitialUrl(String url)
		{
			return (mInterstitialImage == null ? false : mInterstitialImage.equals(url));
		}
		
		public void setInterstitialUrlLoad(String url, String interstitialType)
		{
			checkInterstitial(url, mInterstitialLinkId, interstitialType);
		}
		
		public boolean isInterstitialLoad()
		{
			return mIsInterstitialsLoad;
		}
		
		/**
		 * Gate for loading vertical pages; background audio is not part of it, so a page can
		 * complete while its audio is still downloading.
		 */
		public boolean isPageWithMediaFullyLoaded()
		{
			return (mIsImageLoad
					&& mIsThumbLoad
					&& mIsPDFLoad
					&& mIsInterstitialsLoad
					&& mIsLinksLoad
					)
					;
		}
		
		public boolean hasNoLinksLoad()
		{
			return !mIsLinksLoad;
		}
		
		public String getPDFUrl()
		{
			return mPDFUrl;
		}
		
		public String getThumbUrl()
		{
			return mThumbUrl;
		}
		
		private void setThumbLoaded()
		{
			mIsThumbLoad = true;
		}
		
		private void setPDFLoaded()
		{
			mIsPDFLoad = true;
		}

		private void verifyPDFLoad()
		{
			FileCache pCache = GalteRoApplication.getInstance().getFileCacheInstance();
			FileCache.CachedFileInfo fi = pCache.checkFile(mPDFUrl);
			mIsPDFLoad = (fi != null ? fi.getPersistentCacheFlag() : false);
		}

		private void verifyThumbLoad()
		{
			FileCache pCache = GalteRoApplication.getInstance().getFileCacheInstance();
			FileCache.CachedFileInfo fi = pCache.checkFile(mThumbUrl);
			mIsThumbLoad = (fi != null ? fi.getPersistentCacheFlag() : false);
		}
		
		public String getPageImageUrl()
		{
			return mPageImageUrl;
		}
	}
	
	/**
	 * helper class for handling pairs of integers
	 */
	private class IndexPair
	{
		/**
		 * mIndex1 is the issue's position in mPageLoadInfoArray and mIndex2 the page's position
		 * inside that issue's sparse array; both are positions, not keys, and getPageByTableIndex
		 * turns mIndex2 into a page key.
		 */
		public int mIndex1;
		
		public int mIndex2;
		
		public IndexPair(int j, int i)
		{
			mIndex1 = j;
			mIndex2 = i;
		}
	}
	
	/**
	 * List-backed multimap from URL to integer that keeps insertion order and allows the same key
	 * many times, because several pages can list the same resource URL; each lookup is a linear
	 * scan.
	 */
	private static class DuplicateKeysMap
	{
		private ArrayList<String> keys = new ArrayList<String>();
		private ArrayList<Integer> values = new ArrayList<Integer>();
		
		public DuplicateKeysMap()
		{
		}
		
		public void put(String str, Integer i)
		{
			keys.add(str);
			values.add(i);
		}
		
		/**
		 * Returns the values of every entry with this key, in insertion order; when there are none
		 * the array is empty, never null.
		 */
		public Integer[] containsKey(String key)
		{
			ArrayList<Integer> positions = new ArrayList<Integer>();
			for (int i = 0; i < keys.size(); i++)
			{
				if (keys.get(i).equals(key))
				{
					positions.add(values.get(i));
				}
			}
			Integer[] ret = new Integer[0];
			ret = positions.toArray(ret);
			return ret;
		}
		
		/**
		 * Removes only the first entry with the key and returns the index it had, or the size when
		 * the key is absent. Example: keys [a, b, a], remove(a) returns 0 and leaves [b, a].
		 */
		public int remove(String key)
		{
			int i = 0;
			for (; i < keys.size(); i++)
			{
				if (keys.get(i).equals(key))
				{
					keys.remove(i);
					values.remove(i);
					break;
				}
			}
			return i;
		}
		
		/**
		 * Value of the first entry with the key, or -1 when the key is absent; callers check
		 * containsKey first.
		 */
		public int get(String str)
		{
			int ret = -1;
			
			for (int i = 0; i < keys.size(); i++)
			{
				if (keys.get(i).equals(str))
				{
					ret = values.get(i);
					break;
				}
			}
			
			return ret;
		}
		
		public int size()
		{
			return keys.size();
		}

		public void clear()
		{
			keys.clear();
			values.clear();
		}		
	}
	
	/**
	 * Page Image URL->Id table
	 */
	private DuplicateKeysMap mPageIndexMap;

	/**
	 * issue Image URL->Id table
	 */
	private DuplicateKeysMap mIssueIdMap;
	
	/**
	 * Keyed by issue id, then by page index, with -1 for the left addon and -2 for the right;
	 * rebuilt for each issue in handleMessage. SparseArray keeps keys sorted, so the addons come
	 * before page 0 and a dual pair is ordered by issue id.
	 */
	private SparseArray<SparseArray<PageLoadInfo> > mPageLoadInfoArray = null;
	
	/**
	 * Media choice per issue, kept from fullDownload or from the stored queue until handleMessage
	 * copies it into mIsLoadMediaForIssue; get returns false for an issue that has no entry.
	 */
	private SparseBooleanArray mMediaLoadFlags = new SparseBooleanArray();
	
	/**
	 * Pages recorded for the current issue; reset to 0 when an issue starts and sent as arg2 of
	 * MSG_ISSUEPAGELOADED.
	 */
	private int mCurrentPageCount;
	
	/**
	 * For each pending resource URL, the ids of the pages still waiting for it, stored under keys
	 * 0, 1, 2… so the SparseIntArray works as a list.
	 */
	private HashMap<String, SparseIntArray> mMapURLToPageId = new HashMap<String, SparseIntArray>();
	
	// correspondence of page id to resource count
	private SparseIntArray mMapPageIdToResourceCount = new SparseIntArray();
	
	// correspondence of interstitial page id to index pair in mPageLoadInfo
	private SparseArray<IndexPair> mMapInterstitialPageIdToParentPageIndex = new SparseArray<IndexPair>();
	
	// correspondence of normal page ids to index pairs in mPageLoadInfo
	private SparseArray<IndexPair> mMapPageIdToIndex = new SparseArray<IndexPair>();
	
	// auxiliary link loaders
	private SparseArray<LinkDownloader> mLinkLoaders = new SparseArray<LinkDownloader>();
	
	// true when all resources an links of the full issue are loaded
	private volatile boolean mIsLinksLoadCompleted;
	
	/**
	 * Returns the field itself, so callers see later updates; a value stays true from the download
	 * request until a page of that issue is recorded.
	 */
	public HashMap<Integer, Boolean> getIssueIdToSpinnerMap()
	{
		return issueIdtoDownloadStatusMap;
	}
	
	/**
	 * private constructor. Can be called only from getInstance method
	 */
	private FullIssueDownloadProcessor()
	{		
		super("FullIssueDownloadProcessor");
		mPageIndexMap = new DuplicateKeysMap();
		mIssueIdMap = new DuplicateKeysMap();
		
		// The thread starts at once, but both handlers are created later on that thread in
		// onLooperPrepared, so they are only usable after it has run.
		start();
	}
	
	private static FullIssueDownloadProcessor mInstance = null;
	
	/**
	 * Creates the singleton on first use; stopFullDownloader clears it, so the next call builds
	 * and starts a new thread.
	 */
	public static FullIssueDownloadProcessor getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new FullIssueDownloadProcessor();
		}
		
		return mInstance;
	}
	
	/**
	 * Runs on the new thread before its loop begins: the local handler is bound to this looper,
	 * and the UI handler to the main looper.
	 */
	@Override
	protected void onLooperPrepared()
	{
		Looper lp = getLooper();
		mStop = false;
		mLocalHandler = new Handler(lp, this);
		mUIHandler = new Handler(Looper.getMainLooper())
		{

			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				// arg1 is the issue id in every case; for MSG_ISSUESTARTED arg2 is the total page
				// count, and for MSG_ISSUEPAGELOADED it is the number of pages recorded so far.
				case MSG_FULLISSUELOADED:
					callOnIssueLoadingComplete(msg.arg1);
					break;
				case MSG_ISSUEQUEUED:
					// A queued issue reports its start with a page count of 0.
					callOnIssueLoadingStart(msg.arg1, 0);
					break;
				case MSG_ISSUESTARTED:
					callOnIssueLoadingStart(msg.arg1, msg.arg2);
					break;
				case MSG_UPDATEOPTIONSMENU:
					GalteRoApplication.getInstance().invalidateOptionsMenuForAllActivities();
					break;
				case MSG_ISSUEPAGELOADED:
					callOnIssuePageLoad(msg.arg1, msg.arg2);
					break;
				default:
					super.handleMessage(msg);
				}
			}
			
		};
		super.onLooperPrepared();
	}
	
	/**
	 * Adds a listener once; an equal listener already present is ignored. The list is created
	 * lazily.
	 */
	public void addFullDownloadListener(IOnLoadingFullIssueListener listener)
	{
		if (mListeners == null)
		{
			mListeners = new ArrayList<IOnLoadingFullIssueListener>();
		}
		if (mListeners != null)
		{
			if (!mListeners.contains(listener))
			{
				mListeners.add(listener);
			}
		}
	}
	
	/**
	 * The list is set back to null when its last listener is removed, and the callers check for
	 * null.
	 */
	public void removeFullDownloadListener(IOnLoadingFullIssueListener listener)
	{
		if (mListeners != null)
		{
			if (mListeners.contains(listener))
			{
				mListeners.remove(listener);
			}
		}
		
		if (mListeners != null && mListeners.size() == 0)
		{
			mListeners = null;
		}
	}
	
	/**
	 * Blocks entry to the issue before telling listeners it started; callOnIssuePageLoad lifts the
	 * block once at least one page is recorded.
	 */
	private void callOnIssueLoadingStart(int issueId, int totalPageCount)
	{
		GalteRoApplication.getInstance().blockEntryToIssue(issueId, true);
		if (mListeners != null)
		{
			for (IOnLoadingFullIssueListener cbk : mListeners)
				cbk.onIssueLoadingStart(issueId, totalPageCount);
		}
	}
	
	private void callOnIssueLoadingComplete(int issueId)
	{
		if (mListeners != null)
		{
			for (IOnLoadingFullIssueListener cbk : mListeners)
				cbk.onIssueLoadingComplete(issueId);
		}
	}
	
	/**
	 * Page counts start at 1, so the first recorded page is what unblocks entry to the issue.
	 */
	private void callOnIssuePageLoad(int issueId, int pageNum)
	{
		if (pageNum >= 1)
		{
			GalteRoApplication.getInstance().blockEntryToIssue(issueId, false);
		}
		if (mListeners != null)
		{
			for (IOnLoadingFullIssueListener cbk : mListeners)
				cbk.onIssuePageLoad(issueId, pageNum);
		}
	}
	
	/**
	 * Drops the listeners, detaches from ParallelDownloader, cancels the current group, quits the
	 * looper and clears the singleton; mStop makes any message still delivered return false.
	 */
	public void stopFullDownloader()
	{
		mListeners = null;
		mTD.removeListener(this);
		if (mCurrentGroup != 0)
			mTD.removeGroup(mCurrentGroup);
		Looper lp = this.getLooper();
		if (lp != null)
			lp.quit();
		mStop = true;
		mInstance = null;
	}
	
	/**
	 * Empties the URL, resource-count and page-index tables when a new issue starts, so entries
	 * left from a previous issue cannot complete its pages.
	 */
	private void clearInternalResourceMapping()
	{
		mMapURLToPageId.clear();
		mMapPageIdToResourceCount.clear();
		mMapInterstitialPageIdToParentPageIndex.clear();
		mMapPageIdToIndex.clear();
	}
	
	/**
	 * Records that pageId waits for resUrl. A shared URL lists each page once, while the page's
	 * count rises on every call. Example: page 7 adds its image, thumbnail and PDF, giving a count
	 * of 3, and three URL entries that each map to {0:7}.
	 */
	private void addResourceURL(int pageId, String resUrl)
	{
		SparseIntArray pageIds = mMapURLToPageId.get(resUrl);
		
		if (pageIds == null)
		{
			pageIds = new SparseIntArray();
			pageIds.put(0, pageId);
			mMapURLToPageId.put(resUrl, pageIds);
		}
		else if (pageIds.indexOfValue(pageId) < 0)
		{
			// Appended under key size(), keeping the list form.
			pageIds.put(pageIds.size(), pageId);
		}
		
		if (mMapPageIdToResourceCount.indexOfKey(pageId) < 0)
		{
			mMapPageIdToResourceCount.put(pageId, 1);
		}
		else
		{
			int resCount = mMapPageIdToResourceCount.get(pageId);
			resCount++;
			mMapPageIdToResourceCount.put(pageId, resCount);
		}
	}
	
	/**
	 * Called once for each finished URL: it decrements the count of every page waiting on that URL
	 * and removes pages that reach zero from the count table. It returns those pages, or null when
	 * none finished. The URL entry is then dropped, so callers check containsKey first. Example: a
	 * page with count 3 gets null after its image and thumbnail, and its id after the PDF.
	 */
	private SparseIntArray getCompletePageIds(String resUrl)
	{
		SparseIntArray ret = null;
		SparseIntArray pageIds = mMapURLToPageId.get(resUrl);
		
		// An unknown URL or page id means the tables are out of step, so it throws rather than
		// continuing.
		if (pageIds == null)
			throw new IllegalStateException("FullIssueDownloadProcessor: resource URL not in 'url->page id' table");
		
		for (int i = 0, j = pageIds.size(); i < j; i++)
		{
			int pageId = pageIds.valueAt(i);
			if (mMapPageIdToResourceCount.indexOfKey(pageId) < 0)
				throw new IllegalStateException("FullIssueDownloadProcessor: page id for resource not in 'page id->resource count' table");
			
			int resCount = mMapPageIdToResourceCount.get(pageId);
			
			if (--resCount > 0)
			{
				mMapPageIdToResourceCount.put(pageId, resCount);
			}
			else
			{
				if (ret == null)
					ret = new SparseIntArray();
				
				mMapPageIdToResourceCount.delete(pageId);
				
				ret.put(ret.size(), pageId);
			}
		}
		
		mMapURLToPageId.remove(resUrl);
		
		return ret;
	}
	
	/**
	 * Listener for one LinkDownloader started by startLinkLoadForPage; success and failure take
	 * the same path, so a normal page is marked as having its links even when their loading
	 * failed.
	 */
	private class ILinkLoadListenerImpl implements LinkDownloader.ILinkLoadListener
	{

		private LinkDownloader mParent;
		
		public ILinkLoadListenerImpl(LinkDownloader parentLoader)
		{
			mParent = parentLoader;
		}
		
		/**
		 * Removes this loader from mLinkLoaders by value, so the table only holds loaders still
		 * running.
		 */
		private void removeParent()
		{
			int i = mLinkLoaders.indexOfValue(mParent);
			if (i >= 0)
				mLinkLoaders.remove(mLinkLoaders.keyAt(i));
		}
		
		/**
		 * Finds which page the finished id belongs to. An interstitial id leads back to its parent
		 * page, whose interstitial is re-checked; a normal id marks that page's links as loaded.
		 * When the page then has all of its image, thumbnail, PDF, interstitial and links, its
		 * vertical pages are loaded, and FullVerticalPageListenerImpl records the page.
		 */
		@SuppressWarnings("synthetic-access")
		private void processLinksLoad(int pageId)
		{
			VerticalPageLoader vpl = VerticalPageLoader.getInstance();
			
			if (mMapInterstitialPageIdToParentPageIndex.indexOfKey(pageId) < 0 && mMapPageIdToIndex.indexOfKey(pageId) < 0)
				throw new IllegalStateException("FullIssueDownloadProcessor: page id not related neither to interstitial nor normal page");
			
			// The interstitial table is checked first, so an id in both tables is treated as an
			// interstitial.
			int interstitialIndex = mMapInterstitialPageIdToParentPageIndex.indexOfKey(pageId);
			
			if (interstitialIndex >= 0)
			{
				IndexPair pair = mMapInterstitialPageIdToParentPageIndex.valueAt(interstitialIndex);
				PageLoadInfo pli = mPageLoadInfoArray.valueAt(pair.mIndex1).valueAt(pair.mIndex2);
				
				int issueId = mPageLoadInfoArray.keyAt(pair.mIndex1);
				
				// mIndex2 is a position, so getPageByTableIndex turns it into the page key before
				// reading the Issue.
				Issue.Page parentPage = getPageByTableIndex(issueId, pair.mIndex2);
				
				Issue.Page[] interstitials = parentPage.getInterstitials();
				
				for (int k = 0; k < interstitials.length; k++)
				{
					if (interstitials[k].getId() == pageId)
					{
						pli.setInterstitialIdLoad(pageId, interstitials[k].getPageType());
						break;
					}
				}
				
				if (pli.isPageWithMediaFullyLoaded())
				{
					// The interstitial's own id is passed here, not the parent page's id.
					vpl.fullyLoadVerticalPages(issueId, 
							                     pageId, 
							                     new FullVerticalPageListenerImpl(issueId, pair.mIndex2, parentPage.getPageName()));
				}
			}
			else
			{
				int normalIndex = mMapPageIdToIndex.indexOfKey(pageId);
				
				if (normalIndex >= 0)
				{
					IndexPair pair = mMapPageIdToIndex.valueAt(normalIndex);
					PageLoadInfo pli = mPageLoadInfoArray.valueAt(pair.mIndex1).valueAt(pair.mIndex2);
					
					int issueId = mPageLoadInfoArray.keyAt(pair.mIndex1);
					
					Issue.Page page = getPageByTableIndex(issueId, pair.mIndex2);
					
					pli.setLinksListLoad();
					
					if (pli.isPageWithMediaFullyLoaded())
					{
						vpl.fullyLoadVerticalPages(issueId, 
                                                   pageId, 
                                                   new FullVerticalPageListenerImpl(issueId, pair.mIndex2, page.getPageName()));
					}
				}
			}
			removeParent();
			
		}
		
		@Override
		public void onLinksLoaded(int pageId, List<Link> links)
		{
			processLinksLoad(pageId);
		}

		@Override
		public void onLinksLoadFails(int pageId)
		{
			processLinksLoad(pageId);
		}

		/**
		 * Accepts every link's resource list unchanged.
		 */
		@Override
		public boolean checkLoadResources(int linkPageId, Link link, List<String> resourceFileUrls)
		{
			return true;
		}
		
	}
	
	/**
	 * Entry point. A completed issue only gets MSG_FULLISSUELOADED, and an issue already in the
	 * persistent queue only gets MSG_ISSUEQUEUED. Otherwise the media choice is stored and
	 * authorization starts, which on success leads to message 16 or 17 on mLocalHandler.
	 */
	public void fullDownload(int magId, int id, boolean isLoadMedia)
	{
		QueuedIssueInfo qInfo = new QueuedIssueInfo(id);
		
		if (isAlreadyLoaded(id))
		{
			mUIHandler.obtainMessage(MSG_FULLISSUELOADED, id, 0).sendToTarget();
		}
		else if (qInfo.isInitialized())
		{
			mUIHandler.obtainMessage(MSG_ISSUEQUEUED, id, 0).sendToTarget();
		}
		else // neither loaded nor queued
		{
			// Stored before authorization so that case 16 can read it once the issue data arrives.
			mMediaLoadFlags.put(id, isLoadMedia);
			loadIssueWithAuth(magId, id);
			issueIdtoDownloadStatusMap.put(id, true);
		}
	}
	
	/**
	 * Saves the current cookie string so the listener can put it back after authorization; when a
	 * magazine authorization string is stored, the constructor without the issue id is used.
	 */
	private void loadIssueWithAuth(int magazineId, int issueId)
	{
		String currentCookieString = GalteRoApplication.getInstance().getCookieString();
		if (AuthorizationDB2.getMagazineAuthorizationString() != null)
		{
			new AuthorizationProcessor2(new FullDownloadAuthorizationProcessorListener(issueId, currentCookieString));
		}
		else
			new AuthorizationProcessor2(issueId, new FullDownloadAuthorizationProcessorListener(issueId, currentCookieString));
	}
	
	/**
	 * Resumes the persistent queue from its first element.
	 */
	public void restart()
	{
		loadNextIssue();
	}
	
	/**
	 * The three success callbacks keep the cookie set during authorization, restore the previous
	 * one and start the issue, contents and advertisers loader; the two failure callbacks drop the
	 * stored media flag and unblock the issue.
	 */
	private class FullDownloadAuthorizationProcessorListener implements AuthorizationProcessor2.IOnAuthorizationProcessListener
	{
		private int mIssueId;

		private String mOldCookieString;

		
		public FullDownloadAuthorizationProcessorListener(int issueId, String cookieStringToRestore)
		{
			mIssueId = issueId;
			mOldCookieString = cookieStringToRestore;
		}
		
		/**
		 * Order matters: the authorized cookie is read into mCookieString before the old one is
		 * put back, and the loaders for this download then use mCookieString.
		 */
		private void resetCookieString()
		{
			GalteRoApplication app = GalteRoApplication.getInstance();
			mCookieString = app.getCookieString();
			app.setCookieString(mOldCookieString);
		}
		
		@Override
		public void onAuthorizationSuccess(AuthorizationProcessor2.AuthorizationIDType authDataType, String authData)
		{
			resetCookieString();
			new IssuePagesContentsAdvertiserLoaderThread(mIssueId).start();
		}

		@Override
		public void onInvalidLoginData(List<String> parameterNames)
		{
			mMediaLoadFlags.delete(mIssueId);
			GalteRoApplication.getInstance().blockEntryToIssue(mIssueId, false);
		}

		@Override
		public void onIssueFreeAccess()
		{
			resetCookieString();
			new IssuePagesContentsAdvertiserLoaderThread(mIssueId).start();
		}

		@Override
		public void onAuthorizationNetworkError()
		{
			mMediaLoadFlags.delete(mIssueId);
			GalteRoApplication.getInstance().blockEntryToIssue(mIssueId, false);
		}

		@Override
		public void onMagazineAuthorizationSuccess()
		{
			resetCookieString();
			new IssuePagesContentsAdvertiserLoaderThread(mIssueId).start();
		}
		
	}
	
	@Override
	public void onNoSDCardListener()
	{
	}
	
	/**
	 * Handles a failed download on the local looper and ignores results from any group but the
	 * current one. A page resource is removed from the URL maps without its flag being set; an
	 * interstitial URL is recorded as failed so its page can still complete. Either way the URL
	 * still counts toward its pages' totals, so link loading can start.
	 */
	private class OnErrorDownloadRunnable implements Runnable
	{

		private ParallelDownloader.DownloadStreamInfo dsi;
		
		public OnErrorDownloadRunnable(ParallelDownloader.DownloadStreamInfo dsi)
		{
			this.dsi = dsi;
		}

		@Override
		public void run()
		{
			if (dsi.groupId == mCurrentGroup)
			{
				boolean isSet = false;
				// URLs found in mPageIndexMap are page images, thumbnails, PDFs or audio; any
				// other URL is searched among the tracked interstitials.
				if (mPageIndexMap.containsKey(dsi.url).length != 0)
				{
					mIssueIdMap.get(dsi.url);
					mPageIndexMap.get(dsi.url);
					mPageIndexMap.remove(dsi.url);
					mIssueIdMap.remove(dsi.url);
				}
				else
				{
					for (int j = 0; j < mPageLoadInfoArray.size() && !isSet; j++)
					{
						SparseArray<PageLoadInfo> parr = mPageLoadInfoArray.valueAt(j);
						
						int issueId = mPageLoadInfoArray.keyAt(j);
						
						for (int i = 0; i < parr.size(); i++)
						{
							PageLoadInfo info = parr.valueAt(i);
							if (info.containsInterstitialUrl(dsi.url))
							{
								Issue.Page pg = getPageByTableIndex(issueId, i);
								Issue.Page[] ints = pg.getInterstitials();
								for (int k = 0; k < ints.length; k++)
								{
									if (ints[k].getPageUrl().equals(dsi.url))
									{
										// Registering the failure first lets checkInterstitial
										// accept the page even though the image is not cached.
										InterstitialPageLoader.setFailedInterstitial(issueId, info.getPageId(), ints[k].getPageType());
										info.setInterstitialIdLoad(ints[k].getId(), ints[k].getPageType());
										info.setInterstitialUrlLoad(dsi.url, ints[k].getPageType());
										break;
									}
								}
								break;
							}
						}
					}
				}
				
				SparseIntArray completedPageIds;
				if (mMapURLToPageId.containsKey(dsi.url)
					&& (completedPageIds = getCompletePageIds(dsi.url)) != null)
				{
					// Each page for which this was the last pending resource starts its link
					// download.
					for (int i = 0, j = completedPageIds.size(); j > 0 && i < j; i++)
					{
						int pageId = completedPageIds.valueAt(i);
						
						startLinkLoadForPage(pageId);
					}
				}
			}
		}
		
	}
	
	/**
	 * Handles a finished download on the local looper. It sets the matching resource flag of the
	 * page found through the URL maps, or else the interstitial of the page that tracks this URL.
	 * It then starts link loading for every page left with no pending resources.
	 */
	private class OnNormalDownloadRunnable implements Runnable
	{

		private ParallelDownloader.DownloadStreamInfo dsi;
		
		public OnNormalDownloadRunnable(ParallelDownloader.DownloadStreamInfo dsi)
		{
			this.dsi = dsi;
		}

		@Override
		public void run()
		{
			if (dsi.groupId == mCurrentGroup)
			{
				boolean isSet = false;
				if (dsi.groupId == mCurrentGroup)
				{
					if (mPageIndexMap.containsKey(dsi.url).length != 0)
					{
						// Both maps were filled and are emptied in the same order, so their first
						// entries for a URL refer to the same page: its issue id and its position.
						int id = mIssueIdMap.get(dsi.url);
						int i = mPageIndexMap.get(dsi.url);
						
						// valueAt takes a position, which is what mPageIndexMap stores.
						PageLoadInfo pli = mPageLoadInfoArray.get(id).valueAt(i);
						if (pli == null)
						{
							try
							{
								pli = mPageLoadInfoArray.get(id).valueAt(-1);
							}catch (Exception e)
							{
								e.printStackTrace();
								pli = null;
							}
							if (pli == null)
								try{
								pli = mPageLoadInfoArray.get(id).valueAt(-2);
								}catch (Exception e)
								{
									e.printStackTrace();
									pli = null;
								}
							if (pli == null)
								pli = mPageLoadInfoArray.get(id).valueAt(1);
						}
						
						// The URL is compared with the page's resources in turn, and only the
						// first one that matches gets its flag set.
						if (dsi.url.equals(pli.getPageImageUrl()))
						{
							pli.setPageImageLoad();
							
						}
						else if (dsi.url.equals(pli.getThumbUrl()))
							pli.setThumbLoaded();
						else if (dsi.url.equals(pli.getPDFUrl()))
							pli.setPDFLoaded();
						else if (!pli.isPageBackgroundAudioLoad()
							&& dsi.url.equals(pli.getPageBackgroundAudioURL()))
						{
							pli.setPageBackgroundAudioLoad();
						}
						mPageIndexMap.remove(dsi.url);
						mIssueIdMap.remove(dsi.url);
					}
					else
					{
						for (int j = 0; j < mPageLoadInfoArray.size() && !isSet; j++)
						{
							SparseArray<PageLoadInfo> parr = mPageLoadInfoArray.valueAt(j);
							
							int issueId = mPageLoadInfoArray.keyAt(j);
							
							for (int i = 0; i < parr.size(); i++)
							{
								PageLoadInfo pli = parr.valueAt(i);
								if (pli.containsInterstitialUrl(dsi.url))
								{
									Issue.Page pg = getPageByTableIndex(issueId, i);
									Issue.Page[] ints = pg.getInterstitials();
									for (int k = 0; k < ints.length; k++)
									{
										if (ints[k].getPageUrl().equals(dsi.url))
										{
											pli.setInterstitialUrlLoad(dsi.url, ints[k].getPageType());
											break;
										}
									}
									// isSet ends the outer loop over issues once a page has taken
									// the URL.
									isSet = true;
									break;
								}
							}
						}
					}
				}
				
				SparseIntArray completedPageIds;
				if (mMapURLToPageId.containsKey(dsi.url)
						&& (completedPageIds = getCompletePageIds(dsi.url)) != null)
				{
					for (int i = 0, j = completedPageIds.size(); j > 0 && i < j; i++)
					{
						int pageId = completedPageIds.valueAt(i);
						
						startLinkLoadForPage(pageId);
					}
				}
			}
		}
		
	}

	/**
	 * Starts a LinkDownloader for a normal or interstitial page id once all its resources are
	 * done. The loader is kept in mLinkLoaders until its listener removes it.
	 */
	private void startLinkLoadForPage(int pageId)
	{
		if (mMapPageIdToIndex.indexOfKey(pageId) < 0 
				&& mMapInterstitialPageIdToParentPageIndex.indexOfKey(pageId) < 0)
			throw new IllegalStateException("FullIssueDownloadProcessor: page id not in 'page id->internal index' table");
		
		IndexPair pair;
		if (mMapPageIdToIndex.indexOfKey(pageId) >= 0)
		{
			pair = mMapPageIdToIndex.get(pageId);
		}
		else
		{
			pair = mMapInterstitialPageIdToParentPageIndex.get(pageId);
		}
		
		int issueId = mPageLoadInfoArray.keyAt(pair.mIndex1);
		
		// The mode is 2 when media is loaded for the issue and 0 otherwise, matching the 2 that
		// verifyThatLinksLoad passes.
		int i = (mIsLoadMediaForIssue ? 2 : 0);
		LinkDownloader ld = new LinkDownloader(GalteRoApplication.getInstance(), issueId, i);
		ld.addListener(new ILinkLoadListenerImpl(ld));
		// Keyed by the current size, so each new loader is appended.
		mLinkLoaders.put(mLinkLoaders.size(), ld);
		Log.d(LOG_TAG, "Link loaders table size: " + mLinkLoaders.size());
		ld.start(pageId);
	}
	
	/**
	 * ParallelDownloader callbacks are reposted to mLocalHandler so the tables change only on this
	 * looper thread.
	 */
	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi)
	{
		mLocalHandler.post(new OnErrorDownloadRunnable(dsi));
	}
	
	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi)
	{
		mLocalHandler.post(new OnNormalDownloadRunnable(dsi));
	}
	
	// between first element of queue and completed
	private boolean moveFromQueueToCompleted()
	{
		// Marks the current issue complete. It removes the queue entry, writes a fullissues row
		// for the main issue id, asks every activity to refresh its menu and clears the cookie.
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = GalteRoApplication.getInstance()
				.getDatabaseHelper().getWritableDB();

		boolean isAllLoaded = true;
		int idi = IssueOrientationDB.getMainIssueId(mIssueData[0]
				.getIssueId());

		Pair<Integer, Integer> dualIds;
		dualIds = IssueOrientationDB.getDualIssueInfo(idi);
		// Equal ids mean a single issue; different ids mean a dual issue, whose partner's pages
		// are counted too.
		boolean isDualIssue = (dualIds.first.intValue() != dualIds.second
				.intValue());
		
		String whereClause;
		whereClause = "issue_id=" + dualIds.first.intValue();
		if (isDualIssue)
			whereClause += " OR issue_id=" + dualIds.second.intValue();
		
		Cursor cc = db.query("fullissuepages",
				new String[] { "count()" },
				whereClause,
				null, null, null, null);

		if (cc != null)
		{
			cc.moveToFirst();
			int loadedCount = cc.getInt(0);
			// The total is the page count plus one per addon, over both issues of a pair; for
			// example, 40 pages with a left addon plus a 38-page partner with no addons gives 79.
			int totalCount = mIssueData[0].getPagesSize();
			if (mIssueData[0].getLeftAddon() != null)
				totalCount++;
			if (mIssueData[0].getRightAddon() != null)
				totalCount++;
			if (isDualIssue)
			{
				totalCount += mIssueData[1].getPagesSize();
				if (mIssueData[1].getLeftAddon() != null)
					totalCount++;
				if (mIssueData[1].getRightAddon() != null)
					totalCount++;
			}
			
			if (loadedCount == totalCount)
				isAllLoaded = true;
			
			cc.close();
		}

		if (isAllLoaded)
		{
			QueuedIssueInfo qInfo = new QueuedIssueInfo(idi);
			if (qInfo.isInitialized())
				qInfo.delete();
			SQLiteDatabase fullIssueDB = DBHelper.getDBInstance().getFullIssueWritableDB();

			cv.put("issue_id", idi);
			cv.put("interstitial", 0);

			// replace inserts or overwrites the row for this id; interstitial 0 means the cover
			// interstitial has not been shown yet.
			fullIssueDB.replace("fullissues",
					null, cv);

			mUIHandler.obtainMessage(MSG_UPDATEOPTIONSMENU)
			.sendToTarget();

			// The authorized cookie belongs to the finished download, so it is cleared here.
			mCookieString = null;
		}

		return isAllLoaded;
	}

	/**
	 * Runs once per newly recorded page. It advances the queue's starting page, reports progress,
	 * and finishes the issue once fullissuepages holds as many rows as there are load entries.
	 * Addons count as entries. Example: pages 0 to 29 plus a right addon give 31 entries, so the
	 * 31st recorded row finishes the issue.
	 */
	private void increasePageCount()
	{
		updateQueue();
		mCurrentPageCount++;
		
		mUIHandler.obtainMessage(MSG_ISSUEPAGELOADED,
				mIssueData[0].getIssueId(), mCurrentPageCount).sendToTarget();
		issueIdtoDownloadStatusMap.put(mIssueData[0].getIssueId(), false);
		
		int totalPages = mPageLoadInfoArray.valueAt(0).size();
		String whereClause = "issue_id=" + mIssueData[0].getIssueId();
		if (mPageLoadInfoArray.size() == 2)
		{
			totalPages += mPageLoadInfoArray.valueAt(1).size();
			whereClause += " OR issue_id=" + mIssueData[1].getIssueId();
		}
		
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor ccr = db.query("fullissuepages", new String[] {"count()"}, whereClause, null, null, null, null);
		ccr.moveToFirst();
		int pagesInDB = ccr.getInt(0);
		ccr.close();
		
		// Using >= means rows already present from earlier runs can only bring completion sooner.
		if (pagesInDB >= totalPages)
		{
			mUIHandler.obtainMessage(MSG_FULLISSUELOADED,
					mIssueData[0].getIssueId(), 0, null).sendToTarget();

			// Listeners are told first, then completion is persisted and the next issue is queued;
			// the ParallelDownloader listener is added again when that issue reaches case 16.
			moveFromQueueToCompleted();

			loadNextIssue();

			mTD.removeListener(this);
			mCurrentGroup = 0;
		}
	}

	/**
	 * Local looper callback: message 16 carries the Issue array from the loader thread, and 17
	 * means the issue could not be loaded, so the queue moves on. It returns false once stopped or
	 * for an unknown code.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		boolean rt = true;
		if (mStop)
		{
			rt = false;
		}
		else
		{
			switch (msg.what)
			{
			// issue, contents and advertisers loaded
			case 16:
			{
				boolean isQueued = false;
				Context appContext = GalteRoApplication.getInstance();
				Issue[] issueData = (Issue[]) msg.obj;
				// Two issues form a dual pair, in the order that getDualIssueInfo gives their ids.
				boolean isDualIssue = issueData.length == 2;
				int magazineId = issueData[0].getMagazineId();
				int mainIssueId = issueData[0].getIssueId();
				// Same total as moveFromQueueToCompleted: the pages of both issues plus one for
				// each addon.
				int totalPages = issueData[0].getPagesSize();
				if (isDualIssue)
					totalPages += issueData[1].getPagesSize();
				
				if (issueData[0].getLeftAddon() != null)
					totalPages++;
				if (issueData[0].getRightAddon() != null)
					totalPages++;
				if (isDualIssue)
				{
					if (issueData[1].getLeftAddon() != null)
						totalPages++;
					if (issueData[1].getRightAddon() != null)
						totalPages++;
				}
				
				// Offline search keywords are requested alongside the pages, with this object as
				// the callback and the authorized cookie.
				new OfflineSearchKeywordsLoader(issueData[0].getIssueId(),
						String.valueOf(Config.getBaseUrl(appContext)) + issueData[0].getOfflineSearch(),
						appContext, this, mCookieString);
				if (isDualIssue)
				{
					new OfflineSearchKeywordsLoader(issueData[1].getIssueId(),
							String.valueOf(Config.getBaseUrl(appContext)) + issueData[1].getOfflineSearch(),
							appContext, this, mCookieString);
				}
				
				// A new issue is added to the queue and becomes current only if the queue was
				// empty; an issue already queued becomes current only if it is at the head, and
				// otherwise it waits.
				QueuedIssueInfo qInfo = new QueuedIssueInfo(mainIssueId);
				if (!qInfo.isInitialized())
				{
					boolean queueEmpty = QueuedIssueInfo.isQueueEmpty();
					// Progress starts at page 0, and the media flag is false when none was stored.
					qInfo.setIssueDownloadParameters(0, totalPages, mMediaLoadFlags.get(mainIssueId));
					qInfo.setMagazineId(magazineId);
					if (queueEmpty)
					{
						mCurrentPageCount = 0;
						mIssueData = issueData;
						mIsLoadMediaForIssue = mMediaLoadFlags.get(mainIssueId);
						mMediaLoadFlags.delete(mainIssueId);
					}
					else
					{
						isQueued = true;
					}
				}
				else if (QueuedIssueInfo.loadFirstElement().getIssueId() != mainIssueId)
				{
					isQueued = true;
				}
				else
				{
					mIssueData = issueData;
					mIsLoadMediaForIssue = qInfo.isMediaLoadRequired();
					mMediaLoadFlags.delete(mainIssueId);
				}
				
				// Sent whether or not the issue starts now, with the total page count as arg2.
				mUIHandler.obtainMessage(MSG_ISSUESTARTED, mainIssueId, totalPages).sendToTarget();
				
				if (!isQueued)
				{
					ArrayList<String> pageUrls = new ArrayList<String>();
					boolean listenerAdded = false;
					// Page state is rebuilt from scratch, and the PageLoadInfo constructors read
					// mIsLoadMediaForIssue, which has already been set above.
					mPageLoadInfoArray = new SparseArray<SparseArray<PageLoadInfo>>();
					initPageLoadArray(mIssueData[0]);
					if (isDualIssue)
						initPageLoadArray(mIssueData[1]);
					
					mCurrentPageCount = 0;
					mPageIndexMap.clear();
					mIssueIdMap.clear();
					mIsLinksLoadCompleted = false;
					clearInternalResourceMapping();
					
					// For each page, the image, thumbnail and PDF are always requested, even when
					// cached, and audio and the tracked interstitial only when pending. Each URL
					// is entered in the download list, the URL maps and the resource counts.
					// Positions are stored, not keys, so with addons present positions 0 and 1 are
					// the addons.
					for (int h1 = 0; h1 < mPageLoadInfoArray.size(); h1++)
					{
						SparseArray<PageLoadInfo> parr = mPageLoadInfoArray.valueAt(h1);
						int issueId = mPageLoadInfoArray.keyAt(h1);
						for (int i = 0; i < parr.size(); i++)
						{
							PageLoadInfo pli = parr.valueAt(i);
							Issue.Page pg = getPageByTableIndex(issueId, i);
							int pageId = pg.getId();
							mMapPageIdToIndex.put(pageId, new IndexPair(h1, i));
							
							String iphoneImageURL = pg.getIPhoneImageUrl();
							String thumbImageURL = pg.getPageThumbUrl();
							String pdfURL = pg.getPagePdfUrl();
							pageUrls.add(iphoneImageURL);
							pageUrls.add(thumbImageURL);
							pageUrls.add(pdfURL);
							addResourceURL(pageId, iphoneImageURL);
							addResourceURL(pageId, thumbImageURL);
							addResourceURL(pageId, pdfURL);
							
							if (!pli.isPageBackgroundAudioLoad())
							{
								String audioUrl = pli.getPageBackgroundAudioURL();
								addResourceURL(pageId, audioUrl);
								pageUrls.add(audioUrl);
								mIssueIdMap.put(audioUrl, issueId);
								mPageIndexMap.put(audioUrl, i);
							}
							
							if (!pli.isInterstitialLoad())
							{
								String interstitialImageUrls = pli.getInterstitialImageUrls();
								pageUrls.add(interstitialImageUrls);
								Issue.Page[] pageInterstitials = pg.getInterstitials();
								if (pageInterstitials != null)
								{
									for (int v = 0, w = pageInterstitials.length; v < w; v++)
									{
										Issue.Page interstitial = pageInterstitials[v];
										// Every interstitial of the page points back to its
										// parent, but only the tracked Android one counts as a
										// resource, and it counts under its own id.
										mMapInterstitialPageIdToParentPageIndex.put(interstitial.getId(), new IndexPair(h1, i));
										if (interstitial.getPageType().equals("Android")
											&& interstitial.getPageUrl().equals(interstitialImageUrls))
										{
											addResourceURL(interstitial.getId(), interstitialImageUrls);
										}
									}
								}
							}
							
							mIssueIdMap.put(pg.getIPhoneImageUrl(), issueId);
							mIssueIdMap.put(pg.getPageThumbUrl(), issueId);
							mIssueIdMap.put(pg.getPagePdfUrl(), issueId);
							mPageIndexMap.put(pg.getIPhoneImageUrl(), i);
							mPageIndexMap.put(pg.getPageThumbUrl(), i);
							mPageIndexMap.put(pg.getPagePdfUrl(), i);
						}
					}
					
					// A stop requested while the tables were being built skips the download.
					if (mStop)
					{
						rt = false;
						break;
					}
					
					if (pageUrls.size() > 0)
					{
						mIsLinksLoadCompleted = false;
						if (!listenerAdded)
							mTD.addListener(this);
						// All URLs go out as one persistent group, and the runnables ignore
						// results from any other group.
						mCurrentGroup = mTD.downloadGroupPersistently(pageUrls, mainIssueId, null);
						break;
					}
					
					// nothing to download, the issue is complete already
					GalteRoApplication.getInstance().blockEntryToIssue(mainIssueId, false);
					moveFromQueueToCompleted();
					loadNextIssue();
					mUIHandler.obtainMessage(MSG_FULLISSUELOADED, mainIssueId, 0, null).sendToTarget();
					break;
				}
				// The issue only waits in the queue here, so entry to it is unblocked.
				GalteRoApplication.getInstance().blockEntryToIssue(mainIssueId, false);
				break;
			}
			// issue loading failed
			case 17:
				// Loading failed, so the next issue from the persistent queue is tried.
				loadNextIssue();
				break;
			default:
				rt = false;
				break;
			}
		}
		return rt;
	}

	/**
	 * Persists progress by incrementing the starting page of the queue entry, keyed by the main
	 * issue id.
	 */
	private void updateQueue()
	{
		int idi = IssueOrientationDB.getMainIssueId(mIssueData[0]
				.getIssueId());
		QueuedIssueInfo qInfo = new QueuedIssueInfo(idi);
		int startingPage = qInfo.getDownloadStartingPage();
		startingPage++;
		qInfo.setDownloadStartingPage(startingPage);
	}
	
	/**
	 * Reloads the persistent queue. When it is not empty, authorization starts once for its first
	 * element, which leads back to case 16; when it is empty, mIssueData becomes null.
	 */
	private void loadNextIssue()
	{
		int id = -1;
		if (mIssueData != null)
		{
			id = IssueOrientationDB.getMainIssueId(mIssueData[0]
					.getIssueId());
		}
		// get orientation separated queue
		SparseArray<QueuedIssueInfo> queue = QueuedIssueInfo.loadCacheFromDB();

		if (queue.size() > 0)
		{
			QueuedIssueInfo firstElement = QueuedIssueInfo.loadFirstElement();
			
			boolean isFirstIssueStarted = false;
			for (int i = 0; i < queue.size(); i++)
			{
				QueuedIssueInfo nextElement = queue.valueAt(i);
				
				if (nextElement.isInitialized())
				{
					int idnew = firstElement.getIssueId();
					int magId = firstElement.getMagazineId();
					mMediaLoadFlags.put(idnew, nextElement.isMediaLoadRequired());
					if (nextElement.getIssueId() == firstElement.getIssueId()
						&& !isFirstIssueStarted)
					{
						loadIssueWithAuth(magId, idnew);
						isFirstIssueStarted = true;
					}
					mUIHandler.obtainMessage(MSG_ISSUESTARTED, Integer.valueOf(id))
							.sendToTarget();
				}
			}
		}
		else
		{
			mIssueData = null;
		}
	}
	
	/**
	 * Inserts an (issue_id, pageidx, pagename) row only when none exists and returns whether it
	 * did, so increasePageCount never counts a page twice. pageNum is the page's position in the
	 * issue's load array.
	 */
	private boolean addPageToFullIssuePagesTable(int issueId, int pageNum, String pageName)
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		ContentValues cv = new ContentValues();
		
		Cursor cr = db.query("fullissuepages", 
				new String[] {"count()"}, 
				"pageidx="+pageNum+" AND issue_id="+issueId, 
				null, null, null, null);
		int count;
		cr.moveToFirst();
		count = cr.getInt(0);
		cr.close();

		boolean isPageAdded = false;
		// The delete inside the transaction runs only when the count was zero.
		if (count == 0)
		{
			db.beginTransaction();
			db.delete("fullissuepages", "pageidx="+pageNum+" AND issue_id="+issueId, null);
			cv.put("issue_id", issueId);
			cv.put("pageidx", pageNum);
			cv.put("pagename", pageName);
			db.insert("fullissuepages", null, cv);
			db.setTransactionSuccessful();
			db.endTransaction();
			isPageAdded = true;
		}
		
		return isPageAdded;
	}
	
	/**
	 * Records the parent page once its vertical pages are loaded; mIndex2 is the page's position
	 * in the load array and is stored as pageidx.
	 */
	private class FullVerticalPageListenerImpl implements VerticalPageLoader.IOnFullVerticalPagesLoadListener
	{

		int mIssueId;
		int mIndex2;
		String mParentPageName;
		
		public FullVerticalPageListenerImpl(int issueId, int index2, String parentPageName)
		{
			mIssueId = issueId;
			mIndex2 = index2;
			mParentPageName = parentPageName;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void onFullVerticalPagesLoad(int linkid)
		{
			if (addPageToFullIssuePagesTable(mIssueId, mIndex2, mParentPageName))
			{
				// count check for issue completion
				increasePageCount();
			}
		}
		
	}

	/**
	 * Builds one PageLoadInfo per page under keys 0 to n-1, plus -1 for the left addon and -2 for
	 * the right addon, and stores them under the issue id; each constructor checks what is already
	 * cached or stored.
	 */
	private void initPageLoadArray(Issue data)
	{
		int id = data.getIssueId();
		int j = data.getPagesSize();
		SparseArray<PageLoadInfo> pageLoadInfo = new SparseArray<PageLoadInfo>();
		for (int i = 0; i < j; i++)
		{
			Issue.Page pg = data.getPageAt(i);
			pageLoadInfo.put(i, new PageLoadInfo(id, pg));
		}
		Issue.Page pg;
		pg = data.getLeftAddon();
		if (pg != null)
		{
			pageLoadInfo.put(-1, new PageLoadInfo(id, pg));
		}
		pg = data.getRightAddon();
		if (pg != null)
		{
			pageLoadInfo.put(-2, new PageLoadInfo(id, pg));
		}
		
		mPageLoadInfoArray.put(id, pageLoadInfo);
	}
	
	// table keys: page index, -1 for the left addon, -2 for the right addon
	private Issue.Page getPageByTableIndex(int issueId, int ind)
	{
		Issue.Page pg = null;
		// Position of the issue in mIssueData, which stays 0 when no issue has that id.
		int issueIndex = 0;
		for (int ix = 0; ix < mIssueData.length; ix++)
		{
			if (mIssueData[ix].getIssueId() == issueId)
			{
				issueIndex = ix;
				break;
			}
		}
		
		// ind is a position, and keyAt turns it into the page key. Example: with both addons,
		// positions 0, 1 and 2 map to keys -2, -1 and 0, which are the right addon, the left addon
		// and the first page.
		int ind2 = mPageLoadInfoArray.get(issueId).keyAt(ind);
		if (ind2 >= 0)
		{
			try
			{
				pg = mIssueData[issueIndex].getPageAt(ind2);
			}
			catch (Exception e)
			{
				pg = mIssueData[issueIndex].getRightAddon();
			}
		}
		else if (ind2 == -1)
		{
			pg = mIssueData[issueIndex].getLeftAddon();
		}
		else if (ind2 == -2)
		{
			pg = mIssueData[issueIndex].getRightAddon();
		}
		return pg;
	}
	
	/**
	 * returns the URL of the specified page of the issue after page downloading
	 * @param issueId - id of the issue
	 * @param pageIndex - index of the page in the issue
	 * @return String that contains the real path to the specified page
	 */
	public String getPageUrlByIdIndex(int issueId, int pageIndex)
	{
		// Looks up the cached file name of the page image in the stored issue, or returns null
		// when the issue is not in the database.
		String rt = null;
		Issue ci = IssueDownload.loadIssueFromDB(issueId);
		if (ci != null)
		{
			FileCache.CachedFileInfo cacheData = GalteRoApplication.getInstance()
					.getFileCacheInstance().checkFile(ci.getPageAt(pageIndex).getIPhoneImageUrl());
			rt = cacheData.getFileName();
		}
		return rt;
	}

	/**
	 * checks if the issue was already loaded completely
	 * @param id - id of the issue to check
	 * @return true if issue is completely downloaded, false otherwise
	 */
	public boolean isAlreadyLoaded(int id)
	{
		// A row in fullissues is the completion marker that this check reads.
		SQLiteDatabase db = DBHelper.getDBInstance().getFullIssueDB();
		Cursor cc = db.query("fullissues",
				new String[] { "count()" },
				"issue_id=" + id, null, null, null, null);
		cc.moveToFirst();
		boolean rt = cc.getInt(0) > 0; 
		cc.close();
		return rt;
	}
	
	/**
	 * Checks if issue was loaded completely and returns issue load info
	 * @param id - id of the issue to be checked
	 * @return - FullIssueLoadingInfo object with all fields filled
	 */
	public FullIssueLoadingInfo getFullIssueLoadInfo(int id)
	{
		FullIssueLoadingInfo rt = new FullIssueLoadingInfo();
		SQLiteDatabase db = DBHelper.getDBInstance().getFullIssueDB();
		Cursor cc = db.query("fullissues",
				new String[] { "interstitial" },
				"issue_id=" + id, null, null, null, null);
		cc.moveToFirst();
		// An issue without a row gives isLoad false and leaves the flag false.
		rt.isLoad = cc.getCount() > 0;
		if (rt.isLoad)
		{
			int flag = cc.getInt(0);
			rt.isCoverInterstitialShown = (flag == 0 ? false : true);
		}
		cc.close();
		return rt;
	}
	
	/**
	 * sets content passed flag for full download issue
	 * @param issueId - id of the issue the flag to be set for
	 */
	public void setCoverInterstitialShownFlag(int issueId)
	{
		SQLiteDatabase db = DBHelper.getDBInstance().getFullIssueWritableDB();
		ContentValues cv = new ContentValues();
		// Only an issue that already has a fullissues row is updated.
		if (isAlreadyLoaded(issueId))
		{
			cv.put("interstitial", 1);
			db.update("fullissues", cv, "issue_id="+issueId, null);
		}
	}
	
	/**
	 * Checks is there at least one full downloaded issue
	 */
	public boolean hasFullIssues()
	{
		// True when fullissues holds at least one row.
		boolean rt = false;
		SQLiteDatabase db = DBHelper.getDBInstance().getFullIssueDB();
		Cursor cc = db.query("fullissues",
				new String[] { "count()" },
				null, null, null, null, null);
		if (cc != null)
		{
			cc.moveToFirst();
			if (cc.getCount() > 0)
			{
				int rows = cc.getInt(0);
				if (rows > 0)
					rt = true;
			}
			cc.close();
		}
		return rt;
	}
	
	/**
	 * Method for loading fullissue related info
	 */
	public ArrayList<FullIssueInfo> getFullIssueIDs()
	{
		// Collects every issue id in fullissues, then fills in the name, page count and the cached
		// file name of page 0's image from each stored issue; with no rows it returns an empty
		// list.
		FullIssueInfo[] rt = null;
		SQLiteDatabase db = DBHelper.getDBInstance().getFullIssueDB();
		Cursor cc = db.query("fullissues",
				new String[] { "issue_id" },
				null, null, null, null, null);
		int c;
		if (cc != null)
		{
			cc.moveToFirst();
			c = cc.getCount();
			if (c > 0)
			{
				rt = new FullIssueInfo[c];
				for (int i = 0; i < c; i++)
				{
					rt[i] = new FullIssueInfo(cc.getInt(0));
					cc.moveToNext();
				}
			}
			cc.close();
			if (rt != null)
			{
				for (int i = 0, j = rt.length; i < j; i++)
				{
					Issue ci = IssueDownload.loadIssueFromDB(rt[i].id);
					FileCache.CachedFileInfo cacheData = GalteRoApplication.getInstance()
							.getFileCacheInstance().checkFile(ci.getPageAt(0).getIPhoneImageUrl());
					rt[i].coverfilename = cacheData.getFileName();
					rt[i].numpages = ci.getPagesSize();
					rt[i].name = ci.getIssueName();
				}
			}
		}
		c = (rt != null ? rt.length : 0);
		ArrayList<FullIssueInfo> rtl = new ArrayList<FullIssueInfo>();
		for (int i = 0; i < c; i++)
		{
			rtl.add(rt[i]);
		}
		return rtl;
	}
	
	/**
	 * removes full issue data from database
	 * @param id - id of the issue to be erased
	 */
	public void removeIssue(int id)
	{
		// Clears cached files and deletes link, link size, recorded page and offline search rows
		// for both issues of a pair, and reports each removal. It also deletes the fullissues row
		// and the queue entry for the id passed in. The deletions in the main database run in one
		// transaction; fullissues lives in a separate database.
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		GalteRoApplication app = GalteRoApplication.getInstance();
		int printerId = -1, publisherId = -1;
		int mainId = IssueOrientationDB.getMainIssueId(id);
		Pair<Integer, Integer> dualIds = IssueOrientationDB.getDualIssueInfo(mainId);
		boolean isDualIssue = dualIds.first.intValue() != dualIds.second.intValue();
		
		app.getFileCacheInstance().clearIssue(dualIds.first.intValue());
		if (isDualIssue)
		{
			app.getFileCacheInstance().clearIssue(dualIds.second.intValue());
		}
		Issue issue = IssueDownload.loadIssueFromDB(dualIds.first.intValue());
		if (issue != null)
		{
			printerId = issue.getPrinterId();
			publisherId = issue.getPublisherId();
		}
		
		// Printer and publisher ids stay -1 when the issue is not stored.
		GalteRoApplication.getStatsCollectorInstance().
				reportIssueRemove(printerId, publisherId, dualIds.first.intValue());
		
		if (isDualIssue)
		{
			issue = IssueDownload.loadIssueFromDB(dualIds.second.intValue());
			printerId = issue.getPrinterId();
			publisherId = issue.getPublisherId();
			GalteRoApplication.getStatsCollectorInstance().
				reportIssueRemove(printerId, publisherId, dualIds.second.intValue());
		}
		
		db.beginTransaction();
		db.delete("linksize", "iid="+dualIds.first.intValue(), null);
		if (isDualIssue)
			db.delete("linksize", "iid="+dualIds.second.intValue(), null);
		db.delete("links", "iid="+dualIds.first.intValue(), null);
		if (isDualIssue)
			db.delete("links", "iid="+dualIds.second.intValue(), null);
		
		db.delete("fullissuepages", "issue_id="+dualIds.first.intValue(), null);
		if (isDualIssue)
			db.delete("fullissuepages", "issue_id="+dualIds.second.intValue(), null);
		
		SQLiteDatabase fullIssueDB = DBHelper.getDBInstance().getFullIssueWritableDB();

		fullIssueDB.delete("fullissues",
				"issue_id=" + id, null);

		QueuedIssueInfo qInfo = new QueuedIssueInfo(id);
		if (qInfo.isInitialized())
			qInfo.delete();
		
		db.delete("offline_keywords", "id="+dualIds.first.intValue(), null);
		db.delete("offline", "id="+dualIds.first.intValue(), null);
		
		if (isDualIssue)
		{
			db.delete("offline_keywords", "id="+dualIds.second.intValue(), null);
			db.delete("offline", "id="+dualIds.second.intValue(), null);
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
		
	}
	
	/**
	 * Helper thread that loads the issue and then its contents and advertisers. It posts message
	 * 16 with the Issue array to mLocalHandler when both succeed, or 17 otherwise, then quits;
	 * callers must call start().
	 */
	private class IssuePagesContentsAdvertiserLoaderThread 
		extends HandlerThread implements AdvertisersDownloader.IAdvertisersListener, 
		                                 ContentsDownloader.IIssueContentListener,
		                                 Handler.Callback
	{

		/**
		 * Counts three steps, the issue, its contents and its advertisers, and each completion
		 * decrements it; a failed issue sets it straight to 0.
		 */
		private int loaderCount;
		
		private boolean advOk;
		
		private boolean contentOk;
		
		private Handler issuePagesLoadHandler;
		
		private int issueId;
		
		private ContentsDownloader contentLoader;
		
		private IssueDownload issuePagesLoader;
		
		private AdvertisersDownloader advLoader;
		
		/**
		 * Wake-up message, so the final check in handleMessage runs on this thread after a
		 * contents or advertisers callback.
		 */
		private static final int MSG_AUXLOADERCOMPLETE = -1561038139;

		public IssuePagesContentsAdvertiserLoaderThread(int id)
		{
			super("IssuePagesContentsAdvertiserLoaderThread");
			this.issueId = id;
		}
		
		/**
		 * The issue download starts only once this thread's handler exists, because its results
		 * are sent to that handler.
		 */
		@Override
		protected void onLooperPrepared()
		{
			issuePagesLoadHandler = new Handler(getLooper(), this);
			loaderCount = 3;
			
			issuePagesLoader = new IssueDownload(issueId, issuePagesLoadHandler, mCookieString);
			
			super.onLooperPrepared();
		}
		
		@Override
		public boolean handleMessage(Message msg)
		{
			boolean ret = false;
			
			switch (msg.what)
			{
				// issue loaded
				case IssueDownload.MSG_ISSUERECEIVED:
					ret = true;
					contentOk = false;
					advOk = false;
					loaderCount--;
					// Contents and advertisers are requested only after the issue itself has
					// arrived.
					contentLoader = new ContentsDownloader(issueId, this);
					advLoader = new AdvertisersDownloader(issueId, this);
					break;
				// issue loading failed
				case IssueDownload.MSG_ISSUERECEIVEFAILED:
					ret = true;
					loaderCount = 0;
					break;
				case MSG_AUXLOADERCOMPLETE:
					break;
			}
			
			if (loaderCount == 0)
			{
				int id = IssueOrientationDB.getMainIssueId(issueId);
				// A failed issue leaves both flags false, so it takes the branch that sends 17.
				if (advOk && contentOk)
				{
					// Both issues of a pair are read back from the database to hand to the
					// processor.
					Pair<Integer, Integer> dualIssueIds = IssueOrientationDB.getDualIssueInfo(id);
					boolean isDualIssue = dualIssueIds.first.intValue() != dualIssueIds.second.intValue();
					Issue[] data = new Issue[isDualIssue ? 2 : 1];
					data[0] = IssueDownload.loadIssueFromDB(dualIssueIds.first.intValue());
					if (isDualIssue)
						data[1] = IssueDownload.loadIssueFromDB(dualIssueIds.second.intValue());
					mLocalHandler.obtainMessage(16, 0, 0, data).sendToTarget();
				}
				else
				{
					mLocalHandler.obtainMessage(17).sendToTarget();
					GalteRoApplication.getInstance().
					blockEntryToIssue(id, false);
				}
				
				// This thread quits after reporting.
				quit();
			}
			
			return ret;
		}
		
		/**
		 * Each callback records its result, decrements the count and wakes this thread so the
		 * completion check runs in handleMessage.
		 */
		@Override
		public void onAdvertisersLoadCompleted(SparseArray<AdvertisersServerPresentation> advertisers, SparseArray<List<Advertiser>> advs)
		{
			advOk = true;
			loaderCount--;
			issuePagesLoadHandler.obtainMessage(MSG_AUXLOADERCOMPLETE).sendToTarget();
		}
		
		@Override
		public void onAdvertisersLoadFail()
		{
			advOk = false;
			loaderCount--;
			issuePagesLoadHandler.obtainMessage(MSG_AUXLOADERCOMPLETE).sendToTarget();
		}
		
		@Override
		public void onIssueContentFails(int magazineId)
		{
			contentOk = false;
			loaderCount--;
			issuePagesLoadHandler.obtainMessage(MSG_AUXLOADERCOMPLETE).sendToTarget();
		}
		
		@Override
		public void onIssueContentLoad(int magazineId, SparseArray<List<Content>> contents)
		{
			contentOk = true;
			loaderCount--;
			issuePagesLoadHandler.obtainMessage(MSG_AUXLOADERCOMPLETE).sendToTarget();
		}

	}
	
	/**
	 * Authorized cookie captured by the authorization listener and passed to the issue and keyword
	 * loaders; cleared when an issue completes.
	 */
	private String mCookieString;

	@Override
	public void onOfflineSearchDataLoadCompleted(KeywordsServerPresentation data)
	{
	}

	@Override
	public void onOfflineSearchDataLoadFailed(int issueId)
	{
	}
}
