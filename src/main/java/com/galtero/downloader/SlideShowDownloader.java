package com.galtero.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.galtero.GalteRoApplication;
import com.galtero.origin.BackgroundTaskExecutor;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.links.CarouselLink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class represents a downloader for slide show data, from an url
 * and a pageView.
 * @see ParallelDownloader
 * @see SlideshowLinkHandler
 * @see SlideshowParseRunnable
 *
 */
public class SlideShowDownloader implements Handler.Callback {
	private final String LOG_TAG = getClass().getName();
	
	/**
	 * The url of the publication
	 */
	private final String PUBLICATION = "http://www.publisher.example/publication/";
	/**
	 * The url of the server
	 */
	private final String SERVER_NAME = "http://www.publisher.example/";
	
	private ParallelDownloader mPd = ParallelDownloader.getInstance();
	/**
	 * Handler(Callback) binds to the Looper of the thread that builds this object, so it must be
	 * constructed on a thread with a Looper; listener callbacks always run on that thread.
	 */
	private Handler mHandler = new Handler(this);
	
	/**
	 * a boolean for error management
	 */
	private boolean error = false;
	/**
	 * the groupId of the group loading the resources
	 */
	private int loadGroupId;
	/**
	 * the groupId of the url being loaded
	 */
	private int loadUrlId;
	/**
	 * Constant representing the downloading completed action code,
	 * as a message, for the Handler.
	 */
	public final int MSG_SLIDESHOWDOWNLOADCOMPLETED = 3333333;
	/**
	 * Constant representing the downloading failed action code,
	 * as a message, for the Handler
	 */
	public final int MSG_SLIDESHOWDOWNLOADFAILED = 3333334;
	
	/**
	 * a list for the listeners
	 */
	private ArrayList<IOnSlideShowLinkLoaded> mListeners = new ArrayList<IOnSlideShowLinkLoaded>();
	
	/**
	 * the number of the resources
	 */
	private int resourceNumber;
	/**
	 * the id of the page of the link
	 */
	private int pageId;
	/**
	 * the id of the issue
	 */
	private int issueId;
	/**
	 * the id of the link
	 */
	private int linkId;
	/**
	 * a database with the link specified
	 */
	private SQLiteDatabase db;
	/**
	 * the url to download data from, for the link
	 */
	private String url;
	/**
	 * the parent context
	 */
	private Context mParent;
	/**
	 * volatile because the link is set on the caller's thread and read on the background parsing
	 * thread. It must be set before start(), since the parser dereferences it without a null
	 * check.
	 */
	private volatile CarouselLink slideshowLink = null;
	
	/**
	 * Creates a Slide show downloader using an issue id, a page id, a link id
	 * an url and a database to contain data and some information about external
	 * files
	 * @param parent - the parent Context
	 * @param aIssueId - the id of the issue
	 * @param aPageId - the id of the page
	 * @param aLinkId - the id of the slide show link
	 * @param aUrl - the url which lead to the link data
	 * @param aDb - the database where result data will be put
	 */
	public SlideShowDownloader(Context parent, int aIssueId, int aPageId, int aLinkId, String aUrl, SQLiteDatabase aDb) {
		pageId = aPageId;
		issueId = aIssueId;
		linkId = aLinkId;
		db = aDb;
		url = aUrl;
		mParent = parent;
	}
	
	/**
	 * This method serves the purpose to start the downloading
	 * of the data. 
	 * Data will be fetched locally when it will be done
	 * @return - the task id code
	 */
	public int start() {
		// The downloader is shared with other clients, so each callback compares the group id with
		// loadUrlId and ignores every download that is not this one.
		mPd.addMemoryDownloadListener(new IOnDownloadToMemoryCompleteListener() {
			
			@Override
			public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
				// If the url is the one the downloader is being waiting
				if (loadUrlId == dmi.groupId) {
					mPd.removeMemoryDownloadListener(this);
					loadUrlId = -1;
					mHandler.obtainMessage(MSG_SLIDESHOWDOWNLOADFAILED, 0, 0, null).sendToTarget();
				}
			}
			
			@Override
			public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
				// If the url is the one the downloader is being waiting
				if (loadUrlId == dmi.groupId) {
					// Resetting to -1 first makes a repeated callback for the same id a no-op.
					loadUrlId = -1;
					// The download is done, the listener is removed
					mPd.removeMemoryDownloadListener(this);
					//Slideshow parse runnable for parsing the data
					GalteRoApplication.getInstance().getBackgroundExecutor().postBackgroundTask(mParent, new SlideshowParseRunnable(dmi));
				}
			}
		});
		// The download begins
		loadUrlId = mPd.downloadToMemoryWithCookies(url, null, GalteRoApplication.getInstance().getCookieString());
		// The returned id is the one compared in the memory download callbacks.
		return loadUrlId;
	}
	
	/**
	 * This method serves the purpose to register a
	 * IOnSlideShowLinkLoaded as a listener
	 * @param aListener - the listener to add
	 */
	public void addSlideShowListener(IOnSlideShowLinkLoaded aListener) {
		mListeners.add(aListener);
	}
	
	/**
	 * This method serves the purpose to unregister a
	 * IOnSlideShowLinkLoaded from the listeners
	 * @param aListener - the listener to remove
	 */
	public void removeSlideShowListener(IOnSlideShowLinkLoaded aListener ) {
		mListeners.remove(aListener);
	}
	
	/**
	 * This methods returns a copy of a list of listeners
	 * @param list - the list of listeners to copy
	 * @return the copied list
	 */
	private IOnSlideShowLinkLoaded[] listCopy(ArrayList<IOnSlideShowLinkLoaded> list) {
		 // Returns null, not an empty array, when there are no listeners, so callers must check.
		 // The copy lets a listener unregister itself during a callback.
		 int size = list.size();
		  IOnSlideShowLinkLoaded[] temp = null; 
		  if (size > 0) {
			  temp = new IOnSlideShowLinkLoaded[size];
			  list.toArray(temp);
		  }
		  return temp;
	}
	
	/**
	 * The listener call facade
	 */
	private void callOnSlideShowLinkLoaded() {
		IOnSlideShowLinkLoaded[] temp = listCopy(mListeners);
		if (temp != null) {
			for (int i = 0; i < temp.length; i++)
				temp[i].onSlideShowLinkLoaded();
		}
	}
	
	/**
	 * The listener call facade
	 */
	private void callOnSlideShowLinkLoadFailed() {
		IOnSlideShowLinkLoaded[] temp = listCopy(mListeners);
		if (temp != null) {
			for (int i = 0; i < temp.length; i++)
				temp[i].onSlideShowLinkLoadFailed();
		}
	}
	
	/**
	 * The message handler
	 */
	public boolean handleMessage(Message msg) {
		boolean ret = true;
		switch(msg.what) {
		case MSG_SLIDESHOWDOWNLOADCOMPLETED:
			// Only messages with arg1 0 reach the listeners; every message posted here uses 0.
			if (msg.arg1 == 0) 
				callOnSlideShowLinkLoaded();
			break;
		case MSG_SLIDESHOWDOWNLOADFAILED:
			if (msg.arg1 == 0) 
				callOnSlideShowLinkLoadFailed();
			break;
		// Returning false for other codes lets the Handler process them itself.
		default:
			ret = false;
		}
		return ret;
	}
	
	/**
	 * The link which will be filled with retrieved data.
	 * @param aSlideshowLink - the slide show link
	 */
	public void setSlideShowToFillWithData(CarouselLink aSlideshowLink) {
		slideshowLink = aSlideshowLink;
	}
	
	/**
	 * The slide show link parser
	 *
	 */
 	private class  SlideShowLinkHandler extends DefaultHandler {
 		private SQLiteDatabase db;
 		private ContentValues cv = new ContentValues();
 		private ContentValues slideCv = new ContentValues();
 		private StringBuffer buff = null;
 		
 		private CarouselLink.Slide slide;

 		private ArrayList<String> urls; 
 		private boolean buffering;
 		private Random random = new Random();
 		private int pageId;
 		private int issueId;
 		private String pathFragment;

		SlideShowLinkHandler(int aIssueId, int aPageId, SQLiteDatabase aDb) {
 			issueId = aIssueId;
 			pageId = aPageId;
 			db = aDb;
 		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (buffering)
				buff.append(ch, start, length);
			super.characters(ch, start, length);
		}
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			urls = new ArrayList<String>();
			// For pageId 12 this gives "slide12"; every local filename of this slide show is built
			// under that folder.
			pathFragment = "slide"+pageId;
		}
		
		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
			
			// access slides
			slideshowLink.getSlideList();
			cv.clear();
			slideCv.clear();
			// register for the group download and start loading the resources
			mPd.addListener(new IOnDownloadCompleteListener() {
				
				@Override
				public void onNoSDCardListener() {
				}
				
				@Override
				public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
					if (loadGroupId == dsi.groupId) {
						error = true;
						mPd.removeListener(this);
						loadGroupId = -1;
						mHandler.obtainMessage(MSG_SLIDESHOWDOWNLOADFAILED, 0, 0, null).sendToTarget();
					}
				}
				
				@Override
				public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
					if (loadGroupId == dsi.groupId) {
						resourceNumber--;
						if (resourceNumber == 0) {
							mPd.removeListener(this);
							loadGroupId = -1;
							if (!error)
								mHandler.obtainMessage(MSG_SLIDESHOWDOWNLOADCOMPLETED, 0, 0, null).sendToTarget();
						}
					}
				}
			});
			// The local folder passed here is "/" + pathFragment, the same folder used in the
			// filenames stored for icons and images.
			loadGroupId = mPd.downloadGroupPersistentlyWithLocal(urls, issueId, null, "/"+pathFragment);
			resourceNumber = urls.size();
			
			super.endDocument();
		}

		// Visit elements
		@Override
 		public void startElement(String uri, String localName, String qName,
 				Attributes attributes) throws SAXException {
 			// The buffer is replaced at every start tag, so only the text of leaf elements (id,
 			// caption, image, url) is read at their end tag.
 			buffering = true;
 			buff = new StringBuffer();
 			if (localName.equals("slideshow")) {
 				cv.clear();
				cv.put("slideshow_iid", issueId);//needs to be inserted
				cv.put("slideshow_pid", pageId);
 				for (int i = 0; i<attributes.getLength(); i++) {
 					String attrName = attributes.getLocalName(i);
 					String attrValue = attributes.getValue(i);
 					if (attrName.equals("autoslide")) {
 						cv.put("slideshow_autoslide", attrValue);
 						slideshowLink.setAutoSlide(attrValue.equalsIgnoreCase("true"));
 					}
 					else if (attrName.equals("delay")) {
 						// A non-numeric delay, jpeg_width or jpeg_height throws
 						// NumberFormatException, which ends the parse and is reported as a failure
 						// by the catch-all in run.
 						int delay = Integer.parseInt(attrValue.trim());
 						cv.put("slideshow_delay", delay);
 						slideshowLink.setDelay(delay);
 					}
 					else if (attrName.equals("LastPage_Option")) {
 						cv.put("slideshow_lpo", attrValue);
 						slideshowLink.setLastPageOption(attrValue);
 					}
 					else if (attrName.equals("left_Icon")) {
 						// The local filename is the last "/" segment, with '?' removed and spaces
 						// turned into '+'. For example, "img/left arrow?.png" on page 12 becomes
 						// externalFiles + "/slide12/left+arrow.png". The same rule is repeated for
 						// the other icons and for slide images.
 						String value =PUBLICATION+attrValue;
 						//Parsing
 						StringBuffer local = new StringBuffer();
 						StringTokenizer st = new StringTokenizer(value,"/");
						do {
							local = new StringBuffer(st.nextToken());
						} while (st.hasMoreTokens());

						for(int z = 0;z < local.length(); z++) {//and since disfigure url downloads wrong image
							if(local.charAt(z)=='?')//we get rid of unwanted characters
								local.deleteCharAt(z);//after getting name	
						}
						String result = local.toString().replaceAll(" ", "+");
						String filename = GalteRoApplication.getExternalFiles()+"/"+pathFragment+"/"+result;
 						
 						// An empty attribute is neither downloaded nor stored in the row, but the
 						// link still receives the derived filename.
 						if (!(attrValue == null || attrValue.equals(""))) {
 							urls.add(value);
 							cv.put("slideshow_lefticon", filename);
 						}
 						slideshowLink.setLeftIcon(filename);
 					}
 					else if (attrName.equals("right_Icon")) {
 						String value =PUBLICATION+attrValue;
 						//Parsing
 						StringBuffer local = new StringBuffer();
 						StringTokenizer st = new StringTokenizer(value,"/");
						do {
							local = new StringBuffer(st.nextToken());
						} while (st.hasMoreTokens());

						for(int z = 0;z < local.length(); z++) {//and since disfigure url downloads wrong image
							if(local.charAt(z)=='?')//we get rid of unwanted characters
								local.deleteCharAt(z);//after getting name	
						}
						String result = local.toString().replaceAll(" ", "+");
						String filename = GalteRoApplication.getExternalFiles()+"/"+pathFragment+"/"+result;
 						
 						if (!(attrValue == null || attrValue.equals(""))) {
 							urls.add(value);
 							cv.put("slideshow_righticon", filename);
 						}
 						slideshowLink.setRightIcon(filename);
 					}
 					else if (attrName.equals("fullscreen_icon")) {
 						String value =PUBLICATION+attrValue;
 						//Parsing
 						StringBuffer local = new StringBuffer();
 						StringTokenizer st = new StringTokenizer(value,"/");
						do {
							local = new StringBuffer(st.nextToken());
						} while (st.hasMoreTokens());

						for(int z = 0;z < local.length(); z++) {//and since disfigure url downloads wrong image
							if(local.charAt(z)=='?')//we get rid of unwanted characters
								local.deleteCharAt(z);//after getting name	
						}
						String result = local.toString().replaceAll(" ", "+");
						String filename = GalteRoApplication.getExternalFiles()+"/"+pathFragment+"/"+result;
 						
 						if (!(attrValue == null || attrValue.equals(""))) {
 							// The fullscreen icon is put at index 0 so it is the first url of the
 							// download group.
 							urls.add(0, value);
 							cv.put("slideshow_fullscreenicon", filename);
 						}
 						slideshowLink.setFullScreenIcon(filename);
 					}
 					else if (attrName.equals("jpeg_width")) {
 						int jpgwidth = Integer.parseInt(attrValue.trim());
 						cv.put("slideshow_jpegwidth", jpgwidth);
 						slideshowLink.setJpgWidth(jpgwidth);
 					}
 					else if (attrName.equals("jpeg_height")) {
 						int jpgheight = Integer.parseInt(attrValue.trim());
 						cv.put("slideshow_jpegheight", jpgheight);
 						slideshowLink.setJpgHeight(jpgheight);
 					}
 				}
 			}
 			else if (localName.equals("slide")) {
 				slideCv.clear();
				slide = new CarouselLink.Slide();
				slideCv.put("slide_lid", linkId);
 			}

			super.startElement(uri, localName, qName, attributes);
 		}

 		// Visit endElements
 		@Override
 		public void endElement(String uri, String localName, String qName)
 				throws SAXException {
 			buffering = false;
			if (localName.equals("slide")) {
				// A slide row is written when its element closes, with the values collected from
				// its child elements; slideCv is cleared at the next slide start.
				db.insert("slide_table", null, slideCv);
				slideshowLink.addSlide(slide);
			} else if (localName.equals("id")) {
				String value = buff.toString().trim();
				if (!(value==null || value.equals(""))) {
					int id = Integer.parseInt(value.trim());
					// The id is stored as the trimmed text but set on the slide as an int;
					// non-numeric text fails the parse.
					slideCv.put("slide_sid", value);
					slide.setSlideId(id);
				}
			} else if (localName.equals("caption")) {
				String value = buff.toString().trim();
				if (!(value==null || value.equals(""))) {
					slideCv.put("slide_text", value);
					slide.setSlideText(value);
				}
 			} else if (localName.equals("image")) {
 				String value = buff.toString().trim();
 				//Parsing
				StringBuffer local = new StringBuffer();
				StringTokenizer st = new StringTokenizer(value,"/");
				while (st.hasMoreTokens()) {
					local = new StringBuffer(st.nextToken());
				}
	
				for(int i = 0;i < local.length(); i++) {//and since disfigure url downloads wrong image
				if(local.charAt(i)=='?')//we get rid of unwanted characters
				local.deleteCharAt(i);//after getting name	
				}
				String result = local.toString().replaceAll(" ", "+");
				String filename = GalteRoApplication.getExternalFiles()+"/"+pathFragment+"/"+result;
 				if (!(value==null || value.equals(""))) {
 					// Only paths starting with "/pub" get the server prefix; other values are
 					// downloaded as given. The local filename comes from the last segment either
 					// way.
 					if (value.startsWith("/pub"))//then we add the address to the image
 						value = SERVER_NAME+value;
 					slide.setSlideImage(filename);
 					slideCv.put("slide_source", filename);
 					urls.add(value);
				}
			} else if (localName.equals("url")) {
 				String value = buff.toString().trim();
 				if (!(value==null || value.equals(""))) {
					slideCv.put("slide_url", value);
					slide.setSlideUrl(value);
				}
 			} else if (localName.equals("slideshow")) {
				// The slide show row is inserted at its closing tag, after all of its slide rows.
				db.insert("slide_show_table", null, cv);
			}
			super.endElement(uri, localName, qName);
 		}
 	}
 	
 	/**
 	 * Class representing a BackgroundTask for parsing Slideshow and filling up
 	 * a com.galtero.structure.links.CarouselLink
 	 *
 	 */
 	private class SlideshowParseRunnable extends BackgroundTaskExecutor.BackgroundTask {
 		private ParallelDownloader.DownloadMemoryInfo dmi;
 		
 		public SlideshowParseRunnable(ParallelDownloader.DownloadMemoryInfo dmi) {
 			this.dmi = dmi;
 		}
 		
 		@Override
 		public void run() {
			ByteArrayInputStream is = new ByteArrayInputStream(dmi.data);
			// parsing 
			SAXParserFactory factory = null;
			SAXParser parser = null;
			XMLReader reader = null;
			SlideShowLinkHandler handler = null;
			try {
				// Any exception while configuring or parsing, including runtime ones thrown by the
				// handler, posts a single failure message.
				factory = SAXParserFactory.newInstance();
				parser = factory.newSAXParser();
				reader = parser.getXMLReader();
				try {
					// External entities are turned off when the parser supports it; otherwise the
					// parser keeps its defaults.
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					// the parser does not support these features, it keeps its defaults
				}

				handler = new SlideShowLinkHandler(issueId,pageId, db);
				reader.setContentHandler(handler);
				reader.parse(new InputSource(is));
			} catch (ParserConfigurationException e) {
				mHandler.obtainMessage(MSG_SLIDESHOWDOWNLOADFAILED, 0, 0, null).sendToTarget();
			} catch (SAXException e) {
				mHandler.obtainMessage(MSG_SLIDESHOWDOWNLOADFAILED, 0, 0, null).sendToTarget();
			} catch (IOException e) {
				mHandler.obtainMessage(MSG_SLIDESHOWDOWNLOADFAILED, 0, 0, null).sendToTarget();
			} catch (Exception e) {
				mHandler.obtainMessage(MSG_SLIDESHOWDOWNLOADFAILED, 0, 0, null).sendToTarget();
			}
 		}

		/**
		 * Results reach listeners through mHandler, so nothing is done here.
		 */
		@Override
		public void postOnUIThread() {
		}
 	}

}
