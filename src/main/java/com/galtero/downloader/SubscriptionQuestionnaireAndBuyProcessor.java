/*
 * Runs an Amazon in-app subscription for one issue and reports every stage through
 * ISubscriptionCallback. The first constructor starts a SubscriptionsDownloader.
 * onSubscriptionsLoad then reports free or web-only access, resumes a request already marked in
 * the IAP database, or builds the questionnaire for the first offer. The questionnaire buttons
 * call buy, which marks the request and starts the store purchase. The observer answers through
 * onPurchaseRequestComplete, which imports the subscription by posting XML on a worker thread and
 * reports the outcome on the main thread. The second constructor goes straight to the import with
 * a known token.
 */
package com.galtero.downloader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.galtero.AmazonAppStoreSubscriptionObserver;
import com.galtero.GalteRoApplication;
import com.galtero.db.AuxDB;
import com.jalrevo.theactuary.R;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Amazon Appstore subscription for an issue: loads the issue's offers, shows the questionnaire of the
 * offer, buys it through Amazon In-App Purchasing and imports the bought subscription.
 * The second constructor imports a purchase restored from the Amazon purchase updates, without UI.
 */
public class SubscriptionQuestionnaireAndBuyProcessor implements SubscriptionsDownloader.IOnSubscriptionsLoadListener, AmazonAppStoreSubscriptionObserver.IOnPurchaseRequestCompleteCallback {
	/**
	 * Also used as the name of the import thread.
	 */
	private static final String LOG_TAG = "SubscriptionQuestionnaireAndBuyProcessor";

	/**
	 * Put in front of the subscription id to form the store SKU: subscription 42 is requested as
	 * Android_42.
	 */
	private static final String SKU_PREFIX = "Android_";

	/**
	 * INVALID_SKUID is used when the store reports an invalid SKU, and FAILED for any other
	 * unsuccessful status.
	 */
	public enum UnsuccessfulPurchaseReason {
		FAILED, INVALID_SKUID
	}

	/**
	 * The outcome of an import, onSubscriptionComplete or onReceiveError, is always delivered on
	 * the main thread through mUIHandler.
	 */
	public interface ISubscriptionCallback {
		public void onReceiveError(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId);

		public void onWebSubscriptionRequired(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId);

		public void onFreeAccess(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId);

		/** @return false stops the processor */
		public boolean onSubscriptionParametersReceived(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId, List<SubscriptionsDownloader.Subscription> list);

		public void onQuestionnaireReceived(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId, View questionnaireView);

		public void onBeforeBuyRequest(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId);

		/**
		 * isMagazineLevelRequest is true when the pending request was found by the lookup without
		 * an issue, and false when only an issue-level request exists.
		 */
		public void onPurchaseRequestAlreadyPlaced(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId, boolean isMagazineLevelRequest, int subscriptionId);

		public void onPurchaseUnsuccesful(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId, UnsuccessfulPurchaseReason reason);

		public void onSubscriptionComplete(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId);
	}

	private int mIssueId;
	private Context mContext;
	private ISubscriptionCallback mCallback;
	private GalteRoApplication mApp;
	/**
	 * Bound to the main looper, so the import thread can post its result there.
	 */
	private Handler mUIHandler;

	private SubscriptionsDownloader.Subscription mSubscription;
	/**
	 * Input views in field order, parallel to the offer's fields: a Spinner for state or country
	 * selections, otherwise the row's fieldInput view.
	 */
	private View[] mInputs;
	/**
	 * Answers of the last buy. They are null after Skip or for a restored purchase, and
	 * createImportXML writes them in field order.
	 */
	private String[] mAnswers;
	/**
	 * Subscription id of the pending purchase, set by buy or taken from an already placed request;
	 * it is used for the import and for deleting the request on failure.
	 */
	private int mPurchaseSubId;

	public SubscriptionQuestionnaireAndBuyProcessor(int issueId, Context ctx, ISubscriptionCallback callback) {
		mIssueId = issueId;
		// Only this constructor sets a context, and it is needed to inflate the questionnaire and
		// show dialogs; the restore path builds no views.
		mContext = ctx;
		mCallback = callback;
		init();

		// The downloader calls back onSubscriptionsLoad or onSubscriptionsFailed.
		new SubscriptionsDownloader(issueId, this);
	}

	public SubscriptionQuestionnaireAndBuyProcessor(int issueId, int subscriptionId, String amazonUserId, String purchaseToken, ISubscriptionCallback callback) {
		mIssueId = issueId;
		mCallback = callback;
		init();

		// No end date is known here, so null is passed. mAnswers stays null, so the import XML
		// gets no answer elements and mSubscription is never read.
		importSubscription(subscriptionId, issueId, amazonUserId, purchaseToken, null);
	}

	private void init() {
		mApp = GalteRoApplication.getInstance();
		mUIHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onSubscriptionsFailed() {
		mCallback.onReceiveError(this, mIssueId);
	}

	@Override
	public void onSubscriptionsLoad(List<SubscriptionsDownloader.Subscription> availSubscriptions, boolean hasFreeSubscription) {
		// the list is null when no Amazon-payable offer is left; "free" is reported also beside such offers
		if (availSubscriptions == null) {
			if (hasFreeSubscription)
				mCallback.onFreeAccess(this, mIssueId);
			else
				mCallback.onWebSubscriptionRequired(this, mIssueId);
			return;
		}

		// A false return ends processing before any pending-request check or questionnaire.
		if (!mCallback.onSubscriptionParametersReceived(this, mIssueId, availSubscriptions))
			return;

		AuxDB.AmazonIAPDBHelper ah = mApp.getDatabaseHelper().getIAPHelper();
		boolean isMagazineLevelRequest = true;
		// A magazine-wide pending request is checked first. Only when it returns -1 (none) is an
		// issue-level request looked up.
		int placedSubId = ah.isRequestExists();
		if (placedSubId == -1) {
			isMagazineLevelRequest = false;
			placedSubId = ah.isRequestExists(mIssueId);
		}
		if (placedSubId != -1) {
			// the store's answer to that request may still come
			mPurchaseSubId = placedSubId;
			// The request id of the earlier request is not at hand, so null is registered with the
			// subscription id; the store's answer then reaches onPurchaseRequestComplete.
			mApp.getAmazonPurchasesObserver().registerPurchaseCallback(placedSubId, null, this);
			mCallback.onPurchaseRequestAlreadyPlaced(this, mIssueId, isMagazineLevelRequest, placedSubId);
			return;
		}

		// offers come sorted by price
		mSubscription = availSubscriptions.get(0);
		mCallback.onQuestionnaireReceived(this, mIssueId, createQuestionnaireView());
	}

	private View createQuestionnaireView() {
		LayoutInflater li = LayoutInflater.from(mContext);
		final View questionnaire = li.inflate(R.layout.subscription_questionnaire, null);
		ViewGroup fieldsLayout = (ViewGroup) questionnaire.findViewById(R.id.questionnaire_variablefields);

		// One input per offer field; the loop index is the field index that readAnswers and
		// createImportXML also use.
		mInputs = new View[mSubscription.getFieldListSize()];
		for (int i = 0; i < mInputs.length; i++) {
			SubscriptionsDownloader.Field field = mSubscription.getFieldAt(i);
			View row;
			if (field instanceof SubscriptionsDownloader.StateSelField || field instanceof SubscriptionsDownloader.CountrySelField) {
				row = li.inflate(R.layout.subselfield, fieldsLayout, false);
				Spinner spinner = (Spinner) row.findViewById(R.id.selectionValueSpinner);
				// Entries come from getSelectionNames, where position 0 is the field description.
				spinner.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, getSelectionNames(field)));
				mInputs[i] = spinner;
			} else {
				row = li.inflate(R.layout.subfield, fieldsLayout, false);
				mInputs[i] = row.findViewById(R.id.fieldInput);
			}
			((TextView) row.findViewById(R.id.fieldDescription)).setText(field.getDescription());
			// INVISIBLE rather than GONE keeps the marker's space in rows of optional fields.
			row.findViewById(R.id.fieldRequired).setVisibility(field.isRequiredField() ? View.VISIBLE : View.INVISIBLE);
			fieldsLayout.addView(row);
		}

		questionnaire.findViewById(R.id.questionnaire_subscribebutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Buys only when every required field has an answer; otherwise readAnswers has
				// already shown a dialog and nothing else happens.
				String[] answers = readAnswers();
				if (answers != null)
					buy(answers);
			}
		});
		questionnaire.findViewById(R.id.questionnaire_skipbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skipping buys with no answers, so the import XML has no field elements.
				buy(null);
			}
		});
		questionnaire.findViewById(R.id.questionnaire_cancelbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only hides the questionnaire; no request is marked.
				questionnaire.setVisibility(View.GONE);
			}
		});
		return questionnaire;
	}

	// spinner position 0 shows the field description, the entries start at 1
	private static List<String> getSelectionNames(SubscriptionsDownloader.Field field) {
		ArrayList<String> names = new ArrayList<String>();
		names.add(field.getDescription());
		// Any field that is not a state selection is treated as a country selection, because
		// createQuestionnaireView calls this only for those two types.
		if (field instanceof SubscriptionsDownloader.StateSelField) {
			SubscriptionsDownloader.StateSelField ssf = (SubscriptionsDownloader.StateSelField) field;
			for (int i = 0; i < ssf.getStateListSize(); i++)
				names.add(ssf.getStateAt(i).getPrintableName());
		} else {
			SubscriptionsDownloader.CountrySelField csf = (SubscriptionsDownloader.CountrySelField) field;
			for (int i = 0; i < csf.getCountryListSize(); i++)
				names.add(csf.getCountryAt(i).getPrintableName());
		}
		return names;
	}

	/** @return the answers, or null when a required field is empty or left on its heading (a dialog says which) */
	private String[] readAnswers() {
		String[] answers = new String[mInputs.length];
		for (int i = 0; i < mInputs.length; i++) {
			SubscriptionsDownloader.Field field = mSubscription.getFieldAt(i);
			if (mInputs[i] instanceof Spinner) {
				Spinner spinner = (Spinner) mInputs[i];
				// Position 0 is the heading, so leaving it selected gives an empty answer.
				answers[i] = spinner.getSelectedItemPosition() > 0 ? (String) spinner.getSelectedItem() : "";
			} else {
				answers[i] = ((TextView) mInputs[i]).getText().toString().trim();
			}
			// Checking stops at the first required field that is empty, and the dialog names its
			// description; optional fields may stay as empty strings.
			if (answers[i].length() == 0 && field.isRequiredField()) {
				String message = mContext.getString(R.string.subscriptionRequiredFieldMissingMessage);
				new AlertDialog.Builder(mContext)
						.setCancelable(true)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(String.format(message, field.getDescription()))
						.show();
				return null;
			}
		}
		return answers;
	}

	private void buy(String[] answers) {
		mAnswers = answers;
		// The id is kept so that the asynchronous response can be imported, or its request
		// removed.
		mPurchaseSubId = mSubscription.getId();

		mCallback.onBeforeBuyRequest(this, mIssueId);
		// The request is marked before the store call, so a later onSubscriptionsLoad finds it as
		// already placed.
		mApp.getDatabaseHelper().getIAPHelper().markRequest(mIssueId, mPurchaseSubId);
		// The request id returned by PurchasingManager is registered with the observer, so the
		// response reaches onPurchaseRequestComplete.
		String requestId = PurchasingManager.initiatePurchaseRequest(SKU_PREFIX + mPurchaseSubId);
		mApp.getAmazonPurchasesObserver().registerPurchaseCallback(mPurchaseSubId, requestId, this);
	}

	@Override
	public void onPurchaseRequestComplete(int magazineId, int issueId, boolean isSuccessful, PurchaseResponse response) {
		if (!isSuccessful) {
			// no request is pending any more
			mApp.getDatabaseHelper().getIAPHelper().deleteRequestId(mPurchaseSubId);
			if (response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.INVALID_SKU)
				mCallback.onPurchaseUnsuccesful(this, mIssueId, UnsuccessfulPurchaseReason.INVALID_SKUID);
			else
				mCallback.onPurchaseUnsuccesful(this, mIssueId, UnsuccessfulPurchaseReason.FAILED);
			return;
		}

		Receipt receipt = response.getReceipt();
		// A receipt without a subscription period gives a null end date.
		Date endDate = receipt.getSubscriptionPeriod() == null ? null : receipt.getSubscriptionPeriod().getEndDate();
		// The issue id from the response, not mIssueId, is stored with the completed purchase; the
		// user id comes from the purchases observer.
		importSubscription(mPurchaseSubId, issueId, mApp.getAmazonPurchasesObserver().getUserID(), receipt.getPurchaseToken(), endDate);
	}

	private void importSubscription(final int subscriptionId, final int requestIssueId, String amazonUserId, final String purchaseToken, final Date endDate) {
		final String xml = createImportXML(subscriptionId, amazonUserId, purchaseToken);
		Resources r = mApp.getResources();
		// An integer resource picks the test or the production import URL; any non-zero value
		// selects the test URL.
		final String url = r.getString(r.getInteger(R.integer.usetTestSubscriptionImportURL) != 0 ? R.string.SUBSCRIPTIONIMPORT_TEST_URL : R.string.SUBSCRIPTIONIMPORT_URL);

		new Thread(LOG_TAG) {
			@Override
			public void run() {
				// The network call runs off the main thread; only the posted Runnable touches the
				// database and the callback.
				final boolean isImported = postXML(url, xml);
				mUIHandler.post(new Runnable() {
					@Override
					public void run() {
						if (isImported) {
							// Only a successful import marks the request completed and stores the
							// purchase token as the issue's authorization; a failed import leaves
							// the request marked.
							mApp.getDatabaseHelper().getIAPHelper().markRequestIdAsCompletedPurchase(subscriptionId, requestIssueId, xml, endDate);
							AuthorizationDB2.setIssueAuthorizationStringByReceiptID(mIssueId, purchaseToken);
							mCallback.onSubscriptionComplete(SubscriptionQuestionnaireAndBuyProcessor.this, mIssueId);
						} else {
							mCallback.onReceiveError(SubscriptionQuestionnaireAndBuyProcessor.this, mIssueId);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Builds a subscription_import element carrying method, subscription_id, amazon_user_id and
	 * purchase_token attributes, with one child per answer named after its field; an answer
	 * "value" for a field named city becomes <city>value</city>.
	 */
	private String createImportXML(int subscriptionId, String amazonUserId, String purchaseToken) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "subscription_import");
			serializer.attribute("", "method", "insert");
			serializer.attribute("", "subscription_id", String.valueOf(subscriptionId));
			serializer.attribute("", "amazon_user_id", amazonUserId);
			serializer.attribute("", "purchase_token", purchaseToken);
			for (int i = 0; mAnswers != null && i < mAnswers.length; i++) {
				String name = mSubscription.getFieldAt(i).getName();
				serializer.startTag("", name);
				serializer.text(mAnswers[i]);
				serializer.endTag("", name);
			}
			serializer.endTag("", "subscription_import");
			serializer.endDocument();
		} catch (IOException e) {
			Log.e(LOG_TAG, "createImportXML(...)", e);
		}
		return writer.toString();
	}

	/**
	 * Posts the XML as UTF-8 text/xml. Only HTTP 200 counts as success; any other code or an
	 * IOException gives false.
	 */
	private static boolean postXML(String url, String xml) {
		try {
			HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
			cn.setRequestMethod("POST");
			cn.setDoOutput(true);
			cn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			OutputStream os = cn.getOutputStream();
			os.write(xml.getBytes("UTF-8"));
			os.close();
			// Reading the response code completes the request before the connection is dropped.
			int httpCode = cn.getResponseCode();
			cn.disconnect();
			return httpCode == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			Log.e(LOG_TAG, "postXML(...)", e);
			return false;
		}
	}
}
