/*
 * Loads the "Android" interstitial of a parent page: the constructor takes the first available
 * page of that type and, unless the "interstitials" table records an earlier failure for this
 * issue, parent page and type, downloads its image and then its links. Success builds a Page and
 * deletes the failure record; a failed image or link load writes one, so later loads skip the
 * interstitial until the issue's flags are cleared. Each outcome reaches the listener through
 * onInterstitialPageLoadSuccess, with a null page when nothing loaded, unless stop() has dropped
 * it.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.Issue;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Page;

import java.io.File;
import java.util.List;

/**
 * The listener may be called from inside the constructor, before the caller holds the new object,
 * when no Android page exists or a failure is recorded.
 */
public class InterstitialPageLoader implements LinkDownloader.ILinkLoadListener, IOnDownloadCompleteListener {

	public interface IOnInterstitialPageLoadListener {
		
		void onInterstitialPageLoadSuccess(int pageId, Page pageData);
		
	}
	
	private final String LOG_TAG = getClass().getName();
	
	private int issueId;
	private int parentPageId;
	private Issue.Page androidSource; /* source page of the Android interstitial */
	private ParallelDownloader pd;
	/**
	 * -1 when no image download is outstanding.
	 */
	private int interstitialImageLoadGroup;
	private IOnInterstitialPageLoadListener listener;
	private LinkDownloader ld;
	private boolean isRTL;
	private int mediaProcMode;
	/**
	 * Path of the downloaded interstitial image; it is deleted if the links then fail.
	 */
	private String imageFN;
	/**
	 * Set only in onLinksLoaded, so every other outcome reports null.
	 */
	private Page result;
	
	public InterstitialPageLoader(Context context, int forIssueId, int inParentPageId, boolean isRightToLeft, int mediaProcessing, 
			Issue.Page availablePages[], IOnInterstitialPageLoadListener completionListener) {
		this.interstitialImageLoadGroup = -1;
		this.listener = completionListener;
		this.parentPageId = inParentPageId;
		this.issueId = forIssueId;
		this.isRTL = isRightToLeft;
		this.mediaProcMode = mediaProcessing;
		boolean hasAndroidInterstitial = false;
		int androidIndex = -1;
		for (int i = 0; i < availablePages.length; i++) {
			if (availablePages[i].getPageType().equals("Android")) {
				hasAndroidInterstitial = true;
				androidIndex = i;
				break;
			}
		}
		if (hasAndroidInterstitial == false) {
			callCompletionListeners();
		} else {
			androidSource = availablePages[androidIndex];
			if (InterstitialPageLoader.isInterstitialLoadingFailed(forIssueId, inParentPageId, androidSource.getPageType())) {
				callCompletionListeners();
			} else {
				/* 
				 * good interstitial was found. start its loading 
				 */
				pd = GalteRoApplication.getParallelDownloaderInstance();
				pd.addListener(this);
				ld = new LinkDownloader(context, forIssueId, mediaProcMode);
				ld.addListener(this);
				interstitialImageLoadGroup = pd.download(androidSource.getPageUrl(), true, forIssueId);
			}
		}
	}
	
	
	/**
	 * Unregisters from both downloaders, cancels an outstanding image download and drops the
	 * listener so no later callback reaches it; repeated calls do nothing more.
	 */
	public void stop() {
		if (pd != null) {
			pd.removeListener(this);
			if (interstitialImageLoadGroup != -1) {
				pd.removeGroup(interstitialImageLoadGroup);
				interstitialImageLoadGroup = -1;
			}
		}
		if (ld != null) {
			ld.removeListener(this);
		}
		pd = null;
		ld = null;
		listener = null;
	}
	
	/**
	 * The page takes its id, sequence and name from androidSource and uses the downloaded image as
	 * its large file.
	 */
	@Override
	public void onLinksLoaded(int pageId, List<com.galtero.structure.links.Link> links) {
		pd.removeListener(this);
		ld.removeListener(this);
		
		result = new Page(issueId, androidSource.getId(), androidSource.getSequentialPage(), androidSource.getPageName());
		result.setLargeUrl(androidSource.getPageUrl());
		result.setLargeFileName(imageFN);
		result.setLinks(links);
		
		removeFailedInterstitial(issueId, parentPageId, androidSource.getPageType());
		
		callCompletionListeners();
	}

	@Override
	public boolean checkLoadResources(int pageId, com.galtero.structure.links.Link link, List<String> resourceFileUrls) {
		return true; /* interstitial resources are always loaded */
	}

	/**
	 * The image file is removed because no page will use it, and the listener receives a null
	 * page.
	 */
	@Override
	public void onLinksLoadFails(int pageId) {
		setFailedInterstitial(issueId, parentPageId, androidSource.getPageType());

		if (imageFN != null) {
			new File(imageFN).delete();
			imageFN = null;
		}
		
		callCompletionListeners();
	}

	@Override
	public void onNoSDCardListener() {
	}

	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// Only the image group is tracked; errors for other groups are ignored.
		if (interstitialImageLoadGroup == dsi.groupId) {
			interstitialImageLoadGroup = -1;
			setFailedInterstitial(issueId, parentPageId, androidSource.getPageType());
			callCompletionListeners();
		}
	}

	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// Links are requested only after the image file exists, so onLinksLoaded can attach it.
		if (interstitialImageLoadGroup == dsi.groupId) {
			interstitialImageLoadGroup = -1;
			imageFN = dsi.local;
			/* start links loading */
			ld.start(this.androidSource.getId());
		}
	}

	private void callCompletionListeners() {
		if (listener != null) {
			listener.onInterstitialPageLoadSuccess(parentPageId, result);
		}
	}
	
	/**
	 * Counts matching rows with the type bound as an argument; any row means an earlier load for
	 * this issue, parent page and type failed.
	 */
	public static boolean isInterstitialLoadingFailed(int issueId, int parentPageId, String androidId) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor c = db.query("interstitials", new String[] {"count()"}, 
				"issueid=" + issueId + " AND parentpage=" + parentPageId + 
				" AND type=?", new String[] {String.valueOf(androidId)}, null, null, null);
		c.moveToFirst();
		boolean ret = false;
		int ct = c.getInt(0);
		c.close();
		if (ct > 0) {ret = true;}
		return ret;
	}
	
	/**
	 * Checks first, so this method adds at most one row per issue, parent page and type.
	 */
	public static void setFailedInterstitial(int issueId, int parentPageId, String androidId) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		boolean isFailedDefined = isInterstitialLoadingFailed(issueId, parentPageId, androidId);
		if (isFailedDefined == false) {
			ContentValues cv = new ContentValues();
			cv.put("issueid", issueId);
			cv.put("parentpage", parentPageId);
			cv.put("type", androidId);
			db.insert("interstitials", null, cv);
		}
	}
	
	public static void removeFailedInterstitial(int issueId, int parentPageId, String androidId) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		db.delete("interstitials", 
				"issueid=" + issueId + 
				" AND parentpage=" + parentPageId +
				" AND type=?",
				new String[] {String.valueOf(androidId)});
	}
	
	/**
	 * Removes every failure record of the issue, so each of its interstitials is tried again.
	 */
	public static void clearIssueInterstitialFailingFlags(int issueId) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		db.delete("interstitials", 
				"issueid=" + issueId,
				null);		
	}
	
}
