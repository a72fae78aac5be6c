package com.galtero;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Toast;

import com.galtero.downloader.AuthorizationDB2;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.FullIssueDownloadProcessor.FullIssueLoadingInfo;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.downloader.QueuedIssueInfo;
import com.galtero.helper.BitmapHelper;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.Issue;
import com.galtero.origin.Issue.Page;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.IssueDownload.IOnLoadIssueDataFromDBListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.ParallelDownloader.DownloadStreamInfo;
import com.galtero.ui.OptionMenuAction;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.adapter.ThumbColumnAdapter;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;

/**
 * ThumbPageActivity is the menu activity showing the grid of thumbs.
 *
 */
public class ThumbPageActivity extends ManagedActivity
    implements IOnDownloadCompleteListener {
    /**
     * key the Issue Id (int). Set in the intent extras of the activity that launches
     * ThumbPageActivity.
     */
    public static final String ISSUEID_KEY = "issueId";
    /**
     * The Page id key. Use to pass the pageId as an int in the intent extra.
     */
    public static final String PAGEID_KEY = "pageId";
    /**
     * The local log tag for ThumbPageActivity.
     */
    private final String LOG_TAG = getClass().getName();
    /**
     * The thumbnail grid view.
     */
    private AdapterView<ThumbColumnAdapter> thumbsView;
    /**
     * The page navigator view for thumb menu.
     */
    private PageNavigator pageNavigator;
    /**
     * The adaptor for the thumb grid.
     */
    private ThumbColumnAdapter adapter;
    /**
     * The downloader for the thumb images.
     */
    private ParallelDownloader mThumbImagesLoader;
    /**
     * The asynchronous loader for the Issue data from the db.
     */
    private Thread issueDBLoader;

    /**
     * The Issue data with all the pages listed.
     * Set with the asynchronous loader.
     */
    private Issue issue;
    /**
     * The integer ID of the issue.
     * From the intent extras, referred by ISSUEID_KEY.
     */
    private int issueId;
    /**
     * The integer ID of the page.
     * From the intent extras, referred by PAGEID_KEY.
     */
    private int pageId;
    
    /**
     * The count of thumbs, including the left and right addon pages.
     */
    private int pageCount;	
    
    /**
     * The download group of the first thumbnail, used to get the thumb dimensions.
     * Must be done first, then startAllThumbLoading() will initiate the download
     * of the rest of the thumbs.
     */
    private int testThumbGroupId=-1;
    /**
     * The download group for the rest of the thumbs.
     * Created inside startAllThumbLoading().
     */
    private int thumbGroupId=-1;
    
    /**
     * Handler passed to the asynchronous issue loader.
     */
    private Handler hLocal = new Handler();

    /**
     * Set in onDestroy so that a late issue load callback is ignored.
     */
    private boolean mDestroyed;
    
    
    private AuthorizationDB2.AuthorizationSettingsForPreview mAuthPrefs;
	private int motionCounter;

	private Drawable mAndroidDefaultOptionsMenuMoreIcon;
	
	
    /**
     * Callback method for Activity.  Called on creation.
     *
     * The Global application is used here to get at the
     * background task manager, with which this class registers itself.  Then it asks
     * IssueDownload to load the database info in a separate thread.  It passes in a
     * handler for ThumbPageActivity to work the rest of the magic.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thumbs);

        // Kept so onCreateOptionsMenu can put the platform "more" icon on the overflow item.
        mAndroidDefaultOptionsMenuMoreIcon = getResources().getDrawable(android.R.drawable.ic_menu_more);
        

        // setup autohide
		int orientation;
		DisplayHelper dh = DisplayHelper.getInstance();

		// Orientation comes from the display size, not the Configuration, so a square display
		// counts as landscape.
		if ( dh.getDisplayHeight() > dh.getDisplayWidth() ) {
			orientation = Configuration.ORIENTATION_PORTRAIT;
		} else {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		}		
        boolean isAnimated = true; 
		// An autohide value over 100 for the current orientation makes the navigator animated.
		// Otherwise it stays static.
		if ( orientation == Configuration.ORIENTATION_PORTRAIT && getResources().getInteger(R.integer.portrait_menu_autohide) > 100 ) {
			isAnimated = true;
		} else if ( orientation == Configuration.ORIENTATION_LANDSCAPE && getResources().getInteger(R.integer.landscape_menu_autohide) > 100 ) {
			isAnimated = true;
		} else {			
			isAnimated = false;
		}
		

	                
        // Register activity with background task consumer
        GalteRoApplication.getInstance().getBackgroundExecutor().registerBackgroundTaskConsumer(this);
        
        
        thumbsView = (AdapterView<ThumbColumnAdapter>) this.findViewById(R.id.page_thumbs);
        thumbsView.setOnItemClickListener(new OnItemClickListener(){

            /**
             * This gets clicked and then starts up PageActivity with the page
             * number.
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long rowId) {
            	AdapterView<ThumbColumnAdapter> adapterView = (AdapterView<ThumbColumnAdapter>) parent;
                ThumbColumnAdapter adapter = adapterView.getAdapter();
                Page clickedPage = adapter.getClickedItemPage();
                
                
                String cookieString = GalteRoApplication.getInstance().getCookieString();
                // && binds tighter than ||, so the page can open when a non-empty cookie is
                // present, or when there are no preview settings and so no preview limit applies.
                boolean canOpen = cookieString != null && !cookieString.equals("") || mAuthPrefs == null;
                boolean inPreviewRange = false;
                
                int clickedPageNum = -1;
                if ( clickedPage != null ) {
                	clickedPageNum = issue.getIndexByPageId( clickedPage.getId() );
                	// Preview first page is one-based while clickedPageNum is a zero-based index.
                	// For example, first page 3 with 4 pages gives indices 2 to 5.
                	inPreviewRange = mAuthPrefs != null && 
                					 clickedPageNum >= mAuthPrefs.getPreviewFirstPage() - 1 && 
                					 clickedPageNum < mAuthPrefs.getPreviewFirstPage() - 1 + mAuthPrefs.getPreviewNumPages();
                } else {
                	// With no clicked page, inPreviewRange also stays false, so the toast is
                	// shown.
                	canOpen = false;
                }

            	
            	if ( canOpen || inPreviewRange ) {
            		startPageActivity(issueId, clickedPageNum, true );
            	} else {
            		Toast.makeText(GalteRoApplication.getContext(), "Page is unreachable", Toast.LENGTH_SHORT).show();
            	}
            	
            }
        });
        
        
        // get the issue/page data out of the intent.
        Bundle incomming = getIntent().getExtras();
        issueId = incomming.getInt(ISSUEID_KEY);  
        pageId = incomming.getInt(PAGEID_KEY);
        
        
		FullIssueDownloadProcessor fullIssueLoader = FullIssueDownloadProcessor.getInstance();
		QueuedIssueInfo issueQInfo =
				new QueuedIssueInfo( issueId );
		FullIssueLoadingInfo loadInfo = fullIssueLoader.getFullIssueLoadInfo( issueId );

		
		// A full download already loading or queued means no preview restriction, so mAuthPrefs
		// stays null and every page opens.
		if ( (loadInfo != null && loadInfo.isLoad) || issueQInfo.isInitialized() ) {
			// Full version of issue is already downloading
			mAuthPrefs = null;
		} else {
			// see if we're able to get preview preferences
			mAuthPrefs = AuthorizationDB2.getAuthSettingsForPreview(issueId);
		}

		
		
        pageNavigator = (PageNavigator) findViewById(R.id.thumbs_buttons);			
    	
		pageNavigator.setAnimated( orientation, isAnimated );
		
        // Reset the thumb group id to a sane state.
        thumbGroupId = -1;

        issueDBLoader = IssueDownload.loadIssueFromDBAsync(issueId, hLocal, new IOnLoadIssueDataFromDBListener(){
            /**
             * Called after asynchronously loading the issue data.  This is the 
             * only place where we are guaranteed that the issue is loaded.  The onCreate()
             * method happens so early that the Issue may not be loaded yet.
             */
            @Override
            public void onLoadIssueDataFromDB(Issue issue) {
                // The load finishes on another thread and posts through hLocal, so it can arrive
                // after onDestroy. Building the adapter then would touch a finished activity.
                if ( mDestroyed ) {
                    return;
                }
                ThumbPageActivity.this.issue = issue;
                onIssueCompleted(ThumbPageActivity.this.issue); // all cares from here UI-wise for now...
            }}
        );
    }
    



    private void startPageActivity(int issueId, int pageNum, boolean isPageJumpReportSent ) 
    {
		Intent i = new Intent(this, PageActivity.class);
		i.putExtra(ISSUEID_KEY, issueId );
		i.putExtra("pageNum", pageNum );
		i.putExtra("isPageJumpReportSent", isPageJumpReportSent );
		i.putExtra("PageJumpSource", "menu" );
		
        startActivity(i);
        // The thumb menu is finished so it is not left under PageActivity on the back stack.
        this.finish();
    }    
    
    
    /**
     * onDestroy unregisters itself with the background task consumer.
     * Note that call to super must be last in an onDestroy method
     */
    @Override
	public void onDestroy() {
        mDestroyed = true;
        GalteRoApplication.getInstance().getBackgroundExecutor().unregisterBackgroundTaskConsumer(this);
        
        if ( adapter != null ) {
        	adapter.shutdown();
        }

        // Group ids stay -1 until a download is queued. A positive id means onIssueCompleted
        // already assigned mThumbImagesLoader.
        if ( testThumbGroupId > 0 ) {
            mThumbImagesLoader.removeGroup(testThumbGroupId);
            testThumbGroupId=-1;
        }
        if ( thumbGroupId > 0 ) {
            mThumbImagesLoader.removeGroup(thumbGroupId);
            thumbGroupId=-1;
        }
        
        if ( mThumbImagesLoader != null ) {
        	mThumbImagesLoader.removeListener(this);        	
        }

        // The base class is torn down only after the groups and listener above are released.
        super.onDestroy(); // must be the last line in this method
    }
    
    /**
     * Called when the issue data has been loaded.
     * It is the "onCreate()" call for a valid issue.
     * 
     * @param issue The loaded issue data.
     */
    public void onIssueCompleted( Issue issue ) {
        
        // For "preview" purposes, need to reduce the size of the issue so that we don't disrupt the normal page navigation logic.
        String cookieString = GalteRoApplication.getInstance().getCookieString();
        if ( mAuthPrefs != null && (cookieString == null || cookieString.equals("")) ) {
        	// Same zero-based shift as in the click check, so only the preview pages are navigable
        	// when no cookie is set.
        	issue.setPageLimits( mAuthPrefs.getPreviewFirstPage() - 1, 
        			             mAuthPrefs.getPreviewNumPages() );
        }
        
        // Count includes the addons. For example, 20 pages plus both addons gives 22.
        pageCount = issue.getPagesSize();
        
        if ( issue.getLeftAddon() != null ) {
        	pageCount++;
        }
        
        if ( issue.getRightAddon() != null ) {
        	pageCount++;
        }
        
        adapter = new ThumbColumnAdapter(this, thumbsView, issue);
        thumbsView.setAdapter(adapter);
        
        
        // start up the thumb image downloading with the first thumb,
        // which gives the thumb dimensions.
        String testThumbUrl = issue.getPageAt(0).getPageThumbUrl();
        GalteRoApplication.getStatsCollectorInstance().reportThumbMenuClick(pageId);
        // This instance is the one removeGroup and removeListener act on in onDestroy.
        mThumbImagesLoader = GalteRoApplication.getParallelDownloaderInstance(); // Get the current one...
        // The downloader is shared. This listener must be removed in onDestroy or callbacks reach
        // a dead activity.
        mThumbImagesLoader.addListener(this); // ..but also register listener here
        // The issue travels as the user object and comes back as dsi.user in
        // onDownloadCompleteListener.
        testThumbGroupId = mThumbImagesLoader.download(testThumbUrl, true, -1, issue);
    }
    
    /**
     * Queue the download of the remaining thumbs to fill out the rest of the grid.
     * Launched after the first thumb is downloaded.
     */
    private void startAllThumbLoading(Issue issue) {
    	
    	Page leftAddon = issue.getLeftAddon();
    	Page rightAddon = issue.getRightAddon();
    	
    	// Go through each page and get the thumb url
    	ArrayList<String> thumbUrls = new ArrayList<String>(pageCount);
        String thumbUrl;
        Page loopPage;
        
        if ( leftAddon != null ) {
        	thumbUrl = leftAddon.getPageThumbUrl();
        	thumbUrls.add(thumbUrl);
        }
        
    	// Starts at 1 because page 0 was the test thumb and is already set in the adapter. URL
    	// order is left addon, pages 1 to n-1, right addon.
    	for (int i =1; i < issue.getPagesSize(); i++) {
    		loopPage = issue.getPageAt(i);
            if (loopPage != null) {
                thumbUrl = loopPage.getPageThumbUrl();
                thumbUrls.add(thumbUrl);
            }    		
    	}
    	
    	
        if ( rightAddon != null ) {
        	thumbUrl = rightAddon.getPageThumbUrl();
        	thumbUrls.add(thumbUrl);            	
        }      

        // The returned id is matched against dsi.groupId for each completed thumb.
        thumbGroupId=mThumbImagesLoader.downloadGroup(thumbUrls, true, -1);
    }

	@Override
	public void onNoSDCardListener() {
    }


    @Override
    public void onErrorDownloadListener(DownloadStreamInfo dsi) {
		// The listener is only added after the adapter exists in onIssueCompleted, so the adapter
		// is set here.
		adapter.notifyDataSetChanged();
    }


	/**
	 * Called when a thumb download finishes.  The first thumb sets the thumb
	 * size and starts the loading of the rest of the thumbs.
	 */
	@Override
	public void onDownloadCompleteListener(DownloadStreamInfo dsi) {
		
		// The test group id is cleared first so a repeated callback cannot start the full load
		// twice, and onDestroy does not remove a finished group.
		if ( dsi.groupId == testThumbGroupId ) {
			testThumbGroupId = -1;

			BitmapFactory.Options opts = new BitmapFactory.Options();
		  
			BitmapHelper.getFileDimensions(dsi.local, opts);
		
			// Every thumb is sized from the first file's bounds, so all thumbs are assumed to
			// share its dimensions.
			adapter.setThumbSize(opts.outWidth, opts.outHeight);
                  
			adapter.setItem(dsi.url, dsi.local);  
			adapter.notifyDataSetChanged();
		
			// dsi.user is the Issue passed to download() in onIssueCompleted.
			this.startAllThumbLoading((Issue)dsi.user);
			
		} else if ( dsi.groupId == thumbGroupId ) {
			
			adapter.setItem(dsi.url, dsi.local);
			
			// only refresh the grid when the downloaded thumb is visible
			int position = adapter.getPositionByUrl(dsi.url);
			
			
					
			// Off-screen thumbs are still stored by setItem. A position outside the visible range
			// skips the refresh.
			if ( thumbsView.getFirstVisiblePosition() <= position && thumbsView.getLastVisiblePosition() >= position ) {
				adapter.notifyDataSetChanged();
			}
		}
		
	}

	@Override
	public void setWishListVisibility(boolean visible) {
		this.wishlistVisible = visible;		
		if ( wishlistItem != null ) {					
			wishlistItem.setVisible( visible );
			callInvalidateOptionsMenu();
		}		
	}

	@Override
	public void onBackPressed() {
		boolean isSingleton = false; 
		String magazineName = null;
	    // processing pages
	    Object oIssueId =   pageNavigator.getState().get("issueId");

	    // An issueId in the navigator state means we came from pages, so back returns there.
	    // Otherwise the default back behaviour runs.
	    if (oIssueId != null) {
			PageNavigator.backToPages(this, pageNavigator.getState(), isSingleton, magazineName);	
	    } else {
	    	super.onBackPressed();
	    }
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.page_menu, menu );
        MenuItem moreItem = menu.findItem(R.id.mi_moreactions);
        moreItem.setIcon( mAndroidDefaultOptionsMenuMoreIcon );

		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean ret = super.onPrepareOptionsMenu(menu);
		
		MenuItem mi;
		
        mi = menu.findItem( R.id.mi_audio );
        mi.setVisible( MediaLinksDownloader.hasAudio(issueId) );

        mi = menu.findItem( R.id.mi_video );
        mi.setVisible( MediaLinksDownloader.hasVideo(issueId) );
		
		wishlistItem = menu.findItem(R.id.global_wishlist);
		// The wishlist item is shown only when a wishlist is present and this issue's flag is set.
		if (checkWishlistPresence() != 0 && GalteRoApplication.getInstance().getIssueWishlistFlags().getFlag(issueId)) {
			wishlistItem.setVisible(true);
		} else {
			wishlistItem.setVisible(false);
		}

        // Hide "Publisher Website" if the URL isn't filled out
    	IssueListPartialDownloader.Magazine.Issue localIssue = GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine().getIssueByID( issueId );
    	String publisherSite = localIssue.getPublicationURL();
    	// The null check comes first so equals() is never called on null.
    	if (( (publisherSite == null) ) || 
    		( (publisherSite.equals("") ) ) 
    		) {
    		menu.findItem( R.id.mi_publisher_website ).setVisible( false );
    	}
    	
    	
		return ret;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return OptionMenuAction.action(this, item);
	}

	@Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {

		// The event goes to the views first and their result is returned unchanged. The counting
		// below only decides whether to show the navigator.
		final boolean res = super.dispatchTouchEvent(motionEvent);

        // Moves are counted from each press, so a release after fewer than 5 moves counts as a tap
        // and brings back the navigator.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
        	motionCounter = 0;
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE && motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
        	motionCounter += 1;
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_UP && motionCounter < 5 ) {
        	pageNavigator.setVisibility(View.VISIBLE);
        }
		return res;
    }	
	

}
