/*
 * Reports full-issue loading by id: a start with the total, each page's current index, and
 * completion.
 */
package com.galtero.downloader;

public interface IOnLoadingFullIssueListener {

	void onIssueLoadingStart(int id, int Total);
	void onIssueLoadingComplete(int id);
	void onIssuePageLoad(int id, int current);
	
}
