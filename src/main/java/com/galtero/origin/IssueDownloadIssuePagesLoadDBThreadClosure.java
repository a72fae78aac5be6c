/*
 * Runnable that passes a database page-load thread's result to that thread's callback, then clears
 * the result so the thread no longer holds it.
 */
package com.galtero.origin;

class IssueDownloadIssuePagesLoadDBThreadClosure implements Runnable
{
	final IssueDownload.IssuePagesLoadDBThread thread;

	IssueDownloadIssuePagesLoadDBThreadClosure(IssueDownload.IssuePagesLoadDBThread it)
	{
		thread = it;
	}

	@Override
    public void run()
	{	
		thread.mCallback.onLoadIssueDataFromDB(thread.mResult);
		thread.mResult = null;
	}
}
