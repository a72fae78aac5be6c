/*
 * Loads an issue's offline search data (issue and publication names plus per-page keyword
 * entries), preferring a copy cached in the SQLite tables offline and offline_keywords. On a cache
 * miss, one constructor downloads XML from a given URL. The other first fetches the issue through
 * IssueDownload, whose message reaches handleMessage and supplies the download path. The
 * downloaded bytes are parsed on a worker thread by KeywordsHandler, written back to both tables
 * in one transaction, and the result is posted to the listener on the main thread. mGr holds the
 * download group id so that callbacks for other downloads on the shared ParallelDownloader are
 * ignored.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.IOnOfflineSearchDataLoadCompleted;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.KeywordsServerPresentation;
import com.galtero.origin.ParallelDownloader;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class OfflineSearchKeywordsLoader implements IOnDownloadToMemoryCompleteListener, Handler.Callback {
	private int mId;
	private KeywordsServerPresentation mResult;
	private IOnOfflineSearchDataLoadCompleted mResultListener;
	/**
	 * Created with this object as callback, so it binds to the Looper of the thread running the
	 * constructor; Android requires that thread to have one, and handleMessage runs there.
	 */
	private Handler IssueXMLHandler = new Handler(this);

	/**
	 * Field initializers, including mLD and mGr, run before this body. On a cache hit the listener
	 * is called synchronously, before the constructor returns, and no download or registration
	 * happens.
	 */
	public OfflineSearchKeywordsLoader(int issueId, String urlString, Context parent, IOnOfflineSearchDataLoadCompleted handler, String cookies) {
		mId = issueId;
		mResultListener = handler;
		boolean succ = setResultFromDB();
		if(!succ){
			// Registration comes before the download starts so that an early completion is not
			// missed.
			mLD.addMemoryDownloadListener(this);
			mGr = mLD.downloadToMemoryWithCookies(urlString, null, cookies);
		}else{
			handler.onOfflineSearchDataLoadCompleted(mResult);
		}
	}
	
	/**
	 * Used when the offline search URL is not known up front; it is taken from the issue in
	 * handleMessage, and the cookies are kept in mCookies for that later download.
	 */
	public OfflineSearchKeywordsLoader(int issueId, String cookies, IOnOfflineSearchDataLoadCompleted handler) {
		mId = issueId;
		mCookies = cookies;
		mResultListener = handler;
		boolean succ = setResultFromDB();
		if(!succ){
			new IssueDownload(issueId, IssueXMLHandler, cookies);
		}else{
			handler.onOfflineSearchDataLoadCompleted(mResult);
		}
	}
	
	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		// Every listener on the shared downloader sees every completion, so only the group id
		// returned by downloadToMemoryWithCookies is accepted; mGr is -1 until a download starts.
		if (mGr == dmi.groupId) {
			// Parsing and database writes run off the calling thread; the listener is unregistered
			// at the end of that thread, not here.
			new OfflineSearchKeywordsParserThread(dmi.data).start();
		}
	}
	
	/**
	 * Returns true only when exactly one offline row exists for mId. mResult then holds its names
	 * and, if offline_keywords has rows for the id, one Search per row in cursor order; with no
	 * such rows the search array is left unset. On false mResult is reset to null.
	 */
	private boolean setResultFromDB(){
		boolean succ = false;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("offline", new String[]{"issuename", "pubname"}, "id=" + mId, null, null, null, null);
		if (cc != null) {
			cc.moveToFirst();
			// Zero rows means not cached; more than one row is also treated as a miss.
			if (cc.getCount() == 1){
				mResult = new KeywordsServerPresentation();
				mResult.setIssueId(mId);

				mResult.setIssueName(cc.getString(0));
				mResult.setPublicationName(cc.getString(1));
				succ = true;
			}
			cc.close();

			if (succ) {
				cc = db.query("offline_keywords", new String[]{"pageidx", "picurl", "title", "keywords"}, "id=" + mId, null, null, null, null);
				if(cc != null){
					cc.moveToFirst();
					if(cc.getCount() > 0){
						int j = cc.getCount();
						ArrayList<KeywordsServerPresentation.Search> searches = new ArrayList<KeywordsServerPresentation.Search>();

						// A do-while is valid because the count was checked after moveToFirst;
						// e.g. 3 rows give 3 entries and an array of length j = 3.
						do {
							KeywordsServerPresentation.Search el = mResult.new Search();
							el.setPage(cc.getInt(0));
							el.setPicUrl(cc.getString(1));
							el.setTitle(cc.getString(2));
							el.setText(cc.getString(3));

							searches.add(el);
						} while(cc.moveToNext());
						KeywordsServerPresentation.Search[] temp = new KeywordsServerPresentation.Search[j];
						searches.toArray(temp);
						mResult.setSearchArray(temp);
					}
					cc.close();
				}
			}
		}
		if (!succ) {
			mResult = null;
		}
		return succ;
	}

	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (mGr == dmi.groupId) {
			// The cache is read again because it was empty when the download started. Rows written
			// in the meantime for this id are used; otherwise the listener gets the failure with
			// the issue id.
			boolean succ = setResultFromDB();
			
			if(succ){
				mResultListener.onOfflineSearchDataLoadCompleted(mResult);
			}else{
				mResultListener.onOfflineSearchDataLoadFailed(mId);
			}
			mLD.removeMemoryDownloadListener(this);
		}
	}

	private class OfflineSearchKeywordsParserThread extends Thread {
		/**
		 * Bound to the main Looper, so the listener callbacks run on the UI thread.
		 */
		private Handler UIThreadHandler = new Handler(Looper.getMainLooper());
		private byte[] dmiData;
		public OfflineSearchKeywordsParserThread(byte[] data) {
			super("OfflineSearchKeywordsParserThread");
			dmiData = data;
		}

		@Override
		public void run() {
			boolean succ = true;
			try {
				ByteArrayInputStream xmlIs = new ByteArrayInputStream(dmiData);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();

				KeywordsHandler h = new KeywordsHandler();

				xr.setContentHandler(h);
				// external entities are never fetched
				xr.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				xr.parse(new InputSource(xmlIs));
				// If the XML has no searches element, getResult returns null and the next line
				// throws; the catch below turns that into a failure report.
				mResult = h.getResult();
				mResult.setIssueId(mId);

				xmlIs.close();
			}catch(Exception e){
				Log.e("OfflineSearchKeywordsLoader", "Exception in XML parsing", e);
				succ = false;
			}

			if(succ){
				// data parse OK
				SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
				ContentValues v = new ContentValues();
				// The offline row and all keyword rows are committed together; endTransaction
				// rolls back unless setTransactionSuccessful was reached.
				db.beginTransaction();
				
				v.put("id", mId);
				v.put("issuename", mResult.getIssueName());
				v.put("pubname", mResult.getPublicationName());
				// replace inserts the row, replacing any row it conflicts with on a unique
				// constraint; a negative row id signals failure.
				long glob = db.replace("offline", null, v);
				// On failure the transaction is never marked successful, so nothing is stored, yet
				// the listener still receives the parsed result because succ stays true.
				if(glob < 0){
					Log.e(getClass().getName(), "Error replacing Offlie Search table");
				}else{
					int j = mResult.getSearchArraySize();
					if(j > 0){
						for(int i = 0; i < j; i++){
							KeywordsServerPresentation.Search el = mResult.getSearchElementAt(i);
							v.clear();
							v.put("id", mResult.getIssueId());
							v.put("pageidx", el.getPage());
							v.put("picurl", el.getPicUrl());
							v.put("title", el.getTitle());
							v.put("keywords", el.getText());

							// A failed insert is only logged and does not stop the commit.
							long sglob = db.insert("offline_keywords", null, v);
							if(sglob < 0) Log.e(getClass().getName(), "Error replacing Offlie Search Data table");
						}
					}

					db.setTransactionSuccessful();
				}

				db.endTransaction();

			}
			if(succ){
				UIThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						mResultListener.onOfflineSearchDataLoadCompleted(mResult);							
					}
				});
			} else {
				UIThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						mResultListener.onOfflineSearchDataLoadFailed(mId);
					}
				});
			}
			// Runs after the result is posted; the download for mGr is finished, so no further
			// callbacks are needed.
			mLD.removeMemoryDownloadListener(OfflineSearchKeywordsLoader.this);
		};
	}

	/**
	 * Download group id of the pending request; -1 before any download is started.
	 */
	private int mGr = -1;
	private String mCookies;
	private ParallelDownloader mLD = ParallelDownloader.getInstance(); 

	/**
	 * SAX handler that builds a KeywordsServerPresentation from a searches root with search
	 * children. The root's issue_name and publication_name attributes give the names, and each
	 * search element's page, pic_url and title attributes plus its text give one entry.
	 */
	private class KeywordsHandler extends DefaultHandler {
		private KeywordsServerPresentation mRt = null;		

		private boolean mProcText;
		private KeywordsServerPresentation.Search mSearchEl = null;
		private ArrayList<KeywordsServerPresentation.Search> mSearches = null; 

		private StringBuilder mText;

		public KeywordsHandler() {
			super();
			mText = new StringBuilder();
		}

		public KeywordsServerPresentation getResult() {
			return mRt;
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);

			// A new searches element discards any previously built result.
			if(localName.equals("searches")){
				mRt = new KeywordsServerPresentation();
				mSearches = new ArrayList<KeywordsServerPresentation.Search>();

				final int j = attributes.getLength();
				for(int i = 0; i < j; i++){
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);

					if(attrName.equals("issue_name")){
						mRt.setIssueName(attrValue);
					}else if(attrName.equals("publication_name")){
						mRt.setPublicationName(attrValue);
					}
				}
			}else if(localName.equals("search")){
				// Needs a preceding searches element; otherwise mRt is null and the parse aborts.
				mSearchEl = mRt.new Search();

				final int j = attributes.getLength();
				for(int i = 0; i < j; i++){
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);

					if(attrName.equals("page")){
						// A non-numeric page throws NumberFormatException, which aborts the whole
						// parse.
						mSearchEl.setPage(Integer.parseInt(attrValue));
					}else if(attrName.equals("pic_url")){
						mSearchEl.setPicUrl(attrValue);
					}else if(attrName.equals("title")){
						mSearchEl.setTitle(attrValue);
					}
				}

				// Text is collected only from here on; mText is reset so text from an earlier
				// entry does not carry over.
				mProcText = true;
				mText.setLength(0);

			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);

			if(localName.equals("search")){
				// Entries left with no text are not added; e.g. a search element holding only
				// spaces and newlines yields no entry.
				if (mText.length() > 0) {
					mSearchEl.setText(mText.toString());
					mProcText = false;

					mSearches.add(mSearchEl); 
				}
				mSearchEl = null;
			} else if (localName.equals("searches")) {
				// When no entries were kept, the search array stays unset and mSearches is not
				// cleared.
				final int j = mSearches.size();
				if (j > 0) {
					KeywordsServerPresentation.Search[] arr = new KeywordsServerPresentation.Search[j];
					mSearches.toArray(arr);
					mRt.setSearchArray(arr);

					mSearches = null;
				}
			}
		}
		
		/**
		 * True when t is empty or holds only newline, carriage return, tab or space; e.g. "\n\t "
		 * gives true, and " a" gives false at index 1.
		 */
		private boolean searchTextEmpty(String t){
			boolean rt = true;
			int l = t.length();
			char c;
			
			for(int i = 0; i < l; i++){
				c = t.charAt(i);
				if( c == '\n'
				|| c == '\r'
				|| c == '\t'
				|| c == ' '){
					continue;
				}else{
					rt = false;
					break;
				}
			}
			
			return rt;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			String s = new String(ch, start, length);
			// Chunks made only of whitespace are dropped, while any other chunk is appended whole,
			// keeping its own spaces. A parser may split text across calls, so "foo", " ", "bar"
			// yields "foobar".
			if(mProcText && !searchTextEmpty(s)){
				mText.append(s);
			}
		}

	}   

	/** Callback for the issue XML download */
	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = true;

		switch(msg.what){

		// The offline search path from the Issue is appended to the configured base URL and
		// downloaded with the stored cookies; the bytes arrive in
		// onDownloadToMemoryCompletionListener.
		case IssueDownload.MSG_ISSUERECEIVED:
			Issue issue = (Issue)msg.obj;
			StringBuilder sOffUrl = new StringBuilder(Config.getBaseUrl(GalteRoApplication.getInstance()));
			sOffUrl.append(issue.getOfflineSearch());

            mLD.addMemoryDownloadListener(OfflineSearchKeywordsLoader.this);
            mGr = mLD.downloadToMemoryWithCookies(sOffUrl.toString(), null, mCookies);
			break;

		// The failure is reported with the issue id, and no download is started.
		case IssueDownload.MSG_ISSUERECEIVEFAILED:
			Log.w(getClass().getName(), "Error loading Issue XML data (" + mId + ")");
			mResultListener.onOfflineSearchDataLoadFailed(mId);
			IssueXMLHandler = null;
			break;

		default:
			// false tells the Handler this message was not handled here, so its own handleMessage
			// runs.
			ret = false;
			break;
		}

		return ret;
	}

}
