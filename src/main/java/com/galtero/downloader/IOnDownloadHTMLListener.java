/*
 * Extends the special-links listener with success and failure callbacks for an HTML link.
 */
package com.galtero.downloader;

public interface IOnDownloadHTMLListener extends IOnSpecialLinksDownloadListener {

	void onHtmlLinkLoadFailed();
	void onHtmlLinkLoaded();

}
