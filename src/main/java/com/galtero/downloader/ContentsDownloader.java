/*
 * Loads article contents for an issue, or for a single article, from the local "articles" table,
 * and falls back to downloading XML through the shared ParallelDownloader, parsing it and
 * rewriting that table. The issue path resolves a pair of issue ids and checks the cache for each.
 * If data is missing, it registers an IssueContentParser for a download group; each downloaded
 * document is parsed on its own thread, and once every URL is accounted for the listener is called
 * on the main thread. The article path uses ArticleContentParser, which parses inside the
 * completion callback itself. Cached results reach listeners synchronously from the constructors.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.Xml;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.ContentServerPresentation;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Content;
import com.galtero.structure.links.ArticleLink;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentsDownloader  {

	private final String LOG_TAG = getClass().getName();

	
	/**
	 * Shared downloader used to start downloads and to unregister parsers when they finish; the
	 * article constructor sets it only when the article is not already cached.
	 */
	private ParallelDownloader mDL;
	/**
	 * Parser for the pending issue download; it stays null when the issue came from cache, and
	 * interrupt() clears it.
	 */
	private IssueContentParser mIssueContentParser;
	
	public interface IContentsListener {
		void onContentLoadCompleted( ArticleLink src, Content res );
		void onContentLoadFailed( ArticleLink src );
	}
	
	public interface IIssueContentListener {
		void onIssueContentLoad( int issueId, SparseArray<List<Content>> content );
		void onIssueContentFails( int issueId );
	}
	
	/**
	 * Collects the results of one issue download group. Each URL has a fixed index (0 or 1) used
	 * as its key in resultData, and contentUrls shrinks as downloads fail or finish parsing, so an
	 * empty list means every result is in. Parse threads and error callbacks touch resultData and
	 * contentUrls only while holding this parser's monitor.
	 */
	private class IssueContentParser implements IOnDownloadToMemoryCompleteListener {
		/**
		 * Maps each URL to its position in the original list; index 0 selects issueIds.first and
		 * any other index selects issueIds.second.
		 */
		private Map<String, Integer> urlsToIndex;
		private IIssueContentListener resultListener;
		/**
		 * Holds the caller's list itself, not a copy; entries are removed from it as their
		 * downloads complete.
		 */
		private List<String> contentUrls;
		/**
		 * Stays -1 until setDownloadGroup; callbacks whose dmi.groupId differs are ignored.
		 */
		private int groupId;
		private Pair<Integer,Integer> issueIds;
		private SparseArray<List<Content>> resultData;
		private volatile boolean isInterrupted = false;
		/**
		 * Holds the most recently started parse thread, which interrupt() stops.
		 */
		private Thread fullContentParseThread;
		
		public IssueContentParser( Pair<Integer,Integer> issueIds, 
								   List<String> articleIds, 
								   IIssueContentListener resultListener) {
			this.resultListener = resultListener;
			this.contentUrls = articleIds;
			this.groupId = -1;
			this.issueIds = issueIds;
			this.resultData = new SparseArray<List<Content>>( articleIds.size() );
			this.urlsToIndex = new HashMap<String, Integer>();
			// Example: for two URLs the first maps to 0 and the second to 1.
			for (int i=0; i<articleIds.size(); i++) {
				this.urlsToIndex.put( articleIds.get(i), Integer.valueOf(i) );
			}
		}
		
		public void setDownloadGroup( int g ) {
			this.groupId = g;
		}
		
		/**
		 * The flag makes later download callbacks no-ops, and interrupting the thread also reaches
		 * its XML handler through the overridden interrupt().
		 */
		public void interrupt() {
			isInterrupted = true;
			if ( fullContentParseThread != null && fullContentParseThread.isAlive() ) {
				fullContentParseThread.interrupt();
				fullContentParseThread = null;
			}
		}
		
		/**
		 * Reports success when slot 0 holds a list, or when there are exactly two slots and slot 1
		 * holds one; otherwise it reports failure, and with no slots at all it reports nothing.
		 * Example: with two URLs, if the first failed (null) and the second parsed, the listener
		 * still receives the data with slot 0 null.
		 */
		private void callOnDownloadCompleteListener() {
			if (this.resultListener != null) {
				if ( resultData.size() != 0 ) {
					if ((resultData.get(0) != null) || ((resultData.size() == 2) && (resultData.get(1) != null))) {
						resultListener.onIssueContentLoad( issueIds.first, resultData );
					} else {
						// error in parsing result
						resultListener.onIssueContentFails( issueIds.first );
					}
				}
			}
		}
		
		@Override
		public void onDownloadToMemoryErrorListener( ParallelDownloader.DownloadMemoryInfo dmi ) {
			// Records null for the failed URL and drops it from the pending list. When it was the
			// last URL, the listener is called on the thread delivering the error, not posted to
			// the main thread.
			if ( (isInterrupted == false) && ( dmi.groupId == groupId ) ) {
				int ndx = urlsToIndex.get( dmi.url ).intValue();
				boolean done;
				synchronized (this) {
					this.resultData.put( ndx, null );
					contentUrls.remove( dmi.url );
					done = contentUrls.size() == 0;
				}
				if ( done ) {
					mDL.removeMemoryDownloadListener(this);
					this.callOnDownloadCompleteListener();
				}
			}
		}
		
		/**
		 * Parses one downloaded XML document off the callback thread and replaces that issue's
		 * rows in one transaction. It then stores the parsed list at the URL's index.
		 */
		private class FullContentParseThread extends Thread {
			
			private final static boolean DEBUG = false;
			
			private Handler UIThreadHandler;
			
			private String dmiUrl;
			private byte [] dmiData;
			
			private ContentXMLHandler fullContentHandler;
			
			private final static String LOG_TAG = "FullContentParseThread";
			
			public FullContentParseThread( String dmiUrl, byte [] dmiData ) {
				super( "FullContentParseThread" );
				this.dmiUrl = dmiUrl;
				this.dmiData = dmiData ;
				// Bound to the main looper so that the final completion is delivered on the UI
				// thread.
				this.UIThreadHandler = new Handler( Looper.getMainLooper() );
			}
			
			@Override
			public void interrupt() {
				// Forwards the interrupt to the XML handler while a parse is in progress, as well
				// as to the thread.
				if (fullContentHandler != null) fullContentHandler.interrupt();
				super.interrupt();
			}
			
			@Override
			public void run() {
				SQLiteDatabase db = null;
				int ndx = urlsToIndex.get( dmiUrl ).intValue();
				final int issueId = (ndx == 0)?issueIds.first:issueIds.second;
				ContentValues cv = new ContentValues(); 
				final String articleSharedSite = GalteRoApplication.getInstance().getResources().getString(R.string.SHAREDURL_START);				
				try {
					// Decodes the bytes with the platform default charset.
					String xmlStream = new String(dmiData);
					this.fullContentHandler = new ContentXMLHandler( issueId );
					Xml.parse( xmlStream, fullContentHandler );
					ContentServerPresentation rawResult = fullContentHandler.getContent();
					fullContentHandler = null;  // release the parsed handler
					db=GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
					db.beginTransaction();
					// The old rows are deleted inside the transaction, so any exception before
					// setTransactionSuccessful rolls back the delete and keeps the previous cache.
					db.delete( "articles", "issueid=" + issueId, null );
					int j = rawResult.getContentSize();
					ArrayList<Content> currentIssueContent = new ArrayList<Content>();
					if (j>0) {
						for (int i=0; i<j; i++) {
							// Checked for each article; the thrown exception reaches the catch,
							// which stores null and leaves the transaction uncommitted.
							if (isInterrupted()) throw new Exception( "Interrupt catched" );
							ContentServerPresentation.Content el = rawResult.getContentAt(i);
							// The page id is derived from the issue id and the element's page
							// index, and the shared URL is the resource prefix followed by the
							// article text URL.
							Content ct = new Content( IssueDownload.getIdBySequentialPage( issueId, el.getPageIndex() ), 
													  el.getArticleId(), 
													  articleSharedSite + el.getArticleTextUrl(), 
													  el.getTitle(), el.getAuthor(), el.getPageIndex(), el.getText() );
							currentIssueContent.add( ct );
							cv.clear();
							cv.put( "issueid", issueId );
							cv.put( "articleid", el.getArticleId() );
							cv.put( "title", el.getTitle() );
							cv.put( "pagenumber", el.getPageIndex() );
							cv.put( "note", el.getText() );
							cv.put( "sharedurl", articleSharedSite + el.getArticleTextUrl() );
							cv.put( "author", el.getAuthor() );
							db.insert( "articles" , null, cv );
						}
					} else {
						// store a placeholder row marking an issue without articles
						cv.put( "issueid", issueId );
						// loadContent(int) treats a lone row with articleid 0 and pagenumber 0 as
						// an empty issue, so the cache tells "no articles" apart from "not
						// downloaded".
						cv.put( "articleid", 0 );
						cv.put( "pagenumber", 0 );
						db.insert( "articles" , null, cv );				
					}
					synchronized (IssueContentParser.this) {
						IssueContentParser.this.resultData.put(ndx, currentIssueContent);
					}
					db.setTransactionSuccessful();
				} catch(Exception e) {
					Log.e( LOG_TAG, "Exception catch", e );
					synchronized (IssueContentParser.this) {
						IssueContentParser.this.resultData.put(ndx, null);
					}
				} finally {
					// endTransaction commits only when setTransactionSuccessful was reached, and
					// rolls back otherwise.
					if (db != null) db.endTransaction();
				}
				boolean done;
				synchronized (IssueContentParser.this) {
					// The URL is removed whether parsing succeeded or failed, so completion is
					// still reached after an error.
					IssueContentParser.this.contentUrls.remove(dmiUrl);
					done = IssueContentParser.this.contentUrls.size() == 0;
				}
				if ( done &&
					 (!isInterrupted()) ) {
					mDL.removeMemoryDownloadListener(IssueContentParser.this);
					// Resetting the group makes any later callback for this group be ignored.
					IssueContentParser.this.groupId = -1;
					UIThreadHandler.post( new Runnable() { public void run() { IssueContentParser.this.callOnDownloadCompleteListener(); } } );
				}				
			}			
		}
			
		@Override
		public void onDownloadToMemoryCompletionListener( ParallelDownloader.DownloadMemoryInfo dmi ) {
			// Starts one parse thread per downloaded URL, so parsing and database writes stay off
			// the downloader's callback thread.
			if ( (isInterrupted == false) && ( dmi.groupId == groupId ) ) {
				fullContentParseThread = new FullContentParseThread( dmi.url, dmi.data  );
				fullContentParseThread.start();
			}
		}
	}
	
	/**
	 * Example: issueId 42 yields "<contents url>?id_issue=-42&full=1".
	 */
	private String buildIssueContentsUrl( int issueId ) {
		StringBuilder urlb = new StringBuilder( Config.getContentsUrl( GalteRoApplication.getInstance() ) );
		urlb.append( "?id_issue" );
		urlb.append( "=" );
		urlb.append( '-' );
		urlb.append( issueId );
		urlb.append( "&full=1" );
		return urlb.toString();
	}
	
	/**
	 * Equal ids in the pair mean a single issue. Cached lists are reported immediately, under
	 * constructForIssueId, before the constructor returns; otherwise every URL of the pair is
	 * downloaded as one group.
	 */
	public ContentsDownloader( int constructForIssueId, IIssueContentListener listener ) {
		final List<String> contentXMLURL = new ArrayList<String>();
		final SparseArray<List<Content>> cachedResult = new SparseArray<List<Content>>();
		Pair<Integer,Integer> dualIssue = IssueOrientationDB.getDualIssueInfo( constructForIssueId );
		// Compares int values, since == on the Integer objects would compare references.
		boolean singleIssue = (dualIssue.first.intValue() == dualIssue.second.intValue());
		int gid;
		mDL = ParallelDownloader.getInstance();
		List<Content> contentsPortrait = null;
		List<Content> contentsLandscape = null;
		contentsPortrait = loadContent(dualIssue.first);
		if (singleIssue)
		{
			if (contentsPortrait != null)
			{
				cachedResult.put(0, contentsPortrait);
				if (listener != null) listener.onIssueContentLoad( constructForIssueId, cachedResult );
			} else {
				contentXMLURL.add( buildIssueContentsUrl( dualIssue.first ) );
				mIssueContentParser = new IssueContentParser( dualIssue, contentXMLURL, listener );
				// The parser is registered before the download starts; the returned group id is
				// what lets it recognise its own callbacks.
				mDL.addMemoryDownloadListener( mIssueContentParser );
				gid = mDL.downloadGroupToMemoryWithCookies( contentXMLURL, mIssueContentParser, GalteRoApplication.getInstance().getCookieString() );
				mIssueContentParser.setDownloadGroup( gid );				
			}
		} else {
			contentsLandscape = loadContent( dualIssue.second );
			// Both lists of the pair must be cached; if either is missing, both are downloaded
			// again.
			if ((contentsPortrait != null) && (contentsLandscape != null)) {
				cachedResult.put(0, contentsPortrait);
				cachedResult.put(1, contentsLandscape);
				if (listener != null) listener.onIssueContentLoad( constructForIssueId, cachedResult );
			} else {
				contentXMLURL.add( buildIssueContentsUrl( dualIssue.first ) );
				contentXMLURL.add( buildIssueContentsUrl( dualIssue.second ) );
				mIssueContentParser = new IssueContentParser( dualIssue, contentXMLURL, listener );
				mDL.addMemoryDownloadListener( mIssueContentParser );
				gid = mDL.downloadGroupToMemoryWithCookies( contentXMLURL, mIssueContentParser, GalteRoApplication.getInstance().getCookieString() );
				mIssueContentParser.setDownloadGroup( gid );
			}
		}
	}
	
	/**
	 * Clearing the field makes repeated calls no-ops.
	 */
	public void interrupt() {
		if (mIssueContentParser != null) {
			mIssueContentParser.interrupt();
			mIssueContentParser = null;
		}
	}
	
	/**
	 * Handles one single-article download. The first matching callback resets groupId and
	 * unregisters, so exactly one result or failure is reported.
	 */
	private class ArticleContentParser implements IOnDownloadToMemoryCompleteListener {
		
		private IContentsListener resultListener;
		private int groupId;
		private ArticleLink src;
		
		public ArticleContentParser( ArticleLink src, IContentsListener resultListener ) {
			this.resultListener = resultListener ;
			this.src = src;
			this.groupId = -1;
		}
		
		public void setDownloadGroup( int g ) {
			this.groupId = g;
		}
		
		@Override
		public void onDownloadToMemoryErrorListener( ParallelDownloader.DownloadMemoryInfo dmi ) {
			if ( dmi.groupId == groupId ) {
				groupId = -1;
				mDL.removeMemoryDownloadListener(this);
				if ( this.resultListener != null ) this.resultListener.onContentLoadFailed( src );
			}
		}
		
		@Override
		public void onDownloadToMemoryCompletionListener( ParallelDownloader.DownloadMemoryInfo dmi ) {
			// Deletes the stored row for this issue and article, then inserts only the first
			// parsed element. Any exception leaves ct null and rolls back the delete.
			if ( dmi.groupId == groupId ) {
				groupId = -1;
				mDL.removeMemoryDownloadListener(this);
				ContentValues cv = new ContentValues(); 
				Content ct = null;
				SQLiteDatabase db = null;
				String articleSharedSite = GalteRoApplication.getInstance().getResources().getString(R.string.SHAREDURL_START);				
				try {
					String xmlStream = new String(dmi.data);
					ContentXMLHandler h = new ContentXMLHandler( src.getIssueId() );
					Xml.parse( xmlStream, h );
					ContentServerPresentation rawResult = h.getContent();
					db=GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
					db.beginTransaction();
					db.delete( "articles", 
								"issueid=" + src.getIssueId() + " AND " + 
								"articleid=" + src.getId(), 
								null );
					if (rawResult.getContentSize() > 0) {
						ContentServerPresentation.Content el = rawResult.getContentAt(0);
						// The page id comes from the link itself rather than being derived from
						// the parsed page index.
						ct = new Content( src.getPageId(), 
								          el.getArticleId(), 
						                  articleSharedSite + el.getArticleTextUrl(), 
						                  el.getTitle(), el.getAuthor(), el.getPageIndex(), el.getText() );
						cv.clear();
						cv.put( "issueid", src.getIssueId() );
						cv.put( "articleid", el.getArticleId() );
						cv.put( "title", el.getTitle() );
						cv.put( "pagenumber", el.getPageIndex() );
						cv.put( "note", el.getText() );
						cv.put( "sharedurl", articleSharedSite + el.getArticleTextUrl() );
						cv.put( "author", el.getAuthor() );
						db.insert( "articles" , null, cv );					
					}
					db.setTransactionSuccessful();
				} catch(Exception e) {
				} finally {
					if (db != null) db.endTransaction();
				}
				// ct stays null when parsing failed or returned no elements, so those cases are
				// reported as failures on the callback thread.
				if (this.resultListener != null) {
					if (ct != null) this.resultListener.onContentLoadCompleted( src, ct );
					else this.resultListener.onContentLoadFailed( src );
				}
			}
		}
	}
	
	/**
	 * A cached article is reported synchronously. Otherwise the article is fetched as "<contents
	 * url>?id_article=<id>&full=1", and the registered parser receives the result through its
	 * group id.
	 */
	public ContentsDownloader( ArticleLink src, IContentsListener listener ) {
		Content cachedContent = loadContent(src.getIssueId(), src.getArticleId());
		if (cachedContent == null) {
			mDL = ParallelDownloader.getInstance();
			ArticleContentParser parser = new ArticleContentParser(src, listener);
			mDL.addMemoryDownloadListener( parser );
			int gid = mDL.downloadToMemoryWithCookies( Config.getContentsUrl( GalteRoApplication.getInstance() ) + "?id_article=" + src.getArticleId() + "&full=1", null, GalteRoApplication.getInstance().getCookieString() );
			parser.setDownloadGroup( gid );
		} else if (listener != null) listener.onContentLoadCompleted( src, cachedContent );
	}
		
	/**
	 * Returns null when the issue has no rows, an empty list for the placeholder row, and
	 * otherwise one Content per row. Cursor columns follow the projection order: 0 title, 1
	 * author, 2 pagenumber, 3 note, 4 sharedurl, 5 articleid.
	 */
	public static List<Content> loadContent( int issueId ) {
		ArrayList<Content> ret = null;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cs = db.query( "articles", 
				              new String[] { "title",
											 "author",
											 "pagenumber",
											 "note",
								             "sharedurl",
								             "articleid" }, 
				              "issueid=" + issueId, 
				              null, null, null, null );
		int s = cs.getCount();
		if ( s > 0 ) {
			cs.moveToFirst();
			// check special case of zero article in DB
			if ((cs.getInt(2) == 0) && (cs.getInt(5) == 0) && (s == 1)) {
				// return empty array list
				cs.close();
				return new ArrayList<Content>();
			}
			ret = new ArrayList<Content>(s);
			do {
				Content cct = new Content( IssueDownload.getIdBySequentialPage( issueId, cs.getInt(2) ), 
										   cs.getInt(5),
										   cs.getString(4), 
										   cs.getString( 0 ), 
										   cs.getString( 1 ), 
										   cs.getInt(2), 
										   cs.getString( 3 ) );
				ret.add(cct);
			} while ( cs.moveToNext() );
		}
		cs.close();
		return ret;
	}
	
	/**
	 * Returns a Content only when exactly one row matches; zero or several matches give null.
	 * Columns: 0 title, 1 pagenumber, 2 note, 3 sharedurl, 4 author.
	 */
	public static Content loadContent( int issueId, int articleId ) {
		Content ret = null;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cs = db.query( "articles", 
				              new String[] { "title", 
											 "pagenumber", 
											 "note",
								             "sharedurl",
								             "author" }, 
				              "issueid=" + issueId + " AND " + 
				              "articleid=" + articleId, 
				              null, null, null, null );
		if ( cs.getCount() == 1 ) {
			cs.moveToFirst();
			ret = new Content( IssueDownload.getIdBySequentialPage( issueId, cs.getInt(1) ), 
								articleId,
								cs.getString(3), 
								cs.getString( 0 ), 
								cs.getString( 4 ), 
								cs.getInt(1), 
								cs.getString( 2 ) );
			
		}
		cs.close();
		return ret;
	}
}
