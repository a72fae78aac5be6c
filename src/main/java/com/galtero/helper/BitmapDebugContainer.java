/*
 * Pairs a decoded Bitmap with an optional debug string, which stays null until setDebugString is
 * called.
 */
package com.galtero.helper;

import android.graphics.Bitmap;

public class BitmapDebugContainer {
	private Bitmap mBitmap;
	private String mDebugInfo;
	
	public BitmapDebugContainer(Bitmap b) {
		mBitmap = b;
		mDebugInfo = null;
	}
	
	public void setDebugString(String dbgOut) {
		mDebugInfo = dbgOut;
	}
	
	public String getDebugString() {
		return mDebugInfo;
	}
	public Bitmap getBitmap() {
		return mBitmap;
	}
}
