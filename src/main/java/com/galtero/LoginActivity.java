/*
 * Gates access to one issue by showing its cover and title, running an authorization check, and
 * then either moving on to the download screen or revealing a login and coupon form with preview
 * and subscription options. onCreate reads the issue id from the intent extras and queues a cover
 * download. Whichever downloader callback reports that cover calls continueAuth, which displays
 * the image and starts the first AuthorizationProcessor2. Its results come back through the
 * listener methods, which either launch DownloadDlgActivity or switch to the form through
 * setAuthFormView. When Amazon in-app purchase is enabled, the form step also starts a
 * subscription processor and places its questionnaire view in the buying layout. mAuthProcessor
 * and mCoverLoadGroup hold the work in flight, and onDestroy releases it.
 */
package com.galtero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtero.db.AuxDB.AmazonIAPDBHelper;
import com.galtero.db.AuxDB.AmazonIAPDBHelper.PurchaseUpdateResponsesData;
import com.galtero.db.CurrentPageHelper;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.AuthorizationDB2;
import com.galtero.downloader.AuthorizationDB2.AuthorizationSettingsForPreview;
import com.galtero.downloader.AuthorizationProcessor2;
import com.galtero.downloader.AuthorizationProcessor2.AuthorizationIDType;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.IssueListPartialDownloader.Magazine;
import com.galtero.downloader.SubscriptionQuestionnaireAndBuyProcessor;
import com.galtero.downloader.SubscriptionQuestionnaireAndBuyProcessor.ISubscriptionCallback;
import com.galtero.downloader.SubscriptionQuestionnaireAndBuyProcessor.UnsuccessfulPurchaseReason;
import com.galtero.downloader.SubscriptionsDownloader.Subscription;
import com.galtero.helper.BitmapHelper;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.ParallelDownloader.DownloadStreamInfo;
import com.galtero.origin.StatsCollector;
import com.jalrevo.theactuary.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as both the authorization listener and a ParallelDownloader listener; it adds itself to
 * the shared downloader in onCreate and removes itself in onDestroy.
 */
public class LoginActivity extends ManagedActivity implements AuthorizationProcessor2.IOnAuthorizationProcessListener, IOnDownloadCompleteListener {
	
	private static final String LOG_TAG = "LoginActivity";

	/**
	 * Intent extra key for the issue id, read with getInt in onCreate; a missing key yields 0, and
	 * an intent with no extras bundle at all throws there.
	 */
	public static final String ISSUEID_KEY = "issueIdKey";
	public static final String MAGAZINEID_KEY = "magazineIdKey";

	private int issueId;
	private EditText loginText, pwdText, couponIdText;
	private Button previewButton, authButton1, authButton2, subscribeButton;
	private LinearLayout loginLayout, loginLayout2;
	private LinearLayout couponLayout;
	private IssueDownload issueLoader;
	private ImageView issueCoverView;
	private TextView authIndicator;
	private DisplayMetrics mDM;
	private 	TextView or, pubTitle, cpIdPrompt;
	/**
	 * Counts the silent retries made in onAuthPreferencesLoad; each success path resets it to 0 so
	 * a later failure gets its retry again.
	 */
	private int authorizationAttempt = 0;

    /**
     * Group id of the pending cover download, or -1 once it has finished or failed; the downloader
     * callbacks compare against it so they ignore events from other groups.
     */
    private int mCoverLoadGroup;
    private ParallelDownloader mDL;
	private GalteRoApplication mApp;

	/**
	 * The authorization run in progress, if any; callbacks null it when a run ends, and onDestroy
	 * shuts down whatever is still held.
	 */
	private AuthorizationProcessor2 mAuthProcessor;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
 
		super.onCreate(savedInstanceState);
		LLSubsystemInit.initLowLevelClasses(this);
		
		mApp = GalteRoApplication.getInstance();
		// Paired with the unregister call in onDestroy.
		mApp.getBackgroundExecutor().registerBackgroundTaskConsumer(this);
		mDL = GalteRoApplication.getParallelDownloaderInstance();
		// The listener is added before the cover download is queued at the end of onCreate, so the
		// completion callback for that group cannot arrive unheard.
		mDL.addListener(this);

		int paypalAsAmazonFlag = getResources().getInteger(R.integer.treatPaypalSubcriptionAsAmazon);
		// Any nonzero resource value turns the flag on; setAuthFormView then treats the paypal and
		// all payment modes like Amazon when deciding whether to hide web subscription.
		mIsPaypalSubcriptionTreatsAsAmazon = (paypalAsAmazonFlag != 0);
		
		StatsCollector scr = GalteRoApplication.getStatsCollectorInstance();
		scr.resetIssueId();
		scr.resetCurrentPageId();

		mDM = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(mDM);
		// Screens wider than 600 pixels get the larger layout; the same test is passed to
		// ImageResizeRunnable, which on that branch expects RelativeLayout params on the cover
		// view.
		if (mDM.widthPixels > 600) {
			setContentView(R.layout.login800);
		} else {
			setContentView(R.layout.login);
		}

		
		loginLayout = (LinearLayout) findViewById(R.id.loginFormLayout);
		loginLayout2 = (LinearLayout) findViewById(R.id.loginFormLayout2);
		pubTitle = (TextView) findViewById(R.id.login_pub_title);
		authIndicator = (TextView) findViewById(R.id.authProcessText);
		issueCoverView = (ImageView) findViewById(R.id.issueCover);
		loginText = (EditText) findViewById(R.id.loginText);
		pwdText = (EditText) findViewById(R.id.pwdText);
		authButton1 = (Button) findViewById(R.id.authButton);
		or = (TextView) findViewById(R.id.OR);
		couponLayout = (LinearLayout) findViewById(R.id.couponLayout);
		cpIdPrompt = (TextView) findViewById(R.id.cpIdPrompt);
		couponIdText = (EditText) findViewById(R.id.cpIdText);
		authButton2 = (Button) findViewById(R.id.authButton2);
		if (getResources().getInteger(R.integer.coupon_code) == 0) { // coupon entry disabled
			// hide the coupon layout
			or.setVisibility(View.GONE);
			cpIdPrompt.setVisibility(View.GONE);
			couponIdText.setVisibility(View.GONE);
			authButton2.setVisibility(View.GONE);
			couponLayout.setVisibility(View.GONE);
		}
		previewButton = (Button) findViewById(R.id.previewButton);
		subscribeButton = (Button) findViewById(R.id.subscribeOnlineButton);
		
		// The screen starts in the progress state, with the form hidden and the indicator shown,
		// until the first authorization result arrives.
		setAuthProcessView();

		previewButton.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				// Each click creates a new IssueDownload; the handler clears issueLoader after any
				// message, so onDestroy only shuts down a load that has not reported yet.
				issueLoader = new IssueDownload(issueId, new Handler() {
					public void handleMessage(Message msg) {
						switch(msg.what) {
							case 16: // issue loaded
								startPageActivity();
								break;
							case 17: // issue load failed
								break;
							default:
								super.handleMessage(msg);
						}
						issueLoader = null;
					}
				}, mApp.getCookieString());
			}
		});
		
		authButton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both fields are trimmed and the click is ignored if either ends up empty, so
				// input made only of spaces never starts a request.
				String login = loginText.getText().toString().trim(), password = pwdText.getText().toString().trim();
				if (login.length() == 0 || password.length() == 0)
					return;
				// Stores the pair under this issue id, switches to the progress view, then starts
				// a new run whose result arrives through this activity's callbacks.
				AuthorizationDB2.setIssueAuthorizationString(issueId, login, password);
				setAuthProcessView();
				mAuthProcessor = new AuthorizationProcessor2(issueId, LoginActivity.this);
			}
		});
		
		authButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String couponId = couponIdText.getText().toString().trim();
				// The value is stored even when empty; only a non-empty coupon starts an
				// authorization run.
				AuthorizationDB2.setIssueAuthorizationString(issueId, couponId);
				if (couponId.length() > 0) {
					setAuthProcessView();
					mAuthProcessor = new AuthorizationProcessor2(issueId, LoginActivity.this);
				}
			}
		});

		Bundle extras = getIntent().getExtras();

        // The issue must already be present in the downloaded issue list, since its name and cover
        // URL are read from getIssueByID's result directly.
        issueId = extras.getInt(ISSUEID_KEY);
        IssueListPartialDownloader issueDownloader = mApp.getIssueListPartialDownloader();
        Magazine earch = issueDownloader.getMagazine();
        Magazine.Issue issueData = earch.getIssueByID(issueId);
        pubTitle.setText(issueData.getIssueName());
        // Queues the 320-wide cover image under this issue; the returned group id ties the later
        // downloader callback to this request.
        mCoverLoadGroup = mDL.downloadPersistently(issueData.getImgURL320(), issueId, null);
	}
	
	@Override
	public void onNoSDCardListener() {
	}
	
	@Override
	public void onErrorDownloadListener(DownloadStreamInfo dsi) {
        // A failed cover download does not block authorization: a 1x1 black bitmap is shown
        // instead and continueAuth runs as usual.
        if (mCoverLoadGroup == dsi.groupId) {
        	mCoverLoadGroup = -1;
        	Bitmap coverImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        	coverImage.eraseColor(Color.BLACK);
        	continueAuth(coverImage);
        }
	}
	
	@Override
	public void onDownloadCompleteListener(DownloadStreamInfo dsi) {
        if (mCoverLoadGroup == dsi.groupId) {
        	// Resetting to -1 makes any later event for this group a no-op and stops onDestroy
        	// from removing a finished group.
        	mCoverLoadGroup = -1;
        	Bitmap coverImage = BitmapHelper.loadFromFile(dsi.local, null);
        	// A file that cannot be decoded falls back to the same 1x1 black bitmap as a failed
        	// download.
        	if (coverImage == null) {
            	coverImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            	coverImage.eraseColor(Color.BLACK);
        	}
        	continueAuth(coverImage);
        } 
		
	}
	
	/**
	 * Runs once per activity, from whichever cover callback fires first, because both reset
	 * mCoverLoadGroup before calling it. When a magazine-level authorization string is stored, the
	 * processor is built without an issue id; otherwise it checks this issue.
	 */
	private void continueAuth(Bitmap coverImage) {
    	issueCoverView.setImageBitmap(coverImage);
        // Resizing is posted so that it runs after layout, when the view has a width and height;
        // run() does nothing while either of them is 0.
        issueCoverView.post(new ImageResizeRunnable(coverImage, mDM.widthPixels > 600));
        if (AuthorizationDB2.getMagazineAuthorizationString() != null) {

        		mAuthProcessor = new AuthorizationProcessor2(LoginActivity.this);
        } else {
        		mAuthProcessor = new AuthorizationProcessor2(issueId, LoginActivity.this);
        }		
	}
	
    @Override
    protected void onDestroy() {
        if (mAuthProcessor != null) {
            mAuthProcessor.shutdown();
            mAuthProcessor = null;
        }
        // Only positive ids count as pending; -1 marks a download that has already finished or
        // failed.
        if (mCoverLoadGroup > 0) {
        	mDL.removeGroup(mCoverLoadGroup);
        	mCoverLoadGroup = -1;
        }
        mDL.removeListener(this);
		if (issueLoader != null) {
			issueLoader.shutdown();
			issueLoader = null;
		}
		mApp.getBackgroundExecutor().unregisterBackgroundTaskConsumer(this);
    	super.onDestroy();
    }




	@Override
	public void onIssueFreeAccess() {
        // A free issue needs no credentials; the counter and stored cookie are reset before going
        // to the download screen.
        authorizationAttempt = 0;
        mAuthProcessor = null;
        mApp.resetCookieString();
        startDownloadDlgActivity();		
	}

	@Override
	public void onAuthorizationSuccess(AuthorizationIDType authDataType, String authData) {
        authorizationAttempt = 0;
        mAuthProcessor = null;
        startDownloadDlgActivity();
	}

	/**
	 * Handles a run that could not authorize. A non-empty session cookie wins and goes straight to
	 * download; otherwise an empty login or password shows the form; otherwise one silent retry is
	 * made; after that, the publisher site may be offered and the form is shown. With both fields
	 * filled, the first call raises authorizationAttempt from 0 to 1 and retries, and the second
	 * raises it to 2 and skips the retry. The issueId parameter shadows the field, so the retry
	 * and the publisher lookup use the caller's value.
	 */
	public void onAuthPreferencesLoad(int issueId) {
		
		String login = loginText.getText().toString().trim();
		String password = pwdText.getText().toString().trim();
		// a session cookie is already present
		if(mApp.getCookieString() != null && !mApp.getCookieString().equals("")) {
			authorizationAttempt = 0;
			mApp.resetCookieString();
			startDownloadDlgActivity();	
		} else {
		if ((login == null || password == null) ||
			(login.equals("") || password.equals(""))){ //a login/pwd not provided
			setAuthFormView();
			return;
		}
		
		// retry the authorization once before giving up
		if(++authorizationAttempt < 2) {					
			mAuthProcessor = new AuthorizationProcessor2(issueId, LoginActivity.this);
			return;
		}

		// Login and password are already known to be non-empty here, so this test comes down to
		// the link_to_publisher_website resource being 1.
		if((login !=null && !login.equals("")) && (password !=null && !password.equals("")) 
				&& getResources().getInteger(R.integer.link_to_publisher_website) == 1) {
			// Display a dialog window with a Yes and No button. 
			Magazine.Issue issue = mApp.getIssueListPartialDownloader().getMagazine().getIssueByID(issueId);
			String url = issue.getPublicationURL();
			
			if(url != null && !url.equals("")){
				// The dialog appears over the form, which setAuthFormView still restores below.
				showDialog(DIALOG_QUESTION_VISITPUBLISHERSITE);
			}
		}
		
		setAuthFormView();
		}
	}

	
		/**
		 * Ids passed to showDialog; onCreateDialog builds each one on first use.
		 */
		private static final int DIALOG_QUESTION_VISITPUBLISHERSITE = 811;
		private static final int DIALOG_ERR_PURCHASEFAILED = 812;
		private static final int DIALOG_ERR_INVALIDSKU = 813;
		@Override
		protected Dialog onCreateDialog(int id) {
			// Starts from the superclass result so ids handled there keep their dialog; the switch
			// replaces ret only for the three ids declared here.
			Dialog ret = super.onCreateDialog(id);
			AlertDialog.Builder builder;
			switch(id)
			{
			case DIALOG_QUESTION_VISITPUBLISHERSITE:
				builder = new AlertDialog.Builder(this);
				builder.setMessage("Do you want to visit the publisher's website?")
					   .setCancelable(false)
					   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   // Activity keeps a created dialog and shows the same instance
							   // again, so the URL is read when Yes is pressed, from the current
							   // issueId.
							   Magazine.Issue issue = mApp.getIssueListPartialDownloader().getMagazine().getIssueByID(issueId);
							   String url = issue.getPublicationURL();
							   try {
								   Intent BrowserAction = new Intent(Intent.ACTION_VIEW , Uri.parse(url) );
								   BrowserAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								   startActivityForResult(BrowserAction, 2974);
								} catch(Exception e) {
								   Log.e(getClass().getName(), "Can't load page: \""+url+"\"");
								}
						   }
					   })
					   .setNegativeButton("No", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
						   }
					   });
				ret = builder.create();
				break;
			case DIALOG_ERR_PURCHASEFAILED:
				builder = new AlertDialog.Builder(this);			
				// No buttons are set, so the dialog closes only by cancelling, and the cancel
				// listener dismisses it.
				builder.setMessage(R.string.amazon_purchase_cancelled);
				builder.setCancelable(true);
				builder.setOnCancelListener(new Dialog.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(dialog != null)
							dialog.dismiss();
					}
				});
				ret = builder.create();
				break;
			case DIALOG_ERR_INVALIDSKU:
				builder = new AlertDialog.Builder(this);			
				builder.setMessage(R.string.amazon_invalid_sku);
				builder.setCancelable(true);
				builder.setOnCancelListener(new Dialog.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(dialog != null)
							dialog.dismiss();
					}
				});
				ret = builder.create();
				break;
		    default:
		    	break;
			}
			return ret;
		}
		

	private void setAuthProcessView() {
		// The buying layout is looked up on each call and may be absent, so it is null-checked;
		// the other views were cached in onCreate.
		LinearLayout buyingLayout = ((LinearLayout)findViewById(R.id.login_buyingLayout));
		if(buyingLayout != null)
			buyingLayout.setVisibility(View.INVISIBLE);
		loginLayout.setVisibility(View.INVISIBLE);
		loginLayout2.setVisibility(View.INVISIBLE);
		authIndicator.setVisibility(View.VISIBLE);		
	}
	
	private boolean mIsPaypalSubcriptionTreatsAsAmazon;
	/**
	 * Kept as a field so setAuthFormView reattaches the same listener instance each time it runs.
	 */
	private View.OnClickListener mOldSubscribeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showWebSubscription();
		}
	};
	/**
	 * Shows the form, then uses the issue's preview settings to decide whether to offer preview
	 * and subscribe. With no settings, both buttons are hidden and the method returns before the
	 * Amazon step.
	 */
	private void setAuthFormView() {
		loginLayout2.setVisibility(View.VISIBLE);
		loginLayout.setVisibility(View.VISIBLE);
		authIndicator.setVisibility(View.INVISIBLE);		
		AuthorizationSettingsForPreview pvwSet = AuthorizationDB2.getAuthSettingsForPreview(issueId);
		if (pvwSet == null) {
			previewButton.setVisibility(View.INVISIBLE);
			subscribeButton.setVisibility(View.INVISIBLE);
			return;
		}
		
		// Visibility changes only when it disagrees with the page count: a count above 0 shows the
		// button and exactly 0 hides it, while a negative count leaves it as it was.
		if(pvwSet.getPreviewNumPages() > 0 && previewButton.getVisibility() != View.VISIBLE) 
			previewButton.setVisibility(View.VISIBLE);
		else if(pvwSet.getPreviewNumPages() == 0 && previewButton.getVisibility() == View.VISIBLE)
	        previewButton.setVisibility(View.INVISIBLE);

		String allowedPayments = pvwSet.getAllowedPayments();
		// Payment modes are compared without regard to case; itunes rules out web subscription.
		boolean isSubscribeAvailable = !allowedPayments.equalsIgnoreCase("itunes"); //TODO: use const

		// This assignment replaces the itunes result rather than combining with it. Example: with
		// IAP on, the paypal flag set and allowed payments "all", the expression is !(false ||
		// (true && true)), so subscribe is hidden.
		if(mApp.isAmazonIAPEnabled()) // web subscription is hidden where Amazon IAP applies
			isSubscribeAvailable = !(allowedPayments.equalsIgnoreCase("amazon") ||
								  (mIsPaypalSubcriptionTreatsAsAmazon &&
								   (pvwSet.getAllowedPayments().equalsIgnoreCase("paypal") ||
									pvwSet.getAllowedPayments().equalsIgnoreCase("all"))));
			
		// "none" always disables subscribe; any other value keeps the earlier result, since &=
		// true changes nothing.
		if(!allowedPayments.equalsIgnoreCase("none"))
			isSubscribeAvailable &= true;
		else
			isSubscribeAvailable = false;
		subscribeButton.setVisibility(isSubscribeAvailable ? View.VISIBLE : View.INVISIBLE);
		subscribeButton.setClickable(isSubscribeAvailable);
		subscribeButton.setLongClickable(isSubscribeAvailable);
		subscribeButton.setOnClickListener(mOldSubscribeClickListener);
		// With IAP on, the form is covered again by the progress view while the Amazon processor
		// runs; onQuestionnaireReceived brings the form back.
		if(mApp.isAmazonIAPEnabled()) {
			setAuthProcessView();
			callAmazonSubscriptionProcessor();
		}
	}
	
	
	/**
	 * Toggles the two authorization buttons and preview together; subscribe and the text fields
	 * are left as they are.
	 */
	public void setInputFieldsEnabled(boolean isEnabled){
		authButton1.setEnabled(isEnabled);
		authButton2.setEnabled(isEnabled);		
		previewButton.setEnabled(isEnabled);
	}
	
	/**
	 * Uses the registration URL from the preview settings and falls back to a login page under the
	 * configured publication URL, with the issue id in the query; it returns silently when there
	 * are no settings.
	 */
	private void showWebSubscription() {
		String url;
		AuthorizationSettingsForPreview pvwSet = AuthorizationDB2.getAuthSettingsForPreview(issueId);
		if (pvwSet == null)
			return;
		if ((url = pvwSet.getRegistrationUrl()) == null || url.trim().equals("")) {
			url = 	Config.getHardCodedPublicationUrl(LoginActivity.this) + 
					"login.php?btx_hl=1&i=" + issueId;
		}
		
		try {
			Intent website = new Intent(Intent.ACTION_VIEW , Uri.parse(url) );
			website.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(website);
			// The activity finishes only if the browser starts; on failure it stays open, and the
			// subscription is reported to the stats collector in both cases.
			finish();
			} catch(Exception e) {
			   Log.e(getClass().getName(), "Can't load page: \""+url+"\"");
			}

		StatsCollector stc = StatsCollector.getInstance();
		// The issue id is set only around the report and cleared right after, matching the reset
		// done in onCreate.
		stc.setIssueId(issueId);
		stc.reportSubscription();
		stc.resetIssueId();
	}
	
	/**
	 * Starts an issue-level subscription flow whose callback wires each result into this screen.
	 */
	public void callAmazonSubscriptionProcessor() {
		new SubscriptionQuestionnaireAndBuyProcessor(
    		issueId,
    		LoginActivity.this, 
    		new ISubscriptionCallback() {
			private LinearLayout mBuyingLayout;
			@Override
			public void onReceiveError(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {}
			@Override
			public void onWebSubscriptionRequired(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {
				showWebSubscription();
			}
			@Override
			public void onFreeAccess(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {
				// Reaching this for a free issue throws an unchecked exception instead of
				// returning.
				throw new IllegalStateException("Subscribe attempt for free issue");
			}
			@Override
			public boolean onSubscriptionParametersReceived(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId, List<Subscription> list) {
				if(list != null) {
					AmazonIAPDBHelper ah = mApp.getDatabaseHelper().getIAPHelper();
					Iterator<Subscription> iter = list.iterator();
					HashMap<Integer, PurchaseUpdateResponsesData> subscriptionsToRestore = new HashMap<Integer, PurchaseUpdateResponsesData>();
					// collect subscriptions with a purchase response but no logged request
					while(iter.hasNext()) {
						Subscription sub = iter.next();
						int subId = sub.getId();
						if(ah.isRequestIdExists(subId) == null) {
							PurchaseUpdateResponsesData purData = ah.isSubscriptionInPurchaseUpdateResponses(subId);
							if(purData != null) {
								subscriptionsToRestore.put(new Integer(subId), purData);
							}
						}
					}
					if(subscriptionsToRestore.size() == 1) { // restore only when exactly one candidate is found
						Iterator<Integer> resIter = subscriptionsToRestore.keySet().iterator();
						while(resIter.hasNext()) {
							int subId = resIter.next();
							PurchaseUpdateResponsesData purData = subscriptionsToRestore.get(subId);
							// The loop body runs at most once because of the return; the restore
							// reports to mRestoreSubscriptionListener rather than to this
							// callback.
							new SubscriptionQuestionnaireAndBuyProcessor(issueId, subId, purData.mAmazonUserId, purData.mPurchaseToken, mRestoreSubscriptionListener); 
							return false;
						}
					}
				}
				return true;
			}
			@Override
			public void onQuestionnaireReceived(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId, View qstnView) {				
				// Clearing the layout first means repeated questionnaires replace each other
				// instead of piling up, and the form and buying layout are then shown together.
				mBuyingLayout = (LinearLayout)findViewById(R.id.login_buyingLayout);
				mBuyingLayout.removeAllViews();
				mBuyingLayout.setVisibility(View.VISIBLE);
				mBuyingLayout.addView(qstnView);							
				loginLayout2.setVisibility(View.VISIBLE);
				loginLayout.setVisibility(View.VISIBLE);
				authIndicator.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onBeforeBuyRequest(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {

			}
			@Override
			public void onPurchaseRequestAlreadyPlaced(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId, boolean isMagazineLevelRequest, int subscriptionId) {
				
			}
			@Override
			public void onPurchaseUnsuccesful(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId, UnsuccessfulPurchaseReason code) {
				// Only FAILED and INVALID_SKUID show a dialog; any other reason is ignored.
				switch(code) {
				case FAILED:
					LoginActivity.this.showDialog(DIALOG_ERR_PURCHASEFAILED);
					break;
				case INVALID_SKUID:
					LoginActivity.this.showDialog(DIALOG_ERR_INVALIDSKU);
					break;
				default:
					break;
				}					
			}
			@Override
			public void onSubscriptionComplete(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {
				// A completed purchase re-runs issue authorization behind the progress view, and
				// its result comes back through the same listener methods.
				setAuthProcessView();
				mAuthProcessor = new AuthorizationProcessor2(issueId, LoginActivity.this);
			}
    	});

	}
	

	/**
	 * Used only for restores started from onSubscriptionParametersReceived; every callback is
	 * empty except completion, which restarts authorization just as the main flow does.
	 */
	private SubscriptionQuestionnaireAndBuyProcessor.ISubscriptionCallback mRestoreSubscriptionListener = new SubscriptionQuestionnaireAndBuyProcessor.ISubscriptionCallback() {

		@Override
		public void onReceiveError(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {
		}

		@Override
		public void onWebSubscriptionRequired(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {
		}

		@Override
		public void onFreeAccess(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {
		}

		@Override
		public boolean onSubscriptionParametersReceived(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId, List<Subscription> list) {
			return true;
		}

		@Override
		public void onQuestionnaireReceived(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId, View qstnView) {
		}

		@Override
		public void onBeforeBuyRequest(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId) {
		}

		@Override
		public void onPurchaseRequestAlreadyPlaced(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId, boolean isMagazineLevelRequest, int subscriptionId) {
		}

		@Override
		public void onPurchaseUnsuccesful(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId, UnsuccessfulPurchaseReason code) {
			
		}

		@Override
		public void onSubscriptionComplete(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId
				) {
			setAuthProcessView();
			mAuthProcessor = new AuthorizationProcessor2(issueId, LoginActivity.this);
		}

	};
	
    /**
     * Passes the issue under the "issueId" extra; finishing straight after the start takes the
     * login screen off the back stack.
     */
    private void startDownloadDlgActivity() {
        Intent intent = new Intent(this, DownloadDlgActivity.class);
        intent.putExtra("issueId", issueId);
        startActivityForResult(intent, 1);
        finish();
    }
    
    private void startPageActivity() {
        // The magazine_id string resource must parse as an integer or parseInt throws; the saved
        // page for this magazine and issue decides where the reader opens.
        int magazineId = Integer.parseInt(getResources().getString(R.string.magazine_id));
        LocalPreferences pfs = LocalPreferences.getInstance();
		Intent intent = new Intent(this, PageActivity.class);
		intent.putExtra("issueId", issueId);
        intent.putExtra("pageNum", CurrentPageHelper.getInstance(this).getCurrentPage(magazineId, issueId));
		mApp.closeInterstitialTable();
		pfs.setGalleryOpenFromIssueList(true);
		startActivity(intent);
		finish();
    }

	@Override
	public void onInvalidLoginData(List<String> missingFieldList) {
        // Subscribe is hidden first, but setAuthFormView below recomputes its visibility from the
        // preview settings and may show it again.
        if (mApp.isAmazonIAPEnabled())
            subscribeButton.setVisibility(View.INVISIBLE);
        mAuthProcessor = null;
        setAuthFormView();
	}

	@Override
	public void onAuthorizationNetworkError() {
        // Network failures also fall back to the form, with no retry or message here.
        mAuthProcessor = null;
        setAuthFormView();
	}

	@Override
	public void onMagazineAuthorizationSuccess() {
        // The run and the retry counter are cleared before forwarding to the download screen.
        mAuthProcessor = null;
        authorizationAttempt = 0;
        mAuthProcessor = null;
        startDownloadDlgActivity();
		
	}

    /**
     * Sizes the cover view to the bitmap's aspect ratio once layout has given the view a size; the
     * multiplication comes before the integer division to keep precision.
     */
    private class ImageResizeRunnable implements Runnable
    {
        private Bitmap mCover;
        private boolean mIsLargeScreen;
        public ImageResizeRunnable(Bitmap coverFN, boolean isLargeScreen) {
            mCover = coverFN;
            mIsLargeScreen = isLargeScreen;
        }
        public void run()
        {
            int vWidth = issueCoverView.getWidth();
            int vHeight = issueCoverView.getHeight();
 
            if (vWidth > 0 && vHeight > 0)
            {
                int iWidth = mCover.getWidth();
                int iHeight = mCover.getHeight();
                
                if (!mIsLargeScreen) {
					 // On small screens the height only shrinks. Example: a 300x500 view and a
					 // 320x480 image give 300*480/320 = 450, which is below 500, so the height
					 // becomes 450; a view only 400 high is left alone.
					 if (vHeight > vWidth * iHeight / iWidth)
					     {
					         vHeight = vWidth * iHeight / iWidth;
					         
					         ViewGroup.LayoutParams vParams = issueCoverView.getLayoutParams();
					         vParams.height = vHeight;
					         issueCoverView.setLayoutParams(vParams);
					     }
				} else {
					// On large screens the height is always set, growing or shrinking, and the
					// casts below require RelativeLayout params on the cover and LinearLayout
					// params on the login layout.
					LinearLayout loginFieldLayout = (LinearLayout)findViewById(R.id.loginInputFieldLayout);
				     vHeight = vWidth * iHeight / iWidth;
				     
				     RelativeLayout.LayoutParams vParams = (RelativeLayout.LayoutParams)issueCoverView.getLayoutParams();
				     vParams.height = vHeight;
				     issueCoverView.setLayoutParams(vParams);
				     
				     // stretch the login form to the cover height and push the input fields down
				     if (loginLayout.getHeight() < vHeight)
				     {
				     	// Example: a cover height of 600 with a form 450 high sets the form to 600
				     	// and gives the input fields 150 of top padding, using loginLayout's side
				     	// paddings.
				     	int llHeight = loginLayout.getHeight();
				     	LinearLayout.LayoutParams loginLayoutParams = (LinearLayout.LayoutParams)loginLayout.getLayoutParams();
				     	loginLayoutParams.height = vHeight;
				     	loginLayout.setLayoutParams(loginLayoutParams);
				     	loginFieldLayout.setPadding(loginLayout.getPaddingLeft(), vHeight-llHeight,
				     			loginLayout.getPaddingRight(), 0);
				     }
				}
            }
        }
    }
}
