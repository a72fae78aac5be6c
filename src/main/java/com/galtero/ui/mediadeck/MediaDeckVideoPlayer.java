/*
 * Shows a VideoSurfaceView from the video layout and hands it the parent link when that link is an
 * MP4 link. With the custom controller enabled, the view's callbacks go to the base class, and
 * this class's own play button, seek bar and time labels are bound. Otherwise the custom
 * controller panel is hidden, and those fields and callbacks are left unset. Closing stops
 * playback and reports a pause to StatsCollector; setUrl, changeContent and changeScreen do
 * nothing.
 */
package com.galtero.ui.mediadeck;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtero.origin.StatsCollector;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.VideoMP4Link;
import com.jalrevo.theactuary.R;

public class MediaDeckVideoPlayer extends MediaDeckPlayer implements IMediaDeckChangeListener {

	@SuppressWarnings("unused")
	private static final String TAG = "MediaDeckVideoPlayer";

	private Link parentLink;

	private VideoSurfaceView videoView;

	public MediaDeckVideoPlayer(LinearLayout content, Link parentLink, boolean enableCustomMediaController) {
		super(content, R.layout.video);

		this.parentLink = parentLink;

		videoView = (VideoSurfaceView) layout.findViewById(R.id.video);

		// In this branch, the base class callbacks update the controls bound below.
		if (enableCustomMediaController) {
			videoView.setOnErrorListener(this);
			videoView.setOnCompletionListener(this);
			videoView.setOnPreparedListener(this);
			videoView.setOnBufferingUpdateListener(this);

			if (parentLink instanceof VideoMP4Link) {
				videoView.setParentLink((VideoMP4Link) parentLink);
			}

			playButton = (Button) layout.findViewById(R.id.video_play);
			playButton.setEnabled(false);
			playButton.setOnClickListener(playClick);

			progressBar = (ProgressBar) layout.findViewById(R.id.video_seekbar);
			progressBar.setMax(100);

			position = (TextView) layout.findViewById(R.id.video_position);

			duration = (TextView) layout.findViewById(R.id.video_duration);
		} else {
			LinearLayout customControllerLayout = (LinearLayout) layout
					.findViewById(R.id.videoCustomMediaController);
			if (customControllerLayout != null) {
				customControllerLayout.setVisibility(View.GONE);
			}
			if (parentLink instanceof VideoMP4Link) {
				videoView.setParentLink((VideoMP4Link) parentLink);
			}
		}

	}

	@Override
	public void changeContent(LinearLayout content) {
	}

	/*
	 * Closes a video deck. Stops the player if there is any.
	 * 
	 * @see com.galtero.ui.mediadeck.IMediaDeckChangeListener#closeMediaDeck()
	 */
	@Override
	public void closeMediaDeck() {
		// A pause is reported only when a video view exists, after playback has been stopped.
		if (videoView != null) {
			videoView.stopPlayback();
			if (parentLink != null) {
				StatsCollector.getInstance().reportVideoPaused(parentLink.getPageId(), parentLink.getId());
			}
		}
	}

	/**
	 * Attached only in the custom-controller branch, so playButton is bound whenever this runs. It
	 * toggles through the video view rather than through mp.
	 */
	protected OnClickListener playClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (videoView.isPlaying()) {
				videoView.pause();

				playButton.setBackgroundResource(R.drawable.play);
				playButton.setText("Play");
			} else {
				videoView.start();

				playButton.setBackgroundResource(R.drawable.pause);
				playButton.setText("Pause");
				playProgressUpdater();
			}
		}
	};

	/**
	 * The URL is discarded, and the url field stays null.
	 */
	@Override
	public void setUrl(String url) {
	}

	@Override
	public void changeScreen(boolean fullScreen) {
	}

}
