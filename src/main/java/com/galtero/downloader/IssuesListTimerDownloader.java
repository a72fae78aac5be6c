/*
 * Periodically reloads a magazine's issue list, then preloads its skyscraper banners, news icon
 * and cover images, all driven from a dedicated background looper thread. A load starts when
 * load() or the timer runnable sends MSG_STARTISSUELOAD. handleMessage requests the first part of
 * the list, and the part listener chains the banner, icon and cover downloads where present, each
 * one started from the completion of the one before it through onDownloadFileCompletion. The state
 * field gates loads: it is LOAD while a chain runs and goes back to IDLE when setUpdateInterval
 * schedules the next timed load. Results reach registered listeners as runnables posted to the
 * main looper.
 */
package com.galtero.downloader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseIntArray;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.helper.BitmapHelper;
import com.galtero.helper.CoverSizeHintCache;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.FileCache;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.News;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IssuesListTimerDownloader extends HandlerThread implements Handler.Callback, IOnDownloadCompleteListener {

	// Constants related to issue list updates.
	private static final String LOG_TAG = "IssuesListTimerDownloader";
    
    /**
     * Fired by the delayed post from setUpdateInterval. It sends the same message as load(), so a
     * timed reload is dropped like any other request while a load is still running.
     */
    private Runnable updateIssuesListRunnable = new Runnable() {
        public void run() {
            localHandler.obtainMessage(MSG_STARTISSUELOAD).sendToTarget();
        }
    };

    private GalteRoApplication app;
    private ParallelDownloader loader;
    private Handler parentHandler, localHandler;
    private List<IOnIssuesListDownloadCompleteListener> listeners;
    /**
     * Only set, to true, in the rotation branch of handleMessage, and passed unchanged to
     * listeners with each completion.
     */
    private boolean resultIssuesListFromServer;
    /**
     * Counts the issues whose large cover has finished, by success or error, in the current load.
     * It is reset to 0 at each load start and compared with min(mPreloadedCoverImageNum, issue
     * count) to decide completion.
     */
    private int resultCoverIndex;
    private int magazineId;
    /**
     * Reload period in hours, parsed from a string resource, so fractional values are accepted.
     */
    private float updateHours;
    private int mPreloadedCoverImageNum;
    private static IssuesListTimerDownloader instance;
    private Status state;

    /**
     * Creates the thread lazily on first use; because the constructor calls start(), the first
     * call also starts the looper.
     */
    public static IssuesListTimerDownloader getInstance() {
        if (instance == null) {
            instance = new IssuesListTimerDownloader();
        }
        return instance;
    }

    /**
     * Quitting the looper discards any pending timer and message. Clearing instance makes the next
     * getInstance build and start a fresh thread.
     */
    public static void exit() {
        if (instance != null) {
            Looper looper = instance.getLooper();
            if (looper != null) looper.quit();
        }
        instance = null;
    }

    private IssuesListTimerDownloader() {
        super("IssuesListTimerDownloader");
        state = Status.IDLE;
        // -1 means no group is in flight, so no download event can match these ids before a load
        // starts.
        skyscraperLoadGroup = -1;
        coversGroup = -1;
        app = GalteRoApplication.getInstance();
        parentHandler = new Handler(app.getMainLooper());
        Resources res = app.getResources();
        magazineId = Integer.parseInt(res.getString(R.string.magazine_id));
        updateHours = Float.parseFloat(res.getString(R.string.ISSUESLISTUPDATETIME));
        mPreloadedCoverImageNum = res.getInteger(R.integer.numberOfPreloadedCoverImages);
        mPartialIssueListInitialSize = res.getInteger(R.integer.archivePHPInitialPortionSize);
        // start() must run before getLooper(), which waits for the started thread to create its
        // looper. localHandler therefore dispatches to handleMessage on this thread.
        start();
        localHandler = new Handler(getLooper(), this);
    }

    /**
     * Number of issues asked for in the first partial request; assigned once in the constructor.
     */
    private final int mPartialIssueListInitialSize;

    /**
     * Adding the same listener twice has no effect; the list is created on the first add.
     */
    public void addListener(IOnIssuesListDownloadCompleteListener l) {
    	if (listeners == null)
    		listeners = new ArrayList<IOnIssuesListDownloadCompleteListener>();
    	if (!listeners.contains(l))
    		listeners.add(l);
	}
    
    /**
     * The list is reset to null when its last listener leaves, and the notifying runnables treat
     * null as nobody to call.
     */
    public void removeListener(IOnIssuesListDownloadCompleteListener l) {
    	if (listeners != null && listeners.contains(l)) {
    		listeners.remove(l);
    		if (listeners.size() == 0)
    			listeners = null;
    	}
    }
    
	public void load() {
        localHandler.obtainMessage(MSG_STARTISSUELOAD).sendToTarget();
	}
	
	/**
	 * Puts state back to IDLE and schedules the next timed retry before reporting, so a failed
	 * load is tried again after updateHours.
	 */
	private void callOnArchiveLoadingErrorListeners(String debugString) {
		Log.d(LOG_TAG, "Called by " + debugString);
		setUpdateInterval();
        parentHandler.post(new ArchiveLoadingErrorRunnable());
	}
	
	/**
	 * Runs on the main looper. After calling every listener it empties the list, so each listener
	 * hears at most one error and must register again to receive later results.
	 */
	private class ArchiveLoadingErrorRunnable implements Runnable {
        public ArchiveLoadingErrorRunnable() {
        }

        public void run() {
        	if (listeners != null) {
        		for (int i = 0; i < listeners.size(); i++)
        			listeners.get(i).onArchiveLoadingError();
        		listeners.clear();
        	}
        }
    }
	
	/**
	 * Captures the flag and the cover index at post time, so a listener sees this moment's
	 * progress value even if later downloads advance resultCoverIndex before the runnable runs.
	 */
	private void callOnIssuesListLoadCompleteListeners() {
        parentHandler.post(new IssueListLoadRunnable(listeners, resultIssuesListFromServer, resultCoverIndex));
	}

	/**
	 * Keeps the list object it was given rather than a copy, and iterates whatever that list holds
	 * when it runs on the main looper.
	 */
	private class IssueListLoadRunnable implements Runnable {
		private List<IOnIssuesListDownloadCompleteListener> listeners;
		private boolean isIssueListFromServer;
		private int currentCoverIndex;
		
		public IssueListLoadRunnable(List<IOnIssuesListDownloadCompleteListener> listeners, boolean isIssueListFromServer, int currentCoverIndex) {
			this.isIssueListFromServer = isIssueListFromServer;
			this.currentCoverIndex = currentCoverIndex;
			this.listeners = listeners;
		}
		
        public void run() {
        	if (listeners != null) {
        		for (int i = 0; i < listeners.size(); i++)
        			listeners.get(i).onLoadIssueListCompleted(isIssueListFromServer, currentCoverIndex);
        	}
        }
    }
	
	/**
	 * Schedules next reload based on updateHours parameter.
	 */
    private void setUpdateInterval() {
        state = Status.IDLE;
        // Example: updateHours 0.5 gives 0.5 × 3,600,000 = 1,800,000 ms; the cast drops any
        // fraction of a millisecond.
        final long interval = (long) (updateHours * 3600000);
        localHandler.postDelayed(updateIssuesListRunnable, interval);
    }
    
    /**
     * Limits the icon's longer side to a tenth of the screen's shorter side and keeps the aspect
     * ratio. Example: on a 720×1280 display the limit is 72, and a 144×96 icon becomes 144×72/144
     * = 72 by 96×72/144 = 48. Multiplying before dividing avoids losing precision early in integer
     * division. An icon already within the limit is returned as is.
     */
    private Bitmap scaleNewsIcon(Bitmap icon) {
        DisplayHelper dh = DisplayHelper.getInstance();
        int minScreenDimension = Math.min(dh.getDisplayWidth(), dh.getDisplayHeight());
        int maxIconDimension = Math.max(icon.getWidth(), icon.getHeight());
        if (maxIconDimension > (minScreenDimension / 10))
        	icon = Bitmap.createScaledBitmap(icon, 
        			icon.getWidth() * (minScreenDimension / 10) / maxIconDimension, 
        			icon.getHeight() * (minScreenDimension / 10) / maxIconDimension, 
        			true);
        return icon;
    }
    
    public static enum Status {
        /**
         * Idle state and timer scheduled load.
         * */
        IDLE,
        /**
         * Loading in progress. Load requests, including timer ones, are ignored.
         * */
        LOAD;
    }

    /**
     * The only message handleMessage acts on; any other message is ignored.
     */
    private static final int MSG_STARTISSUELOAD = 4;

    /**
     * Receives the result of the first partial list request made in handleMessage and decides
     * whether to load banners first or go straight to the news icon and covers.
     */
    private IssueListPartialDownloader.IOnIssueListPartLoadListener mFirstPartLoadListener = new IssueListPartialDownloader.IOnIssueListPartLoadListener() {
		
		@Override
		public void onXMLIssueListLoad(boolean isNewIssueArrived, int index, int limit) {
			IssueListPartialDownloader issueListPartiaLoader = app.getIssueListPartialDownloader();
			issueListPartiaLoader.getMagazine();
			initiateSkyscraperOrCoverLoad();
			issueListPartiaLoader.requestFullIssueListDownload();
		}
		
        // A failed request still goes ahead when the partial downloader already holds a magazine
        // with at least one issue. With no issues, listeners get an error and the next timed retry
        // is scheduled.
        public void onXMLIssueListFail(String debugString) {
            boolean canUseCachedData = false;
		
            IssueListPartialDownloader issueListPartiaLoader = app.getIssueListPartialDownloader();
            IssueListPartialDownloader.Magazine resultIssueList = issueListPartiaLoader.getMagazine();
		
            if (resultIssueList != null && resultIssueList.getIssueCount() > 0)
                canUseCachedData = true;
            if (canUseCachedData) {
                initiateSkyscraperOrCoverLoad();
            } else {
                callOnArchiveLoadingErrorListeners(debugString);
            }
        }
        
        // Any non-empty banner URL sends the load through the banner download, whose completion
        // starts the covers. Without banners, listeners are told at once and the cover step starts
        // here.
        private void initiateSkyscraperOrCoverLoad() {
            IssueListPartialDownloader issueListPartiaLoader = app.getIssueListPartialDownloader();
            IssueListPartialDownloader.Magazine magazine = issueListPartiaLoader.getMagazine();

            if ( (magazine.getSkyscraperBannerURL() != null && !magazine.getSkyscraperBannerURL().equals(""))
                    || (magazine.getSkyscraperBannerURL2() != null && ! magazine.getSkyscraperBannerURL2().equals("")) )
            {
                startSkyscraperBannersLoad();
            } else {
                callOnIssuesListLoadCompleteListeners();
                // resultCoverIndex is 0 at load start, so on a fresh load this holds only when the
                // magazine has no issues and preloading is enabled. Example: preload count 5 and 0
                // issues gives min 0 == 0, which reports an error. With a preload count of 0 the
                // cover step always runs.
                if (resultCoverIndex == Math.min(mPreloadedCoverImageNum, magazine.getIssueCount()) && mPreloadedCoverImageNum != 0)
                    callOnArchiveLoadingErrorListeners("IssuesListTimerDownloader: mFirstPartLoadListener.onXMLIssueListLoad");
                else
                    startCoversAndOrientationDataLoad();
            }
        }
	};

    /**
     * Runs on this thread. A start message that arrives during LOAD is dropped, not queued.
     * Accepting one cancels any pending timer, so only one reload is ever scheduled.
     */
    public boolean handleMessage(Message msg) {
        IssueListPartialDownloader issueListPartiaLoader = app.getIssueListPartialDownloader();
        Log.d(LOG_TAG, "handleMessage(...) started");
        if (MSG_STARTISSUELOAD == msg.what && state == Status.IDLE) {
            state = Status.LOAD;
            localHandler.removeCallbacks(updateIssuesListRunnable);
            resultCoverIndex = 0;
            // After a rotation the already loaded magazine is reused: no list request is made, the
            // news data and a cached icon are applied again, and covers are only mapped, not
            // downloaded.
            if (OrientationMonitor.getInstance().isOrientationWasChanged()) {
                IssueListPartialDownloader.Magazine resultIssueList = issueListPartiaLoader.getMagazine();
                
                resultIssuesListFromServer = true;
                callOnIssuesListLoadCompleteListeners();
                if (resultIssueList.getNewsHeader() != null && resultIssueList.getNewsURL() != null)
                	if (!resultIssueList.getNewsHeader().equals("") && !resultIssueList.getNewsURL().equals(""))
                	{
                		News nn = News.getInstance();
                		nn.setMagazineNewsName(resultIssueList.getNewsHeader());
                		nn.setMagazineNewsUrl(resultIssueList.getNewsURL());
                	}
                String newsIconURL = resultIssueList.getNewsIconURL();
                if (newsIconURL != null && !newsIconURL.equals("")) {
                	News nn = News.getInstance();
                	GalteRoApplication mlA = GalteRoApplication.getInstance();
                	FileCache fc = mlA.getFileCacheInstance();
                	nn.setMagazineNewsIconUrl(newsIconURL);
                	// Only an icon that is already in the file cache is used here; this branch
                	// never downloads it.
                	FileCache.CachedFileInfo newsIconFI = fc.checkFile(newsIconURL);
                	if (newsIconFI != null) {
                		Bitmap newsIcon = BitmapHelper.loadFromFile(newsIconFI.getFileName(), null);
                		if (newsIcon != null) {
                			newsIcon = scaleNewsIcon(newsIcon);
                			News.getInstance().setMagazineNewsIcon(newsIcon);
                		}
                	}
                }
                continueCoversAndOrientationDataLoad();
                // Listeners receive the full issue count as the cover index, replacing the min
                // value that continueCoversAndOrientationDataLoad set. The timer scheduled there
                // stays pending.
                resultCoverIndex = resultIssueList.getIssueCount();
                state = Status.IDLE;
                callOnIssuesListLoadCompleteListeners();
                Log.d(LOG_TAG, "handleMessage(...): rotation part completed");
            } else {
                StringBuilder url = new StringBuilder(Config.getArchiveUrl(app));
                url.append('=');
                url.append(magazineId);
                if (app.isAmazonIAPEnabled()) 
                    url.append("&sub_info=amazon");
                else if (app.getResources().getInteger(R.integer.useTestSubInfoParameterInArchiveRequest) != 0)
                    url.append("&sub_info=itunes");
                
                // loader is set here because the banner, icon and cover steps use it after the
                // part listener fires.
                loader = GalteRoApplication.getParallelDownloaderInstance();
                // Starts the chain: mFirstPartLoadListener continues once the first
                // mPartialIssueListInitialSize issues arrive or fail. state stays LOAD until a
                // later step calls setUpdateInterval.
                issueListPartiaLoader.requestPartialIssueList(0, mPartialIssueListInitialSize, null, mFirstPartLoadListener);
                Log.d(LOG_TAG, "handleMessage(...): loading initial issue list part completed");
            }
            return false;
        } else
            return false;
    }
    
    /**
     * Passed as user data with the cover group. It maps each cover URL to the ids of the issues
     * that use it, so one downloaded file can be registered for several issues. Each
     * SparseIntArray serves as a list with keys 0..n-1 in order of insertion.
     */
    private static final class CoverLoadStruct {
        HashMap<String, SparseIntArray> mSmallImageURLToIssueIds;
        HashMap<String, SparseIntArray> mLargeImageURLToIssueIds;
        
        public CoverLoadStruct() {
            mSmallImageURLToIssueIds = new HashMap<String, SparseIntArray>();
            mLargeImageURLToIssueIds = new HashMap<String, SparseIntArray>();
        }
    }
    
    /**
     * Group ids the downloader returned for the current banner, cover and icon downloads, or -1
     * once a group is finished. Completion events are matched against them.
     */
    private int skyscraperLoadGroup;
    private int coversGroup;
    private int iconGroup;
    
    /**
     * A second banner equal to the first is skipped, so the pending list holds one entry per
     * distinct file. urlsc goes to the downloader as user data and shrinks as each file finishes.
     */
    private void startSkyscraperBannersLoad() {
        IssueListPartialDownloader issueListPartiaLoader = app.getIssueListPartialDownloader();
        IssueListPartialDownloader.Magazine archData = issueListPartiaLoader.getMagazine();
        
        String bannerUrl = archData.getSkyscraperBannerURL();
        String bannerUrl2 = archData.getSkyscraperBannerURL2();

        ArrayList<String> urls = new ArrayList<String>();
        ArrayList<String> urlsc = new ArrayList<String>();
        if (bannerUrl != null && !bannerUrl.equals("")) {
        	urls.add(bannerUrl);
        	urlsc.add(bannerUrl);
        }
        if (bannerUrl2 != null && !bannerUrl2.equals("") && ! bannerUrl2.equals(bannerUrl)) {
        	urls.add(bannerUrl2);
        	urlsc.add(bannerUrl2);
        }
        
        // Registers this object for completion events; onDownloadFileCompletion filters them by
        // group id.
        loader.addListener(this);
        skyscraperLoadGroup = loader.downloadGroupPersistently(urls, 0, urlsc);
    }
    
    /**
     * Called after each large cover finishes. Example: with 6 preloaded covers and 4 issues, the
     * load ends at the 4th large cover. The group is then cleared and the next timer is set, which
     * returns state to IDLE.
     */
    private void checkLoadCompleted() {
        IssueListPartialDownloader issueListPartiaLoader = app.getIssueListPartialDownloader();
        IssueListPartialDownloader.Magazine archive = issueListPartiaLoader.getMagazine();
        
        if (resultCoverIndex == Math.min(archive.getIssueCount(), mPreloadedCoverImageNum)) {
            coversGroup = -1;
            setUpdateInterval();
        }
    }
    
    /**
     * Sets the news name and URL, then either downloads the news icon, whose completion continues
     * into the cover step, or continues at once when there is no icon.
     */
    private void startCoversAndOrientationDataLoad() {
    	Log.d(LOG_TAG, "startCoversAndOrientationDataLoad()");
        IssueListPartialDownloader issueListPartiaLoader = app.getIssueListPartialDownloader();
        IssueListPartialDownloader.Magazine archive = issueListPartiaLoader.getMagazine();
        
        loader.addListener(this);
        if (archive.getNewsHeader() != null && archive.getNewsURL() != null)
        	if (!archive.getNewsHeader().equals("") && !archive.getNewsURL().equals(""))
        	{
        		News nn = News.getInstance();
        		nn.setMagazineNewsName(archive.getNewsHeader());
        		nn.setMagazineNewsUrl(archive.getNewsURL());
        	}
        if (archive.getNewsIconURL() != null && !archive.getNewsIconURL().equals("")) {
        	News nn = News.getInstance();
        	nn.setMagazineNewsIconUrl(archive.getNewsIconURL());
        	// The icon download gets its own group id; success and failure both lead on to the
        	// cover step.
        	iconGroup = loader.download(archive.getNewsIconURL(), false, -1);
        } else
        	continueCoversAndOrientationDataLoad();
    }

    private void continueCoversAndOrientationDataLoad() {
    	Log.d(LOG_TAG, "continueCoversAndOrientationDataLoad()");
        IssueListPartialDownloader issueListPartiaLoader = app.getIssueListPartialDownloader();
        IssueListPartialDownloader.Magazine archive = issueListPartiaLoader.getMagazine();
        // Reports an archive view each time this runs, including rotation reloads.
        StatsCollector sctr = StatsCollector.getInstance();
        CoverLoadStruct clstruct = new CoverLoadStruct();

        sctr.setPrinterId(archive.getPrinterId());
        sctr.setPublisherId(archive.getPublisherId());
        sctr.reportArchiveView();
        
        int j = Math.min(mPreloadedCoverImageNum, archive.getIssueCount());     //Load covers of the first mPreloadedCoverImageNum issues only
        if (j > 0) {
        	String url;
            // Holds the small URL and then the large URL of each issue in turn, so it has 2×j
            // entries, duplicates included.
            List<String> itemCovers = new ArrayList<String>(j);
    		for (int i = 0; i < j; i++) {
    			SparseIntArray iids;
    			IssueListPartialDownloader.Magazine.Issue item = archive.getIssue(i);
    			url = item.getImgURL320();
    			int issueId = item.getIssueId();
    			itemCovers.add(url);
                if (clstruct.mSmallImageURLToIssueIds.containsKey(url))
                    iids = clstruct.mSmallImageURLToIssueIds.get(url);
                else {
                	iids = new SparseIntArray();
                	clstruct.mSmallImageURLToIssueIds.put(url, iids);
                }
                // Appends issueId under the next index. For example, two issues sharing one small
                // image give that URL {0: id1, 1: id2}.
                iids.put(iids.size(), issueId);
                
    			url = item.getImgURL960();
                itemCovers.add(url);
                if (clstruct.mLargeImageURLToIssueIds.containsKey(url))
                	iids = clstruct.mLargeImageURLToIssueIds.get(url);
                else {
                	iids = new SparseIntArray();
                	clstruct.mLargeImageURLToIssueIds.put(url, iids);
                }
                iids.put(iids.size(), issueId);
            }
            // On rotation nothing is downloaded: the index is set to the preload count, the timer
            // is rescheduled and listeners are told.
            if (OrientationMonitor.getInstance().isOrientationWasChanged()) {
                resultCoverIndex = j;
                setUpdateInterval();
                callOnIssuesListLoadCompleteListeners();
            } else {
                coversGroup = loader.downloadGroupPersistently(itemCovers, 0, clstruct);
            }

        } else {
            // No issue to preload, so the load ends at once with cover index 0.
            resultCoverIndex = 0;
            setUpdateInterval();
            callOnIssuesListLoadCompleteListeners();
        }
    }
    
    /**
     * Handles success and failure alike. Events whose group id matches none of the three current
     * ids are ignored.
     */
    private void onDownloadFileCompletion(ParallelDownloader.DownloadStreamInfo dsi, boolean isErrorOccured) {
        if (coversGroup == dsi.groupId || iconGroup == dsi.groupId || skyscraperLoadGroup == dsi.groupId) {
            if (iconGroup == dsi.groupId) {
            	iconGroup = -1;
            	if (!isErrorOccured) {
            		Bitmap newsIcon = BitmapHelper.loadFromFile(dsi.local, null);
                    if (newsIcon != null) {
                    	newsIcon = scaleNewsIcon(newsIcon);
                    	News.getInstance().setMagazineNewsIcon(newsIcon);
                	}
            	}
            	continueCoversAndOrientationDataLoad();
            } else if (coversGroup == dsi.groupId) {
                CoverLoadStruct loaderHelperStruct = (CoverLoadStruct) dsi.user;
                CoverSizeHintCache csc = app.getCoverSizeCache();
                // A URL found in the large map counts as a large cover even if it is also a small
                // one. Only large covers advance resultCoverIndex, by one per finished file.
                boolean isLargeCoverFile = loaderHelperStruct.mLargeImageURLToIssueIds.containsKey(dsi.url);

                if (isLargeCoverFile)
                	resultCoverIndex++;
                
                SparseIntArray issueIds;
                if (isLargeCoverFile)
                	issueIds = loaderHelperStruct.mLargeImageURLToIssueIds.get(dsi.url);
                else
                	issueIds = loaderHelperStruct.mSmallImageURLToIssueIds.get(dsi.url);
                
                // The downloaded file is recorded, with its large or small flag, for every issue
                // that uses this URL.
                for (int i = 0; i < issueIds.size(); i++)
                	csc.putCoverFilename(issueIds.valueAt(i), dsi.local, isLargeCoverFile);

                // Listeners get a progress update after each large cover, and then completion is
                // checked.
                if (isLargeCoverFile) {
                    callOnIssuesListLoadCompleteListeners();
                    checkLoadCompleted();
                }
            } else if (skyscraperLoadGroup == dsi.groupId) {
                @SuppressWarnings("unchecked")
				ArrayList<Integer> urlsc = (ArrayList<Integer>) dsi.user;
                IssueListPartialDownloader issueListPartiaLoader = app.getIssueListPartialDownloader();
                IssueListPartialDownloader.Magazine archive = issueListPartiaLoader.getMagazine();
                // Removes the finished URL from the pending list passed as user data. When the
                // list is empty, every banner has ended, by success or error.
                urlsc.remove(dsi.url);
                if (urlsc.size() == 0) {
                    callOnIssuesListLoadCompleteListeners();
                    // && binds tighter than ||, so covers start when preloading is 0, or when the
                    // archive exists and not all preload covers have been counted. Example:
                    // preload 5, 0 issues and index 0 give min 0 == 0, so an error is reported
                    // instead.
                    if (archive != null 
                            && resultCoverIndex != Math.min(mPreloadedCoverImageNum, archive.getIssueCount()) || mPreloadedCoverImageNum == 0)
                        startCoversAndOrientationDataLoad();
                    else
                        callOnArchiveLoadingErrorListeners("IssuesListTimerDownloader: onDownloadFileCompletion");
                }
            }
        }
    }

    @Override
    public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
        onDownloadFileCompletion(dsi, false);
    }

    @Override
    public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
        onDownloadFileCompletion(dsi, true);
    }

    @Override
    public void onNoSDCardListener() {
    }

    /**
     * Both methods are called on the main looper. onLoadIssueListCompleted can fire many times per
     * load, including once per finished large cover, with currentCoverIndex rising toward the
     * preload count.
     */
    public interface IOnIssuesListDownloadCompleteListener {
    	void onLoadIssueListCompleted(boolean isIssueListFromServer, int currentCoverIndex);
    	void onArchiveLoadingError();
    }
}
