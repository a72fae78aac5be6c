/*
 * Wraps one private SharedPreferences file per magazine, named from a fixed prefix plus the
 * magazine_id string resource. init must be called before any getter or setter, because prefs and
 * editor stay null until then. Each setter writes through a single shared Editor and commits
 * straight away. The stored values are flags for help display, a PDF performance test, storage
 * location and gallery origin, plus an in-app purchasing Offset kept as a string.
 */
package com.galtero.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.inapp.purchasing.Offset;
import com.jalrevo.theactuary.R;

/**
 * Local preferences.
 * 
 *
 */
public class LocalPreferences {
	// Test Measurements
	public static final String PDF_RENDERING_CAPABLE = "pdfRenderingAllowed";  
	/**
	 * Only this key's presence is checked, so its stored value never matters.
	 */
	public static final String PERFORMANCE_TEST_EXECUTED = "performanceMeasured";  
	
	public static final String ARCHIVEXML_DATA = "archiveXmlData";
	// Download manager
	public static final String DOWNLOAD_ISSUE_ID = "downloadIssueId"; // Issue ID to download
	public static final String DOWNLOAD_ISSUE_WITH_MEDIA = "downloadWithMedia"; // True - issue with media
	
	// Storage selection
	public static final String STORAGE_SELECTED = "storageSelected";
	public static final String STORAGE_ON_SD = "storageLocation";
	
	// Help Page selection
	public static final String HELP_IS_VIEW = "DontShowHelp";
	
	// Tracks whether the gallery is opened from the Issue List
	public static final String GALLERYOPENEDFROMISSUELIST = "metric13reporton";
	
	public static final String AMAZON_APPSTORE_OFFSET = "amazonappstoreoffset";
	
	private static LocalPreferences instance = null;
	/**
	 * Joined with the magazine id to form the preferences file name.
	 */
	public static final String PREFEX_NAME = "BlueToadPub_";
	
	private SharedPreferences prefs;
	/**
	 * One Editor is reused by every setter; each setter commits its own changes.
	 */
	private SharedPreferences.Editor editor;
	
	private LocalPreferences(){
	}
	
	public static LocalPreferences getInstance(){
		if(null == instance){
			instance = new LocalPreferences();
		}
		return instance;
	}
	
	/*
	 * Opens the preferences file named after the magazine id.
	 */
	public void init(Context ctx){
	    String strHashCode = ctx.getString(R.string.magazine_id);
	    // A different magazine_id resource gives a separate file, so settings never mix between
	    // magazines.
	    prefs = ctx.getSharedPreferences(PREFEX_NAME + strHashCode, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	
	public void putHelpDontNextShow(boolean nextDontShow){
		editor.putBoolean(HELP_IS_VIEW, nextDontShow);
		// commit writes synchronously and blocks until the file is saved.
		editor.commit();
	}
	public boolean getHelpDontNextShow(){
		return prefs.getBoolean(HELP_IS_VIEW, false);
	}

	public boolean isPerformanceTestExecuted(){
		boolean ret = false;
		if(prefs.contains(PERFORMANCE_TEST_EXECUTED)){
			ret = true;
		}
		return ret;
	}
	/**
	 * The parameter goes to PDF_RENDERING_CAPABLE; the executed flag is always stored as true.
	 */
	public void putPerformanceTestExecuted(boolean isPdfCapable){
		editor.putBoolean(PERFORMANCE_TEST_EXECUTED, true);
		editor.putBoolean(PDF_RENDERING_CAPABLE, isPdfCapable);
		editor.commit();
	}
	/**
	 * Returns false when the test never ran and the key is absent.
	 */
	public boolean isPdfRenderingAllowed(){
		boolean ret = false;
		if(prefs.contains(PDF_RENDERING_CAPABLE)){
			ret = prefs.getBoolean(PDF_RENDERING_CAPABLE, false);
		}
		return ret;
	}

	
	public void putStorageUseData(boolean useSDCard){
		editor.putBoolean(STORAGE_SELECTED, true);
		editor.putBoolean(STORAGE_ON_SD, useSDCard);
		editor.commit();
	}
	public boolean isStorageSelected(){
		return prefs.getBoolean(STORAGE_SELECTED, false);
	}
	public boolean isSDCardUsed(){
		// Defaults to true when storage was never chosen, so the SD card is assumed.
		return prefs.getBoolean(STORAGE_ON_SD, true);
	}

	public void setGalleryOpenFromIssueList(boolean value){
		editor.putBoolean(GALLERYOPENEDFROMISSUELIST, value);
		editor.commit();
	}
	
	public boolean isGalleryOpenFromIssueList(){
		return prefs.getBoolean(GALLERYOPENEDFROMISSUELIST, false);
	}
	
	/**
	 * Returns null when the key is absent or its stored value is null; otherwise parses the string
	 * with Offset.fromString.
	 */
	public Offset getAmazonAppStoreOffset(){
		Offset ret = null;
		if(prefs.contains(AMAZON_APPSTORE_OFFSET)){
			String offString = prefs.getString(AMAZON_APPSTORE_OFFSET, null);
			if (null != offString) {
				ret = Offset.fromString(offString);
			}
		}
		return ret;
	}
	
	public void putAmazonAppStoreOffset(Offset o){
		// A null offset deletes the key, so a later getAmazonAppStoreOffset returns null.
		if (o == null) {
			editor.remove(AMAZON_APPSTORE_OFFSET);
		} else {
			editor.putString(AMAZON_APPSTORE_OFFSET, o.toString());
		}
		editor.commit();
	}

}
