/*
 * Maps an issue id to the id that should actually be shown, using the Magazine held by the
 * application's partial downloader. getIssueIdByOrientation picks the portrait or landscape id
 * from the current display size, and getMainIssueId always picks the portrait id. Both return the
 * absolute value of the chosen id, or the input id unchanged when the magazine has no such issue.
 * getDualIssueInfo returns both stored ids with their signs kept, or null for an unknown id.
 */
package com.galtero.downloader;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Pair;

import com.galtero.GalteRoApplication;
import com.galtero.downloader.IssueListPartialDownloader.Magazine;
import com.galtero.downloader.IssueListPartialDownloader.Magazine.Issue;
import com.galtero.helper.DisplayHelper;

public class IssueOrientationDB {		
	  
	public static int getIssueIdByOrientation(int id, Activity a) {
                
		GalteRoApplication app = GalteRoApplication.getInstance();
		int ret = id;
		
		DisplayHelper dh = DisplayHelper.getInstance();
				
		Magazine archive = app.getIssueListPartialDownloader().getMagazine();
		Issue issue = archive.getIssueByID(id);
	      
		// init must run before the size is read. Orientation comes from comparing height and
		// width, so an equal height and width counts as landscape.
		dh.init(a);
        final boolean isPotrait = dh.getDisplayHeight() > dh.getDisplayWidth();
        final int orientation = isPotrait ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		
		if (issue != null)
        {       			    							
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
            {
            	ret = issue.getIssueId();
            } else {
            	ret = issue.getLandscapeIssueId();
            }
            
            // Stored ids may be negative and are returned positive, so a stored -17 gives 17.
            if (ret < 0)
            {
            	ret = -ret;
            }
       }
	       	    	
      return ret;
	} 
	
	public static int getMainIssueId(int id) {
      
	  GalteRoApplication app = GalteRoApplication.getInstance();
	  int ret = id;
		
	  Magazine archive = app.getIssueListPartialDownloader().getMagazine();
      Issue issue = archive.getIssueByID(id);
      if (issue != null)
      {
    	  ret = issue.getIssueId();
          
          if (ret < 0)
          {
          	ret = -ret;
          }    	  
      }
	   
      return ret;
	} 
	
	/**
	 * No sign change here: the pair is (portrait, landscape) exactly as stored, and callers get
	 * null when the id is not in the magazine.
	 */
	public static Pair<Integer, Integer> getDualIssueInfo(int mainIssueId)
	{
		GalteRoApplication app = GalteRoApplication.getInstance();	  
		Pair<Integer, Integer> ret = null;
		
		Magazine archive = app.getIssueListPartialDownloader().getMagazine();
	    Issue issue = archive.getIssueByID(mainIssueId);
	    if (issue != null)
	    {
	    	final int portraitId = issue.getIssueId();
		    final int landscapeId = issue.getLandscapeIssueId();
		    ret = new Pair<Integer, Integer>(portraitId, landscapeId);
	    }
        return ret;
	}
}
