/*
 * Keeps one instance that tracks whether the device is connected and tells listeners whenever a
 * connectivity broadcast arrives. The field initializers run in order before the constructor body:
 * they create the receiver, get the application context and ConnectivityManager, and register the
 * receiver. The constructor then seeds the state from the active network. shutdown unregisters the
 * receiver and clears the instance, so the next getInstance builds and registers a new one.
 */
package com.galtero.origin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galtero.GalteRoApplication;

import java.util.ArrayList;

public class ConnectivityMon
{
	private static ConnectivityMon mInstance = null;
	private BroadcastReceiver mConnEventsReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Reports connected if the network in the broadcast is connected or the active network
			// still is, so losing one network while another stays up reports true.
			if(intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO))
			{
				NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				NetworkInfo.State niState = ni.getState();
				
				boolean isConnected = false;
				
				int listenerCount = mListeners.size();
				NetworkInfo activeNi = mConnMan.getActiveNetworkInfo();
				if(niState == NetworkInfo.State.CONNECTED || (activeNi != null && activeNi.isConnected()))
				{	
					isConnected = true;
				}
				// Listeners run before mIsConnected is updated, so a listener that calls
				// isConnected sees the previous value.
				for(int i=0; i < listenerCount; ++i)
					mListeners.get(i).onConnectivityChanged(isConnected);
					
				mIsConnected = isConnected;
			}
		}
	};
	private ArrayList<IOnConnectivityChangedListener> mListeners = new ArrayList<IOnConnectivityChangedListener>();
	/**
	 * The application context keeps the registration from being tied to any single activity.
	 */
	private Context mFirstCaller = GalteRoApplication.getInstance();
	private ConnectivityManager mConnMan = (ConnectivityManager)mFirstCaller.getSystemService(Context.CONNECTIVITY_SERVICE);
	private boolean mIsConnected;
	
	private Intent registrationFailed = mFirstCaller.registerReceiver(mConnEventsReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	
	
	
	public static ConnectivityMon getInstance()
	{
		if(mInstance != null)
			return mInstance;
		else
		{
			mInstance = new ConnectivityMon();
			return mInstance;
		}
	}
	
	private ConnectivityMon()
	{
		// Runs after the field initializers, so mConnMan is already set; no active network means
		// not connected.
		NetworkInfo ni = mConnMan.getActiveNetworkInfo();
		mIsConnected = false;
		if(ni != null)
		{
			mIsConnected = ni.isConnected();
		}
	}
	
	public void shutdown()
	{
		mListeners.clear();
		try
		{
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; catching it lets shutdown run more than once.
			mFirstCaller.unregisterReceiver(mConnEventsReceiver);
		}
		catch(IllegalArgumentException ex)
		{
			//do nothing
		}
		mInstance = null;
	}
	
	/**
	 * Duplicates are allowed; a listener added twice is called twice, and removeListener removes
	 * one occurrence.
	 */
	public void addListener(IOnConnectivityChangedListener lst)
	{
		mListeners.add(lst);
	}
	
	public void removeListener(IOnConnectivityChangedListener lst)
	{
		mListeners.remove(lst);
	}
	
	public boolean isConnected()
	{
		return mIsConnected;
	}
}
