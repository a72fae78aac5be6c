/*
 * Immutable value for one contents entry: every field is set once in the constructor and only read
 * back. ContentsActivity gets lists of these from the contents download and hands them to its
 * ContentAdapter.
 */
package com.galtero.structure;

// one article of an issue
public class Content {

	/**
	 * Page id of the article, separate from the 1-based page number.
	 */
	private final int mPageId;
	private final int mId;
	private final String mShareUrl;
	private final String mTitle;
	private final String mAuthor;
	private final int mPageNumber;
	private final String mNote;

	public Content(int pageId, int id, String shareUrl, String title, String author, int pageNumber, String note) {
		mPageId = pageId;
		mId = id;
		mShareUrl = shareUrl;
		mTitle = title;
		mAuthor = author;
		mPageNumber = pageNumber;
		mNote = note;
	}

	public int getPageId() {
		return mPageId;
	}

	public int getId() {
		return mId;
	}

	public String getShareUrl() {
		return mShareUrl;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getAuthor() {
		return mAuthor;
	}

	// 1-based sequential page
	public int getPageNumber() {
		return mPageNumber;
	}

	// the article text
	public String getNote() {
		return mNote;
	}
}
