/*
 * Loads one issue's metadata from the local database, then fetches each requested page's image,
 * links and interstitial pages, and reports each finished page to the registered listeners. start
 * resolves the issue id and loads the issue in the background; onSuccessfulIssueLoad fills in
 * analytics, favorites and news, and may download a news icon before announcing the issue.
 * loadPage and loadPageLeft create one PageLoadInfo per page id and start three independent loads,
 * whose callbacks each set a completion flag; the callback that finds all three flags set notifies
 * listeners. Two sparse maps shared by all callbacks tie download group ids to page ids and page
 * ids to their load state, and stopPagesLoad empties both.
 */
package com.galtero.downloader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.galtero.GalteRoApplication;
import com.galtero.helper.BitmapHelper;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.ConnectivityMon;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.News;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the callback target for the parallel image downloader, the link downloader and the
 * interstitial loader, joining their results per page id.
 */
public class PageListDownloader implements IOnDownloadCompleteListener, LinkDownloader.ILinkLoadListener, InterstitialPageLoader.IOnInterstitialPageLoadListener {
	private final String LOG_TAG = getClass().getName();
	
	private Thread issueLoaderThread;
	private Context context;
	
	//listeners
	private List<IPageListDownloadListener> listeners;
	
	/**
	 * Shared application-wide downloader; since this object listens to all of its events,
	 * including downloads started elsewhere, every handler filters by group id.
	 */
	private ParallelDownloader multiLoader = GalteRoApplication.getParallelDownloaderInstance();	// loads the page images in parallel

	private Issue issue;
	/**
	 * Indexed by zero-based page index and sized by reloadFavorites, so it stays null until an
	 * issue has loaded; leftFavorite holds the flag for the left addon page (index -1).
	 */
	private boolean[] favorites;
	private boolean leftFavorite;
	/**
	 * True when the loaded issue has a left addon page; resetLeftFlag clears it without touching
	 * the issue.
	 */
	private boolean left;
	private boolean rightToLeft;
	
	private int issueId;
	/**
	 * Forwarded to every onIssueCompleted call; start resets it to false before each fresh load.
	 */
	private boolean issueIdAdjustedByOrientation;
	
	//news icon loading
	private boolean isIconLoadingPhase = false;
	/**
	 * Group id returned for the news icon download, -1 when none; together with isIconLoadingPhase
	 * it lets checkIconDownloadCompleted single out the icon event.
	 */
	private int iconGroup = -1;
	
	// This map persists the connection between the issue page ID and the download group ID.
	// The latter can be retrieved from a DSI object in the callback, while the former is what
	// the callback needs.
	private SparseIntArray mGroupIdToPageIdMap = new SparseIntArray();
	
	// This persists the loading state of each page (image, links, interstitials), keyed by page ID.
	private SparseArray<PageLoadInfo> mPageIdToPageLoadMap = new SparseArray<PageLoadInfo> ();

	/**
	 * Each finished image passes through this loader before its page counts as loaded; its
	 * callback is IOnVerticalPagesInitializeListenerImpl.
	 */
	private VerticalPageLoader mVerticalPageLoader; 
	
	/**
	 * Registers with the shared downloader at once; the registration lasts until
	 * removeFromDownloadListeners is called, and stopPagesLoad does not remove it.
	 */
	public PageListDownloader(Context myContext) {
    	context = myContext;
		listeners = null;
		
		issue = null;
		left = false;
		
		favorites = null;

		isIconLoadingPhase = false;
		iconGroup = -1;
		
		multiLoader.addListener(this);
		
		mVerticalPageLoader = VerticalPageLoader.getInstance ();
	}

	public void removeFromDownloadListeners() {
		multiLoader.removeListener(this);		
	}
	
	/**
	 * The list is created on first use and the same listener is never added twice.
	 */
	public void addListener(IPageListDownloadListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<IPageListDownloadListener>();
		}
		if (listeners.contains(listener) == false) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(IPageListDownloadListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}
	
	
	/**
	 * Once an issue is loaded, repeat calls only re-announce it synchronously and ignore both
	 * arguments, so a different issue needs a new instance.
	 */
	public void start(int issueId, int orientation)
	{
		
		if (issue != null) {				
			callIssueCompleted(issue);
			return;
		}
				
		int mainIssueId = IssueOrientationDB.getMainIssueId(issueId);
		Pair<Integer, Integer> dualIssueInfo = IssueOrientationDB.getDualIssueInfo(mainIssueId);
		
		boolean isDualIssue = (dualIssueInfo.first.intValue() != dualIssueInfo.second.intValue());
		
		this.issueId = mainIssueId; 
		this.issueIdAdjustedByOrientation = false;
		
		// A dual issue is one whose two variant ids differ; for a pair (40, 41) portrait picks 40
		// and landscape 41, while any other orientation value keeps the main id.
		if (isDualIssue)
		{
			switch (orientation)
			{
				case Configuration.ORIENTATION_PORTRAIT:
					this.issueId = dualIssueInfo.first;
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					this.issueId = dualIssueInfo.second;
					break;
			}
		}
		
		//start new thread for load issue data from local db
		issueLoaderThread = IssueDownload.loadIssueFromDBAsync(this.issueId, mLoadHandler, loadIssueDataFromDBListener);
		return;		
	}
	
	//thread of loading issue from local database
	private final Handler mLoadHandler = new Handler() {
		// Both async paths end in onSuccessfulIssueLoad; a failure is only logged, so no listener
		// is told and issue stays null, leaving loadPage inert and letting a later start retry.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IssueDownload.MSG_ISSUERECEIVED:
				Issue issue = (Issue)msg.obj;
				onSuccessfulIssueLoad(issue);
				break;
			case IssueDownload.MSG_ISSUERECEIVEFAILED:
				Log.e("PageListDownloader.pagesLoadHandler", "Issue receive failed.");
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	
	//issue is loaded from local db
	private void onSuccessfulIssueLoad(Issue issue) {
		// Must be assigned before reloadFavorites, which reads this.issue to size the array and
		// build its query.
		this.issue = issue;		
		int issueId = issue.getIssueId();
		
		//get singleton instance
		StatsCollector stats = GalteRoApplication.getStatsCollectorInstance();
		GalteRoApplication app = GalteRoApplication.getInstance();
		GalteRoApplication.IssueWishlistFlags issueWF = app.getIssueWishlistFlags();
		
		//fill out analytics data
		stats.setPrinterId(issue.getPrinterId());
		stats.setPublisherId(issue.getPublisherId());
		stats.setIssueId(issueId);
		left = (issue.getLeftAddon() != null) ? true : false;
		rightToLeft = issue.isRightToLeft();

		// An existing wishlist flag for this issue is kept; the issue's own value is only used
		// when none is stored.
		if (!issueWF.hasFlag(issueId)) {
			issueWF.setFlag(issueId, issue.isWishlistEnabled());
		}
		
		//load favorite pages information from local db
		reloadFavorites();
		
		//update news
		News news = News.getInstance();
		// Clears any icon left in the shared News object before a new one may be loaded.
		news.setIssueNewsIcon(null);
		
		String newsValue = issue.getNewsText();		
		// Null or empty text and URL leave whatever News already holds untouched.
		if (newsValue != null && !newsValue.equals("")) {
			news.setIssueNewsText(newsValue);
		}
		
		newsValue = issue.getNewsUrl();
		if (newsValue != null && !newsValue.equals("")) {
			news.setIssueNewsUrl(newsValue);
		}

		//spawn loading of the news icon
		newsValue = issue.getNewsIconUrl();
		// With an icon URL and a connection, issue completion waits for the icon's download event
		// in checkIconDownloadCompleted; otherwise listeners are told right away.
		if (newsValue != null && !newsValue.equals("") && ConnectivityMon.getInstance().isConnected()) {
			news.setIssueNewsIconUrl(newsValue);
			isIconLoadingPhase = true;
			iconGroup = multiLoader.download(newsValue, true, -1);
		}
		else
			callIssueCompleted(issue);
		
	}
	
	
	/**
	 * Second delivery route for the same database load, ending in the same method as the handler
	 * message.
	 */
	private IssueDownload.IOnLoadIssueDataFromDBListener loadIssueDataFromDBListener = new IssueDownload.IOnLoadIssueDataFromDBListener() {
		@Override
		public void onLoadIssueDataFromDB(Issue issue) {
			onSuccessfulIssueLoad(issue);
		}
	};

	/**
	 * A null interstitial array marks that part done at once; otherwise the flag stays false until
	 * onInterstitialPageLoadSuccess arrives for this page id.
	 */
	private void setupInterstitialLoader (PageLoadInfo pli, Issue.Page p)
	{
		Issue.Page [] interstitials = p.getInterstitials ();
		
		if (interstitials == null)
			pli.mInterstitialLoadComplete = true;
		else
		{
			pli.mInterstitialLoadComplete = false;
			pli.mInterstitialLoader = new InterstitialPageLoader (context, issue.getIssueId(), p.getId (), issue.isRightToLeft(), 0, interstitials, this);
		}
	}
	
	/**
	 * Results for page ids no longer tracked, because the page already completed or stopPagesLoad
	 * cleared the map, are logged and dropped.
	 */
	public void onInterstitialPageLoadSuccess (int parentPageId, Page result)
	{
  PageLoadInfo pli = mPageIdToPageLoadMap.get(parentPageId);
  
  if (pli == null)
  {
  	Log.w ("PageListDownloader", "Error in onInterstitialPageLoadSuccess(...) - no PageLoadInfo element for completed download");
  	return;
  }
  
  
  pli.mInterstitial = result;
  pli.mInterstitialLoader = null;
  pli.mInterstitialLoadComplete = true;
  
  verifyPageCompletionbyLinksAndInterstitials (pli, parentPageId);

	}
	
	/**
	 * The target index is current plus direction, so current 5 with direction -1 loads index 4;
	 * indexes outside the issue's pages are ignored.
	 */
	public void loadPage (int current, int direction)
	{
    if (issue == null)
            return;
    
    int index = current + direction;
    
    if (index < 0 || index >= issue.getPagesSize())
            return;
    
    int pageId = issue.getPageAt(index).getId();
    
    // Direction 0 means the target becomes the current page: the entry previously marked current
    // is dropped and its first download group cancelled, even if it is the same page, which is
    // then queued again below.
    if (direction == 0)
    {
	    for (int i = 0; i < mPageIdToPageLoadMap.size (); i++)
	    {
	  	  if (mPageIdToPageLoadMap.valueAt (i).mIsCurrentPage)
	  	  {
	  	  	int currentPageId = mPageIdToPageLoadMap.keyAt (i);
	  	  	
	  	  	mPageIdToPageLoadMap.delete (currentPageId);
	  	  	
	  	  	for (int j = 0; j < mGroupIdToPageIdMap.size (); j++)
	  	  	{
	  	  		if (mGroupIdToPageIdMap.valueAt (j) == currentPageId)
	  	  		{
	  	  			int groupId = mGroupIdToPageIdMap.keyAt (j);
	  	  			mGroupIdToPageIdMap.delete (groupId);
	  	  			multiLoader.removeGroup (groupId);
	  	  			break;
	  	  		}
	  	  	}
	  	  	
	  	  	break;
	  	  }
	    }
    }
    
    
    // An entry already present for this page id means its loads are in flight, so no duplicate
    // requests are made.
    if (mPageIdToPageLoadMap.indexOfKey (pageId) < 0)
    {
    	PageLoadInfo pli = new PageLoadInfo ();
    	pli.mIsCurrentPage = (direction == 0);
    	
  	  mPageIdToPageLoadMap.put (pageId, pli);
  	  
  	  int g = multiLoader.download(issue.getPageAt(index).getIPhoneImageUrl(), true, -1, new PageData(index, direction, true));
        
  	 	// Lets the image callback, which only knows the group id, find this page's PageLoadInfo.
  	 	mGroupIdToPageIdMap.put (g, pageId);
  	  
      // Links load per page with this object as listener; onLinksLoaded or onLinksLoadFails later
      // sets mLinksLoadComplete.
      pli.mLinksLoader = new LinkDownloader(context, issue.getIssueId(), 0);
      pli.mLinksLoader.addListener(this);
      
      pli.mLinksLoader.start(pageId);
      
      setupInterstitialLoader (pli, issue.getPageAt(index));
    }
    else
    {
    	Log.v (getClass ().getSimpleName (), "Page with index " + index + " already in dl queue");
    }

	}
	
	/**
	 * Calls getLeftAddon() without a null check, so it is meant for issues where isLeft() is true;
	 * PageData index -1 with the left flag marks the addon page in every later callback.
	 */
	public void loadPageLeft()
	{
    if (issue == null)
            return;
    
    PageData dataLeft = new PageData(-1, 0, true);
    dataLeft.setLeft(true);
    
    int pageId = issue.getLeftAddon().getId();
    
    if (mPageIdToPageLoadMap.indexOfKey (pageId) < 0)
    {
    	PageLoadInfo pli = new PageLoadInfo ();
    	pli.mLinksLoadComplete = false;
    	
  	  mPageIdToPageLoadMap.put (pageId, pli);
  	  
  	  int g = multiLoader.download(issue.getLeftAddon().getIPhoneImageUrl(), true, -1, dataLeft);
        
  	 	mGroupIdToPageIdMap.put (g, pageId);
  	  
      pli.mLinksLoader = new LinkDownloader(context, issue.getIssueId(), 0);
      pli.mLinksLoader.addListener(this);
      
      pli.mLinksLoader.start(pageId);
      
      setupInterstitialLoader (pli, issue.getLeftAddon());
    }
    else
    {
    	Log.v (getClass ().getSimpleName (), "Left page already in dl queue");
    }
	}
	
	/**
	 * Passes the orientation flag with the issue to each listener; nothing happens when no
	 * listener was ever added.
	 */
	private void callIssueCompleted(Issue issue) {
		if (listeners != null) {
			int size = listeners.size();
			for (int i = 0; i < size; ++i) {
				listeners.get(i).onIssueCompleted(issue, issueIdAdjustedByOrientation);
			}
		} else {
			return;
		}		
	}
		
	private void callThumbCompleted(Page page, int id) {
		if (listeners != null) {
			int size = listeners.size();
			for (int i = 0; i < size; ++i) {
				listeners.get(i).onThumbCompleted(page, id);
			}
		} else {
			return;
		}				
	}
	
	/**
	 * The second argument receives the PageData direction, that is, the offset that was passed to
	 * loadPage.
	 */
	private void callPageCompleted(Page page, int id) {
		if (listeners != null) {
			int size = listeners.size();
			for (int i = 0; i < size; ++i) {
				listeners.get(i).onPageCompleted(page, id);
			}
		} else {
			return;
		}
	}
	
	private void callThumbLeftCompleted(Page left) {
		if (listeners != null) {
			int size = listeners.size();
			for (int i = 0; i < size; ++i) {
				listeners.get(i).onThumbLeftCompleted(left);
			}
		} else {
			return;
		}
	}
	
	private void callPageLeftCompleted(Page left) {
		if (listeners != null) {
			int size = listeners.size();
			for (int i = 0; i < size; ++i) {
				listeners.get(i).onPageLeftCompleted(left);
			}
		} else {
			return;
		}
	}
	
	public boolean isLeft() {
		return left;
	}
	
	public void resetLeftFlag() {
		left = false;
	}
	
	public boolean isRightToLeft() {
		return rightToLeft;
	}
	
	/**
	 * @param issuePageIndex current page index (ZERO BASED and -1 means left addon page)
	 * @param value favorite flag
	 */
	public void setFavorite(int issuePageIndex, boolean value) {
		if (issuePageIndex == -1) {
			leftFavorite = value;
		} else if (issuePageIndex >= 0 && issuePageIndex < favorites.length) {
			favorites[issuePageIndex] = value;
		}
	}
	

	/**
	 * Listeners are cleared first so late callbacks reach nobody; any Throwable while detaching
	 * loaders and cancelling groups is swallowed so both maps are always emptied, while the loaded
	 * issue is kept.
	 */
	public void stopPagesLoad() {
		if (listeners != null) {
			listeners.clear();
		}
		
		if (issueLoaderThread != null && issueLoaderThread.isAlive()) {
			issueLoaderThread.interrupt();
			issueLoaderThread = null;
		}
		
		try
		{
			for (int i = 0; i < mPageIdToPageLoadMap.size (); i++)
			{
				PageLoadInfo pli = mPageIdToPageLoadMap.valueAt (i);
				
				if (pli != null)
				{
					if (pli.mLinksLoader != null)
						pli.mLinksLoader.removeListener (this);
					
					if (pli.mInterstitialLoader != null)
						pli.mInterstitialLoader.stop ();
				}
			}
			
			for (int i = 0; i < mGroupIdToPageIdMap.size (); i++)
			{
				multiLoader.removeGroup (mGroupIdToPageIdMap.keyAt (i));
			}
		}
		catch (Throwable t) {}
		
		mGroupIdToPageIdMap.clear ();
		mPageIdToPageLoadMap.clear ();
	}
	
	@Override
	public void onNoSDCardListener() {
		
	}

	/**
	 * Errors take the same path as successes, so a page whose image failed still gets a Page built
	 * and passed on.
	 */
	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo downloadStreamInfo) {
		checkIconDownloadCompleted(downloadStreamInfo, false);
		onDownloadCompletion(downloadStreamInfo, false);
	}

	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo downloadStreamInfo) {
		checkIconDownloadCompleted(downloadStreamInfo, true);
		onDownloadCompletion(downloadStreamInfo, true);
	}
	
	//filter links
  @Override
  public boolean checkLoadResources(int pageId, Link link, List<String> resourceFileUrls) {
          // Every link resource is accepted.
          return true;
  }

  //links loaded successfully
  @Override
  public void onLinksLoaded(int pageId, List<Link> links) {
          // Failed and successful link loads both arrive here; an untracked page id is logged and
          // ignored.
          PageLoadInfo pli = mPageIdToPageLoadMap.get(pageId);
      
          if (pli == null)
          {
          	Log.w ("PageListDownloader", "Error in onLinksLoaded(...) - no PageLoadInfo element for completed download");
          	return;
          }
          
          if (links != null && pli != null && pli.mPage != null) {
                  for (Link e : links) {
                          // Links of types 19 and 12 mark the page for required reload, but only
                          // when its image has already produced mPage.
                          if (e.getType() == 19 || e.getType() == 12) {
                          		pli.mPage.setRequiredReload(true);
                          }
                  }
          }
          
          pli.mLinksLoadComplete = true;
          if (pli.mLinksLoader != null) {
                  pli.mLinksLoader.removeListener(this);                 
          }
          
          // Adjusts the links against the loaded issue, then stores them for attaching once all
          // parts are done.
          Link.adjustPageLinksByIssue(links, issue);
          
          pli.mLinks = links;
          
    	  verifyPageCompletionbyLinksAndInterstitials (pli, pageId);
          
  }
  
	@Override
	public void onLinksLoadFails(int pageId) {
	  // A failure counts as a completed load with null links, so a missing link list never blocks
	  // the page.
	  onLinksLoaded(pageId, null);
	}
  
	/**
	 * Acts only on groups this object queued; it builds the Page from the issue data, using the
	 * left addon or the indexed page, and hands it to the vertical loader, whose callback records
	 * the image as loaded.
	 */
	private void onDownloadCompletion(ParallelDownloader.DownloadStreamInfo downloadStreamInfo, boolean isImageLoaded) {
		if (mGroupIdToPageIdMap.indexOfKey (downloadStreamInfo.groupId) >= 0)
		{
			
			PageData pageData = (PageData)downloadStreamInfo.user;
	
			String fileName = downloadStreamInfo.local;
			// Casts context to Activity, so this object must be constructed with an Activity.
			DisplayMetrics dm = new DisplayMetrics();
			((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			boolean fullImage = pageData.isFull();		
	
			Page page;
			Issue.Page p;
			
			if (pageData.isLeft()) {
				p = issue.getLeftAddon();
				page = new Page(issue.getIssueId(), p.getId(), p.getSequentialPage(), p.getPageName());
				page.setLargeUrl(p.getIPhoneImageUrl());
				page.setSmallUrl(p.getPageThumbUrl());
				page.setPdfUrl(p.getPagePdfUrl());
				page.setLargeViewHeight(p.getPageHeight());
				page.setLargeViewWidth(p.getPageWidth());
				page.setContentType(p.getContentType());
				page.setFavorite(leftFavorite);
				page.setMusicAutoStart (p.getMusicAutostart());
				page.setMusicSequentialPageEnd (p.getMusicSequentialPageEnd());
				page.setMusicUrl (p.getMusicUrl());
				
			} else {
				p = issue.getPageAt(pageData.getIndex());
				page = new Page(issue.getIssueId(), p.getId(), p.getSequentialPage(), p.getPageName());
				page.setLargeUrl(p.getIPhoneImageUrl());
				page.setSmallUrl(p.getPageThumbUrl());
				page.setPdfUrl(p.getPagePdfUrl());
				page.setLargeViewHeight(p.getPageHeight());
				page.setLargeViewWidth(p.getPageWidth());
				page.setContentType(p.getContentType());
				page.setFavorite(favorites[pageData.getIndex()]);
				page.setMusicAutoStart (p.getMusicAutostart());
				page.setMusicSequentialPageEnd (p.getMusicSequentialPageEnd());
				page.setMusicUrl (p.getMusicUrl());
			}
			
			// The left addon page gets number -1 from its PageData index.
			page.setNumber(pageData.getIndex());
			
			if (fullImage) {
				page.setLargeFileName(fileName);
			} else {
				page.setSmallFileName(fileName);
			}
			
			mVerticalPageLoader.setParentSpreadForVerticals (page, new IOnVerticalPagesInitializeListenerImpl (downloadStreamInfo, pageData));
		}
	}
	
	/**
	 * Chooses among the four listener callbacks by the PageData full and left flags; a null info
	 * or missing PageData sends nothing.
	 */
	private void callPageLoadComplition (PageLoadInfo pli)
	{
		if (pli != null && pli.mPageData != null)
		{
			PageData pageData = pli.mPageData;

			if (pageData.isFull())
			{
				if (pageData.isLeft())
				{
					callPageLeftCompleted (pli.mPage);
				}
				else
				{
					callPageCompleted (pli.mPage, pageData.getDirection ());
				}
			}
			else
			{
				if (pageData.isLeft())
				{
					callThumbLeftCompleted (pli.mPage);
				}
				else
				{
					callThumbCompleted (pli.mPage, pageData.getDirection ());
				}
			}
		}
	}

	/**
	 * Called after links or interstitials finish; it fires only when all three flags are set, and
	 * if the image arrives last, the vertical loader callback notifies instead.
	 */
	private void verifyPageCompletionbyLinksAndInterstitials (PageLoadInfo pli, int pageId)
	{
    if (pli.mLinksLoadComplete && pli.mPageLoadComplete && pli.mInterstitialLoadComplete) {

      pli.mPage.setLinks(pli.mLinks);
      pli.mPage.setInterstitial (pli.mInterstitial);
      
      PageData pageData = pli.mPageData;
      
      boolean fullImage = pageData.isFull();		
      
      if (fullImage) {
              if (pageData.isLeft()) {
                      callPageLeftCompleted(pli.mPage);
              } else {
                      callPageCompleted(pli.mPage, pageData.getDirection());
              }
      } else {
              if (pageData.isLeft()) {
                      callThumbLeftCompleted(pli.mPage);
              } else {
                      callThumbCompleted(pli.mPage, pageData.getDirection());
              }
      }
      
      mPageIdToPageLoadMap.remove (pageId);
    }
}

	public Issue getIssue() {
		return this.issue;
	}

	/*
	 * load favorite page numbers of the current issue from the local db
	 */
	protected void reloadFavorites() {
		// Rows with pagenum -1 set leftFavorite and the others index the array; a pagenum out of
		// range throws, which the catch below logs, stopping reading of the remaining rows.
		favorites = new boolean [this.issue.getPagesSize()];
		
		Arrays.fill(favorites, false);
		GalteRoApplication app = GalteRoApplication.getInstance();
		SQLiteDatabase db = app.getDatabaseHelper().getReadableDB();
		
		try {
			String query = "mid="+ issue.getMagazineId() +" and issueid="+ issue.getIssueId();
			Cursor cursor = db.query("favorites", new String [] { "pagenum" }, query, null, null, null, "issueid,pagenum ASC");
			
			while(cursor.moveToNext()) {
				int number = cursor.getInt(0);
				if (number == -1) {
					leftFavorite = true;
				} else {
					favorites[number] = true;
				}
			}
			cursor.close();
		} catch (Exception ex) {
			Log.e(getClass().getName(), "Can't load list of favorite. ERROR: "+ ex.getMessage());
		}
		
	}
	
	// PageData -- used as the "user" field of the DownloadStreamInfo object
	private class PageData {
		
		/**
		 * Index -1 marks the left addon page; direction is the offset given to loadPage and is
		 * forwarded to listeners.
		 */
		private int index;
		private int direction;
		private boolean full;
		private boolean left;
		
		public PageData(int index, int direction, boolean full) {
			this.index = index;
			this.direction = direction;
			this.full = full;
			this.left = false;
			
		}
		
		public int getIndex() {
			return index;
		}
		
		public int getDirection() {
			return direction;
		}
		
		public boolean isFull() {
			return full;
		}
		
		public boolean isLeft() {
			return left;
		}
		
		public void setLeft(boolean left) {
			this.left = left;
		}
		
	}
	
	// PageLoadInfo - loading state of a single page (image, links and interstitials)
	private class PageLoadInfo {
		/**
		 * mPage is set by the image callback, mLinks by the links callback and mInterstitial by
		 * the interstitial callback; the page is reported once all three flags are true.
		 */
		private Page mPage = null;
		private PageData mPageData = null;
		private List<Link> mLinks = null;
		private boolean mPageLoadComplete = false;
		private boolean mLinksLoadComplete = false;
		private boolean mInterstitialLoadComplete = false;
		private LinkDownloader mLinksLoader = null;
		private InterstitialPageLoader mInterstitialLoader = null;
		private Page mInterstitial = null;
		/**
		 * Marks the page loaded with direction 0, so the next such call can drop and cancel it.
		 */
		private boolean mIsCurrentPage = false;
	}


	//news icon scaling
	private Bitmap scaleNewsIcon(Bitmap icon) {
		// The limit is a tenth of the smaller display side, keeping the aspect ratio: on 1080x1920
		// the limit is 108, so a 200x100 icon becomes 108x54, while smaller icons are returned
		// unchanged.
		DisplayHelper dh = DisplayHelper.getInstance();
		
		//try to keep newsIcon less than 10% of screen size
		int minScreenDimension = (int)(Math.min(dh.getDisplayWidth(), dh.getDisplayHeight()) / 10);
		int maxIconDimension = Math.max(icon.getWidth(), icon.getHeight());
		
		Bitmap scaled = icon;
			
		if(maxIconDimension > minScreenDimension) {
			scaled = Bitmap.createScaledBitmap(icon, (icon.getWidth() * minScreenDimension / maxIconDimension), (icon.getHeight() * minScreenDimension / maxIconDimension), true);
		}
		
		return scaled;
	}
	
	//check processing of the news icon download complete
	private void checkIconDownloadCompleted(ParallelDownloader.DownloadStreamInfo dsi, boolean successful) {
		// A failed icon download still completes the issue, just without an icon; after a success
		// the file is decoded, then deleted.
		if(isIconLoadingPhase && dsi.groupId == iconGroup) {
			
			if(successful) {
				Bitmap iconImage = BitmapHelper.loadFromFile(dsi.local, null);
				if(iconImage != null) {
					iconImage = scaleNewsIcon(iconImage);
					News news = News.getInstance();
					
					news.setIssueNewsIcon(iconImage);
				}
				
				File icon = new File(dsi.local);
				icon.delete();
			}
			
			isIconLoadingPhase = false;
			callIssueCompleted(issue);
		}
	}

	/**
	 * Carries the download info and PageData into the asynchronous vertical loader callback so it
	 * can find the page's state by group id.
	 */
	private class IOnVerticalPagesInitializeListenerImpl implements VerticalPageLoader.IOnVerticalPagesInitializeListener
	{
		private ParallelDownloader.DownloadStreamInfo mDSI = null;
		private PageData mPageData = null;
		
		public IOnVerticalPagesInitializeListenerImpl (ParallelDownloader.DownloadStreamInfo dsi, PageData pageData)
		{
			mDSI = dsi;
			mPageData = pageData;
		}
		
		@Override
		public void onNumberOfVerticalPagesDetermined (Page pagentPage) {
			// Starts true, so when the group or page is no longer tracked, callPageLoadComplition
			// gets a null info and sends nothing.
			boolean pageLoadCompleted = true;
			PageLoadInfo pli = null; 
			if (mGroupIdToPageIdMap.indexOfKey (mDSI.groupId) >= 0)
			{
				int pageId = mGroupIdToPageIdMap.get (mDSI.groupId);
				pli = mPageIdToPageLoadMap.get (pageId);
				
				if (pli != null)
				{
					pli.mPage = pagentPage; 
					pli.mPageLoadComplete = true;
					pli.mPageData = mPageData;
					
					if (pli.mInterstitialLoadComplete)
						pli.mPage.setInterstitial (pli.mInterstitial);
					else
						pageLoadCompleted = false;
					
					if (!pli.mPageLoadComplete)
						pageLoadCompleted = false;
					
					if (pli.mLinksLoadComplete)
						pli.mPage.setLinks(pli.mLinks);
					else
						pageLoadCompleted = false;
					
					if (pageLoadCompleted)
					{
						// Both map entries are dropped only once image, links and interstitials
						// are all done.
						mPageIdToPageLoadMap.delete (pageId);
						mGroupIdToPageIdMap.delete (mDSI.groupId);
					}
				}
			}
			
			if (pageLoadCompleted)
				callPageLoadComplition (pli);
		}
	}
}
