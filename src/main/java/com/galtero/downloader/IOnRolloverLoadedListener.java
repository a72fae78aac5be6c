/*
 * Extends the special-links listener with success and failure callbacks for a rollover link.
 */
package com.galtero.downloader;

public interface IOnRolloverLoadedListener extends IOnSpecialLinksDownloadListener {

	void onRolloverLinkLoadFailed();
	void onRolloverLinkLoaded();

}
