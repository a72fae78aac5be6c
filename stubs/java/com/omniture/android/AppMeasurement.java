/*
 * Stand-in for com.omniture.android.AppMeasurement of the Omniture SiteCatalyst Android library 1.x,
 * which no registry serves. Written from its only caller (com.galtero.origin.OmnitureReporter):
 * the constructor and the fields that caller sets. It sends nothing anywhere.
 */
package com.omniture.android;

import android.content.Context;

public class AppMeasurement {
	public String pageName;
	public String pageURL;
	public String currencyCode;
	public boolean debugTracking;
	public String account;

	public AppMeasurement(Context context) {
	}
}
