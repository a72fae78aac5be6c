/*
 * Stand-in for com.amazon.inapp.purchasing.BasePurchasingObserver of the Amazon In-App Purchasing SDK v1,
 * which no package registry serves. Written from the app's callers only (AmazonAppStoreSubscriptionObserver).
 * PurchasingManager (stand-in) calls these on the main thread; the defaults do nothing.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {

	public BasePurchasingObserver(Context context) {
	}

	public void onSdkAvailable(boolean isSandboxMode) {
	}

	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
	}

	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
	}
}
