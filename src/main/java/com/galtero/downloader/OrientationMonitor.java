/*
 * Process-wide singleton for screen orientation: callers record a previous orientation, stamped
 * with the time, and the current one, and isOrientationWasChanged reports a change only within
 * 7000 ms of that record.
 */
package com.galtero.downloader;

public class OrientationMonitor {

	final private String LOG_TAG = getClass().getName();
	private int lastOrientation;
	private long timeOfLastOrientation;
	private int currentOrientation;

	private OrientationMonitor() {

	}
	private static OrientationMonitor instance;

	public static OrientationMonitor getInstance() {
		if (instance == null) {
			instance = new OrientationMonitor();
		}
		return instance;
	}

	public void setLastOrientation(int orientation) {
		lastOrientation = orientation;
		timeOfLastOrientation = System.currentTimeMillis();
	}
	
	public void setCurrentOrientation(int orientation) {
		currentOrientation = orientation;
	}
	
	public int getCurrentOrientation() {
		return currentOrientation;
	}

	public boolean isOrientationWasChanged() {
		// E.g. last set to 1 at time t with current 2: true up to t+6999 ms, false from t+7000 on.
		return (currentOrientation != lastOrientation && System.currentTimeMillis() - timeOfLastOrientation < 7000);
	}
}
