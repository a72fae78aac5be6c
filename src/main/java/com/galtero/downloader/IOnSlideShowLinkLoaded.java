package com.galtero.downloader;

/*
 * Implemented by listeners of SlideShow XML file downloading.
 */
public interface IOnSlideShowLinkLoaded {
	
	void onSlideShowLinkLoaded();
	void onSlideShowLinkLoadFailed();
	
}
