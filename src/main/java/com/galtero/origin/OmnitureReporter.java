/*
 * Lazily created single holder of an AppMeasurement tracking object. The first getInstance call
 * builds it with the application instance, empty page name and URL, USD currency and debug
 * tracking off. Setters then change the account name and an enabled flag.
 */
package com.galtero.origin;

import com.galtero.GalteRoApplication;
import com.omniture.android.AppMeasurement;

public class OmnitureReporter
{
	private static OmnitureReporter instance = null;
	
	private AppMeasurement reportSuiteInstance = null;
	
	private boolean isEnabled;
	
	private OmnitureReporter()
	{
		reportSuiteInstance = new AppMeasurement(GalteRoApplication.getInstance());
		reportSuiteInstance.pageName="";
		reportSuiteInstance.pageURL="";
		reportSuiteInstance.currencyCode = "USD";
		reportSuiteInstance.debugTracking=false;
	}
	
	public static OmnitureReporter getInstance()
	{
		if (instance == null)
		{
			instance = new OmnitureReporter();
		}
		return instance;
	}

	public void setAccountName(final String accName)
	{
		reportSuiteInstance.account = accName;
	}
	
	public void setEnabled(final boolean enable)
	{
		isEnabled = enable;
	}




}
