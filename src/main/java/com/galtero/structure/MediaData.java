/*
 * Immutable media entry whose values are all set in the constructor.
 */
package com.galtero.structure;

// one row of the media list
public class MediaData {

	private final String mTitle;
	private final int mPageIndex;
	private final String mUrl;
	/**
	 * Marks movie entries apart from the other media entries.
	 */
	private final boolean mIsMovie;

	public MediaData(String title, int pageIndex, String url, boolean isMovie) {
		mTitle = title;
		mPageIndex = pageIndex;
		mUrl = url;
		mIsMovie = isMovie;
	}

	public String getTitle() {
		return mTitle;
	}

	// 1-based sequential page
	public int getPageIndex() {
		return mPageIndex;
	}

	public String getUrl() {
		return mUrl;
	}

	public boolean isMovie() {
		return mIsMovie;
	}
}
