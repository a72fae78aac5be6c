package com.galtero.ui.mediadeck;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.VideoMP4Link;

/**
 * Plays the video of a {@link VideoMP4Link} on a surface, inline on a page or in the media deck.
 * The cached copy of the video is played when there is one, the url otherwise.
 */
public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {
	private static final String LOG_TAG = "VideoSurfaceView";

	private VideoMP4Link mLink;
	private MediaPlayer mMediaPlayer;
	private boolean mIsSurfaceReady;
	private boolean mIsPrepared;
	/** Playback is wanted as soon as the video is ready */
	private boolean mStartRequested;

	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;

	/**
	 * Inline video of a page link
	 * @param context
	 * @param link the video link
	 * @param parent the layer holding this view
	 */
	public VideoSurfaceView(Context context, Link link, View parent) {
		super(context);
		mLink = (VideoMP4Link) link;
		setZOrderOnTop(true);
		getHolder().addCallback(this);
	}

	public VideoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	/**
	 * Sets the video to play and starts loading it
	 * @param link
	 */
	public void setParentLink(VideoMP4Link link) {
		mLink = link;
		start();
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}

	/**
	 * Starts playing, or opens the video and plays it once it is ready
	 */
	public void start() {
		mStartRequested = true;
		if (mMediaPlayer == null) {
			openVideo();
		} else if (mIsPrepared && !mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
			StatsCollector.getInstance().reportVideoPlay(mLink.getPageId(), mLink.getId());
		}
	}

	public void pause() {
		mStartRequested = false;
		if (isPlaying()) {
			mMediaPlayer.pause();
			StatsCollector.getInstance().reportVideoPaused(mLink.getPageId(), mLink.getId());
		}
	}

	public boolean isPlaying() {
		return mMediaPlayer != null && mIsPrepared && mMediaPlayer.isPlaying();
	}

	public void stopPlayback() {
		mStartRequested = false;
		if (mMediaPlayer != null) {
			if (mIsPrepared)
				mMediaPlayer.stop();
			releasePlayer();
		}
	}

	/**
	 * A tap on the inline video: pauses a playing video, plays it otherwise
	 */
	public void processHitOnVideo() {
		if (isPlaying()) {
			pause();
		} else {
			start();
		}
	}

	/**
	 * Opens the link's video; it is shown once the surface is there
	 */
	private void openVideo() {
		if (mLink == null)
			return;
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnBufferingUpdateListener(this);
		try {
			FileCache fc = GalteRoApplication.getInstance().getFileCacheInstance();
			String fullUrl = Config.formAbsoluteUrl(-1, mLink.getUrl());
			FileCache.CachedFileInfo fci = fc.checkFile(fullUrl);
			if (fci == null) {
				mMediaPlayer.setDataSource(getContext(), Uri.parse(fullUrl));
			} else {
				mMediaPlayer.setDataSource(fci.getFileName());
			}
			if (mIsSurfaceReady)
				mMediaPlayer.setDisplay(getHolder());
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Cannot open video " + mLink.getUrl(), e);
			mStartRequested = false;
			releasePlayer();
		}
	}

	private void releasePlayer() {
		mMediaPlayer.release();
		mMediaPlayer = null;
		mIsPrepared = false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mIsSurfaceReady = true;
		if (mMediaPlayer != null)
			mMediaPlayer.setDisplay(holder);
		if (mLink != null && mLink.isAutoPlay() && !mLink.isPopup())
			mStartRequested = true;
		if (mStartRequested)
			start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mIsSurfaceReady = false;
		if (mMediaPlayer != null)
			releasePlayer();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mIsPrepared = true;
		if (mOnPreparedListener != null)
			mOnPreparedListener.onPrepared(mp);
		if (mStartRequested) {
			if (!mp.isPlaying())
				mp.start();
			StatsCollector.getInstance().reportVideoPlay(mLink.getPageId(), mLink.getId());
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mStartRequested = false;
		if (mOnCompletionListener != null)
			mOnCompletionListener.onCompletion(mp);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(LOG_TAG, "Video error " + what + "," + extra);
		mStartRequested = false;
		if (mOnErrorListener != null)
			mOnErrorListener.onError(mp, what, extra);
		if (mMediaPlayer != null)
			releasePlayer();
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mOnBufferingUpdateListener != null)
			mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
	}
}
