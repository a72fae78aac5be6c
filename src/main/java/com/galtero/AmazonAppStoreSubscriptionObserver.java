/*
 * Drives the Amazon in-app purchasing flow: once the SDK is available it requests the user id on
 * the main thread, and a successful id starts a purchase-updates request from the offset saved in
 * preferences. Each successful updates page is written to the receiptCache, revokedCache and
 * purchaseUpdatesCache tables on the caller's thread, and revoked SKUs then clear pending or
 * completed request rows and their issues on a background HandlerThread. While a page reports more
 * data, the next offset is saved and another request is queued on the same looper. Purchase
 * responses are routed to callbacks registered beforehand by subscription id or request id, and
 * those registrations are removed after one response.
 */
package com.galtero;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.SparseArray;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.galtero.db.AuxDB;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.AuthorizationDB2;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class AmazonAppStoreSubscriptionObserver extends BasePurchasingObserver {
	private static final boolean DEBUG = false;
	private static final String TAG = "AmazonAppStoreSubscriptionObserver";

	/**
	 * Written to purchaseUpdatesCache.status; a status other than SUCCESSFUL or FAILED is stored
	 * as an empty string.
	 */
	public static final String UPDATERESPONSE_STATUS_SUCCESSFUL = "successful";
	public static final String UPDATERESPONSE_STATUS_FAILED = "failed";

	/**
	 * Written to receiptCache.itemType; an item type outside these three is stored as an empty
	 * string.
	 */
	public static final String ITEMTYPE_SUBSCRIPTION = "subscription";
	public static final String ITEMTYPE_ENTITLED = "entitled";
	public static final String ITEMTYPE_CONSUMABLE = "consumable";

	/**
	 * The magazine and issue ids come from the pending-request row found for the subscription id,
	 * and isSuccessful is true only for a SUCCESSFUL purchase status.
	 */
	public interface IOnPurchaseRequestCompleteCallback {

		public void onPurchaseRequestComplete(int magazineId, int issueId, boolean isSuccessful, PurchaseResponse response);

	}

	private Context mParentAppContext;
	private String mUserId;

	private Handler mUIHandler;
	private Handler mBkHandler;

	/**
	 * Used when a purchase response carries a receipt, whose SKU is mapped to a subscription id; a
	 * second registration with the same id replaces the first.
	 */
	private SparseArray<IOnPurchaseRequestCompleteCallback> mCallbackMap;
	// for those receipt "null"
	private HashMap<String, IOnPurchaseRequestCompleteCallback> mAuxCallbackMap;
	/**
	 * Lets a response without a receipt recover the subscription id, which is needed for the
	 * request lookup and for cleanup.
	 */
	private HashMap<String, Integer> mSubscriptionIdMap;

	/**
	 * Set to null by interrupt(), after which interrupt() does nothing.
	 */
	private HandlerThread mCurrentThread;

	/**
	 * The background thread starts here, so every instance runs a looper thread until interrupt()
	 * is called.
	 */
	public AmazonAppStoreSubscriptionObserver(Context context) {
		super(context);

		mParentAppContext = context;
		mUserId = null;

		mUIHandler = new Handler(mParentAppContext.getMainLooper());

		mCurrentThread = new HandlerThread(AmazonAppStoreSubscriptionObserver.class.getSimpleName());
		mCurrentThread.start();
		mBkHandler = new Handler(mCurrentThread.getLooper());
		mCallbackMap = new SparseArray<IOnPurchaseRequestCompleteCallback>();
		mAuxCallbackMap = new HashMap<String, IOnPurchaseRequestCompleteCallback>();
		mSubscriptionIdMap = new HashMap<String, Integer>();
	}

	/**
	 * With a null requestId only the subscription-id route exists, so a later response with no
	 * receipt finds no callback and is dropped with a log.
	 */
	public void registerPurchaseCallback(int subscriptionId, String requestId, IOnPurchaseRequestCompleteCallback cbk) {
		mCallbackMap.append(subscriptionId, cbk);

		if (requestId != null) {
			mSubscriptionIdMap.put(requestId, new Integer(subscriptionId));
			mAuxCallbackMap.put(requestId, cbk);
		}
	}

	/**
	 * Throws until a successful user-id response has arrived, and throws again after a failed one
	 * resets the id.
	 */
	public String getUserID() {
		if (mUserId == null) {
			throw new IllegalStateException("ERROR! Amazon purchase observer doesn't receive User ID");
		}

		return mUserId;
	}

	@Override
	public void onSdkAvailable(boolean isInSandBox) {
		super.onSdkAvailable(isInSandBox);

		// Posted to the main looper so the user-id request is issued on the main thread, whatever
		// thread delivers this callback.
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				PurchasingManager.initiateGetUserIdRequest();
			}
		});
	}

	/**
	 * PurchasingManager invokes this method in response to a call to
	 * PurchasingManager.initiateGetUserIdRequest. Parses the returned response
	 * to get the user Id.
	 * 
	 * @param getUserIdResponse
	 *            The response to the getting The ID of the user that is
	 *            currently signed in on the Amazon Appstore
	 */
	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
		if (getUserIdResponse == null) {
			Log.e(TAG, "onGetUserIdResponse(...) receives null response, stopping");
			return;
		}

		final GetUserIdResponse.GetUserIdRequestStatus status = getUserIdResponse.getUserIdRequestStatus();
		// Only a successful response starts the updates chain; on failure no updates are requested
		// at all.
		if (status.equals(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL)) {
			mUserId = getUserIdResponse.getUserId();
			// kick check update
			mBkHandler.post(new InitiatePurchasingUpdatesEvent());
		} else {
			mUserId = null;
		}

		super.onGetUserIdResponse(getUserIdResponse);
	}

	/**
	 * PurchasingManager invokes this method in response to a call to
	 * PurchasingManager.initiatePurchaseUpdatesRequest. Parses the returned
	 * response to show whether any receipt was revoked, or a current or
	 * expired subscription was purchased.
	 * 
	 * @param purchaseUpdatesResponse
	 *            the response to the purchase updates.
	 */
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
		if (purchaseUpdatesResponse == null) {
			Log.e(TAG, "onGetUserIdResponse(...) receives null response, stopping");
			return;
		}

		final PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus status = purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus();
		// Only successful pages are cached and searched for revocations, but the isMore check
		// below runs for failed pages too.
		if (status.equals(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL)) {
			final Set<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
			// Runs synchronously on the callback thread, so the cache tables are written before
			// the revocation work posted next can run.
			storeSkuAndReceipts(purchaseUpdatesResponse);

			mBkHandler.post(new PurchasingUpdateEvent(receipts, purchaseUpdatesResponse.getRevokedSkus()));
		}

		// Both events go to the same looper in FIFO order, so the offset is stored before the next
		// request reads it back from preferences.
		if (purchaseUpdatesResponse.isMore()) {
			// store the next offset to continue checking receipts
			final Offset nextUpdateRequestOffset = purchaseUpdatesResponse.getOffset();
			mBkHandler.post(new StoreOffsetEvent(nextUpdateRequestOffset));
			// recursive call
			mBkHandler.post(new InitiatePurchasingUpdatesEvent());
		}

		super.onPurchaseUpdatesResponse(purchaseUpdatesResponse);
	}

	/**
	 * PurchasingManager invokes this method in response to a purchase request.
	 * Parses the returned response to show whether the subscription purchase
	 * was successful.
	 * 
	 * @param purchaseResponse
	 *            the purchase response.
	 */
	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		super.onPurchaseResponse(purchaseResponse);

		if (purchaseResponse == null) {
			Log.e(TAG, "onPurchaseResponse(...) receives null response, stopping");
			return;
		}

		// With a receipt, the callback is found through SKU to subscription id; without one,
		// through the request id, which also supplies the subscription id.
		Receipt receipt = purchaseResponse.getReceipt();
		final String requestId = purchaseResponse.getRequestId();
		IOnPurchaseRequestCompleteCallback callback = null;
		int subId = -1;

		if (receipt != null) {
			subId = AuxDB.AmazonIAPDBHelper.getSubscriptionIdFromSKU(receipt.getSku());
			if (mCallbackMap.indexOfKey(subId) >= 0) {
				callback = mCallbackMap.get(subId);
			}
		} else {
			callback = mAuxCallbackMap.get(requestId);
			if (callback != null) {
				// Non-null here because registerPurchaseCallback puts the callback and the id
				// under the same request id together.
				subId = mSubscriptionIdMap.get(requestId);
			}
		}

		// Also reached when a receipt is present but no callback was registered for its
		// subscription id.
		if (callback == null) {
			Log.e(TAG, "Error: null receipt in PurchaseResponse");
			return;
		}

		AuxDB.AmazonIAPDBHelper dbHelper = GalteRoApplication.getInstance().getDatabaseHelper().getIAPHelper();
		// The callback fires only if a pending request row exists for this subscription id;
		// otherwise it is skipped silently.
		final AuxDB.AmazonIAPDBHelper.CheckRequestIdResult res = dbHelper.isRequestIdExists(subId);
		if (res != null) {
			final PurchaseResponse.PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();
			switch (status) {
			case SUCCESSFUL:
				callback.onPurchaseRequestComplete(res.magazineId, res.issueId, true, purchaseResponse);
				break;
			default:
				callback.onPurchaseRequestComplete(res.magazineId, res.issueId, false, purchaseResponse);
				break;
			}
		}

		// Cleanup runs whether or not the callback fired, so each registration serves at most one
		// response.
		mCallbackMap.remove(subId);
		if (requestId != null) {
			mSubscriptionIdMap.remove(requestId);
			mAuxCallbackMap.remove(requestId);
		}
	}

	/**
	 * quit() stops the looper, so work still pending on mBkHandler is dropped and later posts to
	 * it do not run.
	 */
	public void interrupt() {
		if (mCurrentThread != null && mCurrentThread.isAlive()) {
			mCurrentThread.interrupt();
			mCurrentThread.quit();
			mCurrentThread = null;
		}
	}

	/**
	 * Writes one updates page as a snapshot in a single transaction, so a page's receipts,
	 * revocations and status row are committed together.
	 */
	private void storeSkuAndReceipts(PurchaseUpdatesResponse response) {
		AuxDB.AmazonIAPDBHelper dbh = GalteRoApplication.getInstance().getDatabaseHelper().getIAPHelper();
		SQLiteDatabase db = dbh.getWritableDatabase();
		if (response != null) {
			Offset responseOffset = response.getOffset();
			// Defaults keep null offset, status, request id and user id out of the status row by
			// storing empty strings instead.
			String offsetString = "";
			String statusString = "";

			ContentValues cv = new ContentValues();
			if (null != responseOffset) {
				offsetString = responseOffset.toString();
			}

			PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus status = response.getPurchaseUpdatesRequestStatus();
			if (null != status) {
				switch (status) {
				case SUCCESSFUL:
					statusString = UPDATERESPONSE_STATUS_SUCCESSFUL;
					break;
				case FAILED:
					statusString = UPDATERESPONSE_STATUS_FAILED;
					break;
				default:
					break;
				}
			}

			String requestIdString = response.getRequestId();
			if (null == requestIdString) {
				requestIdString = "";
			}

			String userIdString = response.getUserId();
			if (null == userIdString) {
				userIdString = "";
			}

			Set<Receipt> receipts = response.getReceipts();
			Set<String> revokedSKUs = response.getRevokedSkus();

			// Any thread may reach here, since this runs on whichever thread delivered
			// onPurchaseUpdatesResponse.
			db.beginTransaction();

			if (null != receipts && receipts.size() > 0) {
				Iterator<Receipt> iter = receipts.iterator();
				// Uses the device's default locale, so the stored date strings change format with
				// the locale.
				DateFormat dfmt = DateFormat.getDateTimeInstance();
				while (iter.hasNext()) {
					Receipt receipt = iter.next();
					String itemTypeString = "";
					switch (receipt.getItemType()) {
					case SUBSCRIPTION:
						itemTypeString = ITEMTYPE_SUBSCRIPTION;
						break;
					case ENTITLED:
						itemTypeString = ITEMTYPE_ENTITLED;
						break;
					case CONSUMABLE:
						itemTypeString = ITEMTYPE_CONSUMABLE;
						break;
					default:
						break;
					}

					String purchaseToken = receipt.getPurchaseToken();
					String sku = receipt.getSku();
					Date subStart = null;
					Date subEnd = null;
					if (null != receipt.getSubscriptionPeriod()) {
						subStart = receipt.getSubscriptionPeriod().getStartDate();
						subEnd = receipt.getSubscriptionPeriod().getEndDate();
					}

					// The same ContentValues is reused for every row, so clearing stops one
					// receipt's columns from leaking into the next.
					cv.clear();

					if (null != subEnd) {
						String dateString = dfmt.format(subEnd);
						cv.put("subEndDate", dateString);
					} else {
						cv.put("subEndDate", (String) null);
					}

					if (null != subStart) {
						String dateString = dfmt.format(subStart);
						cv.put("subStartDate", dateString);
					} else {
						cv.put("subStartDate", (String) null);
					}

					// The stored skuId is the converted item SKU, not the raw parent SKU from the
					// receipt.
					cv.put("skuId", AuxDB.AmazonIAPDBHelper.convertParentToItemSku(sku));
					cv.put("token", purchaseToken);
					cv.put("itemType", itemTypeString);
					cv.put("offset", offsetString);

					// replace inserts the row, or replaces an existing one when the table's
					// constraints conflict.
					db.replace("receiptCache", null, cv);
				}
			} else {
				// A page without receipts removes rows cached under the same offset string.
				db.delete("receiptCache", "offset=?", new String[] { String.valueOf(responseOffset) });
			}

			if (null != revokedSKUs && revokedSKUs.size() > 0) {
				Iterator<String> iter = revokedSKUs.iterator();
				while (iter.hasNext()) {
					String sku = iter.next();

					cv.clear();

					cv.put("offset", offsetString);
					cv.put("sku", sku);

					db.replace("revokedCache", null, cv);
				}
			}

			// One status row is written per page even when it has no receipts and no revocations.
			cv.clear();
			cv.put("offset", offsetString);
			cv.put("status", statusString);
			cv.put("requestId", requestIdString);
			cv.put("userId", userIdString);

			db.replace("purchaseUpdatesCache", null, cv);

			db.setTransactionSuccessful();

			db.endTransaction();
		}
	}

	/**
	 * Reads the saved offset on the background thread, then issues the request on the main thread;
	 * with no saved offset it starts from the beginning of the history.
	 */
	private class InitiatePurchasingUpdatesEvent implements Runnable {
		@Override
		public void run() {
			LocalPreferences pfs = LocalPreferences.getInstance();
			pfs.init(mParentAppContext);

			Offset initialOffset = pfs.getAmazonAppStoreOffset();
			if (initialOffset == null) {
				initialOffset = Offset.BEGINNING;
			}

			// An interrupted background thread stops the chain here instead of issuing another
			// request.
			if (!Thread.currentThread().isInterrupted()) mUIHandler.post(new ResultEvent(initialOffset));
		}

		private class ResultEvent implements Runnable {
			private Offset mInitialOffset;

			public ResultEvent(Offset initialOffset) {
				mInitialOffset = initialOffset;
			}

			@Override
			public void run() {
				PurchasingManager.initiatePurchaseUpdatesRequest(mInitialOffset);
			}
		}
	}

	// should work on BackgroundThread
	private class PurchasingUpdateEvent implements Runnable {
		/**
		 * Shadows the outer TAG, so logs from this class use the shorter tag.
		 */
		private static final String TAG = "PurchasingUpdateEvent";

		private Set<Receipt> mReceipts;
		private Set<String> mRevokedSKUs;

		public PurchasingUpdateEvent(Set<Receipt> purchaseUpdateReceipts, Set<String> purchaseUpdateRevokedSKUs) {
			mReceipts = purchaseUpdateReceipts;
			mRevokedSKUs = purchaseUpdateRevokedSKUs;
		}

		@Override
		public void run() {
			// Only revocations are acted on; receipts alone lead to no work here.
			if (mRevokedSKUs == null || mRevokedSKUs.size() == 0) {
				return;
			}

			Iterator<String> revokedSKUIterator = mRevokedSKUs.iterator();
			AuxDB.AmazonIAPDBHelper dbh = GalteRoApplication.getInstance().getDatabaseHelper().getIAPHelper();
			while (revokedSKUIterator.hasNext()) {
				String skuId = revokedSKUIterator.next();
				if (skuId != null && !skuId.equals("")) {
					int subId = AuxDB.AmazonIAPDBHelper.getSubscriptionIdFromSKU(skuId);
					int issueId = -1;

					Log.d(TAG, "Revoked subscription id: " + subId);

					// A pending request is checked first, then a completed purchase; the matching
					// row is deleted and its issue id kept.
					final AuxDB.AmazonIAPDBHelper.CheckRequestIdResult requestData = dbh.isRequestIdExists(subId);
					if (requestData != null) {
						issueId = requestData.issueId;
						dbh.deleteRequestId(subId);
					} else {
						final AuxDB.AmazonIAPDBHelper.CheckCompletedPurchaseResult completedRequestData = dbh.getCompletedPurchaseRequestDataForSKU(subId);
						if (completedRequestData != null) {
							issueId = completedRequestData.issueId;
							dbh.deleteCompletedRequestData(subId);
						}
					}

					// Stays -1 when neither row was found, so no issue is cleared for an unknown
					// SKU.
					if (issueId > 0) {
						AuthorizationDB2.clearIssue(issueId);
					}
				}
			}
		}
	}

	/**
	 * Persists the next page's offset so the following InitiatePurchasingUpdatesEvent resumes
	 * there rather than at the beginning.
	 */
	private class StoreOffsetEvent implements Runnable {
		private Offset mOffset;

		public StoreOffsetEvent(Offset newOffset) {
			mOffset = newOffset;
		}

		@Override
		public void run() {
			LocalPreferences pfs = LocalPreferences.getInstance();
			pfs.init(mParentAppContext);

			pfs.putAmazonAppStoreOffset(mOffset);
		}
	}

}
