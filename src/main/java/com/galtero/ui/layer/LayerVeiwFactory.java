/*
 * Picks the layer view for the current pages by scanning each page's stored links in order and
 * returning a layer for the first link of type 19, 7 or 2.
 */
package com.galtero.ui.layer;

import android.content.Context;

import com.galtero.downloader.LinkDB;
import com.galtero.structure.links.Link;

import java.util.List;

public class LayerVeiwFactory {
	/**
	 * Must be assigned before getLayer runs, because the for-each loop reads it directly.
	 */
	public static int[] mPageIds;
	
	static LayerViewZoom getLayer(Context context){
		LayerViewZoom resultOverlayLayer = null;
		for (int pageId : mPageIds)
        {
			List<Link> linksInDb = LinkDB.checkLinkDB(pageId);
			// A null link list ends the scan over all remaining pages, not just this one.
			if(linksInDb == null)
				break;
			for (Link link : linksInDb)
			{
				// HTML overlay link
				if(link.getType() == 19)
				{
        			// Types 19 and 7 both produce an HTMLOverlayLayer with scale abort switched
        			// off.
        			resultOverlayLayer = new HTMLOverlayLayer(context);
    				((HTMLOverlayLayer)resultOverlayLayer).setAbortScaleNeeded(false);
    				return resultOverlayLayer;
				}
				else
				{
					// video link
					if(link.getType() == 2)
					{
						return new VideoViewLayer(context);
					}
					// overlay link
					if(link.getType() == 7)
					{
	        			resultOverlayLayer = new HTMLOverlayLayer(context);
	    				((HTMLOverlayLayer)resultOverlayLayer).setAbortScaleNeeded(false);
	    				return resultOverlayLayer;
					}
				}
			}
		}
		// Reached only when no link matched, so this is null.
		return resultOverlayLayer;
	}
}
