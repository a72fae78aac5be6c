/*
 * Brings up the application's low-level services for a calling activity: files, database,
 * downloaders, purchase observers and several singletons. It then records the current screen
 * orientation, using the same width-versus-height test as the activities.
 */
package com.galtero;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.OrientationMonitor;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.ConnectivityMon;

public class LLSubsystemInit {
    private static final  String TAG    ="AsyncLLSubsystemInit";
    private static final boolean DEBUG  =false;

    
    
    /**
     * The steps run on the caller's thread in this fixed sequence.
     */
    public static void initLowLevelClasses(Activity callerActivity){
        GalteRoApplication mainApp=GalteRoApplication.getInstance();
        
        //=========create cache and files dirs=======
        mainApp.createCacheAndFilesDirectories();

        //=========create database================
        mainApp.createDatabase();

        //====creating downloaders (background tasks)
        mainApp.createDownloaders();
 
        //===create in-app purchasing observers
        mainApp.createOnlinePurchasingObservers();
        
        
        // These getInstance calls run only for their side effect of creating the singletons; the
        // return values are discarded.
        FullIssueDownloadProcessor.getInstance();                
        GalteRoApplication.getStatsCollectorInstance().setSinglePageOrSpreadByCurrentActivity(callerActivity);
        
        ConnectivityMon.getInstance(); 
        mainApp.getFileCacheInstance();
                
        // init display helper
        DisplayHelper.getInstance().init(callerActivity);        
        DisplayMetrics dm =DisplayHelper.getInstance().getDisplayMetrics();        
        int orientation = (dm.widthPixels > dm.heightPixels) ?
                            Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        
        

        
        // For example, 800x1280 stores portrait.
        OrientationMonitor
            .getInstance()
            .setCurrentOrientation(orientation);

        // DEBUG is a false constant, so this log call never runs.
        if (DEBUG){
            Log.d(TAG,"end async load");
        }
    }
    
  
    
}
