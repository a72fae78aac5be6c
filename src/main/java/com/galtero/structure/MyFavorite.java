/*
 * Bookmark whose row values are fixed at construction, plus two mutable UI values: a loaded
 * thumbnail bitmap and a check flag.
 */
package com.galtero.structure;

import android.graphics.Bitmap;

// a bookmarked page (row of the table favorites)
public class MyFavorite {

	private final int mIssueId;
	private final String mIssueName;
	private final int mPageNumber;
	private final String mPageName;
	private final String mThumb;
	private final String mComment;
	/**
	 * Null until a caller sets the loaded thumbnail; it is not among the constructor values.
	 */
	private Bitmap mThumbImage;
	/**
	 * False for every new instance until setCheck changes it.
	 */
	private boolean mCheck;

	public MyFavorite(int issueId, String issueName, int pageNumber, String pageName, String thumb, String comment) {
		mIssueId = issueId;
		mIssueName = issueName;
		mPageNumber = pageNumber;
		mPageName = pageName;
		mThumb = thumb;
		mComment = comment;
	}

	public int getIssueId() {
		return mIssueId;
	}

	public String getIssueName() {
		return mIssueName;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	public String getPageName() {
		return mPageName;
	}

	// URL of the page thumbnail
	public String getThumb() {
		return mThumb;
	}

	public String getComment() {
		return mComment;
	}

	public Bitmap getThumbImage() {
		return mThumbImage;
	}

	public void setThumbImage(Bitmap thumbImage) {
		mThumbImage = thumbImage;
	}

	// selected for deletion in edit mode
	public boolean isCheck() {
		return mCheck;
	}

	public void setCheck(boolean check) {
		mCheck = check;
	}
}
