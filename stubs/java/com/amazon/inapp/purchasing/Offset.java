/*
 * Stand-in for com.amazon.inapp.purchasing.Offset of the Amazon In-App Purchasing SDK v1
 * (no package registry serves it). The app keeps it as its toString() and reads it back with fromString().
 */
package com.amazon.inapp.purchasing;

public final class Offset {

	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String mValue;

	private Offset(String value) {
		mValue = value;
	}

	public static Offset fromString(String value) {
		return BEGINNING.mValue.equals(value) ? BEGINNING : new Offset(value);
	}

	@Override
	public String toString() {
		return mValue;
	}
}
