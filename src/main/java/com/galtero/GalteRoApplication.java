/*
 * Serves as a process-wide hub. onCreate stores the application in a static field that getInstance
 * returns, and builds the bitmap cache, the wishlist flags and the PDF renderer. Other code later
 * calls createDownloaders, createDatabase and createOnlinePurchasingObservers, and pairs them with
 * shutdownDownloaders and shutdownDatabase, which dereference what those calls set. Activities are
 * tracked in a list filled by addActivity and removeActivity, with the last added treated as the
 * top. finishAll posts a message to a handler that finishes every tracked activity and opens
 * NoSDCardActivity. Many getters return null until the matching create or set call has run.
 */
package com.galtero;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.galtero.db.CurrentPageHelper;
import com.galtero.db.DBHelper;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.IssueCache;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.IssuesListTimerDownloader;
import com.galtero.helper.BitmapDebugContainer;
import com.galtero.helper.CoverSizeHintCache;
import com.galtero.helper.GalleryBitmapTable;
import com.galtero.helper.InterstitialTable;
import com.galtero.origin.BackgroundTaskExecutor;
import com.galtero.origin.FileCache;
import com.galtero.origin.Issue;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.StatsCollector;
import com.galtero.pdf.SinglePDFProcessingThread;
import com.galtero.structure.Page;
import com.galtero.ui.IssuePaintParams;
import com.galtero.ui.action.BackgroundAudio;
import com.jalrevo.theactuary.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class GalteRoApplication extends Application {
	
	/**
	 * These are compile-time constant switches, all set to false.
	 */
	public static final boolean DEBUG_STRICTMODE = false;
	public static final boolean DEBUG_USEPOSITIVEISSUEIDS = false;
	public static final boolean DEBUG_NOOKEMULATORNETWORKSTATEINCORRECTLYREPORTED = false;
	
	/**
	 * Stores a three-way state for each issue: unset, true or false. It is an inner class with a
	 * private constructor, so only the enclosing application creates it, once in onCreate.
	 */
	public class IssueWishlistFlags {
		
		private SparseBooleanArray mIssueWishlistFlags;
		
		private IssueWishlistFlags() {
			mIssueWishlistFlags = new SparseBooleanArray(); 
		}
		
		/**
		 * Lets callers tell a stored false apart from an issue that was never set; check this
		 * before getFlag, which throws when the issue was never set.
		 */
		public boolean hasFlag(int issueId) {
			return mIssueWishlistFlags.indexOfKey(issueId) >= 0;
		}
		
		/**
		 * A second call with the same id overwrites the earlier value.
		 */
		public void setFlag(int issueId, boolean wishlistEnabled) {
			mIssueWishlistFlags.put(issueId, wishlistEnabled);
		}
		
		/**
		 * Example: after setFlag(7, false), getFlag(7) returns false, while getFlag(8) throws
		 * because key 8 has no entry.
		 */
		public boolean getFlag(int issueId) {
			int index = mIssueWishlistFlags.indexOfKey(issueId);
			if (index < 0) {
				throw new IllegalStateException("Chwcking 'wishlist enable' while currently not set!"); //INVALID INDEX
			}
			return mIssueWishlistFlags.valueAt(index);
		}
	}
	
	private final String LOG_TAG = GalteRoApplication.class.getSimpleName();
	
	private int issueGalleryPosition = 0;
	private Issue issue;
	/**
	 * Holds two slots, 0 for the left page and 1 for the right; it is created lazily by
	 * setCurrentPageLeft.
	 */
	private Page[] currentPages;
	private static GalleryBitmapTable bmT;
	private static GalteRoApplication mInstance;
	/**
	 * These static references are null until createDownloaders or createDatabase assigns them, and
	 * the shutdown methods set them back to null.
	 */
	private static ParallelDownloader mParallelDownloader = null;
	private static CurrentPageHelper mCurrentPageHelper = null;
	private static FileCache mLocalCache = null;
	private static File cache;
	private static File files;
	private static String mName;
	private static Context context;
	private static StatsCollector mStaticticsCollector = null;
	private IssuePaintParams paintParams;
	private DBHelper mDBHelper = null;
	private int previousOrientation;
	private IssueCache mMainActivityIssueCache = null;
	private String mCookieData;
	private String mCookieParam;
	private boolean mIsAmazonIAPLibraryUsed = false;
	private boolean mRunningOnAmazonKindle = false;
	private List<ParallelDownloader.Cookie> mLastPubAuthCookies = null;
	/**
	 * The budget counts bytes, because the sizeOf override in onCreate returns bytes per entry.
	 */
	private LruCache<String, BitmapDebugContainer> mBitmapCache;
	/**
	 * The map is created on first use; an issue with no entry counts as enabled.
	 */
	private HashMap<Integer, Boolean> blockedIssues; 
	private InterstitialTable interstitialTable;
	private IssueListPartialDownloader mIssueListPartialDownloader;
	private IssuesListTimerDownloader backgroundIssuesListLoader;
	private BackgroundTaskExecutor backgroundTaskExecutor;
	private BackgroundAudio backgroundAudio;
	private Bitmap mMainActivityBackgroundBitmap;
	private String mApplicationUUID;
	private boolean mIsPDFRenderingEnabled;
	private SinglePDFProcessingThread mPDFRenderingThread;
	private IssueWishlistFlags mWishlistEnableFlagsCache;
	private CoverSizeHintCache mCoverSizeCache;

	public static GalteRoApplication getInstance() {
		return mInstance;
	}
	
	public static final int MSG_QUIT = 31837;
	public static ParallelDownloader getParallelDownloaderInstance() {
		return mParallelDownloader;
	}
	
	public IssueListPartialDownloader getIssueListPartialDownloader() {
		return mIssueListPartialDownloader;
	}
	private AmazonAppStoreSubscriptionObserver mAmazonIAPObserver;
	/**
	 * Entries stay in the order addActivity was called; the last element is treated as the top of
	 * the stack.
	 */
	private ArrayList<Activity> mStack = new ArrayList<Activity>();
	public void addActivity(Activity activity) {	
		mStack.add(activity);
	}
	
	public void removeActivity(Activity activity) {
		mStack.remove(activity);
	}
	
	/**
	 * On an empty list this throws IndexOutOfBoundsException, because it reads index -1.
	 */
	public Activity getLastActivityOnStack() {
		return mStack.get(mStack.size() - 1);
	}
	/**
	 * Scans from the oldest entry and returns the first PageActivity found, or null if there is
	 * none.
	 */
	public PageActivity getGalleryActivity() {
		Iterator<Activity> it = mStack.iterator();
		PageActivity result = null;
		while (it.hasNext()) {
			final Activity nextAct = it.next();
			if (nextAct instanceof PageActivity) {
				result = (PageActivity)nextAct;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Returns the oldest tracked MagazineActivity, or null.
	 */
	public MagazineActivity getRootActivity() {
		Iterator<Activity> it = mStack.iterator();
		MagazineActivity ret = null;
		while (it.hasNext()) {
			Activity nextAct = it.next();
			if (nextAct instanceof MagazineActivity) {
				ret = (MagazineActivity)nextAct;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Finishes and removes activities from the top until the top is a PageActivity. Removing each
	 * one right after finishing it is what lets the loop reach the next entry. A PageActivity must
	 * be on the list; otherwise the list empties and getLastActivityOnStack throws.
	 */
	public void unrollParentActivitiesToPageGallery() {
		boolean stop = false;
		while (!stop) {
			final Activity last = getLastActivityOnStack();
			if (!(last instanceof PageActivity)) {
				last.finish();
				removeActivity(last);
			} else {
				stop = true;
			}
		}
	}
	
	public void invalidateOptionsMenuForAllActivities() {
		Iterator<Activity> it = mStack.iterator();
		while (it.hasNext()) {
			Activity nextAct = it.next();
			nextAct.invalidateOptionsMenu();
		}
	}
	
	/**
	 * Created with no explicit looper, so the handler runs on the thread that constructed the
	 * application.
	 */
	private Handler mQuitHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what==MSG_QUIT) {
				final int stackSize = mStack.size();
				final int exitTextId = msg.arg1;
				if (stackSize > 0 ) {
					// A snapshot array is finished from the last-added entry down, so changes to
					// mStack made while finishing do not disturb the loop.
					Activity[] acts = new Activity[stackSize];
					mStack.toArray(acts);
					for (int i = stackSize - 1; i >= 0; i--) {
						acts[i].finish();
					}
				}
				Intent exitInt = new Intent(GalteRoApplication.this, NoSDCardActivity.class);
				// The activity is started from the application context rather than an activity,
				// which Android requires to carry FLAG_ACTIVITY_NEW_TASK.
				exitInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// A value of -1 means no text resource is passed to the exit screen.
				if (exitTextId != -1) {
					exitInt.putExtra("textResourceId", exitTextId);
				}
				startActivity(exitInt);
			}
		}
	};
	/**
	 * This flag is never cleared, so finishAll acts at most once per process. For example, a later
	 * finishAll(-1) after a first call is ignored.
	 */
	private boolean mIsFinishing = false;
	
	public void finishAll(int textResId) {
		if (!mIsFinishing) {
		    mIsFinishing = true;
		    // The text resource id travels in arg1; arg2 is unused.
		    mQuitHandler.obtainMessage(MSG_QUIT, textResId, 0).sendToTarget();
		}
	}
	
	public static File getExternalFiles() {
		return files;
	}
	
	public static File getExternalCache() {
		return cache;
	}
	
	public static Context getContext() {
		return context;
	}
	
	/**
	 * Chooses the directories only once; after both statics are set, later calls do nothing even
	 * if the SD-card preference changes. It relies on LocalPreferences having been initialised in
	 * onCreate. On the SD card the layout is <storage>/Android/data/<package>/<magazine_id>/cache
	 * and /files.
	 */
	public void createCacheAndFilesDirectories() {
		LocalPreferences pfs = LocalPreferences.getInstance();
		if (cache == null || files == null) {
			File files_dir;
			File cache_dir;
			if (pfs.isSDCardUsed()) {
				final File sdDir = Environment.getExternalStorageDirectory();
				cache_dir = new File(sdDir, "Android/data/" + getPackageName() + "/" + this.getResources().getString(R.string.magazine_id) + "/cache");
				files_dir = new File(sdDir, "Android/data/" + getPackageName() + "/" + this.getResources().getString(R.string.magazine_id) + "/files");
			} else {
				cache_dir = getCacheDir();
				files_dir = getFilesDir();
			}
			if (!cache_dir.exists()) cache_dir.mkdirs();
			if (!files_dir.exists()) files_dir.mkdirs();
			cache = cache_dir;
			files = files_dir;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Orientation changes are reported only after createDatabase has set the collector;
		// earlier changes leave previousOrientation untouched.
		if (mStaticticsCollector != null) {
			final int orient = newConfig.orientation;
			if (previousOrientation != orient) {
				mStaticticsCollector.setSinglePageOrSpread(orient);
				mStaticticsCollector.reportOrientationChanged(orient);
				previousOrientation = orient;
			}
		}
	}
	
	@Override
	public void onCreate() {
		// This is a case-sensitive substring test on the manufacturer string.
		mRunningOnAmazonKindle = Build.MANUFACTURER.indexOf("Amazon") >= 0;
		context = getApplicationContext();
		// Assigned early so that getInstance already works for the code that follows, such as
		// PersistentUUIDStorage.
		mInstance = this;
		mName = this.getClass().getName();
		final PersistentUUIDStorage uuidStorage = new PersistentUUIDStorage(mInstance);
		mApplicationUUID = uuidStorage.getApplicationUUID();
		mMainActivityBackgroundBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.background);
		// This must run before createCacheAndFilesDirectories, which reads isSDCardUsed.
		LocalPreferences.getInstance().init(this);
		bmT = GalleryBitmapTable.getInstance();
		mWishlistEnableFlagsCache = new IssueWishlistFlags();
		final Runtime rtm = Runtime.getRuntime();
		int bitmapCacheSize = 12 * 1024 * 1024; // 12 Mb fallback
		if (rtm != null) {
			// The budget is two thirds of the maximum heap, capped to fit the int size that
			// LruCache takes. For example, a maxMemory of 67108864 gives 134217728 / 3 = 44739242
			// bytes.
			bitmapCacheSize = (int) Math.min((2 * rtm.maxMemory()) / 3, Integer.MAX_VALUE);
		}
		mBitmapCache = new LruCache<String, BitmapDebugContainer>(bitmapCacheSize){
			@Override
			protected int sizeOf(String key, BitmapDebugContainer value) {
				int nPixels = value.getBitmap().getWidth() * value.getBitmap().getHeight();
				final Bitmap.Config conf = value.getBitmap().getConfig();
				int nBytes;
				if (conf.equals(Bitmap.Config.ALPHA_8)) {
					nBytes = nPixels;
				} else if (conf.equals(Bitmap.Config.ARGB_4444) || conf.equals(Bitmap.Config.RGB_565)) {
					nBytes = 2 * nPixels;
				} else {
					nBytes = nPixels * 4;
				}
				return nBytes;
			}
		};
		// The table stays null until openInterstitialTable(issue) is called.
		interstitialTable = null;
		previousOrientation = getResources().getConfiguration().orientation;
		backgroundTaskExecutor = BackgroundTaskExecutor.getInstance();
		backgroundTaskExecutor.registerBackgroundTaskConsumer(this);
		paintParams = IssuePaintParams.getInstance();
		// Any nonzero value of the integer resource turns PDF rendering on, and the renderer is
		// fetched only in that case.
		this.mIsPDFRenderingEnabled = getResources().getInteger(R.integer.enablePdfRendering) == 0 ? false : true;
		if (this.mIsPDFRenderingEnabled) {
			this.mPDFRenderingThread = SinglePDFProcessingThread.getInstance();
		}
		mIsAmazonIAPLibraryUsed = getResources().getBoolean(R.integer.enableAmazonInAppPurchasing);
	}
	
	public void createDownloaders() {
		mParallelDownloader = ParallelDownloader.getInstance();
		mCurrentPageHelper = CurrentPageHelper.getInstance(this);
		backgroundIssuesListLoader = IssuesListTimerDownloader.getInstance();
		mIssueListPartialDownloader = new IssueListPartialDownloader();
	}
	
	/**
	 * Each field is dereferenced, so this must follow createDownloaders; a second call throws a
	 * NullPointerException because the fields were set to null.
	 */
	public void shutdownDownloaders() {
		IssuesListTimerDownloader.exit();
		mCurrentPageHelper.shutdown();
		mCurrentPageHelper = null;
		mParallelDownloader.shutdown();
		mParallelDownloader = null;
		mIssueListPartialDownloader.shutdown(true);
		mIssueListPartialDownloader = null;
	}
	
	public void createDatabase() {
		mStaticticsCollector = StatsCollector.getInstance();
		mDBHelper = DBHelper.getDBInstance();
		mMainActivityIssueCache = IssueCache.getInstance();
	}

	public void createOnlinePurchasingObservers() {
		// The null check stops the same observer from being registered twice.
		if (mIsAmazonIAPLibraryUsed && mAmazonIAPObserver == null) {
			mAmazonIAPObserver = new AmazonAppStoreSubscriptionObserver(this);
			PurchasingManager.registerObserver(mAmazonIAPObserver);
		}
	}
	
	/**
	 * This needs createDatabase to have run and getFileCacheInstance to have been called at least
	 * once, since mLocalCache is set only there. It also clears the process-wide default uncaught
	 * exception handler.
	 */
	public void shutdownDatabase() {
		IssueCache.shutdown();
		mLocalCache.shutdown();
		mLocalCache = null;
		mDBHelper.shutdown();
		mDBHelper = null;
		mStaticticsCollector.shutdown();
		mStaticticsCollector = null;
		if (mIsAmazonIAPLibraryUsed) {
			if (mAmazonIAPObserver != null) {
				mAmazonIAPObserver.interrupt();
				mAmazonIAPObserver = null;
			}
		}
		if (mIsPDFRenderingEnabled) {
			mPDFRenderingThread.cancelAllTasks();
		}
		mCoverSizeCache = null;
		Thread.setDefaultUncaughtExceptionHandler(null);
	}
	
	public IssuePaintParams getIssuePaintParams() {
		return paintParams;
	}
	
	public DBHelper getDatabaseHelper() {
		return mDBHelper;
	}
	
	/**
	 * The instance is fetched lazily, and fetched again after shutdownDatabase has cleared it.
	 */
	public FileCache getFileCacheInstance() {
		if (mLocalCache == null) {
			mLocalCache = FileCache.getInstance();
		}
		return mLocalCache;
	}
	
	public IssueCache getMainActivityIssueCache() {
		return mMainActivityIssueCache;
	}

	@Override
	public void onLowMemory() {
		Log.w(mName, "onLowMemory!");
	}
	
	@Override
	public void onTerminate() {
		Log.v(mName, "OnTerminate");
	}
	
	public static StatsCollector getStatsCollectorInstance() {
		return mStaticticsCollector;
	}
	
	public void resetCookieString() {
		mCookieParam = mCookieData = null;
	}
	
	public void setCouponCookieString(String cookieData) {
		mCookieData = cookieData;
		mCookieParam = "coupon=";
	}
	
	public void setReaderIdCookieString(String cookieData) {
		mCookieData = cookieData;
		if (cookieData != null && !cookieData.equals("")) {
			// Goes through StatsCollector.getInstance() rather than the field, so it does not
			// depend on createDatabase having run.
			StatsCollector.getInstance().setUniquenessToReaderId(cookieData);
		}
		mCookieParam = "reader_id=";
	}

	public void setCookieString(String cookieParam) {
		mCookieParam = cookieParam;
		mCookieData = "";
	}

	/**
	 * Joins the parameter and the data. For example, setCouponCookieString("ABC") yields
	 * "coupon=ABC", setCookieString("x=1") yields "x=1", and after resetCookieString the result is
	 * null.
	 */
	public String getCookieString() {
		return mCookieParam != null ? new StringBuilder(mCookieParam).append(mCookieData).toString() : null;
	}
	
	public static GalleryBitmapTable getGalleryBitmapTable() {
		return bmT;
	}
	
	/**
	 * The first issue wins: later calls return the existing table, whatever issue they pass, until
	 * closeInterstitialTable runs.
	 */
	public InterstitialTable openInterstitialTable(Issue issue) {
		if (interstitialTable == null) {
			interstitialTable = new InterstitialTable(issue);
		}
		return interstitialTable;
	}
	
	public InterstitialTable openInterstitialTable() {
		return interstitialTable;
	}
	
	public void closeInterstitialTable() {
		this.interstitialTable = null;
	}
	
	public LruCache<String, BitmapDebugContainer> getBitmapCache() {
		return mBitmapCache;
	}
	
	public void clearBitmapCache() {
		mBitmapCache.evictAll();
	}
	
	public IssuesListTimerDownloader getIssuesListLoader() {
		return backgroundIssuesListLoader;
	}

	public void setIssueGalleryPosition(int position) {
		issueGalleryPosition = position;
	}
	
	public int getIssueGalleryPosition() {
		return issueGalleryPosition;
	}

	public void setCurrentIssue(Issue issue) {
		this.issue = issue;
	}
	
	public Issue getCurrentIssue() {
		return issue;
	}
	
	public void setCurrentPageLeft(Page left) {
		if (currentPages == null) {
			currentPages = new Page[2];
		}
		currentPages[0] = left;
	}
	
	/**
	 * The right page is stored only after a left page has been set; a right page set first is
	 * dropped. A right page set earlier stays until it is overwritten.
	 */
	public void setCurrentPageRight(Page right) {
		if (currentPages != null && currentPages[0] != null) {
			currentPages[1] = right;
		}
	}
	
	/**
	 * Returns the internal array itself, or null before any left page has been set.
	 */
	public Page[] getCurrentPages() {
		return currentPages;
	}
	
	public void setBackgroundAudio(String url, int sequentialPageEnd, int startPageNumber, int issueId) {
		// Only the first call builds the player; later calls are ignored until
		// releaseBackgroundAudio.
		if (backgroundAudio == null) {
			backgroundAudio = new BackgroundAudio(url, sequentialPageEnd, startPageNumber, issueId);
		}
	}
	
	public BackgroundAudio getBackgroundAudio() {
		return backgroundAudio;
	}
	
	public void releaseBackgroundAudio() {
		backgroundAudio = null;
	}
	
	public void setPublicationAuthCookies(List<ParallelDownloader.Cookie> cookies) {
		mLastPubAuthCookies = cookies;
	}
	
	public void resetPublicationAuthCookies() {
		mLastPubAuthCookies = null;
	}
	
	public List<ParallelDownloader.Cookie> getPublicationAuthCookies() {
		return mLastPubAuthCookies;
	}
	
	public void blockEntryToIssue(int issueId, boolean isBlocked) {
		if (blockedIssues == null) {
			blockedIssues = new HashMap<Integer, Boolean>();
		}
		blockedIssues.put(issueId, isBlocked);
	}
	
	/**
	 * Example: after blockEntryToIssue(5, true), issue 5 returns false, while issue 9 returns true
	 * and is recorded as 9 -> false. Before any block call the map is null and every issue returns
	 * true.
	 */
	public boolean isEntryToIssueEnabled(int issueId) {
		boolean ret = true;
		if (blockedIssues != null) {
			Boolean retObj = blockedIssues.get(issueId); 
			if (retObj  != null) {
				ret = retObj ? false : true;
			} else { // unknown value
				blockedIssues.put(issueId, false); // assume unblocked
			}
		}
		return ret; 
	}

	public BackgroundTaskExecutor getBackgroundExecutor() {
		return backgroundTaskExecutor;
	}
	
	private boolean mIsOptionsMenuOpen = false;
	public void setOptionMenuOpens(boolean isOpen) {
		mIsOptionsMenuOpen = isOpen;
	}
	public boolean isOptionsMenuOpens() {
		return mIsOptionsMenuOpen;
	}
	
	public IssueWishlistFlags getIssueWishlistFlags() {
		return mWishlistEnableFlagsCache;
	}
	
	public Bitmap getMainBackgroundBitmap() {
		return mMainActivityBackgroundBitmap;
	}
	
	public boolean isAmazonIAPEnabled() {
		return mIsAmazonIAPLibraryUsed;
	}
	
	/**
	 * Returns null when in-app purchasing is off, before createOnlinePurchasingObservers, or after
	 * shutdownDatabase.
	 */
	public AmazonAppStoreSubscriptionObserver getAmazonPurchasesObserver() {
		if (mIsAmazonIAPLibraryUsed) {
			return mAmazonIAPObserver;
		}
		return null;
	}
	
	public String getApplicationUUID() {
		return mApplicationUUID;
	}
	
	public boolean isPDFRenderingEnabled() {
		return mIsPDFRenderingEnabled;
	}
	
	public SinglePDFProcessingThread getPDFRenderer() {
		if (!mIsPDFRenderingEnabled) {
			throw new IllegalStateException("PDF renderer accessed while rendering disabled!");
		}
		return mPDFRenderingThread;
	}
	
	public CoverSizeHintCache getCoverSizeCache() {
		// The cache is lazily recreated after shutdownDatabase clears it.
		if (mCoverSizeCache == null) {
			mCoverSizeCache = new CoverSizeHintCache();
		}
		return mCoverSizeCache;
	}
	
	public boolean isAmazonKindleDevice() {
		return mRunningOnAmazonKindle;
	}
}
