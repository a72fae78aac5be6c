/*
 * Landscape media deck with a half-screen control panel on each side and a full-screen panel. init
 * inflates the layout and wires the close, full-screen and open-in-browser buttons to two local
 * listeners and the inherited browser listener. setDeckAppearsFromLeft docks the deck to one
 * parent edge and shows the panel on the opposite side. setVisibility then picks the slide
 * animations for that side before the base class plays them. The full-screen toggle saves the
 * layout params, resizes through ViewGroupResizeAnimation and swaps the background. Close notifies
 * listeners, restores any saved params, hides the deck and empties its content.
 */
package com.galtero.ui.mediadeck;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrevo.theactuary.R;

public class GalleryLandscapeDeck extends MediaDeck {
	private final String LOG_TAG = getClass().getName();
	
	private ImageView closeButtonLeft, closeButtonRight, fullscreenButtonRight, fullscreenButtonLeft,
		OpenInBrowserFullScreen, OpenInBrowserRight, OpenInBrowserLeft,
		closeButtonFullscreen, backButtonFullscreen;
	
	private View.OnClickListener closeDeckListener_mdl2, fullScreenListener_mdl2;
	
	private LinearLayout halfScreenPanelOnLeft, halfScreenPanelOnRight;
	
	/**
	 * This initializer runs only after MediaDeck's constructor has already called init. Fields
	 * assigned in init deliberately have no initializer, because one would overwrite what init
	 * stored.
	 */
	private boolean mIsDeckAppearsFromLeftSide = false;
	
	private Animation halfScreenPanelOnLeftShowAnim, halfScreenPanelOnLeftHideAnim,  
		halfScreenPanelOnRightShowAnim, halfScreenPanelOnRightHideAnim;
	
	public GalleryLandscapeDeck(Context context) {
		super(context);
	}
	
	public GalleryLandscapeDeck(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void init() {
		super.init();

		// The toggle runs inside post, so it executes from the view's message queue after the
		// click dispatch returns rather than inside it.
		fullScreenListener_mdl2 = new OnClickListener() {
			@Override
			public void onClick(View v) {
				post(new Runnable() {
					public void run() {
						if (fullScreen) {
							savedDeckParams = null;
							// Leaving full screen clears savedDeckParams first, so a later close
							// does not reapply params captured before the enlargement.
							runHalfScreenAnimation();
							container.setBackgroundResource(R.drawable.mediadeck);
							
							// The visible half panel is always the one opposite the docking side:
							// a deck docked left shows the right panel.
							if (mIsDeckAppearsFromLeftSide) {
								halfScreenPanelOnLeft.setVisibility(View.GONE);
								halfScreenPanelOnRight.setVisibility(View.VISIBLE);
							} else {
								halfScreenPanelOnLeft.setVisibility(View.VISIBLE);
								halfScreenPanelOnRight.setVisibility(View.GONE);
							}
							
							fullScreenPanel.startAnimation(fadeAnimation);
							fullScreenPanel.setVisibility(View.GONE);
							
							fullScreen = false;
						} else {
							// These params are captured before the resize so that closing from
							// full screen can put them back with setLayoutParams.
							savedDeckParams = (RelativeLayout.LayoutParams)GalleryLandscapeDeck.this.getLayoutParams();
							runFullScreenAnimation();
							container.setBackgroundResource(R.drawable.mediadeck_fs);
							fullScreenPanel.setVisibility(View.VISIBLE);
							halfScreenPanelOnLeft.setVisibility(View.GONE);
							halfScreenPanelOnRight.setVisibility(View.GONE);
							
							if (mIsDeckAppearsFromLeftSide) 
								halfScreenPanelOnRight.startAnimation(fadeAnimation);
							else
								halfScreenPanelOnLeft.startAnimation(fadeAnimation);
							
							fullScreen = true;
						}
						// Listeners receive the new state, true after entering full screen and
						// false after leaving it.
						callFullScreenChange(fullScreen);
					}
				});
			}
		};
		
		closeDeckListener_mdl2 = new OnClickListener() {
			@Override
			public void onClick(View v) {
				post(new Runnable() {
					public void run() {
						fullScreen = false;
						fullScreenPanel.setVisibility(View.GONE);
						halfScreenPanelOnLeft.setVisibility(View.VISIBLE);
						halfScreenPanelOnRight.setVisibility(View.GONE);
						
						// Listeners are notified before the deck hides; callClose also empties the
						// listener list, so listeners must be registered again for the next
						// session.
						callClose();
						
						if (savedDeckParams != null) {
							setLayoutParams(savedDeckParams);
							savedDeckParams = null;
						}
						// This goes through the override below, which selects the side-specific
						// hide animation before MediaDeck starts it.
						setVisibility(View.GONE); 
						content.removeAllViews();
					}
				});
			}
		};

		Context context = this.getContext();
		LinearLayout deck = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.landscape_twodecks, this);

		this.container = (LinearLayout) deck.findViewById(R.id.mdl2_container);
		// During construction fullScreen still holds its false initializer from MediaDeck, so this
		// sets the half-screen background.
		if(!fullScreen)
			container.setBackgroundResource(R.drawable.mediadeck);
		else
			container.setBackgroundResource(R.drawable.mediadeck_fs);
			
			
		this.content = (LinearLayout) deck.findViewById(R.id.mdl2_content);
		
		this.halfScreenPanelOnLeft = (LinearLayout) deck.findViewById(R.id.mdl2_halfscreen_panel_left);
		this.halfScreenPanelOnRight = (LinearLayout) deck.findViewById(R.id.mdl2_halfscreen_panel_right);
		
		this.fullScreenPanel = (LinearLayout) deck.findViewById(R.id.mdl2_fullscreen_panel);
		this.backButtonFullscreen = (ImageView) deck.findViewById(R.id.mdl2f_media_deck_down);
		this.backButtonFullscreen.setOnClickListener(fullScreenListener_mdl2);
		this.closeButtonFullscreen = (ImageView) deck.findViewById(R.id.mdl2f_closeButton); 
		this.closeButtonFullscreen.setOnClickListener(closeDeckListener_mdl2);
		this.OpenInBrowserFullScreen = (ImageView) deck.findViewById(R.id.mdl2f_media_deck_in_browser);
		this.OpenInBrowserFullScreen.setOnClickListener(DispatchToBrowserListener);		
		
		
		this.closeButtonLeft = (ImageView) deck.findViewById(R.id.mdl2_left_closeButton); 
		this.closeButtonLeft.setOnClickListener(closeDeckListener_mdl2);
		this.fullscreenButtonLeft = (ImageView) deck.findViewById(R.id.mdl2_left_fullScreenButton);
	    this.fullscreenButtonLeft.setOnClickListener(fullScreenListener_mdl2);
		
	    this.closeButtonRight = (ImageView) deck.findViewById(R.id.mdl2_right_closeButton); 
		this.closeButtonRight.setOnClickListener(closeDeckListener_mdl2);
		this.fullscreenButtonRight = (ImageView) deck.findViewById(R.id.mdl2_right_fullScreenButton);
		this.OpenInBrowserRight = (ImageView) deck.findViewById(R.id.mdlr_media_deck_in_browser);
		this.OpenInBrowserRight.setOnClickListener(DispatchToBrowserListener);	
	    this.fullscreenButtonRight.setOnClickListener(fullScreenListener_mdl2);
	    
	    // These two assignments are defaults only; every setVisibility call replaces showAnimation
	    // and hideAnimation according to the docking side.
	    showAnimation = halfScreenPanelOnLeftShowAnim = AnimationUtils.loadAnimation(context, R.anim.xslide_in);
		hideAnimation = halfScreenPanelOnLeftHideAnim = AnimationUtils.loadAnimation(context, R.anim.xslide_out);
		halfScreenPanelOnRightShowAnim = AnimationUtils.loadAnimation(context, R.anim.xslide_in2);
		halfScreenPanelOnRightHideAnim = AnimationUtils.loadAnimation(context, R.anim.xslide_out2);
		
		this.OpenInBrowserLeft = (ImageView) deck.findViewById(R.id.mdll_media_deck_in_browser);
		this.OpenInBrowserLeft.setOnClickListener(DispatchToBrowserListener);	

		title = (TextView) deck.findViewById(R.id.mdl2_title);
	}
	
	@Override
	public void externalDeckClose() {
        // The three close buttons share closeDeckListener_mdl2, so whichever one is clicked the
        // effect is the same. getVisibility reads only each button's own flag, not the visibility
        // of the panel that contains it.
        if (GalleryLandscapeDeck.this.getVisibility() == View.VISIBLE) {
        	if (GalleryLandscapeDeck.this.closeButtonLeft.getVisibility() == View.VISIBLE)
        		GalleryLandscapeDeck.this.closeButtonLeft.performClick();
        	else if(GalleryLandscapeDeck.this.closeButtonRight.getVisibility() == View.VISIBLE) {
        		GalleryLandscapeDeck.this.closeButtonRight.performClick();
        	}
        	else if(GalleryLandscapeDeck.this.closeButtonFullscreen.getVisibility() == View.VISIBLE) {
        		GalleryLandscapeDeck.this.closeButtonFullscreen.performClick();
        	}        	
        }
	}
	
	/**
	 * The deck's layout params must already be RelativeLayout.LayoutParams, so the deck has to sit
	 * in a RelativeLayout. Passing 0 to addRule removes that rule, which leaves exactly one of the
	 * two edge alignments active.
	 */
	public void setDeckAppearsFromLeft(boolean fromLeft) {
		mIsDeckAppearsFromLeftSide = fromLeft;
		fullScreenPanel.setVisibility(View.GONE);
		RelativeLayout.LayoutParams cparms =  (RelativeLayout.LayoutParams) this.getLayoutParams();
		if (fromLeft) {
			halfScreenPanelOnLeft.setVisibility(View.GONE);
			halfScreenPanelOnRight.setVisibility(View.VISIBLE);
			cparms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			cparms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		} else {
			halfScreenPanelOnLeft.setVisibility(View.VISIBLE);
			halfScreenPanelOnRight.setVisibility(View.GONE);
			cparms.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			cparms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}	
		setLayoutParams(cparms);
	}
	public boolean isDeckAppearsFromLeftSide() {
		return mIsDeckAppearsFromLeftSide;
	}
		
	/**
	 * The animation is chosen on every call, so a docking side changed through
	 * setDeckAppearsFromLeft takes effect on the next show or hide.
	 */
	public void setVisibility(int visibility) {	
		if (mIsDeckAppearsFromLeftSide) {
			showAnimation = halfScreenPanelOnRightShowAnim;
			hideAnimation = halfScreenPanelOnRightHideAnim;
		}
		else {
			showAnimation = halfScreenPanelOnLeftShowAnim;
			hideAnimation = halfScreenPanelOnLeftHideAnim;	
		}
		super.setVisibility(visibility);
	}
	
	@Override
	public void runFullScreenAnimation() {		
		// initialWidth records the half-screen width. Example: displayWidth 1280 with width 640
		// gives a resize delta of 640.
		initialWidth = ((RelativeLayout.LayoutParams)getLayoutParams()).width;
		
		ViewGroupResizeAnimation resizeAnimation = new ViewGroupResizeAnimation(this, 600, displayWidth - initialWidth, 0, true);
		resizeAnimation.setInterpolator(new AccelerateInterpolator());
		resizeAnimation.runAnimation(true);
	}
	
	@Override
	public void runHalfScreenAnimation() {
		// This reuses the initialWidth stored by runFullScreenAnimation. Before any full-screen
		// call that field is still 0, so the delta would equal displayWidth.
		ViewGroupResizeAnimation resizeAnimation = new ViewGroupResizeAnimation(this, 600, displayWidth - initialWidth, 0, true);
		resizeAnimation.setInterpolator(new AccelerateInterpolator());
		resizeAnimation.runAnimation(false);
	}
}
