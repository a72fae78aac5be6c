/*
 * Stand-in for com.amazon.inapp.purchasing.PurchaseUpdatesResponse of the Amazon In-App Purchasing SDK v1
 * (no package registry serves it). Written from the app's callers only.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public final class PurchaseUpdatesResponse {

	public enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final String mRequestId;
	private final String mUserId;
	private final PurchaseUpdatesRequestStatus mStatus;
	private final Set<Receipt> mReceipts;
	private final Set<String> mRevokedSkus;
	private final Offset mOffset;
	private final boolean mIsMore;

	PurchaseUpdatesResponse(String requestId, String userId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts, Set<String> revokedSkus, Offset offset, boolean isMore) {
		mRequestId = requestId;
		mUserId = userId;
		mStatus = status;
		mReceipts = receipts;
		mRevokedSkus = revokedSkus;
		mOffset = offset;
		mIsMore = isMore;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public String getUserId() {
		return mUserId;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return mStatus;
	}

	public Set<Receipt> getReceipts() {
		return mReceipts;
	}

	public Set<String> getRevokedSkus() {
		return mRevokedSkus;
	}

	public Offset getOffset() {
		return mOffset;
	}

	public boolean isMore() {
		return mIsMore;
	}
}
