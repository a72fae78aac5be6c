/*
 * Loads the vertical child pages of a magazine page: their rows from the "specpages" table, their
 * image/PDF files through the shared ParallelDownloader, and their links through one
 * LinkDownloader per page. Requests are posted to a private HandlerThread for database work, and
 * results go to listeners on the main looper through a second Handler. Two flows exist: a spread
 * load for one vertical index across one or two parent pages, and a full load that fetches every
 * vertical page of a parent. Each flow keeps a struct counting outstanding downloads and link
 * loads. When that struct reports completion, a callback message is posted.
 */
package com.galtero.downloader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class VerticalPageLoader implements IOnDownloadCompleteListener {
	/**
	 * Single shared instance, created on the first getInstance call and reset to null by shutdown
	 * so the next call builds a fresh loader.
	 */
	private static VerticalPageLoader mInstance = null;
	private Page[] mParentPages;
	/**
	 * Download group id of the spread load in progress, or -1 when none; download events are
	 * routed to the spread flow only while this is positive and matches the event's group.
	 */
	private int mVerticalSpreadGroup = -1;

	private GalteRoApplication mApp;
	/**
	 * mInnerWorker runs database queries off the main thread; mCallbackWorker posts listener calls
	 * onto the application's main looper.
	 */
	private Handler mInnerWorker, mCallbackWorker;
	private HandlerThread mInnerWorkerThread;
	private ParallelDownloader mPD;
	/**
	 * Maps each full-load download group id to its struct, so download events can be matched to
	 * the request that started them; guarded by synchronizing on the array itself.
	 */
	private SparseArray<FullVerticalPagesLoadStruct> mFullVerticalPageResourceGroups;

	/**
	 * Column order matters: the loaders read by position, e.g. 1 is id, 3 thumb, 4 pdf, 6 name, 7
	 * width, 8 height, 15 iphoneImage and 21 sequential_page.
	 */
	private static final String[] specialPageColumns = new String[] { "specpagetype", "id", "url", "thumb", "pdf", "sequence", "name",
			"width", "height", "xml", "contentType", "advertiser", "status", "hardpage", "rotation", "iphoneImage", "cornerMessage",
			"closeAudioOnFlip", "sizetype", "hPos", "vPos", "sequential_page" };

	/**
	 * Registers as a download listener and starts the worker thread before any request can be
	 * posted, since every public request needs mInnerWorker.
	 */
	private VerticalPageLoader() {
		mApp = GalteRoApplication.getInstance();
		mPD = GalteRoApplication.getParallelDownloaderInstance();
		mPD.addListener(this);
		mInnerWorkerThread = new HandlerThread("VerticalPageLoader");
		mInnerWorkerThread.start();
		mInnerWorker = new Handler(mInnerWorkerThread.getLooper(), new InnerWorkerCallback());
		mCallbackWorker = new Handler(mApp.getMainLooper(), new CallbackWorkerCallback());
		mFullVerticalPageResourceGroups = new SparseArray<FullVerticalPagesLoadStruct>();
	}

	public static VerticalPageLoader getInstance() {
		if (mInstance == null)
			mInstance = new VerticalPageLoader();
		return mInstance;
	}

	/**
	 * Undoes the constructor: cancels download groups, detaches link listeners, drops queued
	 * messages, stops the worker thread and unregisters from the downloader; the instance cannot
	 * be reused afterwards because its handlers are nulled.
	 */
	public void shutdown() {
		if (mVerticalSpreadGroup > 0) {
			mPD.removeGroup(mVerticalSpreadGroup);
			mVerticalSpreadGroup = -1;
		}
		// Each full-load group is removed from the downloader and its struct unhooked from its
		// link loaders, so late link results cannot reach a struct that has been dropped.
		synchronized (mFullVerticalPageResourceGroups) {
			int j = mFullVerticalPageResourceGroups.size();
			if (j > 0) {
				for (int i = 0; i < j; i++) {
					mPD.removeGroup(mFullVerticalPageResourceGroups.keyAt(i));
					FullVerticalPagesLoadStruct fvStruct = mFullVerticalPageResourceGroups.valueAt(i);
					int k = fvStruct.mLinkLoaders.size();
					if (k > 0) {
						for (int n = 0; n < k; n++) {
							LinkDownloader fullVPLinkLoader = fvStruct.mLinkLoaders.valueAt(n);
							if (fullVPLinkLoader != null) {
								fullVPLinkLoader.removeListener(fvStruct);
							}

						}
					}
					fvStruct.mLinkLoaders.clear();
				}
				mFullVerticalPageResourceGroups.clear();
			}
		}

		// Pending requests are dropped before the looper quits, so none of them runs against the
		// nulled fields below.
		mInnerWorker.removeMessages(InnerWorkerCallback.MESSAGE_INITIALIZEVERTICALS);
		mInnerWorker.removeMessages(InnerWorkerCallback.MESSAGE_LOADFULLY);
		if (mInnerWorkerThread != null) {
			Looper looper = mInnerWorkerThread.getLooper();
			if (looper != null) {
				looper.quit();
				mInnerWorkerThread.interrupt();
				mInnerWorkerThread = null;
			}
		}
		mCallbackWorker.removeMessages(CallbackWorkerCallback.MESSAGE_ONSPREADSNUMBER);
		mCallbackWorker.removeMessages(CallbackWorkerCallback.MESSAGE_ONSPREADLOAD);
		mCallbackWorker.removeMessages(CallbackWorkerCallback.MESSAGE_ONFULLVERTICALPAGESLOAD);
		mInnerWorker = null;
		mCallbackWorker = null;
		mApp = null;
		mPD.removeListener(this);
		mPD = null;
		// Clearing the singleton makes the next getInstance build a new loader with a new thread.
		mInstance = null;
	}

	/**
	 * Asynchronous: the listener later receives the same parentPage, with its vertical pages
	 * filled in when the database has any.
	 */
	public void setParentSpreadForVerticals(Page parentPage, IOnVerticalPagesInitializeListener listener) {
		MessageOnSpreadNumberStruct struct = new MessageOnSpreadNumberStruct();
		struct.mListener = listener;
		struct.mParentPage = parentPage;
		mInnerWorker.obtainMessage(InnerWorkerCallback.MESSAGE_INITIALIZEVERTICALS, struct).sendToTarget();
	}

	/**
	 * index is 1-based: index 1 picks getVerticalPages()[0] of each parent, so a spread of two
	 * parents yields one vertical page from each.
	 */
	public void setVerticalSpreadIndexToLoad(int index, IOnVerticalPagesLoadListener listener) {
		int j = mParentPages.length;
		Page result[] = new Page[j];
		int issueId = mParentPages[0].getIssueId();
		for (int i = 0; i < j; i++) {
			Page[] vertPages = mParentPages[i].getVerticalPages();
			result[i] = vertPages[(index - 1)];
		}
		SpreadLoadStruct imStruct = new SpreadLoadStruct(result, index);
		imStruct.mListener = listener;
		// Page 0 always contributes resources and a link loader; page 1 only when there are two
		// parents.
		imStruct.addResourceAndLinks(0);
		if (j == 2)
			imStruct.addResourceAndLinks(1);
		List<String> urls = imStruct.getResourceUrls();
		// Storing the group id here is what lets onDownloadCompleteListener route this group's
		// events to setupVPResources.
		mVerticalSpreadGroup = mPD.downloadGroup(urls, true, issueId, imStruct);
		// Link loads start after the download group is registered; a slot with no page has no
		// loader and is skipped.
		for (int i = 0; i < j; i++) {
			if (imStruct.mLinkLoaders[i] != null)
				imStruct.mLinkLoaders[i].start(result[i].getId());
		}
	}

	/**
	 * Queued on the worker thread; the handler receives parentPageId once all files and links of
	 * the parent's vertical pages are done, or at once if there are none.
	 */
	public void fullyLoadVerticalPages(int issueId, int parentPageId, IOnFullVerticalPagesLoadListener handler) {
		FullVerticalPagesLoadStruct imStruct = new FullVerticalPagesLoadStruct(issueId, parentPageId, handler);
		mInnerWorker.obtainMessage(InnerWorkerCallback.MESSAGE_LOADFULLY, imStruct).sendToTarget();
	}

	// internal methods
	private void handleInnerCalculateVerticalSpreadNumber(MessageOnSpreadNumberStruct struct) {
		// Page objects are only built when the count is positive, because loadVerticalFromDB reads
		// the first row without checking that one exists.
		int nSpreads = countVerticalPagesInDB(struct.mParentPage.getId());
		if (nSpreads > 0)
			loadVerticalFromDB(struct.mParentPage, nSpreads);
		mCallbackWorker.obtainMessage(CallbackWorkerCallback.MESSAGE_ONSPREADSNUMBER, struct).sendToTarget();
	}

	/**
	 * Builds one Page per row ordered by sequence and attaches the array to the parent; requires
	 * nSpreads to be at least 1.
	 */
	private void loadVerticalFromDB(Page parent, int nSpreads) {
		SQLiteDatabase db = mApp.getDatabaseHelper().getReadableDB();
		Cursor cr = db.query("specpages", specialPageColumns, "specpagetype=\"vertical\" AND parent=" + parent.getId(), null, null,
				null, "sequence LIMIT " + nSpreads);
		cr.moveToFirst();
		int index = 0;
		Page[] verticals = new Page[nSpreads];
		do {
			// Constructor arguments come from columns 1 (id), 21 (sequential_page) and 6 (name);
			// the large URL is taken from iphoneImage, column 15.
			Page vertical = new Page(parent.getIssueId(), cr.getInt(1), cr.getInt(21), cr.getString(6));
			vertical.setSmallUrl(cr.getString(3));
			vertical.setLargeUrl(cr.getString(15));
			vertical.setPdfUrl(cr.getString(4));
			// Numbers are 0-based positions in sequence order, e.g. the third row gets number 2.
			vertical.setNumber(index);
			vertical.setState((byte) 0);
			vertical.setLargeViewWidth(cr.getInt(7));
			vertical.setLargeViewHeight(cr.getInt(8));
			verticals[index] = vertical;
			index++;
		} while (cr.moveToNext());
		parent.setVerticalPages(verticals);
		cr.close();
	}

	/**
	 * A count() query always returns one row, so moveToFirst and getInt(0) read the total of
	 * vertical rows for the parent.
	 */
	private int countVerticalPagesInDB(int parentPageId) {
		SQLiteDatabase db = mApp.getDatabaseHelper().getReadableDB();
		Cursor cursor = db.query("specpages", new String[] { "count()" }, "specpagetype=\"vertical\" AND parent=" + parentPageId,
				null, null, null, null);
		cursor.moveToFirst();
		int n = cursor.getInt(0);
		cursor.close();
		return n;
	}

	/**
	 * Collects every vertical page's thumb, iphoneImage and pdf URLs plus a link loader per page,
	 * then starts both kinds of loading.
	 */
	private void handleInnerFullLoadOfVerticalPages(FullVerticalPagesLoadStruct struct) {
		int issueId = struct.mIssueId;
		int parentPageId = struct.mParentID;
		SQLiteDatabase db = mApp.getDatabaseHelper().getReadableDB();
		Cursor cr = db.query("specpages", new String[] { "id", "thumb", "iphoneImage", "pdf" }, "specpagetype=\"vertical\" AND parent=" + parentPageId,
				null, null, null, null);
		// getCount is read after moveToFirst; with zero rows the loop is skipped and the else
		// branch completes the request.
		cr.moveToFirst();
		int nVPages = cr.getCount();
		if (nVPages > 0) {
			do {
				int vpId = cr.getInt(0);
				String url = cr.getString(1);
				// Null or blank URLs are not queued; duplicates collapse because the struct keeps
				// URLs in a set.
				if (url != null && !url.trim().equals("")) {
					struct.addResourceUrl(url);
				}
				url = cr.getString(2);
				if (url != null && !url.trim().equals("")) {
					struct.addResourceUrl(url);
				}
				url = cr.getString(3);
				if (url != null && !url.trim().equals("")) {
					struct.addResourceUrl(url);
				}
				// Keyed by vertical page id, so a duplicate id would replace the earlier loader.
				struct.addLinkDownloader(vpId);
			} while (cr.moveToNext());
			List<String> resUrls = struct.getResourceUrls();
			synchronized (mFullVerticalPageResourceGroups) {
				// The group id returned by the downloader becomes the key that download events are
				// later matched against.
				mFullVerticalPageResourceGroups.put(mPD.downloadGroupPersistently(resUrls, issueId, struct), struct);
			}
			struct.startLinkLoad();
		} else {// no child vertical pages, so complete loading
			invokeFullVerticalPagesLoadCallback(struct);
		}
		cr.close();
	}

	public interface IOnVerticalPagesInitializeListener {
		public void onNumberOfVerticalPagesDetermined(Page parentPage);
	}

	public interface IOnFullVerticalPagesLoadListener {
		public void onFullVerticalPagesLoad(int parentPageId);
	}

	public interface IOnVerticalPagesLoadListener {
		public void onVerticalSpreadLoad(int spreadIndex, Page[] verticalPages);
	}

	private class MessageOnSpreadNumberStruct {
		public IOnVerticalPagesInitializeListener mListener;
		public Page mParentPage;
	}

	private class MessageOnSpreadLoadStruct {
		public IOnVerticalPagesLoadListener mListener;
		public Page[] mParentPages;
		public int mSpreadIndex;
	}

	/**
	 * Tracks one full load: it is complete when both the pending URL set and the link-loader map
	 * are empty, and it listens to each of its link loaders.
	 */
	private class FullVerticalPagesLoadStruct implements LinkDownloader.ILinkLoadListener {

		public IOnFullVerticalPagesLoadListener mListener;
		public int mIssueId, mParentID;
		private SparseArray<LinkDownloader> mLinkLoaders;
		private HashSet<String> mResourceUrls;

		public FullVerticalPagesLoadStruct(int issueId, int parentPageId, IOnFullVerticalPagesLoadListener callback) {
			mIssueId = issueId;
			mParentID = parentPageId;
			mListener = callback;
			mResourceUrls = new HashSet<String>();
			mLinkLoaders = new SparseArray<LinkDownloader>();
		}

		public void addResourceUrl(String url) {
			mResourceUrls.add(url);
		}

		public List<String> getResourceUrls() {
			ArrayList<String> result = new ArrayList<String>(mResourceUrls);
			return result;
		}

		/**
		 * The issue id and the constant 2 are passed to LinkDownloader unchanged.
		 */
		public void addLinkDownloader(int verticalPageId) {
			LinkDownloader linkLoader = new LinkDownloader(mApp, mIssueId, 2);
			mLinkLoaders.put(verticalPageId, linkLoader);
		}

		/**
		 * Each loader is started with its key, the vertical page id.
		 */
		public void startLinkLoad() {
			int j = mLinkLoaders.size();
			for (int i = 0; i < j; i++) {
				mLinkLoaders.valueAt(i).addListener(this);
				mLinkLoaders.valueAt(i).start(mLinkLoaders.keyAt(i));
			}
		}

		public boolean isLoadCompleted() {
			return mResourceUrls.size() == 0 && mLinkLoaders.size() == 0;
		}

		public boolean checkLoadResources(int pageId, Link link, List<String> resourceFileUrls) {
			return true;
		}

		/**
		 * Success and failure are treated alike: the page's loader is removed, and the callback
		 * fires once resources are also done.
		 */
		private void onCompleteLinks(int pageId, boolean hasErrors) {
			if (mLinkLoaders.indexOfKey(pageId) >= 0) {
				mLinkLoaders.get(pageId).removeListener(this);
				mLinkLoaders.delete(pageId);
			}
			if (isLoadCompleted())
				invokeFullVerticalPagesLoadCallback(this);
		}

		public void onLinksLoaded(int pageId, List<Link> links) {
			onCompleteLinks(pageId, false);

		}

		public void onLinksLoadFails(int pageId) {
			onCompleteLinks(pageId, true);
		}
	}

	/**
	 * Tracks one spread load: per page slot, a pending resource count and a link loader that is
	 * nulled once its links succeed or fail.
	 */
	private class SpreadLoadStruct implements LinkDownloader.ILinkLoadListener {
		public int mVerticalSpreadIndex;
		public IOnVerticalPagesLoadListener mListener;
		public Page[] mResultPages;
		public LinkDownloader[] mLinkLoaders;
		/**
		 * Per-slot count of resource downloads still expected; setupVPResources decrements it for
		 * every slot mapped to a finished URL.
		 */
		public int[] mResourceCount;
		/**
		 * For each URL, the slot indexes that use it, appended in order as keys 0, 1, ...; one
		 * download can thus update both pages of a spread.
		 */
		public HashMap<String, SparseIntArray> mMapResourceUrlToPageIndex;
		private HashSet<String> mResourceUrls;

		public SpreadLoadStruct(Page[] vertPages, int vpIndex) {
			mResultPages = vertPages;
			mVerticalSpreadIndex = vpIndex;
			int n = vertPages.length;
			mMapResourceUrlToPageIndex = new HashMap<String, SparseIntArray>();
			mResourceCount = new int[n];
			mLinkLoaders = new LinkDownloader[n];
			mResourceUrls = new HashSet<String>();
		}

		/**
		 * Registers the small and large URLs of one slot and creates its link loader; a null page
		 * adds nothing and leaves its slot already complete.
		 */
		public void addResourceAndLinks(int pageIndex) {
			Page vp = mResultPages[pageIndex];
			if (vp != null) {
				String url = vp.getSmallUrl();
				if (url != null && !url.trim().equals("")) {
					// The count rises only when the URL is new to the set, so one URL used by both
					// pages is downloaded once.
					if (mResourceUrls.add(url))
						mResourceCount[pageIndex]++;
					SparseIntArray mappedIndexes = mMapResourceUrlToPageIndex.get(url);
					if (mappedIndexes == null) {
						mappedIndexes = new SparseIntArray();
						mMapResourceUrlToPageIndex.put(url, mappedIndexes);
					}
					mappedIndexes.append(mappedIndexes.size(), pageIndex);
				}
				url = vp.getLargeUrl();
				if (url != null && !url.trim().equals("")) {
					if (mResourceUrls.add(url))
						mResourceCount[pageIndex]++;
					SparseIntArray mappedIndexes = mMapResourceUrlToPageIndex.get(url);
					if (mappedIndexes == null) {
						mappedIndexes = new SparseIntArray();
						mMapResourceUrlToPageIndex.put(url, mappedIndexes);
					}
					mappedIndexes.append(mappedIndexes.size(), pageIndex);
					mResourceCount[pageIndex]++;
				}
				// The loader is created and subscribed here but started later by
				// setVerticalSpreadIndexToLoad.
				mLinkLoaders[pageIndex] = new LinkDownloader(mApp, vp.getIssueId(), 0);
				mLinkLoaders[pageIndex].addListener(this);
			}
		}

		public List<String> getResourceUrls() {
			ArrayList<String> result = new ArrayList<String>(mResourceUrls);
			return result;
		}

		/**
		 * A slot counts as done when its link loader is null and its resource count is zero; slot
		 * 1 is checked only for two-page spreads.
		 */
		public boolean isLoadCompleted() {
			boolean ret;
			if (mLinkLoaders[0] == null && mResourceCount[0] == 0)
				ret = true;
			else
				ret = false;
			if (mResultPages.length == 2) {
				if (ret && mLinkLoaders[1] == null && mResourceCount[1] == 0)
					ret = true;
				else
					ret = false;
			}
			return ret;
		}

		/**
		 * Matches the page by id, stores its links and releases its loader; the callback fires
		 * only if resources are also done.
		 */
		public void onLinksLoaded(int pageId, List<Link> links) {
			for (int i = 0; i < mResultPages.length; i++) {
				if (mResultPages[i] != null && mResultPages[i].getId() == pageId) {
					mResultPages[i].setLinks(links);
					mLinkLoaders[i].removeListener(this);
					mLinkLoaders[i] = null;
					break;
				}
			}
			if (isLoadCompleted())
				invokeSpreadLoadCallback(this);
		}

		/**
		 * Same release as onLinksLoaded but without links, so a failed link load still lets the
		 * spread complete.
		 */
		public void onLinksLoadFails(int pageId) {
			for (int i = 0; i < mResultPages.length; i++) {
				if (mResultPages[i] != null && mResultPages[i].getId() == pageId) {
					mLinkLoaders[i].removeListener(this);
					mLinkLoaders[i] = null;
					break;
				}
			}
			if (isLoadCompleted())
				invokeSpreadLoadCallback(this);
		}

		public boolean checkLoadResources(int pageId, Link link, List<String> resourceFileUrls) {
			return true;
		}
	}

	@Override
	public void onNoSDCardListener() {
	}

	/**
	 * Errors go through the same path as successes, with the flag clearing the local file name.
	 */
	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// A group id belongs either to the current spread or to a registered full load; events for
		// other groups are ignored.
		if (mVerticalSpreadGroup > 0 && mVerticalSpreadGroup == dsi.groupId)
			setupVPResources(dsi, true);
		else {
			if (mFullVerticalPageResourceGroups.indexOfKey(dsi.groupId) >= 0)
				setupFullVPResources(dsi, true);
		}
	}

	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		if (mVerticalSpreadGroup > 0 && mVerticalSpreadGroup == dsi.groupId)
			setupVPResources(dsi, false);
		else {
			if (mFullVerticalPageResourceGroups.indexOfKey(dsi.groupId) >= 0)
				setupFullVPResources(dsi, false);
		}
	}

	/**
	 * For every slot mapped to the URL, decrements its count and stores the local file, or null on
	 * error, in whichever of the small or large fields holds that URL.
	 */
	private void setupVPResources(ParallelDownloader.DownloadStreamInfo dsi, boolean isErrorOccured) {
		SpreadLoadStruct imStruct = (SpreadLoadStruct) dsi.user;
		if (imStruct.mMapResourceUrlToPageIndex.containsKey(dsi.url)) {
			SparseIntArray ndxs = imStruct.mMapResourceUrlToPageIndex.get(dsi.url);
			int indexCount = ndxs.size();
			for (int i = 0; i < indexCount; i++) {
				int pageIndex = ndxs.valueAt(i);
				Page vp = imStruct.mResultPages[pageIndex];
				imStruct.mResourceCount[pageIndex]--;
				if (dsi.url.equals(vp.getSmallUrl()))
					vp.setSmallFileName(isErrorOccured ? null : dsi.local);
				if (dsi.url.equals(vp.getLargeUrl()))
					vp.setLargeFileName(isErrorOccured ? null : dsi.local);
			}
		}
		if (imStruct.isLoadCompleted())
			invokeSpreadLoadCallback(imStruct);
	}

	/**
	 * Removes the finished URL from the struct's pending set and drops the group from the map once
	 * the set is empty, so later events no longer reach it.
	 */
	private void setupFullVPResources(ParallelDownloader.DownloadStreamInfo dsi, boolean isErrorOccured) {
		int groupId = dsi.groupId;
		FullVerticalPagesLoadStruct struct;
		synchronized (mFullVerticalPageResourceGroups) {
			struct = mFullVerticalPageResourceGroups.get(groupId);
			if (struct.mResourceUrls.contains(dsi.url)) {
				struct.mResourceUrls.remove(dsi.url);
				if (struct.mResourceUrls.size() == 0)
					mFullVerticalPageResourceGroups.remove(groupId);
			}
		}
		// Completion is checked outside the lock; it still needs all link loaders to have reported
		// as well.
		if (struct.isLoadCompleted())
			invokeFullVerticalPagesLoadCallback(struct);
	}

	private void invokeSpreadLoadCallback(SpreadLoadStruct imStruct) {
		MessageOnSpreadLoadStruct resultStruct = new MessageOnSpreadLoadStruct();
		// Resetting the group id stops any further download events from being routed to this
		// spread.
		mVerticalSpreadGroup = -1;
		resultStruct.mSpreadIndex = imStruct.mVerticalSpreadIndex;
		resultStruct.mParentPages = imStruct.mResultPages;
		resultStruct.mListener = imStruct.mListener;
		mCallbackWorker.obtainMessage(CallbackWorkerCallback.MESSAGE_ONSPREADLOAD, resultStruct).sendToTarget();
	}

	private void invokeFullVerticalPagesLoadCallback(FullVerticalPagesLoadStruct struct) {
		mCallbackWorker.obtainMessage(CallbackWorkerCallback.MESSAGE_ONFULLVERTICALPAGESLOAD, struct).sendToTarget();
	}

	/**
	 * Runs on the worker thread: database-backed requests are dispatched to the handlers above.
	 */
	private class InnerWorkerCallback implements Handler.Callback {
		public static final int MESSAGE_INITIALIZEVERTICALS = 1, MESSAGE_LOADFULLY = 2;

		@Override
		public boolean handleMessage(Message msg) {
			boolean handled = true;
			switch (msg.what) {
			case MESSAGE_INITIALIZEVERTICALS:
				MessageOnSpreadNumberStruct initVPStruct = (MessageOnSpreadNumberStruct) msg.obj;
				handleInnerCalculateVerticalSpreadNumber(initVPStruct);
				break;
			case MESSAGE_LOADFULLY:
				FullVerticalPagesLoadStruct fullLoadStruct = (FullVerticalPagesLoadStruct) msg.obj;
				handleInnerFullLoadOfVerticalPages(fullLoadStruct);
				break;
			default:
				handled = false;
				break;
			}
			return handled;
		}
	}

	/**
	 * Runs on the main looper and delivers results to listeners; each listener is nulled after its
	 * call, so a struct that is posted more than once notifies only once.
	 */
	private class CallbackWorkerCallback implements Handler.Callback {
		public static final int MESSAGE_ONSPREADSNUMBER = 1, MESSAGE_ONSPREADLOAD = 2, MESSAGE_ONFULLVERTICALPAGESLOAD = 3;

		@Override
		public boolean handleMessage(Message msg) {
			boolean handled = true;
			switch (msg.what) {
			case MESSAGE_ONSPREADSNUMBER: {
				MessageOnSpreadNumberStruct struct = (MessageOnSpreadNumberStruct) msg.obj;
				if (struct.mListener != null) {
					struct.mListener.onNumberOfVerticalPagesDetermined(struct.mParentPage);
					struct.mListener = null;
				}
				break;
			}
			case MESSAGE_ONSPREADLOAD: {
				MessageOnSpreadLoadStruct struct = (MessageOnSpreadLoadStruct) msg.obj;
				if (struct.mListener != null) {
					struct.mListener.onVerticalSpreadLoad(struct.mSpreadIndex, struct.mParentPages);
					struct.mListener = null;
				}
				break;
			}
			case MESSAGE_ONFULLVERTICALPAGESLOAD: {
				FullVerticalPagesLoadStruct struct = (FullVerticalPagesLoadStruct) msg.obj;
				if (struct.mListener != null) {
					struct.mListener.onFullVerticalPagesLoad(struct.mParentID);
					struct.mListener = null;
				}
			}
				break;
			default:
				handled = false;
				break;
			}
			return handled;
		}
	}
}
