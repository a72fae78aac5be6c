/*
 * Fetches an HTML link's descriptor into memory, parses it as XML, records the link in the
 * html_link table, and then downloads every file the descriptor names into a per-link folder.
 * start registers a memory listener and asks the shared ParallelDownloader for the descriptor. The
 * listener's completion callback runs the inner SAX handler, whose endDocument starts a persistent
 * group download and registers a second listener that counts finished files. Outcomes are posted
 * as messages to a Handler, and handleMessage passes them on to the registered
 * IOnDownloadHTMLListener objects. loadGroupId is shared by both listeners to recognise events of
 * the current group.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.links.HTMLLink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class HTMLLinkDownloader implements Handler.Callback {

	/**
	 * Runtime class name, used as the tag when a database insert fails.
	 */
	private final String LOG_TAG = getClass().getName();
	private HTMLLink link;
	private ParallelDownloader mPd = ParallelDownloader.getInstance();
	/**
	 * URLs collected from every html and resource element, in document order; handed whole to the
	 * group download in endDocument.
	 */
	private List<String> filesGroup = new ArrayList<String>();
	private ArrayList<IOnDownloadHTMLListener> mListeners;
	private HTMLLinkDownloader mParent = this;
	private Handler mHandler;
	/**
	 * Set by the group error callback; once true, the completed message is not posted even if the
	 * remaining files count down to zero.
	 */
	private boolean error;
	private int issueId;
	private int pageId;
	/**
	 * Copied from the link at each html element; used for the database row, the local file URL and
	 * the download subfolder.
	 */
	int linkId;
	/**
	 * Id of the group being tracked, first the descriptor download and then the file group; set to
	 * -1 once that group's outcome is handled, so later events no longer match.
	 */
	private int loadGroupId;
	private String htmlResourceName;
	private SQLiteDatabase db;
	public static final int MSG_HTMLDOWNLOADCOMPLETED = 100;
	public static final int MSG_HTMLDOWNLOADFAILED = 101;

	public HTMLLinkDownloader(HTMLLink link, int issueId, int pageId,
			SQLiteDatabase db) {
		mListeners = new ArrayList<IOnDownloadHTMLListener>();
		// Bound to the constructing thread's Looper, so listener callbacks are delivered on that
		// thread; that thread must have a Looper.
		mHandler = new Handler(this);
		error = false;
		this.link = link;
		this.pageId = pageId;
		this.issueId = issueId;
		this.db = db;
	}

	/**
	 * The listener is added before the request and filters events by comparing group ids; the
	 * returned value is the descriptor download's group id.
	 */
	public int start() {
		mPd.addMemoryDownloadListener(new IOnDownloadToMemoryCompleteListener() {
			public void onDownloadToMemoryErrorListener(
					ParallelDownloader.DownloadMemoryInfo dmi) {
				// After a descriptor failure, link is cleared, so calling start again on this
				// instance would throw at link.getUrl.
				if (loadGroupId == dmi.groupId) {
					mPd.removeMemoryDownloadListener(this);
					loadGroupId = -1;
					link = null;
					mHandler.obtainMessage(MSG_HTMLDOWNLOADFAILED, 0, 0, null)
							.sendToTarget();
				}
			}

			public void onDownloadToMemoryCompletionListener(
					ParallelDownloader.DownloadMemoryInfo dmi) {
				if (loadGroupId == dmi.groupId) {
					// Cleared before parsing; endDocument later reuses the field for the file
					// group.
					loadGroupId = -1;
					mPd.removeMemoryDownloadListener(this);
					ByteArrayInputStream is = new ByteArrayInputStream(dmi.data);
					try {
						SAXParserFactory factory = SAXParserFactory
								.newInstance();
						SAXParser parser = factory.newSAXParser();
						XMLReader reader = parser.getXMLReader();
						// Do not resolve external entities of the downloaded document
						try {
							reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
							reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						} catch (SAXException e) {
						}
						// The handler writes rows and fills this downloader's fields; on success
						// its endDocument starts the file download.
						HTMLLinkDownloader.HTMLLinkHandler handler = new HTMLLinkDownloader.HTMLLinkHandler(
								issueId, pageId, db);
						reader.setContentHandler(handler);
						reader.parse(new InputSource(is));
					} catch (ParserConfigurationException e) {
						// Any setup or parse failure, including an exception thrown from the
						// handler, is reported as a failed download.
						mHandler.obtainMessage(MSG_HTMLDOWNLOADFAILED, 0, 0, null).sendToTarget();
					} catch (SAXException e) {
						mHandler.obtainMessage(MSG_HTMLDOWNLOADFAILED, 0, 0, null).sendToTarget();
					} catch (IOException e) {
						mHandler.obtainMessage(MSG_HTMLDOWNLOADFAILED, 0, 0, null).sendToTarget();
					} catch (Exception e) {
						mHandler.obtainMessage(MSG_HTMLDOWNLOADFAILED, 0, 0, null).sendToTarget();
					}
				}
			}
		});
		loadGroupId = mPd.downloadToMemoryWithCookies(link.getUrl(), null,
				GalteRoApplication.getInstance().getCookieString());
		return loadGroupId;
	}

	public String getHtmlResourceName() {
		return htmlResourceName;
	}

	public void addHTMLListener(IOnDownloadHTMLListener listener) {
		mListeners.add(listener);
	}

	public void removeHTMLListener(IOnDownloadHTMLListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Works on a snapshot, so a listener may add or remove listeners while being called; returns
	 * null rather than an empty array when there are none, and callers check for that.
	 */
	private IOnDownloadHTMLListener[] listCopy(
			ArrayList<IOnDownloadHTMLListener> list) {
		IOnDownloadHTMLListener[] ret = null;
		int size = list.size();
		if (size > 0) {
			ret = new IOnDownloadHTMLListener[size];
			list.toArray(ret);
		}
		return ret;
	}

	private void callOnHtmlLinkLoaded() {
		IOnDownloadHTMLListener current[] = listCopy(mListeners);

		if (current != null) {
			for (int i = 0; i < current.length; i++) {
				current[i].onHtmlLinkLoaded();
			}
		}
		return;
	}

	private void callOnHtmlLinkLoadFailed() {
		IOnDownloadHTMLListener current[] = listCopy(mListeners);

		if (current != null) {
			for (int i = 0; i < current.length; i++) {
				current[i].onHtmlLinkLoadFailed();
			}
		}
		return;
	}

	/**
	 * arg1 is 0 in every message posted here, so each one reaches the listeners; other codes
	 * return false so the Handler handles them itself.
	 */
	public boolean handleMessage(Message msg) {
		boolean ret = true;
		switch (msg.what) {
		case MSG_HTMLDOWNLOADCOMPLETED:
			if (msg.arg1 == 0)
				callOnHtmlLinkLoaded();
			break;

		case MSG_HTMLDOWNLOADFAILED:
			if (msg.arg1 == 0)
				callOnHtmlLinkLoadFailed();
			break;

		default:
			ret = false;
			break;
		}
		return ret;
	}

	/**
	 * Each html element yields a database row and a local file URL, and each resource element a
	 * URL to download; resourceNumber counts both and later counts down as files finish.
	 */
	private class HTMLLinkHandler extends DefaultHandler {
		private boolean buffering;
		private ContentValues cv;
		private StringBuffer buff;
		private int issueId;
		private int pageId;
		private SQLiteDatabase db;
		private int resourceNumber;

		HTMLLinkHandler(int issueId, int pageId, SQLiteDatabase db) {
			buff = null;
			cv = new ContentValues();
			this.issueId = issueId;
			this.pageId = pageId;
			this.db = db;
		}

		public void characters(char ch[], int start, int length) {
			if (buffering) {
				buff.append(ch, start, length);
			}
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if (localName.equals("HTML5Overlays")) {
				resourceNumber = 0;
			} else if (localName.equals("html")) {
				resourceNumber++;
				buff = new StringBuffer();
				buffering = true;
				// Each html element starts a fresh row keyed by issue, page and link id;
				// html_resourse is added in endElement.
				linkId = link.getId();
				cv.clear();
				cv.put("hiid", issueId);
				cv.put("hpid", pageId);
				cv.put("hlink_id", linkId);
			} else if (localName.equals("resource")) {
				resourceNumber++;
				buff = new StringBuffer();
				buffering = true;
			}
			super.startElement(uri, localName, qName, attributes);
		}

		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Any closing tag stops buffering, so text after a nested element's end tag is not
			// collected.
			buffering = false;
			if (localName.equals("html")) {
				String url = buff.toString();
				filesGroup.add(url);
				String suffix = "";
				// A URL containing .xml switches the downloader to comparable URLs, passes it the
				// URL as additional information, and adds .html to the local name.
				if (url.contains(".xml")) {
					mPd.setUrlsComparable(true);
					mPd.setAdditionalInformationURL(url);
					suffix = ".html";
				}
				StringBuffer sb = new StringBuffer();
				StringTokenizer st = new StringTokenizer(url, "/");
				do {
					sb = new StringBuffer(st.nextToken());
				} while (st.hasMoreTokens());
				for (int i = 0; i < sb.length(); i++) {
					if (sb.charAt(i) == '?') {
						sb.deleteCharAt(i);
					}
				}
				String nativeFileName = sb.toString();
				String content = "file://"
						+ GalteRoApplication.getExternalFiles()
						+ "/" + linkId + "/" + nativeFileName
						+ suffix;

				// Both the link and the row receive the local file URL, not the remote one.
				link.setResourseUrl(content);
				cv.put("html_resourse", content);

				try {
					// A failed insert is only logged; the file download still proceeds.
					db.insert("html_link", null, cv);
				} catch (Exception e) {
					Log.e(LOG_TAG,
							"Error inserting link into database; issueId "
									+ issueId + "  pageId " + pageId);
				}
			} else if (localName.equals("resource")) {
				String content = buff.toString();
				filesGroup.add(content);
			}
			super.endElement(uri, localName, qName);
		}

		public void endDocument() {
			try {
				super.endDocument();
			} catch (SAXException e1) {
				e1.printStackTrace();
			}
			// Each completion in the group lowers resourceNumber, and the last one posts the
			// completed message unless an error was seen; one html and two resource elements give
			// 3, so the third finished file posts it.
			mPd.addListener(new IOnDownloadCompleteListener() {
				// This event carries no group id, so any such event fails the download.
				public void onNoSDCardListener() {
					mPd.removeListener(this);
					loadGroupId = -1;
					mHandler.obtainMessage(MSG_HTMLDOWNLOADFAILED, 0, 0, null)
							.sendToTarget();
				}

				public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
					if (loadGroupId == dsi.groupId) {
						mPd.removeListener(this);
						loadGroupId = -1;
						error = true;
						mHandler.obtainMessage(MSG_HTMLDOWNLOADFAILED, 0, 0, null)
								.sendToTarget();
					}
				}

				public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
					if (loadGroupId == dsi.groupId) {
						resourceNumber--;
						if (resourceNumber == 0) {
							mPd.removeListener(this);
							loadGroupId = -1;
							if (!error)
								mHandler.obtainMessage(
										MSG_HTMLDOWNLOADCOMPLETED, 0, 0, null)
										.sendToTarget();
						}
					}
				}
			});

			// The "/" + linkId segment passed here is the same segment used in the file URL built
			// in endElement.
			loadGroupId = mPd.downloadGroupPersistentlyWithLocal(filesGroup,
					issueId, null, "/" + linkId);
		}
	}
}
