/*
 * Plays the video of a VideoMP4Link inside a VideoView, preferring a locally cached copy and
 * otherwise streaming the absolute URL. The constructor does not set the source; the first start
 * through the controller adapter calls startPlaying, and later starts call plain start. Non-popup
 * links get a MediaController anchored to the parent view and shown on each touch. Popup links
 * instead stop and hide on a touch while playing. On completion the view makes itself invisible.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.VideoMP4Link;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class VideoViewAutoPlay extends VideoView {
    private final String LOG_TAG = this.getClass().getName();


    /**
     * Adapter handed to the MediaController; every call forwards to this view, and start is where
     * the deferred source setup happens.
     */
    private MediaController.MediaPlayerControl player = new MediaController.MediaPlayerControl() {

        // True until the controller's first start, so startPlaying runs only once per view.
        boolean firstActivated = true;
        
        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getBufferPercentage() {
            return videoViewParent.getBufferPercentage();
        }

        @Override
        public int getCurrentPosition() {
            return videoViewParent.getCurrentPosition();
        }

        @Override
        public int getDuration() {
            return videoViewParent.getDuration();
        }

        @Override public int getAudioSessionId() { return videoViewParent.getAudioSessionId(); }
        @Override
        public boolean isPlaying() {
            return videoViewParent.isPlaying();
        }

        @Override
        public void pause() {
            videoViewParent.pause();
        }

        @Override
        public void seekTo(int pos) {
            videoViewParent.seekTo(pos);
        }

        @Override
        public void start() {
            // the first start has to set up the video source
            if (firstActivated) {
                videoViewParent.startPlaying();
                firstActivated = false;
            } else {
                videoViewParent.start();                
            }
        }
    };
    
    private View parent;
    private Link link;
    /**
     * Alias for this, used inside the anonymous adapter and listener classes.
     */
    private VideoViewAutoPlay videoViewParent = this;
    private MediaController mc;
    
    public VideoViewAutoPlay(Context context, Link link, View parent) {
        super(context);
        this.parent = parent;
        this.link = link;

        // Places the video surface above the window so it shows over the other layers.
        setZOrderOnTop(true);
        clearAnimation();

        // setLayerType is looked up by reflection so the constructor still completes where that
        // method is absent. Each reflection failure is ignored and the default layer type stays.
        try {
			Method m = getClass().getMethod("setLayerType", int.class, Paint.class);
			if (m != null) {
				m.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
			}
		} catch (NoSuchMethodException e1) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		
		// link must be a VideoMP4Link here, or the cast throws ClassCastException.
		if (!((VideoMP4Link)link).isPopup()) {
		    mc = new MediaController(getContext());
	        mc.setMediaPlayer(player);
	        mc.setAnchorView(parent);
	        mc.setEnabled(true);

	        setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                // Returning false leaves the touch for other handlers after the controller is
	                // shown.
	                mc.show();
	                return false;
	            }
	        });
        } else {
            setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A touch while not playing does nothing.
                    if (videoViewParent.isPlaying()) {
                        videoViewParent.setVisibility(View.GONE);
                        videoViewParent.stopPlayback();                    
                    }
                    
                    return false;
                }
            });
        }
    }
 
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    private void setLink(Link link) {
        this.link = link;
    }
    
    public void setParent(View parent) {
        this.parent = parent;
    }
    
	 /**
	  * This constructor leaves link null, while startPlaying casts link, so playback needs the
	  * link set by the three-argument constructor.
	  */
	 public VideoViewAutoPlay(Context context, AttributeSet attr) {
	        super(context, attr);
	    }
	    
	    public VideoViewAutoPlay(Context context, AttributeSet attr, int defStyle) {
	        super(context, attr, defStyle);
	    }
	    
	    /**
	     * Resolves the URL with Config.formAbsoluteUrl(-1, ...) and asks the file cache for it. A
	     * cache hit plays the local file path, and a miss streams the parsed URI.
	     */
	    public void startPlaying() {
	        VideoMP4Link link = (VideoMP4Link)this.link;
	        
	        
	        FileCache fc = GalteRoApplication.getInstance().getFileCacheInstance();
	        String fullUrl = Config.formAbsoluteUrl(-1, link.getUrl());
	        FileCache.CachedFileInfo fci = fc.checkFile(fullUrl);
	        
	        boolean isSetup = false;
	        if ( fci == null ) {
	            Uri videoUri = Uri.parse(fullUrl);
	            if ( videoUri != null ) {
	                setVideoURI(videoUri);
	                isSetup = true;
	            }
	        } else {	
	            setVideoPath(fci.getFileName());
	            isSetup = true;
	        }

	        
	        if (isSetup) {
	            // Skipped when already playing, so a repeated call neither re-registers the
	            // listener nor restarts playback.
	            if (!isPlaying()) {
	            setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The visibility change is queued through post onto the view's message
                        // queue rather than run inside the callback.
                        post(new Runnable() {
                            
                            @Override
                            public void run() {
                                setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                });
	            	
                start();			
	            }
	        }
	    }
}
