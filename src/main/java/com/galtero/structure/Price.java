package com.galtero.structure;

// one price offered by PriceAdapter: an item of a subscription
public class Price {

	private final String mTitle;
	private final String mDescription;
	private final String mValue;
	private final int mSubscriptionIndex;
	private final int mItemIndex;

	public Price(String title, String description, String value, int subscriptionIndex, int itemIndex) {
		mTitle = title;
		mDescription = description;
		mValue = value;
		mSubscriptionIndex = subscriptionIndex;
		mItemIndex = itemIndex;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getValue() {
		return mValue;
	}

	// index into the list of subscriptions
	public int getSubscriptionIndex() {
		return mSubscriptionIndex;
	}

	// index of the item inside that subscription
	public int getItemIndex() {
		return mItemIndex;
	}
}
