/*
 * Runs the main issue gallery screen: it starts the issue-list download, shows cover-loading
 * progress, and once enough covers are loaded it builds the paged cover gallery and opens any
 * magazine news. Download, connectivity and full-issue listeners call back into it, and it finds
 * the matching cover view to update its download indicator or "downloaded" mark. A title search
 * box rebuilds the gallery adapter with a filter, first waiting for the full issue list when
 * online and not every issue is cached. A one-shot latch makes activity results wait until the
 * gallery exists before refreshing it. On destroy it unregisters everything, and it shuts down the
 * application downloaders and database only when leaving through the back key.
 */
package com.galtero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.directionalviewpager.DirectionalViewPager;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.IOnLoadingFullIssueListener;
import com.galtero.downloader.IssueCache;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.IssueListPartialDownloader.Magazine;
import com.galtero.downloader.IssuesListTimerDownloader;
import com.galtero.downloader.OrientationMonitor;
import com.galtero.downloader.QueuedIssueInfo;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.ConnectivityMon;
import com.galtero.origin.FileCache;
import com.galtero.origin.IOnConnectivityChangedListener;
import com.galtero.structure.News;
import com.galtero.ui.IssueView;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.action.BackgroundAudio;
import com.galtero.ui.action.BackgroundAudioStarter;
import com.galtero.ui.action.WebAction;
import com.galtero.ui.adapter.IssueGalleryPagerAdapter;
import com.galtero.ui.adapter.IssueGalleryPagerAdapter.IssuePagerElementStructure;
import com.galtero.ui.mediadeck.MediaDeck;
import com.jalrevo.theactuary.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class MagazineActivity extends ManagedActivity implements IssuesListTimerDownloader.IOnIssuesListDownloadCompleteListener, IOnLoadingFullIssueListener, IOnConnectivityChangedListener, IMediaDeckContainer {
    private static final String LOG_TAG = "MagazineActivity";
    
    public static final boolean DEBUG_DONT_LOAD_LARGE_COVERS = false;
    public static final boolean DEBUG_DISABLESEARCH = true;
    public static final boolean DEBUG_SHOW_PRINTTODIGDIALOG = false;
    
    private DirectionalViewPager issueListView;
    private View mUERView;
    private EditText searchTitlesText;
    private ImageView bgImage;
    private Timer timer;
    private Bundle mDlgBundle;    
    /**
     * Magazine taken from the partial downloader when the issue list completes; it stays null
     * until then, and onStart rebuilds the adapter only once it is set.
     */
    private IssueListPartialDownloader.Magazine mArchive;
    
    /**
     * Number of covers that must load before the gallery is built; 0 builds it on the first
     * accepted list callback.
     */
    private int mNumCoversToPreload;

    private PageNavigator pageNavigator;
    private IssuesListTimerDownloader downloader;
    /**
     * Count of one, released by createViews, so an OnActivityResultProcessor thread blocks until
     * the gallery adapter exists.
     */
    private CountDownLatch coverListLatch;
    private OnActivityResultProcessor asyncActivityResultThread;
    private IssueGalleryPagerAdapter adapter;
    private FileCache fileCache;

    private int orientation;

    private static final int DIALOG_WAIT = 1;
    private static final int DIALOG_PREPARESEARCH = 5;
    private static final int DIALOG_VARIABLEDATA_ID = 38763;
    private static final int DIALOG_ARCHIVELOADERROR = 38764;
    private static final int DIALOG_COVERLOADERROR = 38765;
    

    private static final int MSG_SHOWNEWS_IN_MEDIADECK = 1;
    
    private ProgressDialog progressDialog;
    /**
     * Stays true from onCreate until the first full cover-list build, and makes later callbacks
     * for a cached list skip all work.
     */
    private boolean progressDialogShown = false;
    /**
     * Set false by the first posted progress runnable, so the wait dialog is opened at most once
     * from onLoadIssueListCompleted.
     */
    private boolean firstProgressUpdate = true;
    private ProgressDialog mSearchWaitDialog;
    
    private String emptyFieldString;
    private FullIssueDownloadProcessor mFullIssueLoadProcessor = null;
    ConnectivityMon mCMon = null;
    /**
     * True only when the magazine has more than one issue, since a title search over a single
     * issue is pointless.
     */
    private boolean showSearchTextFielad = true;
    
    /**
     * Filter the current adapter was built with; null means no filter, or that no search has been
     * applied yet.
     */
    private String currentSearchTitlesString;
    private MediaDeck deck = null;
    
    /**
     * Set by onBackPressed so that onDestroy can tell a back-key exit from other destruction and
     * do the full shutdown.
     */
    private boolean isBackKeyExit = false;
    
    private Dialog mPrint2DigDialog = null;
    
    private MenuItem wishlistItem;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        GalteRoApplication app = GalteRoApplication.getInstance(); 
        
        // Resource integer that drives both the progress bar range and the point at which
        // onLoadIssueListCompleted builds the gallery.
        mNumCoversToPreload = app.getResources().getInteger(
                                            R.integer.numberOfPreloadedCoverImages
                              );

        
        setContentView(R.layout.main);
        
        LLSubsystemInit.initLowLevelClasses(this);
        
        app.getBackgroundExecutor().registerBackgroundTaskConsumer(this);
        
        orientation = OrientationMonitor.getInstance().getCurrentOrientation();

        app.closeInterstitialTable();
        
        mFullIssueLoadProcessor = FullIssueDownloadProcessor.getInstance();
        
        mCMon = ConnectivityMon.getInstance();
        mCMon.addListener(this);
        
        pageNavigator = (PageNavigator)findViewById(R.id.main_buttons);
        
        searchTitlesText = (EditText)findViewById(R.id.search_titles);
        // Stays hidden until the issue list has loaded, and is then shown only if the magazine has
        // more than one issue.
        searchTitlesText.setVisibility(View.GONE);
        emptyFieldString = getResources().getString(R.string.search_titles);
        issueListView = (DirectionalViewPager)findViewById(R.id.main_issues);
        
        setLayout();
        
        initDeck();
        
        bgImage = (ImageView)findViewById(R.id.main_bg);
        bgImage.setImageBitmap(app.getMainBackgroundBitmap());
        
        // Marks the first list load as pending, so its callbacks run even when the list comes from
        // the local cache.
        progressDialogShown = true;
        
        fileCache = app.getFileCacheInstance();
        // Clears temporary cache files left by a previous session before any new downloads begin.
        fileCache.clearTemporaries();

        coverListLatch = new CountDownLatch(1);
        downloader = app.getIssuesListLoader();
        downloader.addListener(this);
        
        // update interval is configured in hours
        long period = getResources().getInteger(R.integer.issues_list_update_interval)*60*60*1000;
        // For example, an interval of 2 hours gives 2*60*60*1000 = 7,200,000 ms; an interval of 0
        // gives 0, so the list is loaded once with no repeat.
        if (period > 100){
            try{
                // Daemon timer whose first run is 100 ms after scheduling and then repeats every
                // period; postInvalidate is used because run executes on the timer thread.
                timer = new Timer(true);
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        issueListView.postInvalidate();
                        downloader.load();
                    }
                }, 100L, period);
            }catch(Resources.NotFoundException e){
                Log.e(LOG_TAG, "Resource was not found, it is absent or have duplicate value");
                issueListView.postInvalidate();
                downloader.load();
            }
        }
        else{
            downloader.load();
        }
        Config.getInstance().resetShowHelpTable();
    }

	/**
	 * Returns true when a new filter was applied or queued, so the editor or key listener consumes
	 * the event. Placeholder text counts as no filter. If the filter differs from the current one
	 * (or none was applied yet) and the device is online with some issues not yet cached, it shows
	 * the search wait dialog and defers the rebuild to OnFullIssueListLoadListener. Otherwise it
	 * filters and rebuilds at once. For example, typing "tax" with 10 of 40 issues cached while
	 * online shows the dialog and waits.
	 */
	private boolean requestUpdateIssueListView(){

		String text = searchTitlesText.getText().toString();
		boolean changeAdapter = false;

		IssueListPartialDownloader ipl = GalteRoApplication.getInstance().getIssueListPartialDownloader();
		IssueListPartialDownloader.Magazine archive = ipl.getMagazine();
		
		if(text != null && text.equalsIgnoreCase(emptyFieldString)){
			text = null;
		}

		if(	(currentSearchTitlesString != null && !currentSearchTitlesString.equals(text)) || 
			(currentSearchTitlesString == null)){
			changeAdapter = true;
		}

		if(changeAdapter == true){
			// Clears the magazine's filter first, so the deferred path loads the full list
			// unfiltered until the callback sets the new string.
			archive.setSearchString(null);
			if(mCMon.isConnected() && archive.getNumCachedIssues() != archive.getIssueCount()){
				showDialog(DIALOG_PREPARESEARCH);
				
				ipl.setFullIssueListLoadCallback(new OnFullIssueListLoadListener(text));
			}
			else{
				archive.setSearchString(text);
				doChangeAdapter(text);
				changeAdapter =  true;
			}
		}
		
		return changeAdapter;
	}
	private void doChangeAdapter(String text){
		// Builds a fresh adapter, clears the old pages and the view pager's item list, and returns
		// to the first page, so no stale covers from the previous filter remain.
		adapter = new IssueGalleryPagerAdapter(this, text, issueListView);
        adapter.setConnectivity(mCMon.isConnected());
        issueListView.removeAllViews();
        issueListView.resetItemList();
        issueListView.setAdapter(adapter);
        issueListView.setCurrentItem(0);
        // Recorded only here, after the rebuild, so a search still waiting for the full list does
        // not yet count as applied.
        currentSearchTitlesString = text;		
	}
	
	/**
	 * One-shot callback for a pending search: it unregisters itself, closes the wait dialog, and
	 * then applies its captured filter to the now complete issue list.
	 */
	private class OnFullIssueListLoadListener implements IssueListPartialDownloader.IOnFullIssueLoadListener{
		private String mText;
		public OnFullIssueListLoadListener(String text){
			mText = text;
		}
		
		@Override
		public void onFullIssueLoadCompleted() {
			IssueListPartialDownloader ipl = GalteRoApplication.getInstance().getIssueListPartialDownloader();
			IssueListPartialDownloader.Magazine archive = ipl.getMagazine();
			GalteRoApplication.getInstance().getIssueListPartialDownloader().setFullIssueListLoadCallback(null);
			removeDialog(DIALOG_PREPARESEARCH);
			archive.setSearchString(mText);
			doChangeAdapter(mText);
		}
	}
		
	
	@Override
	protected void onStop(){
		// Hidden while the activity is stopped; onStart shows it again only after the magazine has
		// loaded.
		searchTitlesText.setVisibility(View.INVISIBLE);
		super.onStop();
	}
	
    @Override
    protected void onStart(){

        super.onStart();
        
        searchTitlesText.setText(R.string.search_titles);
        searchTitlesText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
            @Override
			public void onFocusChange(View view, boolean hasFocus) {
				// On focus gain, the placeholder is cleared so the user types into an empty field;
				// on focus loss, a blank or whitespace-only field gets the placeholder back.
				String text = ((EditText)view).getText().toString();
				if(hasFocus && text.equals(emptyFieldString)){
					text = "";
					searchTitlesText.setText("");
				}
				else if(!hasFocus){
					if(text.trim().length() == 0){
						searchTitlesText.setText(emptyFieldString);
					}
				}
			}
        	
		});

        searchTitlesText.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		        // Masks out IME flag bits so that Done, Next or an unspecified action all trigger
		        // the search, whatever the keyboard adds to the action id.
		        switch (actionId & EditorInfo.IME_MASK_ACTION) {
		            case EditorInfo.IME_ACTION_UNSPECIFIED:
		            case EditorInfo.IME_ACTION_NEXT:
		            case EditorInfo.IME_ACTION_DONE:
		        		return requestUpdateIssueListView();
		            default:
		            	break;
		        }
				return false;
			}
		});

        
        searchTitlesText.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacts only on key release, so a single Enter press runs the search once, not on
				// both press and release.
				if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
					return requestUpdateIssueListView();
				}
				return false;
			}
		});
        
		// When the activity restarts after the list has loaded, it rebuilds the adapter with the
		// field's current filter and restores the field visibility.
		if(searchTitlesText != null && mArchive != null) {
			
			String text = searchTitlesText.getText().toString();
			if(text != null && text.equalsIgnoreCase(emptyFieldString)){
				text = null;
			}
			adapter = new IssueGalleryPagerAdapter(this, text, issueListView);			
            adapter.setConnectivity(mCMon.isConnected());
			
			issueListView.setAdapter(adapter);
			searchTitlesText.setVisibility(View.VISIBLE);
			
			if(showSearchTextFielad == true) {
				searchTitlesText.setVisibility(View.VISIBLE);
			}
			else {
				searchTitlesText.setVisibility(View.GONE);
			}
			issueListView.requestFocus();
		}
		GalteRoApplication.getInstance().resetPublicationAuthCookies();

	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
		if(hasFocus){
			// Button state is reset each time the window regains focus, for example after
			// returning from another activity or a dialog.
			pageNavigator.reInitButton();
		}
		super.onWindowFocusChanged(hasFocus);
    }
    
	@Override
	public void onDestroy() {
		
		// Saves the orientation for the next instance of the screen, which reads it back through
		// OrientationMonitor.
		OrientationMonitor.getInstance().setLastOrientation(orientation);
		
		if (asyncActivityResultThread != null){
			try{ 
				// Stops a result thread that may still be blocked on coverListLatch; its
				// InterruptedException path returns without touching the adapter.
				asyncActivityResultThread.interrupt();
			}
			catch(Throwable t){}
		}

		if (downloader != null){
			downloader.removeListener(this);
		}
		downloader = null;
		GalteRoApplication.getInstance().getBackgroundExecutor().unregisterBackgroundTaskConsumer(this);

		removeDialog(DIALOG_WAIT);
		removeDialog(DIALOG_PREPARESEARCH);
		progressDialog = null;
		mSearchWaitDialog = null;
		
		if(mCMon!=null) {
			mCMon.removeListener(this);
			mCMon.shutdown();
			mCMon = null;
		}
		if(timer != null)
			timer.cancel();

		if(mFullIssueLoadProcessor != null){
			mFullIssueLoadProcessor.removeFullDownloadListener(this);
			mFullIssueLoadProcessor.stopFullDownloader();
		}
		
		GalteRoApplication appInst = GalteRoApplication.getInstance(); 
		// Only a back-key exit resets news and shuts down downloaders and the database; other
		// destruction keeps them and only releases bitmaps and paint parameters.
		if(isBackKeyExit == true){
			News.resetNews();
			appInst.shutdownDownloaders();
			appInst.shutdownDatabase();
		}
		appInst.clearBitmapCache();
		GalteRoApplication.getInstance().getIssuePaintParams().reset();

		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		// Recorded before the default back handling finishes the activity, so onDestroy sees it;
		// background audio is released here as well.
		isBackKeyExit = true;
		
		BackgroundAudio audio = GalteRoApplication.getInstance().getBackgroundAudio();
		if(audio != null)
			audio.release();
		BackgroundAudioStarter.release();
		super.onBackPressed();
	
	}
	private void setLayout(){
		DisplayHelper.getInstance().init(this);
		// Pager navigator height may still be 0 this early in onCreate; onLoadIssueListCompleted
		// repeats the setup when the stored height is 0.
		DisplayHelper.getInstance().setPageNavigatorHeight(pageNavigator.getHeight());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs on a separate thread because a result can arrive before the gallery exists, and
		// waiting for the latch must not block the UI thread.
		asyncActivityResultThread = new OnActivityResultProcessor(requestCode, resultCode, data);
		asyncActivityResultThread.start();
	}
	
	/**
	 * Waits for the gallery, then refreshes the adapter on the UI thread. The Handler is created
	 * in the constructor, which runs on the UI thread in onActivityResult, so posted work runs
	 * there. Results from the browser request code do not re-trigger news.
	 */
	private class OnActivityResultProcessor extends Thread{
		private int requestCode;
		private Handler postHandler;
		
		public OnActivityResultProcessor(int requestCode, int resultCode, Intent data){
			this.requestCode = requestCode;
			postHandler = new Handler();
		}

		@Override
		public void run() {
			// wait until the cover list has been built
			try {
				coverListLatch.await();
			} catch (InterruptedException e) {
				return;
			}
			
			postHandler.post(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged(); 
					asyncActivityResultThread = null;
				}
			});
			if (requestCode != WebAction.BROWSER_REQUESTCODE){
				// Called from this worker thread; setupNews only sends a message to
				// newsOpenHandler, so the web action itself runs on the UI thread.
				setupNews();
			}
		}
		
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		Resources res = getResources();
		switch(id) {
		case DIALOG_WAIT:
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(res.getText(R.string.msg_wait));
            // Not cancelable, so the user cannot dismiss the cover-loading progress before the
            // gallery is built.
            progressDialog.setCancelable(false);
            dialog = progressDialog;
            progressDialogShown = true;
			break;
		case DIALOG_PREPARESEARCH:
			mSearchWaitDialog = new ProgressDialog(this);
			mSearchWaitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mSearchWaitDialog.setMessage(res.getText(R.string.msg_search_wait));
			mSearchWaitDialog.setCancelable(true);
			
			// Cancelling the search wait unregisters the pending full-list callback, so a later
			// full-list load does not apply an abandoned search.
			mSearchWaitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					GalteRoApplication.getInstance().getIssueListPartialDownloader().setFullIssueListLoadCallback(null);
				}
			});

			dialog = mSearchWaitDialog;
			break;
		case DIALOG_VARIABLEDATA_ID:
			// Returns whatever mPrint2DigDialog holds; this id has no builder of its own.
			dialog = mPrint2DigDialog;
			break;
			
		case DIALOG_ARCHIVELOADERROR:
		{
			
			AlertDialog.Builder archiveErrBuilder = new AlertDialog.Builder(this);
			archiveErrBuilder.setCancelable(true);
			// Cancelling the issue-list error closes the screen, as there is no gallery to show
			// without the list.
			archiveErrBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(DIALOG_ARCHIVELOADERROR);
					finish();
				}
			});
	        
			archiveErrBuilder.setMessage(R.string.issueListErrorString);
			archiveErrBuilder.setTitle(R.string.networkError);
			dialog =archiveErrBuilder.create();
			break;
		}
		case DIALOG_COVERLOADERROR:
		{
			
			AlertDialog.Builder coverLoadErrBuilder = new AlertDialog.Builder(this);
			// Issue name and cover URL are read from mDlgBundle and placed in the error message
			// text.
			String issueName = mDlgBundle.getString("issueName");
			String coverUrl = mDlgBundle.getString("coverURL");

			coverLoadErrBuilder.setCancelable(true);
			coverLoadErrBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
	
				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(DIALOG_COVERLOADERROR);
					finish();
				}
			});
	
			coverLoadErrBuilder.setTitle(R.string.networkError);
			coverLoadErrBuilder.setMessage(
				"Cannot load cover for issue '"+issueName+"'. "+
				"Image URL is '"+coverUrl+"'");
			dialog = coverLoadErrBuilder.create();
			break;
		}
		}

		return dialog;
	}
	
	/**
	 * Builds the gallery adapter with the current filter (placeholder means none), then releases
	 * coverListLatch so waiting result threads may proceed.
	 */
	private void createViews(){
		
		String text = searchTitlesText.getText().toString();
		if(text.equalsIgnoreCase(emptyFieldString)){
			text = null;
		}
		
        adapter = new IssueGalleryPagerAdapter(this, text, issueListView);
        adapter.setConnectivity(mCMon.isConnected());
        issueListView.setAdapter(adapter);
        // Right-to-left magazines in landscape start on the last page; with 5 pages the pager
        // opens at item 4.
        if (mArchive.isRightToLeft() && orientation == Configuration.ORIENTATION_LANDSCAPE){
        	issueListView.setCurrentItem(adapter.getCount()-1);
        }
        coverListLatch.countDown();
	}
	
	@Override
	public void onLoadIssueListCompleted(boolean isIssuesListFromServer, final int currentStep) {
		// After the first build, callbacks for a list coming from the cache are ignored; only
		// server updates rebuild the gallery.
		if(isIssuesListFromServer == false && progressDialogShown == false)
			return;
		
		mArchive = GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine();
		if (mArchive == null)
			return;
		else{
			// For example, a magazine with one issue keeps the search field hidden, while one with
			// 2 issues shows it.
			showSearchTextFielad = ( mArchive.getIssueCount() > 1);
		}
		
		if(mNumCoversToPreload > 0){
			if(progressDialogShown == true){
				final int step = currentStep;
				if(firstProgressUpdate == true){
					final int issueCount = mArchive.getIssueCount();
					issueListView.post(new Runnable() {
						@Override
						public void run() {
							firstProgressUpdate = false;

							// Opens the wait dialog unless the first step already reports the last
							// issue, with step 0 always opening it. For example, with 1 issue the
							// step is 0 and the dialog opens; with 12 issues and first step 11 it
							// does not.
							if(step != mArchive.getIssueCount() - 1 || step == 0){ 
								showDialog(DIALOG_WAIT);
								// The bar's maximum is the full issue count, although the build
								// happens after min(issueCount, preload) covers.
								progressDialog.setMax(issueCount);
							}
						}
					});
				}
				
				// For example, with 12 issues and 4 covers to preload, steps 0, 1, 2 and 4 update
				// the bar and step 3 does not. The dialog is created here if showDialog has not
				// run yet.
				if(step != Math.min(mArchive.getIssueCount(), mNumCoversToPreload) - 1) {
	                issueListView.post(new Runnable() {
	                    @Override
	                    public void run() {
	                        if(progressDialog == null){
	                            progressDialog = new ProgressDialog(MagazineActivity.this);
	                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	                            progressDialog.setMessage(getResources().getText(R.string.msg_wait));
	                            progressDialog.setCancelable(false);
	                            progressDialogShown = true;                     
	                        }

						progressDialog.setProgress(step);}
					});
				}
			}
			Log.d(LOG_TAG, "Covers load step: "+currentStep);
		}

		// Builds the gallery only when the step equals min(issueCount, preload), i.e. step 4 in
		// the example above; with preload 0 it builds on every accepted callback.
		if(currentStep != Math.min(mArchive.getIssueCount(), mNumCoversToPreload) 
			&&  mNumCoversToPreload != 0)
			return;

		Log.d(LOG_TAG, "Covers load completed: "+currentStep);
		
		IssueCache mainActivityIssueCache = GalteRoApplication.getInstance().getMainActivityIssueCache();
		// Marks every issue as not downloaded, and then QueuedIssueInfo sets the flags for those
		// already queued or downloaded, so the cache matches the new list.
		mainActivityIssueCache.clear();
		for(int i = 0; i < mArchive.getIssueCount(); i++){
			IssueListPartialDownloader.Magazine.Issue item = mArchive.getIssue(i);
			if(item != null)
				mainActivityIssueCache.setDownloaded(item.getIssueId(), false);
		}

		QueuedIssueInfo.setDownloadedFlagsInMainActivityIssueCache();
		
		createViews();
		
        bgImage.setImageBitmap(null);
        // Releases the splash background bitmap once the gallery covers it; the gc call asks for
        // its memory to be reclaimed.
        bgImage.setVisibility(View.GONE);
        System.gc();
        setupNews();
		
		searchTitlesText.setVisibility(View.VISIBLE);
		if(showSearchTextFielad == true){
			searchTitlesText.setVisibility(View.VISIBLE);
		}
		else{
			searchTitlesText.setVisibility(View.GONE);
		}
		issueListView.requestFocus();

		if(DisplayHelper.getInstance().getPageNavigatorHeight() == 0){
			DisplayHelper.getInstance().init(this);
			DisplayHelper.getInstance().setPageNavigatorHeight(pageNavigator.getHeight());
		}

		// Registers for full-issue download events and restarts the processor only on the first
		// build; later server refreshes skip this because the flag is now false.
		if(progressDialogShown == true){
			progressDialogShown = false;
			mFullIssueLoadProcessor.addFullDownloadListener(this);
			mFullIssueLoadProcessor.restart();
		}
		Log.d(LOG_TAG, "Covers list forming completed");
		
        // Posted so it runs after the earlier posted runnable that may show the dialog;
        // dismissDialog throws if the dialog was never shown, which is swallowed.
        issueListView.post(new Runnable() {
            @Override
            public void run() {
                try{
                    dismissDialog(DIALOG_WAIT);
                }
                catch(Throwable t){
                    // the dialog may not have been shown
                }
            }
        });
    }
	
	/**
	 * Large cover results are not used here; the PDF and failure callbacks only log them.
	 */
	public void onLoadLargeCoverJPEGCompleted(String jpegFilePath,
			int pdfWidth, int pdfHeight, int issueId) {
	}
	
	public void onLoadLargeCoverJPEGFailed(int issueId) {
		Log.v(LOG_TAG, "Issue id "+issueId+": large cover JPEG failed");
	}
	
	public void onLoadLargeCoverPDFCompleted(int pdfWidth, int pdfHeight,
			String pdfFilePath, int issueId) {
		Log.v(LOG_TAG, "Issue id "+issueId+": large cover PDF loaded "+
				"("+pdfWidth+"x"+pdfHeight+")");
	}
	
	public void onLoadLargeCoverPDFFailed(int issueId) {
		Log.v(LOG_TAG, "Issue id "+issueId+": large cover PDF failed");
	}
	
	// finds the cover view currently showing the issue with the given id, or null
	private IssueView checkIsView(int id){
	
		IssueView ret = null;
		
		int childCount = issueListView.getChildCount();
		for(int i = 0; i < childCount; i++) {
		
			View v = issueListView.getChildAt(i);
			IssuePagerElementStructure coverElement = (IssuePagerElementStructure)v.getTag();
			
			if(	coverElement == null ) continue;
			
			for(int j = 0; j < coverElement.getCoverNum(); j++){
			
				IssueView iv = coverElement.getCoverViewAt(j);
				if(iv == null)
					continue;
				
				Magazine.Issue item = (Magazine.Issue)iv.getTag();
				if(item == null) 
					continue;
				if(item.getIssueId() == id){
					ret = iv;
					break;
				}
			}
			if(ret != null){
				break;
			}
		}
		return ret;
	
	}
	@Override
	public void onIssueLoadingStart(int issueId, int pageCount) {

		final IssueView iv = checkIsView(issueId);
		if(iv != null){
			final Magazine.Issue item = (Magazine.Issue)iv.getTag();
			
			// The cache is marked as soon as loading starts, so the cover counts as downloaded
			// before every page arrives; the indicator starts at page 0 of pageCount.
			GalteRoApplication.getInstance().getMainActivityIssueCache().setDownloaded(item.getIssueId(), true);

			iv.setIndicatorView(0, pageCount);
		}
		
	}
	   
	@Override
	public void onIssuePageLoad(int issueId, int pageIndex) {
		
		final IssueView iv = checkIsView(issueId);
		if(iv != null){
			// Updates the progress indicator only for visible covers; off-screen issues show their
			// state when their page is rebuilt from the cache.
			iv.updateIndicator(pageIndex, orientation);
		}
	
	
	}

	@Override
	public void onIssueLoadingComplete(int issueId) {

		final IssueView iv = checkIsView(issueId);
		if(iv != null){
			final Magazine.Issue item = (Magazine.Issue)iv.getTag();
			GalteRoApplication.getInstance().getMainActivityIssueCache().setDownloaded(item.getIssueId(), true);
			// Replaces the progress indicator with the cover's text view once all pages have
			// arrived.
			iv.setTextView(orientation);
		}
	}
	
	@Override
	public void onConnectivityChanged(boolean isConnected) {
		if(adapter != null) {
			// Pages are rebuilt so covers reflect the new online or offline state.
			adapter.setConnectivity(isConnected);
			adapter.notifyDataSetChanged();
		}
		
		if(isConnected == false){
			// Going offline abandons a pending search: its dialog closes and the full-list
			// callback is dropped, so the search is never applied.
			IssueListPartialDownloader ipl = GalteRoApplication.getInstance().getIssueListPartialDownloader();
			removeDialog(DIALOG_PREPARESEARCH);
			ipl.setFullIssueListLoadCallback(null);
		}
		issueListView.invalidate();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		boolean ret = super.onCreateOptionsMenu(menu);
		
		// Item id 0 is what onOptionsItemSelected uses to open the downloaded-issue manager.
		menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.managedownloadedissues));		
		
		return ret;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		boolean ret;
		ret = super.onPrepareOptionsMenu(menu);
		// The menu's first item is shown and enabled only when there are fully downloaded issues.
		MenuItem editItem = menu.getItem(0);
		if(mFullIssueLoadProcessor.hasFullIssues() == false){
			editItem.setVisible(false);
			editItem.setEnabled(false);
		}
		else{
			editItem.setVisible(true);
			editItem.setEnabled(true);
		}
		
        wishlistItem = menu.findItem(R.id.global_wishlist);
		// A presence count of 0 hides the wishlist item; it is null when the menu has no such
		// item.
		if (checkWishlistPresence()==0){
			if (wishlistItem != null){
				wishlistItem.setVisible(false);
			}
		} else {
			if (wishlistItem != null){
				wishlistItem.setVisible(true);
			}
		}
		
		return ret;
	}
	
	@Override
	public void setWishListVisibility(boolean isVisible){
		// The flag is stored even before the menu exists; the item is updated and the menu
		// invalidated only once wishlistItem is known.
		wishlistVisible = isVisible;
        if (wishlistItem != null){
        	wishlistItem.setVisible(isVisible);
        	callInvalidateOptionsMenu();
        }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		ret = super.onOptionsItemSelected(item);
		
		Intent intent = null;
		switch (item.getItemId()) {
		case 0:
			intent = new Intent(this,RemoveIssuesActivity.class);
			// Request code 2; the result returns through onActivityResult, which refreshes the
			// gallery after the latch opens.
			startActivityForResult(intent,2);
			break;
		}
		
		return ret;
	}
	

	@Override
	protected void onResume(){
		int currentPosition = GalteRoApplication.getInstance().getIssueGalleryPosition();
		// Position 0 needs no restore; if setting the stored position throws, for example because
		// the adapter is not ready yet, the pager falls back to item 0.
		if(currentPosition != 0) {
		    try{
    		    issueListView.setCurrentItem(currentPosition);
		    }
            catch(Exception e){
                issueListView.setCurrentItem(0);
            }
		}
		
		pageNavigator.invalidateChildren();
		// The navigator is enabled only when its state holds an issue id.
		pageNavigator.setEnabled(pageNavigator.getState().get("issueId") != null);
		issueListView.invalidate();
		super.onResume();

	}	

	
	private void setupNews() {
		
		News nn = News.getInstance();
		String newsUrl = nn.getMagazineNewsUrl();
		
		// Sends a message instead of calling the web action directly, because setupNews is also
		// called from OnActivityResultProcessor's worker thread.
		if (newsUrl!= null && !newsUrl.equals("")) {
			 newsOpenHandler.sendEmptyMessage(MSG_SHOWNEWS_IN_MEDIADECK);
		}
	}
	
   /**
    * Created during field initialisation on the UI thread, so its messages run on the main looper;
    * the news URL is read again when the message is handled.
    */
   private Handler newsOpenHandler = new Handler() {
	   
	    @Override
	    public void handleMessage(Message msg) {
	    	
	    	switch (msg.what) {
	    	
	    		case MSG_SHOWNEWS_IN_MEDIADECK: {
		    			
				    	News nn = News.getInstance();
						String newsUrl = nn.getMagazineNewsUrl();
						
						WebAction action = new WebAction(MagazineActivity.this, null);
						action.setUrl(newsUrl);
						action.action();
						// The click is reported to statistics with the same URL that was opened.
						GalteRoApplication.getStatsCollectorInstance().reportNewsClick(newsUrl);
	    				break;
	    			}
	    		default: {
	    			
	    				super.handleMessage(msg);
	    			}
	    	}
	    }
   };

   private void initDeck(){
	   deck = (MediaDeck)findViewById(R.id.maindeck);
	   RelativeLayout.LayoutParams lp;
	   // Default deck size is half the screen: in landscape, a right-aligned column (1280 px width
	   // gives 640), in portrait a bottom band of half the height.
	   if(orientation == Configuration.ORIENTATION_LANDSCAPE){
		   lp = new RelativeLayout.LayoutParams(DisplayHelper.getInstance().getDisplayWidth()/2, RelativeLayout.LayoutParams.FILL_PARENT);
		   lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	   }
	   else{
		   lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, DisplayHelper.getInstance().getDisplayHeight()/2);
		   lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	   }
	   deck.setLayoutParams(lp);
	   // Links the deck to the main frame view, which is passed to it as its neighbouring view.
	   deck.setBrotherView(findViewById(R.id.main_frame));
   }

   @Override
	public MediaDeck getDeck() {
		return deck;
	}

	@Override
	public void showMediaDeck() {
		deck.setVisibility(View.VISIBLE);
	}

	@Override
	public void showMediaDeck(float normalizedDeckSize) {
		RelativeLayout.LayoutParams lp;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			lp = new RelativeLayout.LayoutParams((int)(DisplayHelper.getInstance().getDisplayWidth()*normalizedDeckSize), RelativeLayout.LayoutParams.FILL_PARENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		else{
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)(DisplayHelper.getInstance().getDisplayHeight()*normalizedDeckSize));
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		deck.setLayoutParams(lp);
		deck.setVisibility(View.VISIBLE);
	}

	@Override
	public void onArchiveLoadingError() {
		// Shows the network error dialog, whose cancel action closes the screen.
		showDialog(DIALOG_ARCHIVELOADERROR);
	}
}
