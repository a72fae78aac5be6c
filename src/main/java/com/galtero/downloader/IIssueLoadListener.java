/*
 * Callbacks for issue loading: one for the issue itself, plus page arrays for first, next,
 * previous and reloaded pages.
 */
package com.galtero.downloader;

import com.galtero.origin.Issue;
import com.galtero.structure.Page;

public interface IIssueLoadListener {
	void onIssueLoadCompleted(Issue iss);
	void onFirstPageLoadCompleted(Page pages[]);
	void onNextPageLoadCompleted(Page pages[]);
	void onPrevPageLoadCompleted(Page pages[]);
	void onPageReloadCompleted(Page pages[]);
	
	
}
