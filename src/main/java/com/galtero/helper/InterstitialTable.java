/*
 * Records, for each page index of an issue, whether that page's interstitial views have been
 * handled. The constructor stores false for every page with interstitials and for the left and
 * right add-ons. Checks return true for indexes never registered, and setInterstitialViews marks
 * an index handled.
 */
package com.galtero.helper;

import android.util.SparseArray;

import com.galtero.origin.Issue;

public class InterstitialTable {
	private SparseArray<Boolean> interstitialViewFlags;

	public InterstitialTable(Issue issue) {
		interstitialViewFlags = new SparseArray<Boolean>();
		Issue.Page p;
		// -1 and -2 stand for the left and right add-on pages
		if (issue.getLeftAddon() != null) {
			interstitialViewFlags.put(-1, false);
		}
		
		if (issue.getRightAddon() != null) {
			interstitialViewFlags.put(-2, false);
		}
		
		for(int i = 0 ; i < issue.getPagesSize(); i++) {
			p = issue.getPageAt(i);
			if (p != null) {
				if (p.getInterstitials() != null)
					interstitialViewFlags.put(i, false);
			}
		}
	}
	
	/**
	 * The default of true means indexes without interstitials always report as already handled.
	 */
	public boolean checkThatInterstitialViews(int index) {
		return interstitialViewFlags.get(index, true);
	}
	
	public void setInterstitialViews(int index) {
		interstitialViewFlags.put(index, true);
	}
}
