/*
 * Stand-in for com.amazon.inapp.purchasing.PurchasingManager of the Amazon In-App Purchasing SDK v1,
 * which no package registry serves. Written from the app's callers only.
 * It answers as a store where nothing was bought: a user id, purchase updates without receipts or
 * revoked SKUs, and every purchase request ends FAILED. Answers reach the registered observer
 * asynchronously on the main thread, as the SDK's did. Only a test's own call to
 * queueNextPurchaseStatus(...) changes the answer to the next purchase request; nothing else does.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Date;
import java.util.UUID;

public final class PurchasingManager {

	private static final String USER_ID = "standin-amazon-user";

	private static BasePurchasingObserver sObserver;
	private static PurchaseResponse.PurchaseRequestStatus sNextPurchaseStatus;

	private PurchasingManager() {
	}

	public static void registerObserver(final BasePurchasingObserver observer) {
		sObserver = observer;
		post(new Runnable() {
			@Override
			public void run() {
				observer.onSdkAvailable(true);
			}
		});
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = UUID.randomUUID().toString();
		final BasePurchasingObserver observer = sObserver;
		if (observer != null) {
			post(new Runnable() {
				@Override
				public void run() {
					observer.onGetUserIdResponse(new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
				}
			});
		}
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(final Offset offset) {
		final String requestId = UUID.randomUUID().toString();
		final BasePurchasingObserver observer = sObserver;
		if (observer != null) {
			post(new Runnable() {
				@Override
				public void run() {
					observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, USER_ID,
							PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
							Collections.<Receipt> emptySet(), Collections.<String> emptySet(), offset, false));
				}
			});
		}
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = UUID.randomUUID().toString();
		PurchaseResponse.PurchaseRequestStatus status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		if (sNextPurchaseStatus != null) {
			status = sNextPurchaseStatus;
			sNextPurchaseStatus = null;
		}
		Receipt receipt = null;
		if (status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
			receipt = new Receipt(sku, Item.ItemType.SUBSCRIPTION, "standin-token-" + requestId, new SubscriptionPeriod(new Date(), null));
		}
		final PurchaseResponse response = new PurchaseResponse(requestId, status, receipt);
		final BasePurchasingObserver observer = sObserver;
		if (observer != null) {
			post(new Runnable() {
				@Override
				public void run() {
					observer.onPurchaseResponse(response);
				}
			});
		}
		return requestId;
	}

	/**
	 * For tests only: the next purchase request ends with this status (SUCCESSFUL brings a subscription
	 * receipt for the requested SKU); later ones end FAILED again. null clears a queued status.
	 */
	public static void queueNextPurchaseStatus(PurchaseResponse.PurchaseRequestStatus status) {
		sNextPurchaseStatus = status;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
