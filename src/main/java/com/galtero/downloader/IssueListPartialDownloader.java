/*
 * Pages a magazine's issue archive from a server into an in-memory Magazine cache and the
 * partissuelist SQLite table. It can fetch requested slices, or run a background pass that fills
 * every missing range. Downloads go through the shared ParallelDownloader, whose callbacks reach
 * this object as a registered memory-download listener and are matched against the group ids it
 * keeps. XML parsing and database writes run on a private HandlerThread through mWorkingHandler,
 * while listener callbacks and the full-load restart are posted to the main looper through
 * mUIHandler. A slice request trims already cached ends and fetches the archive XML, realigning
 * cached positions if the server's issue count moved; it then fetches one orientation document per
 * issue before storing the issues and reporting success. The full pass finds missing order_index
 * ranges in the table, requests each range, and counts stored parts down to notify the full-load
 * listener.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.Xml;

import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Acts only on download groups whose ids are held in mIssueListDLGroup, mOrDLGroup or
 * mFullIssueLoadingGroup; callbacks for any other group of the shared downloader fall through both
 * listener methods untouched.
 */
public class IssueListPartialDownloader implements IOnDownloadToMemoryCompleteListener {
	
	private static final String TAG = "IssueListPartialDownloader";
	
	/**
	 * Message codes. The MSG_PROCESS_* codes are posted to mWorkingHandler, and the success, fail
	 * and restart codes to mUIHandler. The values are only compared against each other in the two
	 * callbacks below.
	 */
	private static final int MSG_PROCESS_RESPONSE = 1950644919;
	private static final int MSG_SUCCESS_CALLBACK = -1409667153;
	private static final int MSG_FAIL_CALLBACK = -1345483576;
	private static final int MSG_PROCESS_ORIENTATIONS = 1950644920;
	private static final int MSG_PROCESS_FULLISSUEPART = 1950644921;
	private static final int MSG_RESTART_FULLISSUELIST = -1409667152;
	private static final int MSG_PROCESS_FULLISSUEORIENTATION = 1950644928;
			
	private GalteRoApplication mApp;
	private Handler mWorkingHandler;
	private Handler mUIHandler;
	/**
	 * Shared cache of header and issues, keyed by zero-based position. It is null when the
	 * constructor could neither restore nor create one. It is changed on the working thread and
	 * read by the full-load thread for its issue count.
	 */
	private Magazine mMagazineCache;
	private int mInitialXMLPortionSize;
	private int mOnScrollXMLPortionSize;
	private int magazineId;
	/**
	 * Group id of the pending archive-slice download, -1 when none. Callbacks compare against it
	 * and clear it before acting, so a later callback for the same group is ignored.
	 */
	private int mIssueListDLGroup = -1;
	/**
	 * Group id of the pending per-issue orientation downloads for the current slice, -1 when none;
	 * cleared once every issue has an entry.
	 */
	private int mOrDLGroup = -1;
	private HandlerThread mWorkingThread;
	private String mOrientationBaseUrl;
	/**
	 * Group id of the full-load archive downloads, one URL per missing range. shutdown and
	 * restartFullLoadDelayed treat only a positive id as live.
	 */
	private int mFullIssueLoadingGroup = -1;	
	private IOnFullIssueLoadListener mFullIssueLoadListener;
	private ParallelDownloader mPD;
	/**
	 * Number of full-load parts not yet stored, -1 while idle. It is set by the loader thread and
	 * counted down on the working thread, and the full-load listener fires when it reaches zero.
	 */
	private int mFullIssueListPartsCount = -1;
	/**
	 * Set by requestFullIssueListDownload and cleared only by restartFullLoadDelayed.
	 */
	private boolean mIsFullLoadInProcess = false;
	/**
	 * Latest GroupOrientationLoader created for a full-load part, kept so restartFullLoadDelayed
	 * can shut it down.
	 */
	private GroupOrientationLoader mOrGroupLoader;
	private Thread mFullIssueListLoadThread;
	
	/**
	 * Runs on mWorkingThread. Handles the four processing codes and returns false for any other
	 * code, so the Handler falls back to its own handleMessage.
	 */
	private Handler.Callback mWorkingCallback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			boolean ret = true;
			if (MSG_PROCESS_RESPONSE == msg.what) {
				doMsgProcessResponse(msg);
			}
			else
			if (MSG_PROCESS_ORIENTATIONS == msg.what) {
				doMsgProcessOrientation(msg);
			}
			else
			if (MSG_PROCESS_FULLISSUEPART == msg.what) {
				doMsgProcessFullIssuePortion(msg);
			}
			else
			if (MSG_PROCESS_FULLISSUEORIENTATION == msg.what) {
				doMsgProcessFullOrientation(msg);
			}
			else				
				ret = false;
			
			return ret;
		}
	};
	
	/**
	 * Runs on the main looper. The success case ignores the message args and reads everything from
	 * the DLObject: the alignment flag, and the original index and limit, which have already been
	 * shifted if realignment happened.
	 */
	private Handler.Callback mUICallback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			boolean ret = true;
			switch (msg.what) {
				case MSG_SUCCESS_CALLBACK: {
					DLObject downloadObject = (DLObject)msg.obj;
					if (downloadObject.mCallback != null)			
						downloadObject.mCallback.onXMLIssueListLoad(downloadObject.mIsAlignmentRequired, downloadObject.mOriginalIndex,
								downloadObject.mOriginalLimit);
					break;
				}
				case MSG_FAIL_CALLBACK: {
					DLObject downloadObject = (DLObject)msg.obj;
					if (downloadObject.mCallback != null)
						downloadObject.mCallback.onXMLIssueListFail("IssueListPartialDownloader: handleMessage");
					break;
				}
				// Posted by restartFullLoadDelayed one second after a full pass is abandoned; it
				// starts a fresh pass.
				case MSG_RESTART_FULLISSUELIST: {
					requestFullIssueListDownload();
					break;
				}
				default:
					ret = false;					
					break;
			}
			return ret;
		}
	};
	
	/**
	 * Called when every full-load part has been stored, and also each time a full pass is
	 * abandoned before its retry.
	 */
	public interface IOnFullIssueLoadListener {
		void onFullIssueLoadCompleted();
	}
	
	/**
	 * Slice result listener. The success path passes the request's alignment flag as the first
	 * argument. The fully cached path and the partial-failure path pass false.
	 */
	public interface IOnIssueListPartLoadListener {
		void onXMLIssueListLoad(boolean isResponseCorrect, int newListIndex, int newListLimit);
		void onXMLIssueListFail(String errorInfo);
	}
	
	/**
	 * Needs GalteRoApplication.getInstance() to be ready, because it reads resources, starts its
	 * worker thread and registers with the shared downloader at once. If restoring the table
	 * throws JSONException, the table is emptied and an empty cache is made; if that fails too,
	 * the cache stays null.
	 */
	public IssueListPartialDownloader() {
		mApp = GalteRoApplication.getInstance();
		mInitialXMLPortionSize = mApp.getResources().getInteger(R.integer.archivePHPInitialPortionSize);
		mOnScrollXMLPortionSize = mApp.getResources().getInteger(R.integer.archivePHPOnScrollPortionSize);		
		mOrientationBaseUrl = mApp.getResources().getString(R.string.ISSUE_ORIENTATION_URL);
		mWorkingThread = new HandlerThread(this.getClass().getSimpleName());
		mWorkingThread.start();
		mWorkingHandler = new Handler(mWorkingThread.getLooper(), mWorkingCallback);
		mUIHandler = new Handler(Looper.getMainLooper(), mUICallback);
		mPD = GalteRoApplication.getParallelDownloaderInstance();		
		// magazine_id must hold a decimal integer, otherwise parseInt throws out of the
		// constructor.
		magazineId = Integer.parseInt(mApp.getResources().getString(R.string.magazine_id));		
		// Only shutdown(true) undoes this registration.
		mPD.addMemoryDownloadListener(this);
		try {
			// Restores the header and issues from the table; throws JSONException on a malformed
			// or incomplete header row.
			mMagazineCache = new Magazine(true);
		} catch (JSONException e) {
			Magazine.eraseDB();
			try {
				mMagazineCache = new Magazine(false);
			} catch (JSONException e1) {
				mMagazineCache = null;
			}
			Log.e(TAG, "JSONException on restore issue list from database", e);
		}		
	}

	/**
	 * Runs on the working thread with the slice's DLObject. It parses the archive XML and
	 * reconciles the server issue count with the cache. Then it either resends the request when
	 * the alignment flag flips, or starts the orientation downloads for the returned issues.
	 */
	private void doMsgProcessResponse(Message msg) {
		boolean alignmentFlagChanged = false;
		int indexIncrement = 0;
		SQLiteDatabase partialIssueDB = GalteRoApplication.getInstance().getDatabaseHelper().getPartialIssueListWritableDB();
		DLObject obj = (DLObject)msg.obj;
		IssuesListHandler h = new IssuesListHandler();
		try {
			// A SAXException ends the request with a fail callback on the main thread, and nothing
			// is written.
			Xml.parse(obj.mXMLString, h);
		} catch (SAXException e) {
			mUIHandler.obtainMessage(MSG_FAIL_CALLBACK, obj).sendToTarget();
			return;
		}
		final Magazine partialResult =  h.getMagazineStructure();
		// Only an archive element that has attributes can carry a count, so a bare archive element
		// skips realignment and header storage.
		if (!h.isArchiveHeaderEmpty()) {
			// The count has moved only when both the cached and the response counts are known (not
			// -1) and differ. Example: cache 50 and response 52 give true; cache -1 gives false.
			final boolean newFlag = (mMagazineCache != null && mMagazineCache.mIssueCount >= 0 &&
					partialResult.mIssueCount >= 0 && partialResult.mIssueCount != mMagazineCache.mIssueCount);
			// XOR against the previous flag, so a response that flips it in either direction leads
			// to a resend below.
			alignmentFlagChanged = (newFlag ^ obj.mIsAlignmentRequired);
			obj.mIsAlignmentRequired = newFlag;
			if (obj.mIsAlignmentRequired) {
				// Positive when issues were added at the head of the list; every cached position
				// moves by this much, e.g. 52 - 50 = 2.
				indexIncrement = partialResult.mIssueCount - mMagazineCache.mIssueCount;
				mMagazineCache.mIssueCount = partialResult.mIssueCount;
			}
			// Responses carrying a search pattern don't overwrite the stored header.
			if (obj.mSearchPattern == null ||
					obj.mSearchPattern.equals("")) {
				mMagazineCache.updateArchiveHeader(partialResult, partialIssueDB);
			}
			if (obj.mIsAlignmentRequired) {
				// The caller's range and the aligned range move with the list, e.g. an original
				// index of 10 becomes 12 with increment 2.
				obj.mOriginalIndex += indexIncrement;
				obj.mAlignedIndex += indexIncrement;
				// Rebuilds the cache under shifted keys in a fresh SparseArray, so a shifted key
				// can't land on an unshifted issue still in place. The id-to-position map is
				// rebuilt in the same loop.
				SparseArray<Magazine.Issue> updatedCache = new SparseArray<Magazine.Issue>(mMagazineCache.mIssueCount);
				mMagazineCache.mIDToIndex.clear();
				for (int i = mMagazineCache.mIssues.size() - 1; i >= 0; i--) {
					int iid = mMagazineCache.mIssues.keyAt(i);
					Magazine.Issue issue = mMagazineCache.mIssues.valueAt(i);
					iid += indexIncrement;
					issue.mOrderIndex = issue.mOrderIndex + indexIncrement;
					updatedCache.put(iid, issue);
					mMagazineCache.mIDToIndex.put(issue.getIssueId(), iid);
				}
				mMagazineCache.mIssues = updatedCache;
				// Applies the same shift to every stored issue row. The header row sits at
				// order_index -1 and is excluded by the >=0 condition. With increment 2 the
				// statement sets order_index=order_index+2; with -3 it subtracts 3.
				partialIssueDB.execSQL(new StringBuilder("UPDATE partissuelist SET order_index=order_index").
						append(indexIncrement >= 0 ? "+" + indexIncrement : "-" +
								Math.abs(indexIncrement)).append(" WHERE ").append("order_index").
								append(">=0").toString());
			}
		}
		// On a flip, the aligned range is resent instead of being processed. A positive increment
		// widens the request toward the head. Example: aligned index 13, limit 5 was moved to 15
		// above; here it goes back to 13 with limit 7, covering positions 13 to 19.
		if (alignmentFlagChanged) {
			if (indexIncrement > 0) {
				obj.mAlignedLimit += indexIncrement;
				obj.mAlignedIndex -= indexIncrement;
			}
			initPartialDownload(obj);
		}
		else {
			// The flag didn't flip, so the parsed issues are kept for the orientation step.
			obj.mPartialIssueList = partialResult;
			int n = obj.mPartialIssueList.mIssues.size();
			if (n > 0) {
				final HashMap<String, Integer> issueIds = new HashMap<String, Integer>(n);
				final ArrayList<String> issueOrientationURLs = new ArrayList<String>(n);
				// Filled by the download callbacks with one entry per issue, keyed by the issue's
				// key in partialResult. When its size reaches the issue count, the next step
				// starts.
				obj.mOrientationData = new SparseArray<String>(n);
				for (int i = 0; i < n; i++) {
					final Magazine.Issue issue = partialResult.mIssues.valueAt(i);
					final int index = partialResult.mIssues.keyAt(i);
					// One orientation URL per issue id. The URL is also the lookup key back to the
					// issue's key in partialResult when its download finishes.
					final String orientationUrl = new StringBuilder(mOrientationBaseUrl).append("?id_issue=").append(issue.mIssueId).toString();
					issueOrientationURLs.add(orientationUrl);
					issueIds.put(orientationUrl, index);
				}
				obj.mOrientationURLToIndex = issueIds;
				// The DLObject travels as the group's user object, so each orientation callback
				// can record into it.
				mOrDLGroup = mPD.downloadGroupToMemory(issueOrientationURLs, obj);
			}
			else {
				// An empty slice reports success at once and skips the orientation downloads.
				mUIHandler.obtainMessage(MSG_SUCCESS_CALLBACK, 0, 0, obj).sendToTarget();
			}
		}
	}
	
	/**
	 * Runs on the working thread once every issue of the slice has an orientation entry, real or
	 * placeholder. It applies each entry to its issue, moves the issues into the cache and table
	 * in one transaction, then posts success to the main thread.
	 */
	private void doMsgProcessOrientation(Message msg) {
		final SQLiteDatabase partialIssueDB = GalteRoApplication.getInstance().getDatabaseHelper().getPartialIssueListWritableDB();
		DLObject obj = (DLObject)msg.obj;
		int i;
		for (i = 0; i < obj.mOrientationData.size(); i++) {
			int iid = obj.mOrientationData.keyAt(i);
			String xmlString = obj.mOrientationData.valueAt(i);
			Magazine.Issue issue = obj.mPartialIssueList.mIssues.get(iid);
			// The handler is given the issue itself, so parsing updates that issue in place.
			OrientationXMLHandler orh = new OrientationXMLHandler(issue);
			try {
				// A parse error in one issue's document doesn't stop the remaining issues.
				Xml.parse(xmlString, orh);
			} catch (SAXException e) {
			}
		}
		partialIssueDB.beginTransaction();
		for (i = 0; i < obj.mPartialIssueList.mIssues.size(); i++) {
			Magazine.Issue issue = obj.mPartialIssueList.mIssues.valueAt(i);
			// Converts the response's order_index to a cache position by subtracting one. An issue
			// sent with order_index 13 is stored at cache key 12 and written to the table as 12.
			issue.mOrderIndex = issue.mOrderIndex - 1;
			// put replaces any issue already cached at that position.
			mMagazineCache.mIssues.put(issue.mOrderIndex, issue);
			mMagazineCache.mIDToIndex.put(issue.mIssueId, issue.mOrderIndex);
			try {
				// If building an issue's JSON fails, that row is skipped, but the issue stays in
				// the cache.
				issue.storeInTable(partialIssueDB);
			} catch (JSONException e) {				
			}
		}
		// The transaction commits even when some rows were skipped.
		partialIssueDB.setTransactionSuccessful();
		partialIssueDB.endTransaction();
		mUIHandler.obtainMessage(MSG_SUCCESS_CALLBACK, 0, 0, obj).sendToTarget();
	}
	
	/**
	 * Handles one full-load part on the working thread. It parses the XML and shifts cached issues
	 * when the server count grew. It then hands the issues to a GroupOrientationLoader, whose
	 * completion callback comes back here as MSG_PROCESS_FULLISSUEORIENTATION. A parse error, or a
	 * count of zero or less, abandons the pass and schedules a restart.
	 */
	private void doMsgProcessFullIssuePortion(Message m) {
		String xmlString = (String)m.obj;
		IssuesListHandler h = new IssuesListHandler();
		boolean isOk = true;
		SQLiteDatabase partialIssueDB = GalteRoApplication.getInstance().getDatabaseHelper().getPartialIssueListWritableDB();
		try {
			Xml.parse(xmlString, h);
		} catch (SAXException e) {
			isOk = false;
		}
		if (isOk) {
			final Magazine partialResult =  h.getMagazineStructure();
			Log.d(TAG, "Full issue part XML parsed, " + partialResult.mIssues.size());
			if (partialResult.mIssueCount > 0) {
				if (partialResult.mIssueCount > mMagazineCache.mIssueCount) { // we have newly added issues at the list head that we need to move
					Log.d(TAG, "New issues arrived, " + partialResult.mIssueCount + " issues (was " + mMagazineCache.mIssueCount + " issues)");
					int indexIncrement = partialResult.mIssueCount - mMagazineCache.mIssueCount;
					// Same shift as in doMsgProcessResponse, applied to the cache and to every
					// issue row with order_index >= 0. The new count is stored only after the
					// shift.
					SparseArray<Magazine.Issue> updatedCache = new SparseArray<Magazine.Issue>(mMagazineCache.mIssueCount);
					mMagazineCache.mIDToIndex.clear();
					for (int i = mMagazineCache.mIssues.size() - 1; i >= 0; i--) {
						int iid = mMagazineCache.mIssues.keyAt(i);
						Magazine.Issue issue = mMagazineCache.mIssues.valueAt(i);
						iid += indexIncrement;
						issue.mOrderIndex = issue.mOrderIndex + indexIncrement;
						updatedCache.put(iid, issue);
						mMagazineCache.mIDToIndex.put(issue.getIssueId(), iid);
					}
					mMagazineCache.mIssues = updatedCache;
					partialIssueDB.execSQL(new StringBuilder("UPDATE partissuelist SET order_index=order_index").
							append(indexIncrement >= 0 ? "+" + indexIncrement : "-" +
									Math.abs(indexIncrement)).append(" WHERE ").append("order_index").
									append(">=0").toString());
					mMagazineCache.mIssueCount = partialResult.mIssueCount;
				}
				final int n = partialResult.mIssues.size();
				// Carries the parsed issues through the loader and back to
				// doMsgProcessFullOrientation.
				final FullDLObject fdlobj = new FullDLObject();
				fdlobj.mOrientationData = new SparseArray<String>(n);
				fdlobj.mPartialResult = partialResult;
				mOrGroupLoader = new GroupOrientationLoader(partialResult, new GroupOrientationLoader.IOnGroupOrientationLoadingListener() {
					
					@Override
					public void onGroupOrientationLoadingComplete(Magazine m, Object userObject) {
						// Posts back to the working thread so that all cache and table writes for
						// the part happen there.
						mWorkingHandler.obtainMessage(MSG_PROCESS_FULLISSUEORIENTATION, userObject).sendToTarget();
					}
				}, fdlobj);
			}
			else
				isOk = false;
		}
		if (!isOk) {
			restartFullLoadDelayed();
		}
	}

	/**
	 * Abandons the current full pass and retries after one second. It cancels the download group,
	 * shuts down the orientation loader and resets the counters. It then tells the full-load
	 * listener, and posts MSG_RESTART_FULLISSUELIST to the main looper, which calls
	 * requestFullIssueListDownload.
	 */
	private void restartFullLoadDelayed() {
		final Message m = mUIHandler.obtainMessage(MSG_RESTART_FULLISSUELIST);
		if (mFullIssueLoadingGroup > 0) {
			mPD.removeGroup(mFullIssueLoadingGroup);
		}
		if (mOrGroupLoader != null) {
			mOrGroupLoader.shutdown();
			mOrGroupLoader = null;
		}				
		mFullIssueLoadingGroup = -1;
		mIsFullLoadInProcess = false;
		mFullIssueListPartsCount = -1;
		// The listener hears completion for a failed pass too, before the retry starts.
		callOnCompleteFullIssueLoadListeners();
		mUIHandler.sendMessageDelayed(m, 1000);
	}
	
	/**
	 * Stores one full-load part. Each issue's order_index drops by one as in the slice path, the
	 * cache and table are updated in one transaction, and the remaining-part count goes down by
	 * one. Example: three ranges start the count at 3, and the third stored part brings it to 0
	 * and fires the listener.
	 */
	private void doMsgProcessFullOrientation(Message m) {
		final SQLiteDatabase partialIssueDB = GalteRoApplication.getInstance().getDatabaseHelper().getPartialIssueListWritableDB();
		final FullDLObject obj = (FullDLObject)m.obj;
		partialIssueDB.beginTransaction();
		for (int i = 0; i < obj.mPartialResult.mIssues.size(); i++) {
			Magazine.Issue issue = obj.mPartialResult.mIssues.valueAt(i);
			issue.mOrderIndex = issue.mOrderIndex - 1;
			mMagazineCache.mIssues.put(issue.mOrderIndex, issue);
			mMagazineCache.mIDToIndex.put(issue.mIssueId, issue.mOrderIndex);
			try {
				issue.storeInTable(partialIssueDB);
			} catch (JSONException e) {				
			}
		}
		partialIssueDB.setTransactionSuccessful();
		partialIssueDB.endTransaction();
		// The > 0 guard keeps a part that arrives after a reset (count -1) from firing the
		// listener.
		if (mFullIssueListPartsCount > 0) {
			mFullIssueListPartsCount--;
			if (mFullIssueListPartsCount == 0) {
				callOnCompleteFullIssueLoadListeners();
			}
		}
	}

	/**
	 * Returns the live cache rather than a copy. It may be null, and the working thread keeps
	 * changing it.
	 */
	public Magazine getMagazine() {
		return mMagazineCache;		
	}
	
	public int getIssueListInitialPortionSize() {
		return mInitialXMLPortionSize;
	}
	
	public int getIssueListOnScrollPortionSize() {
		return mOnScrollXMLPortionSize;
	}
	
	/**
	 * Cancels any pending slice, then trims the range [index, index + limit) down to its part that
	 * isn't already cached, so only the uncached middle is fetched.
	 */
	public void requestPartialIssueList(int index, int limit, String textPattern, IOnIssueListPartLoadListener issuePartLoadListener) {		
		int aIndex = index;
		int aLimit = limit;
		final DLObject userObject = new DLObject(index, limit, textPattern, issuePartLoadListener);
		// Only one slice is pending at a time; callbacks for the previous request are dropped
		// without being called.
		shutdown(false);
		if (mMagazineCache != null) {
			int i;
			// The forward scan skips cached issues at the head, shrinking the limit, until the
			// first gap sets the aligned index. Example: index 10, limit 10, with 10 to 12 and 18
			// to 19 cached, gives aIndex 13 and limit 7 after three steps.
			for (i = index; i < index + limit; i++) {
				if (mMagazineCache.getIssue(i) == null) {
					aIndex = i;
					break;
				}
				aLimit--;				
			}
			// Every position is cached, so this reports at once on the calling thread, with no
			// download.
			if (aLimit == 0) {
				if (issuePartLoadListener != null) {
					issuePartLoadListener.onXMLIssueListLoad(false, index, limit);
				}
				return;
			}
			// The backward scan trims cached issues at the tail and stops before aIndex.
			// Continuing the example, 19 and 18 are cached and 17 isn't, so the request becomes
			// index 13, limit 5.
			for (i = index + limit - 1; i > aIndex; i--) {
				if (mMagazineCache.getIssue(i) == null) {
					break;
				}				
				aLimit--;				
			}
		}
		// Without a cache, the range is sent unchanged.
		userObject.mAlignedIndex = aIndex;
		userObject.mAlignedLimit = aLimit;
		initPartialDownload(userObject);
	}
	
	/**
	 * Starts a pass on a new thread on every call. isFullIssueLoaderInProcess reports true from
	 * here until a restart resets the flag.
	 */
	public void requestFullIssueListDownload() {
		mIsFullLoadInProcess = true;
		mFullIssueListLoadThread = new FullIssueListLoadThread();
		mFullIssueListLoadThread.start();
	}
	
	/**
	 * Finds the order_index ranges missing from the table and requests each one as an archive URL,
	 * all in a single download group.
	 */
	private class FullIssueListLoadThread extends Thread {
		@Override
		public void run() {
			Log.d(TAG, "Full issue list loader task started");
			final GalteRoApplication app = GalteRoApplication.getInstance();
			final Resources r = app.getResources();
			final SQLiteDatabase db = app.getDatabaseHelper().getPartialIssueListDB();
			// Reads only issue rows; the header row at -1 is excluded. Ascending order lets every
			// gap be found in one pass.
			final Cursor pcr = db.query("partissuelist", new String[]{"order_index"}, "order_index>=0", null, null, null, "order_index");
			final ArrayList<int[]> intervals = new ArrayList<int[]>();
			pcr.moveToFirst();
			// With no stored issue rows, no range is built and nothing is requested.
			if (pcr.getCount() > 0) {
				// Holds the last index seen. It starts at -1 so that a missing index 0 counts as a
				// gap.
				int intervalStart = -1;
				int[] interval;
				do {
					int orderIndex = pcr.getInt(0);
					// There is a gap when the next stored index isn't the previous one plus one.
					// Example: rows 0, 1, 2, 5, 6 yield the range 3 to 4 when row 5 is reached.
					if (orderIndex - 1 > intervalStart) {
						int intervalEnd = orderIndex - 1;
						interval = new int[]{intervalStart + 1, intervalEnd};
						intervals.add(interval);
						Log.d(TAG, "Added interval (" + interval[0] + "," + (interval[1] - interval[0] + 1) + ")");
					}
					intervalStart = orderIndex;
				} while (pcr.moveToNext());
				// Adds the tail range up to issueCount - 1. With 10 issues and 6 as the last row,
				// that is 7 to 9.
				if (mMagazineCache.mIssueCount > intervalStart + 1) {
					interval = new int[] {intervalStart + 1, mMagazineCache.mIssueCount - 1};
					intervals.add(interval);
				}
			}
			pcr.close();
			if (intervals.size() > 0) {
				ArrayList<String> urls = new ArrayList<String>(intervals.size());
				StringBuilder urlBuilder= new StringBuilder();
				// One part per range; doMsgProcessFullOrientation counts these down to zero.
				mFullIssueListPartsCount = intervals.size(); 
				for (int i = 0; i < intervals.size(); i++) {
					int[] interval = intervals.get(i);
					urlBuilder.setLength(0);
					// Same query layout as initPartialDownload: limit is the range length (end -
					// start + 1) and index is its start, so range 7 to 9 gives limit 3, index 7.
					urlBuilder.append(r.getString(R.string.ARCHIVE_URL))
						.append('=')
						.append(magazineId)
						.append("&limit=")
						.append((interval[1] - interval[0] + 1))
						.append("&index=")
						.append(interval[0]);
					// The sub_info parameter follows the app's in-app purchase flag, or a test
					// resource switch when that flag is off.
					if (app.isAmazonIAPEnabled()) {					
						urlBuilder.append("&sub_info=amazon");
				    } else {
						if (r.getInteger(R.integer.useTestSubInfoParameterInArchiveRequest) != 0) {
				    		urlBuilder.append("&sub_info=itunes");
						}
				    }
					Log.d(TAG, "Added url " + urlBuilder.toString());
					urls.add(urlBuilder.toString());
				}
				// If shutdown(true) interrupts the thread during the scan, the group isn't
				// started. The null user object works because the full-load callbacks never read
				// it.
				if (!this.isInterrupted())
					mFullIssueLoadingGroup = mPD.downloadGroupToMemory(urls, null);
			}
			
		}
	}
	
	public boolean isFullIssueLoaderInProcess() {
		return mIsFullLoadInProcess;
	}
	
	public void setFullIssueListLoadCallback(IOnFullIssueLoadListener cbk) {
		mFullIssueLoadListener = cbk;
	}
	
	private void callOnCompleteFullIssueLoadListeners() {
		if (mFullIssueLoadListener != null) {
			mFullIssueLoadListener.onFullIssueLoadCompleted();
		}
	}
	
	/**
	 * Builds the archive query for the aligned range and starts it as a single download. The
	 * returned group id is how the completion and error callbacks recognise it. Used for new
	 * requests and for resends after realignment.
	 */
	private void initPartialDownload(DLObject userObject) {
		final StringBuilder urlBuilder = new StringBuilder(GalteRoApplication.getInstance().getResources().getString(R.string.ARCHIVE_URL));
		urlBuilder.append('=')
			.append(magazineId)
			.append("&limit=")
			.append(userObject.mAlignedLimit)
			.append("&index=")
			.append(userObject.mAlignedIndex);
		// A non-empty search pattern adds a search_string parameter.
		if (userObject.mSearchPattern != null &&
				!userObject.mSearchPattern.equals("")) {
			urlBuilder.append("&search_string=").
			append(userObject.mSearchPattern);
		}		
	    if (GalteRoApplication.getInstance().isAmazonIAPEnabled()) {
			
			urlBuilder.append("&sub_info=amazon");
	    } else {
			if (GalteRoApplication.getInstance().getResources().getInteger(R.integer.useTestSubInfoParameterInArchiveRequest) != 0) {
	    		urlBuilder.append("&sub_info=itunes");
			}
	    }		
		mIssueListDLGroup = mPD.downloadToMemory(urlBuilder.toString(), userObject);
	}
	
	/**
	 * shutdown(false) cancels only slice work: its two download groups and its queued messages.
	 * shutdown(true) also stops the full pass and its thread, quits the working thread and
	 * unregisters from the downloader, after which this instance handles no more responses.
	 */
	public void shutdown(boolean stopLoader) {
		try {
			if (mIssueListDLGroup > 0) {
				mPD.removeGroup(mIssueListDLGroup);
				mIssueListDLGroup = -1;
			}
			if (mOrDLGroup > 0) {
				mPD.removeGroup(mOrDLGroup);
				mOrDLGroup = -1;
			}
		} catch (Throwable e) {}
		mWorkingHandler.removeMessages(MSG_PROCESS_RESPONSE);
		mWorkingHandler.removeMessages(MSG_PROCESS_ORIENTATIONS);
		mUIHandler.removeMessages(MSG_FAIL_CALLBACK);
		mUIHandler.removeMessages(MSG_SUCCESS_CALLBACK);
		if (stopLoader) {
			mUIHandler.removeMessages(MSG_RESTART_FULLISSUELIST);
			mWorkingHandler.removeMessages(MSG_PROCESS_FULLISSUEORIENTATION);
			mWorkingHandler.removeMessages(MSG_PROCESS_FULLISSUEPART);
			try {
				if (mFullIssueLoadingGroup > 0) {
					mPD.removeGroup(mFullIssueLoadingGroup);
					mFullIssueLoadingGroup = -1;
				}
			} catch (Throwable e) {}
			if (mFullIssueListLoadThread != null) {
				mFullIssueListLoadThread.interrupt();
				mFullIssueListLoadThread = null;
			}
			// Once the looper quits, messages still queued on it are dropped and later posts to
			// mWorkingHandler are not delivered.
			mWorkingThread.interrupt();
			mWorkingThread.quit();
			mPD.removeMemoryDownloadListener(this);
		}
	}
	
	/**
	 * Called by ParallelDownloader when a URL fails. The outer test limits handling to the three
	 * groups this object is waiting on.
	 */
	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if ((mIssueListDLGroup != -1 && mIssueListDLGroup == dmi.groupId) ||
				(mOrDLGroup != -1 && mOrDLGroup == dmi.groupId) ||
				(mFullIssueLoadingGroup != -1 && mFullIssueLoadingGroup == dmi.groupId)) {
			if (mIssueListDLGroup == dmi.groupId) {
				DLObject userObj = (DLObject)dmi.user;
				mIssueListDLGroup = -1;
				if (userObj.mCallback != null) {
					// Nothing before the requested range was cached, so the whole request failed.
					// The callback is cleared so that nothing else reaches it for this request.
					if (userObj.mAlignedIndex <= userObj.mOriginalIndex) {
						userObj.mCallback.onXMLIssueListFail("IssueListPartialDownloader: onDownloadToMemoryErrorListener");
						userObj.mCallback = null;
					}
					else {
						// the head of the requested range is already cached, report that part
						userObj.mCallback.onXMLIssueListLoad(false, userObj.mOriginalIndex,
								userObj.mAlignedIndex - userObj.mOriginalIndex);
					}
				}
			}
			else
			if (mOrDLGroup == dmi.groupId) {
				// A failed orientation download counts as an empty orientations document, so the
				// slice still completes once every issue has an entry.
				DLObject userObj = (DLObject)dmi.user;
				userObj.mOrientationData.put(userObj.mOrientationURLToIndex.get(dmi.url).intValue(),
						new String("<orientations/>"));
				if (userObj.mOrientationData.size() == userObj.mPartialIssueList.mIssues.size()) {
					mOrDLGroup = -1;
					mWorkingHandler.obtainMessage(MSG_PROCESS_ORIENTATIONS, userObj).sendToTarget();
				}
			}
			else
			if (mFullIssueLoadingGroup == dmi.groupId) {
				// A single failed range abandons the whole pass and schedules a retry.
				Log.d(TAG, "Url " + dmi.url + " failed to load, restarting task");
				mFullIssueLoadingGroup = -1;
				restartFullLoadDelayed();
			}
		}
	}
	
	/**
	 * Routes each finished download to the step it belongs to. Parsing and database work are
	 * handed to the working thread.
	 */
	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if ((mIssueListDLGroup != -1 && mIssueListDLGroup == dmi.groupId) ||
				(mOrDLGroup != -1 && mOrDLGroup == dmi.groupId) ||
				(mFullIssueLoadingGroup != -1 && mFullIssueLoadingGroup == dmi.groupId)) {
			if (mIssueListDLGroup == dmi.groupId) {
				DLObject userObj = (DLObject)dmi.user;
				mIssueListDLGroup = -1;
				// An empty body fails the slice at once, on the callback's own thread rather than
				// through mUIHandler.
				if (dmi.data == null || dmi.data.length == 0) {
					if (userObj.mCallback != null)
						userObj.mCallback.onXMLIssueListFail("IssueListPartialDownloader: onDownloadToMemoryCompletionListener");
					return;
				}
				// The bytes are decoded with the platform default charset.
				userObj.mXMLString = new String(dmi.data);
				Message m = mWorkingHandler.obtainMessage();
				m.obj = userObj;
				m.what = MSG_PROCESS_RESPONSE;
				m.sendToTarget();
			}
			else
			if (mOrDLGroup == dmi.groupId) {
				DLObject userObj = (DLObject)dmi.user;
				// The entry is keyed back to its issue through the URL map built in
				// doMsgProcessResponse.
				if (dmi.data != null && dmi.data.length != 0) {
					userObj.mOrientationData.put(userObj.mOrientationURLToIndex.get(dmi.url).intValue(),
							new String(dmi.data));
				}
				else {
					userObj.mOrientationData.put(userObj.mOrientationURLToIndex.get(dmi.url).intValue(),
							new String("<orientations/>"));
				}
				// The last issue to get an entry triggers processing. The group id is cleared
				// first, so later callbacks for that group are ignored.
				if (userObj.mOrientationData.size() == userObj.mPartialIssueList.mIssues.size()) {
					mOrDLGroup = -1;
					mWorkingHandler.obtainMessage(MSG_PROCESS_ORIENTATIONS, userObj).sendToTarget();
				}
			}
			else
			if (mFullIssueLoadingGroup == dmi.groupId) {
				// An empty part is handled like a failed download.
				if (dmi.data == null || dmi.data.length == 0) {
					Log.d(TAG, "Full issue part url " + dmi.url + " failed, restarting task");
					mFullIssueLoadingGroup = -1;
					restartFullLoadDelayed();
					return;
				}
				Log.d(TAG, "Full issue part url " + dmi.url + " loaded");
				mWorkingHandler.obtainMessage(MSG_PROCESS_FULLISSUEPART, new String(dmi.data)).sendToTarget();
			}
		}
	}
	
	/**
	 * Per-part state passed through GroupOrientationLoader as its user object.
	 */
	private class FullDLObject {
		Magazine mPartialResult;
		SparseArray<String> mOrientationData;
		private HashMap<String, Integer> mOrientationUrlToIssueId;
	}
	
	/**
	 * State for one slice request, created per call and passed as the download user object. The
	 * original index and limit are what the caller asked for and gets back. The aligned pair is
	 * what is actually requested. Both pairs move when the list is realigned.
	 */
	private class DLObject {
		public int mAlignedIndex;
		public int mAlignedLimit;
		public IOnIssueListPartLoadListener mCallback;
		public int mOriginalIndex;
		public int mOriginalLimit;
		public boolean mIsAlignmentRequired;
		public String mSearchPattern;
		public String mXMLString;
		public Magazine mPartialIssueList;
		public SparseArray<String> mOrientationData;
		public HashMap<String, Integer> mOrientationURLToIndex;
		/**
		 * Only the original range and callback are set here; requestPartialIssueList fills in the
		 * aligned range.
		 */
		public DLObject(int index, int limit, String textPattern, IOnIssueListPartLoadListener callback) {
			mOriginalIndex = index;
			mOriginalLimit = limit;
			mCallback = callback;
			mIsAlignmentRequired = false;
		}
	}
	
	/**
	 * Archive header plus cached issues. mIssues maps a zero-based position to an Issue,
	 * mIDToIndex maps an issue id to that position, and mIssueCount holds the server total, or -1
	 * when it isn't known. In the table, the header is the row whose issueid and order_index are
	 * -1, stored as JSON; each issue is a row holding its position.
	 */
	public static class Magazine {
		private boolean mIsRightToLeft;
		private boolean mReportGeo;
		private SparseArray<Issue> mIssues;
		
		private int mPrinterId;
		private int mPublisherId;
		private SparseIntArray mIDToIndex;
		private String mNewsIconURL;
		private String mNewsURL;
		private String mNewsHeader;
		private String mPublicationName;
		/**
		 * Server's total issue count; -1 means not known yet.
		 */
		private int mIssueCount;
		private String mIPhoneURL;
		private String mIPadURL;
		private String mIPhoneAppleIdentifier;
		private String mIPadAppleIdentifier;
		private String mSkyscraperBannerURL;
		private String mSkyscraperFunction;
		private String mSkyscraperUrl;
		private String mSkyscraperBannerURL2;
		private String mSkyscraperFunction2;
		private String mSkyscraperUrl2;
		
		// local members
		private String mSearchString;
		/**
		 * Used only while a search is active. It maps match numbers 0..k-1 to the matching issues'
		 * keys in mIssues.
		 */
		private SparseIntArray mDirectTransTable = new SparseIntArray();
		
		/**
		 * Deletes every row of partissuelist, since the where clause "1" is true for all rows, and
		 * logs the number of rows removed.
		 */
		public static final void eraseDB() {
			// drop previous database contents
			final SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getPartialIssueListWritableDB();			
			Log.d(TAG, "Issue list DB row deleted: " + db.delete("partissuelist", "1", null));
		}
		
		/**
		 * With readTable false, the result is an empty cache with count -1; the table is still
		 * queried and the cursor closed. With true, the first row in order_index order must be the
		 * header row, with issueid -1, or nothing is loaded.
		 */
		protected Magazine(boolean readTable) throws JSONException {
			final SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getPartialIssueListDB();
			Cursor cr = db.query("partissuelist",
					new String[] {
						"issueid",
						"order_index",
						"deleted",
						"active",
						"issuedata",
						},
					null, null, null, null, "order_index");
			long t1 = SystemClock.elapsedRealtime();
			mIssues = new SparseArray<Issue>();
			mIDToIndex = new SparseIntArray();
			mIssueCount = -1;
			if (readTable) {
				cr.moveToFirst();
				if (cr.getCount() != 0) {
					if (cr.getInt(0) == -1) {
						String jsonString = cr.getString(4);
						JSONObject obj = new JSONObject(jsonString);
						if (obj.has("mIssueCount")) {
							mIssueCount = obj.getInt("mIssueCount");
						}
						// These four header fields are read without a has() check, so a header row
						// lacking one throws JSONException, which makes the outer constructor
						// erase the table. storeInTable always writes all four.
						mIsRightToLeft = obj.getBoolean("mIsRightToLeft");
						mReportGeo = obj.getBoolean("mReportGeo");
						mPrinterId = obj.getInt("mPrinterId");
						mPublisherId = obj.getInt("mPublisherId");
						if (obj.has("mNewsIconURL")) {
							mNewsIconURL = obj.getString("mNewsIconURL");
						}
						if (obj.has("mNewsURL")) {
							mNewsURL = obj.getString("mNewsURL");
						}
						if (obj.has("mNewsHeader")) {
							mNewsHeader = obj.getString("mNewsHeader");
						}
						if (obj.has("mPublicationName")) {
							mPublicationName = obj.getString("mPublicationName");
						}
						if (obj.has("mIPhoneURL")) {
							mIPhoneURL = obj.getString("mIPhoneURL");
						}
						if (obj.has("mIPadURL")) {
							mIPadURL = obj.getString("mIPadURL");
						}
						if (obj.has("mIPhoneAppleIdentifier")) {
							mIPhoneAppleIdentifier = obj.getString("mIPhoneAppleIdentifier");
						}
						if (obj.has("mIPadAppleIdentifier")) {
							mIPadAppleIdentifier = obj.getString("mIPadAppleIdentifier");
						}
						if (obj.has("mSkyscraperBannerURL")) {
							mSkyscraperBannerURL = obj.getString("mSkyscraperBannerURL");
						}
						if (obj.has("mSkyscraperFunction")) {
							mSkyscraperFunction = obj.getString("mSkyscraperFunction");
						}
						if (obj.has("mSkyscraperUrl")) {
							mSkyscraperUrl = obj.getString("mSkyscraperUrl");
						}
						if (obj.has("mSkyscraperBannerURL2")) {
							mSkyscraperBannerURL2 = obj.getString("mSkyscraperBannerURL2");
						}
						if (obj.has("mSkyscraperFunction2")) {
							mSkyscraperFunction2 = obj.getString("mSkyscraperFunction2");
						}
						if (obj.has("mSkyscraperUrl2")) {
							mSkyscraperUrl2 = obj.getString("mSkyscraperUrl2");
						}
						cr.moveToNext();
						if (!cr.isAfterLast()) {
							do {
								// Issue rows follow in order_index order, and each is indexed both
								// by position and by id.
								Issue nextIssue = new Issue(cr);
								mIssues.put(nextIssue.getOrderIndex(), nextIssue);
								mIDToIndex.put(nextIssue.getIssueId(), nextIssue.getOrderIndex());
							} while (cr.moveToNext());
						}
						long dt = SystemClock.elapsedRealtime() - t1;
						Log.d("Magazine", "Database read time " + dt + " ms");
					}			
				}
			}
			cr.close();
		}								
		
		public boolean isRightToLeft() {
			return mIsRightToLeft;
		}
		
		public boolean isReportGeo() {
			return mReportGeo;
		}								
		
		public String getNewsIconURL() {
			return mNewsIconURL;
		}		
		
		public String getNewsURL() {
			return mNewsURL;
		}		
		
		public String getNewsHeader() {
			return mNewsHeader;
		}		
		
		public String getPublicationName() {
			return mPublicationName;
		}
		
		public String getIPhoneURL() {
			return mIPhoneURL;
		}

		public String getIPadURL() {
			return mIPadURL;			
		}
		
		public String getIPhoneAppleIdentifier() {
			return mIPhoneAppleIdentifier;			
		}
		
		public String getIPadAppleIdentifier() {
			return mIPadAppleIdentifier;			
		}
		
		public String getSkyscraperBannerURL() {
			return mSkyscraperBannerURL;
		}
		
		public String getSkyscraperFunction() {
			return mSkyscraperFunction;
		}
		
		public String getSkyscraperUrl() {
			return mSkyscraperUrl;
		}
		
		public String getSkyscraperBannerURL2() {
			return mSkyscraperBannerURL2;
		}
		
		public String getSkyscraperFunction2() {
			return mSkyscraperFunction2;
		}
		
		public String getSkyscraperUrl2() {
			return mSkyscraperUrl2;
		}
		
		public int getPrinterId() {
			return mPrinterId;			
		}
		
		public int getPublisherId() {
			return mPublisherId;			
		}		
		
		/**
		 * Switches getIssue, getNumCachedIssues and getIssueCount to search mode, over cached
		 * issues only. Words split on whitespace are quoted and joined by .+, then matched
		 * case-insensitively anywhere in the issue name. For example, "war peace" finds war, at
		 * least one character, then peace. Null or blank text leaves search mode.
		 */
		public void setSearchString(String text) {
			mDirectTransTable.clear();
			if (text != null &&
					!text.trim().equals("")) {
				String[] searchParts = text.split("\\s+");
				final StringBuilder regexPatternBuilder = new StringBuilder();
				mSearchString = text;
				int i;
				for (i = 0; i < searchParts.length; i++) {
					regexPatternBuilder.append(Pattern.quote(searchParts[i]));
					if (i < searchParts.length - 1)
						regexPatternBuilder.append(".+");
				}
				final Pattern regexPattern = Pattern.compile(regexPatternBuilder.toString(), Pattern.CASE_INSENSITIVE);
				for (i = 0; i < mIssues.size(); i++) {
					String issueName = mIssues.valueAt(i).getIssueName();
					Matcher nameMatcher = regexPattern.matcher(issueName);
					if (nameMatcher.find()) {
						// append keeps the keys ascending because k grows by one per match, and
						// matches are numbered in cache order.
						int k = mDirectTransTable.size();
						mDirectTransTable.append(k, mIssues.keyAt(i));
					}
				}
			}
			else {
				mSearchString = null;
			}
		}
		
		/**
		 * In search mode this is the number of matches; otherwise it is the number of cached
		 * issues, or 0 when there is no map.
		 */
		public int getNumCachedIssues() {
			return mSearchString == null ? mIssues == null ? 0 : mIssues.size() : mDirectTransTable.size();
		}
		
		public int getRawIssuesSize() {
			return mIssues.size();
		}
		
		/**
		 * ndx is an offset into the SparseArray, from 0 to getRawIssuesSize() - 1, not a cache
		 * key.
		 */
		public Issue getIssueAtRawIndex(int ndx) {
			return mIssues.valueAt(ndx);
		}
		
		/**
		 * In search mode the match count replaces the server total, since every match comes from
		 * the cache.
		 */
		public int getIssueCount() {
			return mSearchString == null ? mIssueCount : mDirectTransTable.size(); 
		}
		
		/**
		 * In search mode, index is a match number, translated to a cache key through
		 * mDirectTransTable.
		 */
		public Issue getIssue(int index) {
			Issue issue;
			if (mSearchString == null) {
				issue = mIssues.get(index);
			}
			else {
				int ri = mDirectTransTable.get(index);
				issue = mIssues.get(ri);
			}				
			return issue;
		}
		
		/**
		 * Tries the id directly, then resolves it as a landscape id to its portrait issue's id.
		 * Returns null when neither id is in the map.
		 */
		public Issue getIssueByID(int issueId) {
			int k = mIDToIndex.indexOfKey(issueId);
			if (k < 0) k = mIDToIndex.indexOfKey(getPortraitIdBy(issueId));
			return k < 0 ? null : mIssues.get(mIDToIndex.valueAt(k));
		}
		
		/**
		 * Linear scan over the cache in key order; the first match wins. It returns the id itself
		 * when an issue has it as its main id, or the main id of a dual-orientation issue whose
		 * landscape id matches; otherwise -1.
		 */
		public int getPortraitIdBy(int portraitOrLandscapeIssueId) {
			int ret = -1;
			if (mIssues.size() > 0) {				
				for (int i = 0; i < mIssues.size(); i++) {
					final Issue issue = mIssues.valueAt(i);
					if (issue.getIssueId() == portraitOrLandscapeIssueId) {
						ret = portraitOrLandscapeIssueId;
						break;
					}
					else
					if (issue.hasDualOrientation() && issue.getLandscapeIssueId() == portraitOrLandscapeIssueId) {
						ret = issue.getIssueId();
						break;
					}
				}				    
			}
			return ret;
		}
		
		/**
		 * Writes the header as the row with issueid and order_index -1. Its JSON holds the flags,
		 * ids, count and every non-empty string. db.replace removes any row that conflicts with it
		 * under the table's unique constraints. When storeIssues is true and issues exist, every
		 * issue row is also written in one transaction.
		 */
		protected void storeInTable(boolean storeIssues) {
			final SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getPartialIssueListWritableDB();
			ContentValues cv = new ContentValues();  
			cv.put("issueid", -1);
			cv.put("order_index", -1);
			cv.put("deleted", 0);
			cv.put("active", 1);	      	
			JSONObject obj = new JSONObject();
			try {
				obj.put("mIsRightToLeft", mIsRightToLeft);
				obj.put("mReportGeo", mReportGeo);
				obj.put("mPrinterId", mPrinterId);
				obj.put("mPublisherId", mPublisherId);
				obj.put("mIssueCount", mIssueCount);
				if (mNewsIconURL != null &&
					!mNewsIconURL.equals(""))
				obj.put("mNewsIconURL", mNewsIconURL);
				if (mNewsURL != null &&
					!mNewsURL.equals(""))
				obj.put("mNewsURL", mNewsURL);
				if (mNewsHeader != null &&
					!mNewsHeader.equals(""))
				obj.put("mNewsHeader", mNewsHeader);
				if (mPublicationName != null &&
					!mPublicationName.equals(""))
				obj.put("mPublicationName", mPublicationName);
				if (mIPhoneURL != null &&
					!mIPhoneURL.equals(""))
				obj.put("mIPhoneURL", mIPhoneURL);
				if (mIPadURL != null &&
					!mIPadURL.equals(""))
				obj.put("mIPadURL", mIPadURL);
				if (mIPhoneAppleIdentifier != null &&
					!mIPhoneAppleIdentifier.equals(""))
				obj.put("mIPhoneAppleIdentifier", mIPhoneAppleIdentifier);
				if (mIPadAppleIdentifier != null &&
					!mIPadAppleIdentifier.equals(""))
				obj.put("mIPadAppleIdentifier", mIPadAppleIdentifier);
				if (mSkyscraperBannerURL != null &&
					!mSkyscraperBannerURL.equals(""))
				obj.put("mSkyscraperBannerURL", mSkyscraperBannerURL);
				if (mSkyscraperFunction != null &&
					!mSkyscraperFunction.equals(""))
				obj.put("mSkyscraperFunction", mSkyscraperFunction);
				if (mSkyscraperUrl != null &&
					!mSkyscraperUrl.equals(""))
				obj.put("mSkyscraperUrl", mSkyscraperUrl);
				if (mSkyscraperBannerURL2 != null &&
					!mSkyscraperBannerURL2.equals(""))
				obj.put("mSkyscraperBannerURL2", mSkyscraperBannerURL2);
				if (mSkyscraperFunction2 != null &&
					!mSkyscraperFunction2.equals(""))
				obj.put("mSkyscraperFunction2", mSkyscraperFunction2);
				if (mSkyscraperUrl2 != null &&
					!mSkyscraperUrl2.equals(""))
				obj.put("mSkyscraperUrl2", mSkyscraperUrl2);
			}
			catch (JSONException e) {				
			}
			final String ret = obj.toString();
	    	cv.put("issuedata", ret);
			db.replace("partissuelist", null, cv);
			if (mIssues.size() > 0 && storeIssues) {
				db.beginTransaction();
				for (int i = 0; i < mIssues.size(); i++) {
					Issue nextIssue = mIssues.valueAt(i);
					try {
						nextIssue.storeInTable(db);
					} catch (JSONException e) {					
					}
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			}			
		}
		
		/**
		 * Copies every header field, including the issue count, from a freshly parsed archive,
		 * then rewrites only the header row. Cached issues are left alone; storeInTable gets its
		 * own writable database.
		 */
		protected void updateArchiveHeader(Magazine src, SQLiteDatabase pidb) {
			mIsRightToLeft = src.mIsRightToLeft;
			mReportGeo = src.mReportGeo;
			mNewsIconURL = src.mNewsIconURL;
			mNewsURL = src.mNewsURL;
			mNewsHeader = src.mNewsHeader;
			mPublicationName = src.mPublicationName;
			mIPhoneURL = src.mIPhoneURL;
			mIPadURL =  src.mIPadURL;
			mIPhoneAppleIdentifier = src.mIPhoneAppleIdentifier;
			mIPadAppleIdentifier = src.mIPadAppleIdentifier;
			mSkyscraperBannerURL = src.mSkyscraperBannerURL;
			mSkyscraperFunction = src.mSkyscraperFunction;
			mSkyscraperUrl = src.mSkyscraperUrl;
			mSkyscraperBannerURL2 = src.mSkyscraperBannerURL2;
			mSkyscraperFunction2 = src.mSkyscraperFunction2;
			mSkyscraperUrl2 = src.mSkyscraperUrl2;
			mPrinterId = src.mPrinterId;
			mPublisherId = src.mPublisherId;
			mIssueCount = src.mIssueCount;
			storeInTable(false);
		}		
		
		/**
		 * One archive issue. Integer.MIN_VALUE marks integer fields that were never set.
		 * mLandscapeIssueId equals mIssueId unless the issue is dual-orientation with its own
		 * landscape id.
		 */
		public static class Issue {
			private int mOrderIndex;
			private int mDeleted;
			private int mActive;
			
			private String mIssueName;
			private String mImgURL;
			private String mURL;
			private String mPublicationURL;
			private String mEmail;
			private int mIssueId;
			private String mImgURL960;
			private String mImgUrl320;
			private String mPDFURL;
			private boolean mIsRightToLeft;
			private int mPreviewPages;
			private String mDescription;
			private String mIssueCode;
			private String mPrice;
			private boolean mIsDualOrientation;
			private int mLandscapeIssueId;
			
			public Issue() {
				super();
				mIsDualOrientation = false;
				mIsRightToLeft = false;
				mOrderIndex = Integer.MIN_VALUE;				
				mIssueId = Integer.MIN_VALUE;				
				mLandscapeIssueId = Integer.MIN_VALUE;				
				mPreviewPages = Integer.MIN_VALUE;
			}						

			/**
			 * True only while the id, landscape id, order index and preview pages all still hold
			 * the MIN_VALUE sentinel, such as an issue restored from an empty JSON row.
			 */
			public boolean isEmpty() {
				return (mLandscapeIssueId == mIssueId) && (mIssueId == Integer.MIN_VALUE) && 
							(mOrderIndex == Integer.MIN_VALUE) && (mPreviewPages == Integer.MIN_VALUE);
			}
			
			/**
			 * Expects the column order of the Magazine constructor's query: issueid, order_index,
			 * deleted, active, issuedata. An empty JSON object leaves the issue empty.
			 * mIsRightToLeft and mPreviewPages are required, and a missing one throws
			 * JSONException.
			 */
			protected Issue(Cursor cr) throws JSONException {			
				this();
				final String jsonString = cr.getString(4);
				final JSONObject obj = new JSONObject(jsonString);
				if (obj.length() != 0) {
					mIssueId = cr.getInt(0);
					mOrderIndex = cr.getInt(1);
					mDeleted = cr.getInt(2);
					mActive = cr.getInt(3);
					mIsRightToLeft = obj.getBoolean("mIsRightToLeft");
					if (obj.has("mIsDualOrientation")) {
						mIsDualOrientation = obj.getBoolean("mIsDualOrientation");
					}
					else {
						mIsDualOrientation = false;
					}
					// The landscape id falls back to the issue id when the issue isn't
					// dual-orientation or no landscape id was stored.
					if (mIsDualOrientation) {
						if (obj.has("mLandscapeIssueId")) {
							mLandscapeIssueId = obj.getInt("mLandscapeIssueId");
						}
						else {
							mLandscapeIssueId = mIssueId;
						}
					}
					else {
						mLandscapeIssueId = mIssueId;
					}
					mPreviewPages = obj.getInt("mPreviewPages");
					if (obj.has("mIssueName")) {
						mIssueName = obj.getString("mIssueName");
					}
					if (obj.has("mImgURL")) {
						mImgURL = obj.getString("mImgURL");
					}
					if (obj.has("mImgUrl320")) {
						mImgUrl320 = obj.getString("mImgUrl320");
					}
					if (obj.has("mImgURL960")) {
						mImgURL960 = obj.getString("mImgURL960");
					}
					if (obj.has("mPDFURL")) {
						mPDFURL = obj.getString("mPDFURL");
					}
					if (obj.has("mURL")) {
						mURL = obj.getString("mURL");
					}
					if (obj.has("mPublicationURL")) {
						mPublicationURL = obj.getString("mPublicationURL");
					}
					if (obj.has("mEmail")) {
						mEmail = obj.getString("mEmail");
					}
					if (obj.has("mDescription")) {
						mDescription = obj.getString("mDescription");
					}
					if (obj.has("mIssueCode")) {
						mIssueCode = obj.getString("mIssueCode");
					}
					if (obj.has("mPrice")) {
						mPrice = obj.getString("mPrice");
					}
				}
			}
			
			public boolean hasDualOrientation() {
				return mIsDualOrientation;
			}
			
			/**
			 * For a single-orientation issue this returns its own id, whatever mLandscapeIssueId
			 * holds.
			 */
			public int getLandscapeIssueId() {
				return mIsDualOrientation ? mLandscapeIssueId : mIssueId;
			}
			
			public void setDualOrientation(boolean isDual) {
				mIsDualOrientation = isDual;
			}
			
			public void setLandscapeIssueId(int lid) {
				mLandscapeIssueId = lid;
			}
			
			public boolean isRightToLeft() {
				return mIsRightToLeft;
			}
			
			public int getIssueId() {
				return mIssueId;				
			}
			
			public void setIssueId(int newId) {
				mIssueId = newId;
			}
			
			public int getOrderIndex() {
				return mOrderIndex;
			}
			
			public int getDeletedFlag() {
				return mDeleted;
			}
			
			public int getActiveFlag() {
				return mActive;
			}
			
			public int getPreviewNumPages() {
				return mPreviewPages;
			}
			
			public String getIssueName() {
				return mIssueName;
			}
			
			public String getImgURL() {
				return mImgURL;				
			}
			
			public String getImgURL320() {
				return mImgUrl320;				
			}
			
			public String getImgURL960() {
				return mImgURL960;				
			}
			
			public String getPDFURL() {
				return mPDFURL;				
			}
			
			public String getURL() {
				return mURL;				
			}
			
			public String getPublicationURL() {
				return mPublicationURL;				
			}
			
			public String getEmail() {
				return mEmail;				
			}			
			
			public String getDescription() {				
				return mDescription;
			}
			
			public String getIssueCode() {
				return mIssueCode;
			}
			
			public String getPrice() {
				return mPrice;
			}
			
			/**
			 * Writes the issue as one row: the key columns plus a JSON blob. Empty strings, and
			 * the landscape id of a single-orientation issue, are left out, matching what the
			 * cursor constructor restores. Callers catch its JSONException and skip the row.
			 */
			protected void storeInTable(SQLiteDatabase db) throws JSONException {
				ContentValues cv = new ContentValues();  
				final JSONObject obj = new JSONObject();
				cv.put("issueid", mIssueId);
		    	cv.put("order_index", mOrderIndex);
		    	cv.put("deleted", mDeleted);
		    	cv.put("active", mActive);
		      	obj.put("mIsRightToLeft", mIsRightToLeft);
		      	obj.put("mIsDualOrientation", mIsDualOrientation);
		      	if (mIsDualOrientation)
		      		obj.put("mLandscapeIssueId", mLandscapeIssueId);
		      	obj.put("mPreviewPages", mPreviewPages);
				if (mIssueName != null &&
					!mIssueName.equals(""))
						obj.put("mIssueName", mIssueName);
				if (mImgURL != null &&
					!mImgURL.equals(""))
						obj.put("mImgURL", mImgURL);
				if (mImgUrl320 != null &&
					!mImgUrl320.equals(""))
						obj.put("mImgUrl320", mImgUrl320);
				if (mImgURL960 != null &&
					!mImgURL960.equals(""))
						obj.put("mImgURL960", mImgURL960);
				if (mPDFURL != null &&
					!mPDFURL.equals(""))
						obj.put("mPDFURL", mPDFURL);
				if (mURL != null &&
					!mURL.equals(""))
						obj.put("mURL", mURL);
				if (mPublicationURL != null &&
					!mPublicationURL.equals(""))
						obj.put("mPublicationURL", mPublicationURL);
				if (mEmail != null &&
					!mEmail.equals(""))
						obj.put("mEmail", mEmail);
				if (mDescription != null &&
					!mDescription.equals(""))
						obj.put("mDescription", mDescription);
				if (mIssueCode != null &&
					!mIssueCode.equals(""))
						obj.put("mIssueCode", mIssueCode);
				if (mPrice != null &&
					!mPrice.equals(""))
						obj.put("mPrice", mPrice);
				String retString = obj.toString();
		    	cv.put("issuedata", retString);
				db.replace("partissuelist", null, cv);
			}
		}
		
	}	
	
	
	/**
	 * SAX handler for one archive response. The archive element's attributes fill a new header
	 * Magazine, and issue elements are collected in document order. At the archive end tag, the
	 * issues are placed into the result keyed by their order_index attribute.
	 */
	private class IssuesListHandler  extends DefaultHandler {
		private Magazine mMagazinePartialResult = null;
		private ArrayList<Magazine.Issue> mArchiveXMLIssues;
		private boolean mIsArchiveHeaderEmpty;
		
		public Magazine getMagazineStructure() {
			return mMagazinePartialResult;
		}
		
		public boolean isArchiveHeaderEmpty() {
			return mIsArchiveHeaderEmpty;
		}
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if (localName.equals("archive")) {
				try {
					// Each archive element starts a new empty result; Magazine(false) runs a table
					// query but loads nothing.
					mMagazinePartialResult = new Magazine(false);
				} catch (JSONException e) {
					throw new SAXException("Error create empty Magazine structure");
				}
				int j = attributes.getLength();
				// An archive element with no attributes marks the header empty, so
				// doMsgProcessResponse skips realignment and header storage.
				mIsArchiveHeaderEmpty = (j == 0);
				for (int i = 0; i < j; i++) {					
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);
					if (attrName.equals("rightToLeft")) {
						mMagazinePartialResult.mIsRightToLeft = Boolean.parseBoolean(attrValue);
					}
					else
					if (attrName.equals("news_icon")) {
						mMagazinePartialResult.mNewsIconURL = attrValue;
					}
					else
					if (attrName.equals("news_url")) {
						mMagazinePartialResult.mNewsURL = attrValue;
					}
					else
					if (attrName.equals("news")) {
						mMagazinePartialResult.mNewsHeader = attrValue;
					}
					else
					if (attrName.equals("name")) {
						mMagazinePartialResult.mPublicationName = attrValue;
					}
					else
					if (attrName.equals("iphone_url")) {
						mMagazinePartialResult.mIPhoneURL = attrValue;
					}
					else
					if (attrName.equals("ipad_url")) {
						mMagazinePartialResult.mIPadURL = attrValue;
					}
					else
					if (attrName.equals("iphone_apple_identifier")) {
						mMagazinePartialResult.mIPhoneAppleIdentifier = attrValue;
					}
					else
					if (attrName.equals("ipad_apple_identifier")) {
						mMagazinePartialResult.mIPadAppleIdentifier = attrValue;
					}
					else
					if (attrName.equals("printerid")) {
						mMagazinePartialResult.mPrinterId = Integer.parseInt(attrValue);
					}
					else
					if (attrName.equals("publisherid")) {
						mMagazinePartialResult.mPublisherId = Integer.parseInt(attrValue);
					}
					else
					if (attrName.equals("reportGeo")) {
						mMagazinePartialResult.mReportGeo = Boolean.parseBoolean(attrValue);
					}
					else
					if (attrName.equals("skyscraper")) {
						// Skyscraper values are trimmed, while the header strings above are kept
						// exactly as sent.
						mMagazinePartialResult.mSkyscraperBannerURL = attrValue.trim();
					}					
					else
					if (attrName.equals("skyscraper_url")) {
						mMagazinePartialResult.mSkyscraperUrl = attrValue.trim();
					}
					else
					if (attrName.equals("skyscraper_function")) {
						mMagazinePartialResult.mSkyscraperFunction = attrValue.trim();
					}
					else
					if (attrName.equals("skyscraper2")) {
						mMagazinePartialResult.mSkyscraperBannerURL2 = attrValue.trim();
					}					
					else
					if (attrName.equals("skyscraper2_url")) {
						mMagazinePartialResult.mSkyscraperUrl2 = attrValue.trim();
					}
					else
					if (attrName.equals("skyscraper2_function")) {
						mMagazinePartialResult.mSkyscraperFunction2 = attrValue.trim();
					}					
					else
					if (attrName.equals("issue_count")) {
						// issue_count becomes mIssueCount; without it the count stays -1, and no
						// realignment can happen.
						mMagazinePartialResult.mIssueCount = Integer.parseInt(attrValue);
					}					
				}
				return;
			}
			if (localName.equals("issue")) {
				Magazine.Issue newIssue = new Magazine.Issue();
				if (mArchiveXMLIssues == null) {
					mArchiveXMLIssues = new ArrayList<Magazine.Issue>();
				}
				int j = attributes.getLength();
				for (int i = 0; i < j; i++) {					
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);
					if (attrName.equals("rightToLeft")) {
						newIssue.mIsRightToLeft = Boolean.parseBoolean(attrValue);
					}
					else
					if (attrName.equals("issue_id") || attrName.equals("issueid")) {
						final int parseInt = Integer.parseInt(attrValue);
						newIssue.mIssueId = parseInt;
						newIssue.mLandscapeIssueId = parseInt;
					}
					else
					if (attrName.equals("order_index")) {
						// An issue without order_index keeps the MIN_VALUE sentinel and is keyed
						// by it.
						newIssue.mOrderIndex = Integer.parseInt(attrValue);
					}
					else
					if (attrName.equals("issue_name")) {
						newIssue.mIssueName = attrValue.trim();
					}
					else
					if (attrName.equals("img")) {
						newIssue.mImgURL = attrValue.trim();
					}
					else
					if (attrName.equals("url")) {
						newIssue.mURL = attrValue.trim();
					}
					else
					if (attrName.equals("pub_url")) {
						newIssue.mPublicationURL =  attrValue.trim();
					}
					else
					if (attrName.equals("email")) {
						newIssue.mEmail = attrValue.trim();
					}
					else
					if (attrName.equals("deleted")) {
						newIssue.mDeleted = Integer.parseInt(attrValue);
					}
					else
					if (attrName.equals("active")) {
						newIssue.mActive = Integer.parseInt(attrValue);
					}
					else
					if (attrName.equals("description")) {
						newIssue.mDescription =  attrValue.trim();
					}
					else
					if (attrName.equals("issue_code")) {
						newIssue.mIssueCode = attrValue.trim();
					}
					else
					if (attrName.equals("img_320")) {
						newIssue.mImgUrl320 = attrValue.trim();
					}
					else
					if (attrName.equals("img_960")) {
						newIssue.mImgURL960 = attrValue.trim();
					}
					else
					if (attrName.equals("pdf")) {
						newIssue.mPDFURL = attrValue.trim();
					}
					else
					if (attrName.equals("preview_pages")) {
						newIssue.mPreviewPages = Integer.parseInt(attrValue);
					}
					else
					if (attrName.equals("price")) {
						newIssue.mPrice = attrValue.trim();
					}								
				}				
				mArchiveXMLIssues.add(newIssue);
				return;
			}						
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Issues enter the map only when the archive closes. If two issues share an
			// order_index, the later one is kept.
			if (localName.equals("archive") && mArchiveXMLIssues != null &&
					mArchiveXMLIssues.size() > 0) {
				for (int i = 0; i < mArchiveXMLIssues.size(); i++) {
					final Magazine.Issue issue = mArchiveXMLIssues.get(i);
					mMagazinePartialResult.mIssues.put(issue.getOrderIndex(), issue);
					mMagazinePartialResult.mIDToIndex.put(issue.getIssueId(), issue.getOrderIndex());
				}
			}
			super.endElement(uri, localName, qName);
		}
		
	}

}
