/*
 * Portrait variant of MediaDeck that fills the fields declared by the base class with views from
 * its own layout, then animates between half-screen and full-screen heights. init runs the base
 * init first, then binds the views, listeners and slide animations, and computes the usable
 * full-screen height from the display. The full-screen animation fixes the resize offset shift on
 * its first run, and the half-screen animation reuses that offset minus TITLE_SHIFT.
 */
package com.galtero.ui.mediadeck;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtero.helper.DisplayHelper;
import com.jalrevo.theactuary.R;

public class PortraitMediaDeck extends MediaDeck {

	// Margin between bottom (top) of title bar and top (bottom) of full (half) screen mediadeck
	private static final int TITLE_SHIFT = 48;
	private int shift;
	private int fullHeight;

	public PortraitMediaDeck(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PortraitMediaDeck(Context context) {
		super(context);
	}

	@Override
	protected void init() {
		super.init();

		Context context = getContext();
		deck = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.portrait_mediadeck, this);

		title = (TextView) deck.findViewById(R.id.mdp_title);

		externalBrowserButton = (ImageView) deck.findViewById(R.id.mdp_media_deck_in_browser);
		externalBrowserButton.setOnClickListener(DispatchToBrowserListener);

		container = (LinearLayout) deck.findViewById(R.id.mdp_container);
		content = (LinearLayout) deck.findViewById(R.id.mdp_content);

		halfScreenPanel = (LinearLayout) deck.findViewById(R.id.mdp_halfscreen_panel);
		fullScreenPanel = (LinearLayout) deck.findViewById(R.id.mdp_fullscreen_panel);

		// buttons for half screen mode
		closeButton = (ImageView) deck.findViewById(R.id.mdp_closeButton);
		closeButton.setOnClickListener(closeListener);

		fullScreenButton = (ImageView) deck.findViewById(R.id.mdp_fullScreenButton);
		fullScreenButton.setOnClickListener(fullScreenListener);

		// buttons for full screen mode
		fsCloseButton = (ImageView) deck.findViewById(R.id.mdpf_closeButton);
		fsCloseButton.setOnClickListener(closeListener);

		backButton = (ImageView) deck.findViewById(R.id.mdpf_media_deck_down);
		// The back button shares fullScreenListener with the half-screen fullScreenButton, so both
		// go through one handler.
		backButton.setOnClickListener(fullScreenListener);

		showAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in);
		hideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out);

		// full screen geometry
		DisplayHelper displayHelper = DisplayHelper.getInstance();
		// The context must be an Activity here, or the cast throws.
		displayHelper.init((Activity) context);
		shift = 0;
		// Usable height below the bars: for example, a 1280 display minus a 96 title bar minus a
		// 48 status bar gives 1136.
		fullHeight = displayHelper.getDisplayHeight() - displayHelper.getTitleBarHeight()
				- displayHelper.getStatusBarHeight();
	}

	@Override
	public void externalDeckClose() {
		// Closes by simulating a click on whichever close button is showing, so the same
		// closeListener path runs. Nothing happens when the deck or both buttons are hidden.
		if (getVisibility() == View.VISIBLE) {
			if (closeButton.getVisibility() == View.VISIBLE) {
				closeButton.performClick();
			} else if (fsCloseButton.getVisibility() == View.VISIBLE) {
				fsCloseButton.performClick();
			}
		}
	}

	@Override
	public void runFullScreenAnimation() {
		if (shift == 0) {
			// Measured once from the current height: for example, fullHeight 1136 and height 536
			// give shift 600, and later runs reuse it.
			shift = fullHeight - getHeight();
		}
		ViewGroupResizeAnimation animation = new ViewGroupResizeAnimation(this, 600, 0,
				shift, false);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.runAnimation(true);
	}

	@Override
	public void runHalfScreenAnimation() {
		// TITLE_SHIFT - margin between bottom (top) of title bar and top (bottom) of full
		// (half) screen mediadeck
		ViewGroupResizeAnimation animation = new ViewGroupResizeAnimation(this, 600, 0,
				shift - TITLE_SHIFT, false);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.runAnimation(false);
	}

}
