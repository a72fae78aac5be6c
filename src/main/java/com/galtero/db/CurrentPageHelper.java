/*
 * Keeps each magazine issue's last viewed page number in an in-memory map that is loaded once from
 * the current_page table, and writes changes back to that table. postCurrentPage updates the map
 * at once and posts a Runnable that performs the SQL insert or update later on the calling
 * thread's Looper. The map entry and the pending database row are handed between the two through
 * the single updateCacheItem field, which each task clears after writing. getCurrentPage answers
 * from the map only, while isNewIssue queries the table directly.
 */
package com.galtero.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.galtero.GalteRoApplication;
import com.galtero.downloader.IssueOrientationDB;

import java.util.HashMap;
import java.util.Map;

/**
 * Current page helper.
 * 
 *
 */
public class CurrentPageHelper {
	private static String TAG = "CurrentPageHelper";
	private static CurrentPageHelper instance;
	
	/**
	 * Keyed by "mid-issueid", for example magazine 5 and issue 12 give "5-12"; init,
	 * postCurrentPage and getCurrentPage all build keys this way.
	 */
	private Map<String, CacheItem> cache = new HashMap<String, CacheItem>();
	/**
	 * The one row waiting to be written; set by postCurrentPage and set back to null by whichever
	 * posted task runs.
	 */
	private CacheItem updateCacheItem = null;
	
	public void shutdown(){
		// Only drops the static reference, so the next getInstance builds a new helper and reloads
		// the map from the table.
		instance = null;
	}
	
	private CurrentPageHelper(Context context){
		init();
	}
	
	public static CurrentPageHelper getInstance(Context context){
		if(instance == null){
			instance = new CurrentPageHelper(context);
		}
		return instance;
	}
	
	/**
	 * Reads every current_page row into the map; column order mid, issueid, pagenum matches the
	 * getInt indexes 0, 1, 2.
	 */
	private void init(){
		SQLiteDatabase rdb = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = null;
		try{
			cc = rdb.query("current_page", 
				new String[]{"mid", "issueid", "pagenum"},
				null, null, null, null, null);
			if (cc.moveToFirst()){
				do {
					int mid = cc.getInt(0);
					int issueid = cc.getInt(1);
					CacheItem item = new CacheItem(mid, issueid, cc.getInt(2));
					cache.put(mid + "-" + issueid, item);
				} while(cc.moveToNext());
			}
		}
		catch (Exception ex){
			// On failure the map keeps whatever rows were read before the error, possibly none.
			Log.e(TAG, "Can't load current pages. ERROR: " + ex.getMessage());
		} finally {
			if (cc != null){
				cc.close();
			}
		}
	}
	
	/**
	 * The issue id is first mapped with getMainIssueId, so the entry is stored under the main
	 * issue. A known key with the same page posts nothing; a known key with a new page posts
	 * updateTask; an unknown key adds an entry and posts insertTask.
	 */
	public void postCurrentPage(int magazineId, int issueId, int pageNumber){
		int mainIssueId = IssueOrientationDB.getMainIssueId(issueId);
		String key = magazineId + "-" + mainIssueId;
		if (cache.containsKey(key)){
			CacheItem item = cache.get(key);
			if (item.getPageNumber() != pageNumber){
				item.setPageNumber(pageNumber);
				updateCacheItem = item;
				// A no-argument Handler posts to the calling thread's Looper, so the write runs
				// after the current message finishes rather than inside this call.
				Handler h = new Handler();
				h.post(updateTask);
			}
		} else {
			updateCacheItem = new CacheItem(magazineId, mainIssueId, pageNumber);
			cache.put(key, updateCacheItem);
			Handler h = new Handler();
			h.post(insertTask);
		}
	}
	
	/**
	 * Returns 0 when no entry exists; the key uses issueId exactly as passed.
	 */
	public int getCurrentPage(int magazineId, int issueId){
		int rc = 0;
		String key = magazineId + "-" + issueId;
		if (cache.containsKey(key)){
			CacheItem ci = cache.get(key);
			rc = ci.getPageNumber();
		}
		
		return rc;
	}
	
	/**
	 * Counts the table rows for this magazine and issue; true means zero rows.
	 */
	public boolean isNewIssue(int magazineId, int issueId){
		boolean newIssue = false;
		SQLiteDatabase rdb = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = rdb.query("current_page", 
						new String[]{"count()"}, "mid=" + magazineId + " AND issueid=" + issueId, null, null, null, null);
		cc.moveToFirst();
		int count = cc.getInt(0);
		if (count == 0){
			newIssue = true;
		}
		cc.close();
		
		return newIssue;
	}
	
	/**
	 * Updates pagenum for the row matching the item's mid and issueid, building the where clause
	 * as "mid=5 and issueid=12"; the authprefs column is set to an empty byte array.
	 */
	private Runnable updateTask = new Runnable (){
		@Override
		public void run() {
			if (updateCacheItem != null){
				ContentValues cv = new ContentValues();
				cv.put("pagenum", updateCacheItem.getPageNumber());
				cv.put("authprefs", new byte[0]);
				
				StringBuffer sb = new StringBuffer();
				sb.append("mid");
				sb.append('=');
				sb.append(String.valueOf(updateCacheItem.getMid()));
				sb.append(" and ");
				sb.append("issueid");
				sb.append('=');
				sb.append(String.valueOf(updateCacheItem.getIssueId()));
				try{
					SQLiteDatabase wdb = GalteRoApplication.
								getInstance().getDatabaseHelper().getWritableDB();
					wdb.update("current_page", cv, sb.toString(), null);
				}
				catch (Exception ex){
					Log.e(TAG, "Can't update current page. ERROR: " + ex.getMessage());
				}
				
				// Clearing the slot makes any further run of either task do nothing until another
				// post sets it.
				updateCacheItem = null;
			}
		}
	};
	
	/**
	 * Inserts a full row for a key that was not yet in the map; a failed insert is logged and the
	 * map entry stays.
	 */
	private Runnable insertTask = new Runnable(){
		@Override
		public void run() {
			if (updateCacheItem != null){
				ContentValues cv = new ContentValues();
				cv.put("mid", updateCacheItem.getMid());
				cv.put("issueid", updateCacheItem.getIssueId());
				cv.put("pagenum", updateCacheItem.getPageNumber());
				cv.put("authprefs", new byte[0]);
				try{
					SQLiteDatabase wdb = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
					wdb.insert("current_page", null, cv);
				} catch (Exception ex){
					Log.e(TAG, "Can't add current page. ERROR: " + ex.getMessage());
				}
				
				updateCacheItem = null;
			}
		}		
	};
}
