/*
 * Runnable that constructs a new IssueDownload from the thread's issue id and callback handler,
 * passing null as the third argument; the new object is not kept, so its constructor does all the
 * work.
 */
package com.galtero.origin;

class IssueDownloadIssuePagesLoadDBThreadClosure2 implements Runnable
{
	final IssueDownload.IssuePagesLoadDBThread thread;

	IssueDownloadIssuePagesLoadDBThreadClosure2(IssueDownload.IssuePagesLoadDBThread it)
	{
		thread = it;
	}

	@Override
    public void run()
	{
		new IssueDownload(thread.mIssueId, thread.mCallbackHandler, null);
	}
}
