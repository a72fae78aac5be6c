package com.galtero.ui.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;

import com.galtero.Config;
import com.galtero.IMediaDeckContainer;
import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.structure.links.Link;
import com.galtero.ui.mediadeck.GalleryLandscapeDeck;
import com.galtero.ui.mediadeck.MediaDeck;
import com.galtero.ui.mediadeck.MediaDeckVideoPlayer;

public class VideoMP4LinkAction extends Action 
{
	
	private final String LOG_TAG = getClass().getName();

	/**
	 * Only read and written through the accessors; action() takes its URL from the parent link
	 * instead.
	 */
	private String mUrl;
	
	public VideoMP4LinkAction(Context context, Link parent)
	{
		super( context, parent );
	}

	@Override
	public void action() {
		// The absolute web URL serves both as the cache lookup key and as the streaming fallback.
		String webUrl = Config.formAbsoluteUrl( -1, parentLink.getUrl() );
		
		GalteRoApplication application = GalteRoApplication.getInstance();
		FileCache pCache = application.getFileCacheInstance();
		
		FileCache.CachedFileInfo cfi = pCache.checkFile( webUrl );
		
		Uri targetUri;
		
		if( cfi == null )
		{
			targetUri = Uri.parse( webUrl );
		}
		else
		{
			
			targetUri = Uri.parse( "file://"+cfi.getFileName() );
		}
					
		// The embedded player needs both big-screen mode and a context that can host a media deck;
		// any other case falls back to an external viewer.
		if( screenType == BIG_SCREEN_MODE && context instanceof IMediaDeckContainer )
		{
			MediaDeck md = getParentMediaDeck();
			md.setAction( VIDEO_ACTION );
			md.setTitle( "Video" );
			
			LinearLayout content = md.getContent();
			
			if( md instanceof GalleryLandscapeDeck )
				((GalleryLandscapeDeck)md).setDeckAppearsFromLeft( rightPageAction );

			if( context instanceof IMediaDeckContainer )
				((IMediaDeckContainer)context).showMediaDeck();
			
			MediaDeckVideoPlayer player = new MediaDeckVideoPlayer( content, parentLink, false );
			// As a change listener, the player is told when the deck's content or screen mode
			// changes; its URL is set only after it is attached to the content layout.
			md.addChangeListener( player );
			
			player.setUrl( targetUri.toString() );
		}
		else
		{
			Intent video=new Intent(Intent.ACTION_VIEW);
			video.setDataAndType(targetUri, "video/*");
			context.startActivity(video);		
		}
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

}
