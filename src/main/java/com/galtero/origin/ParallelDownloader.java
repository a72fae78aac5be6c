package com.galtero.origin;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import com.galtero.GalteRoApplication;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Downloader class that allows downloading a single file or group of files in parallel.
 *
 */
public class ParallelDownloader implements Handler.Callback {

	/**
	 * Holds one cookie's name, value, path and expiration time. The downloader fields are public
	 * and are filled in by whoever builds the info objects.
	 */
	public static class Cookie {
		public String mCookieName;
		public String mCookieValue;
		public String mPath;
		public long mExpirationTime;
	}
	
	/**
	 * Describes one downloaded file as given to IOnDownloadCompleteListener. On error, local may
	 * not point at a complete file.
	 */
	public static class DownloadStreamInfo {
		public String url; /* URL requested for download */
		public String local; /* local path of a downloaded file */
		public Object user; 
		public List<Cookie> cookies; 
		public int groupId;
	}

	/**
	 * Describes one memory download as given to IOnDownloadToMemoryCompleteListener. It is used
	 * for both success and failure.
	 */
	public static class DownloadMemoryInfo {
		public String url; /* URL requested for download */
		public byte[] data; /* downloaded / failed data */
		public Object user;
		public List<Cookie> cookies;
		public int groupId;
	}
	
	public static final boolean DEBUGOUTPUT = false;
	
	/**
	 * Additional information provided by calls to @link(ParallelDownloader).
	 */
	public static class AdditionalInformationForDownloader {
		
		private String[] arr;
		private String nameToAppend;
		
		public AdditionalInformationForDownloader(String[] arr, String nameToAppend) {
			this.arr = arr;
			this.nameToAppend = nameToAppend;
		}
		
		/**
		 * i is passed straight to the array, with no bounds check.
		 */
		public String getUrl(int i) {
			return arr[i];
		}
		
		public String getNameToAppend() {
			return nameToAppend;
		}
		
		/**
		 * arr must have at least two elements, or this throws ArrayIndexOutOfBoundsException. A
		 * null second entry means there is no second page.
		 */
		public boolean isSecondPage() {
			return arr[1] != null;
		}
		
	};
	
	
	
	
	/** Message when download file group completes successfully. */
	static final public int MSG_DOWNLOADCOMPLETED = 201;
	/** Message received when download group fails (i.e. no SD card). */
	static final public int MSG_ERROR_NOSDCARD = 202;
	/** Message received when download group fails for some other reason. */
	static final public int MSG_ERROR_DOWNLOAD = 203;
	/** Message received when download group to memory completes successfully. */
	static final public int MSG_DOWNLOADTOMEMORYCOMPLETED = 204;
	/** Message received when download group to memory fails for some reason. */
	static final public int MSG_DOWNLOADTOMEMORYFAILED = 205;
	/** Message received on the internal Handler to indicate setup of a download listener. */
	static final public int MSG_SETUPDOWNLOADLISTENER = 208;
	/** Message received on the internal Handler to indicate removal of a download listener. */
	static final public int MSG_REMOVEDOWNLOAD_LISTENER = 209;
	/** Message received on the internal Handler to indicate setup of a download-to-memory listener. */
	static final public int MSG_SETUPMEMORYDOWNLOADLISTENER = 210;
	/** Message received on the internal Handler to indicate removal of a download-to-memory listener. */
	static final public int MSG_REMOVEMEMORYDOWNLOADLISTENER = 211;
	/** Message received on insufficient storage. Shows the appropriate message to the user and exits. */
	static final public int MSG_INSUFFICIENTSTORAGE = 206;
	/** Message received when unknown IO error happens */
	static final public int MSG_UNKNOWNIOERROR = 207;
	
	/** Singleton instance. */
	static volatile private ParallelDownloader mInstance = null;

	/** Enclosing class name. */
    final private String LOG_TAG = getClass().getName();
	
	/** Count of threads that can execute in parallel. */
    private static final int PARALLELDOWNLOADER_THREADS = 4;

	/** Random number generator. */
	private Random mRNG;
    
	/** ParallelDownload threads. */
	private ParallelDownload [] mThreads;
	/** Groups of files that are being downloaded. */
	private LinkedBlockingQueue<Group> mGroups;
	/** Handler of the local thread. */
	private Handler mLocal;
	/** Array of callbacks. */
	private ArrayList<IOnDownloadCompleteListener> mListeners;
	/** Array of memory callbacks. */
	private ArrayList<IOnDownloadToMemoryCompleteListener> mMemListeners;
	
	/** Reference to the parent context. */
	private Context mCaller;
    /** The User-Agent string */
    private String mUserAgentString;
    private String mAmazonAuthorizationAgentString;

	private boolean isNoSDCardActivityStarted;

	private HashMap<String, CountDownLatch> mUrlLockingTable;

	/**
	 * Returns the singleton instance of the class, after initiating the singleton object.
	 */
	static public ParallelDownloader getInstance()
		{
		// The first call creates the instance with the application object as its context. The
		// constructor builds the Handler on the calling thread's Looper, so that thread must have
		// one. All listener changes and callbacks then run on that thread.
		if (mInstance == null)
			mInstance = new ParallelDownloader(GalteRoApplication.getInstance());
		return mInstance;
		}
	
	/**
	 * Sets up the download threads and structures.
	 * @param caller Reference to the parent @link(Context).
	 */
	private ParallelDownloader(Context caller)
		{
		mRNG = new Random();
		mThreads = new ParallelDownload[PARALLELDOWNLOADER_THREADS];
		// Capacity 1024 is shared by all pending groups. LinkedBlockingQueue.add throws
		// IllegalStateException when the queue is full, so every download method can throw once
		// 1024 groups are waiting.
		mGroups = new LinkedBlockingQueue<Group>(1024);
		mListeners = new ArrayList<IOnDownloadCompleteListener>();
		mMemListeners = new ArrayList<IOnDownloadToMemoryCompleteListener>();
		Resources resources = caller.getResources();
		mCaller = caller;
		// Listener lists are changed and iterated only in handleMessage on this handler's thread,
		// which is why they need no lock.
		mLocal = new Handler(this);
		isNoSDCardActivityStarted = false;
		mUserAgentString = resources.getString(R.string.useragent_name);
		mAmazonAuthorizationAgentString = resources.getString(R.string.useragent_amazon_auth);

		GalteRoApplication.getInstance().createCacheAndFilesDirectories();

		mUrlLockingTable = new HashMap<String, CountDownLatch>();
		
		// All threads take groups from the same queue, so whichever thread is free picks up the
		// next group. Their order of completion is not the order of submission.
		for (int i=0;i<PARALLELDOWNLOADER_THREADS;i++)
			{
			mThreads[i] = new ParallelDownload(this, mGroups);
			mThreads[i].setName("ParallelDownload(" + i + ")");
			mThreads[i].setPriority(Thread.MIN_PRIORITY);
			mThreads[i].start();	
			}
		}
	/**
	 * Terminates all download threads.
	 */
	public void shutdown()
		{
		synchronized(mGroups)
			{
			mGroups.clear();
			}
		mListeners.clear();
		mMemListeners.clear();
		/* interrupt without waiting, threads may be blocked in network calls */
		for (int i=0;i<PARALLELDOWNLOADER_THREADS;i++)
			mThreads[i].interrupt();
		// mUrlLockingTable is guarded by synchronizing on the map itself. Code that gets it
		// through getUrlLockingTable must use the same lock.
		synchronized(mUrlLockingTable)
			{
			mUrlLockingTable.clear();
			}
		
		// The threads are only interrupted, not joined, so they may still be running. Clearing
		// mInstance makes the next getInstance build a new instance with new threads.
		mThreads = null;
		mInstance = null;
		}
	/**
	 * Download a single value to file and return the group id that can be used as an identifier.
	 * @param url The url to download.
	 * @param isCacheable True if the file should be cached.
	 * @param issueId The issue id.
	 * @return Returns the internal group id.
	 */
	public int download(String url, boolean isCacheable, int issueId)
		{
		// A single url is wrapped in a one-element list, so single and group downloads share the
		// same Group path.
		ArrayList<String> alString = new ArrayList<String>();
		alString.add(url);
		Group g = new Group(alString, mRNG, issueId);
		g.setCacheable(isCacheable);
		mGroups.add(g);
		return g.getId();
		}
	/**
	 * Download a single value to file and return the group id that can be used as an identifier.
	 * @param url The url to download.
	 * @param isCacheable True if the file should be cached.
	 * @param issueId The issue id.
	 * @param user The user object.
	 * @return Returns the internal group id.
	 */
	public int download(String url, boolean isCacheable, int issueId, Object user)
	{
		ArrayList<String> alString = new ArrayList<String>();
		alString.add(url);
		Group g = new Group(alString, mRNG, issueId);
		g.setCacheable(isCacheable);
		g.setUserObject(user);
		mGroups.add(g);
		return g.getId();
	}
	/**
	 * Download a group of files to file and return the group id that can be used as an identifier.
	 * @param urls List with the urls to download.
	 * @param isCacheable True if the files should be cached.
	 * @param issueId The issue id.
	 * @return Returns the internal group id.
	 */
	public int downloadGroup(List<String> urls, boolean isCacheable, int issueId)
		{
		Group g = new Group(urls, mRNG, issueId);
		g.setCacheable(isCacheable);
		mGroups.add(g);
		return g.getId();
		}
	/**
	 * Download a group of files to file and return the group id that can be used as an identifier.
	 * @param urls List with the urls to download.
	 * @param isCacheable True if the files should be cached.
	 * @param issueId The issue id.
	 * @param user The user object.
	 * @return Returns the internal group id.
	 */
	public int downloadGroup(List<String> urls, boolean isCacheable, int issueId, Object user)
	{
		Group g = new Group(urls, mRNG, issueId);
		g.setCacheable(isCacheable);
		g.setUserObject(user);
		mGroups.add(g);
		return g.getId();
	}

	/**
	 * Download a file to file and return the group id that can be used as an identifier.
	 * @param url The url to download.
	 * @param issueId The issue id.
	 * @param cookieStr The cookies header value
	 * @return Returns the internal group id.
	 */
	public int downloadWithCookies(String url, int issueId, String cookieStr)
	{
		ArrayList<String> alString = new ArrayList<String>();
		alString.add(url);
		Group g = new Group(alString, mRNG, issueId);
		// Cookie downloads are always non-cacheable, so a stored copy is never reused for a
		// cookie-dependent response.
		g.setCacheable(false);
		g.setCookieString(cookieStr);
		mGroups.add(g);
		return g.getId();
	}

	/**
	 * Download a group of files to file and return the group id that can be used as an identifier.
	 * @param urls List with the urls to download.
	 * @param issueId The issue id.
	 * @param cookieStr The cookies header value
	 * @return Returns the internal group id.
	 */
	public int downloadGroupWithCookies(List<String> urls, int issueId, String cookieStr)
	{
		Group g = new Group(urls, mRNG, issueId);
		g.setCacheable(false);
		g.setCookieString(cookieStr);
		mGroups.add(g);
		return g.getId();
	}

	/**
	 * Download a file persistently and return the group id that can be used as an identifier.
	 * @param url The url to download.
	 * @param issueId The issue id.
	 * @param user The user object.
	 * @return Returns the internal group id.
	 */
	public int downloadPersistently(String url, int issueId, Object user)
		{
		ArrayList<String> alString = new ArrayList<String>();
		alString.add(url);
		Group g = new Group(alString, mRNG, issueId);
		// Persistent downloads are cacheable but not temporary. The same pair of settings is
		// repeated in every persistent variant.
		g.setCacheable(true);
		g.setTemporaryCached(false);
		g.setUserObject(user);
		mGroups.add(g);
		return g.getId();
	}
	/**
	 * Download a group of files persistently and return the group id that can be used as an identifier.
	 * @param urls List with the urls to download.
	 * @param issueId The issue id.
	 * @param user The user object.
	 * @return Returns the internal group id.
	 */
	public int downloadGroupPersistently(List<String> urls, int issueId, Object user)
		{
		Group g = new Group(urls, mRNG, issueId);
		g.setCacheable(true);
		g.setTemporaryCached(false);
		g.setUserObject(user);
		mGroups.add(g);
		return g.getId();
		}
	/**
	 * Download a group of files persistently to the given local path fragment and return the group id that can be used as an identifier.
	 * @param urls List with the urls to download.
	 * @param issueId The issue id.
	 * @param user The user object.
	 * @param fragment The local path fragment.
	 * @return Returns the internal group id.
	 */
	public int downloadGroupPersistentlyWithLocal(List<String> urls, int issueId, Object user, String fragment)
		{
		Group g = new Group(urls, mRNG, issueId);
		g.setCacheable(true);
		g.setTemporaryCached(false);
		g.setUserObject(user);
		g.setLocalPathFragment(fragment);
		g.setUUID(false);
		mGroups.add(g);
		return g.getId();
		}
	/**
	 * Download a group of files persistently to the given local path fragment with a changed User-Agent and return the group id that can be used as an identifier.
	 * @param urls List with the urls to download.
	 * @param issueId The issue id.
	 * @param user The user object.
	 * @param fragment The local path fragment.
	 * @return Returns the internal group id.
	 */
	public int downloadGroupPersistentlyWithLocalAndChangeUserAgent(List<String> urls, int issueId, Object user, String fragment)
		{
		Group g = new Group(urls, mRNG, issueId);
		g.setCacheable(true);
		g.setTemporaryCached(false);
		g.setUserObject(user);
		g.setLocalPathFragment(fragment);
		g.setUUID(false);
		g.setUserAgentChangeRequired();
		mGroups.add(g);
		return g.getId();
		}
	/**
	 * Download a single value to memory and return the group id that can be used as an identifier.
	 * @param url The url to download.
	 * @param user The user object.
	 * @return Returns the internal group id.
	 */
	public int downloadToMemory(String url, Object user)
		{
		ArrayList<String> alString = new ArrayList<String>();
		alString.add(url);
		// All memory downloads pass -1 as issue id.
		Group g = new Group(alString, mRNG, -1);
		g.setMemoryLoadMode();
		g.setUserObject(user);
		mGroups.add(g);
		return g.getId();
		}
	/**
	 * Download a single value to memory and return the group id that can be used as an identifier.
	 * With the given cookies.
	 * @param url The url to download.
	 * @param user The user object.
	 * @param cookieStr The cookies header value
	 * @return Returns the internal group id.
	 */
	public int downloadToMemoryWithCookies(String url, Object user, String cookieStr)
	{
		ArrayList<String> alString = new ArrayList<String>();
		alString.add(url);
		Group g = new Group(alString, mRNG, -1);
		g.setMemoryLoadMode();
		g.setUserObject(user);
		g.setCookieString(cookieStr);
		mGroups.add(g);
		return g.getId();
	}

	/**
	 * Download a single value to memory and return the group id that can be used as an identifier.
	 * @param url The url to download.
	 * @param user The user object.
	 * @return Returns the internal group id.
	 */
	public int downloadToMemoryWithSpecialAmazonAuthFlag(String url, Object user)
		{
		ArrayList<String> alString = new ArrayList<String>();
		alString.add(url);
		Group g = new Group(alString, mRNG, -1);
		g.setMemoryLoadMode();
		g.setUserObject(user);
		// This flag is the only difference from downloadToMemory.
		g.setChangeOfUserAgentRequiredForAuthorization(true);
		mGroups.add(g);
		return g.getId();
		}

	/**
	 * Download a group of files to memory and return the group id that can be used as an identifier.
	 * @param urls List with the urls to download.
	 * @param user The user object.
	 * @return Returns the internal group id.
	 */
	public int downloadGroupToMemory(List<String> urls, Object user)
		{
		Group g = new Group(urls, mRNG, -1);
		g.setMemoryLoadMode();
		g.setUserObject(user);
		mGroups.add(g);
		return g.getId();
		}

	/**
	 * Download a group of files to memory and return the group id that can be used as an identifier.
	 * @param urls List with the urls to download.
	 * @param user The user object.
	 * @return Returns the internal group id.
	 */
	public int downloadGroupToMemoryWithSpecialAmazonAuthFlag(List<String> urls, Object user)
		{
		Group g = new Group(urls, mRNG, -1);
		g.setMemoryLoadMode();
		g.setUserObject(user);
		g.setChangeOfUserAgentRequiredForAuthorization(true);
		mGroups.add(g);
		return g.getId();
		}

	/**
	 * Download a group of files to memory and return the group id that can be used as an identifier.
	 * Group of files have cookies described in cookieStr
	 * @param urls List with the urls to download.
	 * @param user The user object.
	 * @param cookieStr The cookies header value
	 * @return Returns the internal group id.
	 */
	public int downloadGroupToMemoryWithCookies(List<String> urls, Object user, String cookieStr)
	{
		Group g = new Group(urls, mRNG, -1);
		g.setMemoryLoadMode();
		g.setUserObject(user);
		g.setCookieString(cookieStr);
		mGroups.add(g);
		return g.getId();
	}

	
	/**
	 * Removes a download group from the queue
	 * and cancels it in the running download threads.
	 * @param groupId The group id to remove.
	 */
	public void removeGroup(int groupId)
		{
		// Only the first queued group with this id is removed.
		Iterator<Group> gIt = mGroups.iterator();
		while (gIt.hasNext())
			{
			Group g = gIt.next();
			if (g.getId() == groupId)
				{
				gIt.remove();
				break;
				}
			}
		// The group may already have been taken from the queue by a thread, so each live thread is
		// also asked to cancel it.
		for (int i=0;i<PARALLELDOWNLOADER_THREADS;i++)
			{
			ParallelDownload th = mThreads[i];
			if (th != null && th.isAlive())
				{
				th.checkGroupAndCancel(groupId);
				}
			}
		}
	/**
	 * Add a callback to the list of the instance (calls are asymmetric by design - removeListener(IOnDownloadCompleteListener l) needs to be called).
	 * @param l The listener.
	 */
	public void addListener(IOnDownloadCompleteListener l)
		{
		// The listener is registered only when the handler processes this message. A completion
		// message queued before it will not reach this listener.
		if (l != null)
			mLocal.obtainMessage(MSG_SETUPDOWNLOADLISTENER,0,0,l).sendToTarget();
		}
	/**
	 * Remove a callback to the list of the instance (calls are asymmetric by design - addListener(IOnDownloadCompleteListener l) needs to be called).
	 * @param l The listener.
	 */
	public void removeListener(IOnDownloadCompleteListener l)
		{
		// Removal goes through the same queue as registration. A listener may call this from
		// inside its own callback without disturbing the iteration in progress.
		if (l != null)
			mLocal.obtainMessage(MSG_REMOVEDOWNLOAD_LISTENER,0,0,l).sendToTarget();
		}

	/**
	 * Add a callback to the list of the instance (calls are asymmetric by design - removeMemoryDownloadListener(IOnDownloadToMemoryCompleteListener l) needs to be called).
	 * @param l The listener.
	 */
	public void addMemoryDownloadListener(IOnDownloadToMemoryCompleteListener l)
		{
		if (l != null)
			mLocal.obtainMessage(MSG_SETUPMEMORYDOWNLOADLISTENER,0,0,l).sendToTarget();
		}
	/**
	 * Remove a callback to the list of the instance (calls are asymmetric by design - addMemoryDownloadListener(IOnDownloadToMemoryCompleteListener l) needs to be called).
	 * @param l The listener.
	 */
	public void removeMemoryDownloadListener(IOnDownloadToMemoryCompleteListener l)
		{
		if (l != null)
			mLocal.obtainMessage(MSG_REMOVEMEMORYDOWNLOADLISTENER,0,0,l).sendToTarget();
		}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Unknown message codes return false, so the Handler falls back to its own handleMessage.
		boolean rt = true;
		switch (msg.what)
			{
		case MSG_SETUPMEMORYDOWNLOADLISTENER:
			{
			IOnDownloadToMemoryCompleteListener memListener = (IOnDownloadToMemoryCompleteListener) msg.obj;
			// The contains check keeps each listener at most once, so it is called once per event.
			if ((memListener != null) && (! mMemListeners.contains(memListener)))
				mMemListeners.add(memListener);
			}
			break;
		case MSG_REMOVEMEMORYDOWNLOADLISTENER:
			{
			IOnDownloadToMemoryCompleteListener memListener = (IOnDownloadToMemoryCompleteListener) msg.obj;
			if (memListener != null && mMemListeners.contains(memListener))
				mMemListeners.remove(memListener);
			}
			break;
		case MSG_SETUPDOWNLOADLISTENER:
			{
			IOnDownloadCompleteListener fileListener = (IOnDownloadCompleteListener) msg.obj;
			if (fileListener != null && ! mListeners.contains(fileListener))
				mListeners.add(fileListener);
			}
			break;
		case MSG_REMOVEDOWNLOAD_LISTENER:
			{
			IOnDownloadCompleteListener fileListener = (IOnDownloadCompleteListener) msg.obj;
			if (fileListener != null && mListeners.contains(fileListener))
				mListeners.remove(fileListener);
			}
			break;
		case MSG_DOWNLOADCOMPLETED:
			{
			DownloadStreamInfo ret = (DownloadStreamInfo) msg.obj;
			// Only arg1 == 0 dispatches completion. Any other arg1 value drops the message without
			// notifying listeners.
			if (msg.arg1 == 0)
				callOnDownloadComplete(ret);
			}
			break;
		case MSG_DOWNLOADTOMEMORYCOMPLETED:
			{
			DownloadMemoryInfo ret = (DownloadMemoryInfo) msg.obj;
			callOnDownloadToMemoryCompleted(ret);
			}
			break;
		case MSG_DOWNLOADTOMEMORYFAILED:
			{
			DownloadMemoryInfo ret = (DownloadMemoryInfo) msg.obj;
			callOnDownloadToMemoryFailed(ret);
			}
			break;
		case MSG_ERROR_DOWNLOAD:
			{
			DownloadStreamInfo ret = (DownloadStreamInfo) msg.obj;
			callOnErrorDownload(ret);
			}
			break;
		case MSG_INSUFFICIENTSTORAGE:
			{
			// One flag guards this case, MSG_UNKNOWNIOERROR and MSG_ERROR_NOSDCARD. After the
			// first of them is handled, all later ones are ignored, because the flag is never
			// reset on this instance.
			if (! isNoSDCardActivityStarted)
				{
				isNoSDCardActivityStarted = true;
				// Resource ids select the exit message shown when the application finishes.
				GalteRoApplication.getInstance().finishAll(R.string.exit_oninsufficientstorage);
				}
			}
			break;
		case MSG_UNKNOWNIOERROR:
			{
			if (! isNoSDCardActivityStarted)
				{
				isNoSDCardActivityStarted = true;
				GalteRoApplication.getInstance().finishAll(R.string.exit_unknownioerror);
				}
			}
			break;
		case MSG_ERROR_NOSDCARD:
			{
			if (! isNoSDCardActivityStarted)
				{
				isNoSDCardActivityStarted = true;
				callOnNoSDCard();
				}
			}
			break;
		default:
			rt = false;
			}
		return rt;
		}
	public Context getParentContext() {
		return mCaller;
		}
	public Handler getLocalHandler()
		{
		return mLocal;
		}

	/**
	 * Callers must synchronize on the returned map before they read or change it.
	 */
	public HashMap<String, CountDownLatch> getUrlLockingTable() {
		return mUrlLockingTable;
	}

	public ConnectivityMon getConnectivityMonitor() {
		return ConnectivityMon.getInstance();
		}
    public String getUserAgentAdditionalString() {
        return this.mUserAgentString;
    }

    public String getAmazonAuthorizationAgentString() {
		return this.mAmazonAuthorizationAgentString;
	}

	/**
	 * Listeners run one after another on the handler thread. A listener that blocks delays every
	 * other callback and message.
	 */
	private void callOnDownloadComplete(DownloadStreamInfo info) {
		Iterator<IOnDownloadCompleteListener> callbackIterator = mListeners.iterator();
		while (callbackIterator.hasNext()) {
			IOnDownloadCompleteListener currentCbk = callbackIterator.next();
			// Null entries are dropped while iterating, through the iterator's own remove, which
			// avoids ConcurrentModificationException.
			if (currentCbk == null) {
				callbackIterator.remove();
			} else {
				currentCbk.onDownloadCompleteListener(info);				
			}
		}
	}

	private void callOnErrorDownload(DownloadStreamInfo info) {
		Iterator<IOnDownloadCompleteListener> callbackIterator = mListeners.iterator();
		while (callbackIterator.hasNext()) {
			IOnDownloadCompleteListener currentCbk = callbackIterator.next();
			if (currentCbk == null) {
				callbackIterator.remove();
			} else {
				currentCbk.onErrorDownloadListener(info);
			}
		}
		
	}

	private void callOnDownloadToMemoryCompleted(DownloadMemoryInfo info) {
		Iterator<IOnDownloadToMemoryCompleteListener> memCbkIterator = mMemListeners.iterator();
		while (memCbkIterator.hasNext()) {
			IOnDownloadToMemoryCompleteListener memCallback = memCbkIterator.next();
			if (memCallback == null) {
				memCbkIterator.remove();
			} else {
				memCallback.onDownloadToMemoryCompletionListener(info);		
			}
		}

	}

	private void callOnDownloadToMemoryFailed(DownloadMemoryInfo info) {
		Iterator<IOnDownloadToMemoryCompleteListener> memCbkIterator = mMemListeners.iterator();
		while (memCbkIterator.hasNext()) {
			IOnDownloadToMemoryCompleteListener memCallback = memCbkIterator.next();
			if (memCallback == null) {
				memCbkIterator.remove();
			} else {
				memCallback.onDownloadToMemoryErrorListener(info);				
			}
		}

	}

	/**
	 * Calls mListeners onNoSDCardListener()
	 */
	private void callOnNoSDCard() {
		Iterator<IOnDownloadCompleteListener> callbackIterator = mListeners.iterator();
		while (callbackIterator.hasNext()) {
			IOnDownloadCompleteListener currentCbk = callbackIterator.next();
			if (currentCbk == null) {
				callbackIterator.remove();
				} 
			else {
				currentCbk.onNoSDCardListener();				
		     	}
		}
	}

	/**
	 * Set the additional information on all download threads.
	 * @param url
	 */
	public void setAdditionalInformationURL(String url)
		{
		// Each thread keeps its own copy of the setting, so it must be pushed to every thread.
		// Threads that are in the middle of a group may see the change partway through.
		for (int i=0;i<PARALLELDOWNLOADER_THREADS;i++)
			mThreads[i].setAdditionalInformation(url);
		}
	/**
	 * Sets whether URLs are comparable on all download threads.
	 * @param comparable
	 */
	public void setUrlsComparable(boolean comparable)
		{
		// Like setAdditionalInformationURL, this updates every thread one by one rather than all
		// at once.
		for (int i=0;i<PARALLELDOWNLOADER_THREADS;i++)
			mThreads[i].setUrlsComparable(comparable);		
		}
	}
