/*
 * Page-list download callbacks: the issue with a force-thumbnails flag, and thumbnails or pages
 * delivered as left or at an x position.
 */
package com.galtero.downloader;

import com.galtero.origin.Issue;
import com.galtero.structure.Page;

public interface IPageListDownloadListener {

	void onIssueCompleted(Issue issue, boolean forceUsageOfThumbs);
	
	void onThumbLeftCompleted(Page thumb);
	void onThumbCompleted(Page thumb, int xPos);
	
	void onPageLeftCompleted(Page page);
	void onPageCompleted(Page page, int xPos);
	
}
