/*
 * Callback contract for an online search that delivers a results presentation or signals failure.
 */
package com.galtero.origin;

public interface IOnOnlineSearchDataLoadCompleted
{
	public void OnlineSearchDataLoadCompleted(OnlineSearchResultsPresentation ksp);
	public void OnlineSearchDataLoadFails();
};
