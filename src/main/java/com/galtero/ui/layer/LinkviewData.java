/*
 * Builds the display data for one link from its LinkActivator. The constructor does all the work
 * once: it derives a half-transparent fill color from the link's color and tries to load a small
 * icon bitmap from the file cache. For a non-autoplay link of type 2 with no small icon URL, it
 * uses a bundled drawable instead. Callers later toggle the visibility and background flags, which
 * this class only stores.
 */
package com.galtero.ui.layer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.helper.BitmapHelper;
import com.galtero.origin.FileCache;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.VideoMP4Link;
import com.jalrevo.theactuary.R;

public class LinkviewData {
    
    private static final String     TAG         = LinkviewData.class.getSimpleName();
    private static final boolean    DEBUG       = false;
    
    
    private LinkActivator   linkActivator;
    private boolean isVisible;
    private boolean isBackgroundShow;
    private int     color;
    private Bitmap  icon;
    
    
    public LinkviewData(LinkActivator linkActivator) {
        this.linkActivator = linkActivator;
        isVisible = false;
        
        Link link = linkActivator.getLink();
        int linkColor = link.getColor();
        // Alpha 127 of 255 gives about half opacity while keeping the RGB channels, so a link
        // color of 0xFF336699 becomes 0x7F336699.
        color = Color.argb(127, Color.red(linkColor), Color.green(linkColor), Color.blue(linkColor));

        String iconUrl = link.getSmallIconUrl();
        // A null or empty small icon URL means there is no icon. Any other value is resolved
        // against the link's issue id to form an absolute URL.
        if (iconUrl == null || iconUrl.equals("")) {
            iconUrl = null;
        } else {
            iconUrl = Config.formAbsoluteUrl(link.getIssueId(), iconUrl);
        }
        
        // The icon is read only from a file that the cache already reports. When checkFile returns
        // null, icon stays null and getIcon returns null.
        if (iconUrl != null && !iconUrl.equals("")) {
            FileCache pfc = GalteRoApplication.getInstance().getFileCacheInstance();
            FileCache.CachedFileInfo iconInfo = pfc.checkFile(iconUrl);
            
            if (iconInfo != null) {
                icon = BitmapHelper.loadFromFile(iconInfo.getFileName(), null);
            }
        }
        
        // default icon for media-objects
        if (link.getType() == 2) {
            VideoMP4Link vlk = (VideoMP4Link)link;
            String previewIconUrl = vlk.getSmallIconUrl();
            if (!vlk.isAutoPlay()) { // Non autoplay
                if (previewIconUrl == null || previewIconUrl.trim().equals("")) {
                    icon = BitmapFactory.decodeResource(GalteRoApplication.getContext().getResources(), R.drawable.backgroundaudioplay);
                }        
            }
        }
    }

    
    public LinkActivator getLinkActivator() {
        return linkActivator;
    }
    
    /**
     * Only stored here; nothing in this class reads it.
     */
    public void setBackgroundShow(boolean isShow) {
    	isBackgroundShow = isShow;
    }

    public boolean isBackgroundShow() {
    	return isBackgroundShow;
    }

    public int getColor() {
        return color;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public boolean isVisible() {
        return isVisible;
    }
    
    /**
     * The value starts as false from the constructor until a caller sets it.
     */
    public void setVisible(boolean v) {
        this.isVisible = v;
    }
}
