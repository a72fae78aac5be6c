/*
 * Keeps serialized issues in the SQLite table "ic_table", one row per issue id with an ordering
 * index and a full-load flag, and mirrors each row's flag in an in-memory SparseArray. put writes
 * or deletes a row and resets its flag to false. getAll reloads every row in index order and
 * rebuilds the flag map. isDownloaded reads the map first, and on a miss queries the table and
 * stores the answer. getInstance lazily builds one shared instance; shutdown drops it, so the next
 * call starts with an empty flag map.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.galtero.GalteRoApplication;
import com.galtero.structure.Issue;

import java.io.IOException;
import java.util.ArrayList;

public class IssueCache 
{
	
	// -- Cached data to be sync with data in db
	public final SparseArray<Boolean> downloadedFlagCache = new SparseArray<Boolean>();   

	private static IssueCache mInstance = null;
	
	/**
	 * count() yields exactly one row holding the number of matches, which put reads to choose
	 * between insert and replace.
	 */
	private final static String[] QUERY_COUNT_COLUMNS = new String[]{"count()"};
	private final static String[] QUERY_ISSUE_COLUMNS = new String[]{"ic_element"};
	private final static String[] QUERY_ALLISSUES_COLUMNS = new String[]{"ic_issueid", "ic_element", "ic_isfullload"};
	private final static String[] QUERY_ISDOWNLOADED_COLUMNS = new String[]{"ic_isfullload"} ;
   
    public static IssueCache getInstance()
    {
    	if (mInstance == null)
    	{
    		mInstance = new IssueCache();
    	}
    	return mInstance;
    }

    public static void shutdown()
    {
    	mInstance = null;
    }
    
   
    /**
     * If serialization throws, bn stays null and the existing row for this id is deleted instead
     * of written. A written row always gets ic_isfullload 0, so storing an issue again marks it as
     * not downloaded.
     */
    public void put(int index, Issue issue)
    {
    	byte[] bn = null;
    	SQLiteDatabase db;
    	ContentValues cv;

    	try
    	{
    		bn = issue.asByteArray();
    	} catch (Exception e){
    		// if Null, will remove the record in database
    	}
    	db = GalteRoApplication.getInstance().getDatabaseHelper().getIssueCacheWritableDB();
    	final int id = issue.getId();

    	Cursor cc = db.query("ic_table", QUERY_COUNT_COLUMNS, "ic_issueid=" + id, null, null, null, null);

    	cv = new ContentValues();
    	
    	cc.moveToFirst();
		final boolean isExists = (cc.getInt(0) > 0);
		cc.close();
		
		// The transaction is marked successful only after a write or a delete. When bn is null and
		// no row exists, nothing changes and the transaction just ends.
		db.beginTransaction();
		if (bn != null && issue != null)
		{
			cv.put("ic_issueid", id);
			cv.put("ic_isfullload", 0);
			cv.put("ic_isnew", 0);
			cv.put("ic_element", bn);
			cv.put("ic_index", index);
			if (!isExists) 
			{
				db.insert("ic_table", null, cv);
			} else {
				db.replace("ic_table", null, cv);
			}
			db.setTransactionSuccessful();
			downloadedFlagCache.put(id, false);	
		}
		else
		{
			if (isExists)
			{
				db.delete("ic_table", "ic_issueid=" + id, null);
				db.setTransactionSuccessful();
				downloadedFlagCache.delete(id);
			}

		}
		db.endTransaction();
    }
    
    /**
     * Returns null when no row has this id or its blob fails to parse into an Issue. The flag map
     * is not touched.
     */
    public Issue get(int key)
    {
    	SQLiteDatabase db;
    	Cursor cc;
    	
    	Issue ret = null;
    	
    	db = GalteRoApplication.getInstance().getDatabaseHelper().getIssueCacheDB();   
    	cc = db.query("ic_table", QUERY_ISSUE_COLUMNS, "ic_issueid=" + key, null, null, null, null);
        if (cc.getCount() > 0)
        {
        	cc.moveToFirst();
        	byte[] bn = cc.getBlob(0);
        	try 
        	{
				ret = new Issue(bn);
			} catch (IOException e) {
			}
        }        
        cc.close();        
    	return ret;
    }
    
   
    /**
     * The flag map is cleared first, so afterwards it holds flags only for rows that parsed. A row
     * whose blob throws IOException is left out of the list and gets no flag, so a later
     * isDownloaded for it queries the table.
     */
    public ArrayList<Issue> getAll()
    {
    	SQLiteDatabase db;
    	Cursor cc;
    	int id;

    	Issue iss;
    	boolean isDownloaded;
    	byte[] bn;
    	
    	ArrayList<Issue> ret = new ArrayList<Issue>();
    	db = GalteRoApplication.getInstance().getDatabaseHelper().getIssueCacheDB();   
    	cc = db.query("ic_table", QUERY_ALLISSUES_COLUMNS, null, null, null, null, "ic_index");
        final int n = cc.getCount();
        downloadedFlagCache.clear();
        if (n > 0)
        {
        	cc.moveToFirst();
        	do
        	{
        		id = cc.getInt(0);
        		bn = cc.getBlob(1);
        		isDownloaded = cc.getInt(2) != 0;
        		
        		try 
        		{
        			iss = new Issue(bn);
    				ret.add(iss);
    				downloadedFlagCache.put(id, isDownloaded);
    			} catch (IOException e) {
    			}            		
        	}
        	while (cc.moveToNext());
        }        
        cc.close();        
    	return ret;
    }

    /**
     * After this, every isDownloaded call misses the map, queries once, and caches false.
     */
    public void clear()
    {
    	SQLiteDatabase db;
    	db = GalteRoApplication.getInstance().getDatabaseHelper().getIssueCacheWritableDB();
    	db.delete("ic_table", null, null);
    	downloadedFlagCache.clear();
    }

    
    /**
     * If no row has this id, the update changes nothing, yet the flag is still cached and
     * isDownloaded will return it.
     */
    public void setDownloaded(int issueId, boolean flag)
    {
    	SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getIssueCacheWritableDB();
    	ContentValues cv;
    	cv = new ContentValues();
    	cv.put("ic_isfullload", flag ? 1 : 0);
    	db.update("ic_table", cv, "ic_issueid=" + issueId, null);
    	downloadedFlagCache.put(issueId, flag);
    }
    
    public boolean isDownloaded(int issueId)
    {
    	boolean result = false;
    	SQLiteDatabase db;
    	Boolean retObj = downloadedFlagCache.get(issueId);
    	if (retObj == null)
    	{
	    	db = GalteRoApplication.getInstance().getDatabaseHelper().getIssueCacheDB();
	    	Cursor cc = db.query("ic_table", QUERY_ISDOWNLOADED_COLUMNS, "ic_issueid=" + issueId, null, null, null, null);    
	    	cc.moveToFirst();
	    	// For a missing row getCount is 0, and the && skips getInt on the empty cursor. For
	    	// example, issue 42 absent gives false, and 42→false is cached.
	    	result = (cc.getCount() > 0) && (cc.getInt(0) != 0);
	    	cc.close();
            downloadedFlagCache.put(issueId, result);
    	} else {
    		result = retObj.booleanValue();
    	}
    	return result;
    }

}
