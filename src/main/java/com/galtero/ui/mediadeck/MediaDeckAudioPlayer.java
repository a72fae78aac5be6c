/*
 * Shows an audio player inside a given layout and plays either a remote URL or a local file. Each
 * source change, play and pause is reported to StatsCollector with the parent link's page id and
 * link id. play() replaces any current MediaPlayer and registers this object for its callbacks. It
 * then sets the source and prepares it on a background thread, and the base class's onPrepared
 * starts playback and enables the button. closeMediaDeck releases the player and closes any local
 * file, after which the play button does nothing.
 */
package com.galtero.ui.mediadeck;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtero.origin.StatsCollector;
import com.galtero.structure.links.Link;
import com.jalrevo.theactuary.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MediaDeckAudioPlayer extends MediaDeckPlayer implements IMediaDeckChangeListener {

	private static final String TAG = "MediaDeckAudioPlayer";

	/**
	 * Opened read-only by setFile. Its file descriptor becomes the data source, and closeMediaDeck
	 * closes it only when mIsAudioLocalFile is set.
	 */
	private RandomAccessFile mLocalFile;
	private boolean mIsAudioLocalFile = false;

	private Link parentLink;

	public MediaDeckAudioPlayer(LinearLayout content, Link parentLink) {
		super(content, R.layout.audio);
		this.parentLink = parentLink;

		playButton = (Button) layout.findViewById(R.id.audio_play);
		// Stays disabled until the base class's onPrepared enables it, so a click cannot reach an
		// unprepared player.
		playButton.setEnabled(false);
		playButton.setOnClickListener(playClick);

		progressBar = (ProgressBar) layout.findViewById(R.id.audio_progressbar);
		// A 0-100 scale, because playProgressUpdater writes percentages.
		progressBar.setMax(100);

		position = (TextView) layout.findViewById(R.id.audio_position);

		duration = (TextView) layout.findViewById(R.id.audio_duration);

	}

	/**
	 * A null url skips playback, but the play event is still reported.
	 */
	@Override
	public void setUrl(String url) {
		this.url = url;
		if (url != null) {
			play(null);
		}
		if (parentLink != null) {
			StatsCollector.getInstance().reportAudioPlay(parentLink.getPageId(), parentLink.getId());
		}
	}

	/**
	 * A null, empty or unopenable name leaves nothing playing, yet the play event is still
	 * reported.
	 */
	public void setFile(String localFilename) {
		if (localFilename != null && !localFilename.equals("")) {
			try {
				mLocalFile = new RandomAccessFile(localFilename, "r");
			} catch (FileNotFoundException e) {
				mLocalFile = null;
			}
			if (mLocalFile != null) {
				mIsAudioLocalFile = true;
				play(null);
			}
		}
		if (parentLink != null) {
			StatsCollector.getInstance().reportAudioPlay(parentLink.getPageId(), parentLink.getId());
		}
	}

	protected OnClickListener playClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// mp is null before the first play() and after closeMediaDeck or an error, so the
			// click then does nothing.
			if (mp != null) {
				if (mp.isPlaying()) {
					mp.pause();
					playButton.setBackgroundResource(R.drawable.play);
					playButton.setText("Play");
					if (parentLink != null) {
						StatsCollector.getInstance().reportAudioPaused(parentLink.getPageId(),
								parentLink.getId());
					}
				} else {
					mp.start();
					playButton.setBackgroundResource(R.drawable.pause);
					playButton.setText("Pause");
					// Starts the once-per-second progress loop, which stops rescheduling itself
					// when playback is no longer running.
					playProgressUpdater();
					if (parentLink != null) {
						StatsCollector.getInstance()
								.reportAudioPlay(parentLink.getPageId(), parentLink.getId());
					}
				}
			}
		}
	};

	/**
	 * Both callers here pass null, so no display surface is attached.
	 */
	protected void play(SurfaceHolder holder) {
		try {
			// The previous player is released first, so only one MediaPlayer is held at a time.
			if (mp != null) {
				mp.reset();
				mp.release();
				mp = null;
			}
			mp = new MediaPlayer();
			if (holder != null) {
				mp.setDisplay(holder);
			}
			mp.setOnErrorListener(this);
			mp.setOnBufferingUpdateListener(this);
			mp.setOnCompletionListener(this);
			mp.setOnPreparedListener(this);

			mp.setScreenOnWhilePlaying(true);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// The fields are copied into finals so the background thread uses the source chosen at
			// call time, even if setUrl or setFile runs again.
			final MediaPlayer player = mp;
			final String sourceUrl = url;
			final RandomAccessFile sourceFile = mLocalFile;
			final boolean isLocal = mIsAudioLocalFile;
			Runnable r = new Runnable() {

				@Override
				public void run() {
					try {

						if (!isLocal) {
							player.setDataSource(sourceUrl);
						} else {
							player.setDataSource(sourceFile.getFD());
						}
					} catch (Exception e) {
						Log.e(TAG, "Cannot set audio source " + sourceUrl, e);
					}

					// prepare() blocks until the source is ready, which is why this whole block
					// runs on a separate thread rather than the UI thread.
					try {
						// Waiting for preparing
						player.prepare();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
						Log.e(TAG, e.getMessage());
					}

				}
			};
			new Thread(r).start();
		} catch (Exception e) {
			if (mp != null) {
				mp.stop();
				mp.release();
			}
		}
	}

	@Override
	public void changeContent(LinearLayout content) {
	}

	@Override
	public void closeMediaDeck() {
		if (parentLink != null) {
			StatsCollector.getInstance().reportAudioPaused(parentLink.getPageId(), parentLink.getId());
		}
		if (mp != null) {
			mp.stop();
			mp.reset();
			mp.release();
			mp = null;
		}
		// Only a file that setFile opened is closed here; a URL source holds no file.
		if (mIsAudioLocalFile) {
			if (mLocalFile != null) {
				try {
					mLocalFile.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public void changeScreen(boolean fullScreen) {
	}

}
