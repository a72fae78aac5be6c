/*
 * Runs background tasks one at a time for each registered caller class, on a HandlerThread kept
 * for that class name, then hands each task's postOnUIThread to the main looper unless the task
 * was cancelled. A caller registers its Context, posts tasks, and unregisters to quit the thread.
 * Each caller's LinkedList holds the running task at its head, followed by the waiting tasks. A
 * task posted to an empty list starts at once; otherwise it waits until the NextTaskStarter queued
 * behind the current task polls the list and starts the next task that is not cancelled. Handlers
 * are keyed by Context class name, so instances of the same class share one thread and queue.
 */
package com.galtero.origin;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

public class BackgroundTaskExecutor 
{
	private static final String TAG = "BackgroundTaskExecutor";
	private static final boolean DEBUG = false;
	private static BackgroundTaskExecutor mInstance = null;
	/**
	 * Delivers results on the main thread.
	 */
	private Handler mUIHandler = new Handler(Looper.getMainLooper());
	private Hashtable<String, BkTaskHandler> mBkTaskHandlers = new Hashtable<String, BkTaskHandler>();
	
	public abstract static class BackgroundTask implements Runnable
	{
		private PostOnUIThreadRunnable postResultRunnable;
		/**
		 * Volatile because it is set on the thread that cancels and read on the executor thread.
		 */
		protected volatile boolean mIsCancelled = false;
	
		public abstract void postOnUIThread();
		@Override
		public abstract void run();
	}
	
	/**
	 * Runs on the executor thread right after its task; the cancel flag is checked only here, and
	 * the runnable posted to the UI does not check it again.
	 */
	private class PostOnUIThreadRunnable implements Runnable
	{
		private BackgroundTask task;
		public PostOnUIThreadRunnable(BackgroundTask t)
		{
			task = t;
		}
		@Override
		public void run() 
		{
			if(task.mIsCancelled == false)
			{
				mUIHandler.post(new Runnable()
				{
					@Override
					public void run() 
					{
						task.postOnUIThread();
					}
					
				});
			}
		}
	}
	
	private class BkTaskHandler
	{
		private HandlerThread mExecutor;
		private Looper mExecutorLooper;
		private Handler mExecutionHandler;
		private LinkedList<BackgroundTask> mQueue;
		
		public BkTaskHandler(Context parent)
		{
			mExecutor = new HandlerThread("BackgroundTaskExecutor." + parent.getClass().getSimpleName());
			mExecutor.start();
			// getLooper blocks until the new thread has prepared its looper.
			mExecutorLooper = mExecutor.getLooper();
			mExecutionHandler = new Handler(mExecutorLooper);
			mQueue = new LinkedList<BackgroundTask>();
		}
		
		public Handler getHandler()
		{
			return mExecutionHandler;
		}
		
		public LinkedList<BackgroundTask> getQueue()
		{
			return mQueue;
		}
		
		public void stop()
		{
			mExecutor.quit();
		}
	}
	
	public static BackgroundTaskExecutor getInstance()
	{
		if(mInstance == null)
			mInstance = new BackgroundTaskExecutor();
		return mInstance;
	}
	
	private BackgroundTaskExecutor()
	{
	}
	
	//this method must be called by Context-dependent consumers
	public void registerBackgroundTaskConsumer(Context caller)
	{
		// Null is ignored, and a second registration for the same class keeps the existing handler
		// and thread.
		if(caller != null)
		{
			String contextClassName = caller.getClass().getName();
			if(mBkTaskHandlers.containsKey(contextClassName) == false)
			{
				BkTaskHandler newTaskHandler = new BkTaskHandler(caller);
				mBkTaskHandlers.put(contextClassName, newTaskHandler);
			}
		}
	}
	
	//this method must be called by Context-dependent consumers when they will no longer use this instance of executor
	public void unregisterBackgroundTaskConsumer(Context caller)
	{
		// Quits the thread and drops the queue for every instance of that class; tasks posted
		// afterwards are dropped until the class registers again.
		if(caller != null)
		{
			String contextClassName = caller.getClass().getName();
			BkTaskHandler h = mBkTaskHandlers.get(contextClassName);
			if(h != null)
			{
				h.stop();
				h.getQueue().clear();
				mBkTaskHandlers.remove(contextClassName);
			}
		}
	}
	
	//if the caller was not registered, the task is dropped and never run
	public synchronized void postBackgroundTask(Context parent, BackgroundTask task)
	{
		if(parent != null)
		{	
			String className = parent.getClass().getName();
			if(mBkTaskHandlers.containsKey(className))
			{
				BkTaskHandler h = mBkTaskHandlers.get(className);
				LinkedList<BackgroundTask> taskList = h.getQueue();
				Handler taskHandler = h.getHandler();
				
				synchronized(taskList)
				{
					// An empty list means nothing is running. For example, posting A to [] starts
					// it; posting B while A runs gives [A, B], and B waits for A's
					// NextTaskStarter.
					boolean performInThisThread = (taskList.size() == 0);
					
					// Set before the task can run, because cancelBackgroundTask uses it in
					// removeCallbacks.
					task.postResultRunnable = new PostOnUIThreadRunnable(task);
					taskList.add(task);
					if(performInThisThread)
					{
						// These three posts run in order on the executor thread: the task, its
						// result delivery, then the starter for the next task.
						taskHandler.post(task);
						taskHandler.post(task.postResultRunnable);
						taskHandler.post(new NextTaskStarter(task, className));
					}
				}
			}
		}
	}
	
	/**
	 * Searches the queue of every caller; true while a task is running or waiting, false once a
	 * NextTaskStarter has polled it off.
	 */
	public synchronized boolean isBackgroundTaskExists(BackgroundTask task)
	{
		boolean ret = false;
		Enumeration<String> callerSet = mBkTaskHandlers.keys();
		while(callerSet.hasMoreElements())
		{
			String callerClassName = callerSet.nextElement();
			BkTaskHandler h = mBkTaskHandlers.get(callerClassName);
			if(h.getQueue().contains(task))
			{
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	public synchronized void cancelBackgroundTask(Context parent, BackgroundTask task)
	{
		if(parent != null)
		{	
			String className = parent.getClass().getName();
			if(mBkTaskHandlers.containsKey(className))
			{
				BkTaskHandler h = mBkTaskHandlers.get(className);
				LinkedList<BackgroundTask> taskList = h.getQueue();
				Handler taskHandler = h.getHandler();
				
				synchronized(taskList)
				{
					// A task that is already executing keeps running, but its result is skipped if
					// the flag is set before the result runnable checks it. Its NextTaskStarter
					// stays queued, so the chain still moves on.
					if(taskList.contains(task))
					{
						taskList.remove(task);
						task.mIsCancelled = true;
						taskHandler.removeCallbacks(task);
						taskHandler.removeCallbacks(task.postResultRunnable);
					}
				}
			}
		}
	}
	
	private class NextTaskStarter implements Runnable
	{
		private BackgroundTask task;
		private String callerClassName;
		public NextTaskStarter(BackgroundTask task, String callerClassName)
		{
			this.callerClassName = callerClassName;
			this.task = task;
		}
		
		@Override
		public void run() 
		{
			// Does nothing if the caller has unregistered meanwhile.
			BkTaskHandler h = mBkTaskHandlers.get(callerClassName);
			if(h != null)
			{
				Handler taskHandler = h.getHandler();
				LinkedList<BackgroundTask> taskList = h.getQueue();
				
				synchronized(taskList)
				{
					BackgroundTask lastTask = null;
					BackgroundTask nextTask = null;
					//skip cancelled tasks and the one that just finished
					while((lastTask = taskList.poll()) != null)
					{	
						// Polling removes the finished task and any cancelled tasks, and the first
						// live task is put back at the head. For example, [A, B cancelled, C]
						// after A finishes becomes [C], and C starts.
						if(lastTask.mIsCancelled == false && lastTask != this.task)
						{
							nextTask = lastTask;
							break;
						}
					}
					// With no live task the list is left empty, so the next post starts
					// immediately.
					if(nextTask != null)
					{
						taskList.addFirst(nextTask);
						taskHandler.post(nextTask);
						taskHandler.post(nextTask.postResultRunnable);
						taskHandler.post(new NextTaskStarter(nextTask, callerClassName));
					}
				}
			}
		}	
	}
}
