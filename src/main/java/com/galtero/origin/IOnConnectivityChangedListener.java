package com.galtero.origin;

/**
 * Listener for network connectivity changes.
 */
public interface IOnConnectivityChangedListener {
	/**
	 * Called when network connectivity changes; the flag tells whether the network is now available.
	 */
	abstract void onConnectivityChanged(boolean connected);
}
