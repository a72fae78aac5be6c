/*
 * Shows one issue's pages in a gallery, driven by a PageListDownloader that calls back into this
 * activity as the issue and its page images become ready. onCreate works out the orientation and
 * layout and reads the issue id and start page from saved state or intent extras. It then starts
 * the loader, or first opens the help screen and starts the loader when that returns.
 * onIssueCompleted builds the adapter, selects the start page and releases pageListLatch, which
 * results from other activities wait on in a background thread. Finished pages go through
 * smartGalleryUpdate, where BitmapAsyncDecoder decodes them off the gallery's listener path and
 * page views are reported to StatsCollector.
 */
package com.galtero;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galtero.db.CurrentPageHelper;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.AdvertisersDownloader;
import com.galtero.downloader.AuthorizationDB2;
import com.galtero.downloader.ContentsDownloader;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.IPageListDownloadListener;
import com.galtero.downloader.InterstitialPageLoader;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.IssueOrientationDB;
import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.downloader.PageListDownloader;
import com.galtero.downloader.QueuedIssueInfo;
import com.galtero.helper.BitmapHelper;
import com.galtero.helper.DisplayHelper;
import com.galtero.helper.GalleryBitmapTable;
import com.galtero.helper.InterstitialTable;
import com.galtero.origin.BackgroundTaskExecutor;
import com.galtero.origin.ConnectivityMon;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.News;
import com.galtero.structure.Page;
import com.galtero.ui.AudioControlsView;
import com.galtero.ui.OnePageGallery;
import com.galtero.ui.OptionMenuAction;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.action.RolloverAction;
import com.galtero.ui.action.WebAction;
import com.galtero.ui.adapter.LandscapePageAdapter;
import com.galtero.ui.adapter.PageAdapter;
import com.galtero.ui.adapter.PortraitPageAdapter;
import android.widget.AdapterView;
import com.galtero.ui.layer.PDFViewLayout;
import com.galtero.ui.mediadeck.GalleryLandscapeDeck;
import com.galtero.ui.mediadeck.LandscapeMediaDeck;
import com.galtero.ui.mediadeck.MediaDeck;
import com.galtero.ui.mediadeck.PortraitMediaDeck;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The class used for view the issue page by page via Gallery.
 * 
 */

public class PageActivity extends ManagedActivity implements IPageListDownloadListener,
	IMediaDeckContainer
{
	private static final boolean       DEBUG               = false;

    /**
     * Keys shared by the launching intent extras, the saved instance state, the page navigator's
     * state and result intents. PAGENUM_KEY holds an issue page index, not a gallery position, and
     * reload and onIssueCompleted treat -1 as the left add-on page.
     */
    public static final String ISSUEID_KEY            = "issueId";
    public static final String PAGEID_KEY             = "pageId";
    public static final String PAGENUM_KEY            = "pageNum";
    /** Set to <code>true</code> if this extra data
     *  present in Bundle passed to {@link #onCreate(Bundle) onCreate} method. 
     */
    public static final String REPORT_PAGE_JUMP_KEY   = "isPageJumpReportSent";
    /** The {@link android.os.Bundle Bundle} extra data which identify page
     *  jump which user performed to get to current page. If 
     *  {@link #REPORT_PAGE_JUMP_KEY} is set to <code>true</code> it contains
     *  sending {@link com.galtero.origin.StatsCollector} source of page jump
     *  for reporting operations. */
    public static final String PAGE_JUMP_SOURCE_KEY   = "PageJumpSource";
        
    /**
     * Booleans put into the navigator state by onIssueCompleted; each is true only when the
     * matching list for this issue loads as non-null and non-empty.
     */
    public static final String IS_ADVERTISERS_PRESENT = "isAdvertisersPresent";
    public static final String IS_CONTENTS_PRESENT    = "isContentsPresent";
    /**
     * Request codes for startActivityForResult. onActivityResult handles REQUESTHELP_CODE itself
     * and hands every other code to an OnActivityResultProcessor, which waits for the page list
     * before acting.
     */
    public static final int REQUESTPAGE_CODE     = 100;
    public static final int REQUESTISSUE_CODE    = 101;
    public static final int RESUESTSEARCH_CODE   = 102;
    public static final int REQUESTHELP_CODE     = 103;
    public static final int REQUESTINTERSTITIAL_CODE = 104;

    protected final static String TAG = "PageActivity";
    
    private OnePageGallery gallery;
    /**
     * Number of gallery items, which is the issue's page count plus the add-on slots the chosen
     * adapter needs; it is also the length of pages.
     */
    private int countPage;
    /**
     * Current gallery position, not an issue index; adapter.getIssueIndex and adapter.getPosition
     * convert between the two, and the conversion differs between the portrait and landscape
     * adapters.
     */
    private int position;
    private boolean isPageJumpReportSent;
    private String pageJumpSource;
    /**
     * Page slots handed to the adapter at construction; onPageLeftCompleted writes the left add-on
     * into slot 0, or into the last slot for right-to-left issues.
     */
    private Page[] pages;
    private Page[] currentPages = new Page[2];
    private int[] currentPageIndexes = new int[2];
    private int issueId;
    /**
     * Issue index to open on. -1 stands for the left add-on; a landscape start read from intent
     * extras is raised from a negative value to 0, while a value from saved state is kept as is.
     */
    private int startPageInIssue;
    /**
     * Issue index remembered before a page-locator jump so backToPage can return to it; -1 means
     * there is nothing to return to.
     */
    private int oldPageIndex;

    private PageNavigator pageNavigator;
    private PageAdapter adapter;

    /**
     * Reported by the downloader in onIssueCompleted; when true the single-page adapter is used
     * even in landscape, and spread-related checks are skipped.
     */
    private boolean isAdjustedForDualView;
    /**
     * Set from the landscape_single_pages resource; a non-zero value also forces the single-page
     * adapter.
     */
    private boolean landscapeSinglePages;

    /**
     * Derived from the display's pixel size in onCreate rather than from the Configuration, so a
     * square display counts as landscape.
     */
    private int orientation;
    private int magazineId;

    private MediaDeck deck;
    
	private ConnectivityMon connectivityMonitor;
	
	private BackgroundTaskExecutor mTaskExecutor;
	
    /**
     * Pending result handler thread; onDestroy interrupts it, and the runnable it posts clears
     * this field when it starts on the UI thread.
     */
    private OnActivityResultProcessor asyncActivityResultThread;
    /**
     * Replaced with a new instance whenever another issue is opened from a result; the old one has
     * its listeners removed and its page loads stopped first.
     */
    private PageListDownloader downloader;
    /**
     * One-shot latch released at the end of onIssueCompleted. It is null while the help screen is
     * open and is recreated when help returns, before the loader starts.
     */
    private CountDownLatch pageListLatch; 
    
    private Drawable mAndroidDefaultOptionsMenuMoreIcon;
    
    /** lastTouchTime used to calculate delays between two page touches.  
     */
    private long            lastTouchTime   = -1;
    /**
     * Opened per issue in onIssueCompleted; it records which page indexes have already shown their
     * interstitial, so each is launched once.
     */
    private InterstitialTable interstitialTable;
    /**
     * Set when the cover interstitial is launched and cleared when any interstitial result comes
     * back; while set, smartGalleryUpdate launches no per-page interstitial.
     */
    private boolean coverInterstitialShown;
    
    /**
     * Ids of the pages visible when the issue opened. pageViewReporting marks the first view of
     * each as a page enter and removes it, and the list is set to null once it is empty.
     */
    ArrayList<Integer> startPageIds;
    
    //---------------------------------------------------------------------------------
    // External program start/audio/video reporting
    private int         mAudioVideoLinkType;
    /**
     * Link data captured by setAudioVideoLinkData and reported in onPause; the page field holds
     * whatever the caller passed as the page number.
     */
    private int         mAudioVideoLinkId;
    private int         mAudioVideoLinkPageId;
    /**
     * Window radius around the current page. reload keeps adapter pages within issueIndex - 4 to
     * issueIndex + 4, and onPageCompleted prefetches offsets 1 to 3 ahead.
     */
    public static final int DEPTH = 4;
    /**
     * Reference to this activity, used inside the click listener to reach resources.
     */
    private PageActivity            mParent = this;
    /**
     * Scratch buffer passed to BitmapHelper.loadFromFile by every BitmapAsyncDecoder this activity
     * posts.
     */
    private byte[]                 mBitmapDecodeTmp = new byte[24576];
    /**
     * Set by setAudioVideoLinkData and consumed by the next onPause, which reports playback and
     * stores the link for onResume.
     */
    private boolean                 mExternalProgramStarted = false;
       
	//---------------------------------------------------------------------------
    // Add page to favorites support
    
    private Dialog addFavoriteDlg;
    private EditText addFavoriteNote;
    /**
     * Index passed to favoriteActionOnPage; the done button uses it as the adapter page key, as
     * the pagenum column and as the downloader's favorite key.
     */
    private int addFavoritePageNumber;
    /**
     * Set by setAddFavoriteParameters; the done button then also reports a note, but only when the
     * note text is not blank, and clears the flag afterwards.
     */
    private boolean mAddFavoriteFlag = false;
    private int mFavoritePageId;
    private int mFavoriteClickX;
    private int mFavoriteClickY;
    
    /**
     * Dialog ids for showDialog and onCreateDialog; each dialog is dismissed with removeDialog, so
     * it is rebuilt with fresh contents the next time it is shown.
     */
    public static final int DIALOG_ADD_FAVORITE        = 1024;
    public static final int DIALOG_PAGE_LOCATOR        = 1025;
    public static final int DIALOG_NOCONNECTION_WARN   = 1026;
    
    protected static final long WAIT_UPDATE_TIME = 500;
    protected static final long WAIT_HIDE_MENUBAR = 2000;
    
    //---------------------------------------------------------------------------
    // Preview authorization settings

    private AuthorizationDB2.AuthorizationSettingsForPreview mAuthPrefs;
    
    /**
     * Setup order matters here. The display metrics are read first because the orientation, the
     * layout and the deck size all depend on them, and the gallery listeners are attached before
     * any adapter exists. The method ends by either starting the page-list loader or launching
     * help, or it finishes the activity when the issue is not in the magazine's issue list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The window gets the hardware acceleration flag on every device except those the
        // application reports as Kindle devices.
        if(  !GalteRoApplication.getInstance()
                                     .isAmazonKindleDevice()
          )
        {
            // enable hardware acceleration
            getWindow().setFlags
                                ( 
                                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                );
        }
        
        // DisplayHelper must be initialised with this activity before its metrics are read.
        // Example: 800x1280 gives portrait, while 1280x800 and 1000x1000 both give landscape.
        DisplayHelper.getInstance().init( this );
        DisplayMetrics dm = DisplayHelper.getInstance().getDisplayMetrics();
        orientation = dm.heightPixels > dm.widthPixels ?
            Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        
        // Use the animated layout when a menu auto-hide delay is configured
        // for the current orientation.
        
        boolean isAnimated = true;
        
        // The animated "pages" layout is used when the menu auto-hide resource for the current
        // orientation is above 100. Otherwise pages1 is used and the navigator is told not to
        // animate; for example, portrait_menu_autohide = 0 in portrait picks pages1.
        if
            (
                   ( orientation == Configuration.ORIENTATION_PORTRAIT )
                && ( getResources().getInteger(R.integer.portrait_menu_autohide) > 100 )
            )
        {
            setContentView(R.layout.pages);
        }
        else if
            (
                   ( orientation == Configuration.ORIENTATION_LANDSCAPE )
                && ( getResources().getInteger(R.integer.landscape_menu_autohide) > 100 )
            )
        {
            setContentView(R.layout.pages);
        }
        else
        {
            setContentView(R.layout.pages1);
            isAnimated = false;
        }

        // RESULT_OK is set up front, so every later exit path, including finish() when the issue
        // is unknown, reports OK to the caller.
        setResult(Activity.RESULT_OK);
                
        mTaskExecutor = GalteRoApplication.getInstance()
                                               .getBackgroundExecutor();
        
        // Registers this activity so it can post BitmapAsyncDecoder tasks; onDestroy unregisters
        // it.
        mTaskExecutor.registerBackgroundTaskConsumer( this );
        
        // Reset a statistics collector current issue Id.
        
        StatsCollector  scr = GalteRoApplication.getStatsCollectorInstance();

        // Clears the collector's current issue and page before this issue is loaded.
        scr.resetIssueId();
        scr.resetCurrentPageId();

        connectivityMonitor = ConnectivityMon.getInstance();
        
        gallery = (OnePageGallery) findViewById(R.id.page_gallery);
        
        // Each selection stores the new gallery position and clears the cached current pages.
        // reload then trims the adapter, updates the navigator state, persists the current page
        // and requests page loads.
        gallery.setOnItemSelectedListener
            (                  
                new AdapterView.OnItemSelectedListener()
                {

                    @Override
                    public void onItemSelected
                                    (
                                        AdapterView<?> parent,
                                        View view,
                                        int pos,
                                        long id
                                    )
                    {
                        // Flags the adapter before the reload triggered by this selection.
                        PageActivity.this.adapter.setOnItemSeleted(true);

                        PageActivity.this.position = pos;

                        PageActivity.this.currentPages[0] =
                        PageActivity.this.currentPages[1] = null;

                        PageActivity.this.currentPageIndexes[0] =
                        PageActivity.this.currentPageIndexes[1] = -1;

                        PageActivity.this.reload(PageActivity.this.position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    
                    }
                }
            );

        // Single taps may reveal the page navigator. Two taps within 250 ms, when
        // double_click_zooming is not 0, report a zoom-in for the tapped page instead.
        gallery.setOnItemClickListener
                                (
                                    new AdapterView.OnItemClickListener()
                                    {
                                        
                                        @Override
                                        public void onItemClick
                                                    (                                                       
                                                        AdapterView<?> parent,
                                                        View view,
                                                        int pos,
                                                        long id
                                                    )
                                        {          
                                                                                        
                                            PDFViewLayout
                                            layout = PageActivity.this.gallery
                                                     .getCurrentChildLayout();
                                            
                                            // The adapter keeps the last click point, and (0,0)
                                            // means no point was recorded, so showBar is false
                                            // only for that exact value.
                                            int x = PageActivity.this.adapter
                                                    .getClickX();
                                            
                                            int y = PageActivity.this.adapter
                                                    .getClickY();

                                            boolean         showBar = (0!=x||0!=y);
                                                                                      
                                            // Nothing happens, not even a touch-time update, when
                                            // the current child has no layout or no links layer.
                                            if(    ( null != layout )
                                                && ( null != layout.getLinksLayer() )
                                              )
                                            {                                               
                                                // The hit test runs before the click point is reset;
                                                // its result decides whether a single tap may show
                                                // the navigator.
                                                boolean         isLinkHit =
                                                                    layout.getLinksLayer()
                                                                          .hit(x,y, false);
                                                
                                                // The stored point is reset to (0,0) so a later
                                                // click without a fresh point does not show the bar.
                                                PageActivity.this.adapter.setLastClickPoint(0,0);             
                                                
                                                // Process two click action.                               
                                                                                    	
                                                boolean         isZoomDisallow =
                                                                    (0 ==
                                                                         PageActivity.this.mParent
                                                                                          .getResources()
                                                                                          .getInteger
                                                                                          (
                                                                                              R.integer.
                                                                                              double_click_zooming
                                                                                          )
                                                                    );
                                                
                                                                                                       
                                                // lastTouchTime starts at -1 and is updated only on
                                                // the single-tap path. Example: taps at 1000 and
                                                // 1200 ms form a double tap, but a third tap at 1300
                                                // ms is measured from 1000, giving 300, so it is a
                                                // single tap.
                                                long            thisTime =
                                                                    System.currentTimeMillis();
                                                
                                                if
                                                    (
                                                           (   (thisTime - PageActivity.this.lastTouchTime)
                                                             < 250
                                                           )
                                                        && ( ! isZoomDisallow )
                                                    )
                                                {
                                                    // Second click of double click occured, 
                                                    // report zoom-in of the clicked page.
                                                    PageActivity.this.position =
                                                        pos;

                                                    int[] pageIds = new int[2];

                                                    PageAdapter adapter =
                                                        (PageAdapter)parent.getAdapter();

                                                    int             pageId1 = -1;
                                                    int             pageId2 = -1;
                                                    
                                                    Issue
                                                    issue =
                                                        PageActivity.this.downloader.getIssue();
                                                    
                                                    // The zoom report is built only when the adapter
                                                    // recorded a click.
                                                    if( adapter.isClickOccured())
                                                    {
                                                        int             issueIndex =
                                                                            adapter.getIssueIndex(PageActivity.this.position);

                                                        // An index of 0 or more maps to a regular page, -1
                                                        // to the left add-on and -2 to the right add-on,
                                                        // when those exist; any other case gives null.
                                                        Issue.Page
                                                        page =
                                                            (   ( issueIndex >= 0 ) ?
                                                                    issue.getPageAt(issueIndex) :
                                                                ( ( issueIndex == -1 ) &&
                                                                    ( issue.getLeftAddon() != null )
                                                                ) ?
                                                                     issue.getLeftAddon() :
                                                                 ( ( issueIndex == -2 ) &&
                                                                     ( issue.getRightAddon() != null )
                                                                 ) ?
                                                                      issue.getRightAddon() :
                                                                      null 
                                                            );
                                                        
                                                        pageId1 = page.getId();
                                                        
                                                        // In landscape spread mode the second page of the
                                                        // spread is looked up as well. Without a left
                                                        // add-on, issueIndex + 1 is taken unless the
                                                        // position is the first or last. With one, it is
                                                        // taken for left-to-right issues unless the position
                                                        // is the last, and a right-to-left issue leaves
                                                        // pageId2 at -1.
                                                        if
                                                            (    ( Configuration.ORIENTATION_LANDSCAPE == orientation )
                                                              && ( !isAdjustedForDualView )
                                                            )
                                                        {
                                                            // In dual view also take the second
                                                            // page of the spread.
                                                             
                                                            if( ! PageActivity.this.downloader.isLeft())
                                                            {
                                                                // Neither the first nor the last
                                                                // gallery position.

                                                                if
                                                                    (   ( PageActivity.this.position != 0 )
                                                                      &&
                                                                        ( PageActivity.this.position != adapter.getCount() - 1 )
                                                                    )
                                                                {
                                                                    page =
                                                                        issue.getPageAt(issueIndex + 1);
                                                                    
                                                                    if( page != null )
                                                                    {
                                                                        pageId2 = page.getId();
                                                                    }
                                                                }
                                                            }                            
                                                            else
                                                            {
                                                                // Left add-on enabled
                                                                if( ! downloader.isRightToLeft())
                                                                {
                                                                    // "Normal" left-to-right book.
                                                                    if( PageActivity.this.position !=
                                                                        (
                                                                            adapter.getCount() - 1)
                                                                        ) // not the last page
                                                                    {

                                                                        pageId2 =
                                                                            issue.getPageAt( issueIndex + 1 ).getId();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        
                                                        pageIds[0] = pageId1;
                                                        pageIds[1] = pageId2;
                                                        
                                                        // Only the first page's id is reported, together
                                                        // with the click coordinates.
                                                        StatsCollector.getInstance()
                                                                      .reportZoomIn
                                                                            ( 
                                                                                pageId1,
                                                                                x,
                                                                                y
                                                                            );
                                                    }
                                                }
                                                else 
                                                {
                                                    // A single tap records its time, so the next tap
                                                    // within 250 ms counts as a double tap. The
                                                    // navigator is shown only if the tap missed every
                                                    // link and a click point was recorded.
                                                    PageActivity.this.lastTouchTime =
                                                        thisTime;
                                                    
                                                    if( ( ! isLinkHit ) && ( showBar) )
                                                    {
                                                        PageActivity.this.pageNavigator.
                                                            setVisibility(View.VISIBLE);
                                                    }
                                                }                                               
                                            }
                                        }
                                    }
                                );
        

        // A non-zero value makes onIssueCompleted use the single-page adapter even in landscape.
        landscapeSinglePages = (getResources().
                                    getInteger(R.integer.landscape_single_pages) != 0);
                
        Bundle extras = getIntent().getExtras();
        
        // An issue id in saved state wins over the launch intent; otherwise the extras must be
        // present, because they are read without a null check.
        if
            (
                    (
                               (  null != savedInstanceState )
                             && ( savedInstanceState.containsKey(ISSUEID_KEY))
                    )
            )
        {
            this.issueId = savedInstanceState.getInt(ISSUEID_KEY);
        }
        else
        {
            this.issueId = extras.getInt(ISSUEID_KEY);
        }

        // Replaced by the id IssueOrientationDB maps it to, and this id is used for every lookup
        // below.
        this.issueId = IssueOrientationDB.getMainIssueId( this.issueId );

        this.isAdjustedForDualView = false;

        FullIssueDownloadProcessor
        fullDownloader =
            FullIssueDownloadProcessor.getInstance();
        
        FullIssueDownloadProcessor.
            FullIssueLoadingInfo
        issueFLInfo = fullDownloader.getFullIssueLoadInfo( this.issueId );
        
        QueuedIssueInfo
        issueQInfo =
            new QueuedIssueInfo( this.issueId );
        
        // Preview authorization settings are loaded only when the issue is neither fully loaded
        // nor queued. Otherwise mAuthPrefs stays null, and onIssueCompleted applies no page
        // limits.
        if(    ( ( null == issueFLInfo ) || ( ! issueFLInfo.isLoad ) )
            && ( ! issueQInfo.isInitialized())
          )
        {
            this.mAuthPrefs =
                AuthorizationDB2.getAuthSettingsForPreview
                                        (
                                            this.issueId
                                        );                
        }
        else
        {
            this.mAuthPrefs = null;
        }
        
        // The issue must be present in the partial issue list; if it is not, the activity finishes
        // without building any views.
        IssueListPartialDownloader
                .Magazine
                .Issue issue = GalteRoApplication
                                    .getInstance()
                                    .getIssueListPartialDownloader()
                                    .getMagazine().getIssueByID(PageActivity.this.issueId);        

        if (issue != null) {
            
            // The magazine id comes from a string resource, and Integer.parseInt throws
            // NumberFormatException if that resource is not a decimal number.
            this.magazineId = Integer.parseInt(getResources().
                getString(R.string.magazine_id));
            
            // Saved state keeps any index, including -1 for the left add-on. A start read from
            // extras is raised to 0 in landscape, so a fresh landscape launch never opens on the
            // add-on alone.
            if(    ( null != savedInstanceState )
                && savedInstanceState.containsKey(PageActivity.PAGENUM_KEY)
              )
            {
                this.startPageInIssue =
                    savedInstanceState.getInt(PageActivity.PAGENUM_KEY);
            }
            else
            {
                this.startPageInIssue = extras.getInt(PageActivity.PAGENUM_KEY);
                
                if( ( this.startPageInIssue < 0 ) &&
                    ( this.orientation == Configuration.ORIENTATION_LANDSCAPE )
                  )
                {
                    this.startPageInIssue = 0;
                }
            }
            
            // The page-jump flag and its source are read only from the launch extras;
            // onIssueCompleted reports the jump once the start page is known.
            this.isPageJumpReportSent = extras.getBoolean
                        ( 
                            PageActivity.REPORT_PAGE_JUMP_KEY,
                            false
                        );
            
            if(this.isPageJumpReportSent)
            {
                this.pageJumpSource = extras.getString
                        (
                            PageActivity.PAGE_JUMP_SOURCE_KEY
                        );
            }

            this.addFavoriteDlg = null;
            pageNavigator =
                (PageNavigator) findViewById(R.id.pages_buttons);

            pageNavigator
                .setAnimated
                    (
                        this.orientation,
                        isAnimated
                    );
            
            // The issue id and start page go into the navigator state before any page loads, so
            // navigator actions see them from the start.
            this.pageNavigator.getState().
                set(  PageActivity.ISSUEID_KEY,
                    this.issueId);

            this.pageNavigator
                .getState()
                .set
                    (
                        PageActivity.PAGENUM_KEY,
                        this.startPageInIssue
                    );
           
            this.deck = (MediaDeck)
                        this.findViewById(R.id.deck);
                                    
            RelativeLayout.LayoutParams
            deckLayoutParams;
            
            // In landscape the deck takes half the display width and full height next to
            // pages_layout, and in portrait full width, half height, aligned to the bottom.
            // Example: a 1280-pixel-wide landscape display gives a 640-pixel deck.
            if ( orientation == Configuration.ORIENTATION_LANDSCAPE )
            {
                // landscape
                deckLayoutParams =
                        new RelativeLayout
                                .LayoutParams
                                    (
                                        DisplayHelper.getInstance().getDisplayWidth()/2,
                                        LayoutParams.FILL_PARENT
                                    );
                
                deck.setBrotherView(this.findViewById(R.id.pages_layout));
                
            }
            else
            {
                // portrait
                deckLayoutParams =
                        new RelativeLayout.LayoutParams
                            (
                                    LayoutParams.FILL_PARENT,
                                    DisplayHelper.getInstance().getDisplayHeight()/2
                            );
                deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            
            deck.setLayoutParams(deckLayoutParams);
            
            // -1 means no page-locator jump has happened yet, so backToPage does nothing.
            this.oldPageIndex = -1;
            
            mAndroidDefaultOptionsMenuMoreIcon =
                getResources()
                    .getDrawable
                        (
                            android.R.drawable.ic_menu_more
                        );
            
            // The latch is created before the help check. The help path sets it to null and
            // onActivityResult recreates it when help returns, so onIssueCompleted always counts
            // down a live latch.
            pageListLatch = new CountDownLatch( 1 );
            
            // Help is launched only when Config.isShowHelp returns false for this issue, the user
            // has not chosen to skip it, and the device is connected.
            if(     ( ! Config.getInstance().isShowHelp(issueId))
                &&  ( ! LocalPreferences.getInstance().getHelpDontNextShow())
                &&  ( ConnectivityMon.getInstance().isConnected())
              )
            {
                Intent intent = new Intent
                                        (
                                            this,
                                            HelpActivity.class
                                        );
                
                intent.putExtra("issue_id", issueId);
                
                startActivityForResult
                        (
                            intent,
                            REQUESTHELP_CODE
                        );
                
                pageListLatch = null;
                
                // The navigator's timers are cancelled and it is hidden while help is open;
                // onActivityResult shows it again before starting the loader.
                pageNavigator.cancelTimers();
                pageNavigator.setVisibility(View.GONE);
            }
            else
            {
                startPageListLoader();
            }
            
        } else {
            finish();
        }
    }
 
    @Override
    public void onBackPressed() {
        // The media deck is closed before the default back handling runs.
        if ( deck != null )
        {
        	this.deck.externalDeckClose();
        }
		super.onBackPressed();
    }
    
    /**
     * Teardown releases shared resources in order: the deck, background task registration,
     * renderer buffers, the pending result thread, the downloader, gallery bindings, cached
     * bitmaps and the issue news in News.
     */
    @Override
    protected void onDestroy() {
		RolloverAction.setRolloverDialogOnScreen(false);
		
		if ( deck != null && deck.isShown() )
        {
			deck.externalDeckClose();
        }
		
    	WebAction.resetOpenInBrowserDialog();
    	
    	GalteRoApplication
        .getInstance()
        .getBackgroundExecutor()
        .unregisterBackgroundTaskConsumer
            (
                this
            );
   	 
    	GalteRoApplication.getInstance().getPDFRenderer().releaseAllBufferBitmaps();
    	
    	if( asyncActivityResultThread != null )
        {
        	try
        	{
        		// The interrupt ends the processor's latch wait, which returns without posting
        		// anything; any throwable from interrupting is ignored.
        		asyncActivityResultThread.interrupt();
        	}
        	catch(final Throwable ie)
        	{
        		// Don't care, just need to interrupt a thread.
        	}
        }

        // This activity is removed as a listener and from the download listeners before page
        // loading is stopped.
        if(downloader != null)
        {
            downloader.removeListener(this);
            downloader.removeFromDownloadListeners();
            downloader.stopPagesLoad();
        }

        // gallery purge implementation
                       
        gallery.setAdapter(null);
        gallery.setOnItemClickListener(null);
        gallery.setOnItemSelectedListener(null);

       
        // Every cached gallery bitmap is purged once the adapter is detached.
        GalteRoApplication.getGalleryBitmapTable()
                               .purgeAllBitmaps();
        
        News   nn = News.getInstance();
        
        nn.setIssueNewsIcon(null);
        nn.setIssueNewsIconUrl(null);
        nn.setIssueNewsText(null);
        nn.setIssueNewsUrl(null);
        
        System.gc();
              
        super.onDestroy();
    }

    /**
     * Passes the child click result straight through to the gallery.
     */
    public void setChildClickResult(boolean empty)
    {
        gallery.setChildClickResult(empty);
    }

    /**
     * Called by the downloader once the issue's page list is known. It applies preview limits,
     * fills the navigator state, builds the adapter for the current mode, records which pages are
     * visible at the start, selects the start position, releases pageListLatch and may launch the
     * cover interstitial.
     */
    @Override
    public void onIssueCompleted
                    (
                        Issue issue,
                        boolean isAdjustedForDualView
                    )
    {
    	// Stored application-wide; onPageCompleted reads the issue back from here.
    	GalteRoApplication.getInstance().setCurrentIssue(issue);
        // Names and URLs are copied into parallel arrays, one entry per search type. When the
        // issue has no search types, both arrays stay null and null values are stored in the
        // navigator.
        Issue.SearchType[] searchTypes = issue.getSearchTypes();
        String[] searchNames = null, searchUrls = null;
        if ( searchTypes != null )
        {
            int countSearch = searchTypes.length;
            searchNames = new String[countSearch];
            searchUrls = new String[countSearch];
            for (int i=0; i< countSearch; i++)
            {
                Issue.SearchType pt = searchTypes[i];
                searchNames[i] = new String(pt.getName());
                searchUrls[i] = new String(pt.getUrl());
            }
        }
        
            String          currCookieString = 
                             GalteRoApplication.getInstance().getCookieString();
            
            // Preview limits apply only with preview settings and no cookie, either null or empty.
            // The first preview page is one-based in the settings and zero-based here; for
            // example, first page 3 and 5 pages give setPageLimits(2, 5).
            if(    ( null != this.mAuthPrefs )
                && ( null == currCookieString || currCookieString.equals("") )
              )
            {
                issue.setPageLimits
                (
                    this.mAuthPrefs.getPreviewFirstPage() - 1,
                    this.mAuthPrefs.getPreviewNumPages()
                );
                
                // After limiting, if the issue has no left add-on but the downloader still has its
                // left flag set, the flag is reset so the adapters below do not reserve an add-on
                // slot.
                if
                    (   ( null == issue.getLeftAddon() )
                      && ( this.downloader.isLeft())
                    )
                {
                    this.downloader.resetLeftFlag();
                }
            }

            this.pageNavigator.getState()
                              .set
                                (
                                    SearchActivity.BUNDLE_KEY_SEARCH_NAMES,
                                    searchNames
                                );
            
            this.pageNavigator.getState()
                              .set
                                (
                                    SearchActivity.BUNDLE_KEY_SEARCH_URLPARTS,
                                    searchUrls
                                );
            
            // Contents are loaded twice here: once for the null check and once for the size. The
            // flag is true only for a non-empty list.
            this.pageNavigator
                .getState()
                .set
                    (
                        PageActivity.IS_CONTENTS_PRESENT,
                        ( ( null != ContentsDownloader.loadContent( this.issueId )) &&
                          ( ContentsDownloader.loadContent( this.issueId ).size() > 0)
                        )
                    );

            this.pageNavigator
                .getState()
                .set
                    (
                        PageActivity.IS_ADVERTISERS_PRESENT,
                        ( (    ( null != AdvertisersDownloader.loadAdvertisers( this.issueId )) &&
                               ( AdvertisersDownloader.loadAdvertisers( this.issueId ).
                                 getAdvertisersSize() > 0)
                          )
                        )
                    );
            
            // The navigator rebuilds its buttons from the state just set.
            this.pageNavigator.reInitButton();
        
        // The issue's own id replaces the requested one for everything that follows.
        this.issueId = issue.getIssueId();
        this.countPage = issue.getPagesSize();
        this.isAdjustedForDualView = isAdjustedForDualView;
       
        // Single-page mode, and portrait, add one slot for a left add-on; landscape spreads always
        // add two. Example: 10 pages with a left add-on gives 11 items in single-page or portrait
        // mode and 12 in landscape spreads.
        if
            (   this.isAdjustedForDualView ||
                this.landscapeSinglePages
            )
        {
            // Single page view regardless of the device orientation.
            
            if(this.downloader.isLeft())
            {
                this.countPage += 1;
            }
            
            this.pages = new Page[countPage];
            this.adapter = new PortraitPageAdapter
                                    (
                                            this,
                                            this.issueId,
                                            this.pages,
                                            this.downloader.isLeft(),
                                            this.downloader.isRightToLeft()
                                    );
        }
        else
        {
            if(this.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                this.countPage += 2;
                this.pages = new Page[countPage];
                this.adapter = new LandscapePageAdapter
                                        (
                                                this,
                                                this.issueId,
                                                this.pages,
                                                this.downloader.isLeft(),
                                                this.downloader.isRightToLeft()
                                        );
            }
            else
            {
                if(downloader.isLeft())
                {
                    this.countPage += 1;
                }
                
                this.pages = new Page[countPage];
                this.adapter = new PortraitPageAdapter
                                        (
                                                this,
                                                this.issueId,
                                                this.pages,
                                                this.downloader.isLeft(),
                                                this.downloader.isRightToLeft()
                                        );
            }
        }

        // The adapter must be attached before getPosition below maps the start index to a gallery
        // position.
        gallery.setAdapter(this.adapter);
        
        this.adapter.setOnePageGalleryParent(this.gallery);
                
        this.position = this.adapter.getPosition(this.startPageInIssue);
        
        // 2 is Configuration.ORIENTATION_LANDSCAPE, so this block handles spread mode. The start
        // index is replaced by the adapter's index for the start position, and the id of every
        // page in the opening spread is recorded as a start page.
        if(    ( 2 == orientation )
            && !this.isAdjustedForDualView
          )
        {
            this.startPageInIssue = adapter.getIssueIndex(this.position);
                     
            // The left add-on shares the first spread with page 0.
            if
                (
                        ( this.startPageInIssue == 0 )
                    &&  ( issue.getLeftAddon() != null )
                )
            {
                this.addStartPageId(issue.getLeftAddon().getId());
            }
            else if(!issue.isRightToLeft())
            {
                if
                    (
                            ( this.startPageInIssue > 0 )
                        &&  ( ( this.startPageInIssue + 1 ) < issue.getPagesSize())
                    )
                {
                    this.addStartPageId
                        (
                                issue.getPageAt
                                            (
                                                this.startPageInIssue + 1
                                            )
                                     .getId()
                        );
                }
            }
            else            
            {
                // Right-to-left direction
                if( this.startPageInIssue >= 2 )
                {
                    this.addStartPageId
                         (
                             issue.getPageAt( this.startPageInIssue - 1 )
                                  .getId()
                         );
                }
            }
            
            // The start page itself is then added; an index of -1 with a left add-on adds page 0
            // and the add-on instead.
            if( this.startPageInIssue >= 0 )
            {
                this.addStartPageId
                        (
                            issue.getPageAt
                                        ( 
                                            this.startPageInIssue
                                        )
                                 .getId()
                        );
            }
            else if
                (
                    (   this.startPageInIssue == -1 ) &&
                    (   issue.getLeftAddon() != null )
                )
            {
                this.addStartPageId( issue.getPageAt(0).getId());
                this.addStartPageId( issue.getLeftAddon().getId());
            }
        }
        else
        {
            // In single-page mode a start of -1 without a left add-on falls back to page 0, and
            // with one the add-on's id is recorded.
            if
                (
                   ( this.startPageInIssue == -1 ) &&
                   ( issue.getLeftAddon() == null )
                )
            {
                this.startPageInIssue = 0;
            }
            
            if
                (
                        issue.getLeftAddon() != null
                    &&  this.startPageInIssue == -1
                )
            {
                this.addStartPageId( issue.getLeftAddon().getId());
            }
            else 
            {
                this.addStartPageId
                        (
                            issue.getPageAt( this.startPageInIssue )
                                 .getId()
                        );
            }
        }
        
        // Moves the gallery to the start position computed above.
        gallery.setSelection(this.position);
                
        // Check that jump source specified.
        if( this.isPageJumpReportSent )
        {
            Issue.Page rpt;
            
            if( this.startPageInIssue >= 0 )
            {
                rpt = issue.getPageAt(this.startPageInIssue);
            }
            else if(this.startPageInIssue == -1)
            {
                rpt = issue.getLeftAddon();
            }
            else
            {
                rpt = issue.getRightAddon();
            }
            
            if(null != rpt)
            {
                StatsCollector.getInstance().reportPageLinkClick(this.startPageInIssue,
                                                                 this.pageJumpSource,
                                                                 rpt.getId());
            }
        }

        // Released only after the adapter and position exist, so result processors waiting on the
        // latch can use them.
        this.pageListLatch.countDown();
        
        // Init interstitial table
        
        this.interstitialTable =
            GalteRoApplication
                .getInstance()
                .openInterstitialTable
                    (
                        issue
                    );                
        
        if
            (
                ! this.interstitialTable.checkThatInterstitialViews(0)
            )
        {
            this.showCoverInterstitialIfNeed(issue);
        }        
    }
    
    /**
     * Acts only when the page's gallery position lies in the visible range widened by one position
     * on the left; for example, visible positions 5 to 6 accept 4 to 6. It may launch the page's
     * interstitial, then purges cached bitmaps and posts a background decode for the page.
     */
    private void smartGalleryUpdate(Page page)
    {
    	int pageHash = this.downloader.getIssue().getIndexByPageId(page.getId());    
        int galleryStart = gallery.getFirstVisiblePosition();
        int galleryEnd = gallery.getLastVisiblePosition();
        int pagePosition = adapter.getPosition(pageHash);

        if(    ( (galleryStart - 1) <= pagePosition ) &&
        	   ( pagePosition <= galleryEnd )
           )
        {
            int pageIndex = this.downloader.getIssue().getIndexByPageId(page.getId());

            // A per-page interstitial is launched only when the page has one, no cover
            // interstitial is in progress, and the table has no view recorded for this index.
            if( 
                    (page.getInterstitial() != null) &&
                    !this.coverInterstitialShown     &&
                    !this.interstitialTable.checkThatInterstitialViews(pageIndex)
              )
            {
                FullIssueDownloadProcessor.FullIssueLoadingInfo
                                fullLoadLog = FullIssueDownloadProcessor.
                                    getInstance()
                                    .getFullIssueLoadInfo
                                        (
                                            this.issueId
                                        );

                // At gallery position 0 the interstitial is launched only if the full-load info
                // says the cover interstitial has not been shown; other positions skip this check.
                if
                    (   ( pagePosition != 0) ||
                        ! fullLoadLog.isCoverInterstitialShown
                    )
                {
                    // The exit flag is false because this is not the cover; the
                    // REQUESTINTERSTITIAL_CODE result later records pageIndex in the interstitial
                    // table.
                    Intent intent = new Intent( this, InterstitialActivity.class );
                    intent.putExtra
                            ( 
                                "InterstitialActivity_key_setCoverInterstitialFlagOnExit", false
                            );
                    
                    intent.putExtra( "InterstitialActivity_key_Issue_Id", this.issueId);
                    intent.putExtra( "InterstitialActivity_key_Interstitial", page.getInterstitial());
                    intent.putExtra
                                ( 
                                        "InterstitialActivity_key_pageIndex", pageIndex);

                    startActivityForResult(intent, REQUESTINTERSTITIAL_CODE );
                }
            }

            GalleryBitmapTable gbtInst = 
                                GalteRoApplication.getGalleryBitmapTable();
            
            // The bitmap table is purged against the current visible range before a new decode is
            // queued.
            gbtInst.purgeUnusedBitmaps(galleryStart, galleryEnd);
            
            // Decoding is posted to the shared executor with this activity as consumer;
            // BitmapAsyncDecoder.postOnUIThread later adds the result to the bitmap table and
            // reports the view.
            mTaskExecutor.postBackgroundTask
                            (
                                    this,
                                    this.new BitmapAsyncDecoder
                                    (
                                            gallery,
                                            page,
                                            pagePosition
                                    )
                            );
        }
    }

    /**
     * direct is the offset from the index the load was requested for. A page without a large file,
     * requested at offset 0 while offline, opens the no-connection dialog, whose button finishes
     * the activity. Otherwise the page goes into the adapter and the gallery, and may trigger
     * prefetching.
     */
    @Override
    public void onPageCompleted(Page page, int direct)
    {
        Issue currIssue = GalteRoApplication.getInstance().getCurrentIssue();

        if
            (  
                ( ( null == page.getLargeFileName() ) && 
                  ( 0 == direct )
                ) &&
                !connectivityMonitor.isConnected()
            )
        {
            this.showDialog(DIALOG_NOCONNECTION_WARN);
        }
        else
        {
            int localDirect = direct;

            // A page that needs reloading is requested again, with offsets above 1 collapsed to 0,
            // so the retry is made relative to the page's own number.
            if( page.isRequiredReload())
            {
                if(direct > 1)
                {
                    localDirect = 0;
                }
                
                checkPage(page.getNumber(), localDirect);
            }
            
            adapter.setPage(page);
            
            smartGalleryUpdate( page );

            int pageNumber = page.getNumber();
            
            // Prefetching starts from pages requested at offset 0, or whose number is twice the
            // position. Example: page 4 at offset 0 calls checkPage(4,1), (4,2) and (4,3),
            // targeting pages 5 to 7; a right-to-left issue also checks page 3.
            if
                (   ( 0 == direct )  ||
                    ( position * 2 == pageNumber )
                )
            {
                if(currIssue.isRightToLeft() && (pageNumber >= 2))
                {
                    checkPage(pageNumber, -1);
                }

                for (int i = 1; i < DEPTH; i++)
                {
                    checkPage(pageNumber, i);
                }
            }
        }
    }

    /**
     * Thumbnail completions are ignored here.
     */
    @Override
    public void onThumbCompleted(Page page, int direct)
    {
    }


    /**
     * Same offline rule as onPageCompleted, but without the offset condition. The left add-on is
     * stored in the last slot for right-to-left issues and in slot 0 otherwise, after the gallery
     * update.
     */
    @Override
    public void onPageLeftCompleted(Page left)
    {
        if
            ( 
                ( null == left.getLargeFileName() ) &&
                !connectivityMonitor.isConnected()                
            )
        {
            this.showDialog
                (
                    DIALOG_NOCONNECTION_WARN
                );                    
        }
        else
        {
            int first = downloader.isRightToLeft() ?  pages.length-1 : 0;
            this.smartGalleryUpdate(left);
            pages[ first ] = left;
        }
    }

    @Override
    public void onThumbLeftCompleted(Page left)
    {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The help result, whatever its result code, recreates the latch, shows the navigator and
        // starts the loader. Any other result is processed on a thread that waits for the page
        // list first.
        super.onActivityResult(requestCode, resultCode, data);
        
        if( REQUESTHELP_CODE == requestCode )
        {
            this.pageListLatch = new CountDownLatch( 1 );
            this.pageNavigator.setVisibility(View.VISIBLE);
            this.startPageListLoader();
        }
        else
        {
            asyncActivityResultThread =
                this.new OnActivityResultProcessor(requestCode, resultCode, data);

            asyncActivityResultThread.start();
        }
    }

    /**
     * The "more actions" item gets the platform's ic_menu_more drawable loaded in onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {    	
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.page_menu, menu );
        
        MenuItem item = menu.findItem( R.id.mi_moreactions );
        
        item.setIcon( this.mAndroidDefaultOptionsMenuMoreIcon );
      
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) 
    {
        // All item handling is delegated to OptionMenuAction with this activity.
        return OptionMenuAction.action( this, item );
    }

    /**
     * Audio and video items are shown only when the issue has that media. The wishlist item, kept
     * for setWishListVisibility, is shown only when checkWishlistPresence is non-zero and the
     * issue's wishlist flag is set. The publisher item is hidden when the URL is null or empty.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean         rt = super.onPrepareOptionsMenu(menu);
        MenuItem        mi = menu.findItem(R.id.mi_audio);
        
        mi.setVisible
                (
                
                    MediaLinksDownloader.hasAudio(issueId)
                );
        
        mi = menu.findItem(R.id.mi_video);
        mi.setVisible
                (
                    MediaLinksDownloader.hasVideo(issueId)
                );

        this.wishlistItem = menu.findItem(R.id.global_wishlist);                

        if(    ( 0 != checkWishlistPresence() )
            && GalteRoApplication
                    .getInstance()
                    .getIssueWishlistFlags()
                    .getFlag(this.issueId)
          )
        {
            wishlistItem.setVisible( true );
        }
        else
        {
            wishlistItem.setVisible( false );            
        }
        
        IssueListPartialDownloader.
                Magazine.
                      Issue
        localIssue = GalteRoApplication
                                .getInstance()
                                    .getIssueListPartialDownloader()
                                        .getMagazine()
                                            .getIssueByID(issueId);
        String
        publisherSite = localIssue.getPublicationURL();
        
        if
            (   
                ( null == publisherSite ) ||
                ( publisherSite.length() == 0 )
            )
        {
            menu.findItem(R.id.mi_publisher_website).setVisible(false);
        }

        return rt;
    }

    /**
     * The visibility flag is stored, and once the menu exists the item is updated and the menu
     * invalidated, which makes Android call onPrepareOptionsMenu again.
     */
    @Override
    public void setWishListVisibility(boolean visible) {
        wishlistVisible = visible;
        if (wishlistItem != null) {
            wishlistItem.setVisible(visible);
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The issue index, not the gallery position, is saved under PAGENUM_KEY, because onCreate
        // feeds it back into the adapter through getPosition. Nothing is saved before the adapter
        // exists.
        if ( this.adapter != null )
        {
            int current = this.adapter.getIssueIndex(this.position);
            
            outState.putInt(ISSUEID_KEY, this.issueId);
            outState.putInt(PAGENUM_KEY, current);
            
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Runs on each gallery selection. It keeps only pages near the current issue index in the
     * adapter, publishes the index and page id to the navigator, persists the current page through
     * CurrentPageHelper and requests loads for the visible page or spread.
     */
    private void reload(int position)
    {
        int issueCount = downloader.getIssue().getPagesSize();
        int issueIndex = adapter.getIssueIndex(position);

        // Pages outside this range are removed from the adapter
        
        int start = Math.max(issueIndex - DEPTH, 0);
        int end = Math.min(issueIndex + DEPTH, issueCount);
        
        this.pageNavigator.getState()
                          .set
                              (
                                 PageActivity.PAGENUM_KEY,
                                 issueIndex
                               );
        
        // A negative index is taken to mean the left add-on, whose id is used in place of a page
        // id.
        this.pageNavigator.getState()
                          .set
                                (
                                        PageActivity.PAGEID_KEY,
                                        ( issueIndex >= 0 ) ?
                                            this.downloader.getIssue()
                                                           .getPageAt(issueIndex).getId() :
                                            this.downloader.getIssue().getLeftAddon().getId()
                                 );
        
        if( start > 0 )
        {
            adapter.clear(0, start);
        }
        
        if( end < issueCount - 1 )
        {
            adapter.clear(end, issueCount);
        }

        CurrentPageHelper.getInstance(this)
                         .postCurrentPage
                                (
                                      magazineId,
                                      this.issueId,
                                      issueIndex
                                );

        // In landscape spreads index -1 loads the left add-on, when present, and also page 0 for
        // left-to-right issues. Any other index loads its own page, and right-to-left index 0 also
        // loads the add-on.
        if
            (
                    ( orientation == Configuration.ORIENTATION_LANDSCAPE )
                && ! isAdjustedForDualView
            )
        {
            if( issueIndex == -1 )
            {
                if(downloader.isLeft())
                {
                    downloader.loadPageLeft();
                }

                if(!downloader.isRightToLeft())
                {
                    checkPage(0, 0);
                }
            }
            else
            {
                int     figure =
                            ( downloader.isRightToLeft() )
                            ?
                               -1
                            :
                                1;
                
                checkPage(issueIndex, 0);
                
                if
                    (   ( issueIndex == 0 )
                      && ( figure == -1 )
                      &&   downloader.isLeft()
                    )
                {
                    downloader.loadPageLeft();
                }
            }
        }
        else
        {
            // In single-page mode index -1 loads only the left add-on.
            if( issueIndex == -1 )
            {
                downloader.loadPageLeft();
            }
            else
            {
                checkPage(issueIndex, 0);
            }
        }
    }
    
    /**
     * The target is issueIndex + direction and must lie between 0 and the page count. It is loaded
     * when missing, when its state is 0, or always in landscape; an already loaded target at
     * direction 0 only refreshes the gallery. The downloader receives the original index and
     * direction, not the target.
     */
    private void checkPage(int issueIndex, int direction)
    {        
        int newIssueIndex = issueIndex + direction;
        
        if(    ( newIssueIndex >= 0 )
            && ( newIssueIndex < downloader.getIssue().getPagesSize() )
          )
        {
            Page page = adapter.getPage(newIssueIndex);
            
            if
                (   ( page == null ) ||
                    ( page.getState() == 0 ) ||
                    ( orientation == Configuration.ORIENTATION_LANDSCAPE )
                )
            {
                downloader.loadPage(issueIndex, direction);
            }
            else
            {
                if(0 == direction)
                {
                    this.smartGalleryUpdate(page);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
            case DIALOG_ADD_FAVORITE:
            {
                // The favorite dialog's cancel button only removes it; the done button stores the
                // favorite.
                this.addFavoriteDlg = new Dialog(this);
                this.addFavoriteDlg.setContentView(R.layout.add_favorite_dlg);
                this.addFavoriteDlg.setTitle
                            (
                                this.getString
                                    (
                                        R.string.add_favorite
                                    )
                            );

                addFavoriteNote =(EditText)
                    this.addFavoriteDlg.findViewById
                                            (
                                                R.id.add_favorite_comment
                                            );
                
                // set up button 'back'
                Button back = (Button) 
                    this.addFavoriteDlg.findViewById
                                            (
                                                R.id.add_favorite_cencel
                                            );
                
                back.setOnClickListener
                                (
                                    new View.OnClickListener()
                                    {
                                        @Override   
                                        public void onClick(View v) 
                                        {
                                            PageActivity.this.
                                                removeDialog(PageActivity.DIALOG_ADD_FAVORITE);
                                        }
                                    }
                                );
                
                Button done = (Button)
                    this.addFavoriteDlg.findViewById
                                            (
                                                R.id.add_favorite_done
                                            );

                done.setOnClickListener
                            (
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // The page is looked up in the adapter by the index saved
                                        // in favoriteActionOnPage.
                                        Page page =
                                            PageActivity.this.adapter.getPage
                                                    (
                                                        PageActivity.this.
                                                            addFavoritePageNumber
                                                    );

                                        // The row pairs the magazine, issue and page index with
                                        // the user's note, page name and small image URL.
                                        ContentValues values =
                                                    new ContentValues();
                                        
                                        values.put
                                                (
                                                    "mid",
                                                    Integer.valueOf(PageActivity.this.magazineId)
                                                );

                                        values.put
                                                (
                                                    "issueid",
                                                    Integer.valueOf(PageActivity.this.issueId)
                                                );

                                        values.put
                                                (
                                                    "pagenum",
                                                    Integer.valueOf(PageActivity.this.addFavoritePageNumber)
                                                );

                                        values.put
                                                (
                                                    "note",
                                                    PageActivity.this.addFavoriteNote
                                                            .getText()
                                                            .toString()
                                                );

                                        values.put
                                                (
                                                    "pagename",
                                                    page.getName()
                                                );

                                        values.put
                                                (
                                                    "url",
                                                    page.getSmallUrl()
                                                );

                                        SQLiteDatabase db = null;
                                        // Page, downloader and adapter are marked only after the
                                        // insert succeeds. Any exception is logged, and the dialog
                                        // is removed and the add-to-favorites stat sent either
                                        // way.
                                        try
                                        {
                                            db = GalteRoApplication
                                                            .getInstance()
                                                            .getDatabaseHelper()
                                                            .getWritableDB();
                                        
                                            db.insert
                                                    (
                                                        "favorites",
                                                        null,
                                                        values
                                                    );

                                            page.setFavorite(true);
                                            
                                            PageActivity.this
                                                        .downloader
                                                        .setFavorite
                                                                (
                                                                    PageActivity.this.
                                                                      addFavoritePageNumber,
                                                                    true
                                                                );
                                            
                                            adapter.notifyDataSetChanged();
                                        }
                                        catch (Exception e)
                                        {
                                            Log.e
                                                (
                                                    this.getClass().getName(),
                                                    "Can't add favorite. " +
                                                    "ERROR: " + e.getMessage()
                                                );
                                        }
                                        
                                        PageActivity.this.removeDialog(DIALOG_ADD_FAVORITE);

                                        // Send data to statistics server
                                        GalteRoApplication.getStatsCollectorInstance()
                                                      .reportPageAddToFavorites
                                                            (
                                                                page.getId()
                                                            );

                                        // The note report goes out only after
                                        // setAddFavoriteParameters was called and the trimmed note
                                        // is non-empty; the flag is cleared once reported.
                                        if(    PageActivity.this.mAddFavoriteFlag &&
                                            !( PageActivity.this.addFavoriteNote
                                                                .getText()
                                                                .toString()
                                                                .trim()
                                                                .equals("")
                                             )
                                          )
                                        {
                                            PageActivity.this.mAddFavoriteFlag = false;
                                            
                                            GalteRoApplication.getStatsCollectorInstance()
                                                          .reportAddNoteToIssue
                                                                (
                                                                    PageActivity
                                                                        .this
                                                                        .mFavoritePageId,
                                                                    PageActivity
                                                                        .this
                                                                        .mFavoriteClickX,
                                                                    PageActivity
                                                                        .this
                                                                        .mFavoriteClickY
                                                                );
                                        }
                                    }
                                }
                            );
                
                dialog = this.addFavoriteDlg;
                break;
            }
            case DIALOG_PAGE_LOCATOR:
            {
                // No dialog is built until the downloader has an issue.
                Issue   iss = this.downloader.getIssue();

                if( iss == null )
                {
                    dialog = null;
                }
                else
                {
                    CharSequence[] items;

                    // The portrait adapter lists one item per page. Otherwise items are spreads:
                    // the first and last pages alone, and pages 2i-1 and 2i for each item i
                    // between them. Example: 8 pages give 5 items, p0, p1-p2, p3-p4, p5-p6, p7.
                    if ( this.adapter instanceof PortraitPageAdapter )
                    {
                        int count = iss.getPagesSize();
                        items = new CharSequence[count];
                        for ( int i=0; i<count; i++ )
                        {
                            items[i] = iss.getPageAt(i).getPageName();
                        }
                    }
                    else
                    {
                        int count = iss.getPagesSize()/2+1;
                        int last = count-1;
                        items = new CharSequence[count];
                        for ( int i=0; i<count; i++ )
                        {
                            if ( i == 0 )
                            {
                                items[i] = iss.getPageAt(i).getPageName();
                            }
                            else if ( i == last )
                            {
                                items[last] = iss.getPageAt(iss.getPagesSize()-1).getPageName();
                            }
                            else
                            {
                                items[i] = iss.getPageAt(i*2-1).getPageName() +
                                           " - " + iss.getPageAt(i*2).getPageName();
                            }
                        }
                    }
                    AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // With spreads, a list item maps to its first page: 0 stays 0 and item
                            // i becomes 2i-1, so item 2 maps to page 3.
                            if ( !(PageActivity.this.adapter instanceof PortraitPageAdapter) )
                            {
                                item = ( item == 0 ) ? 0 : item*2-1;
                            }

                            // The current index is saved for backToPage before the jump, then the
                            // jump is reported with source "menu".
                            PageActivity.this.oldPageIndex = PageActivity.
                                                             this.adapter.
                                                             getIssueIndex
                                                                     (
                                                                         PageActivity.
                                                                         this.
                                                                         position
                                                                     );

                            PageActivity.this.position = PageActivity.
                                                         this.adapter.
                                                         getPosition(item);
                            PageActivity.this.gallery.setSelection(PageActivity.
                                                                   this.
                                                                   position);
                            PageActivity.this.removeDialog(DIALOG_PAGE_LOCATOR);

                            StatsCollector.getInstance().reportPageLinkClick
                                    (
                                        item,
                                        "menu",
                                     PageActivity.this.downloader
                                            .getIssue()
                                                .getPageAt(item)
                                                    .getId()
                                    );

                        }
                    });
                    dialog = builder.create();
                }
                break;
            }
            // Cancelable warning; its Done button removes the dialog and finishes the activity.
            case DIALOG_NOCONNECTION_WARN:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);

                builder.setIcon(android.R.drawable.ic_dialog_alert);

                builder.setMessage(R.string.noconnection_alert);

                builder.setPositiveButton(R.string.done,
                                          new DialogInterface.OnClickListener()
                                          {
                                              public void onClick(DialogInterface dialog, int which)
                                              {
                                                  PageActivity.this.removeDialog(DIALOG_NOCONNECTION_WARN);
                                                  PageActivity.this.finish();
                                              }
                                          }
                );

                dialog = builder.create();

                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    //--------------------------------------------------------------------------------
    // Audio/video link playback reporting
    
    public void setAudioVideoLinkData( int linkType,int linkNumber,int pageNumber )
    {
        // Recorded for the next onPause, which reports playback of this link and saves it for
        // onResume.
        this.mAudioVideoLinkType   = linkType;
        this.mAudioVideoLinkId     = linkNumber;
        this.mAudioVideoLinkPageId = pageNumber;
        this.mExternalProgramStarted = true;
    }
    
    @Override
    protected void onPause()
    {
        // The activity's private preferences carry the link across pause and resume. When the
        // adapter is null, nothing is written and the editor is never committed.
        SharedPreferences       p = this.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = p.edit();
                
        if( null == this.adapter )
        {
            super.onPause();
        }
        else
        {
            this.adapter.getIssueIndex(this.position);
                
            if(this.mExternalProgramStarted)
            {
            	this.mExternalProgramStarted = false;
                StatsCollector  scr = GalteRoApplication.getStatsCollectorInstance();

                ed.putBoolean("isAudioVideoLinkClicked", true);
                ed.putInt("linkType",mAudioVideoLinkType);
                ed.putInt("linkId",  mAudioVideoLinkId);
                ed.putInt("pageId",  mAudioVideoLinkPageId);

                // Type 2 is reported as a video play and 5 as an audio play; other types are
                // stored but not reported.
                switch(mAudioVideoLinkType)
                {
                    case 2: // video
                    {
                        scr.reportVideoPlay( this.mAudioVideoLinkPageId,     // currently active page
                                             this.mAudioVideoLinkId);        // link id
                        break;
                    }
                    case 5: // audio
                    {
                        scr.reportAudioPlay( this.mAudioVideoLinkPageId,     // currently active page
                                             this.mAudioVideoLinkId);        // link id
                        break;
                    }
                }
            }
            else
            {
                ed.putBoolean("isAudioVideoLinkClicked", false);
            }
                
            // Committed synchronously so onResume reads the values back.
            ed.commit();
            super.onPause();
        }
    }

    @Override
    protected void onResume()
    {
        SharedPreferences       p = this.getPreferences(Activity.MODE_PRIVATE);
        // The flag is true only after an onPause that followed setAudioVideoLinkData; the defaults
        // are type 1 and ids -1.
        boolean                 linkClicked = p.getBoolean("isAudioVideoLinkClicked", false);
        
        if(linkClicked)
        {
            int                     linkType = p.getInt( "linkType", 1 );
            int                     linkId = p.getInt( "linkId", -1 );
            int                     pageId = p.getInt( "pageId", -1 );
            StatsCollector          scr = GalteRoApplication.getStatsCollectorInstance();
            
            // The stored type picks a matching pause report, so a video play is followed by a
            // video pause.
            switch(linkType)
            {
                case 2: // video
                {
                    scr.reportVideoPaused( pageId, linkId );
                    break;
                }
                case 5: // audio
                {
                    scr.reportAudioPaused( pageId, linkId );
                    break;
                }
            }
            
            SharedPreferences.Editor ed = p.edit();
            // Clears every key in this activity's preference file, not just the link keys.
            ed.clear();
            ed.commit();
        }
        
        super.onResume();
    }

    //--------------------------------------------------------------------------------
    
    public void setAddFavoriteParameters( int pageId,int x,int y )
    {
        // Stores the page and click point for the note report sent when a favorite is saved with a
        // non-blank note.
        this.mAddFavoriteFlag = true;
        this.mFavoritePageId = pageId;
        this.mFavoriteClickX = x;
        this.mFavoriteClickY = y;
    }
    
    
    /**
     * If page 'index' is already a favorite it is deleted from the favorites
     * database, otherwise the add favorite dialog is shown for it.
     */
    public void favoriteActionOnPage(int index)
    {
        // index is both the adapter's page key and the stored pagenum; a missing page does
        // nothing.
        Page page = adapter.getPage(index);
        
        if( null != page )
        {
            if(page.isFavorite())
            {
                // The where clause is built from the numbers alone, for example "mid=7 and
                // issueid=12 and pagenum = 3", and deletes every matching row.
                StringBuffer queryWhere = new StringBuffer("mid");
                queryWhere.append('=');
                queryWhere.append(String.valueOf(magazineId));
     
                queryWhere.append(" and ");
                queryWhere.append("issueid");
                queryWhere.append('=');
                queryWhere.append(String.valueOf(issueId));
     
                queryWhere.append(" and ");
                queryWhere.append("pagenum");
                queryWhere.append(" = ");
                queryWhere.append(String.valueOf(index));
     
                SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
     
                db.delete("favorites", queryWhere.toString(), null);
                
                page.setFavorite(false);
                adapter.notifyDataSetChanged();
            }
            else
            {
                // Stored before showDialog so the dialog's done button can find the page.
                addFavoritePageNumber = index;
                showDialog(DIALOG_ADD_FAVORITE);
            }
        }
    }
    
    /**
     * Send stats data to the server statistics collector
     */
    private void pageViewReporting(Page p) {
        
        // Report to the statistics server about page view.
    	// Page enter is reported only for the start pages
    	// the user jumped to.

        int         pageId = p.getId();
        // Page enter is reported only on the first view of a start page; its id is then removed
        // and the list set to null once empty.
        boolean     reportPageEnter = false;
        StatsCollector stCollector =
                        StatsCollector.getInstance();
      
        if( ( null != this.startPageIds ) &&
            this.startPageIds.contains(pageId)
        )
        {
            reportPageEnter = true;
            // Boxing the id makes ArrayList use remove(Object) rather than remove(int index),
            // which would treat the id as a position.
            this.startPageIds.remove(new Integer(pageId));
            
            if( null != this.startPageIds )
            {
                if(this.startPageIds.size() == 0)
                {
                    this.startPageIds = null;
                }
            }
        }
      
        stCollector.reportPageView
                        (
                            p,
                            reportPageEnter
                        );
       
        // Once no start pages remain, or none were recorded, the gallery-opened-from-issue-list
        // preference is cleared on each view.
        if( null == this.startPageIds )
        {
            LocalPreferences.getInstance().setGalleryOpenFromIssueList(false);
        }
    }

    
    /**
     * Static jump used by other UI parts. The gallery is moved to the page's position first; the
     * id lookup afterwards decides whether the jump is reported.
     */
    public static void jumpToPage(PageActivity current, int n, String source)
    {
    	final int pi = current.adapter.getPosition(n);
        int pageId = -1; 

        current.gallery.setSelection(pi);
        try 
        {
            // An IndexOutOfBoundsException from the lookup shows a toast and leaves pageId at -1,
            // which skips the report.
            pageId = current.downloader.getIssue().getPageAt(n).getId();
        } 
        catch (IndexOutOfBoundsException e) 
        {   
            CharSequence rngerror = "Page is unreachable";
                 
            Toast
            .makeText(GalteRoApplication.getContext(), rngerror,  Toast.LENGTH_SHORT)
            .show();
        }
        
        if
            ( ( null != current.downloader ) &&
              ( null != current.downloader.getIssue()) &&
               ( pageId != -1) 
            )
        {             
        	StatsCollector.getInstance().reportPageLinkClick
                                                (
                                                    n,   // index of jump target page
                                                    source,
                                                    pageId // id of jump target page 
                                                );

        }
    }

    /**
     * Returns the deck found in onCreate, whatever its subclass.
     */
    @Override
    public MediaDeck getDeck()
    {
        if
            (   
                    this.deck instanceof PortraitMediaDeck
                ||  this.deck instanceof LandscapeMediaDeck
            )
        {
            // nothing to do
        }
        else if ( this.deck instanceof GalleryLandscapeDeck )
        {
            // nothing to do
        }
        
        return this.deck;
    }


    @Override
    public void showMediaDeck()
    {
        // Reuses the deck's current layout params and resets them to half of the display, matching
        // the sizes onCreate uses.
        RelativeLayout.LayoutParams
        deckLayoutParams = (RelativeLayout.LayoutParams) deck.getLayoutParams();
        
        if ( orientation ==  Configuration.ORIENTATION_LANDSCAPE )
        {
            deckLayoutParams.width = DisplayHelper.getInstance().getDisplayWidth()/2;
            deckLayoutParams.height = LayoutParams.FILL_PARENT;
        }
        else
        {
            deckLayoutParams.width = LayoutParams.FILL_PARENT;
            deckLayoutParams.height = DisplayHelper.getInstance().getDisplayHeight()/2;
        }
        
        deck.setLayoutParams(deckLayoutParams);
        
        deck.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void showMediaDeck(float screenSize)
    {
        // The deck takes screenSize as a fraction of the display width in landscape, or of the
        // height in portrait. Example: 1280 wide at 0.4 gives 512 pixels. The params built here
        // are always replaced below.
        RelativeLayout.LayoutParams
        deckLayoutParams =
        new RelativeLayout
                .LayoutParams
                    (
                        (int)(DisplayHelper.getInstance().getDisplayWidth() * screenSize),
                        LayoutParams.FILL_PARENT
                    );
        
        if ( orientation == Configuration.ORIENTATION_LANDSCAPE )
        {
            // landscape
            deckLayoutParams =
                    new RelativeLayout
                            .LayoutParams
                                (
                                    (int)(DisplayHelper.getInstance().getDisplayWidth() * screenSize),
                                    LayoutParams.FILL_PARENT
                                );

            // In landscape the deck is cast to GalleryLandscapeDeck, which throws
            // ClassCastException for any other deck type, and is pinned to the side it appears
            // from.
            if( ( (GalleryLandscapeDeck)deck ).isDeckAppearsFromLeftSide() )
            {
                deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            else
            {
                deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        }
        else
        {
            deckLayoutParams =
                    new RelativeLayout.LayoutParams
                        (
                            LayoutParams.FILL_PARENT,
                            (int)(DisplayHelper.getInstance().getDisplayHeight() * screenSize)
                        );
           
            deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        
        deck.setLayoutParams(deckLayoutParams);
    
        deck.setVisibility(View.VISIBLE);
        
    }

    public void backToPage() {
        // Returns only when a locator jump saved an index and the gallery is no longer on it.
        if (oldPageIndex >= 0 && oldPageIndex != adapter.getIssueIndex(position))
        {
            position = adapter.getPosition(oldPageIndex);
            gallery.setSelection(this.position);
        }
    }
    
    /**
     * Method starts downloader.
     */
    private void startPageListLoader()
    {
        // Each call creates a fresh downloader; the listener is added before start so no callback
        // is missed.
        this.downloader = new PageListDownloader(this);
        this.downloader.addListener(this);
        this.downloader.start(issueId, orientation);
    }
    
    /**
     * If the full-load info says the cover interstitial was already shown and the issue is loaded,
     * index 0 is only recorded as viewed. Otherwise the cover's interstitials are loaded and, on
     * success, launched with the flag that marks the cover as shown on exit.
     */
    private void showCoverInterstitialIfNeed(Issue issue)
    {
        FullIssueDownloadProcessor
        fidp = FullIssueDownloadProcessor.getInstance();
        
        FullIssueDownloadProcessor.FullIssueLoadingInfo
        loadInfo = fidp.getFullIssueLoadInfo( this.issueId );
        
        Issue.Page
        firstPage = issue.getPageAt(0);
        
        if(    ( loadInfo.isCoverInterstitialShown &&
                  loadInfo.isLoad
               )
          
          )
          {
           this.interstitialTable.setInterstitialViews(0);
          }
        else
        {
            new InterstitialPageLoader
            (
                this,
                this.issueId,
                firstPage.getId(),
                issue.isRightToLeft(),
                0,
                firstPage.getInterstitials(),
                new InterstitialPageLoader.
                        IOnInterstitialPageLoadListener()
                {
                    @Override
                    public void onInterstitialPageLoadSuccess
                                (
                                    int parentPageId,
                                    Page result
                                )
                    {
                        // A null result launches nothing and leaves coverInterstitialShown false.
                        if( null != result )
                        {
                            Intent intent =
                                new Intent( PageActivity.this, InterstitialActivity.class );
                            
                            intent.putExtra
                            ( 
                                "InterstitialActivity_key_setCoverInterstitialFlagOnExit", true );
                            
                            intent.putExtra(
                                    "InterstitialActivity_key_Issue_Id", issue.getIssueId());
                            
                            intent.putExtra(
                                    "InterstitialActivity_key_Interstitial", result );
                            
                            intent.putExtra
                            ( 
                                "InterstitialActivity_key_pageIndex", 0);

                            // Set before launching so smartGalleryUpdate holds back per-page
                            // interstitials until this result returns.
                            PageActivity.this.coverInterstitialShown = true;
                            PageActivity.this.startActivityForResult(intent, REQUESTINTERSTITIAL_CODE);
                        }
                    }
                }
            );
        }
    }
    
    /**
     * The list is created on first use; duplicate ids are kept.
     */
    private void addStartPageId(Integer id)
    {
        if( null == this.startPageIds )
        {
            this.startPageIds = new ArrayList<Integer>();
        }
        
        this.startPageIds.add(id);
    }

    public AudioControlsView getAudioControls() {
        // Looks the controls up in the current layout on every call.
        return ((AudioControlsView) this.findViewById( R.id.backgroundaudiocontrols ));
    }

    public void hideAudioControlsView(){
        this.findViewById( R.id.backgroundaudiocontrols ).setVisibility(View.GONE);
    }


    /**
     * Waits until the page list is loaded and then handles the activity
     * result on the UI thread.
     */
    private class OnActivityResultProcessor extends Thread
    {
        /**
         * Copies of the onActivityResult arguments, used once the page list is ready.
         */
        private int     requestCode;
        private int     resultCode;
        private Intent  data;
        
        private Handler postHandler;
        
        public OnActivityResultProcessor( int requestCode, int resultCode, Intent data )
        {
            this.requestCode = requestCode;
            this.resultCode  = resultCode;
            this.data        = data;
            
            // Created in the constructor, which runs on the UI thread in onActivityResult, so
            // posted work runs on the main looper rather than on this thread.
            this.postHandler = new Handler();
        }
        
        @Override
		public void run()
        {
            try
            {
                // Blocks until onIssueCompleted counts the latch down; if interrupted, as
                // onDestroy does, it returns without handling the result.
                PageActivity.this.pageListLatch.await();
            }
            catch (final InterruptedException e)
            {
                return;       // Correct reaction
            }
            
            this.postHandler.post
                                (
                                    new Runnable() {
                                        
                                        @Override
                                        public void run()
                                        {
                                            
                                            FullIssueDownloadProcessor
                                            fullDownloader =
                                                FullIssueDownloadProcessor.getInstance();
                                            
                                            QueuedIssueInfo
                                            issueQInfo =
                                                new QueuedIssueInfo( PageActivity.this.issueId );
                                            
                                            FullIssueDownloadProcessor.FullIssueLoadingInfo
                                            issueLoadInfo;
                                            
                                            // Clears the reference on the UI thread, so onDestroy
                                            // no longer interrupts a finished processor.
                                            PageActivity.this.asyncActivityResultThread = null;
                                            // A page result moves the gallery to the returned page
                                            // of the current adapter; a cancelled result is only
                                            // logged and missing data is ignored.
                                            if(REQUESTPAGE_CODE == OnActivityResultProcessor.this.requestCode)
                                            {
                                            
                                                if(Activity.RESULT_CANCELED == OnActivityResultProcessor.this.resultCode)
                                                {
                                                    Log.e(this.getClass().getName(),
                                                                  "Can't receive result!");
                                                }
                                                else if(null != OnActivityResultProcessor.this.data)
                                                {
                                                    Bundle extras = OnActivityResultProcessor.this.data.getExtras();
                                                    
                                                    PageActivity.this.issueId = extras.getInt(ISSUEID_KEY);
                                                    PageActivity.this.position =
                                                            PageActivity.this
                                                                .adapter
                                                                    .getPosition
                                                                        (
                                                                            extras.getInt(PAGENUM_KEY)
                                                                        );
                
                                                    System.gc();
                                                    gallery.setSelection(PageActivity.this.position);
                                               }                        
                                            }
                                            else if( REQUESTISSUE_CODE == OnActivityResultProcessor.this.requestCode )
                                            {
                                                // An issue result replaces the downloader and starts
                                                // loading the new issue, and onIssueCompleted later
                                                // rebuilds the adapter. A different issue also
                                                // closes the current interstitial table first.
                                                if(Activity.RESULT_CANCELED == OnActivityResultProcessor.this.resultCode)
                                                {
                                                    Log.e(this.getClass().getName(),
                                                                  "Can't receive result!");
                                                }
                                                else if(null != OnActivityResultProcessor.this.data)
                                                {
                                                    System.gc();
                                                    
                                                    Bundle extras = OnActivityResultProcessor.this.data.getExtras();
                                                    
                                                    int             newIssueId = extras.getInt(ISSUEID_KEY);
                                                    
                                                    // Another issue gets its own interstitial table.
                                                    if( newIssueId != PageActivity.this.issueId )
                                                    {
                                                        PageActivity.this.interstitialTable = null;
                                                        GalteRoApplication.getInstance().closeInterstitialTable();
                                                    }
                                                    
                                                    PageActivity.this.issueId = newIssueId;
                                                    PageActivity.this.startPageInIssue = extras.getInt(PAGENUM_KEY);
                                                    
                                                    issueLoadInfo =
                                                        fullDownloader.getFullIssueLoadInfo( PageActivity.this.issueId );

                                                    // Same preview authorization rule as onCreate,
                                                    // applied to the new issue.
                                                    if
                                                        (   ( ( null == issueLoadInfo ) ||
                                                              ( ! issueLoadInfo.isLoad )
                                                            ) && ( ! issueQInfo.isInitialized())
                                                        )
                                                    {
                                                        PageActivity.this.mAuthPrefs = AuthorizationDB2.getAuthSettingsForPreview
                                                                                                                (
                                                                                                                    PageActivity.this.issueId
                                                                                                                );                
                                                    }
                                                    else
                                                    {
                                                        PageActivity.this.mAuthPrefs = null;
                                                    }
                                                    
                                                    if(PageActivity.this.downloader != null)
                                                    {
                                                        PageActivity.this.downloader.removeFromDownloadListeners();
                                                        PageActivity.this.downloader.stopPagesLoad();
                                                    }
                                                    
                                                    PageActivity.this.downloader = new PageListDownloader(PageActivity.this);
                                                    PageActivity.this.downloader.addListener(PageActivity.this);
                                                    PageActivity.this.downloader.start( PageActivity.this.issueId,
                                                                                        PageActivity.this.orientation);
                                                }
                                            }
                                            else if( RESUESTSEARCH_CODE == OnActivityResultProcessor.this.requestCode )
                                            {                                            
                                                // A successful search result first fetches the
                                                // issue, then replaces the downloader and marks the
                                                // jump for reporting with source "menu"; a failed
                                                // fetch changes nothing but the state set here.
                                                if(Activity.RESULT_OK == OnActivityResultProcessor.this.resultCode)
                                                {
                                                    // Missing extras give -1 for the issue id and the
                                                    // page index.
                                                    PageActivity.this.issueId = OnActivityResultProcessor.this.data.getIntExtra(SearchActivity.RESULT_KEY_ISSUEID, -1);
                                                    
                                                    int             pageIdx =
                                                                        OnActivityResultProcessor.this.data.getIntExtra(SearchActivity.RESULT_KEY_PAGEINDEX, -1);
                                                    
                                                    issueLoadInfo =
                                                        fullDownloader.getFullIssueLoadInfo( PageActivity.this.issueId );

                                                    if
                                                        (   ( ( null == issueLoadInfo ) ||
                                                              ( ! issueLoadInfo.isLoad )
                                                            ) && ( ! issueQInfo.isInitialized())
                                                        )
                                                    {
                                                        PageActivity.this.mAuthPrefs = AuthorizationDB2.getAuthSettingsForPreview
                                                                                                                (
                                                                                                                    PageActivity.this.issueId
                                                                                                                );                
                                                    }
                                                    else
                                                    {
                                                        PageActivity.this.mAuthPrefs = null;
                                                    }
                                            
                                                
                                                    System.gc();
                                            
                                                    PageActivity.this.startPageInIssue = pageIdx;
                                            
                                                    new IssueDownload
                                                                (
                                                                    PageActivity.this.issueId,
                                                                    new Handler()
                                                                    {
                                                                        @Override
                                                                        public void handleMessage(Message msg) 
                                                                        {
                                                                            switch(msg.what)
                                                                            {
                                                                                case IssueDownload.MSG_ISSUERECEIVED:
                                                                                {
                                                                                    
                                                                                    if(PageActivity.this.downloader != null)
                                                                                    {
                                                                                        PageActivity.this.downloader.removeFromDownloadListeners();
                                                                                        PageActivity.this.downloader.stopPagesLoad();
                                                                                    }
                                                                                             
                                                                                    PageActivity.this.downloader = new PageListDownloader(PageActivity.this);
                                                                                    PageActivity.this.downloader.addListener(PageActivity.this);
                                                                             
                                                                                    PageActivity.this.downloader.start( PageActivity.this.issueId,
                                                                                                                        PageActivity.this.orientation);
                                                                             
                                                                                    PageActivity.this.isPageJumpReportSent = true;
                                                                                    PageActivity.this.pageJumpSource = "menu";
                                                                                    PageActivity.this.pageNavigator.getState().set( PageActivity.ISSUEID_KEY, PageActivity.this.issueId);
                                                                                    PageActivity.this.pageNavigator.getState().set( PageActivity.PAGENUM_KEY, PageActivity.this.startPageInIssue);
                                                                                    break;
                                                                                }
                                                                                case IssueDownload.MSG_ISSUERECEIVEFAILED:
                                                                                {
                                                                                    // Nothing to do
                                                                                    break;
                                                                                }
                                                                                default:
                                                                                {
                                                                                    super.handleMessage(msg);
                                                                                    break;
                                                                                }
                                                                            }
                                                                        }                                                           
                                                                    },
                                                                    GalteRoApplication
                                                                        .getInstance()
                                                                            .getCookieString()
                                                                                
                                                                );
                                                }
                                            }
                                            else if( REQUESTINTERSTITIAL_CODE == OnActivityResultProcessor.this.requestCode )
                                            {
                                                // A successful interstitial result records its page
                                                // index, 0 when absent, in the current interstitial
                                                // table. The cover flag is cleared whatever the
                                                // result, so per-page interstitials resume.
                                                if(Activity.RESULT_OK == OnActivityResultProcessor.this.resultCode)
                                                {
                                                    int
                                                    pageIndex =
                                                        OnActivityResultProcessor.this.data.getIntExtra
                                                                (
                                                                    "InterstitialActivity_key_pageIndex",
                                                                    0
                                                                );
                                                    
                                                    InterstitialTable
                                                    interstitialTable =
                                                        GalteRoApplication.
                                                        getInstance().
                                                        openInterstitialTable();
                                                    
                                                    if( null != interstitialTable )
                                                    {
                                                        interstitialTable.setInterstitialViews
                                                                                (
                                                                                    pageIndex
                                                                                );
                                                        
                                                    }
                                                }
                                                
                                                if(PageActivity.this.coverInterstitialShown)
                                                {
                                                    PageActivity.this.coverInterstitialShown =
                                                        false;
                                                }
                                            }
                                        }
                                    }
                                );
        }        
    }

    
    /**
     * run loads the page's large image, from the cache when possible; postOnUIThread keeps it only
     * if the page is still near the visible range, adds it to the bitmap table and reports the
     * page view.
     */
    private class BitmapAsyncDecoder extends BackgroundTaskExecutor.BackgroundTask {

        private int pos;
        private Bitmap result;
        private OnePageGallery gallery;
        private Page page;
        /**
         * True when the bitmap came from the cache, in which case the adapter is not notified
         * again.
         */
        private boolean mIsBitmapObtainedFromCache;

        public BitmapAsyncDecoder(OnePageGallery pageViewGallery, Page pageToView, int position) {
            this.pos = position;
            this.gallery = pageViewGallery;
            this.page = pageToView;
        }

        @Override
        public void run() {
            String name = this.page.getLargeFileName();
            
            // A page without a large file leaves result null, and postOnUIThread logs the failure.
            if(null == name)
            {
                Log.e("BitmapAsyncDecoder", "Page without loaded image file at position " +
                		              PageActivity.this.position);
            }
            else
            {
                // The cache is checked first; only a miss decodes the file, into the shared
                // scratch buffer.
                this.result = GalteRoApplication.getGalleryBitmapTable().getBitmap(name);
                           
                if ( null != this.result )
                {
                    this.mIsBitmapObtainedFromCache = true;
                }
                else 
                {
                    this.mIsBitmapObtainedFromCache = false;
                    this.result =
                        BitmapHelper.loadFromFile
                            ( 
                                name,
                                PageActivity.this.mBitmapDecodeTmp
                            );
                }
            }
        }

        @Override
        public void postOnUIThread()
        {
            int currentGStart = gallery.getFirstVisiblePosition(),
                currentGEnd = gallery.getLastVisiblePosition();                                        

            // The same widened range as smartGalleryUpdate is checked again, since the gallery may
            // have scrolled during the decode. Example: visible 5 to 6 and pos 8 means the bitmap
            // is recycled rather than kept.
            if(    ( this.result == null )
                || (    ( pos < (currentGStart - 1) )
                     || ( pos > currentGEnd )
                   )
              )
            {
                if(this.result != null)
                {
                    this.result.recycle();
                }
                else
                {
                    Log.v("BitmapAsyncDecoder",
                          "Fail when decoding file for\n[" + pos + ",'" +
                          this.page.getLargeFileName() + "']");
                }
            }
            else
            {
                GalleryBitmapTable gbtInst = GalteRoApplication.getGalleryBitmapTable();
            
                // Purging before adding keeps the table to bitmaps near the visible range, with
                // the new one stored by gallery position and file name.
                gbtInst.purgeUnusedBitmaps(currentGStart, currentGEnd);
            
                gbtInst.addBitmap
                    (
                        this.pos,
                        this.page.getLargeFileName(),
                        this.result
                    );
                                
                if( ! this.mIsBitmapObtainedFromCache )
                {
                    // Only freshly decoded bitmaps trigger an adapter refresh.
                    PageActivity.this.adapter.notifyDataSetChanged();
                }
                
                // The page view is reported only when its bitmap was actually placed.
                PageActivity.this.pageViewReporting
                                        (
                                            this.page
                                        );            
            }
        }
    }
    
}
