/*
 * Process-wide holder of the magazine news and the open issue's news, created lazily by
 * getInstance. Accessors synchronize on the instance, and getInstance and resetNews on the class,
 * so values set on a downloader thread are visible on the UI thread. resetNews only drops the
 * shared instance: a reference taken earlier keeps the old values, and the next getInstance starts
 * with all fields null.
 */
package com.galtero.structure;

import android.graphics.Bitmap;

// News of the magazine and of the open issue; written by downloader threads, read on the UI thread
public class News {

	private static News mInstance = null;

	private String mMagazineNewsName;
	private String mMagazineNewsUrl;
	private String mMagazineNewsIconUrl;
	private Bitmap mMagazineNewsIcon;

	private String mIssueNewsText;
	private String mIssueNewsUrl;
	private String mIssueNewsIconUrl;
	private Bitmap mIssueNewsIcon;

	public static synchronized News getInstance() {
		if (mInstance == null) {
			mInstance = new News();
		}
		return mInstance;
	}

	/**
	 * Callers holding the old instance keep writing to it, and those writes are not seen through
	 * getInstance afterwards.
	 */
	public static synchronized void resetNews() {
		mInstance = null;
	}

	public synchronized void setMagazineNewsName(String name) {
		mMagazineNewsName = name;
	}

	public synchronized void setMagazineNewsUrl(String url) {
		mMagazineNewsUrl = url;
	}

	public synchronized String getMagazineNewsUrl() {
		return mMagazineNewsUrl;
	}

	public synchronized void setMagazineNewsIconUrl(String url) {
		mMagazineNewsIconUrl = url;
	}

	public synchronized void setMagazineNewsIcon(Bitmap icon) {
		mMagazineNewsIcon = icon;
	}

	public synchronized void setIssueNewsText(String text) {
		mIssueNewsText = text;
	}

	public synchronized String getIssueNewsText() {
		return mIssueNewsText;
	}

	public synchronized void setIssueNewsUrl(String url) {
		mIssueNewsUrl = url;
	}

	public synchronized String getIssueNewsUrl() {
		return mIssueNewsUrl;
	}

	public synchronized void setIssueNewsIconUrl(String url) {
		mIssueNewsIconUrl = url;
	}

	public synchronized void setIssueNewsIcon(Bitmap icon) {
		mIssueNewsIcon = icon;
	}

	public synchronized Bitmap getIssueNewsIcon() {
		return mIssueNewsIcon;
	}
}
