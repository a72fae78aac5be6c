/*
 * Construction parses the app's magazine id string resource as an integer.
 */
package com.galtero.downloader;

import com.galtero.GalteRoApplication;
import com.jalrevo.theactuary.R;

public class NewIssueInfoLoader {
	public NewIssueInfoLoader() {
		// A non-integer resource value throws NumberFormatException here.
		Integer.parseInt(GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id));
	}
}
