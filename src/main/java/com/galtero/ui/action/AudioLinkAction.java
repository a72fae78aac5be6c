package com.galtero.ui.action;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.LinearLayout;

import com.galtero.Config;
import com.galtero.IMediaDeckContainer;
import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.structure.links.Link;
import com.galtero.ui.mediadeck.GalleryLandscapeDeck;
import com.galtero.ui.mediadeck.IMediaDeckChangeListener;
import com.galtero.ui.mediadeck.MediaDeck;
import com.galtero.ui.mediadeck.MediaDeckAudioPlayer;

public class AudioLinkAction extends Action implements IMediaDeckChangeListener {
	private String mUrl;
	
	public AudioLinkAction(Context context, Link par){
		super(context, par);
	}

	private MediaPlayer mp;
	
	public void action() {
		// mUrl is resolved against the link's issue to form the absolute address.
		String fullUrl = Config.formAbsoluteUrl(parentLink.getIssueId(), mUrl);
		
		FileCache pCache = GalteRoApplication.getInstance().getFileCacheInstance();
		FileCache.CachedFileInfo cfi = pCache.checkFile(fullUrl);
		Uri targetUri;
		// A null result means the file is not cached, so the remote URL is used.
		if (cfi == null) {
			targetUri = Uri.parse(fullUrl);
		} else {
			targetUri = Uri.parse("file://" + cfi.getFileName());
		}
		
		if (screenType == BIG_SCREEN_MODE && (context instanceof IMediaDeckContainer)){
			MediaDeck md = getParentMediaDeck();
			md.setAction(AUDIO_ACTION);
			md.setTitle("Audio");			
			LinearLayout content = md.getContent();			
			if (md instanceof GalleryLandscapeDeck)
				((GalleryLandscapeDeck)md).setDeckAppearsFromLeft(rightPageAction);
			if (context instanceof IMediaDeckContainer)
				((IMediaDeckContainer)context).showMediaDeck(0.25f);
			MediaDeckAudioPlayer player = new MediaDeckAudioPlayer(content, parentLink);			
			// The player is registered so it hears deck changes such as closing.
			md.addChangeListener(player);
			if (cfi == null) {
				// The player gets either the remote URL or the cached file name, matching the
				// choice made above.
				player.setUrl(fullUrl);
			} else {
				player.setFile(cfi.getFileName());
			}
		} else {
			Intent video = new Intent(Intent.ACTION_VIEW);
	        video.setDataAndType(targetUri, "audio/*");
	        context.startActivity(video);
		}
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	} 
	
    @Override
    public void changeContent(LinearLayout content) {	    	
    }

    @Override
    public void changeScreen(boolean fullScreen) {
    	
	}
    
	@Override
	public void closeMediaDeck() {
		if (mp != null) {
			mp.stop();
			mp.release();
		}
	}
}
