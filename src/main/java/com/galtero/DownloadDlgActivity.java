/*
 * Shows a download dialog for one issue. The shared parallel downloader fetches the cover first.
 * Its success or failure callback calls continueLoad, which requests the issue record; when that
 * record arrives, contentLoaders starts the contents, advertisers and media-list loaders. Each
 * loader result decrements loaderCount and calls checkAllLoadersCompletion, which hides the
 * progress bar and fills the contents list once the count reaches zero. The download button
 * compares free storage with an estimate from the issue's page size, then either starts a full
 * download or asks the user to confirm. The view-online button opens PageActivity at the saved
 * page.
 */
package com.galtero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtero.db.CurrentPageHelper;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.AdvertisersDownloader;
import com.galtero.downloader.AuthorizationDB2;
import com.galtero.downloader.ContentsDownloader;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.helper.BitmapHelper;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.AdvertisersServerPresentation;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Advertiser;
import com.galtero.structure.Content;
import com.galtero.ui.adapter.ContentAdapter;
import com.jalrevo.theactuary.R;

import java.util.List;

public class DownloadDlgActivity extends ManagedActivity 
	implements ContentsDownloader.IIssueContentListener, AdvertisersDownloader.IAdvertisersListener,
	MediaLinksDownloader.IOnMediaDataLoadFinishListener, IOnDownloadCompleteListener{
	
	/**
	 * Extra key under which the caller passes the issue id; onCreate reads it with getInt, so a
	 * missing key yields 0.
	 */
	public static final String ISSUEID_KEY="issueId";
	private static final String LOG_TAG = "DownloadDlgActivity";
	/**
	 * Number of loader results checkAllLoadersCompletion waits for; the contents, advertisers and
	 * media-list callbacks each decrement it once.
	 */
	private static final int LOADERS_COUNT=3;
	/**
	 * Width in pixels the cover thumbnail is fitted to, and also the side of the black square used
	 * when no cover bitmap is available.
	 */
	private static final int ISSUE_THUMB_WIDTH=120;
	/**
	 * Dialog id passed to showDialog by the download button and matched in onCreateDialog.
	 */
	private final static int DIALOG_NOFLASHSTORAGE = 1; 

	private ImageView thumb;
	private ListView lv;
	private CheckBox withMediaCheckbox;
	private TextView issueTextView;
	
	/**
	 * Contents chosen in onIssueContentLoad; if it is still null when loading completes, the list
	 * view is hidden.
	 */
	private List<Content> mIssueContent = null;
	
	private ContentAdapter mContentAdapter=null;
	
	private AdvertisersDownloader mAdvLoader = null;
	private IssueDownload issueLoader;
	private ContentsDownloader contentLoader;
	private MediaLinksDownloader richMediaDetector;
	
	/**
	 * Loader results still outstanding; onCreate sets it to LOADERS_COUNT.
	 */
	private int loaderCount;
	/**
	 * Derived from display dimensions in onCreate and used to pick landscape contents.
	 */
	private int orientation;
	
	private ParallelDownloader mDL;
	/**
	 * Group id of the cover download. It is set to -1 once that download is handled, so later
	 * callbacks for other groups are ignored and onDestroy does not remove it again.
	 */
	private int mCoverLoadGroup;
	
	private Button dlButton;
	private Button olButton;
	private int issueId;
	private int magazineId;
	/**
	 * Issue record delivered by IssueDownload. The download button, the storage estimate and
	 * reportDownload dereference it, so both buttons stay disabled until contentLoaders runs after
	 * it is set.
	 */
	private Issue issue;
	/**
	 * Cleared only when the user opens the issue online, so onDestroy keeps the stats collector's
	 * issue id for PageActivity.
	 */
	private boolean mResetIssueIdOnFinish = true;
	
    /**
     * Set when a full download starts, so further clicks on the button or on the dialog's OK do
     * not start a second one.
     */
    private boolean dlButtonExternallyBlocked;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dl_dlg);
		
		LLSubsystemInit.initLowLevelClasses(this);
		DisplayHelper dh = DisplayHelper.getInstance();
        dh.init(this);
        
        // Portrait only when the display is taller than wide; a square display counts as
        // landscape.
        orientation = (dh.getDisplayHeight() > dh.getDisplayWidth())? Configuration.ORIENTATION_PORTRAIT:Configuration.ORIENTATION_LANDSCAPE;
        
        // The listener is added before the cover download is queued below, so the cover's
        // completion callback reaches this activity.
        GalteRoApplication.getInstance().getBackgroundExecutor().registerBackgroundTaskConsumer(this);
        mDL = GalteRoApplication.getParallelDownloaderInstance();
        mDL.addListener(this);
		loaderCount=LOADERS_COUNT;
				
		thumb = (ImageView)findViewById(R.id.dl_dlg_thumb);
		lv = (ListView)findViewById(R.id.dl_dlg_contents);
		dlButton=(Button)findViewById(R.id.dl_dlg_download_btn);
		olButton=(Button)findViewById(R.id.dl_dlg_view_online_btn);
		
		// An allow_view_online integer resource of 0 hides the view-online button entirely.
		if (0 == getResources().getInteger(R.integer.allow_view_online) ){
			olButton.setVisibility(View.GONE);
		}

		issueTextView=(TextView)findViewById(R.id.dl_dlg_issue_name);
		withMediaCheckbox=(CheckBox)findViewById(R.id.dl_dlg_media_check);
		
		Bundle bdl=getIntent().getExtras();
		issueId=bdl.getInt(ISSUEID_KEY);
		
        GalteRoApplication.getStatsCollectorInstance().setIssueId(issueId);
        GalteRoApplication.getStatsCollectorInstance().resetCurrentPageId();
		
		IssueListPartialDownloader.Magazine.Issue issue = GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine().getIssueByID(issueId);
		// The magazine id comes from a string resource; parseInt throws if it is not an integer.
		magazineId=Integer.parseInt(GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id));
		issueTextView.setText(issue.getIssueName());
		
		IssueListPartialDownloader.Magazine arch = GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine();
		IssueListPartialDownloader.Magazine.Issue issueData = arch.getIssueByID(issueId);
		
		// Cover loading; the rest of the loaders start once it finishes
		mCoverLoadGroup = mDL.downloadPersistently(issueData.getImgURL320(), issueId, null);
		
		dlButtonExternallyBlocked=false;
        dlButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!dlButtonExternallyBlocked){
					// Free bytes are available blocks times block size, multiplied in a long. For
					// example, 2,000,000 blocks of 4096 bytes give 8,192,000,000 bytes, which
					// divided by 1024*1024 is 7812.5 MB.
					StatFs sfs  = new StatFs(GalteRoApplication.getExternalFiles().getAbsolutePath());
					long nFreeBytes = sfs.getAvailableBlocks();
					nFreeBytes *= sfs.getBlockSize();
					currentFreeSize = nFreeBytes / (1024F * 1024F);
					
					// The estimate is the issue's pages size scaled by 1.5 and compared against
					// free megabytes; a pages size of 200 gives 300.
					estimatedSize=DownloadDlgActivity.this.issue.getPagesSize()*1.5f;
					
					// A strict comparison: an estimate equal to the free space goes to the
					// confirmation dialog.
					if(estimatedSize<currentFreeSize){
							dlButtonExternallyBlocked=true;
							boolean withMedia=withMediaCheckbox.isChecked();
							FullIssueDownloadProcessor dlProc=FullIssueDownloadProcessor.getInstance();
							dlProc.fullDownload(magazineId, issueId,withMedia);
							// Marks the issue as blocked and downloaded in the main issue cache
							// before reporting the download and closing the dialog.
							GalteRoApplication.getInstance().blockEntryToIssue(issueId, true);
							GalteRoApplication.getInstance().getMainActivityIssueCache().setDownloaded(issueId, true);
							reportDownload();
				            finish();
					}
					else{	// not enough storage, ask the user
						// The dialog is built by onCreateDialog, which formats estimatedSize and
						// currentFreeSize into its message.
						showDialog(DIALOG_NOFLASHSTORAGE);
					}
				}
			}
		});
		// Enabled only in contentLoaders, after the issue record has arrived.
		dlButton.setEnabled(false);
		
		olButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LocalPreferences pfs = LocalPreferences.getInstance();
				Intent intent = new Intent(DownloadDlgActivity.this, PageActivity.class);
				intent.putExtra("issueId", issueId);
                // Opens at the page CurrentPageHelper has saved for this magazine and issue.
                intent.putExtra("pageNum", 
                        CurrentPageHelper.getInstance(DownloadDlgActivity.this).getCurrentPage(magazineId, issueId));
                mResetIssueIdOnFinish=false;
                GalteRoApplication.getInstance().closeInterstitialTable();
                pfs.setGalleryOpenFromIssueList(true);
                startActivity(intent);
                finish();
			}
		});
		
		olButton.setText(R.string.view_online);
		olButton.setEnabled(false);
	}

    @Override
    public void onNoSDCardListener() {
    }

	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// Only the cover group is handled here; other downloads reported by the shared downloader
		// are ignored.
		if (mCoverLoadGroup == dsi.groupId){
			// Loading of main(top) cover failed.
			mCoverLoadGroup = -1;
			
			// A black square placeholder lets loading continue without a cover.
			Bitmap coverImage = Bitmap.createBitmap(ISSUE_THUMB_WIDTH, ISSUE_THUMB_WIDTH, Bitmap.Config.ARGB_8888);
			coverImage.eraseColor(Color.BLACK);
			continueLoad(coverImage);
		}
	}

	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		if (mCoverLoadGroup == dsi.groupId){
			// Main(top) cover loaded
			mCoverLoadGroup = -1;
			// Decoding can return null, which also falls back to the black placeholder.
			Bitmap coverImage = BitmapHelper.loadFromFile(dsi.local, null);
			if (coverImage == null){
				coverImage = Bitmap.createBitmap(ISSUE_THUMB_WIDTH, ISSUE_THUMB_WIDTH, Bitmap.Config.ARGB_8888);
				coverImage.eraseColor(Color.BLACK);
			}
			continueLoad(coverImage);
		}
		
	}
	
	/**
	 * Shows the cover fitted to ISSUE_THUMB_WIDTH and recycles the source bitmap. It then requests
	 * the issue record; the handler below drives the next step from the result.
	 */
	private void continueLoad(Bitmap thumbBitmap){
		if (thumb != null){
			thumb.setImageBitmap(BitmapHelper.fitWidth(thumbBitmap, ISSUE_THUMB_WIDTH));
			thumbBitmap.recycle();
		}
		
		// Load Issue and prepare next load after this.
		issueLoader = new IssueDownload(issueId,new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				// On success, stores the issue and starts the remaining loaders. On failure,
				// counts one loader as done and clears the issue.
				switch(msg.what){
					case IssueDownload.MSG_ISSUERECEIVED:{	// issue received
						issue = (Issue)msg.obj;
						contentLoaders();
					}
					break;
					case IssueDownload.MSG_ISSUERECEIVEFAILED:{	// issue receive failed
						Log.v("DonwnloadDLGActivity", "MSG_ISSUERECEIVEFAILED");
						loaderCount--;
						issue=null;
						checkAllLoadersCompletion();
					}
					break;
					
					default:
						super.handleMessage(msg);
				}
				// Drops the loader reference after any message, whatever its type.
				issueLoader = null;
			}
		}, GalteRoApplication.getInstance().getCookieString());
	}
	
	/**
	 * Enables both buttons now that the issue is known and starts the contents and advertisers
	 * downloaders. The media list is read from the database first. A cached list counts as the
	 * media loader's result at once. Otherwise the detector runs and reports through
	 * onMediaListReceived or onMediaListReceiveFail.
	 */
	private void contentLoaders(){
		dlButton.setEnabled(true);
		olButton.setEnabled(true);
		contentLoader = new ContentsDownloader(issueId,this);			
		mAdvLoader = new AdvertisersDownloader(issueId, this);

		richMediaDetector = new MediaLinksDownloader(issueId);
		List<MediaLinksDownloader.MediaDescription> mediaList = richMediaDetector.checkDB(issueId);
		    
		if (mediaList != null) {
		    // The media checkbox is shown only when at least one media item exists.
		    if (mediaList.size() > 0) {
		        withMediaCheckbox.setVisibility(View.VISIBLE);
		    }
		    loaderCount--;
		    checkAllLoadersCompletion();
		} else {
		    richMediaDetector.addListener(this);
		    richMediaDetector.start();
		}
				
	}
	
	@Override
	protected void onDestroy()
	{
		GalteRoApplication app = GalteRoApplication.getInstance();
		app.getBackgroundExecutor().unregisterBackgroundTaskConsumer(this);
		
		// Only a pending cover download, whose group id is positive, is cancelled.
		if (mCoverLoadGroup > 0){
			mDL.removeGroup(mCoverLoadGroup);
			mCoverLoadGroup = -1;
		}
		
		mDL.removeListener(this);
		
        if (mResetIssueIdOnFinish)
        	GalteRoApplication.getStatsCollectorInstance().resetIssueId();
        // Stops the advertisers loader if it has not reported yet; its callbacks null this field.
        if (mAdvLoader != null){
        	mAdvLoader.stop();
        	mAdvLoader = null;
        }

		super.onDestroy();
	}

	@Override
	public void onIssueContentFails(int issueId) {
		loaderCount--;
		mIssueContent = null;
		checkAllLoadersCompletion();
	}

	@Override
	public void onIssueContentLoad(int issueId, SparseArray<List<Content>> iict) {
		// Index 0 holds the default contents; index 1 replaces it in landscape only when exactly
		// two entries exist. A null or empty result leaves mIssueContent unchanged.
		if(null!=iict && iict.size()>0){
			mIssueContent = iict.get(0);
			
			if (orientation == Configuration.ORIENTATION_LANDSCAPE && iict.size() == 2){
				mIssueContent = iict.get(1);	// landscape contents
			}
		}
		
		loaderCount--;
		checkAllLoadersCompletion();
	}

	@Override
	public void onAdvertisersLoadFail() {
		loaderCount--;
		mAdvLoader = null;
		checkAllLoadersCompletion();
	}

	@Override
	public void onAdvertisersLoadCompleted(
			SparseArray<AdvertisersServerPresentation> advs,
			SparseArray<List<Advertiser>> advsList) {
		loaderCount--;
		mAdvLoader = null;
		checkAllLoadersCompletion();
	}
	
	@Override
	public void onMediaListReceiveFail() {
	    loaderCount--;
	    withMediaCheckbox.setVisibility(View.INVISIBLE);
	    checkAllLoadersCompletion();
	}

	@Override
	public void onMediaListReceived(List<MediaLinksDownloader.MediaDescription> media) {
	    // The checkbox is hidden for an empty media list and shown otherwise.
	    withMediaCheckbox.setVisibility(media.size() == 0 ? View.INVISIBLE : View.VISIBLE);
	    loaderCount--;
	    checkAllLoadersCompletion();
	}
	
	/**
	 * Acts only when the count is exactly zero, so the list is built once all loader results have
	 * arrived.
	 */
	private void checkAllLoadersCompletion() {
		if(0==loaderCount){
			ProgressBar wait = (ProgressBar)findViewById(R.id.dl_dlg_wait);
			wait.setVisibility(View.GONE);
			if (mIssueContent != null)
			{
			    mContentAdapter = new ContentAdapter(this, issueId, mIssueContent, issue);
			    AuthorizationDB2.AuthorizationSettingsForPreview pvwSets = AuthorizationDB2.getAuthSettingsForPreview(issueId);
		       // Preview limits apply only when preview settings exist and there is no cookie
		       // string. The first page is made zero-based: a preview first page of 3 becomes 2.
		       if (pvwSets != null && GalteRoApplication.getInstance().getCookieString() == null) {
		           mContentAdapter.setLimits(pvwSets.getPreviewFirstPage()-1, pvwSets.getPreviewNumPages());
		           mContentAdapter.notifyDataSetChanged();
		        }

				lv.setAdapter(mContentAdapter);
			} else{
				lv.setAdapter(null);
				lv.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Written by the download button's storage check and read when the dialog message is
	 * formatted.
	 */
	private float currentFreeSize;
	private float estimatedSize;
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (DIALOG_NOFLASHSTORAGE == id) {
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            String str = getResources().getString(R.string.fullissueloader_warning_lowstorage);
            // The format string receives the estimate first, then the free space.
            String str2 = String.format(str, estimatedSize, currentFreeSize);
            bld.setMessage(str2);
            bld.setCancelable(false);
            
            bld.setPositiveButton(R.string.storageSelectionOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// Uses the same guard as the download button, so confirming cannot start a
                	// second download.
                	if(!dlButtonExternallyBlocked){
    					dlButtonExternallyBlocked=true;
    					boolean withMedia=withMediaCheckbox.isChecked();
    					FullIssueDownloadProcessor dlProc=FullIssueDownloadProcessor.getInstance();
    					dlProc.fullDownload(magazineId, issueId,withMedia);
    					GalteRoApplication.getInstance().blockEntryToIssue(issueId, true);
    					GalteRoApplication.getInstance().getMainActivityIssueCache().setDownloaded(issueId, true);
    					reportDownload();
                        dismissDialog(DIALOG_NOFLASHSTORAGE);
                        finish();
                	}
                }
            });
            
            bld.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissDialog(DIALOG_NOFLASHSTORAGE);
                }
            });
            dialog = bld.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Reports the issue's page count plus one for each addon present; 40 pages with both addons
     * reports 42.
     */
    private void reportDownload() {
    	Issue current=issue;
    	int reportIssueId=current.getIssueId();
    	int nPages=current.getPagesSize();
    	if (current.getLeftAddon()!=null){
    		nPages++; 
    	}
    	if (current.getRightAddon()!=null){
    		nPages++;
    	}
		
		GalteRoApplication.getStatsCollectorInstance().reportDownloadIssue(current.getPrinterId(), current.getPublisherId(), reportIssueId, nPages);
	}

}
