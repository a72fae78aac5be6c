/*
 * Supplies a ViewPager with pages of magazine issue covers, four per page, and loads the issue
 * list in parts through the application's partial downloader. When a page is created, setupCovers
 * works out which part or parts hold its covers. It then joins, widens or replaces the one pending
 * request listener. When the part arrives, the listener fills the cover views of every page
 * registered with it. With no connection, only issues recorded in the fullissues table are shown,
 * and positions are mapped through mIssueLoadedFlags. Right-to-left magazines are reversed in
 * landscape and have adjacent pairs swapped in portrait.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galtero.LoginActivity;
import com.galtero.MagazineActivity;
import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.db.CurrentPageHelper;
import com.galtero.db.DBHelper;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.IssueListPartialDownloader.IOnIssueListPartLoadListener;
import com.galtero.downloader.IssueListPartialDownloader.Magazine;
import com.galtero.downloader.IssueListPartialDownloader.Magazine.Issue;
import com.galtero.downloader.QueuedIssueInfo;
import com.galtero.helper.DisplayHelper;
import com.galtero.ui.IScrollStartFinishTracker;
import com.galtero.ui.IssueView;
import com.jalrevo.theactuary.R;

import java.util.Arrays;

public class IssueGalleryPagerAdapter extends PagerAdapter {
	private static final String TAG = "IssueGalleryPagerAdapter";
	/**
	 * Both constants must stay 4, because getNewElementViews writes exactly four slots into an
	 * array sized by getCoversPerPage.
	 */
	private static final int COVERSPERPAGEINLANDSCAPE = 4;
	private static final int COVERSPERPAGEINPORTRAIT = 4;
	private IScrollStartFinishTracker mScrollableParent;
	
	/**
	 * Lock around mPartListener, taken by destroyItem, setupCovers and both loader callbacks.
	 */
	private Object mPartListenerSyncObject;
	private IssueListPartialDownloader mIssueListPartLoader;//loads the issue list in parts
	private Magazine mArchive; //reference to archive
	/**
	 * The one request still waiting for its part, or null when none is pending; both callbacks set
	 * it back to null.
	 */
	private SinglePartRequestListener mPartListener;
	
	private int mOrientation; //defines whether we arrange covers vertically or horizontally. Possible values: Configuration.ORIENTATION_LANDSCAPE and Configuration.ORIENTATION_PORTRAIT
	/**
	 * Pages are rounded up: 10 issues at 4 per page give 2 full pages plus 1 more, with
	 * mItemsOnLastPage = 2.
	 */
	private int mPages; //number of pages in gallery
	private int mItemsOnLastPage; //number of items on last page
	private MagazineActivity mParentActivity; //starts the login and page activities
	private LayoutInflater mLI;
	/**
	 * Indexed like mArchive's issue positions; getIssueLoadedFlags allocates it only once, sized
	 * to the issue count at that time.
	 */
	private boolean[] mIssueLoadedFlags; //has bool flag every issue in the range [0; mArchive.getIssueCount())
	/**
	 * Number of true flags; when offline it drives the page count and the last index in
	 * right-to-left portrait.
	 */
	private int mLoadedIssueCount;
	private boolean mIsConnected;
	/**
	 * Part size read from resources; setupCovers aligns every request start to a multiple of it.
	 */
	private int mIssuePerPart;
	/**
	 * When set, setConnectivity always treats the device as connected.
	 */
	private boolean mIsNookCompatFlag;
	/**
	 * The constructor clears this after handing the search text to the magazine, so part requests
	 * pass a null pattern.
	 */
	private String mSearchTextPattern; //a pattern to search in the magazine lists

	//ctor
	public IssueGalleryPagerAdapter(MagazineActivity ctx, String searchText, IScrollStartFinishTracker scrollableParent) {
		DisplayHelper dh = DisplayHelper.getInstance();
		mPartListenerSyncObject = new Object();
		mScrollableParent = scrollableParent;  
		mIssueListPartLoader = GalteRoApplication.getInstance().getIssueListPartialDownloader();
		mIssuePerPart = GalteRoApplication.getInstance().getResources().getInteger(R.integer.archivePHPOnScrollPortionSize);;
		mArchive = mIssueListPartLoader.getMagazine();
		mParentActivity = ctx;
		mIsNookCompatFlag = ctx.getResources().getInteger(R.integer.znook_compatibility) > 0;
		mLI = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dh.init(ctx);
		// A square display counts as landscape, because the test is height <= width.
		mOrientation = dh.getDisplayHeight() <= dh.getDisplayWidth()? Configuration.ORIENTATION_LANDSCAPE: Configuration.ORIENTATION_PORTRAIT;
		
		// The first page count uses the full archive, as if connected; setConnectivity recomputes
		// it later.
		mPages = mArchive.getIssueCount()/getCoversPerPage();
		mItemsOnLastPage = mArchive.getIssueCount()%getCoversPerPage();
		if (mItemsOnLastPage>0) {
			mPages++;
		}
		mSearchTextPattern = searchText;
		mIssueListPartLoader.getMagazine().setSearchString(searchText);
		mSearchTextPattern = null;
		// Fills the loaded flags from the database up front, so offline position translation has
		// data before setConnectivity runs.
		getIssueLoadedFlags();
	}

	//overridden functions
	@Override
	public int getCount() {
		return mPages;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
	    if (container == null || container instanceof ViewGroup == false)
	        return;
	    	
	    ViewGroup cont = ((ViewGroup)container);
	    IssuePagerElementStructure pager_el = null;
	    View ob = (View) object;
	    Object tag;
    	IssueView ivTemp;
    	
    	tag = ob.getTag();
    	// Deregisters the page before its views are torn down, so a part that arrives later does
    	// not fill detached views; the listener only removes the entry if it holds this same
    	// structure, so a newer view for the same position is kept.
    	synchronized (mPartListenerSyncObject) {
			if (null != mPartListener) {
				mPartListener.deregisterCallbackView((tag instanceof IssuePagerElementStructure)? (IssuePagerElementStructure) tag: null, position);
			}
		}
	    if (tag != null && tag instanceof IssuePagerElementStructure) {
	        pager_el = (IssuePagerElementStructure) tag;
	        // Cancels the cover load and detaches the click and scroll listeners, so
	        // mScrollableParent no longer holds the destroyed cover views.
	        for (int c=0; c<pager_el.mCoverView.length; c++) {
	        	ivTemp =  pager_el.mCoverView[c];
	        	ivTemp.cancelCurrentCover(true);
	            ivTemp.setOnClickListener(null);
	            ivTemp.setScrollableParent(null);
	            mScrollableParent.removeScrollListener(ivTemp);
	        }
	    }
	    ob.setTag(null);
	    cont.removeView(ob);
	}
	
	@Override
	public Object instantiateItem(View container, int position) {
	    IssuePagerElementStructure pager_el = null;
	    if (container != null && container instanceof ViewGroup)  {
		    ViewGroup cont = ((ViewGroup)container);
		    pager_el = getNewElementViews(position);
		    
		    // Cover data is requested before the page is added, and is filled in later by the
		    // listener callback.
		    setupCovers(pager_el, position);
		    cont.addView(pager_el.mElementView);
	    }
	    
	    return pager_el.mElementView;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	    return;
	}
	
	@Override
	public Parcelable saveState() {
	    return null;
	}
	
	@Override
	public void startUpdate(View container) {
	}
	
	@Override
	public void finishUpdate(View container) {
	}
	
	
	//private functions
	private IssuePagerElementStructure getNewElementViews(int pageNo) {
		// The root view is tagged with its structure so destroyItem can reach the cover views
		// through getTag.
		View pager_el_lyt = mLI.inflate(R.layout.issuegallerypager, null);	    
	    IssuePagerElementStructure pager_el = new IssuePagerElementStructure(pager_el_lyt);
	    pager_el_lyt.setTag(pager_el);
	    
	    pager_el.mCoverView = new IssueView[getCoversPerPage()];
	    
	    // Both orientations map the same four ids from one layout.
	    switch (mOrientation) {
		    case Configuration.ORIENTATION_PORTRAIT:
					pager_el.mCoverView[0] = (IssueView)pager_el_lyt.findViewById(R.id.issue1);
					pager_el.mCoverView[1] = (IssueView)pager_el_lyt.findViewById(R.id.issue2);
					pager_el.mCoverView[2] = (IssueView)pager_el_lyt.findViewById(R.id.issue3);
					pager_el.mCoverView[3] = (IssueView)pager_el_lyt.findViewById(R.id.issue4);
					break;
		    case Configuration.ORIENTATION_LANDSCAPE:
		    			pager_el.mCoverView[0] = (IssueView)pager_el_lyt.findViewById(R.id.issue1);
						pager_el.mCoverView[1] = (IssueView)pager_el_lyt.findViewById(R.id.issue2);
						pager_el.mCoverView[2] = (IssueView)pager_el_lyt.findViewById(R.id.issue3);
						pager_el.mCoverView[3] = (IssueView)pager_el_lyt.findViewById(R.id.issue4);
		    
		    			break;
		    default:
		    	throw new IllegalStateException("IssueGalleryPagerAdapter orientation has wrong value");
	    }
	    
	    // On a partly filled last page, the trailing slots are turned off; with 2 items, slots 2
	    // and 3 are disabled and not drawn.
	    if (pageNo==(mPages-1) && mItemsOnLastPage>0) {
	    	for (int c=mItemsOnLastPage; c<getCoversPerPage(); c++) {
	    		pager_el.mCoverView[c].setFocusable(false);
	    		pager_el.mCoverView[c].setClickable(false);
	    		pager_el.mCoverView[c].setEnabled(false);
	    		pager_el.mCoverView[c].disableDrawing();
	    		
	    	}
	    }
	    
	    return pager_el;
	}
	
	private int getCoversPerPage() {
	    switch (mOrientation) {
	    case Configuration.ORIENTATION_PORTRAIT:
	    	return COVERSPERPAGEINPORTRAIT;
	    case Configuration.ORIENTATION_LANDSCAPE:
	    	return COVERSPERPAGEINLANDSCAPE;
	    default:
			throw new IllegalStateException("IssueGalleryPagerAdapter orientation has wrong value");
	    }
	}
	
	private void setupCovers(IssuePagerElementStructure coverViews, int pageNo) {
	    int coverCount = coverViews.mCoverView.length;
	    // On the last page, the request covers only the filled slots.
	    if (mPages-1==pageNo && mItemsOnLastPage>0){
	    	coverCount = (mItemsOnLastPage>1)? mItemsOnLastPage: 1;
	    }
	    
	    int forCover = pageNo*getCoversPerPage();//covers we request 
	    // With a part size of 10, page 1 (covers 4 to 7) gives index 0 and limit 10, while page 2
	    // (covers 8 to 11) crosses a part boundary and gives index 0 and limit 20.
	    int targetIndex = (forCover/mIssuePerPart)*mIssuePerPart;//start of the part containing the first cover of the page
		int targetLimit; 
		if (forCover/mIssuePerPart==(forCover+coverCount-1)/mIssuePerPart) {//the page's covers lie within one part
			targetLimit = mIssuePerPart;
		}
		else {//the requested set of elements is out of bound of one part
			targetLimit = mIssuePerPart*2;
		}
		
		//we request partial issue list here
		boolean isNewRequestStarted = true;
		boolean isReboundedRequestStarted = false;
		// There are three outcomes. If the pending request already covers the window, the page is
		// just registered. If the window starts inside the pending range or right after it, one
		// widened listener replaces the pending one and keeps its pages. Otherwise a new listener
		// replaces the pending one.
		synchronized (mPartListenerSyncObject) {
			if (null != mPartListener) {
				if (mPartListener.isLoading(targetIndex, targetLimit)) {
					mPartListener.registerCallbackView(coverViews, pageNo);
					isNewRequestStarted = false;
					Log.d(TAG, "Request ("+targetIndex+","+(targetIndex+targetLimit-1)+") is in loading, callback added for ("+forCover+","+(forCover+coverCount-1)+")");
				}
				else {
					int currentRequestIndex = mPartListener.getIndex();
					int currentRequestLimit = mPartListener.getLimit();
					Log.d(TAG, "Current request in area ("+currentRequestIndex+","+(currentRequestIndex+currentRequestLimit-1)+"),\n" +
							"new request for area ("+targetIndex+","+(targetIndex+targetLimit-1)+"),\n");
					// Example: pending (0, limit 10) and target (10, limit 10) pass the test
					// because 10 > 0 and 10 <= 10, so the merged request becomes index 0 with
					// limit 20.
					if (targetIndex > currentRequestIndex && targetIndex <= currentRequestIndex + currentRequestLimit) {
						int newTargetIndex = currentRequestIndex;
						int newTargetLimit = (targetIndex + targetLimit) - currentRequestIndex;
						targetIndex = newTargetIndex;
						targetLimit = newTargetLimit;
						isNewRequestStarted = false;
						isReboundedRequestStarted = true;
						Log.d(TAG, "Request bounds recalculated to ("+targetIndex+","+(targetIndex+targetLimit-1)+")");
						mPartListener = new SinglePartRequestListener(targetIndex, targetLimit, coverViews, pageNo, mPartListener);
					}
					Log.d(TAG, "Request shall be created for ("+targetIndex+","+(targetIndex+targetLimit-1)+")");
				}
			}  
		}
		// The loader call happens outside the lock, and the listener passed in is the one just
		// stored.
		if (isNewRequestStarted) {
			synchronized (mPartListenerSyncObject) {
				mPartListener = new SinglePartRequestListener(targetIndex, targetLimit, coverViews, pageNo);
				Log.d(TAG, "Request ("+targetIndex+","+(targetIndex+targetLimit-1)+") created");
			}
			mIssueListPartLoader.requestPartialIssueList(targetIndex, targetLimit, mSearchTextPattern, mPartListener);
		}
		else {
			// A widened request is sent again for its full merged range.
			if (isReboundedRequestStarted) {
				mIssueListPartLoader.requestPartialIssueList(targetIndex, targetLimit, mSearchTextPattern, mPartListener);
			}
		}
	}
	
	/**
	 * Returns the archive index of the pos-th loaded issue, counting from the start; for flags
	 * [T,F,T,T], pos 1 returns 2. If too few issues are loaded, it returns the issue count.
	 */
	private int translatePositionLeft(int pos) {
		int t = mArchive.getIssueCount();
		int res = 0;
		int i;
		for (i = 0; i < t; ++i) {
			if (mIssueLoadedFlags[i]) {
				if (res==pos) return i;
				res++;
			}
		}
		return i;
	}
	
	/**
	 * Same as the left version, but counts from the end; for flags [T,F,T,T], pos 0 returns 3 and
	 * pos 1 returns 2. If too few issues are loaded, it returns -1.
	 */
	private int translatePositionRight(int pos) {
		int t = mArchive.getIssueCount();
		int res = 0;
		int i;
		for (i = t-1; i >=0; --i) {
			if (mIssueLoadedFlags[i]) {
				if (res==pos) return i;
				res++;
			}
		}
		return i;
	}
	
	/**
	 * Maps a gallery slot to an issue. Left-to-right magazines read straight through, going
	 * through translatePositionLeft when offline. Right-to-left magazines are handled below by
	 * orientation. The result is null when the slot has no issue.
	 */
	private Issue getIssueItem(int issueListPosition) {
		int count = mArchive.getIssueCount(); 
		Issue ret = null;
		if (!mArchive.isRightToLeft()) {
			if (mIsConnected) {
				ret = mArchive.getIssue(issueListPosition);
			}
			else {
				ret = mArchive.getIssue(translatePositionLeft(issueListPosition));
			}
		}
		else {
			// Portrait swaps each adjacent pair: slot 0 shows issue 1 and slot 1 shows issue 0;
			// with 5 issues, the last slot (4) gets null.
			if (mOrientation==Configuration.ORIENTATION_PORTRAIT) {
				int ndx = -1;
				if ((issueListPosition&1)==1) {//if odd
					ndx = issueListPosition-1;
				}
				else {
					int i = (mIsConnected)? mArchive.getIssueCount(): mLoadedIssueCount;
					if (issueListPosition != --i) {//the last position has no pair to swap with
						ndx = issueListPosition+1;
					}
					else {//the position is the last one in the list. ndx stays negative, so 'ret' remains null and the view will not be filled
					}
				}
				if (ndx>=0) {
					if (!mIsConnected) {
						ret = mArchive.getIssue(translatePositionLeft(ndx));
					}
					else {
						ret = mArchive.getIssue(ndx);
					}
				}
			}
			else {
				if (mOrientation==Configuration.ORIENTATION_LANDSCAPE) {
					if (mIsConnected) {
						// Landscape reverses the list: with 10 issues, slot 0 shows issue 9.
						ret = mArchive.getIssue(count - 1 - issueListPosition);
					}
					else {
						ret = mArchive.getIssue(translatePositionRight(issueListPosition));
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Recomputes page count from the full archive when connected, or from the loaded issues when
	 * not; for example, 5 loaded issues give 2 pages with 1 item on the last.
	 */
	public void setConnectivity(boolean conn) {
		if (mIsNookCompatFlag) {
			mIsConnected = true;
		}
		else {
			mIsConnected = conn;
		}
		if (!mIsConnected) {
			// Flags are refreshed before the offline page count is taken from mLoadedIssueCount.
			getIssueLoadedFlags();
		}
		if (mIsConnected) {
		    mPages = mArchive.getIssueCount()/getCoversPerPage();
		    mItemsOnLastPage = mArchive.getIssueCount()%getCoversPerPage();
		}
		else {
		    mPages = mLoadedIssueCount/getCoversPerPage();
		    mItemsOnLastPage = mLoadedIssueCount%getCoversPerPage();
		}
		if (mItemsOnLastPage>0) {
			mPages++; 
		}
	}
	
	/**
	 * Marks, for each issue_id row in fullissues, the first archive position with that id and
	 * counts it; issues still null in the archive are skipped, so they stay unflagged.
	 */
	private void getIssueLoadedFlags() {
		if (mIssueLoadedFlags==null) {
			mIssueLoadedFlags = new boolean[mArchive.getIssueCount()];
		}
		Arrays.fill(mIssueLoadedFlags, false);
		mLoadedIssueCount = 0;

		DBHelper dbh = DBHelper.getDBInstance();
		SQLiteDatabase db = dbh.getFullIssueDB();
		Cursor c = db.query(
				"fullissues", 
				new String[] {"issue_id"}, 
				null,
				null,
				null,
				null,
				null);
		

		int t = mArchive.getIssueCount();
		c.moveToFirst();
		if (c.getCount()>0) {
			do {//the cursor is already on the first record, so it is read before moveToNext()
				int x = c.getInt(0);
				for (int i=0; i<t; i++) {
					Issue issue = mArchive.getIssue(i);
					if (issue!=null && issue.getIssueId()==x) {
						mIssueLoadedFlags[i] = true;
						mLoadedIssueCount++;
						break;
					}
				}
			} while (c.moveToNext());
		}
		c.close();
		
		return;
	}
	
	//inner classes
	public static class IssuePagerElementStructure {
		private IssueView[] mCoverView;
		private View mElementView;
		
		public IssuePagerElementStructure(View eView) {
			mElementView = eView;
		}
		
		public int getCoverNum() {
			return mCoverView.length;
		}
		
		public IssueView getCoverViewAt(int position) {
			return mCoverView[position];
		}
	}
	
	/**
	 * Opens an issue when its cover is tapped.
	 */
	private class IssueListPagerClickListener implements OnClickListener {
		
		private Issue mParentIssue;//what issue this click listener applies to
		private int mPagePosition;//what page this click is located on
		
	    public IssueListPagerClickListener(Issue issue, int pagePosition) {
	    	mParentIssue = issue;
	    	mPagePosition = pagePosition;
	    }
	    
	    public void onClick(View v) {
	    	GalteRoApplication gad = GalteRoApplication.getInstance();
	    	// Stores the page position in the application before anything else, even when the
	    	// issue cannot be opened.
	    	gad.setIssueGalleryPosition(mPagePosition);
        	
        	// Only issues with a non-negative id react; if entry is not yet enabled, a toast is
        	// shown instead.
        	if (null!=mParentIssue && mParentIssue.getIssueId()>=0) {
        		if (gad.isEntryToIssueEnabled(mParentIssue.getIssueId())) {
	  	        	createDlgActivity(mParentIssue);
        		}
        		else {
        			Toast.makeText(gad, gad.getResources().getString(R.string.forming_download_structure), Toast.LENGTH_LONG).show();
        		}
        	}
        }
	    
	    /**
	     * If the issue is neither fully loaded nor queued, it starts LoginActivity with request
	     * code 1. Otherwise it opens PageActivity at the saved page with request code 0. Nothing
	     * happens when the download processor instance is null.
	     */
	    private void createDlgActivity(Issue issue) {
	    	FullIssueDownloadProcessor proc = FullIssueDownloadProcessor.getInstance();
	    	int issueId = issue.getIssueId();
	    	// The magazine_id string resource must parse as an int, or parseInt throws
	    	// NumberFormatException.
	    	int magazineId = Integer.parseInt(GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id));
	    	
	    	Intent intent;
	    	if (null!=proc) {
				QueuedIssueInfo qInfo = new QueuedIssueInfo(issueId);
				if (!proc.isAlreadyLoaded(issueId) && !qInfo.isInitialized()) {//if there is no copy ready
    	       		intent = new Intent(mParentActivity, LoginActivity.class);
        	       	intent.putExtra("issueIdKey", issueId);
        	       	intent.putExtra("magazineIdKey", magazineId);
        	       	mParentActivity.startActivityForResult(intent, 1);
				}
				else {//we have loaded version of this issue
		        	LocalPreferences pfs = LocalPreferences.getInstance();
		        	intent = new Intent(mParentActivity, PageActivity.class);
		        	intent.putExtra("issueId", issueId);
		        	intent.putExtra("pageNum", CurrentPageHelper.getInstance(mParentActivity).getCurrentPage(magazineId, issueId));
		        	GalteRoApplication.getInstance().closeInterstitialTable();
		        	pfs.setGalleryOpenFromIssueList(true); 
		            mParentActivity.startActivityForResult(intent, 0);
				}
			}
		}
	}
	
	/**
	 * One pending part request: the range it covers, plus the pages waiting for it, keyed by page
	 * number, so each page keeps only its latest structure.
	 */
	private class SinglePartRequestListener implements IOnIssueListPartLoadListener {
		private SparseArray<IssuePagerElementStructure> mCallbacks;
		private int mIndex, mLimit;
		
		public SinglePartRequestListener(int requestScopeStart, int requestScopeLimit,
				IssuePagerElementStructure coverViewStruct, int pageNo) {
			mCallbacks = new SparseArray<IssuePagerElementStructure>();
			mCallbacks.put(pageNo, coverViewStruct);
			mIndex = requestScopeStart;
			mLimit = requestScopeLimit;
		}
		
		public SinglePartRequestListener(int requestScopeStart, int requestScopeLimit,
				IssuePagerElementStructure coverViewStruct, int pageNo, SinglePartRequestListener prev) {
			// The new page is added first and then the previous callbacks are copied in, so an
			// entry from prev with the same page number replaces it.
			this(requestScopeStart, requestScopeLimit, coverViewStruct, pageNo);
			int size = prev.mCallbacks.size();
			for (int i=0; i<size; i++) {
				this.mCallbacks.put(prev.mCallbacks.keyAt(i), prev.mCallbacks.valueAt(i));
			}
		}
		
		public boolean isLoading(int start, int lim) {
			// Containment test: with mIndex 0 and mLimit 20, a request at 10 with limit 10 is
			// inside, but one at 10 with limit 20 is not.
			return start>=mIndex && start+lim<=mIndex+mLimit;
		}
		
		public void registerCallbackView(IssuePagerElementStructure coverViewStruct, int pageNo) {
			mCallbacks.put(pageNo, coverViewStruct);
		}
		
		public void deregisterCallbackView(IssuePagerElementStructure coverViewStruct, int pageNo) {
			if (mCallbacks.indexOfKey(pageNo)>=0 && mCallbacks.get(pageNo)==coverViewStruct) {
				mCallbacks.remove(pageNo);
			}
		}
		
		public int getIndex() {
			return	mIndex;
		}
		
		public int getLimit() {
			return mLimit;
		}
		
		/**
		 * Ignores its arguments and fills every registered page. Filled slots get their issue,
		 * scroll tracking and a click listener, while slots with no issue are disabled. Afterwards
		 * it clears the pending listener so later pages start a new request.
		 */
		public void onXMLIssueListLoad(boolean isNewIssueArrived, int requestScopeStart, int requestScopeLimit) {
			synchronized (mPartListenerSyncObject) {
				
				int size = mCallbacks.size();
				for (int i=0; i<size; i++) {
					int issue_list_start_index;
					int pageNo;
					int coverCount;
					
					
					pageNo = mCallbacks.keyAt(i);
					IssuePagerElementStructure coverViewStruct = mCallbacks.valueAt(i);
					issue_list_start_index = pageNo*getCoversPerPage();
					
					// The last page fills only its real items here, without the minimum of 1 used
					// in setupCovers.
					if (mPages-1 == pageNo && mItemsOnLastPage>0) {
				    	coverCount = mItemsOnLastPage;
				    }
					else {
						coverCount = getCoversPerPage();
					}
					for (int c=0; c<coverCount; c++) {
						IssueView currentIssue = coverViewStruct.mCoverView[c];
						Issue issue = null;
						int issueId = -1;
						issue = getIssueItem(issue_list_start_index+c);
						if (null != issue) {
							issueId = issue.getIssueId();
							currentIssue.setTag(issue);
							currentIssue.setScrollableParent(mScrollableParent);
							mScrollableParent.addScrollListener(currentIssue);
							currentIssue.setIssueId(issueId);
							currentIssue.setTextView(-13);
							
							// A download progress indicator is shown only when connected and the
							// issue has initialized queue info.
							if (mIsConnected) {
						    	QueuedIssueInfo qi = new QueuedIssueInfo(issueId);
						    	if (qi.isInitialized()) {
						    		currentIssue.setIndicatorView(qi.getDownloadStartingPage(), qi.getIssueTotalPages());
						    	}
					    	}
							currentIssue.setOnClickListener(new IssueListPagerClickListener(issue, pageNo));
						}
						else {
							currentIssue.setEnabled(false);
							currentIssue.setClickable(false);
							currentIssue.setFocusable(false);
							currentIssue.setOnClickListener(null);
						}
					}
					Log.d(TAG, "Callbacks for ("+issue_list_start_index+","+(issue_list_start_index+coverCount-1)+") provessed");
				}
				Log.d(TAG, "Request ("+mIndex+","+(mIndex+mLimit-1)+") completed");
				
				mPartListener = null;
			}
		}

		@Override
		public void onXMLIssueListFail(String debugStr) {
			synchronized (mPartListenerSyncObject) {
				mPartListener = null;
				Log.d(TAG, "Request ("+mIndex+","+(mIndex+mLimit-1)+") failed");
			}
		}
	}
}
