package com.galtero;

import android.content.Context;
import android.util.SparseBooleanArray;

import com.jalrevo.theactuary.R;

public class Config {

	private static Config mInstance = null;

	// issues whose help has been shown in this run of the app
	private final SparseBooleanArray mShowHelpTable = new SparseBooleanArray();

	public static Config getInstance() {
		if (mInstance == null) {
			mInstance = new Config();
		}
		return mInstance;
	}

	public boolean isShowHelp(int issueId) {
		return mShowHelpTable.get(issueId);
	}

	public void setShowHelp(int issueId) {
		mShowHelpTable.put(issueId, true);
	}

	public void resetShowHelpTable() {
		mShowHelpTable.clear();
	}

	public static String getGlobalUrl(Context context) {
		return context.getString(R.string.GLOBAL_URL);
	}

	public static String getBaseUrl(Context context) {
		return context.getString(R.string.BASE_URL);
	}

	public static String getHardCodedPublicationUrl(Context context) {
		return context.getString(R.string.PUBLICATION_URL);
	}

	public static String getArchiveUrl(Context context) {
		return context.getString(R.string.ARCHIVE_URL);
	}

	public static String getAuthBaseUrl() {
		return GalteRoApplication.getInstance().getString(R.string.AUTHORIZATIONBASE_URL);
	}

	public static String getContentsUrl(Context context) {
		return context.getString(R.string.CONTENTS_URL);
	}

	public static String getAdvertisersUrl(Context context) {
		return context.getString(R.string.ADVERTISERS_URL);
	}

	// Absolute URLs stay as they are; relative ones are resolved against the publication URL.
	// The result is a file cache key, so it must not depend on issueId (players pass -1).
	public static String formAbsoluteUrl(int issueId, String url) {
		if (url == null || url.startsWith("http://") || url.startsWith("https://"))
			return url;
		String publicationUrl = GalteRoApplication.getInstance().getString(R.string.PUBLICATION_URL);
		return publicationUrl + (url.startsWith("/") ? url.substring(1) : url);
	}
}
