/*
 * Stand-in for com.amazon.inapp.purchasing.Receipt of the Amazon In-App Purchasing SDK v1
 * (no package registry serves it). Written from the app's callers only.
 */
package com.amazon.inapp.purchasing;

public final class Receipt {

	private final String mSku;
	private final Item.ItemType mItemType;
	private final String mPurchaseToken;
	private final SubscriptionPeriod mSubscriptionPeriod;

	Receipt(String sku, Item.ItemType itemType, String purchaseToken, SubscriptionPeriod subscriptionPeriod) {
		mSku = sku;
		mItemType = itemType;
		mPurchaseToken = purchaseToken;
		mSubscriptionPeriod = subscriptionPeriod;
	}

	public String getSku() {
		return mSku;
	}

	public Item.ItemType getItemType() {
		return mItemType;
	}

	public String getPurchaseToken() {
		return mPurchaseToken;
	}

	public SubscriptionPeriod getSubscriptionPeriod() {
		return mSubscriptionPeriod;
	}
}
