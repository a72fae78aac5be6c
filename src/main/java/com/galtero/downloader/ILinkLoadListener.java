package com.galtero.downloader;

import com.galtero.structure.links.Link;

import java.util.List;

public interface ILinkLoadListener {
	
	/*
	 * links - loaded and parsed links list. Empty list is not errorneous
	 * isPageDownloaded - true if main correspondent image was loaded completely and successfully
	 */
	void onLinksLoaded(int pageId, List<Link> links, boolean isPageDownloaded);
	
	/*
	 * links for this page not exist
	 */
	void onLinksLoadFails(int pageId);
	
}
