/*
 * Lazily created singleton reporting the display metrics, status bar height, title bar height and
 * visible frame of the activity on top of the application's stack, plus fixed margins and a page
 * navigator height set from outside. Each measured getter calls init first, so values are re-read
 * from the current top activity on every call, and that activity must exist. reset restores the
 * defaults.
 */
package com.galtero.helper;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Window;

import com.galtero.GalteRoApplication;

public class DisplayHelper {

	private static DisplayHelper instance = null;
	private DisplayMetrics displayMetrics;
	private int statusBarHeight;
	private int titleBarHeight;
	private Rect visibleFrame;
	private int pageNavigatorHeight;
	private int smallMargin, midMargin, bigMargin;
	
	private DisplayHelper() {
		reset();
	}
	
	public static DisplayHelper getInstance() {
		if (instance == null)
			instance = new DisplayHelper();
		return instance;
	}
	
	// The parameter is ignored; the last activity on the stack is used instead
	public void init(Activity unneededParameter) {
		displayMetrics = new DisplayMetrics();
		Activity activity = GalteRoApplication.getInstance().getLastActivityOnStack();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		Window window = activity.getWindow();
		// The same Rect instance is filled in place; its top is the area above the visible frame,
		// taken as the status bar height, and the content view's top minus that gives the title
		// bar height.
		window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		statusBarHeight = visibleFrame.top;
		int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
		titleBarHeight = contentViewTop - statusBarHeight;
	}
	
	/**
	 * reset allocates a new Rect, so a frame returned earlier by getVisibleFrame stops being
	 * updated; the margins are fixed values of 5, 10 and 15.
	 */
	public void reset() {
		displayMetrics = null;
		statusBarHeight = 0;
		visibleFrame = new Rect();
		pageNavigatorHeight = 0;
		smallMargin = 5;
		midMargin = 10;
		bigMargin = 15;
	}
	
	public DisplayMetrics getDisplayMetrics() {
		init(null);
		return displayMetrics;
	}
	
	public int getDisplayWidth() {
		init(null);
		return displayMetrics.widthPixels;
	}
	
	public int getDisplayHeight() {
		init(null);
		return displayMetrics.heightPixels;
	}
	
	public int getStatusBarHeight() {
		init(null);
		return statusBarHeight;
	}
	
	public int getTitleBarHeight() {
		init(null);
		return titleBarHeight;
	}
	
	/**
	 * Returns the shared Rect itself, so the next measured call overwrites what the caller holds;
	 * copy it if it must stay stable.
	 */
	public Rect getVisibleFrame() {
		init(null);
		return visibleFrame;
	}
	
	/**
	 * Never measured here: it stays 0 until setPageNavigatorHeight is called, and reset clears it.
	 */
	public int getPageNavigatorHeight() {
		return pageNavigatorHeight;
	}
	
	public void setPageNavigatorHeight(int pageNavigatorHeight) {
		this.pageNavigatorHeight = pageNavigatorHeight;
	}
	
	public int getSmallMargin() {
		return smallMargin;
	}
	
	public int getMidMargin() {
		return midMargin;
	}
	
	public int getBigMargin() {
		return bigMargin;
	}
	
}
