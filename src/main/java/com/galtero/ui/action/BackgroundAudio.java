/*
 * Plays one cached audio file in the background and tears itself down when playback ends, fails or
 * is misused. The constructor looks the URL up in the file cache, opens the file and prepares the
 * player asynchronously; the prepared callback starts playback. release() frees the player, closes
 * the file, hides any attached controls and notifies the application; the completion and error
 * callbacks, and any IllegalStateException from pause, start or setVolime, lead to a release.
 */
package com.galtero.ui.action;

import android.media.MediaPlayer;
import android.view.View;

import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.ui.AudioControlsView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BackgroundAudio {
	private static final String LOG_TAG="BackgroundAudio";
	private static final boolean DEBUG_LOGGING = false;
	public static final int AUDIO_WITHOUT_END = -5;
	
	private int issueId = -1;
	private final StringBuilder debugOut = new StringBuilder();
	
	private MediaPlayer player;
	private int startPageNumber;
	private AudioControlsView controls;
	private GalteRoApplication inst; 
	/**
	 * Last page of the run this audio covers, read back by getSequentialPageEnd.
	 */
	private int sequentialPageEnd;
	private RandomAccessFile mAudioRAFile;
	
	public BackgroundAudio(String url, int sequentialPage, int startPageNumber, int issueId) {
		this.issueId = issueId; 
		sequentialPageEnd = sequentialPage;
		this.startPageNumber = startPageNumber;
		player = new MediaPlayer();
		player.setOnPreparedListener(mPreparedListener);
		player.setOnCompletionListener(mCompletionListener);
		player.setOnErrorListener(mErrorListener);
		player.setOnBufferingUpdateListener(mBufferingUpdateListener);
		inst = GalteRoApplication.getInstance();
		
		FileCache pstCache = GalteRoApplication.getInstance().getFileCacheInstance();
		
		// If the URL is not cached, or the file cannot be opened or set as the source, the player
		// is left without data and never starts.
		FileCache.CachedFileInfo fi = pstCache.checkFile(url);
		if(fi != null){
			try {
				mAudioRAFile = new RandomAccessFile(fi.getFileName(), "r");
			} catch (FileNotFoundException e) {
				return;
			}
			try {
				player.setDataSource(mAudioRAFile.getFD());
			} catch (IllegalArgumentException | IllegalStateException
					| IOException e) {
				return;
			}
			// prepareAsync returns at once; playback begins in mPreparedListener when preparation
			// finishes.
			player.prepareAsync();
		}
	}
	
	public void release(){
		if (player!=null){
			player.release();
		}
		if (mAudioRAFile!=null){
			try {
				mAudioRAFile.close();
			} catch (IOException e) {}
			mAudioRAFile = null;
		}
		if(controls != null){
			controls.setVisibility(View.GONE);
		}
		GalteRoApplication.getInstance().releaseBackgroundAudio();
	}
	
	public void pause(){
		// Only a playing player is paused, so a call on an unprepared or stopped player does
		// nothing.
		if((player != null) && player.isPlaying()){
			try {
				player.pause();
			} catch (IllegalStateException e) {
				release();
			}
		}
	}
	
	public void start(){
		if(player != null){
			try {
				player.start();
			} catch (IllegalStateException e) {
				release();
			}
		}
	}
	
	public void setVolime(float l, float r){
		if(player != null){
			try {
				player.setVolume(l, r);
			} catch (IllegalStateException e) {
				release();
			}
		}
	}
	
	MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			player.start();
		}
	};
	
	private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Releases whatever instance the application currently holds rather than this object
			// directly.
			inst.getBackgroundAudio().release();
		}
	};
	
	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			inst.getBackgroundAudio().release();
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		}
	};
	
	private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {}
	}; 
	
	public int getStartPage(){
		return startPageNumber;
	}
	
	public int getSequentialPageEnd(){
		return sequentialPageEnd;
	}
	
	public void setControls(AudioControlsView controls){
		this.controls = controls;
	}

	public int getIssueId() {
		return issueId;
	}
}
