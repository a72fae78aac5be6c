/*
 * Fetches an orientation XML for each issue of a magazine, one at a time in raw index order, and
 * parses each into its issue on a background HandlerThread. The shared ParallelDownloader reports
 * completion or error for the current download group. Completed bytes go to the worker thread,
 * which parses them and advances mIndex; an error advances mIndex directly. Once the index passes
 * the last issue, a message on the main looper calls the listener and then shutdown releases the
 * thread, pending messages and the downloader registration. mIndex and mGroup are shared between
 * the downloader callbacks and the worker thread.
 */
package com.galtero.downloader;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;

import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.jalrevo.theactuary.R;

import org.xml.sax.SAXException;

// This class asynchronously loads issue orientation XMLs from servers
// for list of Magazine issues
public class GroupOrientationLoader implements IOnDownloadToMemoryCompleteListener
{
	@SuppressWarnings("unused")
	private static final String TAG = "GroupOrientationLoader";

	public static interface IOnGroupOrientationLoadingListener
	{
		void onGroupOrientationLoadingComplete( IssueListPartialDownloader.Magazine source, Object userObject );
	}
	
	private IssueListPartialDownloader.Magazine mMagazine;
	/**
	 * Raw index of the issue whose orientation is being fetched or parsed; it advances after each
	 * download ends, whether it succeeded or failed.
	 */
	private int mIndex;
	private String mOrientationBaseUrl;
	private IOnGroupOrientationLoadingListener mCallback;
	private Object mUserObject;
	private ParallelDownloader mPD;
	/**
	 * Group id of the download in flight, or -1 when there is none; both downloader callbacks
	 * ignore events whose groupId differs.
	 */
	private int mGroup;
	
	private static final int MESSAGE_CALLBACK_DOCALLBACK = -388189687;
	
	private class ListenerHandlerCallback implements Handler.Callback
	{
		public boolean handleMessage(Message msg)
		{
			boolean ret = false;
			switch (msg.what)
			{
			// Runs on the main thread, and shutdown afterwards quits the parse thread and
			// unregisters from the downloader, so each loader serves a single pass.
			case MESSAGE_CALLBACK_DOCALLBACK:
				if (mCallback != null)
					mCallback.onGroupOrientationLoadingComplete( mMagazine, mUserObject );
				shutdown();
				ret = true;
				break;
			default:
				break;
			}
			
			return ret;
		}
	}
	
	private static final int MESSAGE_WORKER_PROCESSXML = -794737652;
	
	private HandlerThread mXMLParseThread;
	private Handler mXMLParseWorker;
	private Handler mCallbackHandler;
	
	private class WorkerHandlerCallback implements Handler.Callback
	{
		@SuppressWarnings("synthetic-access")
		public boolean handleMessage(Message msg)
		{
			boolean ret = false;
			
			switch (msg.what)
			{
			case MESSAGE_WORKER_PROCESSXML:
				if (msg.obj != null)
				{
					byte[] rawXMLData = (byte[])msg.obj;
					if (rawXMLData.length > 0)
					{
						// Decoded with the platform default charset.
						String xmlData = new String(rawXMLData);
						// mIndex still points at the issue this download was requested for,
						// because it only advances after parsing.
						OrientationXMLHandler orh = new OrientationXMLHandler( mMagazine.getIssueAtRawIndex( mIndex ) );
						try 
						{
							Xml.parse(xmlData, orh);
						} catch (SAXException e)
						{
							// malformed orientation data is skipped
						}
					}
				}
				
				// Advancing here and then starting the next download keeps requests sequential
				// with one group outstanding. With 3 issues, after index 2 is parsed mIndex
				// becomes 3 and the completion message is posted instead.
				mIndex = mIndex + 1;
				if (mIndex < mMagazine.getRawIssuesSize())
				{
					loadNextOrientationXML();
				} else
				{
					mCallbackHandler.sendEmptyMessage( MESSAGE_CALLBACK_DOCALLBACK );
				}
				ret = true;
				break;
			default:
				break;
			}
			
			return ret;
		}
	}
	
	public GroupOrientationLoader( IssueListPartialDownloader.Magazine mag, IOnGroupOrientationLoadingListener listener, Object userObject )
	{
		mMagazine = mag;
		mCallback = listener;
		mUserObject = userObject;
		// Each issue URL is this base plus an id_issue query parameter.
		mOrientationBaseUrl = GalteRoApplication.getInstance().getResources().getString(R.string.ISSUE_ORIENTATION_URL);
		mPD = GalteRoApplication.getParallelDownloaderInstance();
		mPD.addMemoryDownloadListener( this );
		mXMLParseThread = new HandlerThread( "GroupOrientationLoader" );
		mXMLParseThread.start();
		mXMLParseWorker = new Handler( mXMLParseThread.getLooper(), new WorkerHandlerCallback() );
		// The listener runs on the main looper whichever thread finished the last download.
		mCallbackHandler = new Handler( Looper.getMainLooper(), new ListenerHandlerCallback() );
		mIndex = 0;
		mGroup = -1;
		loadNextOrientationXML();
	}
	
	public void shutdown()
	{
		mCallback = null;
		mXMLParseWorker.removeMessages( MESSAGE_WORKER_PROCESSXML );
		mXMLParseThread.quit();
		mCallbackHandler.removeMessages( MESSAGE_CALLBACK_DOCALLBACK );
		if (mGroup > 0)
		{
			mPD.removeGroup( mGroup );
			mGroup = -1;
		}
		mPD.removeMemoryDownloadListener( this );
	}
	
	private void loadNextOrientationXML()
	{
		IssueListPartialDownloader.Magazine.Issue issue = mMagazine.getIssueAtRawIndex( mIndex );
		String orientationUrl = mOrientationBaseUrl + "?id_issue=" + issue.getIssueId();
		// Both downloader callbacks compare against this returned group id to pick out this
		// loader's events.
		mGroup = mPD.downloadToMemory( orientationUrl, null );
	}

	@Override
	public void onDownloadToMemoryErrorListener( ParallelDownloader.DownloadMemoryInfo dmi )
	{
		// other IOnDownloadToMemoryCompleteListener may exist, so
		// listen to my group events only
		if ((mGroup != -1) && (mGroup == dmi.groupId))
		{
			// Clearing mGroup first means a repeated event for the same group is ignored.
			mGroup = -1;
			mIndex = mIndex + 1;
			if (mIndex < mMagazine.getRawIssuesSize())
			{
				loadNextOrientationXML();
			} else
			{
				mCallbackHandler.sendEmptyMessage( MESSAGE_CALLBACK_DOCALLBACK );
			}				
		}
	}

	@Override
	public void onDownloadToMemoryCompletionListener( ParallelDownloader.DownloadMemoryInfo dmi )
	{
		if ((mGroup != -1) && (mGroup == dmi.groupId))
		{
			mGroup = -1;
			// Parsing moves off the downloader's callback thread; a null or empty dmi.data skips
			// parsing but still advances to the next issue.
			mXMLParseWorker.obtainMessage( MESSAGE_WORKER_PROCESSXML, dmi.data ).sendToTarget();
		}
	}
}
