/*
 * Finds the audio and video links for one issue on its own looper thread, using a local richmedia
 * table as a cache and a server XML listing as the source. Once the looper is ready it registers
 * with the shared parallel downloader and posts a start message. The handler reads the table first
 * and downloads the listing only when no rows exist; a finished download is parsed with SAX into
 * MediaDescription objects. Entries whose media is neither in the file cache nor answering an HTTP
 * HEAD with 200 are dropped, and the table is rewritten when needed. Listeners are then called on
 * the constructing thread, and the instance shuts itself down.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.jalrevo.theactuary.R;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MediaLinksDownloader extends HandlerThread implements IOnDownloadToMemoryCompleteListener, Handler.Callback {
	
	public static class MediaDescription {
		
		/**
		 * Also 0 for the placeholder row that addToDB writes for an empty list, and -1 for a
		 * parsed item outside any video or audio element; such entries are neither audio nor
		 * video.
		 */
		private int mediaType = 0;	// 1 - video, 2 - audio
		
		private int sequentialPage;
		private int linkId;
		private String url;
		private String mp4Url;
		private String name;
		private boolean isPopup;
		private int issueId;

		/**
		 * @return the sequentialPage
		 */
		public int getSequentialPage() {
			return sequentialPage;
		}

		/**
		 * @return the linkId
		 */
		public int getLinkId() {
			return linkId;
		}

		/**
		 * @return the url
		 */
		public String getUrl() {
			return url;
		}

		public String getMp4Url() {
			return mp4Url;
		}
		
		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the isPopup
		 */
		public boolean isPopup() {
			return isPopup;
		}
		
		public boolean isAudio() {
			return mediaType == 2;
		}
		
		public boolean isVideo() {
			return mediaType == 1;
		}

		public int getIssueId() {
			return issueId;
		}

		/**
		 * isPopup is not stored in the table, so entries rebuilt by checkDB always report false.
		 */
		public MediaDescription(int issueId) {
			super();
			this.issueId = issueId;
			this.isPopup = false;
		}
		
	}
	
	/**
	 * Both callbacks run on the thread that constructed the downloader, and at most one of them
	 * fires before shutdown clears the list.
	 */
	public interface IOnMediaDataLoadFinishListener {
		public void onMediaListReceived(List<MediaDescription> list);
		public void onMediaListReceiveFail();
	}	
	
	
	/**
	 * Null whenever no listener is registered; removeListener resets it to null when the last one
	 * goes.
	 */
	private ArrayList<IOnMediaDataLoadFinishListener> listeners = null;
	private StringBuilder detectionUrl = new StringBuilder(GalteRoApplication.getInstance().getResources().getString(R.string.MEDIAPRESENCEDETECT_URL));
	private int xmlDataGroup;
	private Handler callParentHandler;
	
	private Handler localHandler;
	private ParallelDownloader pd;
	
	private int issueId;

	private List<MediaDescription> result;
	private boolean resultCached;
	
	private static final int MSG_STARTXMLLOADING = 1;
	private static final int MSG_LISTRECEIVEFAILED = 2;
	private static final int MSG_LISTRECEIVESUCCESS = 3;
	
	public MediaLinksDownloader(int issueId) {
		super("MediaLinksDownloader");
		// For issue 42 the query becomes "?id_issue=-42" after the resource URL.
		detectionUrl.append("?id_issue=");
		detectionUrl.append('-');
		detectionUrl.append(issueId);
		this.issueId = issueId;
		// Bound to the constructing thread's Looper, so that thread must have one; the background
		// thread posts all listener calls through it.
		this.callParentHandler = new Handler();
		result = null;
	}
	
	/**
	 * A listener already present is not added twice.
	 */
	public void addListener(IOnMediaDataLoadFinishListener l) {
		if (listeners == null) {
			listeners = new ArrayList<IOnMediaDataLoadFinishListener>();
			listeners.add(l);
		} else {
			if (!listeners.contains(l)) listeners.add(l);
		}
	}
	public void removeListener(IOnMediaDataLoadFinishListener l) {
		if (listeners != null) {
			if (listeners.contains(l)) {
				listeners.remove(l);
				if (listeners.size() == 0) {
					listeners = null;
				}
			}
		}
	}
	/**
	 * Cancels the pending download group, detaches from the downloader and stops this thread's
	 * looper. If the thread was never started, getLooper returns null and the resulting exception
	 * is swallowed.
	 */
	public void shutdown() {
		if (listeners != null) {
			listeners.clear();
			listeners = null;
		}
		if (pd != null) {
			if (xmlDataGroup != -1) {
				pd.removeGroup(xmlDataGroup);
				xmlDataGroup = -1;
			}
			pd.removeMemoryDownloadListener(this);
		}
		Looper l = getLooper();
		try {
			l.quit();
		} catch (Throwable e) {
		}
	}
	/**
	 * Hands the same result list to every listener, after the background thread has finished
	 * changing it.
	 */
	private void callOnMediaListReceiveListeners() {
		if (listeners != null) {
			Iterator<IOnMediaDataLoadFinishListener> it = listeners.iterator();
			while (it.hasNext()) {
				IOnMediaDataLoadFinishListener el = it.next();
				el.onMediaListReceived(result);
			}
		}
	}
	private void callOnMediaListReceiveFailListeners() {
		if (listeners != null) {
			Iterator<IOnMediaDataLoadFinishListener> it = listeners.iterator();
			while (it.hasNext()) {
				IOnMediaDataLoadFinishListener el = it.next();
				el.onMediaListReceiveFail();
			}
		}
	}
	
	
	@Override
	protected void onLooperPrepared() {
		super.onLooperPrepared();
		Looper lp = getLooper();
		// pd must be set before the start message is handled, because handleMessage downloads
		// through it.
		pd = GalteRoApplication.getParallelDownloaderInstance();
		pd.addMemoryDownloadListener(this);
		localHandler = new Handler(lp, this);
		localHandler.sendEmptyMessage(MSG_STARTXMLLOADING);
	}
	
	//MESSAGE HANDLER
	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = true;
		switch (msg.what) {
			case MSG_STARTXMLLOADING:					
				// checkDB returns null only when the issue has no rows; the placeholder row gives
				// an empty list, which counts as cached.
				result = checkDB(issueId);
				if (result == null) {
					// The result arrives through the download listener callbacks, which post back
					// to localHandler by matching this group id.
					xmlDataGroup = pd.downloadToMemory(detectionUrl.toString(), null);
					resultCached = false;
				} else {
					resultCached = true;
					localHandler.sendEmptyMessage(MSG_LISTRECEIVESUCCESS);
				}
				
				break;
			case MSG_LISTRECEIVEFAILED:
				// Listeners are told of the failure on the constructing thread, and then the
				// instance shuts down.
				callParentHandler.post(new Runnable() {
					@Override
					public void run() {
						MediaLinksDownloader.this.callOnMediaListReceiveFailListeners();
						MediaLinksDownloader.this.shutdown();
					}
				});
				break;
			case MSG_LISTRECEIVESUCCESS:
				//DROP ENTRIES WHOSE MEDIA IS NEITHER CACHED NOR REACHABLE
				boolean updateDB = false;
				// Runs on the background thread because verifyMediaUrl may block on network
				// requests.
				Iterator<MediaDescription> it = result.iterator();
				while (it.hasNext()) {
					MediaDescription nextDescr = it.next();
					// && binds tighter than ||, so audio is checked by url and video by mp4Url;
					// entries of type 0 or -1 are always kept.
					if (nextDescr.isAudio() && !verifyMediaUrl(nextDescr.getUrl())
						|| nextDescr.isVideo() && !verifyMediaUrl(nextDescr.getMp4Url())) {
						it.remove();					
						updateDB = true;
					}
				}
				// Amounts to !resultCached || updateDB. Example: three cached entries with one
				// unreachable gives updateDB true, so the table is rewritten with two rows.
				if (!resultCached || (resultCached && updateDB)) {
					//UPDATE DB
					addToDB(issueId, result);										
				}
				callParentHandler.post(new Runnable() {
					@Override
					public void run() {
						MediaLinksDownloader.this.callOnMediaListReceiveListeners();
						MediaLinksDownloader.this.shutdown();
					}
				});
				break;
			default:
				ret = false;
				break;
		}
		return ret;
	}

	public void onNoSDCardListener() {
	}
	
	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		// Other downloads sharing the downloader also reach this callback; the group id filters
		// them out.
		if (xmlDataGroup == dmi.groupId) {
			pd.removeMemoryDownloadListener(this);
			localHandler.sendEmptyMessage(MSG_LISTRECEIVEFAILED);
		} 
	}

	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		// Runs in the downloader's callback context; it parses here and then hands the outcome to
		// the looper thread by message.
		if (xmlDataGroup == dmi.groupId) {
			pd.removeMemoryDownloadListener(this);
			boolean succ = false;
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
    			XMLReader xr = spf.newSAXParser().getXMLReader();
    		    RichMediaXMLHandler rmHandler = new RichMediaXMLHandler(issueId);
    		    xr.setContentHandler(rmHandler);
    		    ByteArrayInputStream xmlStream = new ByteArrayInputStream(dmi.data);
    		    xr.parse(new InputSource(xmlStream));
    		    result = rmHandler.getMediaList();
    		    // The result stays null when the XML had no richmedia element, and that case takes
    		    // the failure path like a parse exception.
    		    succ = result != null;
    		    xmlStream.close();
			} catch (Exception e) {
				Log.v(getClass().getName(), "Exception on parsing rich media presence XML from server", e);
			}
			if (succ) {
				localHandler.sendEmptyMessage(MSG_LISTRECEIVESUCCESS);
			} else {
				localHandler.sendEmptyMessage(MSG_LISTRECEIVEFAILED);
			}
		}
	}
	
	/**
	 * Returns null when no rows exist, an empty list for the single placeholder row (mediatype 0),
	 * otherwise one description per row.
	 */
	public List<MediaDescription> checkDB(int id) {
		List<MediaDescription> ret = null;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("richmedia", new String[] {"sequentialpage", "linkid", "name", "url", "mp4url", "mediatype"}, "issueid="+id, null, null, null, null);
		if (cc.getCount() > 0) {
			cc.moveToFirst();
			ret = new ArrayList<MediaDescription>();
			// Matches the placeholder addToDB inserts for an empty list, marking an issue that was
			// checked and has no media.
			if (cc.getCount() == 1 && cc.getInt(5) == 0) {
				//NOP
			} else {
				do {
					MediaDescription newDescr = new MediaDescription(id);
					newDescr.issueId = id;
					newDescr.sequentialPage = cc.getInt(0);
					newDescr.linkId = cc.getInt(1);
					newDescr.name = cc.getString(2);
					newDescr.url = cc.getString(3);
					newDescr.mp4Url = cc.getString(4);
					newDescr.mediaType = cc.getInt(5); 
					ret.add(newDescr);
				} while (cc.moveToNext());
			}
		}
		cc.close(); 			
		return ret;
	}
	
	/**
	 * Reads only the cached table and never downloads; it gives false until a list with audio has
	 * been stored. The count() query always yields one row.
	 */
	public static boolean hasAudio(int issueId) {		
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("richmedia", new String[] {"count()"}, "issueid="+issueId + " AND mediatype=2", null, null, null, null);
		boolean ret;
		cc.moveToFirst();
		if (cc.getInt(0) > 0) {
			ret = true;
		} else {
			ret = false;
		}
		cc.close();
		return ret;
	}
	
	
	/**
	 * Same as hasAudio but counts rows with mediatype 1.
	 */
	public static boolean hasVideo(int issueId) {		
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("richmedia", new String[] {"count()"}, "issueid="+issueId + " AND mediatype=1", null, null, null, null);
		boolean ret;
		cc.moveToFirst();
		if (cc.getInt(0) > 0) {
			ret = true;
		} else {
			ret = false;
		}
		cc.close();
		return ret;
	}
	
	/**
	 * Deletes and re-inserts the issue's rows in one transaction. An empty list stores a single
	 * placeholder row with mediatype 0, so checkDB can tell an issue with no media apart from one
	 * that was never checked.
	 */
	private void addToDB(int id, List<MediaDescription> list) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();		
		ContentValues cv = new ContentValues();
		db.beginTransaction();
		db.delete("richmedia", "issueid="+id, null);
		if (list.size() == 0) {
			cv.put("issueid", id);
			cv.put("mediatype", 0);
			cv.put("sequentialpage", 0);
			cv.put("linkid", 0);
			db.insert("richmedia", null, cv);			
		} else {
			Iterator<MediaDescription> it = list.iterator();			
			while (it.hasNext()) {
				MediaDescription e = (MediaDescription) it.next();
				// The ContentValues object is reused, so the previous row's values are cleared
				// first.
				cv.clear();
				cv.put("issueid", id);
				cv.put("sequentialpage", e.getSequentialPage());
				cv.put("linkid", e.getLinkId());
				cv.put("name", e.getName());
				cv.put("mediatype", e.mediaType);
				cv.put("url", e.getUrl());
				cv.put("mp4url", e.getMp4Url());
				db.insert("richmedia", null, cv);			
			}									
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * A URL already in the file cache counts as present with no request. Otherwise a HEAD request
	 * is made with a 5 second read timeout. Any exception leaves rc at -1, and any code other than
	 * 200, such as 404, gives false.
	 */
	private boolean verifyMediaUrl(String url) {
		boolean ret = false;
		if (GalteRoApplication.getInstance().getFileCacheInstance().checkFile(url) == null) {
			int rc = -1;
			try {
				URL mediaURL = new URL(url);
				HttpURLConnection conn = (HttpURLConnection)mediaURL.openConnection();
				conn.setAllowUserInteraction(false);
				conn.setDoOutput(false);			
    	        conn.setRequestMethod("HEAD");
    	        conn.setReadTimeout(5000);
    	        conn.connect();
    	        rc = conn.getResponseCode();
    	        conn.disconnect();			
			} catch (Throwable e) {
				//NOP; 
			}
			ret = rc == HttpURLConnection.HTTP_OK;
		} else {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Keeps the media type of the enclosing video or audio element in currentType while its item
	 * elements are read; a richmedia element starts a new list.
	 */
	private class RichMediaXMLHandler extends DefaultHandler {
		
		private int currentType = -1;
		private int issueId;
		
	    //Element values
	    private ArrayList<MediaDescription> media;
	    public RichMediaXMLHandler(int issueId) {
	    	this.issueId = issueId;
	    }
	    
	    @Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if (localName.equalsIgnoreCase("richmedia")) {
				media = new ArrayList<MediaDescription>();
			} else if (localName.equalsIgnoreCase("video")) {
				currentType = 1;
			} else if (localName.equalsIgnoreCase("audio")) {
				currentType = 2;
			} else if (localName.equalsIgnoreCase("item")) {
				// Unknown attributes are ignored; a non-numeric sequential_page or link_id makes
				// parseInt throw, which ends the parse and leads to the failure message.
				int j = attributes.getLength();
				MediaDescription newDescr = new MediaDescription(issueId);
				for (int i = 0; i < j; i++) {
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);
					if (attrName.equals("sequential_page")) {
						newDescr.sequentialPage = Integer.parseInt(attrValue);
					} else if (attrName.equals("url")) {
						// Relative paths are resolved against the issue by Config.formAbsoluteUrl.
						newDescr.url = Config.formAbsoluteUrl(issueId, attrValue);
					} else if (attrName.equals("mp4_url")) {
						newDescr.mp4Url = Config.formAbsoluteUrl(issueId, attrValue);
					} else if (attrName.equals("link_id")) {
						newDescr.linkId = Integer.parseInt(attrValue);
					} else if (attrName.equals("popup")) {
						newDescr.isPopup = Boolean.parseBoolean(attrValue);
					} else if (attrName.equals("name")) {
						newDescr.name = new String(attrValue);
					}					
				}
				// Items outside a video or audio element get -1 here.
				newDescr.mediaType = currentType;
				media.add(newDescr);
			}
			super.startElement(uri, localName, qName, attributes);
		}
	    
	    
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (localName.equals("video") || localName.equals("audio")) {
				currentType = -1;
			}
			super.endElement(uri, localName, qName);
		}

 
	    /**
	     * Null if no richmedia element was seen.
	     */
	    public List<MediaDescription> getMediaList() {
	        return media;
	    }
	}
}
