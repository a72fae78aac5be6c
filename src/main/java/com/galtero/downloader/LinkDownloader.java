/*
 * Fetches the links of one magazine page and makes sure the content those links depend on is
 * available before reporting the list to registered listeners. start() first tries the locally
 * stored links and checks them with mediaFilesLoad(). If anything is missing, it downloads the
 * page's link XML through the shared ParallelDownloader. LinkXMLParseTask stores that XML in the
 * database inside a transaction, sorts the links by type, and launches separate downloads for
 * article content, icons, media files, HTML links, rollover links and slideshow links. Each kind
 * keeps its own group id, counter or pending list. Its callbacks reduce that state and then check
 * whether the other kinds are also finished before calling callLoadComplete(). callLoadComplete()
 * and callLoadFails() unregister this object from the downloader and post the result to each
 * listener on the main looper.
 */
package com.galtero.downloader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.db.AuxDB;
import com.galtero.origin.BackgroundTaskExecutor.BackgroundTask;
import com.galtero.origin.FileCache;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.ParallelDownloader.DownloadMemoryInfo;
import com.galtero.origin.ParallelDownloader.DownloadStreamInfo;
import com.galtero.structure.Content;
import com.galtero.structure.links.ArticleLink;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.CarouselLink.Slide;
import com.galtero.structure.links.HTMLLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.RolloverLink;
import com.jalrevo.theactuary.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * One instance tracks a single page load at a time: pageId, the group ids and the counters are
 * plain fields shared by the download callbacks, the background tasks and the completion checks.
 */
public class LinkDownloader implements IOnDownloadCompleteListener, IOnDownloadToMemoryCompleteListener, ContentsDownloader.IContentsListener, HTMLLinkResourceLoader.IOnHTMLLinkResourceLoadListener {

	private static final String LOG_TAG = "LinkDownloader";
	
	/**
	 * Only PERMANENTLYLOAD queues media-link files for persistent download and requires them in
	 * the cache check. With NONE, links of types 5, 2 and 7 are not queued at parse time.
	 */
	public static final int MEDIA_PROCESSING_NONE = 0;
	public static final int MEDIA_PROCESSING_PERMANENTLYLOAD = 2;
	
	
	
	private int issueId;
	private int pageId;
	/**
	 * Holds one of the MEDIA_PROCESSING_* values, fixed at construction.
	 */
	private int mediaProcessingMode;
	
	private Context parent;
	private List<ILinkLoadListener> listeners;
	/**
	 * Bound to the main looper, so listener callbacks run on the main thread whatever thread
	 * finished the work.
	 */
	private Handler callbackHandler;
	
	private ParallelDownloader multiLoader;
	/**
	 * Group ids returned by ParallelDownloader, with -1 meaning nothing is outstanding. The
	 * download callbacks compare the incoming groupId against these fields to decide which stage a
	 * result belongs to.
	 */
	private int linkLoadGroup = -1;
	private int mediaLoadGroup = -1;
	private int iconLoadGroup = -1;
	private int mHTMLLinkXMLGroup = -1;
	
	private int mRolloverLinkXMLGroup = -1;
	private int mRolloverResourceGroup = -1;
	
	private int mSlideshowLinkXMLGroup = -1;
	private int mSlideShowResourceGroup = -1;
	
	/**
	 * Number of ContentsDownloader results still awaited. It is set from mArticleLinks and
	 * decremented once per success or failure callback.
	 */
	private int mArticleCount;
	
	private ArrayList<ArticleLink> mArticleLinks = new ArrayList<ArticleLink>();
	private ArrayList<RolloverLink> mRolloverLinks = new ArrayList<RolloverLink>();
	private ArrayList<CarouselLink> mSlideshowLinks = new ArrayList<CarouselLink>();
	
	/**
	 * The list finally handed to listeners. Links whose content, media or XML fails are removed
	 * from it in place.
	 */
	private List<Link> mAllLinks;
	/**
	 * Outstanding icon downloads. Both success and error decrement it, so a failing icon does not
	 * block completion.
	 */
	private int mMediaIconCount;
	/**
	 * Outstanding rollover and slideshow resource downloads. Each count is set to the size of its
	 * de-duplicated URL list.
	 */
	private int mRolloverResourceCount;
	private int mSlideShowResourceCount;
	
	private ArrayList<HTMLLink> mHTMLLinks = new ArrayList<HTMLLink>();
	/**
	 * Maps absolute media URL to its link. Entries are removed as downloads finish, so an empty
	 * map means the media stage is done.
	 */
	private Hashtable<String, Link> mediaUrls = new Hashtable<String, Link>();
    /**
     * Absolute icon URLs collected while parsing. Its size seeds mMediaIconCount.
     */
    private List<String> mIconUrls = new ArrayList<String>();	
    
    /**
     * Base URL that the per-page rollover XML address is appended to.
     */
    private String mPublicationURL; 
    
    /**
     * Holds the loader started in HTMLLinkParseTask.postOnUIThread(). Its completion arrives in
     * onHTMLLinkResourcesLoad().
     */
    private HTMLLinkResourceLoader mPageHTMLResourceLoader = null;
	
    /**
     * Loads all links of a page. Depending on the media processing mode, the icons and
     * media files of the links are downloaded persistently as well.
     * @param context context used for resources and background tasks
     * @param iid issue id
     * @param mediaProcess media processing mode
     */
	public LinkDownloader(Context context, int iid, int mediaProcess) {
		super();
		// The publication URL is read once here from the app resources and reused by
		// RolloverLinkParseTask's request.
		this.mPublicationURL = context.getResources().getString(R.string.PUBLICATION_URL);
		this.issueId = iid;
		this.mediaProcessingMode = mediaProcess;
		
		this.parent = context;
		this.callbackHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Builds the page-links address from the PAGE_URL resource. For example, page 12 of issue 3
	 * gives PAGE_URL + "?id=12&id_issue=-3".
	 */
	public static String generateUrlFrom(int issueId, int pageId) {
        StringBuffer url = new StringBuffer();

		url.append(GalteRoApplication.getInstance().getString(R.string.PAGE_URL));
		url.append("?id=");
		url.append(String.valueOf(pageId));
		url.append("&id_issue=");
		// A literal '-' is written before the issue id, so the parameter carries "-3" rather than
		// "3" for issue 3.
		url.append('-');
		url.append(String.valueOf(issueId));

		return url.toString();
	}
	
	/**
	 * Uses the locally stored links only when they exist and all their dependencies are already
	 * present. Otherwise it downloads the page XML again.
	 */
	public void start(int pid) {
		List<Link> t = LinkDB.checkLinkDB(pid);
		// Short-circuit evaluation means mediaFilesLoad() runs only when the link store returned a
		// list. On this path pageId is not stored, and the result is reported with pid directly.
		if ( t != null && mediaFilesLoad(issueId, t, mediaProcessingMode)) {
			callLoadComplete(pid, t);
		} else {
			// Stored because every later callback and completion check reports against this field.
			this.pageId = pid;
			multiLoader = ParallelDownloader.getInstance();
			// Both listener kinds are registered here: the page XML arrives as a memory download,
			// and icon and media files arrive through the stream callbacks later.
			multiLoader.addMemoryDownloadListener(this);
			multiLoader.addListener(this);
			// Keeping the returned group id lets onDownloadToMemoryCompletionListener tell the
			// page XML apart from the HTML, rollover and slideshow XML groups.
			linkLoadGroup = multiLoader.downloadToMemoryWithCookies(generateUrlFrom(issueId,pid), null, GalteRoApplication.getInstance().getCookieString());
		}
	}
	
	/**
	 * Returns true when each link's dependencies are already local. For type 6, the article
	 * content must load. For types 5 and 2, the icon must be cached, plus the file itself in
	 * PERMANENTLYLOAD mode. For type 17, each slide image must be cached. For type 12,
	 * verifyResourceURLs() must report nothing. An empty list returns true.
	 */
	public static boolean mediaFilesLoad(int id_issue , List<Link> lst, int mode){
		boolean ret = true;
		FileCache psCache = GalteRoApplication.getInstance().getFileCacheInstance();
		for (Link e : lst){
			if (e.getType() == 6){
				ArticleLink al = (ArticleLink)e;
				if (ContentsDownloader.loadContent(id_issue, al.getArticleId())==null) {
					ret = false;
					break;
				}
			}else if ((e.getType()== 5) || (e.getType()== 2)){
				// Relative URLs are made absolute with the issue id, as LinkXMLParseTask does when
				// queuing icons and media, so the cache lookups use the same keys as the
				// downloads.
				String aurl = Config.formAbsoluteUrl(id_issue, e.getUrl());
				String iconUrl = e.getSmallIconUrl();
				if (iconUrl != null){
					iconUrl = Config.formAbsoluteUrl(id_issue, iconUrl); 
				}
				if ((iconUrl != null) && (psCache.checkFile(iconUrl)==null)){
					ret = false;
					break;
				}else if ((psCache.checkFile(aurl)==null) && (mode == MEDIA_PROCESSING_PERMANENTLYLOAD)){
					ret = false;
					break;
				}
			}else if (e.getType() == 17) {
				CarouselLink slideLink = (CarouselLink) e;
				ArrayList<Slide> slideList = slideLink.getSlideList();
				if (slideList != null && slideList.size() > 0) {
					
					Iterator<Slide> it = slideList.iterator();
					while (it.hasNext()) {
						Slide slide = it.next();
						
						String slideImageUrl = slide.getSlideImage();
						// Slide image URLs are looked up exactly as stored on the slide, without
						// formAbsoluteUrl. A miss sets the result to false and stops the slide
						// loop.
						if (psCache.checkFile(slideImageUrl) == null) {
							ret = false;
							break;
						}
					}
				}
			}else if (e.getType() == 12){
				RolloverLink rl = (RolloverLink)e;
				List<String> resURLList = rl.verifyResourceURLs();
				// A non-empty list from verifyResourceURLs() counts as the rollover not being
				// fully available.
				if (resURLList != null && resURLList.size() > 0){
					ret = false;
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * The listener list is created on first use. Adding the same listener twice makes it receive
	 * each callback twice.
	 */
	public void addListener(ILinkLoadListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<ILinkLoadListener>();
		}
		listeners.add(listener);
	}
	
	public void removeListener(ILinkLoadListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Returns true if any listener accepts loading the resources. Once one listener returns true,
	 * the || short-circuits, so later listeners are not asked. For listeners A (false), B (true)
	 * and C, C is never called and the result is true. With no listeners the result is false.
	 */
	private boolean callResourceCheck(int pageId, Link link, List<String> resourceFileUrls) {
		boolean ret = false;
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				if (ret || listeners.get(i).checkLoadResources(pageId, link, resourceFileUrls)) {
					ret = true;
				}
				else {
					ret = false;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Unregisters from the downloader so no further group callbacks reach this object, then posts
	 * one failure runnable per listener to the main thread.
	 */
	public void callLoadFails(int pageId) {
		GalteRoApplication.getParallelDownloaderInstance().removeListener(this);
		GalteRoApplication.getParallelDownloaderInstance().removeMemoryDownloadListener(this);
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				callbackHandler.post(new LinkLoadFailRunnable(listeners.get(i), pageId));
			}
		}
	}
	
	/**
	 * Each listener receives the same list reference, mAllLinks on the download path, not a copy.
	 */
	public void callLoadComplete(int pageId, List<Link> links) {
		GalteRoApplication.getParallelDownloaderInstance().removeListener(this);
		GalteRoApplication.getParallelDownloaderInstance().removeMemoryDownloadListener(this);
		
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				callbackHandler.post(new LinkLoadRunnable(listeners.get(i), pageId, links));
			}
		}
	}

	/**
	 * Closes the HTML stage. The page counts as complete only when the rollover and slideshow
	 * lists are also empty and no article or icon downloads remain.
	 */
	private void removeHTMLLinksAndTestCompletion() {
		//all done here
		mHTMLLinks.clear();
		if (mRolloverLinks.size() == 0 && mSlideshowLinks.size() == 0 && mArticleCount == 0 && mMediaIconCount == 0) {
			callLoadComplete(pageId, mAllLinks);
		}
	}
	
	/**
	 * Closes the rollover stage with the same completion test over the other stages.
	 */
	private void removeRolloverLinksAndTestCompletion() {
		//all done here
		mRolloverLinks.clear();
		if (mHTMLLinks.size() == 0 && mSlideshowLinks.size() == 0 && mArticleCount == 0 && mMediaIconCount == 0) {
			callLoadComplete(pageId, mAllLinks);
		}
	}
	
	/**
	 * Closes the slideshow stage with the same completion test over the other stages.
	 */
	private void removeSlideshowLinksAndTestCompletion() {
		mSlideshowLinks.clear();
		if (mHTMLLinks.size() == 0 && mRolloverLinks.size() == 0 && mArticleCount == 0 && mMediaIconCount == 0) {
			callLoadComplete(pageId, mAllLinks);
		}
	}

	///////////////////////////////////////IOnHTMLLinkResourceLoadListener////////////
	
	@Override
	public void onHTMLLinkResourcesLoad(SparseArray<List<String>> htmlResources,
			Object user) {
		
		// The loaded resource map and user object are not needed here; finishing the HTML resource
		// load only ends the HTML stage.
		removeHTMLLinksAndTestCompletion();
	}
	///////////////////////////////////IOnDownLoadToMemoryCompletionListsnersStart//////
	
	@Override
	public void onDownloadToMemoryErrorListener(
			DownloadMemoryInfo memoryInfo) {
		// Failure of the page XML itself: the stored links for the page are cleared in the
		// background, then listeners are told the load failed.
		if (linkLoadGroup == memoryInfo.groupId) {
			multiLoader.removeMemoryDownloadListener(this);
			linkLoadGroup = -1;
			
			GalteRoApplication.getInstance().getBackgroundExecutor().postBackgroundTask(parent, new BackgroundTask() {
				@Override
				public void run() {
	                LinkDB.clearAllLinks(issueId, pageId);
					callLoadFails(pageId);
				}
				
				@Override
				public void postOnUIThread() {
				}
			});

		} else if (mHTMLLinkXMLGroup != -1 && mHTMLLinkXMLGroup == memoryInfo.groupId ) {
			HTMLLinkParseIntermediate struct = (HTMLLinkParseIntermediate)memoryInfo.user;
			struct.mMapUrlToLink.remove(memoryInfo.url);
			if (struct.mMapUrlToLink.size() == 0) {
				GalteRoApplication.getInstance().getBackgroundExecutor().postBackgroundTask(parent, new HTMLLinkParseTask(struct.mMapLinkToXMLString));
			}
			
		} else if (mRolloverLinkXMLGroup != -1 && mRolloverLinkXMLGroup == memoryInfo.groupId ) {
			//remove the links
			mRolloverLinkXMLGroup = -1;
			removeRolloverLinksAndTestCompletion();

		} else if (mSlideshowLinkXMLGroup != -1 && mSlideshowLinkXMLGroup == memoryInfo.groupId ) {
			// Handled the same way as HTML links: the failed URL leaves the pending map, and the
			// last removal starts parsing whatever XML was collected.
			SlideshowLinkParseIntermediate struct = (SlideshowLinkParseIntermediate)memoryInfo.user;
			struct.mMapUrlToLink.remove(memoryInfo.url);
			if (struct.mMapUrlToLink.size() == 0) {
				GalteRoApplication.getInstance().getBackgroundExecutor().postBackgroundTask(parent, new SlideshowLinkParseTask(struct.mMapLinkToXMLString));
			}
		}
	}
	
	@Override
	public void onDownloadToMemoryCompletionListener(DownloadMemoryInfo memoryInfo) {
		// Page XML arrived. Parsing and the database writes happen in LinkXMLParseTask on the
		// background executor, not in this callback.
		if (linkLoadGroup == memoryInfo.groupId) {
			linkLoadGroup = -1;
			
			multiLoader.removeMemoryDownloadListener(this);
			GalteRoApplication.getInstance().getBackgroundExecutor().postBackgroundTask(parent, new LinkXMLParseTask(memoryInfo.data));
			
		} else if (mHTMLLinkXMLGroup != -1 && mHTMLLinkXMLGroup == memoryInfo.groupId ) {
			HTMLLinkParseIntermediate struct = (HTMLLinkParseIntermediate)memoryInfo.user;
			// Missing or empty data adds no XML entry, so that link is never parsed by
			// HTMLLinkParseTask.
			if (memoryInfo.data != null && memoryInfo.data.length != 0) {
				String xmlString = new String(memoryInfo.data);
				HTMLLink htmlLink = struct.mMapUrlToLink.get(memoryInfo.url);
				struct.mMapLinkToXMLString.put(htmlLink, xmlString);
			
			}

			// Removal happens whether or not data arrived, so the pending count still reaches zero
			// and the parse task is always started.
			struct.mMapUrlToLink.remove(memoryInfo.url);
			
			if (struct.mMapUrlToLink.size() == 0) {
				GalteRoApplication.getInstance().getBackgroundExecutor().postBackgroundTask(parent, new HTMLLinkParseTask(struct.mMapLinkToXMLString));
			}
		} else if (mRolloverLinkXMLGroup !=-1 && mRolloverLinkXMLGroup ==  memoryInfo.groupId) {
			// The group is cleared before parsing. Empty XML skips parsing and closes the rollover
			// stage directly.
			mRolloverLinkXMLGroup = -1;
			if (memoryInfo.data != null && memoryInfo.data.length != 0) {
				String xmlString = new String(memoryInfo.data);
				
				GalteRoApplication.getInstance().getBackgroundExecutor().postBackgroundTask(parent, new RolloverLinkParseTask(xmlString));
			} else {
				removeRolloverLinksAndTestCompletion();
			}
			
		} else if (mSlideshowLinkXMLGroup != -1 && mSlideshowLinkXMLGroup == memoryInfo.groupId) {
			// The user object is the SlideshowLinkParseIntermediate passed in when the group was
			// started, which maps each URL back to its link.
			SlideshowLinkParseIntermediate struct = (SlideshowLinkParseIntermediate)memoryInfo.user;
			if (memoryInfo.data != null && memoryInfo.data.length != 0) {
				String xmlString = new String(memoryInfo.data);
				
				CarouselLink slideLink = struct.mMapUrlToLink.get(memoryInfo.url);
				struct.mMapLinkToXMLString.put(slideLink, xmlString);
				
			}
			struct.mMapUrlToLink.remove(memoryInfo.url);
			if (struct.mMapUrlToLink.size() == 0) {
				GalteRoApplication.getInstance().getBackgroundExecutor().postBackgroundTask(parent, new SlideshowLinkParseTask(struct.mMapLinkToXMLString));
			}
			
		}
	}
	
	//////////////////////////////////////IOnDownLoadToMemoryCompletionListsnersEnd/////
	
	///////////////////////////////////IOnDownLoadCompletionListsnersStart//////
	
	@Override
	public void onErrorDownloadListener(final DownloadStreamInfo streamInfo) {
		// A failed media file removes its link from mAllLinks and from the link store, so
		// listeners never receive a link whose file is missing.
		if (mediaLoadGroup == streamInfo.groupId) {
			GalteRoApplication.getInstance().getBackgroundExecutor().postBackgroundTask(parent, new BackgroundTask() {
				
				@Override
				public void run() {
					Link l = mediaUrls.remove(streamInfo.url);
					
					if (l != null) {
						mAllLinks.remove(l);
						LinkDB.removeFailedLink(issueId, l.getPageId(), l.getId());
					}
					// Completion here requires only articles, media and icons to be finished.
					if (mArticleCount == 0 && mediaUrls.size() == 0 && mMediaIconCount == 0) {				
						multiLoader.removeListener(LinkDownloader.this);
						mediaLoadGroup = -1;
						
						callLoadComplete(pageId, mAllLinks);
					}
					
				}
				
				@Override
				public void postOnUIThread() {
					
				}
			});
		} else if (iconLoadGroup == streamInfo.groupId) {
			GalteRoApplication.getInstance().getBackgroundExecutor().postBackgroundTask(parent, new BackgroundTask() {
				
				@Override
				public void run() {
					// An icon error is counted the same as a success.
					mMediaIconCount--;
					if (mMediaIconCount == 0) {
						iconLoadGroup = -1;
						// After the last icon, the page completes only if every other stage is
						// also finished. Otherwise the last finishing stage reports completion.
						if (mArticleCount == 0 && mediaUrls.size() == 0 && mMediaIconCount == 0 && mHTMLLinks.size() == 0 && mRolloverLinks.size() == 0 && mSlideshowLinks.size() == 0) {
							multiLoader.removeListener(LinkDownloader.this);				
							callLoadComplete(pageId, mAllLinks);
						}
					}
					
				}
				
				@Override
				public void postOnUIThread() {
					
				}
			});

		} else if (mRolloverResourceGroup != -1 && mRolloverResourceGroup == streamInfo.groupId) { 
			// A failed rollover resource still counts toward the rollover total, so one bad URL
			// does not leave the stage open.
			mRolloverResourceCount--;
			if (mRolloverResourceCount == 0) {
				mRolloverResourceGroup = -1;
				removeRolloverLinksAndTestCompletion();
			}
		} else if (mSlideShowResourceGroup != -1 && mSlideShowResourceGroup == streamInfo.groupId) {
			// Same rule for slideshow resources.
			mSlideShowResourceCount--;
			if (mSlideShowResourceCount == 0) {
				mSlideShowResourceGroup = -1;
				removeSlideshowLinksAndTestCompletion();
			}
		}
		
	}
	
	@Override
	public void onDownloadCompleteListener(final DownloadStreamInfo streamInfo) {
		// A finished media file just leaves the pending map. The last one completes the page if
		// articles and icons are done too.
		if (mediaLoadGroup == streamInfo.groupId) {
			mediaUrls.remove(streamInfo.url);
			if (mArticleCount == 0 && mediaUrls.size() == 0 && mMediaIconCount == 0) {				
				mediaLoadGroup = -1;
				multiLoader.removeListener(this);
				
				callLoadComplete(pageId, mAllLinks);
			}
		} else if (iconLoadGroup == streamInfo.groupId) {
			// One finished icon. At zero, the page completes only if no other stage is still
			// outstanding.
			mMediaIconCount--;
			if (mMediaIconCount == 0) {
				iconLoadGroup = -1;
				if (mArticleCount == 0 && mediaUrls.size() == 0 && mHTMLLinks.size() == 0 && mRolloverLinks.size() == 0 && mSlideshowLinks.size() == 0) {
					multiLoader.removeListener(this);				
					callLoadComplete(pageId, mAllLinks);
				}
			}
		} else if (mRolloverResourceGroup != -1 && mRolloverResourceGroup == streamInfo.groupId) { 
			// When all de-duplicated rollover resources have succeeded or failed, the rollover
			// stage is closed.
			mRolloverResourceCount--;
			if (mRolloverResourceCount == 0) {
				mRolloverResourceGroup = -1;
				removeRolloverLinksAndTestCompletion();
			}
		} else if (mSlideShowResourceGroup != -1 && mSlideShowResourceGroup == streamInfo.groupId) {
			mSlideShowResourceCount--;
			if (mSlideShowResourceCount == 0) {
				mSlideShowResourceGroup = -1;
				removeSlideshowLinksAndTestCompletion();
			}
		}
		
	}
	
	@Override
	public void onNoSDCardListener() {
		// Both listener registrations are dropped; no ILinkLoadListener callback is made from
		// here.
		multiLoader.removeListener(this);
		multiLoader.removeMemoryDownloadListener(this);
	}
	
	
	//////////////////////////////////////IOnDownLoadCompletionListsnersEnd/////
	
	
	//////////////////////////////////////ContentsDownloader.IContentsListener start //////////////
	public void onContentLoadCompleted(ArticleLink src, Content ct){
		// Null content is treated like a failure: the article link is dropped from the results and
		// from the link store.
		if (ct != null) {
			src.setContent(ct);
		} else {
			mAllLinks.remove(src);
			LinkDB.removeFailedLink(issueId, src.getPageId(), src.getId());
		}
		mArticleCount--;
		// Completion here checks only the article and icon counters.
		if (mArticleCount == 0 && mMediaIconCount == 0) {
			callLoadComplete(pageId, mAllLinks);
		}
	};

	public void onContentLoadFailed(ArticleLink l){
		// The counter is decremented for failures as well, so the article stage can still reach
		// zero.
		mArticleCount--;
		mAllLinks.remove(l);
		LinkDB.removeFailedLink(issueId, l.getPageId(), l.getId());
		if (mArticleCount == 0 && mMediaIconCount == 0) {
			callLoadComplete(pageId, mAllLinks);
		}	
	};
	//////////////////////////////////////ContentsDownloader.IContentsListener end /////
	
	public static interface ILinkLoadListener {
		/**
		 * The answer decides whether the resource URLs of an HTML, rollover or slideshow link are
		 * downloaded; see callResourceCheck().
		 */
		boolean checkLoadResources(int pageId, Link link, List<String> resourceFileUrls);
		/**
		 * Delivered on the main thread via the handler. links may be shorter than the parsed list
		 * if some links failed.
		 */
		void onLinksLoaded(int pageId, List<Link> links);
		void onLinksLoadFails(int pageId);
	}
	
	 public static interface ILinkGroupLoadListener extends ILinkLoadListener {
		void onLinkGroupLoadFinished();
	}
	
	/**
	 * Parses the downloaded page XML into links on the background executor and starts every
	 * dependent download from there.
	 */
	private class LinkXMLParseTask extends BackgroundTask {
		
		private byte[] mData = null;
		public LinkXMLParseTask(byte[] data) {
			mData = data;
		}
		
		@Override
		public void postOnUIThread() {

		}

		@Override
		public void run() {
	
			// mData is the raw page XML from the memory download.
			ByteArrayInputStream inputStream = new ByteArrayInputStream(mData);
			boolean linkParseFailed = false;
			SQLiteDatabase db = null;
			boolean inTransaction = false;
			try {

				// Clears the per-type lists so they hold only links from this parse.
				mArticleLinks.clear();
				mHTMLLinks.clear();
				mRolloverLinks.clear();
				mSlideshowLinks.clear();
				
		        db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		        // LinkFactory.parse writes links into the database. Ending the transaction without
		        // setTransactionSuccessful(), as the finally block does after an exception, rolls
		        // those writes back.
		        db.beginTransaction();
		        inTransaction = true;
		        List<Link> t = LinkFactory.parse(parent , issueId, pageId, inputStream, db);
		        db.setTransactionSuccessful();
		        db.endTransaction();
		        // Reset so the finally block does not end the same transaction a second time.
		        inTransaction = false;
		        
		        mAllLinks = t;
		       
		        if (t!=null){
		        	for (Link e : t){
		        		String relUrl = e.getUrl();
		        		int linkType = e.getType();
		        		
		                String iconUrl = e.getSmallIconUrl();
		                if (iconUrl != null) {
		                	mIconUrls.add(Config.formAbsoluteUrl(issueId, iconUrl));
		                }

		        		// Types 6, 19, 12 and 17 are cast to ArticleLink, HTMLLink, RolloverLink
		        		// and CarouselLink. Types 5, 2 and 7 are media files, queued only in
		        		// PERMANENTLYLOAD mode.
		        		if (linkType == 6){
		        			mArticleLinks.add((ArticleLink)e);
		        		} else if (mediaProcessingMode != MEDIA_PROCESSING_NONE && ((linkType == 5) ||(linkType == 2) || (linkType == 7))){
		        			if (mediaProcessingMode == MEDIA_PROCESSING_PERMANENTLYLOAD){
		        				if (mediaUrls == null) {
		        					mediaUrls = new Hashtable<String, Link>();
		        				}
		        				mediaUrls.put(Config.formAbsoluteUrl(issueId, relUrl), e);
		        			}
		        		} else if (linkType == 19) {
		        			mHTMLLinks.add((HTMLLink)e);
		        		} else if (linkType == 12) {
		        			mRolloverLinks.add((RolloverLink) e);
		        		} else if (linkType == 17) {
		        			mSlideshowLinks.add((CarouselLink) e);
		        		}
		        					        		
		        	}

		        	//Start the downloads
		        	if (mArticleLinks.size() > 0) {
		        		// The count is set before any ContentsDownloader starts, because each
		        		// result callback decrements it.
		        		mArticleCount = mArticleLinks.size();
		        		for (ArticleLink a : mArticleLinks) {
		        			// reports back through the IContentsListener callbacks
		        			new ContentsDownloader(a, LinkDownloader.this);
		        		}
		        	}

		        	mMediaIconCount = mIconUrls.size();
		        	if (mMediaIconCount > 0) {
		        		multiLoader.addListener(LinkDownloader.this);
		        		// Icons are stored persistently under the issue, in one group whose id
		        		// routes their callbacks.
		        		iconLoadGroup = multiLoader.downloadGroupPersistently(mIconUrls, issueId, null);
		        	}
		        	if (mediaUrls.size() > 0 && mediaProcessingMode != MEDIA_PROCESSING_NONE && mediaProcessingMode == MEDIA_PROCESSING_PERMANENTLYLOAD){
		        		multiLoader.addListener(LinkDownloader.this);
		        		// The map keys, already absolute, become the download list, so each URL is
		        		// fetched once even if two links share it.
		        		mediaLoadGroup = multiLoader.downloadGroupPersistently(new ArrayList<String>(mediaUrls.keySet()), issueId, null);
		        	}
		        	  
		        	  
		        	if (mHTMLLinks.size() > 0) {
		        		List<String> urls = new ArrayList<String>();
		        		HTMLLinkParseIntermediate struct = new HTMLLinkParseIntermediate();

		        		for (HTMLLink nextLink : mHTMLLinks) {
		        			String urlXmLink = nextLink.getUrl();
		        			urls.add(urlXmLink);
		        			// The URL-to-link map travels as the group's user object and comes
		        			// back in memoryInfo.user, so each arriving XML can be matched to its
		        			// link.
		        			struct.mMapUrlToLink.put(urlXmLink, nextLink);
		        		}
		        		  
		        		multiLoader.addMemoryDownloadListener(LinkDownloader.this);
		        		mHTMLLinkXMLGroup = multiLoader.downloadGroupToMemoryWithCookies(urls, struct, GalteRoApplication.getInstance().getCookieString());
		        	}
		        	  
		        	if (mRolloverLinks.size() > 0) {
		        		// One rollover XML covers the whole page. For page 12 the address is the
		        		// publication URL followed by "rollovers.php?id=12".
		        		String urlXmLink = mPublicationURL + "rollovers.php?id=" + pageId;
		        		  
		        		multiLoader.addMemoryDownloadListener(LinkDownloader.this);
		        		mRolloverLinkXMLGroup = multiLoader.downloadToMemoryWithCookies(urlXmLink, null, GalteRoApplication.getInstance().getCookieString());
		        	}
		        	  
		        	if (mSlideshowLinks.size() > 0) {
		        		  
		        		List<String> urls = new ArrayList<String>();
		        		SlideshowLinkParseIntermediate struct = new SlideshowLinkParseIntermediate();
		        		  
		        		for (CarouselLink nextLink : mSlideshowLinks) {
		        			String urlXmLink = nextLink.getUrl();
		        			urls.add(urlXmLink);
		        			struct.mMapUrlToLink.put(urlXmLink, nextLink);
		        		}

		        		multiLoader.addMemoryDownloadListener(LinkDownloader.this);
		        		mSlideshowLinkXMLGroup = multiLoader.downloadGroupToMemoryWithCookies(urls, struct, GalteRoApplication.getInstance().getCookieString());
		        	}
		        }
		        
		        inputStream.close();
		        
		          //Nothing left to download. Let us update UI
		          if ( mArticleCount==0 && mediaUrls.size()==0 && mIconUrls.size() ==0 && mHTMLLinks.size() == 0 && mRolloverLinks.size() == 0 && mSlideshowLinks.size() == 0 ){
		        	  multiLoader.removeMemoryDownloadListener(LinkDownloader.this);
			          multiLoader.removeListener(LinkDownloader.this);
			          callLoadComplete(pageId, mAllLinks);
		          }
		        
			} catch (ParserConfigurationException cfg) {
				Log.e(LOG_TAG, "Can't load links1. ERROR: "+cfg.getMessage());
				linkParseFailed = true;
			} catch (SAXException sax) {
				Log.e(LOG_TAG, "Can't load links2. ERROR: "+ sax.getMessage());       	
				linkParseFailed = true;
			} catch (IOException io) {
				Log.e(LOG_TAG, "Can't load links3. ERROR: "+io.getMessage());
				linkParseFailed = true;
			} catch (Exception e) {
				Log.e(LOG_TAG, "Can't load links4. ERROR: "+e.getMessage(), e);
				linkParseFailed = true;
			} finally {
				// Rolls back when parsing threw while the transaction was still open.
				if (db != null && inTransaction) {
					db.endTransaction();
				}
			}
			
			// On failure the page's stored links are cleared, so the next start() does not reuse
			// partial data.
			if (linkParseFailed) {
				LinkDB.clearAllLinks(issueId, pageId);
				callLoadFails(pageId);
			}
			
		}
	}
	
	/**
	 * Holds the HTML links whose XML is still pending, keyed by URL, and the XML text collected so
	 * far. The parse task starts when the first map empties.
	 */
	private class HTMLLinkParseIntermediate {
		
		private Map<String, HTMLLink> mMapUrlToLink = new HashMap<String, HTMLLink>(); 
		private Map<HTMLLink, String> mMapLinkToXMLString = new HashMap<HTMLLink, String>();
	}
	
	/**
	 * Same structure for slideshow links.
	 */
	private class SlideshowLinkParseIntermediate {
	    
	    private Map<String, CarouselLink> mMapUrlToLink = new HashMap<String, CarouselLink>(); 
	    private Map<CarouselLink, String> mMapLinkToXMLString = new HashMap<CarouselLink, String>();
	}

	
	/**
	 * Build HTMLLinks from XML, list out their asset urls and load their asset urls to assets.
	 *
	 */
	private class HTMLLinkParseTask extends BackgroundTask {

		/**
		 * Maps each HTML link to its downloaded XML text. Links whose download failed are absent.
		 */
		private Map<HTMLLink, String> mSource = null;
		private SparseArray<List<String>> mPageHTMLResources;
		private boolean mIsPageHTMLResourcesLoad = false;
		
		public HTMLLinkParseTask(Map<HTMLLink, String> xmls) {
			mSource = xmls;
		}

		/**
		 * Parses each link's XML with the database handle. A parse error drops that link from
		 * mAllLinks. Resource lists are kept, keyed by link id, only for links a listener accepts.
		 * mIsCancelled stops the loop early.
		 */
		@Override
		public void run() {
			 
			Set<HTMLLink> sourceSet = mSource.keySet();
			Iterator<HTMLLink> sourceIt = sourceSet.iterator();
			SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
			while (sourceIt.hasNext() && !mIsCancelled) {
				HTMLLink nextLink = sourceIt.next();
				String xmlString = mSource.get(nextLink);
				HTMLLinkHandler nextLinkHandler = new HTMLLinkHandler(nextLink, issueId, pageId, db);
				try {
					Xml.parse(xmlString, nextLinkHandler);
				} catch (SAXException e) {
					mAllLinks.remove(nextLink);
					continue;
				}
				
				List<String> linkResourceList = nextLinkHandler.getResourceURList();
				
				if (linkResourceList != null && linkResourceList.size() > 0) {
					
					if (callResourceCheck(pageId, nextLink, linkResourceList)) {
						mIsPageHTMLResourcesLoad = true;
						if (mPageHTMLResources == null) {
							mPageHTMLResources = new SparseArray<List<String>>();
						}
						
						mPageHTMLResources.put(nextLink.getId(), linkResourceList);
					}
				}
		
			}
		}
		
		/**
		 * Starts the resource loader only if at least one accepted link has resources. Otherwise
		 * the HTML stage is closed here.
		 */
		public void postOnUIThread() {
			
			if (mIsPageHTMLResourcesLoad && mPageHTMLResources != null && mPageHTMLResources.size() > 0) {
				mPageHTMLResourceLoader = new HTMLLinkResourceLoader(issueId, mPageHTMLResources, LinkDownloader.this, null);
				mPageHTMLResourceLoader.start();
			} else {
				removeHTMLLinksAndTestCompletion();
			}
		}
		
	}
	
	/**
	 * Build RolloverLinks from XML, list out their asset urls and load their asset urls to assets.
	 *
	 */
	public class RolloverLinkParseTask extends BackgroundTask {

		private String mSource = null;
		private List<String> mLinkResourceList;
		
		public RolloverLinkParseTask(String xmls) {
			mSource = xmls;
		}

		@Override
		public void run() {
			// The handler is given the page's rollover links along with the page and issue ids,
			// and the single rollover XML is parsed through it.
			AuxDB.RolloverHelper.RolloverXMLHandler nextLinkHandler = new AuxDB.RolloverHelper.RolloverXMLHandler(issueId, pageId, mRolloverLinks);
			try {
				Xml.parse(mSource, nextLinkHandler);
			} catch (SAXException e) {
				// unparsable rollover XML: drop the rollover links
				mAllLinks.removeAll(mRolloverLinks);
				removeRolloverLinksAndTestCompletion();
				return;
			}
			
			// Collects resource URLs across all accepted rollover links without duplicates. If two
			// links both need a.png, it appears once, so mRolloverResourceCount matches the number
			// of downloads.
			Iterator<RolloverLink> sourceIt = mRolloverLinks.iterator();
			mLinkResourceList = new ArrayList<String>();
			while (sourceIt.hasNext()) {
				RolloverLink nextLink = sourceIt.next();
				List<String> nextLinkResList = nextLink.verifyResourceURLs();
				if (nextLinkResList != null && nextLinkResList.size() > 0) {
					
					if (callResourceCheck(pageId, nextLink, nextLinkResList)) {
						
						Iterator<String> urlIt = nextLinkResList.iterator();
						while (urlIt.hasNext()) {
							String resUrl = urlIt.next();
							if (!mLinkResourceList.contains(resUrl)) {
								mLinkResourceList.add(resUrl);
							}
						}
					}
				}
		
			}
		}
		
		@Override
		public void postOnUIThread() {

			// A null list, meaning the parse failed, or an empty list closes the rollover stage
			// without downloading.
			if (mLinkResourceList != null && mLinkResourceList.size() > 0) {
				
				mRolloverResourceCount = mLinkResourceList.size();
				
				multiLoader.addListener(LinkDownloader.this);
				mRolloverResourceGroup = multiLoader.downloadGroupPersistently(mLinkResourceList, issueId, null);
				
			} else {
				removeRolloverLinksAndTestCompletion();
			}
		}
		
	}
	
	/**
	 * Parses each slideshow link's XML and gathers the accepted resource URLs into one
	 * de-duplicated list for a single persistent group download.
	 */
	private class SlideshowLinkParseTask extends BackgroundTask {

		private Map<CarouselLink, String> mSource = null;
		private ArrayList<String> mPageSlideshowResources;
		
		private boolean mIsPageSlideshowResourceLoad = false;
		
		public SlideshowLinkParseTask(Map<CarouselLink, String> slideXMLs) {
			mSource = slideXMLs;
		}


		/**
		 * A parse error drops that slideshow link from mAllLinks and skips it. The loop stops
		 * early if the task is cancelled.
		 */
		@Override
		public void run() {
 
			Set<CarouselLink> sourceSet = mSource.keySet();
			Iterator<CarouselLink> sourceIt = sourceSet.iterator();
			SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
			while (sourceIt.hasNext() && !mIsCancelled) {
				CarouselLink nextLink = sourceIt.next();
			
				String xmlString = mSource.get(nextLink);
				SlideshowLinkHandler nextLinkHandler = new SlideshowLinkHandler(issueId, pageId, nextLink, db);
				
				try {
					Xml.parse(xmlString, nextLinkHandler);
				} catch (SAXException e) {
					mAllLinks.remove(nextLink);
					continue;
				}
				
				List<String> linkResourceList = nextLinkHandler.getSlideshowResourceUrls();
				
				if (linkResourceList != null && linkResourceList.size() > 0) {
					if (callResourceCheck(pageId, nextLink, linkResourceList)) {
						
						mIsPageSlideshowResourceLoad = true;
						if (mPageSlideshowResources == null) {
							mPageSlideshowResources = new ArrayList<String>();
						}
						
						Iterator<String> linkResourceIt = linkResourceList.iterator();
						while (linkResourceIt.hasNext()) {
							String linkResource = linkResourceIt.next();
							// De-duplication keeps mSlideShowResourceCount equal to the number of
							// files in the group.
							if (!mPageSlideshowResources.contains(linkResource)) {
								mPageSlideshowResources.add(linkResource);
							}
						}
						
					}
				}
		
			}
		}
		
		/**
		 * Downloads the resources only if some link's resources were accepted. Otherwise the
		 * slideshow stage is closed here.
		 */
		public void postOnUIThread() {
			
			if (mIsPageSlideshowResourceLoad && mPageSlideshowResources != null && mPageSlideshowResources.size() > 0) {
				mSlideShowResourceCount = mPageSlideshowResources.size();
				
				multiLoader.addListener(LinkDownloader.this);
				mSlideShowResourceGroup = multiLoader.downloadGroupPersistently(mPageSlideshowResources, issueId, null);
				
			} else {
				removeSlideshowLinksAndTestCompletion();
			}
		}
		
	}
	
	/**
	 * Carries one listener's success callback onto the main looper. The null check skips a missing
	 * callback.
	 */
	private class LinkLoadRunnable implements Runnable {

		private ILinkLoadListener callback;
		private int pageId;
		private List<Link> links;
		
		public LinkLoadRunnable(ILinkLoadListener callback, int pageId, List<Link> links) {
			this.callback = callback;
			this.pageId = pageId;
			this.links = links;
		}
		
		@Override
		public void run() {
			if (callback != null) {
				callback.onLinksLoaded(pageId, links);
			}
		}
		
	}
	
	/**
	 * Carries one listener's failure callback onto the main looper.
	 */
	private class LinkLoadFailRunnable implements Runnable {

		private ILinkLoadListener callback;
		private int pageId;
		
		public LinkLoadFailRunnable(ILinkLoadListener callback, int pageId) {
			this.callback = callback;
			this.pageId = pageId;
		}
		
		@Override
		public void run() {
			if (callback != null) {
				callback.onLinksLoadFails(pageId);
			}
		}	
	}

}
