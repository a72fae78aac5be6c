package com.galtero.origin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.StatFs;
import android.util.Log;

import com.galtero.GalteRoApplication;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * This class provides the main data readers and writers of the file cache
 * and of the resumable download information. It is used as a single shared
 * instance.
 */
public class FileCache {
	private static FileCache inst = null;
	/* Column sets used by the queries below */
    private static final String[] checkFile_request1 = 
       { "filename", "filesize", "persist", "issueid", "cnttype", "cntencoding"}; 
    private static final String[] clearTemporaries_request =
       { "issueid", "resource_url", "filename"};
    private static final String[] clearIssue_request =
       { "resource_url", "filename" };
    private static final String[] isResumeDownloadInfoExists_request =
       { "resource_local", "partlen" };
    private static final String[] setExpirationHeadersOnRequest_request =
       { "etag", "lastmoddate" };
    private static final String[] setResumeDownloadHeadersOnRequest_request =
       { "partlen" };
    private static final String[] proceedHTTPResponse_request =
       { "partlen", "contlen" };
    private static final String[] getPartialLength_request =
       { "partlen" };

	private final String TAG = "FileCache";

	private StatFs tempCacheStat;
	private StatFs persistentCacheStat;

	protected FileCache() {
		String cachePath = GalteRoApplication.getExternalCache().getAbsolutePath();
		try {
			tempCacheStat = new StatFs(cachePath);
		} catch (Exception e) {
			Log.e(TAG, "temporary Statfs failed!!!!!!!!!!!!!!!!!!! ");
		}

		try {
			persistentCacheStat = new StatFs(GalteRoApplication.getExternalFiles().getAbsolutePath());
		} catch (Exception e) {
			Log.e(TAG, "persistent Statfs failed!!!!!!!!!!!!!!!!!!! ");
		}
	}

	public static FileCache getInstance() {
		// The single instance is created on the first call.
		if (inst == null) {
			inst = new FileCache();
		}
		return inst;
	}

	public void shutdown() {
	}

	/**
	 * Provides check for free space on storage. This method should be called
	 * before trying to write any data to either temporary or persistent cache.
	 * If the file stat structure (set by the constructor) is missing, the
	 * check passes; otherwise the storage is re-examined and the free space
	 * is compared with the given size.
	 * 
	 * @param size
	 *            size of file to save
	 * @param isOnPersistentCache
	 *            selects the cache partition to check
	 * */
	public boolean isFreeSpaceOnStorage(long size, boolean isOnPersistentCache) {
		long datalength;
		if (isOnPersistentCache) {
			// A StatFs that failed in the constructor stays null, and the check then always
			// passes.
			if (persistentCacheStat == null)
				return true;
			persistentCacheStat.restat(GalteRoApplication.getExternalFiles().getAbsolutePath());
			// Both factors are widened to long before multiplying. For example, 1,000,000 blocks
			// of 4096 bytes is 4,096,000,000, which would overflow an int.
			datalength = ((long) persistentCacheStat.getAvailableBlocks()) * ((long) persistentCacheStat.getBlockSize());
		} else {
			if (tempCacheStat == null)
				return true;
			tempCacheStat.restat(GalteRoApplication.getExternalCache().getAbsolutePath());
			datalength = ((long) tempCacheStat.getAvailableBlocks()) * ((long) tempCacheStat.getBlockSize());
		}

		// Strict comparison: a file exactly as large as the free space is refused.
		return size < datalength;
	}

	/** Marks the file as stored in filesystem or fails for some reason. Marking file as stored is final save operation so avoid to 
	 * call this function until file is really there
	 * 
	 *  @param fileInfo information object that will became table row(s) content after building through CV
	 *  */
	public void storeFileInCache(CachedFileInfo fileInfo) {
		SQLiteDatabase ssOpenHelperDatabase = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		
		if (fileInfo.isCacheable()) {
			ContentValues cv = new ContentValues();
			cv.put("resource_url", fileInfo.getUrl());
			cv.put("filename", fileInfo.getShortFileName());
			cv.put("persist", fileInfo.getPersistentCacheFlag() ? 1 : 0);
			// The size is re-read from storage after the cacheable check. A file that has vanished
			// is still stored, with size -1.
			fileInfo.updateFileSize();
			cv.put("filesize", fileInfo.getFileSize());
			cv.put("issueid", fileInfo.getIssueId());
			if (fileInfo.hasMimeType()) {
				cv.put("cnttype", fileInfo.getMimetype());
			} else {
			    cv.putNull("cnttype");
			}
			
			if (fileInfo.hasContentEncoding()) {
			    cv.put("cntencoding", fileInfo.getContentEncoding());
			} else {
			    cv.putNull("cntencoding");
			}
			
			// Issue -1 is expected to be temporary and a positive issue persistent. A mismatch is
			// only logged and the row is still written.
			if (((fileInfo.getIssueId() == -1) && (fileInfo.getPersistentCacheFlag()))
					|| ((fileInfo.getIssueId() > 0) && (!fileInfo.getPersistentCacheFlag()))) {
				Log.e(TAG, "Logical error on file writing\n" + fileInfo.toString());
			}

			/* Make insertion into database */
			long debugRt = -1;
			try {
				debugRt = ssOpenHelperDatabase.replace("newcache", null, cv);
			} catch (Exception e) {
				Log.e(TAG, " Failed to close DB propely");
			}
			// replace returns -1 on failure. The exception path also leaves -1, so both cases are
			// logged here.
			if (debugRt < 0) {
				Log.e(TAG, "Replace failed on cache update!");
			}
		}
	}

	
	/**
	 * This method provides check for specified URL in file cache. Rows are
	 * ordered by issueid. If the cache table has an old layout, it is
	 * upgraded and the query is repeated.
	 * 
	 * @param url
	 *            URL of resource we want to search in cache
	 * @return information about the stored file, or null if there is no file
	 *         or the stored file is broken
	 */
	public CachedFileInfo checkFile(String url) {
		CachedFileInfo ret = null;

		Cursor c;
		String itemNameCondition = "resource_url=?";
		String[] itemNameArgs = new String[] { String.valueOf(url) };

		SQLiteDatabase ssOpenHelperDatabase = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		if(ssOpenHelperDatabase == null) return ret;
		/* Cursor enabling for selection */
		try {
			// Ordering by issueid puts rows with issue -1 first. A second row for the same URL,
			// when present, is preferred over the -1 row.
			c = ssOpenHelperDatabase.query("newcache", checkFile_request1, itemNameCondition, itemNameArgs, null, null, "issueid");
		} catch (SQLiteException e) {
			// A query failure here is taken as an old table layout without the content columns.
			// The table is upgraded and the query is run once more, and that second query is not
			// caught.
			upgradeDBFromFiveToSixthRevision(GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB());
			ssOpenHelperDatabase = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
			c = ssOpenHelperDatabase.query("newcache", checkFile_request1, itemNameCondition, itemNameArgs, null, null, "issueid");
		}
		if (c == null) {
			;
		} else {

			c.moveToFirst();
			if (c.getCount() > 0) {
				int issueId;
				boolean inPersistentCache;
				// Column indexes follow checkFile_request1: 0 filename, 1 filesize, 2 persist, 3
				// issueid, 4 cnttype, 5 cntencoding.
				issueId = c.getInt(3);
				inPersistentCache = ((c.getInt(2) == 0) ? false : true);
				String nativeFileName = c.getString(0);

				if (issueId >= 0) {
					ret = new CachedFileInfo(issueId, inPersistentCache, url, nativeFileName);
				} else {
					if (c.getCount() == 1) {
						ret = new CachedFileInfo(url, nativeFileName);
					} else {
					    c.moveToNext();
						issueId = c.getInt(3);
						inPersistentCache = ((c.getInt(2) == 0) ? false : true);
						nativeFileName = c.getString(0);
						ret = new CachedFileInfo(issueId,
								inPersistentCache, url, nativeFileName);
					}
				}
				ret.setFileSize(c.getLong(1));
				ret.setContentType(c.getString(4));
				ret.setContentEncoding(c.getString(5));
				// A missing file or a size mismatch makes the lookup report no cached copy, but
				// the row is left in place.
				if(!ret.verifyFile()) {
					ret = null;
				}
			}
			c.close();
		}

		return ret; 
	}

	/**
	 * This method clears temporary cache zone of all working files that are
	 * stored in it, removes their table rows and deletes every file in the
	 * cache directory.
	 * */
	public void clearTemporaries() {
		SQLiteDatabase ssOpenHelperDatabase = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		Cursor c;
		c = ssOpenHelperDatabase.query("newcache", clearTemporaries_request, "persist=0", null, null, null, null);
		if (c == null) {
			;
		} else {
			c.moveToFirst();
			if (c.getCount() > 0) {
				do {
					String cachedFileName = c.getString(2);
					File cachedFile = new File(cachedFileName);
					if (cachedFile.exists()) {
						cachedFile.delete();
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		// Rows are removed after the file loop, so every listed file is visited before its row
		// disappears.
		ssOpenHelperDatabase.delete("newcache", "persist=0", null);
		
		// Cleaning the whole cache directory.
		File cacheDirectory = GalteRoApplication.getExternalCache();
		// Every top-level entry in the cache directory is removed, whether or not it has a row.
		// listFiles returns null when the directory is missing or unreadable. File.delete does not
		// remove a non-empty subdirectory.
		File arrayFiles[] = cacheDirectory.listFiles();
		if ( arrayFiles != null ) {
			for (int i = 0; i < arrayFiles.length; i++) {
				arrayFiles[i].delete();
			}
		}
			
	}

	/**
	 * This method clears persistent cache zone of all files that are
	 * stored for the specified issue and removes their table rows.
	 * */
	public void clearIssue(int issueId) {
		SQLiteDatabase ssOpenHelperDatabase = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		Cursor c;
		// Only persistent rows of this issue are affected. Temporary rows with the same issueid
		// are kept.
		final String delString = "persist=1 AND issueid=" + issueId;
		c = ssOpenHelperDatabase.query("newcache", clearIssue_request,
				delString, null, null, null, null);
		if (c == null) {
			;
		} else {
			c.moveToFirst();
			if (c.getCount() > 0) {
				do {
					String cachedFileName = c.getString(1);
					// Stored file names are resolved against the persistent files directory.
					File cachedFile = new File(GalteRoApplication
							.getExternalFiles(), cachedFileName);
					if (cachedFile.exists()) {
						cachedFile.delete();
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		ssOpenHelperDatabase.delete("newcache", delString, null);
	}

	/**
	 * Drops single data file record from the cache, so that next time the
	 * data is retrieved from the net rather than from cache.
	 * 
	 * @param info
	 *            descriptor information that allows to search for particular
	 *            file in storage. The record with corresponding resource_url
	 *            is deleted; a failed deletion is logged.
	 * */
	public void drop(CachedFileInfo info) {
		SQLiteDatabase ssOpenHelperDatabase = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		// Every row for the URL is removed, in both zones. The file itself stays on storage.
		int n = ssOpenHelperDatabase.delete("newcache", "resource_url=?", new String[] { String.valueOf(info.getUrl()) });
		if (n <= 0) {
			Log.e(TAG, "Error on removing single file from cache");
			Log.e(TAG, info.toString());
		}
	}

	public boolean isResumeDownloadInfoExists(String resourceUrl) {
		SQLiteDatabase ssOpenHelperDatabase = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		Cursor cr = ssOpenHelperDatabase.query("resumedcache", isResumeDownloadInfoExists_request, "resource_url=?", new String[] { String.valueOf(resourceUrl) }, null, null, null);
		boolean ret = false;
		String localFileName = null;
		long locaLength = -1;
		cr.moveToFirst();
		ret = cr.getCount() != 0;
		if (ret) {
			localFileName = cr.getString(0);
			locaLength = cr.getLong(1);
		}
		cr.close();
		if (ret) {
			if ((localFileName != null) && (!localFileName.equals(""))) {
				File localFile = new File(localFileName);
				// A record is usable only when the local file length still equals the stored
				// partlen. Otherwise both the file and the record are discarded.
				ret = (localFile.length() == locaLength);
				if (!ret) {
					localFile.delete();
					ssOpenHelperDatabase.delete("resumedcache", "resource_url=?", new String[] { String.valueOf(resourceUrl) });
				}
			} else {
				// A record with an empty local file name reports no resumable data but keeps its
				// row.
				ret = false;
			}
		}

		return ret;
	}

	public void setExpirationHeadersOnRequest(String url, HttpURLConnection httpURLConn) {
		SQLiteDatabase ssOpenHelperDatabase = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = ssOpenHelperDatabase.query("resumedcache", setExpirationHeadersOnRequest_request, "resource_url=?", new String[] { String.valueOf(url) }, null, null, null);
		cr.moveToFirst();
		if (!cr.isNull(0)) {
			httpURLConn.setRequestProperty("If-None-Match", cr.getString(0));
		}
		if (!cr.isNull(1)) {
			// The stored value is passed as milliseconds since the epoch, the same unit
			// getLastModified returns.
			httpURLConn.setIfModifiedSince(cr.getLong(1));
		}
		cr.close();
	}

	public void setResumeDownloadHeadersOnRequest(String url, HttpURLConnection httpURLConn) {
		SQLiteDatabase ssOpenHelperDatabase = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = ssOpenHelperDatabase.query("resumedcache", setResumeDownloadHeadersOnRequest_request, "resource_url=?", new String[] { String.valueOf(url) }, null, null, null);
		cr.moveToFirst();
		if (!cr.isNull(0)) {
			long resumeFrom = cr.getLong(0);
			// partlen 0 sends no Range header, so a fresh download makes a plain request. partlen
			// 400 sends "bytes=400-", asking for the rest of the resource.
			if (resumeFrom > 0) {
				httpURLConn.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
			}
		}
		cr.close();
	}

	public boolean proceedHTTPResponse(String url, HttpURLConnection httpURLConn) {
		boolean rowExists = false, ret;
		SQLiteDatabase ssOpenHelperDatabase = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		String acceptRanges = httpURLConn.getHeaderField("Accept-Ranges");
		String ETag = httpURLConn.getHeaderField("ETag");
		long lastModified = httpURLConn.getLastModified();
		int contentLength = httpURLConn.getContentLength();
		// A download is treated as resumable only if the server takes byte ranges and reports a
		// positive length. getContentLength gives -1 when the length is unknown.
		ret = (acceptRanges != null && acceptRanges.equals("bytes") && contentLength > 0);
		if (ret) {
			// A validator (ETag or Last-Modified) is also required, so a later request can tell
			// whether the resource changed.
			ret = ((ETag != null && !ETag.equals("")) || (lastModified > 0));
		}

		if (ret) {
			Cursor cr = ssOpenHelperDatabase.query("resumedcache", proceedHTTPResponse_request, "resource_url=?", new String[] { String.valueOf(url) }, null, null, null);
			cr.moveToFirst();
			rowExists = (cr.getCount() != 0);
			long partiaLength, totaLength;
			if (rowExists) {
				partiaLength = cr.getLong(0);
				totaLength = cr.getLong(1);
			} else {
				partiaLength = 0;
				totaLength = contentLength;
			}
			// Resuming is valid only when the bytes still to come plus the bytes already stored
			// add up to the recorded total. For example, contlen 1000 with partlen 400 needs a
			// partial response of 600. A new row has partlen 0 and total = contentLength, so it
			// always passes.
			ret = ((contentLength + partiaLength) == totaLength);
			cr.close();
		}

		if (!ret) {
			// Any failed condition drops the resume record, so the next attempt starts from byte
			// zero.
			ssOpenHelperDatabase.delete("resumedcache", "resource_url=?", new String[] { String.valueOf(url) });
		} else {
			ContentValues cv = new ContentValues();

			if (ETag != null && !ETag.equals("")) {
				cv.put("etag", ETag);
			}
			// getLastModified returns 0 when the header is absent, so 0 is not stored.
			if (lastModified != 0) {
				cv.put("lastmoddate", lastModified);
			}
			// An existing row only gets its validators refreshed; partlen and contlen stay as they
			// were.
			if (rowExists) {
				ssOpenHelperDatabase.update("resumedcache", cv, "resource_url=?", new String[] { String.valueOf(url) });
			} else {
				// A new record starts at partlen 0 with the full length as the total.
				cv.put("contlen", contentLength);
				cv.put("partlen", 0);
				cv.put("resource_url", url);
				ssOpenHelperDatabase.insert("resumedcache", null, cv);
			}
		}
		return ret;
	}

	public void removeResumeDownloadInfo(String url) {
		SQLiteDatabase ssOpenHelperDatabase = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		ssOpenHelperDatabase.delete("resumedcache", "resource_url=?", new String[] { String.valueOf(url) });
	}

	public long getPartialLength(String url) {
		SQLiteDatabase ssOpenHelperDatabase = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = ssOpenHelperDatabase.query("resumedcache", getPartialLength_request, "resource_url=?", new String[] { String.valueOf(url) }, null, null, null);
		cr.moveToFirst();
		long ret;
		if (cr.getCount() > 0) {
			ret = cr.getLong(0);
		} else {
			// A URL with no resume record reports 0 bytes downloaded.
			ret = 0;
		}
		cr.close();
		return ret;
	}

	public void updatePartialLength(String url, String localFileName) {
		SQLiteDatabase ssOpenHelperDatabase = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		File f;
		long len;
		f = new File(localFileName);
		len = f.length();

		ContentValues cv = new ContentValues();
		/*
		 * Only an existing resume record is updated; an empty local file
		 * removes the record instead.
		 */
		boolean hasRow;
		try {
			// Only an existing resume record is updated. This method never creates one.
			Cursor cr = ssOpenHelperDatabase.query("resumedcache", new String[] { "count() " }, "resource_url=?", new String[] { String.valueOf(url) }, null, null, null);
			cr.moveToFirst();
			hasRow = (cr.getInt(0) != 0);
			cr.close();
			if (hasRow == false) {
			    return;
			}
			if (len == 0) {
				ssOpenHelperDatabase.delete("resumedcache", "resource_url=?", new String[] { String.valueOf(url) });
				return;
			}
		} catch (Exception e) { return; }

		cv.put("resource_local", localFileName);
		cv.put("partlen", len);
		try {
			ssOpenHelperDatabase.update("resumedcache", cv, "resource_url=?", new String[] { String.valueOf(url) });
		} catch (Exception e) {
		};
	}
	
	/**
	 * The function upgrades the database data from old 5th version to new 6-th version
	 * */
	public static void upgradeDBFromFiveToSixthRevision(SQLiteDatabase db) {
	    // 1. Prepare database
	    ContentValues cv = new ContentValues();
	    // The index keeps its name when its table is renamed. Dropping it first lets the index be
	    // created again on the new table.
	    db.execSQL("DROP INDEX IF EXISTS newcacheidx");
	    db.execSQL("ALTER TABLE newcache RENAME TO temporarycachetable");
	    // The new layout adds the nullable cnttype and cntencoding columns. Rows copied from the
	    // old table get null for both.
	    db.execSQL("CREATE TABLE IF NOT EXISTS newcache ( resource_url TEXT, filename TEXT, persist INTEGER, filesize INTEGER, issueid INTEGER, cnttype TEXT, cntencoding TEXT )");
	    db.execSQL("CREATE INDEX IF NOT EXISTS newcacheidx ON newcache ( resource_url , issueid )");
	    
	    // 2. Fetch data from old table
	    Cursor c = db.query("temporarycachetable", new String[] {"resource_url", "filename", "persist", "filesize", "issueid" }, null, null, null, null, null);
	    c.moveToFirst();
	    // All rows are copied in one transaction before the old table is dropped.
	    db.beginTransaction();
	    if(c.getCount() > 0) {
	        do {
	            cv.clear();
	            cv.put("resource_url", c.getString(0));
	            cv.put("filename", c.getString(1));
	            cv.put("persist", c.getInt(2));
	            cv.put("filesize", c.getInt(3));
	            cv.put("issueid", c.getInt(4));
	            cv.put("cnttype", (String)null);
	            cv.put("cntencoding", (String)null);
	            db.replace("newcache", null, cv);
	        } while(c.moveToNext());
	    }
	    db.setTransactionSuccessful();
	    db.endTransaction();
	    c.close();
	    db.execSQL("DROP TABLE temporarycachetable");
	}

	/**
	 * Describes a single cached file: its URL, local file name, cache zone,
	 * size and content headers. The local file name is either given, derived
	 * from the URL or built as a UUID of the URL. By default the size is
	 * unknown (-1), which makes the element non-cacheable.
	 * */
	public class CachedFileInfo {
		/** Cache element internal ID */
		private int id; // Called Issue
		/** Location of cached copy */
		private boolean mPersistent;
		/** url of resource */
		private String mURL;
		/** Short filename of resource */
		private String mNativeFileName;
		/** Path fragment appended to the cache directory path */
		private String localPathFragment = "";

		/** Size of content downloaded. -1 - resource cannot be cached */
		private long mSize;
		/** MIME type of information */
		private String mContenType;
		/** Content encoding */
		private String mContentEncoding;
		/** flag whether it's available */
		private boolean mHasContentEncoding;
		/** flag whether it's available */
		private boolean mHasContenType;

		/** Main constructor; the simplified one delegates to it */
		public CachedFileInfo(int issueId, boolean toPersistentCache, String url, String nativeFileName) {
			mPersistent = toPersistentCache;
			mSize = -1;
			id = -1;
			id = issueId;
			mURL = url;
			mNativeFileName = nativeFileName;
			mHasContentEncoding = false;
			mHasContenType = false;
		}
		
		/** Additional constructor for change of native file names with UUID and suffix (all in one) */
		public CachedFileInfo(int issueId, boolean toPersistentCache, String url, String suffix, String localPathFragment, boolean uuid) {
			String prefix = "";
			mPersistent = toPersistentCache;
			mSize = -1;
			id = -1;
			mHasContentEncoding = false;	
			mHasContenType = false;		
			
			id = issueId;
			mURL = url;
			this.localPathFragment = localPathFragment;
						
			if (uuid == false) {
				StringTokenizer st;
				st = new StringTokenizer(url, "/");
				/* Without a path fragment the previous URL segment becomes the name prefix */
				do {
					if (localPathFragment.equals("")) {
						prefix = mNativeFileName;
					}
					mNativeFileName = st.nextToken();
				} while (st.hasMoreTokens());
				StringBuffer sb = new StringBuffer(prefix + mNativeFileName);
				for (int i = 0; i < sb.length(); i++) {
					if (sb.charAt(i) == '?')
						sb.deleteCharAt(i);
				}
				mNativeFileName = sb.toString();
				if (suffix != null) {
					mNativeFileName = mNativeFileName.concat(suffix);
				}
			} else {
				// A name-based UUID of the URL bytes, so the same URL always maps to the same file
				// name.
				mNativeFileName = UUID.nameUUIDFromBytes(url.getBytes()).toString();
			}
			if (!localPathFragment.equals("")) {
				// Add path fragments 
				File folder = new File(getCachePath());
				if ( !folder.exists() ) {
					folder = new File(getCachePath());
					// mkdir creates only the last directory level, and its result is not checked.
					folder.mkdir();
				}
			}
		}

		/** Simplified constructor (without issue id and persistent flag). Cache will mark it as # -1 */
		public CachedFileInfo(String url, String nativeFileName) {
		    this(-1, false, url, nativeFileName);
		}
		
		/** Returns true if the file is kept in the persistent cache zone */
		public boolean getPersistentCacheFlag() {
			return mPersistent;
		}
		public String getUrl() {
			return mURL;
		}
		
		public boolean isCacheable() {
			// Size -1 marks an unknown or missing file, which is not cacheable. A size of 0 is
			// cacheable.
			return mSize >= 0L; 
		}
		
		protected void setFileSize(long size) {
			mSize = size; 
		}
		
		private String getCachePath() {
			File file = mPersistent ? GalteRoApplication.getExternalFiles() : GalteRoApplication.getExternalCache();
			// The fragment is appended with no separator, so a non-empty fragment has to begin
			// with "/". An empty fragment gives the zone directory itself.
			return file.getAbsolutePath() + localPathFragment;
		}

		/**
		 *  Updates size of file from the file on storage (-1 if it doesn't exist)
		 * */
		public void updateFileSize() {
			File f = new File(getCachePath() + "/" + mNativeFileName);
			mSize = -1L;
			if (f.exists()) { 
				mSize = f.length();
			}
		}
		
		/** Provides verification of data.
		 * Returns false if the file is missing or its size differs from the stored one.
		 * An unknown stored size is read from the file.
		 * */
		public final boolean verifyFile() {
			File f = new File(getCachePath() + "/" + mNativeFileName);
			boolean ret = false;
			if (f.exists()) {
				ret = true;
				// With an unknown size, existence alone passes, and the size is read from the file
				// as a side effect.
				if (mSize < 0) {
					updateFileSize();
				} else {
					ret = (f.length() == mSize);
				}
			}
			return ret;
		}
		
		public long getFileSize() {
			return mSize;
		}

		public int getIssueId() {
			return id; 
		}
		
		public void setIssueId(int id) {
			this.id = id;
		}
		
		protected String getShortFileName() {
			return mNativeFileName;
		}

		public String getFileName() {
			return getCachePath() + "/" + mNativeFileName;
		}

		@Override
		public String toString() {
			StringBuilder ret = new StringBuilder();

			ret.append("Issue ");
			ret.append(id);
			ret.append("\n");

			ret.append("URL [");
			ret.append(mURL);
			ret.append("]\n");

			ret.append("Localfile [");
			ret.append(mNativeFileName);
			ret.append("]\n");

			ret.append("Size ");
			ret.append(mSize);
			ret.append(" bytes\n");

			ret.append("In ");
			ret.append(mPersistent ? "persistent" : "temporary");
			ret.append("cache\n");

			return ret.toString();
		}   

		/** Sets mime-type of resource defined by URL */
		public void setContentType(String contentType) {
			// A blank or whitespace-only value counts as absent. A stored value is trimmed.
			if (contentType != null && contentType.trim().equals("") == false) {
				mHasContenType = true;
				mContenType = contentType.trim();							
			} else {
				mHasContenType = false;
				mContenType = null;				
			}
		}
		
		public void setContentEncoding(String contentEncoding) {
			if (contentEncoding != null && contentEncoding.trim().equals("") == false) {
				mHasContentEncoding = true;
				mContentEncoding = contentEncoding.trim();											
			} else {
				mHasContentEncoding = false;
				mContentEncoding = null;											
			}
		}
		
		/** Checks whether information about Mime type is available (stored in the object) */
		public boolean hasMimeType() {
			return mHasContenType;			
		}
		
		/** Checks whether ContentEncoding is available */
		public boolean hasContentEncoding() {
			return mHasContentEncoding;
		}
		
		public String getMimetype() {
			if (!mHasContenType) {
				// Callers check hasMimeType first; storeFileInCache does so before reading it.
				throw new IllegalStateException("No MIME type for file cache element!");
			}
			return mContenType;							
		}
		
		public String getContentEncoding() {
			if (!mHasContentEncoding) {
				// Callers check hasContentEncoding first, as storeFileInCache does.
				throw new IllegalStateException("No Content-Encoding for file cache element!");
			}
			return mContentEncoding;
		}
	}
}
