/*
 * Coordinates background audio for a range of gallery pages on a dedicated worker thread.
 * startAudio records the range and posts a StartAudioEvent, which creates the audio through the
 * application and then, on the main thread, shows and attaches the page activity's audio controls.
 * stopAudio releases the audio and returns the range to the -6 sentinel; verifyPositionLandscape
 * stops it when the position leaves the range. setContext must be called before stopAudio runs,
 * since it uses parentContext without a check.
 */
package com.galtero.ui.action;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;

import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.structure.Page;

public class BackgroundAudioStarter extends HandlerThread{
	private static final String TAG = "BackgroundAudioStarter";
	
	private static BackgroundAudioStarter instance = null;
	
	private Handler handler;
	private boolean isAudioAlreadyStarted = false;
	private int startPosition = -6;
	private int endPosition = -6;
	private String audioUrl;
	private int audioSeqPageEnd;
	private PageActivity parentContext;
	private int reqCount;
	private Handler mainHandler = new Handler(Looper.getMainLooper()); 
	
	public static BackgroundAudioStarter getInstance(){
		if(instance == null){
			instance = new BackgroundAudioStarter();
		}
		
		return instance;
	}
	
	public static void release(){
		if(instance != null){
			instance.stopAudio();
			// quit is posted behind any pending start events, so they run before the thread ends.
			instance.handler.post(new Runnable() {
				
				@Override
				public void run() {
					instance.quit();
					instance = null;
				}
			});
		}
	}
	
	private BackgroundAudioStarter(){
		super("BackgroundAudioStarter");
		start();
		// getLooper waits until the started thread has its looper, so the handler is bound to the
		// worker thread.
		handler = new Handler(getLooper());
	}
	
	public void setContext(PageActivity parentContext){
		this.parentContext = parentContext;
	}
	
	public void startAudio(int startGalleryPosition, int endGalleryPosition, Page p){
		// Example: with the range unset (-6, -6), a call for pages 3 to 5 stops, stores 3 and 5
		// and posts a start; a repeat call for 3 to 5 does nothing, while 6 to 8 restarts.
		if(((startGalleryPosition != startPosition) || (endGalleryPosition != endPosition))){
			stopAudio();
			
			startPosition = startGalleryPosition;
			endPosition = endGalleryPosition;
			audioUrl = p.getMusicUrl();
			audioSeqPageEnd = p.getMusicSequentialPageEnd();
			
			if(!isAudioAlreadyStarted){
				isAudioAlreadyStarted = true;
				handler.post(new StartAudioEvent(audioUrl, audioSeqPageEnd, p.getNumber(), p.getIssueId()));
			}
		}
	}
	
	public void stopAudio(){
		BackgroundAudio bkAudio;
		bkAudio =  GalteRoApplication.getInstance().getBackgroundAudio();
		if(bkAudio != null){
			bkAudio.release();
		}
		parentContext.getAudioControls().setVisibility(View.GONE);
		parentContext.hideAudioControlsView();
		startPosition = endPosition = -6;
		isAudioAlreadyStarted = false;
	}
	
	public void verifyPositionLandscape(int curPos){
		// Values above -6 mean a range is set.
		if((startPosition > -6) && (endPosition > -6)){
			if((startPosition > curPos || curPos > endPosition) && isAudioAlreadyStarted){
				if(reqCount == 0){
					reqCount = 1;
					//audio stops only on a second out-of-range call within one second; the delayed runnable resets the counter
					handler.postDelayed(new Runnable() {
						public void run() {
							reqCount = 0;
						}
					}, 1000);
				}else{
					reqCount--;
					if(reqCount == 0){
						stopAudio();
					}
				}
			}
		}
	}
	
	private class StartAudioEvent implements Runnable{
		
		private String url;
		private int endSeqPage;
		private int startPage;
		private int issueId;
		private GalteRoApplication app;
		
		public StartAudioEvent(String url, int endSeqPage, int startPage, int issueId){
			this.url = url;
			this.endSeqPage = endSeqPage;
			this.startPage = startPage;
			this.issueId = issueId;
			app = GalteRoApplication.getInstance();
		}

		@Override
		public void run() {
			app.setBackgroundAudio(url, endSeqPage, startPage, this.issueId);
			// Controls are touched only on the main thread; if creation produced no audio they
			// stay hidden.
			mainHandler.post(new Runnable() {
				public void run() {
					BackgroundAudio aud = app.getBackgroundAudio();
					if(aud != null){
						parentContext.getAudioControls().setVisibility(View.VISIBLE);
						aud.setControls(parentContext.getAudioControls());
					}
				}
			});
		}
		
	}
	
}
