/*
 * Loads an issue's advertiser lists, one for a single-orientation issue or two (portrait at index
 * 0, landscape at index 1) for a dual one. Each list comes from the SQLite "advertisers" cache or,
 * failing that, from an XML download through the shared ParallelDownloader. On a download, each
 * completed URL is parsed on its own AdvertiseParserThread, written back to the cache and stored
 * in resultServer/resultApp under the index from urlToNdx. advertiserXMLURL works as the pending
 * set: once it empties, the listener is told completed if any index holds data and failed
 * otherwise. stop() cancels the group and interrupts the latest parse thread.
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
import com.galtero.origin.AdvertisersServerPresentation;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Advertiser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AdvertisersDownloader implements IOnDownloadToMemoryCompleteListener {

	private static final String LOG_TAG = "AdvertisersDownloader";

	private ParallelDownloader pd;
	private Thread mAdvertiserParseThread;
	/**
	 * Keyed by orientation index: 0 for dualIssue.first, 1 for dualIssue.second; resultApp uses
	 * the same keys.
	 */
	private SparseArray<AdvertisersServerPresentation> resultServer; //[0][1]
	private SparseArray<List<Advertiser>> resultApp;
	/**
	 * Group id returned by downloadGroupToMemoryWithCookies; callbacks whose groupId differs are
	 * ignored, and -1 marks that no group is active.
	 */
	private int advertiserListGroup;
	private Pair<Integer, Integer> dualIssue;
	/**
	 * URLs still waiting for a result; each is removed on error or after its parse thread runs,
	 * and an empty list means every request has finished.
	 */
	private List<String> advertiserXMLURL;
	/**
	 * Maps each requested URL back to its orientation index, so a callback carrying only the URL
	 * can find its slot.
	 */
	private Map<String, Integer> urlToNdx;

	public AdvertisersDownloader(int issueId, IAdvertisersListener listener) {

		IssueListPartialDownloader.Magazine arch = GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine();
		IssueListPartialDownloader.Magazine.Issue issueData = arch.getIssueByID(issueId);

		pd = ParallelDownloader.getInstance();

		dualIssue = IssueOrientationDB.getDualIssueInfo(issueId);

		boolean singleIssue;

		// A single-orientation issue needs one list, a dual one needs two.
		singleIssue = !issueData.hasDualOrientation();
		resultServer = new SparseArray<AdvertisersServerPresentation>();
		resultApp = new SparseArray<List<Advertiser>>();
		advertiserXMLURL = new ArrayList<String>();

		// Check in cache if contains current AdvertiserXML 
		AdvertisersServerPresentation cachedListPortrait = loadAdvertisers(!singleIssue ? dualIssue.first : issueId);
		
		urlToNdx = new HashMap<String, Integer>();
		
		if(singleIssue == true) {
			// A cache hit reports to the listener synchronously, before the constructor returns,
			// and this object never registers with the downloader.
			if(cachedListPortrait != null) {
				resultServer.put(0, cachedListPortrait);
				resultApp.put(0, generateList(cachedListPortrait));
				if(listener != null)
					listener.onAdvertisersLoadCompleted(resultServer, resultApp);
			} else {
				pd.addMemoryDownloadListener(this);
				advertiserXMLURL.add(generateAdvertiserXMLURL(dualIssue.first));
				urlToNdx.put(advertiserXMLURL.get(0), 0);
				// The listener travels as the group's user object; both callbacks cast dmi.user
				// back to IAdvertisersListener.
				advertiserListGroup = pd.downloadGroupToMemoryWithCookies(advertiserXMLURL, listener, GalteRoApplication.getInstance().getCookieString());			
			}
				
		} else { // dual orientation
			// Check in cache if contains corresponding Advertiser list
			AdvertisersServerPresentation cachedListLanscape = loadAdvertisers(dualIssue.second);
			// Both orientations must be cached to skip the network; if either is missing, both
			// URLs are downloaded again.
			if(cachedListLanscape != null && cachedListPortrait != null) {
				resultServer.put(0, cachedListPortrait);
				resultApp.put(0, generateList(cachedListPortrait));
				resultServer.put(1, cachedListLanscape);
				resultApp.put(1, generateList(cachedListLanscape));
				if(listener != null)
					listener.onAdvertisersLoadCompleted(resultServer, resultApp);
			} else {
				pd.addMemoryDownloadListener(this);
				advertiserXMLURL.add(generateAdvertiserXMLURL(dualIssue.first));
				advertiserXMLURL.add(generateAdvertiserXMLURL(dualIssue.second));
				urlToNdx.put(advertiserXMLURL.get(0), 0);
				urlToNdx.put(advertiserXMLURL.get(1), 1);
				advertiserListGroup = pd.downloadGroupToMemoryWithCookies(advertiserXMLURL, listener, GalteRoApplication.getInstance().getCookieString());
			}
		}


	}

	/**
	 * Builds the base advertisers URL plus "?id_issue=-" and the id, so id 42 gives
	 * "<base>?id_issue=-42".
	 */
	private String generateAdvertiserXMLURL(int dualId) {
		StringBuilder urlb = new StringBuilder(Config.getAdvertisersUrl(GalteRoApplication.getInstance()));
		urlb.append("?id_issue=");
		urlb.append('-');
		urlb.append(dualId);

		return urlb.toString();
	}

	// Load the advertisers of an issue from the cache table (values are serialized with asByteArray())
	public static AdvertisersServerPresentation loadAdvertisers(int issueId) {
		AdvertisersServerPresentation ret = null;

		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		// Reads the serialized blob cached for this issue id.
		Cursor cc = db.query(
				"advertisers",
				new String[] {"value"},
				"id="+issueId, 
				null, 
				null, 
				null,
				null);
		// Only exactly one matching row is used; zero or several rows leave the result null.
		if (cc.getCount() == 1) {
			cc.moveToFirst();
			byte[] contentBin = cc.getBlob(0);

			ret = new AdvertisersServerPresentation(issueId);
			try {
				// Any exception while deserializing discards the object and returns null, which
				// makes the constructor download instead.
				ret.fromByteArray(contentBin);
			} catch (IOException ex) {
				Log.v(LOG_TAG, "Exception in fromByteArray()", ex);
				ret = null;
			} catch(Exception e) {
				Log.e(LOG_TAG, " exception");
				ret = null;
			}
		}
		cc.close();
		return ret;
	}

	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		// Errors from other download groups are ignored.
		if(advertiserListGroup == dmi.groupId) {
			IAdvertisersListener listener = (IAdvertisersListener)dmi.user;
			int ndx = urlToNdx.get(dmi.url);
			resultServer.remove(ndx);
			// Both slots for the failed index are cleared, so that orientation has no entry in the
			// final result.
			resultApp.remove(ndx);
			advertiserXMLURL.remove(dmi.url);
			// When this error ends the last pending request, the listener is called directly on
			// the callback's thread, unlike the parse thread, which posts to the main looper.
			if(advertiserXMLURL.size() == 0) {
				pd.removeMemoryDownloadListener(this);
				advertiserListGroup = -1;
				if(listener != null) {
					if(resultServer.size() == 0) {
						listener.onAdvertisersLoadFail();
					} else {
						listener.onAdvertisersLoadCompleted(resultServer, resultApp);
					}
				}
			}
		}
	}

	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if(advertiserListGroup == dmi.groupId) {
			// Every completed URL gets a new thread; the field keeps only the latest, so stop()
			// can interrupt only that one.
			mAdvertiserParseThread = new AdvertiseParserThread((IAdvertisersListener)dmi.user, dmi.url, dmi.data);
			mAdvertiserParseThread.start();
		}
	}

	public void stop() {
		pd.removeMemoryDownloadListener(this);
		// Only a positive id counts as an active group; afterwards it is set to -1 so no later
		// callback matches.
		if(advertiserListGroup > 0) {
			pd.removeGroup(advertiserListGroup);
			advertiserListGroup = -1;
		}
		if(mAdvertiserParseThread != null && mAdvertiserParseThread.isAlive()) {
			mAdvertiserParseThread.interrupt();
			mAdvertiserParseThread = null;
		}
	}

	/**
	 * Parses one downloaded XML off the calling thread, replaces its cache row, stores the results
	 * and posts the final outcome to the main thread.
	 */
	private class AdvertiseParserThread extends Thread {
		private String dmiUrl;
		private IAdvertisersListener userListener;
		private byte[] dmiData;
		private Handler UIThreadHandler;

		public AdvertiseParserThread(IAdvertisersListener userListener, String dmiUrl, byte[] dmiData) {
			super("AdvertiseParserThread");
			this.dmiUrl = dmiUrl;
			this.userListener = userListener;
			this.dmiData = dmiData;
			// Bound to the main looper, so the final listener callbacks run on the UI thread.
			UIThreadHandler = new Handler(Looper.getMainLooper());
		}

		@Override
		public void run() {
			// Index 0 selects dualIssue.first and index 1 dualIssue.second; a single-orientation
			// download also used dualIssue.first, so its cache row goes to that id.
			int ndx = urlToNdx.get(dmiUrl);
			int issueId = (ndx == 0) ? dualIssue.first : dualIssue.second;
			ContentValues cv = new ContentValues();
			SQLiteDatabase db = null;
			try {
				AdvertisersXMLHandler h = new AdvertisersXMLHandler(issueId);
				// Bytes are decoded with the platform default charset before SAX parsing.
				String xmlStream = new String(dmiData);
				Xml.parse(xmlStream, h);
				AdvertisersServerPresentation res = h.getAdvertisers();

				// An interrupted thread returns here without touching the pending list or the
				// listener.
				if(isInterrupted()) {
					pd.removeMemoryDownloadListener(AdvertisersDownloader.this);
					return;
				}
	
				// Replace AdvertiserXML with it's new copy
				db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
				// Delete and insert are committed only if setTransactionSuccessful is reached; the
				// interrupt return below skips it, so the finally block's endTransaction rolls
				// both back.
				db.beginTransaction(); // both delete and add of advertisers as part of one transaction
				db.delete("advertisers", 
						"id=" + issueId, 
						null);
	
				// Insert into cached DB AdvertisersXML associated with issue_id ("id") 
				cv.put("id", issueId);
				cv.put("value", res.asByteArray());
				db.insert("advertisers",
						null,
						cv);
				if(isInterrupted()) {
					pd.removeMemoryDownloadListener(AdvertisersDownloader.this);
					return;					
				}

				// advertisers could be saved now
				db.setTransactionSuccessful();
			
				// Locks the outer instance so parse threads for the two orientations don't write
				// the result arrays at the same time.
				synchronized (AdvertisersDownloader.this) {
					// add to generated AdvertiserList
					resultServer.put(ndx, res);

					// Map AdvertisersServerPresentation into List<Advertiser> and fill resultApp with it
					resultApp.put(ndx, generateList(res));
				}
	
			} catch(Exception e) {
				// a failed parse or save still counts as a completed request
			} finally {
				// Set only once a writable database was obtained, so a failure during parsing
				// never ends a transaction that was not begun.
				if(db != null)
					db.endTransaction();
			}

			synchronized (AdvertisersDownloader.this) {
				// URL was removed because of successful download or some exeption
				advertiserXMLURL.remove(dmiUrl);
				if(isInterrupted()) {
					pd.removeMemoryDownloadListener(AdvertisersDownloader.this);
					return;
				}

				// Only the thread that empties the pending set reports; with two URLs, the first
				// to finish just removes its own URL.
				if(advertiserXMLURL.size() == 0) { // all requests completed (success or failed)
					pd.removeMemoryDownloadListener(AdvertisersDownloader.this);
					advertiserListGroup = -1;
					if(userListener != null) {
						if(resultServer.size() == 0) {
							// No index produced data, for example both parses threw or an error
							// already cleared the other slot.
							UIThreadHandler.post(new Runnable() {
							    public void run() {
									userListener.onAdvertisersLoadFail();
							    }
							});
						} else {
							// The arrays are handed over by reference and the callback runs later
							// on the main thread.
							UIThreadHandler.post(new Runnable() {
							    public void run() {
							    	userListener.onAdvertisersLoadCompleted(resultServer, resultApp);
							    }
							});
						}
					}
				}
			}
		}
	}

	/**
	 * Flattens the server form into app Advertisers, taking ad id and internal page only from the
	 * first link; an advertiser with no links gets -1 for both.
	 */
	private List<Advertiser> generateList(AdvertisersServerPresentation advs) {
		List<Advertiser> ret = null;
		if(advs != null) {
			if(advs.getAdvertisersSize() > 0) {
				int sz = advs.getAdvertisersSize();
				ret = new ArrayList<Advertiser>();
				for(int i = 0; i < sz; i++) {
					AdvertisersServerPresentation.Advertiser el = advs.getAdvertiserAt(i);
					int advId = -1;
					int advPageNo = -1;
					if(el.getLinksSize() > 0) {
						AdvertisersServerPresentation.Advertiser.Link lk = el.getLinkAt(0);
						advId = lk.getAdId();
						advPageNo = lk.getInternalPageNo();
					}
					ret.add(new Advertiser(advId, el.getTitle(), advPageNo, el. getUrl(),  el.getEmail(), el.getPhone()) );
				}
			}
		} // no advertisers, list stays null
		// Null for null input or zero advertisers, so a resultApp slot can hold null.
		return ret;
	}


	/**
	 * Called once per load, with either completed results or a fail.
	 */
	public interface IAdvertisersListener {
		void onAdvertisersLoadCompleted(SparseArray<AdvertisersServerPresentation> resultServer, SparseArray<List<Advertiser>> resultApp);
		void onAdvertisersLoadFail();
	}


	/**
	 * SAX handler that builds one AdvertisersServerPresentation from the nested advertisers,
	 * container, advertiser and link elements.
	 */
	private class AdvertisersXMLHandler extends DefaultHandler {
		private AdvertisersServerPresentation mResult = null;
		private AdvertisersServerPresentation.Advertiser mSingle = null;
		private AdvertisersServerPresentation.Container mResContainer = null;
		private ArrayList<AdvertisersServerPresentation.Advertiser> mAdvertisers = null;
		private AdvertisersServerPresentation.Advertiser.Link mSingleLink = null;
		private ArrayList<AdvertisersServerPresentation.Advertiser.Link> mLinks = null;
		
		private int issueId;

		public AdvertisersXMLHandler(int issueId) {
			this.issueId = issueId;
		}

		/**
		 * Stays null if the document had no advertisers element.
		 */
		public AdvertisersServerPresentation getAdvertisers() {
			return mResult;
		}

		public void startDocument() throws SAXException {
			super.startDocument();
		}

/*		type - 1 integer - type of link
		internal_page_no - 1 integer - internal page number
		url - 1 string - url of external resource
		ad_id - 1 integer - ID number is advertisers list
		description- string - description of link, may be empty
*/
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (localName.equals("advertisers")) {
				// The root element creates the result; container and advertiser elements are
				// created through mResult, so they rely on it already existing.
				mResult = new AdvertisersServerPresentation(issueId);
				mAdvertisers = new ArrayList<AdvertisersServerPresentation.Advertiser>();
			} 
			else 
			if (localName.equals("container")) {
				mResContainer = mResult.new Container();
				
				// A container starts a fresh list, which its end element hands to the container
				// before clearing mAdvertisers.
				mAdvertisers = new ArrayList<AdvertisersServerPresentation.Advertiser>();

				int j = attributes.getLength();
				for (int i = 0; i < j; i++) {
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);
					if (attrName.equals("title")) mResContainer.setTitle(attrValue);
				}
			} 
			else
			if (localName.equals("advertiser")) {
				mSingle = mResult.new Advertiser();
				mLinks = new ArrayList<AdvertisersServerPresentation.Advertiser.Link>();

				int j = attributes.getLength();
				for (int i = 0; i < j; i++) {
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);
					if (attrName.equals("title")) mSingle.setTitle(attrValue);
					else if (attrName.equals("url")) mSingle.setUrl(attrValue);
					else if (attrName.equals("phone")) mSingle.setPhone(attrValue);
					else if (attrName.equals("email")) mSingle.setEmail(attrValue);
					/* else ignore */
				}
			} else if (localName.equals("link")) {
				mSingleLink = mSingle.new Link();

				int j = attributes.getLength();
				for (int i = 0; i < j; i++) {
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);
					// Numeric attributes go through Integer.parseInt; a non-numeric value throws
					// out of Xml.parse into the parse thread's catch, and that orientation stores
					// nothing.
					if (attrName.equals("internal_page_no")) mSingleLink.setInternalPageNo(Integer.parseInt(attrValue));
					else if (attrName.equals("url")) mSingleLink.setUrl(attrValue);
					else if (attrName.equals("type")) mSingleLink.setType(Integer.parseInt(attrValue));
					else if (attrName.equals("ad_id")) mSingleLink.setAdId(Integer.parseInt(attrValue));
					else if (attrName.equals("description")) mSingleLink.setDescription(attrValue);
					/* else ignore */
				}
			}
			super.startElement(uri, localName, qName, attributes);
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (localName.equals("advertisers")) {
				// The advertisers gathered directly under the root become the result's list.
				mResult.setAdvertisers(mAdvertisers);
				mAdvertisers = null;
			} else if (localName.equals("container")) {
				mResContainer.setAdvertisers(mAdvertisers);
				mAdvertisers = null;
				mResult.setContainer(mResContainer);
				mResContainer = null;
			} else if (localName.equals("advertiser")) {
				// Links are attached when the advertiser closes, then the advertiser joins the
				// currently open list.
				mSingle.setLinks(mLinks);
				mLinks = null;
				mAdvertisers.add(mSingle);
				mSingle = null;
			} else if (localName.equals("link")) {
				// Each link is added to the list of the advertiser that encloses it.
				mLinks.add(mSingleLink);
				mSingleLink = null;
			}
			super.endElement(uri, localName, qName);
		}

	}

}
