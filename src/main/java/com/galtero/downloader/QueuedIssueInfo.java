/*
 * Keeps a per-issue record of download progress (magazine, starting page, total pages, whether
 * media must load) for issues in the fullissuequeue table, with a static SparseArray cache keyed
 * by issue id in front of the database. The public constructor reads through the cache; the static
 * loaders fill it from every queue row; setters copy their values into the cache entry and, once
 * the object is initialized, write the row back with replace. delete removes both the row and the
 * cache entry. The getters for the download fields throw IllegalStateException until the object
 * holds data, so callers check isInitialized first.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.galtero.GalteRoApplication;
import com.galtero.db.DBHelper;

/**
 * Data class used to hold info on queued or partially downloaded issues for short-term in-memory use. Backed by
 * fullissuequeue in the database.
 *
 */
public class QueuedIssueInfo {

	//*****************************************************************************************************************
	// Constants
	//*****************************************************************************************************************

	private static final String LOG_TAG = QueuedIssueInfo.class.getSimpleName();
	private static final boolean DEBUG = false;

	//*****************************************************************************************************************
	// Static Fields
	//*****************************************************************************************************************

	private static final String[] QUERYISSUEDOWNLOADINFO = { "issuequeue_magid", "startpage", "numpages", "ismediaload" , "issue_id", };
	/**
	 * Shared by all instances and static methods; holds both loaded rows and uninitialized
	 * placeholders for issue ids with no queue row.
	 */
	private static final SparseArray <QueuedIssueInfo> qiiCache = new SparseArray <QueuedIssueInfo> ();

	//*****************************************************************************************************************
	// Members
	//*****************************************************************************************************************

	private int magazineId;
	private int downloadStartingPage;
	private int issueTotalPages;
	private int issueId;
	private boolean isMediaLoadRequired;
	/**
	 * Reused by updateDatabase for each write and cleared first, so no column from an earlier
	 * write can leak into the next one.
	 */
	private ContentValues ucv = new ContentValues();
	/**
	 * Gates the download-field getters and decides whether updateDatabase writes to the database
	 * at all.
	 */
	private boolean isInitialized;

	//*****************************************************************************************************************
	// Constructors
	//*****************************************************************************************************************

	private QueuedIssueInfo() {
		// this exists to allow reconstruction from database
	}

	/**
	 * A database hit is not cached here; only a miss is, as an uninitialized placeholder. Later
	 * lookups of a missing id therefore return an uninitialized copy without querying, until
	 * updateDatabase or loadCacheFromDB replaces the entry.
	 */
	public QueuedIssueInfo(int id) {

		isInitialized = true;
		issueId = id;
		if (qiiCache.indexOfKey(id) < 0) {
			SQLiteDatabase db = GalteRoApplication
				.getInstance()
				.getDatabaseHelper()
				.getQueuedIssueDB();

			Cursor cr = db.query("fullissuequeue", 
				QUERYISSUEDOWNLOADINFO,
				"issue_id=" + id, null, null, null, null);
			cr.moveToFirst();
			// The issue_id column at index 4 is not read here because the id comes from the
			// argument.
			if (cr.getCount() > 0) {
				magazineId = cr.getInt(0);
				downloadStartingPage = cr.getInt(1);
				issueTotalPages = cr.getInt(2);
				// Any nonzero stored value counts as true, so 1 and 2 both give true.
				isMediaLoadRequired = cr.getInt(3) != 0 ?  true : false;
			} else {
				isInitialized = false; // no queue entry for this issue
				qiiCache.put(id, this); // cache the empty result so the next lookup skips the query
			}
			cr.close();
		}
		else { // recreate from the cache
			// Fields are copied, not shared, so later changes to this object reach the cached
			// entry only through updateDatabase.
			QueuedIssueInfo qii = qiiCache.get(id);
			magazineId = qii.magazineId;
			issueId = id;
			downloadStartingPage = qii.downloadStartingPage;
			issueTotalPages = qii.issueTotalPages;
			isMediaLoadRequired = qii.isMediaLoadRequired;
			isInitialized = qii.isInitialized;
		}
	}

	//*****************************************************************************************************************
	// Static Methods
	//*****************************************************************************************************************

	public static QueuedIssueInfo loadFirstElement() {
		QueuedIssueInfo ret = null;
		SQLiteDatabase db = DBHelper.getDBInstance().getQueuedIssueDB();
		Cursor cr = db.query("fullissuequeue",
			QUERYISSUEDOWNLOADINFO, 
			null, null, null, null, null);
		cr.moveToFirst();
		if (cr.getCount() > 0) {
			ret = new QueuedIssueInfo();
			ret.issueId = cr.getInt(4);
			ret.magazineId = cr.getInt(0);
			ret.downloadStartingPage = cr.getInt(1);
			ret.issueTotalPages = cr.getInt(2);
			ret.isMediaLoadRequired = cr.getInt(3) != 0 ? true : false;
			ret.isInitialized = true;
		}
		cr.close();
		return ret;
	}

	/**
	 * Marks every queued and every fully downloaded issue as downloaded in the main activity's IssueCache, and
	 * fills the in-memory cache from the queue.
	 */
	public static void setDownloadedFlagsInMainActivityIssueCache () {
		SQLiteDatabase db = DBHelper.getDBInstance().getQueuedIssueDB();
		Cursor cr = db.query("fullissuequeue",
			QUERYISSUEDOWNLOADINFO, 
			null, null, null, null, null);

		// Both queue entries and finished issues count as downloaded for the main activity, so
		// partially fetched issues are flagged too.
		IssueCache mainActivityIC = GalteRoApplication.getInstance().getMainActivityIssueCache();

		cr.moveToFirst();
		if (cr.getCount() > 0) {
			do {
				final int issueId = cr.getInt(4);
				mainActivityIC.setDownloaded(issueId, true);
				QueuedIssueInfo qii = new QueuedIssueInfo();
				qii.issueId = issueId;
				qii.magazineId = cr.getInt(0);
				qii.downloadStartingPage = cr.getInt(1);
				qii.issueTotalPages = cr.getInt(2);
				qii.isMediaLoadRequired = cr.getInt(3) != 0 ? true : false;
				qii.isInitialized = true;
				qiiCache.put(qii.issueId, qii);
			} while (cr.moveToNext());
		}
		cr.close();

		// the same for fully downloaded issues
		
		db = DBHelper.getDBInstance().getFullIssueDB();
		cr = db.query("fullissues", new String [] { "issue_id" }, null, null, null, null, null);
		cr.moveToFirst();
		if (cr.getCount() > 0) {
			do {
				final int issueId = cr.getInt(0);
				mainActivityIC.setDownloaded(issueId, true);
			} while (cr.moveToNext());
		}
		cr.close();

	}

	/**
	 * Adds or overwrites one cache entry per queue row but never removes entries, so placeholders
	 * for ids absent from the table survive. The shared static array itself is returned, not a
	 * copy.
	 */
	public static SparseArray<QueuedIssueInfo> loadCacheFromDB() {
		SQLiteDatabase db = DBHelper.getDBInstance().getQueuedIssueDB();
		Cursor cr = db.query("fullissuequeue",
			QUERYISSUEDOWNLOADINFO,
			null, null, null, null, null);
		cr.moveToFirst();
		if (cr.getCount() > 0) {
			do {
				QueuedIssueInfo qii = new QueuedIssueInfo();
				qii.issueId = cr.getInt(4);
				qii.magazineId = cr.getInt(0);
				qii.downloadStartingPage = cr.getInt(1);
				qii.issueTotalPages = cr.getInt(2);
				qii.isMediaLoadRequired = cr.getInt(3) != 0 ? true : false;
				qii.isInitialized = true;
				qiiCache.put(qii.issueId, qii);
			} while (cr.moveToNext());
		}
		cr.close();
		return qiiCache;
	}
	
	public static boolean isQueueEmpty() {
		SQLiteDatabase db = DBHelper.getDBInstance().getQueuedIssueDB();
		Cursor cr = db.query("fullissuequeue",
			new String [] { "count()" },
			null, null, null, null, null);
		cr.moveToFirst();
		// An aggregate query yields exactly one row even on an empty table, so moving to the first
		// row and reading index 0 is valid here.
		boolean ret = (cr.getInt(0) == 0);
		cr.close();
		return ret;
	}

	//*****************************************************************************************************************
	// Public Methods - Setters
	//*****************************************************************************************************************

	public void setIssueDownloadParameters(int dsp, int tp, boolean md) {
		isInitialized = true;
		downloadStartingPage = dsp;
		issueTotalPages = tp;
		isMediaLoadRequired = md;
		setIssueInfoInitialized();
		updateDatabase();
	}

	/**
	 * For example, after a download reaches page 12, calling this with 12 stores 12 as the resume
	 * point in both the cache and the table.
	 */
	public void setDownloadStartingPage(int sp) {
		isInitialized = true;
		downloadStartingPage = sp;
		updateDatabase();
	}

	//*****************************************************************************************************************
	// Public Methods - Getters
	//*****************************************************************************************************************

	public int getDownloadStartingPage() {
		if (!isInitialized)
			throw new IllegalStateException("QueuedIssueInfo element not initialized (issue " + issueId + ")");
		return downloadStartingPage;
	}

	public int getIssueTotalPages() {
		if (!isInitialized)
			throw new IllegalStateException("QueuedIssueInfo element not initialized (issue " + issueId + ")");
		return issueTotalPages;
	}

	public boolean isMediaLoadRequired() {
		if (!isInitialized)
			throw new IllegalStateException("QueuedIssueInfo element not initialized (issue " + issueId + ")");
		return isMediaLoadRequired;
	}

	public int getMagazineId() {
		if (!isInitialized)
			throw new IllegalStateException("QueuedIssueInfo element not initialized (issue " + issueId + ")");
		return magazineId;
	}

	/**
	 * Does not set isInitialized, so on an uninitialized object the new id reaches only the cache
	 * and is written to the table only by a later initializing setter.
	 */
	public void setMagazineId(int mid) {
		magazineId = mid;
		updateDatabase();
	}

	/**
	 * Unlike the other getters this never throws, since the id is set by every constructor path
	 * that callers reach.
	 */
	public int getIssueId() {
		return issueId;
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	//*****************************************************************************************************************
	// Private Methods
	//*****************************************************************************************************************

	private void setIssueInfoInitialized() { isInitialized = true; }

	/**
	 * Removes this issue's entry from the queue in the database and from the in-memory cache, and marks this
	 * object as not initialized.
	 */
	public void delete() {
		isInitialized = false;
		SQLiteDatabase db = DBHelper.getDBInstance().getQueuedIssueWritableDB();
		db.delete("fullissuequeue", "issue_id=" + issueId, null);
		qiiCache.delete(issueId);
	}

	private void updateDatabase() {

		// Reuses the existing cache entry when present so other holders of that entry see the new
		// values.
		QueuedIssueInfo qii = qiiCache.get(issueId);
		if (qii == null)
			qii = new QueuedIssueInfo();

		qii.magazineId = magazineId;
		qii.issueId = issueId;
		qii.downloadStartingPage = downloadStartingPage;
		qii.issueTotalPages = issueTotalPages;
		qii.isMediaLoadRequired = isMediaLoadRequired;
		qii.isInitialized = isInitialized;
		qiiCache.put(issueId, qii);

		// Uninitialized objects update only the cache, never the table, so placeholders for
		// missing issues create no rows.
		if (isInitialized) {
			ucv.clear();
			ucv.put("issuequeue_magid", qii.magazineId);
			ucv.put("issue_id", qii.issueId);
			ucv.put("startpage", qii.downloadStartingPage);
			ucv.put("numpages", qii.issueTotalPages);
			ucv.put("ismediaload", qii.isMediaLoadRequired ? 1 : 0);

			SQLiteDatabase db = DBHelper.getDBInstance().getQueuedIssueWritableDB();
			// Replace inserts the row, or swaps out an existing row that conflicts on a unique
			// key, so one call serves both new and existing queue entries.
			db.replace("fullissuequeue", null, ucv);
		}
	}

	@Override
	public String toString() {
		final String ret = "{ issueId==" + issueId +
			", initialized==" + isInitialized +
			", magazineId==" + magazineId +
			", pages " + downloadStartingPage + "/" + issueTotalPages + 
			", media load required==" + isMediaLoadRequired + " }";
		return ret;
	}
	
}
