/*
 * Stand-in for com.amazon.inapp.purchasing.Item of the Amazon In-App Purchasing SDK v1
 * (no package registry serves it). The app uses only its nested ItemType.
 */
package com.amazon.inapp.purchasing;

public final class Item {

	public enum ItemType {
		CONSUMABLE, ENTITLED, SUBSCRIPTION
	}

	private Item() {
	}
}
