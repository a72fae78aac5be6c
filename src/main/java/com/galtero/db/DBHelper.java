/*
 * Owns one process-wide set of SQLite connections: the main database from DBOpenHelper and several
 * helper databases from AuxDB. The private constructor opens all of them in one pass, and the
 * getters only hand out those stored handles. shutdown closes them in sequence and clears the
 * singleton, so the next getDBInstance call opens everything again. The main database is also
 * passed through reorganizeFileCache each time a new instance is built.
 */
package com.galtero.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.galtero.GalteRoApplication;

/**
 * SQL DB helper.
 * Static singleton
 * 
 */
public class DBHelper {
	/**
	 * Created lazily by getDBInstance and set back to null at the end of shutdown.
	 */
	private static DBHelper mInstance = null;
	private DBOpenHelper mDBHelper = null;
	private SQLiteDatabase mWDB = null;
	private SQLiteDatabase mRDB = null;

	/**
	 * Most AuxDB helpers come as a triple of helper, readable handle and writable handle, all
	 * filled by the constructor and closed together in shutdown.
	 */
	private AuxDB.QueuedIssueDBHelper mQueuedIssueDBHelper;
	private SQLiteDatabase mQueuedIssueDB;
	private SQLiteDatabase mQueuedIssueWritableDB;
	
	private AuxDB.IssueCacheDBHelper mIssueCacheDBHelper;
	private SQLiteDatabase mIssueCacheDB;
	private SQLiteDatabase mIssueCacheWritableDB;
	
	private AuxDB.FullIssueDBHelper mFullIssueDBHelper;
	private SQLiteDatabase mFullIssueDB;
	private SQLiteDatabase mFullIssueWritableDB;

	private AuxDB.TwoWayAuthorizationDBHelper mTwoWayAuthorizationHelper;
	private SQLiteDatabase mTwoWayAuthorizationDB;
	private SQLiteDatabase mTwoWayAuthorizationWritableDB;
	
	/**
	 * Held without stored handles; callers get the helper itself, and shutdown asks it for its
	 * handles in order to close them.
	 */
	private AuxDB.AmazonIAPDBHelper mAmazonIAPDBHelper;
	
	private AuxDB.CoverSizeHintCacheHelper mCoverSizeHintCacheHelper;
	private SQLiteDatabase mCoverSizeHintCacheDB;
	private SQLiteDatabase mCoverSizeHintCacheWritableDB;
	
	private AuxDB.PartialIssueListHelper mPartialIssueListHelper;
	private SQLiteDatabase mPartialIssueListDB;
	private SQLiteDatabase mPartialIssueListWritableDB;
	
	private AuxDB.RolloverHelper mRolloverHelper;
	private SQLiteDatabase mRolloverDB;
	private SQLiteDatabase mRolloverWritableDB;
	
	public static DBHelper getDBInstance(){
		if(null == mInstance)
			mInstance = new DBHelper();
		return mInstance; 
	}
	
	/**
	 * Each getter returns the handle opened in the constructor; none of them opens or reopens a
	 * connection.
	 */
	public SQLiteDatabase getReadableDB(){
		return mRDB;
	} 
	public SQLiteDatabase getWritableDB(){
		return mWDB;
	}
	public SQLiteDatabase getQueuedIssueDB(){
		return mQueuedIssueDB;
	}
	public SQLiteDatabase getQueuedIssueWritableDB(){
		return mQueuedIssueWritableDB;
	}
	public SQLiteDatabase getIssueCacheDB(){
		return mIssueCacheDB;
	}
	public SQLiteDatabase getIssueCacheWritableDB(){
		return mIssueCacheWritableDB;
	}
	public SQLiteDatabase getFullIssueDB(){
		return mFullIssueDB;
	}
	public SQLiteDatabase getFullIssueWritableDB(){
		return mFullIssueWritableDB;
	}
	public SQLiteDatabase getTwoWayAuthorizationDB(){
		return mTwoWayAuthorizationDB;
	}
	public SQLiteDatabase getTwoWayAuthorizationWritableDB(){
		return mTwoWayAuthorizationWritableDB;
	}
	public AuxDB.AmazonIAPDBHelper getIAPHelper(){
		return mAmazonIAPDBHelper;
	}
	public SQLiteDatabase getCoverSizeHintCacheDB(){
		return mCoverSizeHintCacheDB;
	}
	public SQLiteDatabase getCoverSizeHintCacheWritableDB(){
		return mCoverSizeHintCacheWritableDB;
	}
	public SQLiteDatabase getPartialIssueListDB(){
		return mPartialIssueListDB;
	}
	public SQLiteDatabase getPartialIssueListWritableDB(){
		return mPartialIssueListWritableDB;
	}
	
	/**
	 * Unlike most helpers, the rollover helper is exposed alongside its two handles.
	 */
	public AuxDB.RolloverHelper getRolloverHelper(){
		return mRolloverHelper;
	}
	public SQLiteDatabase getRolloverDB(){
		return mRolloverDB;
	}
	public SQLiteDatabase getRolloverWritableDB(){
		return mRolloverWritableDB;
	}
	
	/**
	 * Closes readable handle, writable handle, then helper for each database. An SQLiteException
	 * from any close ends the sequence, but the instance is still cleared below.
	 */
	public void shutdown(){
		try{
			mRDB.close();
			mWDB.close();
			mDBHelper.close();

			mQueuedIssueDB.close();
			mQueuedIssueWritableDB.close();
			mQueuedIssueDBHelper.close();
			
			mIssueCacheDB.close();
			mIssueCacheWritableDB.close();
			mIssueCacheDBHelper.close();
			
			mFullIssueDB.close();
			mFullIssueWritableDB.close();
			mFullIssueDBHelper.close();

			mTwoWayAuthorizationDB.close();
			mTwoWayAuthorizationWritableDB.close();
			mTwoWayAuthorizationHelper.close();
			
			// These calls obtain the purchasing helper's handles only so they can be closed, since
			// no handles were stored for it.
			mAmazonIAPDBHelper.getReadableDatabase().close();
			mAmazonIAPDBHelper.getWritableDatabase().close();
			mAmazonIAPDBHelper.close();
			
			mCoverSizeHintCacheDB.close();
			mCoverSizeHintCacheWritableDB.close();
			mCoverSizeHintCacheHelper.close();
			
			mPartialIssueListDB.close();
			mPartialIssueListWritableDB.close();
			mPartialIssueListHelper.close();
			
			mRolloverWritableDB.close();
			mRolloverDB.close();
			mRolloverHelper.close();
		} 		
		catch(SQLiteException e){
			// Errors while closing are ignored
		}

		// Runs whether or not the closes succeeded, so a later getDBInstance builds fresh
		// connections.
		mInstance = null;
	}
	
	/**
	 * Uses the application instance as the Context for the main open helper.
	 */
	private DBHelper(){
		mDBHelper = new DBOpenHelper(GalteRoApplication.getInstance());
		// The writable handle is fetched first so reorganizeFileCache below can use it.
		mWDB = mDBHelper.getWritableDatabase();
		mRDB = mDBHelper.getReadableDatabase();
		
		// Runs once each time the singleton is created.
		mDBHelper.reorganizeFileCache(mWDB);
		
		// Each helper is constructed, then its readable and writable handles are opened and kept
		// for the singleton's lifetime.
		mQueuedIssueDBHelper = new AuxDB.QueuedIssueDBHelper();
		mQueuedIssueDB = mQueuedIssueDBHelper.getReadableDatabase();
		mQueuedIssueWritableDB = mQueuedIssueDBHelper.getWritableDatabase();
		
		mIssueCacheDBHelper = new AuxDB.IssueCacheDBHelper();
		mIssueCacheDB = mIssueCacheDBHelper.getReadableDatabase();
		mIssueCacheWritableDB = mIssueCacheDBHelper.getWritableDatabase();
		
		mFullIssueDBHelper = new AuxDB.FullIssueDBHelper();
		mFullIssueDB = mFullIssueDBHelper.getReadableDatabase();
		mFullIssueWritableDB = mFullIssueDBHelper.getWritableDatabase();

		mTwoWayAuthorizationHelper = new AuxDB.TwoWayAuthorizationDBHelper();
		mTwoWayAuthorizationDB = mTwoWayAuthorizationHelper.getReadableDatabase();
		mTwoWayAuthorizationWritableDB = mTwoWayAuthorizationHelper.getWritableDatabase();
		
		// Only the helper is created here; its handles are opened later in shutdown through
		// getReadableDatabase and getWritableDatabase.
		mAmazonIAPDBHelper = new AuxDB.AmazonIAPDBHelper();
		
		mCoverSizeHintCacheHelper = new AuxDB.CoverSizeHintCacheHelper();
		mCoverSizeHintCacheDB = mCoverSizeHintCacheHelper.getReadableDatabase();
		mCoverSizeHintCacheWritableDB = mCoverSizeHintCacheHelper.getWritableDatabase();
		
		mPartialIssueListHelper = new AuxDB.PartialIssueListHelper();
		mPartialIssueListDB = mPartialIssueListHelper.getReadableDatabase();
		mPartialIssueListWritableDB = mPartialIssueListHelper.getWritableDatabase();

		mRolloverHelper = new AuxDB.RolloverHelper();
		mRolloverDB = mRolloverHelper.getReadableDatabase();
		mRolloverWritableDB = mRolloverHelper.getWritableDatabase();
		
	}

}
