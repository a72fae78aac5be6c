/*
 * Builds the landscape media deck from its layout and drives its width changes. init inflates the
 * landscape layout into this view, wires the half-screen and full-screen panel buttons to
 * listeners inherited from MediaDeck, and loads the slide animations. runFullScreenAnimation
 * records the current width before resizing, and runHalfScreenAnimation reuses that recorded
 * width, so the full-screen call has to come first.
 */
package com.galtero.ui.mediadeck;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrevo.theactuary.R;

public class LandscapeMediaDeck extends MediaDeck {
	ImageView HalfScreenOpenInBrowser;

	public LandscapeMediaDeck(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LandscapeMediaDeck(Context context) {
		super(context);
	}
	

	protected void init() {
		super.init();
		
		Context context = this.getContext();
		// Inflating with this as the root attaches the layout to this view and returns this, so
		// deck refers to the deck view itself.
		this.deck = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.landscape_mediadeck, this);

		this.title = (TextView) deck.findViewById(R.id.mdl_title);
		this.container = (LinearLayout) this.deck.findViewById(R.id.mdl_container);
		this.content = (LinearLayout) deck.findViewById(R.id.mdl_content);
		this.halfScreenPanel = (LinearLayout) deck.findViewById(R.id.mdl_halfscreen_panel);
		this.fullScreenPanel = (LinearLayout) deck.findViewById(R.id.mdl_fullscreen_panel);
		// Each panel has its own close and open-in-browser buttons, and each pair shares one
		// listener, so both screen modes react the same way.
		this.closeButton = (ImageView) deck.findViewById(R.id.mdl_closeButton); 
		this.closeButton.setOnClickListener(closeListener);
		this.HalfScreenOpenInBrowser = (ImageView) deck.findViewById(R.id.mdl_media_deck_in_browser);
		this.HalfScreenOpenInBrowser.setOnClickListener(DispatchToBrowserListener);
	    this.fullScreenButton = (ImageView) deck.findViewById(R.id.mdlr_media_deck_up);
	    this.fullScreenButton.setOnClickListener(fullScreenListener);
	    
	    this.fsCloseButton = (ImageView) deck.findViewById(R.id.mdlf_closeButton); 
		this.fsCloseButton.setOnClickListener(closeListener);
		this.backButton = (ImageView) deck.findViewById(R.id.mdlf_media_deck_down);
		// Back uses the same fullScreenListener as the half-screen panel's full-screen button.
		this.backButton.setOnClickListener(fullScreenListener);
		this.fsOpenInBrowser = (ImageView) deck.findViewById(R.id.mdlf_media_deck_in_browser);
		this.fsOpenInBrowser.setOnClickListener(DispatchToBrowserListener);
					 
		showAnimation = AnimationUtils.loadAnimation(context, R.anim.xslide_in);
		hideAnimation = AnimationUtils.loadAnimation(context, R.anim.xslide_out);
	}
	
	public void externalDeckClose() {
        // Closing works by clicking whichever close button is visible, so the request goes through
        // closeListener; a hidden deck, or one with no visible close button, is left alone.
        if (this.getVisibility() == View.VISIBLE) {
        	if (closeButton.getVisibility() == View.VISIBLE)
                closeButton.performClick();
        	else if(fsCloseButton.getVisibility() == View.VISIBLE)
        		fsCloseButton.performClick();
        }
    }
	
	public void runFullScreenAnimation() {
		// Saved for runHalfScreenAnimation; for example, a 640-wide deck on a 1280 display gives a
		// delta of 640 passed to the animation.
		initialWidth = ((RelativeLayout.LayoutParams)getLayoutParams()).width;
		ViewGroupResizeAnimation resizeAnimation = new ViewGroupResizeAnimation(this, 600, displayWidth - initialWidth, 0, false);
		resizeAnimation.setInterpolator(new AccelerateInterpolator());
		resizeAnimation.runAnimation(true);
	}
	
	public void runHalfScreenAnimation() {
		// Uses the same delta as the full-screen run but calls runAnimation(false) instead of
		// true; initialWidth is whatever runFullScreenAnimation last stored.
		ViewGroupResizeAnimation resizeAnimation = new ViewGroupResizeAnimation(this, 600, displayWidth - initialWidth, 0, false);
		resizeAnimation.setInterpolator(new AccelerateInterpolator());
		resizeAnimation.runAnimation(false);
	}
}
