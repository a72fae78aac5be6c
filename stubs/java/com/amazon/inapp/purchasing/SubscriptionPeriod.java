/*
 * Stand-in for com.amazon.inapp.purchasing.SubscriptionPeriod of the Amazon In-App Purchasing SDK v1
 * (no package registry serves it). Written from the app's callers only; the end date is null while active.
 */
package com.amazon.inapp.purchasing;

import java.util.Date;

public final class SubscriptionPeriod {

	private final Date mStartDate;
	private final Date mEndDate;

	SubscriptionPeriod(Date startDate, Date endDate) {
		mStartDate = startDate;
		mEndDate = endDate;
	}

	public Date getStartDate() {
		return mStartDate;
	}

	public Date getEndDate() {
		return mEndDate;
	}
}
