/*
 * Callback contract that delivers parsed offline search data or an integer failure code.
 */
package com.galtero.origin;

public interface IOnOfflineSearchDataLoadCompleted
{
	public void onOfflineSearchDataLoadCompleted(KeywordsServerPresentation ksp);
	public void onOfflineSearchDataLoadFailed(int errorCode);
};
