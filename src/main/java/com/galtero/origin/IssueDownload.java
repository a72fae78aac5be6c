/*
 * Fetches one issue's content from the local SQLite cache or by downloading issue XML, parses it
 * into an Issue object while writing page rows, and reports the result to a parent Handler. The
 * constructor resolves a pair of issue ids. It downloads when either id lacks cached rows or a
 * cookie is present, and otherwise loads from the database; in both cases it then starts this
 * HandlerThread. Downloaded buffers arrive through the ParallelDownloader listener callbacks. Each
 * is parsed on an IssuePagesParseThread by a SAX IssueHandler, and the serialized Issue is stored
 * in the "issues" table. A URL list shared by the callbacks and parse threads tracks when the
 * whole group is done. Static helpers query the same tables for cache checks, page ids and page
 * names.
 */
package com.galtero.origin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.downloader.IssueOrientationDB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * mDownloaderEventHandler is built in a field initializer with Handler(Callback), so it binds to
 * the looper of the thread that constructs this object, not to this HandlerThread's own looper.
 * handleMessage therefore runs on the constructing thread and ends this thread by calling
 * getLooper().quit(). The constructing thread must have a looper, or creating that Handler throws.
 */
public class IssueDownload extends HandlerThread implements Handler.Callback, IOnDownloadToMemoryCompleteListener  {

	/**
	 * Sent to the parent handler with the Issue in obj; every send in this class passes 0 for arg1
	 * and arg2.
	 */
	public static final int MSG_ISSUERECEIVED = 16;
	/**
	 * Sent to the parent handler without a payload when parsing fails or a database fallback
	 * yields no issue.
	 */
	public static final int MSG_ISSUERECEIVEFAILED = 17;
	/**
	 * Internal message for the cache-only path: forwards mIssue to the parent and quits the
	 * looper.
	 */
	public static final int MSG_CONTENTFROMCACHE = 18;
	/**
	 * Internal message sent after a download group is finished: unregisters the download listener
	 * and quits the looper.
	 */
	public static final int MSG_ISSUE_DOWNLOAD_QUIT = 19;
	
    private static final String LOG_TAG = "IssueDownload";
	/**
	 * Parse thread for the most recent completed download; each completion replaces it, so
	 * shutdown() reaches only the latest one.
	 */
	private IssuePagesParseThread workingThread;
	/**
	 * Last database-loading thread started, kept so shutdown() can interrupt it.
	 */
	private Thread workingThreadDB;
	ParallelDownloader mDL;
	/**
	 * First id of the pair, set only on the download path; it decides which parsed issue becomes
	 * mIssue and which id the database fallback loads.
	 */
	private int portraitIssueId;
	private Handler mParentHandler;

	/**
	 * Written by parse threads and by database-load callbacks; the first issue whose id equals
	 * portraitIssueId ends up here.
	 */
	private Issue mIssue = null;

	private Handler mDownloaderEventHandler = new Handler(this);
	
	/**
	 * Group id returned by the downloader, -1 until a download is started; listener callbacks for
	 * any other group are ignored.
	 */
	private int mgid = -1;

	public IssueDownload(int issueId, Handler reportHandler, String pathToSave) {
		super("");
		
		mParentHandler = reportHandler;
		
		String cookie = GalteRoApplication.getInstance().getCookieString();
		Pair<Integer, Integer> ids = IssueOrientationDB.getDualIssueInfo(issueId);
		List<String> urylArray = new ArrayList<String>();

		mDL = ParallelDownloader.getInstance();
		
		// NoDBRecord becomes true when any id of the pair lacks its "issues" row or its page rows;
		// with ids (5,5) only one check is made, with (5,6) both must be cached.
		boolean NoDBRecord = false;
		if (ids.first.intValue() == ids.second.intValue()) {
			NoDBRecord = !checkIssueInDB(ids.first.intValue());
		} else {
			NoDBRecord = !(checkIssueInDB(ids.first.intValue()) && checkIssueInDB(ids.second.intValue()));
		}
		
		
		// A cookie forces a fresh download even when everything is cached.
		if(NoDBRecord || cookie != null){

			portraitIssueId = ids.first.intValue();
			
			// With a cookie both ids are downloaded. Without one, only the uncached ids are: for
			// ids (10,11) with 10 cached, the list holds only the URL for 11.
			if (cookie != null) {
				urylArray.add(generateIssueContentURL(ids.first.intValue()));
				if (ids.first.intValue() != ids.second.intValue()) {
					urylArray.add(generateIssueContentURL(ids.second.intValue()));
				}
			} else {
				if (!checkIssueInDB(portraitIssueId)) {
					urylArray.add(generateIssueContentURL(ids.first.intValue()));
				}
				
				if (ids.first.intValue() != ids.second.intValue()) {
					if (!checkIssueInDB(ids.second.intValue())) {
						urylArray.add(generateIssueContentURL(ids.second.intValue()));
					}
				}
			}
			
			// The listener is registered before the group starts, so completion and error
			// callbacks for this group reach this object.
			mDL.addMemoryDownloadListener(this);
			// The same list is passed as the URL list and as the user object; callbacks read it
			// back from dmi.user and remove finished URLs, so its size counts outstanding
			// downloads.
			mgid = mDL.downloadGroupToMemoryWithCookies(urylArray, urylArray, GalteRoApplication.getInstance().getCookieString());	
		}else{
			// Cache path: only the first id of the pair is loaded, and the callback stores it and
			// hands the forward step to handleMessage.
			workingThreadDB = IssueDownload.loadIssueFromDBAsync(ids.first.intValue(), 
					mParentHandler, 
					new IOnLoadIssueDataFromDBListener () {					
						@Override
						public void onLoadIssueDataFromDB(Issue localIssue) {
							mIssue = localIssue;
							mDownloaderEventHandler.obtainMessage(MSG_CONTENTFROMCACHE).sendToTarget();
						}});
		}
		// Starting the thread creates the looper that handleMessage later quits through
		// getLooper().
		this.start();
	}
	
    /**
     * Interrupts whichever worker threads are still alive and drops the references. Interrupting
     * the parse thread makes its SAX handler throw at the next element. Interrupting the database
     * thread stops memory setup of the Issue it is loading. The looper and the download listener
     * are left as they are.
     */
    public void shutdown() {    	       	
    	if (workingThread != null) {
    		if (workingThread.isAlive()) {
    			workingThread.interrupt();
    			workingThread = null;
    		}
    	}
        
    	if (workingThreadDB != null) {
        	if (workingThreadDB.isAlive()) {
        		workingThreadDB.interrupt();
        		workingThreadDB = null;
            }
        }
    }
	
	/**
	 * Builds the request URL from the configured global base. For a base B and id 42 the result is
	 * "B?id_issue=-42".
	 */
	private String generateIssueContentURL(int issueId) {
		StringBuilder urlb = new StringBuilder(Config.getGlobalUrl(GalteRoApplication.getInstance()));
		urlb.append("?id_issue=");
		urlb.append('-');
		urlb.append(issueId);
		return urlb.toString();
	}
		
	/**
	 * Receives the Issue produced by IssuePagesLoadDBThread, delivered through a closure posted to
	 * the callback handler.
	 */
	public interface IOnLoadIssueDataFromDBListener {
		void onLoadIssueDataFromDB(Issue mResult); 
	}
	
	/**
	 * Returns true only when exactly one "issues" row has this id and at least one "pages" row has
	 * it as iid. Example: an issue row present but zero page rows gives false.
	 */
	public static boolean checkIssueInDB(int issueId) {
        boolean ret = true;
        SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
        // check issues information
        Cursor cs = db.query("issues", new String[]{"count()"}, "id="+issueId, null, null, null, null);
        cs.moveToFirst();
        // ANDing with ret keeps a false from the first query even when the second succeeds.
        ret = ret && (cs.getInt(0) == 1);
        cs.close();
        // check pages information
        cs = db.query("pages", new String[]{"count()"}, "iid="+issueId, null, null, null, null);
        cs.moveToFirst();
        ret = ret && (cs.getInt(0) > 0);
        cs.close();
        return ret;
	} 
	
	/**
	 * Synchronous loader. It returns null when the issue row is missing or the blob cannot be
	 * deserialized. On InterruptedException from fromByteArray, it returns the Issue as far as it
	 * was filled.
	 */
	public static Issue loadIssueFromDB(int issueId) {
		Issue ret = null;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cs = db.query("issues", new String[]{"value"}, "id="+issueId, null, null, null, null);
	    cs.moveToFirst();
	    // The id is unique only if the table keeps it so; a count other than one is treated as
	    // absent.
	    if (cs.getCount() == 1) {
	    	byte[] contentBin = cs.getBlob(0);
	    	cs.close();
	    	ret = new Issue();
	    	try {
	    		ret.fromByteArray(contentBin);
	    	} catch (IOException ex) {
	    		Log.v(LOG_TAG, "Exception in fromByteArray()", ex);
	    		ret = null;
	    	} catch (InterruptedException ex) {
	    		// interruption keeps the issue object as it is
	    	}
	    } else {
	        cs.close();
	    }
		return ret;
	}
	
    /**
     * Background loader for one issue row. On success it posts a closure to the callback handler.
     * When the stored blob cannot be read, it deletes that issue's cached rows and posts a second
     * kind of closure. An interrupt produces no notification at all.
     */
    static class IssuePagesLoadDBThread extends Thread {
        private static final String LOG_TAG = "IssuePagesLoadDBThread";
        private static final boolean DEBUG = false;
        
        int mIssueId;
        Handler mCallbackHandler;
        IOnLoadIssueDataFromDBListener mCallback; 
        
        /**
         * Read by interrupt() from another thread to stop deserialization of the object being
         * built.
         */
        Issue mResult;
        
        public IssuePagesLoadDBThread(int issueId, Handler callbackHandler, IOnLoadIssueDataFromDBListener callback) {
            super("IssuePagesLoadDBThread");       	
        	mIssueId = issueId;
        	mCallbackHandler = callbackHandler;
        	mCallback = callback;
        	mResult = null;
        }
        
        @Override
        public void interrupt() {
        	// Stopping the Issue's memory setup lets a running fromByteArray end early; run()
        	// catches the resulting InterruptedException.
        	if (mResult != null) {
        		mResult.interruptMemoryStructuresSetup();
        		mResult = null;
        	}

        	super.interrupt();
        }
        
        @Override
        public void run() {
        	
        	// Set when fromByteArray is interrupted, because that path clears mResult and must not
        	// notify.
        	boolean isArtificiallyInterrupted = false;
        	
			SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
			Cursor cs = db.query("issues", new String[]{"value"}, "id="+mIssueId, null, null, null, null);
			// True only when the blob exists but fromByteArray throws IOException.
			boolean reloadIssueData = false;

		    cs.moveToFirst();
		    // When no single row matches, mResult stays null and the notification path below is
		    // still taken with a null result.
		    if (cs.getCount() == 1) {
		    	byte[] contentBin = cs.getBlob(0);
		    	cs.close();
		    	mResult = new Issue();
		    	try {
		    		mResult.fromByteArray(contentBin);
		    	} catch (IOException ex) {
		    		Log.v(LOG_TAG, "Exception in fromByteArray()", ex);
		    		mResult = null;
		    		reloadIssueData = true;
		    	} catch (InterruptedException ex) {
		    		Log.v(LOG_TAG, "Interrupted in fromByteArray()", ex);
		    		mResult = null;
		    		isArtificiallyInterrupted = true;
		    	}
		    } else {
		        cs.close();
		    }

		    // test if interrupted
		    if (this.isInterrupted() || isArtificiallyInterrupted) {
		    	mResult = null;
		    	return;
		    }

		    if (!reloadIssueData) {
		    	// notify client thread
		    	if (mCallbackHandler != null && mCallback != null) {
			    	mCallbackHandler.post(new IssueDownloadIssuePagesLoadDBThreadClosure(this));
		    	}
		    } else {
		    	// clear issue from DB that faced with error reading it
		    	{
			        db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
			        db.beginTransaction();
			        db.delete("issues", "id="+mIssueId, null);
			        db.delete("specpages", "iid="+mIssueId, null);
			        db.delete("pages", "iid="+mIssueId, null);
			        db.setTransactionSuccessful();
			        db.endTransaction();
		    	}
		    	
		    	// This path checks only the handler, not the listener.
		    	if (mCallbackHandler != null) {
			    	mCallbackHandler.post(new IssueDownloadIssuePagesLoadDBThreadClosure2(this));
		    	}
		    }
        }
    }
    
    /**
     * Returns the already started thread so the caller can interrupt it later through shutdown().
     */
    static public Thread loadIssueFromDBAsync(int issueId, Handler callbackHandler, IOnLoadIssueDataFromDBListener callback) {
    	Thread ret = new IssuePagesLoadDBThread(issueId, callbackHandler, callback);
    	ret.start();
    	return ret;
    }
	
	public static String getPageNameById(int magazineId, int issueId, int pageId) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		// Returns the page name, or "" when zero or several pages match.
		Cursor cs = db.query("pages", new String[]{"name"}, "iid="+issueId+" AND id="+pageId, null, null, null, null);
	    String ret="";
		cs.moveToFirst();
	    if (cs.getCount() == 1) {
	    	ret = cs.getString(0);
	    }
	    cs.close();
		return ret;
	}
	
	/**
	 * Maps a caller index to the stored sequential_page: any index i >= 0 becomes i+1, -1 and -2
	 * swap, and other negatives pass unchanged. Examples: 0 gives 1, -1 gives -2, -3 stays -3.
	 * Returns -1 unless exactly one page matches.
	 */
	public static int getIdByIndex(int issueId, int pageIndex) {

		if (pageIndex >= 0) {
			pageIndex++;
		}
		
		else if (pageIndex == -1) {
			pageIndex = -2;
		}
		
		else if (pageIndex == -2) {
			pageIndex = -1;
		}
		
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cs = db.query("pages", new String[]{"id"}, "iid="+issueId+" AND sequential_page="+pageIndex, null, null, null, null);
	    int ret=-1;
	    cs.moveToFirst();
	    if (cs.getCount() == 1) {
	    	ret = cs.getInt(0);
	    }
	    cs.close();
	    return ret;
	}

    /**
     * Gets a page id in the database by its sequential page number, without index remapping.
     */
    public static int getIdBySequentialPage(int issueId, int sequentialPage) {
        SQLiteDatabase db = GalteRoApplication.getInstance()
                                .getDatabaseHelper()
                                .getReadableDB();

        String qs = "iid="+issueId+" AND sequential_page=" + sequentialPage;
        Cursor cs = db.query(   "pages",
                                new String[]{"id"},
                                qs,
                                null, null, null, null);
        // -1 is returned when zero or several pages match.
        int ret = -1;
        cs.moveToFirst();

        if (cs.getCount() == 1) {
            ret = cs.getInt(0);
        }

        cs.close();

        return ret;
    }
    
    @Override
    public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
        if (mgid == dmi.groupId) {
            List<String> urls = (List<String>)dmi.user;
        	workingThread = new IssuePagesParseThread(urls, dmi);
            workingThread.start(); 
        }
    }
    
    @Override
    public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
    	// A failed download counts as finished for the group. When no URL is left and no portrait
    	// issue was parsed, the portrait id is loaded from the database as a fallback.
    	if (dmi.groupId == mgid) {
    		List<String> urls = (List<String>)dmi.user;
    		// The list is shared with the parse threads, which also remove their URL from it.
    		urls.remove(dmi.url);
    		if (urls.size() == 0 && mIssue == null) {
  			
    			workingThreadDB = 
    					IssueDownload.loadIssueFromDBAsync(portraitIssueId, 
    							mParentHandler, 
    							new IOnLoadIssueDataFromDBListener () {
			    					@Override
									public void onLoadIssueDataFromDB(Issue localIssue) {
										mIssue = localIssue;
										
										// The fallback result decides the message to the parent;
										// the quit message follows in either case.
										if (mIssue == null) {				
											mParentHandler.obtainMessage(MSG_ISSUERECEIVEFAILED).sendToTarget();
										}
										else {
											mParentHandler.obtainMessage(MSG_ISSUERECEIVED, 0, 0, mIssue).sendToTarget();
										}
												
										mDownloaderEventHandler.obtainMessage(MSG_ISSUE_DOWNLOAD_QUIT).sendToTarget();
									}
    							});
    		}
    	}
    }

    @Override
    public boolean handleMessage(Message msg) {
    	boolean isHandled = true;
    	switch (msg.what) {
    		case MSG_CONTENTFROMCACHE:
    			mParentHandler.obtainMessage(MSG_ISSUERECEIVED, 0, 0, mIssue).sendToTarget();
    			// The cache path never registered the download listener, so it only quits.
    			getLooper().quit();
    			break;
    		case MSG_ISSUE_DOWNLOAD_QUIT:
    			// Unregistering first means the shared downloader stops calling this object once
    			// the group is done.
    			mDL.removeMemoryDownloadListener(this);
    			getLooper().quit();
    			break;
    		default:
    			isHandled = false;
    			break;
    	}
    	return isHandled;
    }
	
   /**
    * Parses one downloaded buffer, stores the result, and updates the outer object's shared state
    * (mIssue, workingThread and the URL list).
    */
   private class IssuePagesParseThread extends Thread {
    	private static final String TAG = "IssuePagesParseThread"; 
    	private static final boolean DEBUG_LOGGING = false;
    	
        private List<String> urls;
    	private ParallelDownloader.DownloadMemoryInfo rawData;
    	
    	private IssueHandler issueHandler;
    	private Issue result; 
    	
    	public IssuePagesParseThread(List<String> u, ParallelDownloader.DownloadMemoryInfo data) {
            super("IssuePagesParseThread");
            this.urls = u;
           	this.rawData = data;
        	
        	issueHandler = null;
        	result = null; 
        }
    	
    	@Override
    	public void interrupt() {
    		// Setting the parser's flag first makes the SAX callbacks throw at the next element,
    		// which ends Xml.parse sooner than the thread flag alone would.
    		if (issueHandler != null) {
    			issueHandler.interrupt();
    		}
    		super.interrupt();
    	}

    	@Override
    	public void run() {
    		
    		// Stays true only while every step succeeds; it picks the message sent at the end.
    		boolean success = true;
    		
    		SQLiteDatabase db = null;
    		try {
        		long tmark0 = System.currentTimeMillis();
     			db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
    			// new String(byte[]) decodes with the platform default charset.
    			String xmlStream = new String(rawData.data);
        		
    			long tmark1 = System.currentTimeMillis();
    			
    			// Checked before any transaction is opened, so nothing needs rolling back here.
    			if (this.isInterrupted()) {
    				throw new Exception("Interrupted"); 
    			}
    			
    			long tmark2 = System.currentTimeMillis();
    		
        		//  Parse the file
        		// 		the handler polls repeatedly to test for cancellation
        		db.beginTransaction();
        		
        		issueHandler = new IssueHandler(db);
    			// A SAXException from the handler, including the one for interruption, leaves this
    			// call and reaches the catch below.
    			Xml.parse(xmlStream, issueHandler);
    			
    			db.setTransactionSuccessful();
    			db.endTransaction();

    			tmark1 = System.currentTimeMillis();
    			
    			if (this.isInterrupted()) {
    				throw new Exception("Interrupted"); 
    			}
    			
    			tmark2 = System.currentTimeMillis();
    	
    			// PARSE 
    			
    			result = issueHandler.getIssue();
    			issueHandler = null;
    			
    			// ISSUE PARSING IS DONE
    			if (result == null) {
    				// A missing issue is handled the same way as an interruption.
    				throw new Exception("Interrupted");
    			}
    			else {
    				// Only the issue matching the portrait id becomes mIssue; the other id of the
    				// pair is stored only in the database.
    				if (result.getIssueId() == portraitIssueId) {
    					mIssue = result;
    				}
    				
    				// Fix bad or not ready Omniture reportsuite name
    				int dbIssueId = result.getIssueId();
        			// An empty report suite is replaced by "examplesuite" plus the publisher id;
        			// publisher 7 gives "examplesuite7".
        			if (result.isOmnitureActive()) {
        				if (result.getOmnitureReportSuite().equals("")) {
            				// if the report suite is empty, then let's create a name based on publisherId
        					result.setOmnitureReportSuite("examplesuite" + result.getPublisherId());
            			}
        			}

					tmark1 = System.currentTimeMillis();
    	    		
    				if (db != null) {
    					tmark1 = System.currentTimeMillis();
    					// replace data in database
    					db.beginTransaction();
    					{
	    					// The existing row is deleted and a new one inserted within a second
	    					// transaction, so a failure leaves the old row in place.
	    					Cursor cs = db.query("issues", new String[]{"value"}, "id="+dbIssueId, null, null, null, null);
	    					// A null cursor counts as a database error: no row is inserted and the
	    					// thread reports failure.
	    					if (cs != null) {
	    						boolean recordExist = false;
	    						cs.moveToFirst();
	    						if (cs.getCount() == 1) {
	    							recordExist = true;
	    						}
	    						cs.close();
	    						if (recordExist) {
	    							db.delete("issues", "id="+dbIssueId, null);
	    						}
	    					}
	    					else {
								// an internal sqlite or sql error
								success = false;
							}
    						
    						// Throwing here skips setTransactionSuccessful, so the finally block
    						// rolls back the delete above.
    						if (this.isInterrupted()) {
    	    					throw new Exception("Interrupted");
    	    				}
    						
    						// still no errors
    						if (success) {
    							ContentValues cv = new ContentValues();
		    					cv.put("id", result.getIssueId());
		    					// asByteArray produces the blob that fromByteArray reads back in
		    					// the database loaders.
		    					cv.put("value", result.asByteArray());
		    					db.insert("issues", null, cv);
    						}
    					}
    					db.setTransactionSuccessful();
    					db.endTransaction();
    					tmark2 = System.currentTimeMillis();
    				}
    			}
    		} catch(Exception ex) {
    			Log.v(TAG, "Exception when parsing issues list file from server", ex);
    			success = false;
    		} finally {
    			// Ends a transaction still open after an exception without marking it successful,
    			// which rolls it back.
    			if(db != null && db.inTransaction()) {
    				db.endTransaction();
    			}
    		}
    		
    		// An interrupt that arrives after all work is done still counts as failure.
    		if (success && this.isInterrupted()) {
    			success = false;
    		}
    		
    		// On failure the thread returns before the URL bookkeeping below, so its URL stays in
    		// the shared list.
    		if (!success) {
    			mParentHandler.obtainMessage(MSG_ISSUERECEIVEFAILED).sendToTarget();
				workingThread = null;
    			return;
    		}
    		
    		// check and remove url
			urls.remove(rawData.url);
			if (urls.size() == 0) {
				// ok, we have issue here parsed
				
				if (mIssue == null) {
					workingThreadDB = IssueDownload.loadIssueFromDBAsync(portraitIssueId, 
							mParentHandler, 
							new IOnLoadIssueDataFromDBListener () {
    			    	
    					@Override
						public void onLoadIssueDataFromDB(Issue localIssue) {
							mIssue = localIssue;
							
							if (mIssue != null) {
								mParentHandler.obtainMessage(MSG_ISSUERECEIVED, 0, 0, mIssue).sendToTarget();
							}
							else {
								mParentHandler.obtainMessage(MSG_ISSUERECEIVEFAILED).sendToTarget();
							}
								
							mDownloaderEventHandler.obtainMessage(MSG_ISSUE_DOWNLOAD_QUIT).sendToTarget();
						}
					});
				}
				else {
					if (mIssue != null) {
						mParentHandler.obtainMessage(MSG_ISSUERECEIVED, 0, 0, mIssue).sendToTarget();
					} else {
						mParentHandler.obtainMessage(MSG_ISSUERECEIVEFAILED).sendToTarget();
					}
					
					mDownloaderEventHandler.obtainMessage(MSG_ISSUE_DOWNLOAD_QUIT).sendToTarget();
				}
			}
    		
			workingThread = null;
    	} // end run()
    	
    	
    }    	
	
	/**
	 * SAX handler that builds the Issue in memory and writes pages and specpages rows to the given
	 * database as elements are read. It must run inside the caller's transaction so an aborted
	 * parse can be rolled back. Every element except issue assumes an issue element came earlier,
	 * and special pages also assume an earlier page element.
	 */
	private class IssueHandler extends DefaultHandler {
	    private static final String LOG_TAG = "IssueDownload.IssueHandler";
	    
	    private Issue mResult;
	    private ArrayList<Issue.SearchType> mResultSearchTypes;
	    
	    /**
	     * mOpenTag holds the current element name and the stack its ancestors; they are pushed at
	     * each start and popped at each end.
	     */
	    private Stack<String> mOpenTags;
	    private String mOpenTag;
	    
	    private Issue.Page mResPage;
	    private Issue.SearchType mResSearchType;
	    private Issue.Background mResBk;
	    
	    /**
	     * True between the start and end of an interstitials, foldouts or barndoors element;
	     * inside it, iPhone, iPad, Android, foldout and barndoor elements become special pages.
	     */
	    private boolean interstitialMode;
	    
	    private SQLiteDatabase db;
	    /**
	     * Row for the current page, cleared at each page start and written at its end. Audio
	     * attributes are added to it too, so they are saved only when the audio element lies
	     * inside the page.
	     */
	    private ContentValues cv;
	    private ContentValues interstitialCv;
	    
	    /**
	     * Id of the most recent page element, used to delete its old row before the new one is
	     * written.
	     */
	    private int pageId;
	    
	    /**
	     * Volatile because interrupt() sets it from another thread while the parser thread polls
	     * it.
	     */
	    private volatile boolean isInterrupted;
	    
	    public IssueHandler(SQLiteDatabase db) {
	       mResult = null;
	       mResultSearchTypes = new ArrayList<Issue.SearchType>();
	
	       mOpenTags = new Stack<String>();
	       mOpenTag = null;
	       
	       mResPage = null;
	       mResSearchType = null;
           mResBk = null;
           
           interstitialMode = false;
           
           pageId = 0;
           
           this.db = db;
	       this.cv = new ContentValues();
	       this.interstitialCv = new ContentValues();
	       
	       isInterrupted = false;
	    }
	    
	    public void interrupt() {
	    	isInterrupted = true;
	    	// Also stops memory setup of an Issue that getIssue may be building.
	    	if(mResult != null) {
	    		mResult.interruptMemoryStructuresSetup();
	    	}
	    }
	    
	    /**
	     * Strips an optional leading '#' and reads base 16: "#FF00AA" and "FF00AA" both give
	     * 16711850. Values above 7FFFFFFF, such as "FFFFFFFF", throw NumberFormatException.
	     */
	    private int parseHexValue(String av) {
	    	if (av.startsWith("#")) {
		    	av = av.substring(1);
		    }
	    	return Integer.parseInt(av, 16);
	    }
	    
	    /**
	     * Finishes the Issue once parsing is done. An empty search-type list is stored as null
	     * rather than as an empty array. An interrupted page setup makes the result null.
	     */
	    public Issue getIssue() {
	    	if (mResult != null) {
	    		try {
		    		// fill structures with data
	    			mResult.setPages();
		    				    			    		
		    		int s = mResultSearchTypes.size();
		    		if (s == 0) {
		    			mResult.setSearchTypes(null);
		    		} else {
			    		Issue.SearchType[] ps = new Issue.SearchType[s];
			    		mResultSearchTypes.toArray(ps);
			    		mResult.setSearchTypes(ps);
		    		}
	    		} catch (InterruptedException ex) {
	    			// finishing
	    			mResult = null;
	    		}
	    	}
	    	return mResult;
	    }
	
	    @Override
	    public void startDocument() throws SAXException {
	        super.startDocument();
	    }
	
	    @Override
	    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Throwing aborts Xml.parse; this is how an interrupt from the parse thread takes
			// effect.
			if (isInterrupted) {
				throw new SAXException("Interrupted");
			}
	    	if (mOpenTag != null) {
	            mOpenTags.push(mOpenTag);
	    	}
	        mOpenTag = localName;
	        // Each issue element starts a new Issue, and unknown attributes are ignored.
	        // Boolean.parseBoolean gives false for anything other than "true" in any case. A
	        // malformed integer throws NumberFormatException and aborts the parse.
	        if (localName.equals("issue")) {
	            mResult = new Issue();
	            int j = attributes.getLength();
	            for(int i=0;i<j;i++) {
	                String attrName = attributes.getLocalName(i);
	                String attrValue = attributes.getValue(i);
	                if (attrName.equals("bypassed")) {
	                    mResult.setByPassed(Boolean.parseBoolean(attrValue));
	                } else if (attrName.equals("linkWindowsOnZoom")) {
	                    mResult.setLinkWindowsOnZoom(Boolean.parseBoolean(attrValue));
	                } else if (attrName.equals("disable_presentlinks")) {
	                    mResult.setDisablePresentlinks(Boolean.parseBoolean(attrValue));
	                } else if (attrName.equals("disable_autohidelink")) {
	                    mResult.setDisableAutohidelink(Boolean.parseBoolean(attrValue));
	                } else if (attrName.equals("page_slop")) {
	                    mResult.setPageSlop(Boolean.parseBoolean(attrValue));
	                } else if (attrName.equals("show_shadow")) {
	                    mResult.setShowShadow(Boolean.parseBoolean(attrValue));
	                } else if (attrName.equals("disableSeo")) {
	                    mResult.setDisableSeo(Boolean.parseBoolean(attrValue));
	                } else if (attrName.equals("side_arrows")) {
	                    mResult.setSideArrows(Boolean.parseBoolean(attrValue));
	                } else if (attrName.equals("rightToLeft")) {
	                    mResult.setRightToLeft(Boolean.parseBoolean(attrValue));
	                } else if (attrName.equals("Analytics_URL")) {
	                    mResult.setAnalyticsURL(attrValue);
	                } else if (attrName.equals("flipSpeed")) {
	                    mResult.setFlipSpeed(Integer.parseInt(attrValue));
	                } else if (attrName.equals("thumb_background_color")) {
	                    // Unlike blk_color, the thumb colors go through plain parseInt base 16, so
	                    // a leading '#' is not accepted there.
	                    mResult.setThumbBackgroundColor(Integer.parseInt(attrValue, 16));
	                } else if (attrName.equals("thumb_rollover_color")) {
	                    mResult.setThumbRolloverColor(Integer.parseInt(attrValue, 16));
	                } else if (attrName.equals("bookmarkActive")) {
	                    mResult.setBookmarkActive(Boolean.parseBoolean(attrValue));
	                } else if (attrName.equals("itemTarget")) {
	                    mResult.setItemTarget(attrValue);
	                } else if (attrName.equals("circular")) {
	                    mResult.setCircular(Boolean.parseBoolean(attrValue));
	                } else if (attrName.equals("verticalPosition")) {
	                    mResult.setVerticalPosition(attrValue);
	                } else if (attrName.equals("blk_color")) {
	                    mResult.setBlkColor(parseHexValue(attrValue));
	                } else if (attrName.equals("autohidelink")) {
	                    mResult.setAutohidelink(Boolean.parseBoolean(attrValue));
	                } else if (attrName.equals("presentlinks")) {
	                    mResult.setPresentLinks(Boolean.parseBoolean(attrValue));
	                } else if (attrName.equals("images_width")) {
	                    mResult.setImagesWidth(Integer.parseInt(attrValue));
	                } else if (attrName.equals("images_height")) {
	                    mResult.setImagesHeight(Integer.parseInt(attrValue));
	                } else if (attrName.equals("magazineid")) {
	                    mResult.setMagazineId(Integer.parseInt(attrValue));
	                } else if (attrName.equals("printerid")) {
	                    mResult.setPrinterId(Integer.parseInt(attrValue));
	                } else if (attrName.equals("flipAnimationActive")) {
	                    mResult.setFlipAnimationActive(Boolean.parseBoolean(attrValue));
	                } else if (attrName.equals("flipAudioActive")) {
	                    mResult.setFlipAudioActive(Boolean.parseBoolean(attrValue));
	                } else if (attrName.equals("rollOverAudioActive")) {
	                    mResult.setRollOverAudioActive(Boolean.parseBoolean(attrValue));
	                } else if (attrName.equals("publisherid")) {
	                    mResult.setPublisherId(Integer.parseInt(attrValue));
	                } else if (attrName.equals("omnitureActive")) {
	                    mResult.setOmnitureActive(Boolean.parseBoolean(attrValue));
	                } else if (attrName.equals("domain")) {
	                    mResult.setDomain(attrValue);
	                } else if (attrName.equals("visitorId")) {
	                    mResult.setVisitorId(attrValue);
	                } else if (attrName.equals("issueid")) {
	                    mResult.setIssueId(Integer.parseInt(attrValue));
	                } else if (attrName.equals("issueName")) {
	                    mResult.setIssueName(attrValue);
	                } else if (attrName.equals("publicationName")) {
	                    mResult.setPublicationName(attrValue);
	                } else if (attrName.equals("reverse")) {
	                    mResult.setReverse(Boolean.parseBoolean(attrValue));
	                } else if (attrName.equals("publisher_mail")) {
	                    mResult.setPublisherMail(attrValue);
	                } else if (attrName.equals("arrow_flip")) {
	                    mResult.setArrowFlip(Boolean.parseBoolean(attrValue));
	                } else if (attrName.equals("left_pages")) {
	                    mResult.setLeftPages(Integer.parseInt(attrValue));
	                } else if (attrName.equals("right_pages")) {
	                    mResult.setRightPages(Integer.parseInt(attrValue));
	                } else if (attrName.equals("zoom_type")) {
	                    mResult.setZoomType(Integer.parseInt(attrValue));
	                } else if (attrName.equals("contents_type")) {
	                    mResult.setContentsType(Integer.parseInt(attrValue));
	                } else if (attrName.equals("advertisers_type")) {
	                    mResult.setAdvertisersType(Integer.parseInt(attrValue));
	                } else if (attrName.equals("toolbar_type")) {
	                    mResult.setToolbarType(Integer.parseInt(attrValue));
	                } else if (attrName.equals("subscription")) {
	                    mResult.setSubscription(Boolean.parseBoolean(attrValue));
	                } else if (attrName.equals("offline_search")) {
	                    mResult.setOfflineSearch(attrValue);
	                } else if (attrName.equals("subscribe_thumb")) {
	                    mResult.setSubscribeThumb(attrValue);
	                } else if (attrName.equals("news_icon")) {
	                    mResult.setNewsIconUrl(attrValue);
	                } else if (attrName.equals("news")) {
	                    mResult.setNewsText(attrValue);
	                } else if (attrName.equals("news_url")) {
	                    mResult.setNewsUrl(attrValue);
	                } else if (attrName.equals("iOsHidePP")) {
	                    mResult.setHidePresentationPages(Boolean.parseBoolean(attrValue));
	                } else if (attrName.equals("omnitureReportSuite")) {
	                    mResult.setOmnitureReportSuite(attrValue);
	                } else if (attrName.equals("wishlist")) {
	                    mResult.setWishlistEnabled(Boolean.parseBoolean(attrValue));
	                }
	            }
	        } else if (localName.equals("page") || localName.equals("left") || localName.equals("right")) {
	            mResPage = mResult.new Page();
	            mResPage.setPageType(localName);
	
	            // new page handler
	            cv.clear();
	            cv.put("mid", mResult.getMagazineId());
	            cv.put("iid", mResult.getIssueId());
	            if (localName.equals("page")) {
	            	// The element kind is stored as type 0 for page, -1 for left and -2 for right.
	            	cv.put("type", 0);
	            } else if (localName.equals("left")) {
	            	cv.put("type", -1);
	            } else if (localName.equals("right")) {
	            	cv.put("type", -2);
	            }
	            
	            int j = attributes.getLength();
	            for(int i=0;i<j;i++) {
	                String attrName = attributes.getLocalName(i);
	                String attrValue = attributes.getValue(i);
	                if (attrName.equals("id")) {
	                    int iVal = Integer.parseInt(attrValue);
	                    // Remembered so endElement can delete any earlier row with this id.
	                    pageId = iVal;
	                    mResPage.setId(iVal);
	                    cv.put("id", iVal);
	                } else if (attrName.equals("url")) {
	                    cv.put("url", attrValue);
	                } else if (attrName.equals("pdf")) {
	                	cv.put("pdf", attrValue);
	                } else if (attrName.equals("thumb")) {
	                	cv.put("thumb", attrValue);
	                } else if (attrName.equals("sequential_page")) {
	                    int iVal = Integer.parseInt(attrValue);
	                    cv.put("sequential_page", iVal);
	                } else if (attrName.equals("sequence")) {
	                    int iVal = Integer.parseInt(attrValue);
	                    cv.put("sequence", iVal);
	                } else if (attrName.equals("name")) {
	                    cv.put("name", attrValue);
	                } else if (attrName.equals("width")) {
	                    int iVal = Integer.parseInt(attrValue);
	                    // Width and height are parsed as integers but stored as floats.
	                    cv.put("width", (float)iVal);
	                } else if (attrName.equals("height")) {
	                    int iVal = Integer.parseInt(attrValue);
	                    cv.put("height", (float)iVal);
	                } else if (attrName.equals("xml")) {
	                    cv.put("xml", attrValue);
	                } else if (attrName.equals("contentType")) {
	                	cv.put("contentType", attrValue);
	                } else if (attrName.equals("iphoneImage")) {
	                	cv.put("iphoneImage", attrValue);
	                } else if (attrName.equals("cornerMessage")) {
	                	boolean bVal = Boolean.parseBoolean(attrValue);
	                    // Booleans are stored as 1 or 0.
	                    cv.put("cornerMessage", bVal ? 1 : 0);
	                } else if (attrName.equals("advertiser")) {
	                    cv.put("advertiser", attrValue);
	                } else if (attrName.equals("status")) {
	                    cv.put("status", attrValue);
	                } else if (attrName.equals("hardpage")) {
	                	boolean bVal = Boolean.parseBoolean(attrValue);
	                    cv.put("hardpage", bVal ? 1 : 0);
	                } else if (attrName.equals("rotation")) {
	                    int iVal = Integer.parseInt(attrValue);
	                    cv.put("rotation", iVal);
	                } else if (attrName.equals("closeAudioOnFlip")) {
	                	boolean bVal = Boolean.parseBoolean(attrValue);
	                    cv.put("closeAudioOnFlip", bVal ? 1 : 0);
	                } else if (attrName.equals("type")) {
	                    // The attribute "type" goes to the "sizetype" column because "type"
	                    // already holds the page kind.
	                    cv.put("sizetype", attrValue);
	                } else if (attrName.equals("hPos")) {
	                    cv.put("hPos", attrValue);
	                } else if (attrName.equals("vPos")) {
	                    cv.put("vPos", attrValue);
	                }
	            }
	        } else if (localName.equals("interstitials") || localName.equals("foldouts") || localName.equals("barndoors")) {
	        	interstitialMode = true;
	        } else if (localName.equals("slideout") || localName.equals("vertical") || (interstitialMode && (localName.equals("iPhone") || localName.equals("iPad") || localName.equals("Android") || localName.equals("foldout") || localName.equals("barndoor")))) {
	            Issue.Page interstitial = mResult.new Page();
	            interstitial.setPageType(localName);
	            
	            interstitialCv.clear();
	            interstitialCv.put("mid", mResult.getMagazineId());
	            interstitialCv.put("iid", mResult.getIssueId());
	            interstitialCv.put("parent", mResPage.getId());
	            interstitialCv.put("specpagetype", localName);
	            
	            // The inner loop walks every attribute and leaves i equal to j, so the outer loop
	            // body runs once, or not at all when there are no attributes.
	            int j = attributes.getLength();
	            for(int i=0;i<j;i++) {
	                attributes.getLocalName(i);
	                attributes.getValue(i);
	            	
	                j = attributes.getLength();
	                for(i=0;i<j;i++) {
	                    String attrName = attributes.getLocalName(i);
	                    String attrValue = attributes.getValue(i);
	                    
	                    if (attrName.equals("id")) {
	                        int iVal = Integer.parseInt(attrValue);
	                        interstitial.setId( iVal );
	                        
	                        interstitialCv.put("id", iVal);
	                    } else if (attrName.equals("url")) {
	                        interstitial.setPageUrl( attrValue );
	                        
	                        interstitialCv.put("url", attrValue);
	                    } else if (attrName.equals("pdf")) {
	                        interstitial.setPagePdfUrl( attrValue );
	                        
	                        interstitialCv.put("pdf", attrValue);
	                    } else if (attrName.equals("thumb")) {
	                        interstitial.setPageThumbUrl( attrValue );
	                        
	                        interstitialCv.put("thumb", attrValue);
	                    } else if (attrName.equals("sequential_page")) {
	                        int iVal = Integer.parseInt(attrValue);
	                        interstitial.setSequentialPage( iVal );
	                        
	                        interstitialCv.put("sequential_page", iVal);
	                    } else if (attrName.equals("sequence")) {
	                        int iVal = Integer.parseInt(attrValue);
	                        interstitial.setSequence( iVal );
	                        
	                        interstitialCv.put("sequence", iVal);
	                    } else if (attrName.equals("name")) {
	                        interstitial.setPageName( attrValue );
	                        
	                        interstitialCv.put("name", attrValue);
	                    } else if (attrName.equals("width")) {
	                        int iVal = Integer.parseInt(attrValue);
	                        interstitial.setPageWidth( iVal );
	                        
	                        interstitialCv.put("width", (float)iVal);
	                    } else if (attrName.equals("height")) {
	                        int iVal = Integer.parseInt(attrValue);
	                        interstitial.setPageHeight( iVal );
	                        
	                        interstitialCv.put("height", (float)iVal);
	                    } else if (attrName.equals("xml")) {
	                        interstitial.setPageDescriptionUrl( attrValue );
	                        
	                        interstitialCv.put("xml", attrValue);
	                    } else if (attrName.equals("contentType")) {
	                        interstitial.setContentType( attrValue );
	                        
	                        interstitialCv.put("contentType", attrValue);
	                    } else if (attrName.equals("iphoneImage")) {
	                        interstitial.setIPhoneImageUrl( attrValue );
	                        
	                        interstitialCv.put("iphoneImage", attrValue);
	                    } else if (attrName.equals("cornerMessage")) {
	                        boolean bVal = Boolean.parseBoolean( attrValue);
	                        interstitial.setCornerMessage( bVal );
	                        
	                        interstitialCv.put("cornerMessage", bVal ? 1 : 0);
	                    } else if (attrName.equals("advertiser")) {
	                        interstitialCv.put("advertiser", attrValue);
	                    } else if (attrName.equals("status")) {
	                        interstitialCv.put("status", attrValue);
	                    } else if (attrName.equals("hardpage")) {
	                        boolean bVal = Boolean.parseBoolean( attrValue);
	                        
	                        interstitialCv.put("hardpage", bVal ? 1 : 0);
	                    } else if (attrName.equals("rotation")) {
	                        int iVal = Integer.parseInt(attrValue);
	                        
	                        interstitialCv.put("rotation", iVal);
	                    } else if (attrName.equals("closeAudioOnFlip")) {
	                        boolean bVal = Boolean.parseBoolean( attrValue);
	                        
	                        interstitialCv.put("closeAudioOnFlip", bVal ? 1 : 0);
	                    } else if (attrName.equals("type")) {
	                        interstitialCv.put("sizetype", attrValue);
	                    } else if (attrName.equals("hPos")) {
	                        interstitialCv.put("hPos", attrValue);
	                    } else if (attrName.equals("vPos")) {
	                        interstitialCv.put("vPos", attrValue);
	                    }
	                }	                	                
	            }
	            
	            // replace inserts the row or overwrites a conflicting one; a negative id is only
	            // logged and parsing goes on.
	            long spInsertId = db.replace("specpages", null, interstitialCv);
	            if (spInsertId < 0) {
	            	Log.e("IssueHandler", "Error on inserting record into special page table");
	            }
	            
	              
	        } else if (localName.equals("search_type")) {	        
	        } else if (localName.equals("type")) {
	            mResSearchType = mResult.new SearchType();
	            int j = attributes.getLength();
	            for(int i=0;i<j;i++) {
	                String attrName = attributes.getLocalName(i);
	                String attrValue = attributes.getValue(i);
	                if (attrName.equals("id")) {
	                    mResSearchType.setId( Integer.parseInt(attrValue ));
	                } else if (attrName.equals("name")) {
	                    mResSearchType.setName( attrValue );
	                } else if (attrName.equals("url")) {
	                    mResSearchType.setUrl( attrValue );
	                }
	            }
	        } else if (localName.equals("background")) {
	            // Builds the background description, attached to the Issue at the end tag.
	            mResBk = mResult.new Background();
	            int j = attributes.getLength();
	            for(int i=0;i<j;i++) {
	                String attrName = attributes.getLocalName(i);
	                String attrValue = attributes.getValue(i);
	                if (attrName.equals("withGradient")) {
	                    mResBk.setWithGradient( Boolean.parseBoolean(attrValue));
	                } else if (attrName.equals("color1")) {
	                    mResBk.setColor1( parseHexValue(attrValue) );
	                } else if (attrName.equals("keepStretchRatio")) {
	                    mResBk.setKeepStretchRatio( Boolean.parseBoolean(attrValue));
	                }
	            }
	        } else if (localName.equals("audio")) {
	            // Values go into the current page row. autostart is 1 only for the exact text
	            // "true", and endSequentialPage "false" is stored as -5.
	            for(int i=0;i<attributes.getLength();i++) {
	                String attrName = attributes.getLocalName(i);
	                String attrValue = attributes.getValue(i);
	                if (attrName.equals("autostart")) {
	                    cv.put("audioautostart", attrValue.equals("true") ? 1 : 0);
	                } else if (attrName.equals("endSequentialPage")) {
	                    cv.put("audio_sequentialpage_end", attrValue.equals("false") ? -5 : Integer.parseInt( attrValue ));
	                } else if (attrName.equals("url")) {
	                    cv.put("audio_url", attrValue );
	                }
	            }
	        }
	        super.startElement(uri, localName, qName, attributes);
	    }
	
	    @Override
	    public void endElement(String uri, String localName, String qName)throws SAXException {
			if (isInterrupted) {
				throw new SAXException("Interrupted");
			}

			// The issue end tag needs no action; getIssue finishes the object after the parse.
			if (localName.equals("issue")) {
	        } else if (localName.equals("page") || localName.equals("left") || localName.equals("right")) {
	        	// The delete condition matches on the page id alone, not on the issue.
	        	db.delete("pages", "id="+pageId, null);
	        	
	        	long piInsertId = db.replace("pages", null, cv);
	        	if (piInsertId < 0) {
	        		Log.e("IssueHandler", "Error on inserting record into page table");
	        	}
	        	
	        } else if (localName.equals("interstitials") || localName.equals("foldouts") || localName.equals("barndoors")) {
	        	interstitialMode = false;
	        } else if (localName.equals("search_type")) {	        
	        } else if (localName.equals("type")) {
	            // Adds the search type built at the matching start tag.
	            mResultSearchTypes.add(mResSearchType);
	        } else if (localName.equals("background")) {
	            mResult.setBackgroundDesc(mResBk);
	        }
	
	        
	        // Restores the parent element as current; at the root the stack is empty and the
	        // current tag becomes null.
	        if (mOpenTags.size() > 0) {
	            mOpenTag = mOpenTags.pop();
	        } else {
	            mOpenTag = null;
	        }
	        super.endElement(uri, localName, qName);
	    }       
	};

}
