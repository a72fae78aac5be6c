/*
 * Shows a magazine's issues in one of three views (a grid, a horizontal gallery or a list) and
 * lets three buttons switch between them. onCreate wires up the views and registers this activity
 * with the connectivity monitor, the background executor and the issue-list loader, then starts
 * loading the list either once or on a repeating daemon Timer. Each onLoadIssueListCompleted
 * callback drives a progress dialog. When the reported step reaches the preload target, it posts
 * UpdateIssueCacheBackgroundEvent. That event decodes a banner bitmap off the UI thread, then on
 * the UI thread builds the adapter, reveals the header, starts the full-issue downloader,
 * dismisses the wait dialog and releases mCoverListLoadingLatch. Threads started from
 * onActivityResult block on that latch before refreshing the adapter. The current view mode lives
 * only in the visibility of the three views, and getGalleryViewMode reads it back from there.
 */
package com.galtero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtero.db.CurrentPageHelper;
import com.galtero.db.DBHelper;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.IOnLoadingFullIssueListener;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.IssuesListTimerDownloader;
import com.galtero.downloader.OrientationMonitor;
import com.galtero.helper.BitmapHelper;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.BackgroundTaskExecutor;
import com.galtero.origin.ConnectivityMon;
import com.galtero.origin.FileCache;
import com.galtero.origin.IOnConnectivityChangedListener;
import com.galtero.structure.Issue;
import com.galtero.structure.News;
import com.galtero.ui.NewIssueView;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.action.BackgroundAudio;
import com.galtero.ui.action.BackgroundAudioStarter;
import com.galtero.ui.action.WebAction;
import com.galtero.ui.mediadeck.MediaDeck;
import com.jalrevo.theactuary.R;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * Acts both as the screen and as the callback target for connectivity changes, the media deck,
 * issue-list loading and full-issue downloads, so every listener added in onCreate or
 * postOnUIThread is removed again in onDestroy.
 */
public class NewIssueGalleryActivity extends ManagedActivity implements
			IOnConnectivityChangedListener,
			IMediaDeckContainer,
			IssuesListTimerDownloader.IOnIssuesListDownloadCompleteListener,
			IOnLoadingFullIssueListener {

	public static final boolean DEBUG_SHOW_PRINTTODIGDIALOG = false;
	public static final boolean DEBUG_DONT_LOAD_LARGE_COVERS = false;

	private static final String LOG_TAG = "NewIssueGalleryActivity";

	/**
	 * Dialog ids handled by onCreateDialog; DIALOG_WAIT must be shown with a Bundle holding
	 * "numIssues", and DIALOG_COVERLOADERROR with "issueName" and "coverURL".
	 */
	private static final int DIALOG_WAIT = 1;
	private static final int DIALOG_NOLIST = 2;
	/**
	 * For this id onCreateDialog builds nothing and hands back whatever mPrint2DigDialog holds at
	 * that moment.
	 */
	private static final int DIALOG_VARIABLEDATA_ID = 38763;

	private static final int DIALOG_ARCHIVELOADERROR = 38764;
	private static final int DIALOG_COVERLOADERROR   = 38765;

	private Timer mIssueListUpdateTimer;
	/**
	 * True from onCreate until the first postOnUIThread run; while it is true, list callbacks feed
	 * the progress dialog, and clearing it makes the full-issue listener registration and restart
	 * happen only once.
	 */
	private boolean progressDialogShown;
	private Handler mUINewsHandler;
	private Gallery mGallery;
	private GridView mThumbsView;
	private ListView mListView;
	private ImageButton mThumbsButton;
	private ImageButton mFullButton;
	private ImageButton mListButton;
	private ImageButton mSubscribeButton;
	private ImageButton mSearchButton;
	private ImageButton mLockButton;
	private EditText mSearchTitlesText;
	/**
	 * Count of one, released in postOnUIThread; OnActivityResultProcessor threads wait on it so
	 * that they never refresh an adapter that has not been created yet, and once released it stays
	 * open for the life of the activity.
	 */
	private CountDownLatch mCoverListLoadingLatch;
	private PageNavigator mPageNavigator;
	private Dialog mPrint2DigDialog;

	private FileCache mFileCache;
	/**
	 * Connectivity snapshot copied into each new NewIssueGalleryAdapter when it is built;
	 * onConnectivityChanged keeps it current.
	 */
	private boolean mIsConnected;
	/**
	 * The issue-list step at which the cover cache event fires, capped by the issue count in
	 * onLoadIssueListCompleted.
	 */
	private int mNumCoversToPreload;
	/**
	 * Read once in onCreate and never updated afterwards; it decides the deck and cell sizes and
	 * the right-to-left index mapping, and is handed back to OrientationMonitor in onDestroy.
	 */
	private int mOrientation;
	/**
	 * Set only by onBackPressed; when true, onDestroy also resets news and shuts down the
	 * application-wide downloaders and database, which otherwise survive a plain destroy such as a
	 * configuration change.
	 */
	private boolean isBackKeyExit;
	private RelativeLayout mHeaderLayout;
	private ImageView mBackgroundLogoImage;
	private ImageView mSkyScraperImage;
	private TextView mMagazineNameView;
	/**
	 * Last search text that was accepted; a search that matches nothing puts this text back into
	 * the input line.
	 */
	private String mCurrSearchTitle;
	/**
	 * Non-null only from the moment DIALOG_WAIT is created until onDestroy;
	 * UpdateIssueCoverProgressDialogEvent checks it before setting progress.
	 */
	private ProgressDialog mCoverLoadProgressDialog;
	private MediaDeck mMediaDeck;
	private MenuItem wishlistItem;

	/**
	 * Holds only the most recently started result thread; the thread clears this field itself from
	 * its posted UI runnable, and onDestroy interrupts whatever is still here.
	 */
	private OnActivityResultProcessor mOnActivityResultThread;
	private IssuesListTimerDownloader mIssueListLoader;
	private FullIssueDownloadProcessor mFullIssueLoadProcessor;
	/**
	 * Non-null while a cache task is queued or running, so onDestroy can cancel it; postOnUIThread
	 * sets it back to null when it finishes.
	 */
	private UpdateIssueCacheBackgroundEvent mSetupIssueCacheEvent;

	private ConnectivityMon mConnectivityMonitor;

	/**
	 * The order of steps matters: every view and button is looked up before setGalleryViewMode
	 * touches them, setLayout initialises DisplayHelper before initDeck reads display sizes from
	 * it, and the latch exists before the loader listener is added and loading starts, because
	 * those callbacks lead to the latch being counted down.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.newissuegallery);
		mUINewsHandler = new Handler();
		mThumbsView = (GridView) findViewById(R.id.issueGalleryThumbsViewLayout);
		mGallery = (Gallery) findViewById(R.id.issueGalleryFullViewLayout);
		mListView = (ListView) findViewById(R.id.issueGalleryListViewLayout);
		GalteRoApplication app = GalteRoApplication.getInstance();
		mNumCoversToPreload = app.getResources().getInteger(R.integer.numberOfPreloadedCoverImages);

		LLSubsystemInit.initLowLevelClasses(this);

		// Registers this activity as a consumer so that postBackgroundTask and
		// cancelBackgroundTask can name it; this is paired with the unregister call in onDestroy.
		app.getBackgroundExecutor().registerBackgroundTaskConsumer(this);

		mOrientation = OrientationMonitor.getInstance().getCurrentOrientation();
		mFullIssueLoadProcessor = FullIssueDownloadProcessor.getInstance();
		mConnectivityMonitor = ConnectivityMon.getInstance();
		mConnectivityMonitor.addListener(this);
		mHeaderLayout = (RelativeLayout) findViewById(R.id.issueGalleryHeaderLayout);
		// The header and the page navigator stay hidden until postOnUIThread shows them after the
		// first usable list load.
		mHeaderLayout.setVisibility(View.INVISIBLE);

		mPageNavigator = (PageNavigator) findViewById(R.id.issueGalleryPageNavigator);
		mPageNavigator.setVisibility(View.INVISIBLE);

		mSearchTitlesText   = (EditText)   findViewById(R.id.issueGallerySearchInputLine);

		mThumbsButton       = (ImageButton) findViewById(R.id.gridViewModeButton);
		mThumbsButton.setOnClickListener(new ViewModeButtonListener(GalleryViewMode.THUMBS));
		mFullButton         = (ImageButton) findViewById(R.id.galleryViewModeButton);
		mFullButton.setOnClickListener(new ViewModeButtonListener(GalleryViewMode.FULL));
		mListButton         = (ImageButton) findViewById(R.id.listViewModeButton);
		mListButton.setOnClickListener(new ViewModeButtonListener(GalleryViewMode.LIST));

		mSubscribeButton    = (ImageButton) findViewById(R.id.penButton);
		mLockButton         = (ImageButton) findViewById(R.id.subscribeButton);
		mSearchButton       = (ImageButton) findViewById(R.id.searchButton);
		mMagazineNameView   = (TextView)    findViewById(R.id.magazineName);
		mSkyScraperImage    = (ImageView)   findViewById(R.id.issueGallerySkyscraperImage);

		// From here on exactly one of the three views is visible, and getGalleryViewMode depends
		// on that being so.
		setGalleryViewMode(GalleryViewMode.THUMBS);
		setLayout();
		initDeck();
		mBackgroundLogoImage = (ImageView) this.findViewById(R.id.main_bg);
		mBackgroundLogoImage.setImageBitmap(app.getMainBackgroundBitmap());
		mBackgroundLogoImage.setVisibility(View.VISIBLE);
		// Set early so that the first list callbacks set up the progress dialog even when the list
		// comes from a local copy rather than the server.
		progressDialogShown = true;
		mIsConnected = mConnectivityMonitor.isConnected();
		mFileCache = app.getFileCacheInstance();
		mFileCache.clearTemporaries();
		mCoverListLoadingLatch = new CountDownLatch(1);
		mIssueListLoader = app.getIssuesListLoader();
		mIssueListLoader.addListener(this);

		// The resource gives hours, converted here to milliseconds; for example 6 becomes 6 ×
		// 3,600,000 = 21,600,000 ms. The product is computed in int before it is widened, so it
		// only fits for values up to 596 hours.
		final long period = getResources().getInteger(R.integer.issues_list_update_interval) * 3600 * 1000;

		// Any interval of at least one hour gives a repeating daemon timer whose first run comes
		// after 100 ms; its task runs on the timer thread, which is why it calls postInvalidate
		// instead of invalidate.
		if (period > 100) {
			try {
				mIssueListUpdateTimer = new Timer(true);
				mIssueListUpdateTimer.schedule(new TimerTask() {
					@Override
					public void run () {
						getGalleryView().postInvalidate();
						mIssueListLoader.load();
					}
				}, 100, period);
			} catch (Resources.NotFoundException e) {
				Log.e(LOG_TAG, "Resource was not found, it is absent or have duplicate value");
				getGalleryView().postInvalidate();
				mIssueListLoader.load();
			}
		} else {
			// A zero or negative interval means the list is loaded exactly once and no timer is
			// created.
			mIssueListLoader.load();
		}
        
        Config.getInstance().resetShowHelpTable();
	}
	
	
	@Override
	protected void onStart () {
		// The editor listeners are attached again on every start; both of them send Enter to
		// requestUpdateIssueListView.
		super.onStart();
		IssueListPartialDownloader archive = GalteRoApplication.getInstance().getIssueListPartialDownloader();
		archive.getMagazine();

		mSearchTitlesText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Masking with IME_MASK_ACTION strips the IME flag bits, so only the action id is
				// compared; IME_NULL comes from hardware Enter, while NEXT and DONE come from soft
				// keyboards.
				int action = actionId & EditorInfo.IME_MASK_ACTION;
				boolean enterPressed = action == EditorInfo.IME_NULL;			// For hardware keyboard
				enterPressed |= action == EditorInfo.IME_ACTION_NEXT;
				enterPressed |= action == EditorInfo.IME_ACTION_DONE;

				if (enterPressed) {
					return requestUpdateIssueListView();
				} else {
					return false;
				}
			}
		});
		mSearchTitlesText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacting only on ACTION_UP means a single press fires once instead of twice,
				// once on down and once on up.
				if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
					return requestUpdateIssueListView();
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume() {

		// A stored position of 0 is treated as "nothing to restore"; if setSelection throws for
		// any other stored position, the view falls back to the first item.
		int currentPosition = GalteRoApplication.getInstance().getIssueGalleryPosition();

		if (currentPosition != 0) {
			try {
				getGalleryView().setSelection(currentPosition);
			} catch (Exception e) {
				getGalleryView().setSelection(0);
			}
		}

		mPageNavigator.invalidateChildren();
		// The navigator is enabled only when its state map carries an "issueId" entry.
		mPageNavigator.setEnabled((mPageNavigator.getState().get("issueId") != null));
		getGalleryView().invalidate();

		super.onResume();
	}

	@Override
	protected void onStop() {
		mSearchTitlesText.setVisibility(View.INVISIBLE);
		
		super.onStop();
	}
	

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// The navigator buttons are reinitialised each time the window regains focus; losing
			// focus changes nothing.
			mPageNavigator.reInitButton();
		}
		
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Listeners are detached and pending work is cancelled first, and only after that are the
	 * shared subsystems stopped; the bitmap cache and the paint parameters are cleared on every
	 * destroy, not just on a back-key exit.
	 */
	@Override
	protected void onDestroy() {

		OrientationMonitor.getInstance().setLastOrientation(mOrientation);

		if (mOnActivityResultThread != null) {
			try {
				// The interrupt makes the thread's latch await throw InterruptedException, so it
				// returns without posting its refresh.
				mOnActivityResultThread.interrupt();
			} catch (Throwable th) {
				// to keep non-disturbing ;-)
			}
		}

		if (mIssueListLoader != null) {
			mIssueListLoader.removeListener(this);
		}
		mIssueListLoader = null;

		if (mSetupIssueCacheEvent != null) {
			// Cancels the pending cache task that was registered under this consumer, then forgets
			// it.
			GalteRoApplication.getInstance().getBackgroundExecutor().cancelBackgroundTask(this, mSetupIssueCacheEvent);
			mSetupIssueCacheEvent = null;
		}

		GalteRoApplication.getInstance().getBackgroundExecutor().unregisterBackgroundTaskConsumer(this);
		// removeDialog discards the stored wait dialog, so a new activity instance builds its own.
		removeDialog(DIALOG_WAIT);
		mCoverLoadProgressDialog = null;

		if (mConnectivityMonitor != null) {
			mConnectivityMonitor.removeListener(this);
			mConnectivityMonitor.shutdown();
			mConnectivityMonitor = null;
		}

		if (mIssueListUpdateTimer != null) {
			mIssueListUpdateTimer.cancel();
		}

		if (mFullIssueLoadProcessor != null) {
			mFullIssueLoadProcessor.removeFullDownloadListener(this);
			mFullIssueLoadProcessor.stopFullDownloader();
		}

		GalteRoApplication appInst = GalteRoApplication.getInstance();

		if (isBackKeyExit) {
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
		// The flag is set before super.onBackPressed finishes the activity, so it is already true
		// when onDestroy runs.
		this.isBackKeyExit = true;
		BackgroundAudio bga = GalteRoApplication.getInstance().getBackgroundAudio();
		if (bga != null) {
			bga.release();
		}
		BackgroundAudioStarter.release();
		super.onBackPressed();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Each result starts a new processor thread; the field keeps only the newest one.
		mOnActivityResultThread = new OnActivityResultProcessor(requestCode, resultCode, data);
		mOnActivityResultThread.start();
	}

	/**
	 * Unknown ids return null. Each of the three error dialogs removes itself when cancelled, so
	 * it is rebuilt fresh the next time, and then finishes the activity.
	 */
	@Override
	protected Dialog onCreateDialog(final int id, Bundle args) {
		Dialog result = null;
		Resources res = getResources();

		switch (id) {
		case DIALOG_WAIT:
			mCoverLoadProgressDialog = new ProgressDialog(this);
			mCoverLoadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mCoverLoadProgressDialog.setMessage(res.getText(R.string.msg_wait));
			mCoverLoadProgressDialog.setCancelable(false);
			// The bar's maximum is the issue count, and later updates set the loader's currentStep
			// directly as progress; for example 40 issues at step 10 shows 10 of 40.
			mCoverLoadProgressDialog.setMax(args.getInt("numIssues"));
			mCoverLoadProgressDialog.setProgress(0);
			result = mCoverLoadProgressDialog;
			this.progressDialogShown = true;
			break;
			
		case DIALOG_NOLIST:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(final DialogInterface d) {
					removeDialog(id);
					finish();
				}
			});
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.issueListErrorString);
			result = builder.create();
			break;

		case DIALOG_ARCHIVELOADERROR:
			AlertDialog.Builder archiveErrBuilder = new AlertDialog.Builder(this);
			archiveErrBuilder.setCancelable(true);
			archiveErrBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(final DialogInterface d) {
					removeDialog(id);
					finish();
				}
			});
			archiveErrBuilder.setMessage(R.string.issueListErrorString);
			archiveErrBuilder.setTitle(R.string.networkError);
			result = archiveErrBuilder.create();
			break;

		case DIALOG_COVERLOADERROR:
			AlertDialog.Builder coverLoadErrBuilder = new AlertDialog.Builder(this);
			// Both strings go straight into the message text; when a key is absent from the
			// Bundle, its value concatenates as "null".
			String issueName = args.getString("issueName");
			String coverUrl = args.getString("coverURL");
			coverLoadErrBuilder.setCancelable(true);
			coverLoadErrBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(final DialogInterface d) {
					removeDialog(id);
					finish();
				}
			});
			coverLoadErrBuilder.setTitle(R.string.networkError);
			coverLoadErrBuilder.setMessage(
					"Cannot load cover for issue '"+ issueName +"'. "
					+ "Image URL is '"+ coverUrl +"'");
			result = coverLoadErrBuilder.create();
			break;

		case DIALOG_VARIABLEDATA_ID:
			result = mPrint2DigDialog;
			break;

		default:
			break;
		}

		return result;
	}


	/**
	 * The views' visibility is the only place the mode is stored. Adapters are dropped from the
	 * two views being hidden, so the views share no adapter, and callers must call createViews
	 * afterwards to give the visible view a fresh one.
	 */
	private void setGalleryViewMode(GalleryViewMode mode) {
		boolean isThumbsViewMode = mode.equals(GalleryViewMode.THUMBS) ? true : false;
		boolean isFullViewMode   = mode.equals(GalleryViewMode.FULL) ? true : false;
		boolean isListViewMode   = mode.equals(GalleryViewMode.LIST) ? true : false;

		mThumbsView.setVisibility((isThumbsViewMode) ? View.VISIBLE : View.GONE);
		mGallery.setVisibility((isFullViewMode) ? View.VISIBLE : View.GONE);
		mListView.setVisibility((isListViewMode) ? View.VISIBLE : View.GONE);

		switch (mode) {
			case THUMBS:
				mListView.setAdapter(null);
				mGallery.setAdapter(null);
				mFullButton.setImageResource(R.drawable.nigv_fullview_inactive);
				mListButton.setImageResource(R.drawable.nigv_listview_inactive);
				mThumbsButton.setImageResource(R.drawable.nigv_thumbsview_active);
				break;

			case FULL:
				mThumbsView.setAdapter(null);
				mListView.setAdapter(null);
				mThumbsButton.setImageResource(R.drawable.nigv_thumbsview_inactive);
				mListButton.setImageResource(R.drawable.nigv_listview_inactive);
				mFullButton.setImageResource(R.drawable.nigv_fullview_active);
				break;

			case LIST:
				mThumbsView.setAdapter(null);
				mGallery.setAdapter(null);
				mThumbsButton.setImageResource(R.drawable.nigv_thumbsview_inactive);
				mFullButton.setImageResource(R.drawable.nigv_fullview_inactive);
				mListButton.setImageResource(R.drawable.nigv_listview_active);
				break;

			default:
				break;
		}
	}


	/**
	 * Maps the current mode to its view; it inherits the IllegalStateException that
	 * getGalleryViewMode throws when more or fewer than one view is visible.
	 */
	private AdapterView<?> getGalleryView() {
		AdapterView<?> ret = null;

		switch (getGalleryViewMode()) {
			case THUMBS:
				ret = mThumbsView;
				break;

			case FULL:
				ret = mGallery;
				break;

			case LIST:
				ret = mListView;
				break;

			default:
				throw new IllegalStateException("getGalleryViewMode() returned with incorrect state " + getGalleryViewMode());
		}

		return ret;
	}


	/**
	 * Exactly one of the three views must be VISIBLE. For example, if the grid and the list were
	 * both visible, it would throw with "(0,8,0)", since VISIBLE is 0 and GONE is 8.
	 */
	private GalleryViewMode getGalleryViewMode() {
		boolean       isGridOn    = mThumbsView.getVisibility() == View.VISIBLE;
		boolean       isGalleryOn = mGallery.getVisibility() == View.VISIBLE;
		boolean       isListOn    = mListView.getVisibility() == View.VISIBLE;
		GalleryViewMode            mode;

		if ((isGridOn == true) && (isGalleryOn == false) && (isListOn == false)) {      // Thumbs
			mode = GalleryViewMode.THUMBS;
		} else if ((isGridOn == false) && (isGalleryOn == true) && (isListOn == false)) {      // Full
			mode = GalleryViewMode.FULL;		
		} else if ((isGridOn == false) && (isGalleryOn == false) && (isListOn == true)) {      // list
			mode = GalleryViewMode.LIST;		
		} else {
			throw new IllegalStateException("Issue gallery layers in incorrect mode! ("+ mThumbsView.getVisibility() + "," + mGallery.getVisibility() + "," + mListView.getVisibility() +")");
		}

		return mode;
	}


	/**
	 * Called when each element container is inflated, so every cell's layout matches the mode that
	 * was active when that cell was created.
	 */
	private int getGalleryElementLayoutId() {
		int ret = 0;

		switch (getGalleryViewMode()) {
			case THUMBS:
				ret = R.layout.newissuegallerythumbviewelement;
				break;

			case FULL:
				ret = R.layout.newissuegalleryfullviewelement;
				break;

			case LIST:
				ret = R.layout.newissuegallerylistviewelement;
				break;

			default:
				throw new IllegalStateException("getGalleryViewMode() returned with incorrect state " + getGalleryViewMode());
		}

		return ret;
	}
	
	
	/**
	 * Always updates the snapshot used by future adapters; only an adapter that is already
	 * attached is told about the change, so before the first createViews the value is merely
	 * stored.
	 */
	@Override
	public void onConnectivityChanged(boolean isConnected) {

		AdapterView<?> card = getGalleryView();
		Adapter galleryAdapter = card.getAdapter();
		mIsConnected = isConnected;

		if (galleryAdapter != null) {
			if (galleryAdapter instanceof NewIssueGalleryAdapter) {
				((NewIssueGalleryAdapter) galleryAdapter).setConnectivity(isConnected);
			}
		}
	}

	/**
	 * Lists the magazine's issues. When connected it shows every issue; when offline it shows only
	 * issues whose ids appear in the fullissues table. Right-to-left magazines have their order
	 * reversed in landscape and their cells swapped in pairs in portrait.
	 */
	private class NewIssueGalleryAdapter extends BaseAdapter {

		/**
		 * The adapter's own connectivity flag, which can differ from the activity's because of the
		 * compatibility resource checked in setConnectivity.
		 */
		private boolean mIsConnected;
		private IssueListPartialDownloader.Magazine mIssueArchive;
		private boolean mIsRightToLeft;
		/**
		 * issueLoadedFlags[i] is true when the archive issue at index i has a row in fullissues,
		 * and loadedIssueCount is the number of true entries, i.e. the offline item count.
		 */
		private boolean[] issueLoadedFlags;
		private int loadedIssueCount;

		/**
		 * The flags are always read from the database here, even when the adapter starts out
		 * connected.
		 */
		public NewIssueGalleryAdapter() {
			mIssueArchive = GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine();
			mIsRightToLeft = mIssueArchive.isRightToLeft();
			getIssueLoadedFlags();
			mIsConnected = NewIssueGalleryActivity.this.mIsConnected;
		}

		public void setConnectivity(boolean connected) {
			// When this resource equals 1 the adapter always behaves as connected, so the offline
			// filtering never applies.
			if (getResources().getInteger(R.integer.znook_compatibility) == 1) {
				mIsConnected = true;
			} else {
				mIsConnected = connected;
			}
			// Going offline re-reads the table, so the filtered list reflects whatever downloads
			// have finished by then.
			if (mIsConnected == false) {
				getIssueLoadedFlags();
			}
			notifyDataSetChanged();
		}

		public int getCount() {
			int count;
			if (mIsConnected) {
				count = mIssueArchive.getIssueCount();
			} else {
				count = loadedIssueCount;
			}
			// In right-to-left portrait an odd count is rounded up to even, adding one cell with
			// no issue in it; for example 5 issues give 6 cells.
			if (mIsRightToLeft) {
				if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
					if ((count & 1) == 1) {
						++count;
					}
				}
			}
			return count;
		}

		/**
		 * Returns the archive index of the pos-th downloaded issue, counting from the start. With
		 * flags [F,T,F,T], pos 0 gives 1 and pos 1 gives 3; a pos past the last downloaded issue
		 * returns the issue count.
		 */
		private int translatePositionLeft(int pos) {
			int issueCount = mIssueArchive.getIssueCount();
			int i;
			int loadedCount = 0;
			for (i = 0; i < issueCount; ++i) {
				if (issueLoadedFlags[i]) {
					if (loadedCount == pos)
						return i;
					++loadedCount;
				}
			}
			return i;
		}

		/**
		 * The same as translatePositionLeft but counting from the end. With flags [F,T,F,T], pos 0
		 * gives 3 and pos 1 gives 1; running past the start returns -1.
		 */
		private int translatePositionRight(int pos) {
			int issueCount = mIssueArchive.getIssueCount();
			int i;
			int loadedCount = 0;
			for (i = issueCount - 1; i >= 0; --i) {
				if (issueLoadedFlags[i]) {
					if (loadedCount == pos)
						return i;
					++loadedCount;
				}
			}
			return i;
		}

		public Object getItem(int position) {
			int count = getCount();
			IssueListPartialDownloader.Magazine.Issue ret = null;

			if (mIsRightToLeft == false) {
				if (mIsConnected) {
					ret = mIssueArchive.getIssue(position);
				} else {
					ret = mIssueArchive.getIssue(translatePositionLeft(position));
				}
			} else {

				// Portrait swaps each pair of cells: an odd p reads p-1, an even p reads p+1,
				// except that the even cell equal to issue count minus 1 is left empty. With 5
				// issues and 6 cells this gives 0→1, 1→0, 2→3, 3→2, 4→empty, 5→4.
				if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
					int ndx = -1;

					if (((position & 1) == 1)) {
						ndx = position - 1;
					} else {

						int i;
						if (mIsConnected) {
							i = mIssueArchive.getIssueCount();
						} else {
							i = loadedIssueCount;
						}
						if (position != --i) {
							ndx = position + 1;
						} else
							ret = null;
					}
					if (ndx >= 0) {
						if (mIsConnected == false)
							ret = mIssueArchive.getIssue(translatePositionLeft(ndx));
						else
							ret = mIssueArchive.getIssue(ndx);
					}
				} else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					// Landscape reverses the order; connected with 5 issues, position 0 shows
					// index 4. Offline it counts downloaded issues from the end, and any other
					// orientation value leaves the result null.
					if (mIsConnected) {
						ret = mIssueArchive.getIssue(count - 1 - position);
					} else {
						ret = mIssueArchive.getIssue(translatePositionRight(position));
					}
				}
			}
			return ret;
		}

		public long getItemId(int position) {
			Object item = getItem(position);
			// the padding cell of a right-to-left portrait layout has no issue
			return (item != null) ? item.hashCode() : position;
		}

		/**
		 * A newly inflated cell gets its container stored as the view's tag and is sized by mode,
		 * while a recycled cell only has its texts cleared. A null or empty issue leaves the cell
		 * blank, which is how the right-to-left padding cell is drawn.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final IssueListPartialDownloader.Magazine.Issue issue = (IssueListPartialDownloader.Magazine.Issue) getItem(position);

			final DisplayHelper dh = DisplayHelper.getInstance();
			NewIssueGalleryElementContainer elementContainer = null;

			if (convertView == null) { // if it's not recycled, initialize some attributes
				elementContainer = new NewIssueGalleryElementContainer();
				convertView = elementContainer.getElementView();
				convertView.setTag(elementContainer);

				switch (getGalleryViewMode()) {
					case THUMBS: {
						int elementHeight;
	
						if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
							// A thumbnail is a third of the display height in landscape and a
							// fifth in portrait; for example an 800 px tall display gives 266 px
							// or 160 px.
							elementHeight = dh.getDisplayHeight() / 3;
						} else {
							elementHeight = dh.getDisplayHeight() / 5;
						}
	
						ViewGroup.LayoutParams lp = convertView.getLayoutParams();
						if (lp == null) {
							// Views inflated with a null parent carry no layout params, so the
							// cell builds its own before setting the size.
							lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
						}
						lp.height = elementHeight;
						convertView.setLayoutParams(lp);
						break;
					}
	
					case FULL: {
						int elementWidth;
	
						// A full-view cell is half the display width in landscape, so two cells
						// fit side by side (1280 px gives 640 px each), and the full width in
						// portrait; list cells keep the size from their layout.
						if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
							elementWidth = dh.getDisplayWidth() / 2;
						} else {
							elementWidth = dh.getDisplayWidth();
						}
	
						ViewGroup.LayoutParams lp = convertView.getLayoutParams();
						if (lp == null) {
							lp = new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT);
						}
						lp.width = elementWidth;
						convertView.setLayoutParams(lp);
						break;
					}
	                
	                default:
	                	break;
				}
			} else {
				elementContainer = (NewIssueGalleryElementContainer) convertView.getTag();
				elementContainer.resetView();
			}

			if (issue != null && issue.isEmpty() == false) {
				elementContainer.setViewForIssue(issue);
			}

			return convertView;
		}

		/**
		 * The array is sized to the issue count on the first call and reused on later calls. Every
		 * issue_id in fullissues is matched against the archive by a linear scan, and ids that
		 * match no archive issue are ignored.
		 */
		private void getIssueLoadedFlags() {
			if (issueLoadedFlags == null) {
				issueLoadedFlags = new boolean[mIssueArchive.getIssueCount()];
			}
			Arrays.fill(issueLoadedFlags, false);
			loadedIssueCount = 0;
			final SQLiteDatabase db = DBHelper.getDBInstance().getFullIssueDB();
			final Cursor cursor = db.query("fullissues",
											new String[] { "issue_id" },
											null, null, null, null, null);
			final int issueCount = mIssueArchive.getIssueCount();

			// moveToFirst comes before the count check, so that the do/while body reads the first
			// row before advancing.
			cursor.moveToFirst();

			if (cursor.getCount()> 0) {
				do {
					int issueId = cursor.getInt(0);

					for (int i = 0; i < issueCount; ++i) {
						if (mIssueArchive.getIssue(i).getIssueId() == issueId) {
							issueLoadedFlags[i] = true;
							++loadedIssueCount;
							break;
						}
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
		}
	}


	/**
	 * A view holder: the element is inflated once per new cell for the current mode, and its child
	 * views are looked up a single time; the separator is absent from some element layouts, which
	 * is why it is null-checked.
	 */
	private class NewIssueGalleryElementContainer {

		private View mElementView;
		private TextView mIssueName;
		private TextView mIssueDescription;
		private TextView mIssueNamePriceSeparator;
		private TextView mIssuePrice;
		private NewIssueView mIssueCoverImage;
		private Button mIssueProgrammableButton1;
		private Button mIssueProgrammableButton2;
		private ProgressBar mIssueDownloadProgressBar;

		public NewIssueGalleryElementContainer() {
			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mElementView = li.inflate(getGalleryElementLayoutId(), null);
			mIssueName = (TextView) mElementView.findViewById(R.id.issueName);
			mIssueDescription = (TextView) mElementView.findViewById(R.id.issueDescription);
			mIssuePrice = (TextView) mElementView.findViewById(R.id.issuePrice);
			mIssueNamePriceSeparator    = (TextView) mElementView.findViewById(R.id.issueNamePriceSeparator);
			mIssueCoverImage = (NewIssueView) mElementView.findViewById(R.id.issueCoverImage);
			mIssueDownloadProgressBar = (ProgressBar)mElementView.findViewById(R.id.issueDownloadProgressBar);
			mIssueProgrammableButton1 = (Button) mElementView.findViewById(R.id.issueProgrammableButton1);
			mIssueProgrammableButton2 = (Button) mElementView.findViewById(R.id.issueProgrammableButton2);
		}

		public View getElementView() {
			return mElementView;
		}

		public TextView getIssueNameView() {
			return mIssueName;
		}
		
		public TextView getIssueDescriptionView() {
			return mIssueDescription;
		}

		public TextView getIssuePriceView() {
			return mIssuePrice;
		}

		public NewIssueView getIssueCoverImageView() {
			return mIssueCoverImage;
		}

		public Button getIssueProgrammableButton1View() {
			return mIssueProgrammableButton1;
		}

		public Button getIssueProgrammableButton2View() {
			return mIssueProgrammableButton2;
		}

		public ProgressBar getIssueDownloadProgressBarView() {
			return mIssueDownloadProgressBar;
		}

		public void setViewForIssue(IssueListPartialDownloader.Magazine.Issue issue) {
			mIssueName.setText(issue.getIssueName());
			mIssueDescription.setText(issue.getDescription());
			// The price row shows only for a non-empty price, with a fixed prefix; for example
			// "2.99" is shown as "Price $ 2.99".
			if ((issue.getPrice() != null) && (!issue.getPrice().equals(""))) {
				mIssuePrice.setVisibility(View.VISIBLE);
				mIssuePrice.setText("Price $ " + issue.getPrice());
				if (mIssueNamePriceSeparator != null) {
					mIssueNamePriceSeparator.setVisibility(View.VISIBLE);
				}
			} else {
				mIssuePrice.setText("");
				mIssuePrice.setVisibility(View.INVISIBLE);
				if (mIssueNamePriceSeparator != null) {
					mIssueNamePriceSeparator.setVisibility(View.INVISIBLE);
				}
			}
			// The issue id is passed to the cover view only while the cover is visible; a hidden
			// cover is never told which issue it belongs to.
			if (mIssueCoverImage.getVisibility() == View.VISIBLE) {
				mIssueCoverImage.setIssueId(issue.getIssueId());
			}
		}

		/**
		 * Clears the texts and hides the price before a recycled cell is reused, so a blank
		 * padding cell does not show the previous issue's text.
		 */
		public void resetView() {
			mIssueName.setText("");
			if (mIssueNamePriceSeparator != null) {
				mIssueNamePriceSeparator.setVisibility(View.INVISIBLE);
			}
			mIssueDescription.setText("");
			mIssuePrice.setText("");
			mIssuePrice.setVisibility(View.INVISIBLE);
			if (mIssueNamePriceSeparator != null) {
				mIssueNamePriceSeparator.setVisibility(View.INVISIBLE);
			}
		}
	}

	private boolean requestUpdateIssueListView() {
		final String text = mSearchTitlesText.getText().toString();
		boolean changeAdapter = (mSearchTitlesText == null) || !mSearchTitlesText.equals(text);

		if (changeAdapter) {
			final List<Issue> issues = filterIssuesByName(text);

			if (issues.size() == 0) {
				mSearchTitlesText.setText(mCurrSearchTitle);
				return true;
			}

			createViews();
		}

		mCurrSearchTitle = text;
		return changeAdapter;
	}

	private List<Issue> filterIssuesByName(String findString) {
		throw new IllegalStateException("Search must be refactored to IOS-600 manner");
	}

	/**
	 * The navigator height read here can still be 0 before the first layout pass, which is why
	 * postOnUIThread checks it and initialises DisplayHelper again.
	 */
	private void setLayout() {
		DisplayHelper.getInstance().init(this);
		DisplayHelper.getInstance().setPageNavigatorHeight(mPageNavigator.getHeight());
	}

	/**
	 * The deck takes the right half of the width in landscape and the bottom half of the height in
	 * portrait; for example a 1280 px wide landscape display gives a 640 px deck.
	 */
	private void initDeck() {
        mMediaDeck = (MediaDeck)this.findViewById(R.id.maindeck);

        RelativeLayout.LayoutParams deckLayoutParams;

        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
        	deckLayoutParams = new RelativeLayout.LayoutParams(DisplayHelper.getInstance().getDisplayWidth() / 2, RelativeLayout.LayoutParams.FILL_PARENT);
            deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
        	deckLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, DisplayHelper.getInstance().getDisplayHeight() / 2);
            deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        mMediaDeck.setLayoutParams(deckLayoutParams);
        mMediaDeck.setBrotherView(findViewById(R.id.main_frame));
	}

	@Override
	public MediaDeck getDeck() {
		return mMediaDeck;
	}

	/**
	 * Posting through mUINewsHandler, which was created on the UI thread in onCreate, makes
	 * NewsOpenEvent run on the UI thread even when setupNews is called from a result-processor
	 * thread; a null or empty news URL posts nothing.
	 */
	private void setupNews() {
		News news = News.getInstance();
		String newsUrl = news.getMagazineNewsUrl();
		
		if ((newsUrl != null) && (!newsUrl.equals(""))) {
			mUINewsHandler.post(new NewsOpenEvent());
		}
	}

	@Override
	public void showMediaDeck() {
		mMediaDeck.setVisibility(View.VISIBLE);
	}

	/**
	 * screenSize is a fraction of the display; for example 0.4 on a 1280 px wide landscape display
	 * gives a 512 px wide deck.
	 */
	@Override
	public void showMediaDeck(float screenSize) {
		RelativeLayout.LayoutParams deckLayoutParams;

       if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
           deckLayoutParams = new RelativeLayout.LayoutParams((int)(DisplayHelper.getInstance().getDisplayWidth() * screenSize), RelativeLayout.LayoutParams.FILL_PARENT);
           deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
       } else {
           deckLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)(DisplayHelper.getInstance().getDisplayHeight() * screenSize));
           deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
       }

       mMediaDeck.setLayoutParams(deckLayoutParams);
       mMediaDeck.setVisibility(View.VISIBLE);
	}


	private enum GalleryViewMode { THUMBS, FULL, LIST }

	//-----------------------------------------------------------
	//------------------  Background Events  --------------------
	//-----------------------------------------------------------

	private class UpdateIssueCacheBackgroundEvent extends BackgroundTaskExecutor.BackgroundTask {

		/**
		 * Both fields are filled by run on the background thread and read afterwards by
		 * postOnUIThread.
		 */
		private String mSkyScraperFunction;
		private Bitmap mSkyScraperBitmap;

		/**
		 * On displays at least 1024 px wide it prefers the second banner, but only when that
		 * banner is cached and decodes to a positive size; otherwise it falls back to the first
		 * banner. When neither banner is cached, the bitmap stays null and the banner is hidden.
		 */
		@Override
		public void run () {
			CurrentPageHelper.getInstance(GalteRoApplication.getInstance());

			IssueListPartialDownloader.Magazine mArchive = GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine();
			boolean isSkyScraper2Used = false;
			DisplayHelper dh = DisplayHelper.getInstance();

			if (dh.getDisplayWidth() >= 1024) {
				mSkyScraperFunction = mArchive.getSkyscraperFunction2();
				if ((mArchive.getSkyscraperBannerURL2() != null) && (!mArchive.getSkyscraperBannerURL2().equals(""))) {
					FileCache.CachedFileInfo skImageInfo = mFileCache.checkFile(mArchive.getSkyscraperBannerURL2());
					if (skImageInfo != null) {
						String skImageFile = skImageInfo.getFileName();
						mSkyScraperBitmap = BitmapHelper.loadFromFile(skImageFile,null);
						if ((mSkyScraperBitmap != null) && (mSkyScraperBitmap.getWidth() > 0) && (mSkyScraperBitmap.getHeight() > 0)) {
							isSkyScraper2Used = true;
						}
					}
				}
			}

			if (!isSkyScraper2Used) {
				mSkyScraperFunction = mArchive.getSkyscraperFunction();	
				if ((mArchive.getSkyscraperBannerURL() != null) && (!mArchive.getSkyscraperBannerURL().equals(""))) {
					FileCache.CachedFileInfo skImageInfo = mFileCache.checkFile(mArchive.getSkyscraperBannerURL());
					if (skImageInfo != null) {
						String skImageFile = skImageInfo.getFileName();
						mSkyScraperBitmap = BitmapHelper.loadFromFile(skImageFile,null);
					}
				}
			}
		}

		/**
		 * Runs after run completes; it builds the adapter for the current mode, swaps the splash
		 * image for the gallery, and reveals the header and the navigator.
		 */
		@Override
		public void postOnUIThread() {
			IssueListPartialDownloader.Magazine arch = GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine();

			createViews();
			mBackgroundLogoImage.setImageBitmap(null);
			mBackgroundLogoImage.setVisibility(View.GONE);
			System.gc();
	        setupNews();
			getGalleryView().requestFocus();
		
			if (DisplayHelper.getInstance().getPageNavigatorHeight() == 0) {
				DisplayHelper.getInstance().init(NewIssueGalleryActivity.this);
				DisplayHelper.getInstance().setPageNavigatorHeight(mPageNavigator.getHeight());
			}

			// Guarded by progressDialogShown, so the listener is added and the downloader
			// restarted only on the first run and not on later runs triggered by reloads.
			if (progressDialogShown) {
				progressDialogShown = false;
				mFullIssueLoadProcessor.addFullDownloadListener(NewIssueGalleryActivity.this);
				mFullIssueLoadProcessor.restart();
			}

			mMagazineNameView.setText(arch.getPublicationName());

			if (mSkyScraperBitmap != null) {
				mSkyScraperImage.setVisibility(View.VISIBLE);
				mSkyScraperImage.setImageBitmap(mSkyScraperBitmap);

				// The banner function is compared case-insensitively; any value other than "URL"
				// or "print2dig" leaves the banner with no click listener.
				if (mSkyScraperFunction.equalsIgnoreCase("URL")) {
					mSkyScraperImage.setOnClickListener(new SkyscraperURLClickListener());
				} else if (mSkyScraperFunction.equalsIgnoreCase("print2dig")) {
					mSkyScraperImage.setOnClickListener(new SkyscraperPrint2DigClickListener());
				}
			} else {
				mSkyScraperImage.setVisibility(View.GONE);
			}

			mHeaderLayout.setVisibility(View.VISIBLE);
			mPageNavigator.setVisibility(View.VISIBLE);
			mPageNavigator.cancelTimers();
			mBackgroundLogoImage.setVisibility(View.GONE);
			
			// dismissDialog throws when no dialog with that id was ever shown, for example when
			// the list arrived before the setup event ran, so the exception is ignored.
			try {
				dismissDialog(DIALOG_WAIT);
			} catch (Throwable ignored) {}
			// Releases every OnActivityResultProcessor thread that is waiting for the covers to be
			// set up.
			mCoverListLoadingLatch.countDown();
			
			mSetupIssueCacheEvent = null;
		}
	}

	/**
	 * setGalleryViewMode must run before createViews, because createViews reads the mode back from
	 * the views' visibility to choose which one gets the adapter.
	 */
	private class ViewModeButtonListener implements View.OnClickListener {

		private GalleryViewMode mMode;

		public ViewModeButtonListener(GalleryViewMode mode) {
			mMode = mode;
		}

		@Override
		public void onClick(View v) {
			setGalleryViewMode(mMode);
			createViews();
		}
	}

	private class SkyscraperURLClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
		}
	}

	private class SkyscraperPrint2DigClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
		}
	}


	/**
	 * Runs on the UI thread through a view post; it clears firstProgressUpdate so that later list
	 * callbacks send progress updates instead of creating the dialog again.
	 */
	private class SetupIssueCoverProgressDialogEvent implements Runnable {
		private int mNumIssues;

		public SetupIssueCoverProgressDialogEvent(int numIssues) {
			mNumIssues = numIssues;
		}

		@Override
		public void run () {

			Bundle bundle = new Bundle();
			firstProgressUpdate  = false;
			bundle.putInt("numIssues", mNumIssues);
			showDialog(DIALOG_WAIT, bundle);
		}
	}


	private class UpdateIssueCoverProgressDialogEvent implements Runnable {
		private int mStep;

		public UpdateIssueCoverProgressDialogEvent(int step) {
			mStep = step;
		}

		/**
		 * Does nothing unless the wait dialog exists and is showing, so updates that arrive after
		 * it is dismissed are dropped.
		 */
		public void run () {
			if ((mCoverLoadProgressDialog != null) && (mCoverLoadProgressDialog.isShowing())) {
				mCoverLoadProgressDialog.setProgress(mStep);
			}
		}
	}

	private class NewsOpenEvent implements Runnable {
		@Override
		public void run () {
			// Opens the magazine news URL in a WebAction, then reports the click to the statistics
			// collector.
			News news = News.getInstance();
			String newsUrl = news.getMagazineNewsUrl();
			WebAction action = new WebAction(NewIssueGalleryActivity.this, null);
			action.setUrl(newsUrl);
			action.action();
			GalteRoApplication.getStatsCollectorInstance().reportNewsClick(newsUrl);
		}
	}

	/**
	 * Built inside onActivityResult on the UI thread, so postHandler is tied to the UI thread's
	 * looper; resultCode and data are not kept.
	 */
	private class OnActivityResultProcessor extends Thread {

		private Handler postHandler;
		private int requestCode;

		public OnActivityResultProcessor(int requestCode, int resultCode, Intent data) {
			this.requestCode = requestCode;
			postHandler = new Handler();
		}

		@Override
		public void run () {
			try {
				// Blocks until the first cover setup has finished; an interrupt from onDestroy
				// ends the thread without doing anything.
				mCoverListLoadingLatch.await();
			} catch (InterruptedException e) {
				return;
			}

			postHandler.post(new Runnable() {
								public void run() {
									if ((getGalleryView() != null) && (getGalleryView().getAdapter() != null)) {
										BaseAdapter adapter = (BaseAdapter) getGalleryView().getAdapter();
										adapter.notifyDataSetChanged();
									}
									mOnActivityResultThread = null;
								}
			});

			// Results returning from WebAction's browser request do not call setupNews again; any
			// other request code reopens the news page when a news URL is set.
			if (requestCode != WebAction.BROWSER_REQUESTCODE) {
				setupNews();
			}
		}
	}

	@Override
	public void onArchiveLoadingError() {
		showDialog(DIALOG_ARCHIVELOADERROR);
	}

	/**
	 * True until SetupIssueCoverProgressDialogEvent runs; it chooses between creating the dialog
	 * and updating it.
	 */
	private boolean firstProgressUpdate = true;

	/**
	 * Acts only on lists from the server or while the first dialog is still pending. UI work
	 * reaches the UI thread through getGalleryView().post. The cache event fires when the step
	 * equals min(issue count, preload count): 40 issues with a preload of 12 fire at step 12,
	 * while 5 issues fire at step 5.
	 */
	@Override
	public void onLoadIssueListCompleted(boolean isIssuesListFromServer,
			int currentStep) {
		if ( isIssuesListFromServer || this.progressDialogShown ) {
			final IssueListPartialDownloader.Magazine mArchive = GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine();
			if (mArchive != null) {
				try {
					if (this.progressDialogShown) {
						if (firstProgressUpdate)
							getGalleryView().post(new SetupIssueCoverProgressDialogEvent(mArchive.getIssueCount()));
						else
							getGalleryView().post(new UpdateIssueCoverProgressDialogEvent(currentStep));
					}
				} catch (NullPointerException ee) {
					ee.printStackTrace();
					this.showDialog(DIALOG_NOLIST);
					return;
				}				
				if (currentStep == Math.min(mArchive.getIssueCount(), mNumCoversToPreload)) {
					// Each callback that reports the target step replaces the stored task with a
					// new one, so a later reload reaching that step rebuilds the views again.
					mSetupIssueCacheEvent = new UpdateIssueCacheBackgroundEvent();
					GalteRoApplication.getInstance().getBackgroundExecutor().postBackgroundTask(this, mSetupIssueCacheEvent);
				}
			}
		}
	}


	public void onLoadLargeCoverJPEGCompleted(String jpegFilePath, int width,
			int height, int issueId) {
	}


	public void onLoadLargeCoverJPEGFailed(int issueId) {
	}


	public void onLoadLargeCoverPDFCompleted(int width, int height,
			String pdfFilePath, int issueId) {
	}


	public void onLoadLargeCoverPDFFailed(int issueId) {
	}

	/**
	 * Sets a new issue adapter on the view of the current gallery mode.
	 */
	private void createViews() {
		// Each call builds a new adapter, so the connectivity snapshot is taken again and the
		// downloaded-issue flags are re-read from the database.
		NewIssueGalleryAdapter adapter = new NewIssueGalleryAdapter();

		switch (getGalleryViewMode()) {
			case THUMBS:
				mThumbsView.setAdapter(adapter);
				break;

			case FULL:
				mGallery.setAdapter(adapter);
				break;

			case LIST:
				mListView.setAdapter(adapter);
				break;

			default:
				break;
		}
	}
	
	@Override
	public void onIssueLoadingStart(int issueId, int numPages) {
		
	}

	@Override
	public void onIssueLoadingComplete(int issueId) {

	}

	@Override
	public void onIssuePageLoad(int issueId, int pageIndex) {

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// Item id 0 opens the downloaded-issue manager; onOptionsItemSelected matches on that same
		// id.
		menu.add(0, 0, 0, getString(R.string.managedownloadedissues));
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean ret = super.onPrepareOptionsMenu(menu);

		// The item at index 0 is hidden and disabled while the full-issue processor reports no
		// full issues.
		MenuItem editItem = menu.getItem(0);

		if (!mFullIssueLoadProcessor.hasFullIssues()) {
			editItem.setVisible(false);
			editItem.setEnabled(false);
		} else {
			editItem.setVisible(true);
			editItem.setEnabled(true);
		}
		
		// The global wishlist item is shown when checkWishlistPresence returns anything other than
		// 0; a menu without that item is left unchanged.
		wishlistItem = menu.findItem(R.id.global_wishlist);
		
		if (checkWishlistPresence() == 0)
		{
			if (wishlistItem != null) {
				wishlistItem.setVisible(false);
			}			
		} else {
			if (wishlistItem != null) {
				wishlistItem.setVisible(true);
			}
		}
	
		
		return ret;
	}

	@Override
	public void setWishListVisibility(boolean isVisible) {
		// invalidateOptionsMenu makes onPrepareOptionsMenu run again, where the item's visibility
		// is recomputed from checkWishlistPresence.
		this.wishlistVisible = isVisible;
		if (wishlistItem != null) {
			wishlistItem.setVisible(isVisible);
			invalidateOptionsMenu();
		}
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case 0: {
			Intent intent = new Intent(NewIssueGalleryActivity.this, RemoveIssuesActivity.class);
			// Request code 2 reaches onActivityResult, which starts a processor thread that
			// refreshes the adapter and reopens the news page when a news URL is set.
			startActivityForResult(intent, 2);
		}
			break;

		default:
			break;
		}
		return result;
	}

}
