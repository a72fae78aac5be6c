/*
 * Common base for the media deck players. It inflates a layout into the given container, holds the
 * shared MediaPlayer and control views, and implements the player callbacks that drive them.
 * Subclasses must assign playButton, progressBar, position and duration before any callback
 * arrives. Once playback is running, a progress loop reposts itself through the handler every
 * second.
 */
package com.galtero.ui.mediadeck;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrevo.theactuary.R;

public abstract class MediaDeckPlayer implements MediaPlayer.OnErrorListener, OnBufferingUpdateListener,
		OnCompletionListener, OnPreparedListener {

	private static final String TAG = "MediaDeckPlayer";

	protected MediaPlayer mp;
	/**
	 * Bound to the looper of the thread that constructs the player, so progress updates run on
	 * that thread.
	 */
	protected final Handler handler = new Handler();

	protected TextView position;
	protected TextView duration;

	protected Button playButton;

	protected ProgressBar progressBar;

	/**
	 * Set in onPrepared; it is zero before then.
	 */
	protected int durationMSec = 0;
	protected String url;

	protected Context context;

	protected LinearLayout layout;

	public MediaDeckPlayer(LinearLayout content, int layoutId) {
		this.context = content.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		// With a non-null root, inflate attaches the views to content and returns content itself,
		// so layout is the container.
		layout = (LinearLayout) inflater.inflate(layoutId, content);
	}

	public abstract void setUrl(String url);

	/**
	 * Example: 125000 ms gives 125 s, so 2 min 5 s, shown as "02:05". Minutes are never wrapped
	 * into hours, so 6000000 ms gives "100:00".
	 */
	protected String convertTime(int milliseconds) {
		int seconds = milliseconds / 1000;
		int minutes = seconds / 60;
		seconds = seconds % 60;

		String minutesString = String.valueOf(minutes);
		String secondsString = String.valueOf(seconds);
		if (minutesString.length() <= 1) {
			minutesString = '0' + minutesString;
		}
		minutesString = minutesString + ':';
		if (secondsString.length() <= 1) {
			secondsString = '0' + secondsString;
		}
		secondsString = minutesString + secondsString;
		return secondsString;
	}

	@Override
	public boolean onError(MediaPlayer mp, int whatError, int extra) {
		if (mp != null) {
			mp.stop();
			mp.release();
			// The field is cleared only when the failing player is the current one, so the other
			// methods then see no player.
			if (this.mp == mp) {
				this.mp = null;
			}
		}
		// Returning false marks the error as unhandled, so MediaPlayer goes on to call the
		// completion listener.
		return false;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		progressBar.setSecondaryProgress(percent);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != null) {
			// Rewinds and pauses so the next play click starts from the beginning. The single
			// updater call then shows 00:00 and does not reschedule itself.
			mp.seekTo(0);
			mp.pause();
			playProgressUpdater();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		durationMSec = mp.getDuration();
		duration.setText(convertTime(durationMSec));
		playButton.setEnabled(true);
		mp.start();

		playButton.setBackgroundResource(R.drawable.pause);
		playButton.setText("Pause");
		playProgressUpdater();
	}

	/**
	 * The percentage is position divided by duration times 100; for example, 30000 of 120000 ms
	 * gives 25. The loop reposts every 1000 ms only while isPlaying() is true.
	 */
	protected void playProgressUpdater() {
		if (mp != null) {
			int currentPosition = mp.getCurrentPosition();
			float progressF = ((float) currentPosition / (float) durationMSec);
			progressBar.setProgress((int) (progressF * 100));
			position.setText(convertTime(currentPosition));

			if (mp.isPlaying()) {
				Runnable notification = new Runnable() {
					@Override
					public void run() {
						playProgressUpdater();
					}
				};
				handler.postDelayed(notification, 1000);
			}
		}
	}

}
