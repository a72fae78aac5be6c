/*
 * Abstract sliding panel shared by the media decks. It holds the view references and animations
 * that a subclass's init fills in, the full-screen flag and a listener list. setVisibility plays
 * the show or hide animation. When a hide animation ends, focus passes to the brother view. The
 * default close and full-screen listeners switch between the half-screen and full-screen panels.
 * The browser listener opens mUrl only for web actions. Change listeners hear about full-screen
 * toggles and close, and a close clears the list.
 */
package com.galtero.ui.mediadeck;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtero.helper.DisplayHelper;
import com.galtero.ui.action.Action;
import com.galtero.ui.action.WebAction;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaDeck extends LinearLayout {
	protected Animation showAnimation;
	protected Animation hideAnimation;
	protected Animation fadeAnimation;
	
    protected ImageView closeButton, backButton, fsCloseButton, externalBrowserButton, fsOpenInBrowser;
    protected LinearLayout deck, container, content, halfScreenPanel, fullScreenPanel;
    
    protected ImageView fullScreenButton;
    protected View brotherView;
    protected TextView title;
    
    /**
     * Non-null only while the deck is in full screen; it holds the params to restore on close.
     */
    protected RelativeLayout.LayoutParams savedDeckParams;

    
    private int issueId;     
    private List<IMediaDeckChangeListener> listeners;
    protected int action;
    protected String mUrl;
       
    protected int displayWidth, initialWidth;
    
    protected boolean fullScreen = false;

	public MediaDeck(Context context) {
		super(context);
		// init runs before subclass field initializers, so an override must call super.init() to
		// get displayWidth and fadeAnimation. It must also avoid relying on its own initialized
		// fields.
		init();
	}

	public MediaDeck(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	protected void init() {
		DisplayHelper dh = DisplayHelper.getInstance();
		this.displayWidth = dh.getDisplayWidth();
		
		this.fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade);
	}

	public void refresh() {
	   // title is assigned only by a subclass init; until then these title methods have nothing to
	   // act on.
	   this.title.setVisibility(View.GONE);
  }
	
   public LinearLayout getContent() {
       return this.content;
   }
   
   public void setBrotherView(View vw) {
       this.brotherView = vw;
   }
   
	public void setTitle(String title) {
	   this.title.setVisibility(View.VISIBLE);
       this.title.setText(title);
	}
	
   public void setURL(String url) {
		mUrl = url;
	}
   
	public void setAction(int action) {
		this.action = action;
	}	
    
	public void setContentVisibility(int visibility) {
	       try {
	           // Any exception, such as content not yet assigned, is swallowed here and the call
	           // does nothing.
	           this.content.setVisibility(visibility);
	       } catch (Exception e) {}
	}
	
    public void setIssueId(int issueId) {
        this.issueId = issueId;
    }

	public void setVisibility(int visibility) {		
		// On hide, the close listener is attached and the animation starts before the visibility
		// changes. A hide request on an already hidden deck still replays the animation.
		if (visibility == View.INVISIBLE || visibility == View.GONE) {
			hideAnimation.setAnimationListener(new CloseDeckAnimationListener(this.brotherView));
			startAnimation(hideAnimation);
		}
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			// Detaching the listener here means a brother-view handoff happens only for a hide
			// that set it.
			hideAnimation.setAnimationListener(null);
			
			bringToFront();
			requestFocus();
			
			startAnimation(showAnimation);
		}	
	}
    
   @Override
   public boolean onTouchEvent(MotionEvent event) {
       // While visible the deck consumes every touch, so touches do not reach views underneath it.
       if (this.getVisibility() == View.VISIBLE)
           return true;
       else 
           return false;
   }
   
	abstract public void externalDeckClose();
	
	abstract public void runFullScreenAnimation();
	
	abstract public void runHalfScreenAnimation();	
	
	
	protected View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			fullScreen = false;
			fullScreenPanel.setVisibility(View.GONE);
			halfScreenPanel.setVisibility(View.VISIBLE);
			
			callClose();
			
			if (savedDeckParams != null) {
				setLayoutParams(MediaDeck.this.savedDeckParams);
				savedDeckParams = null;
			}
			setVisibility(View.GONE); 
			
			// Exceptions are swallowed, so an unset content leaves the close otherwise complete.
			try {  content.removeAllViews(); } catch (Exception e) {};
		}
	};
	
	protected View.OnClickListener fullScreenListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (fullScreen) {
				savedDeckParams = null;
				runHalfScreenAnimation();
				container.setBackgroundResource(R.drawable.mediadeck);
				halfScreenPanel.setVisibility(View.VISIBLE);
				fullScreenPanel.setVisibility(View.GONE);
				fullScreen = false;
			} else {
				savedDeckParams = (RelativeLayout.LayoutParams)MediaDeck.this.getLayoutParams();
				runFullScreenAnimation();
				fullScreenPanel.setVisibility(View.VISIBLE);
				halfScreenPanel.setVisibility(View.GONE);
				fullScreen = true;
			}
			callFullScreenChange(fullScreen);
		}
	};
	
	
	protected OnClickListener DispatchToBrowserListener = new OnClickListener(){
		@Override
		public void onClick(View v) {		
			// Nothing happens unless the action is Action.WEB_ACTION and mUrl is set. The context
			// must be an Activity; a failed cast or launch is caught and only logged.
			if (action == Action.WEB_ACTION && mUrl != null) {
				try {
					Intent BrowserAction = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
					BrowserAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					((Activity)getContext()).startActivityForResult(BrowserAction, WebAction.BROWSER_REQUESTCODE);
				} catch (Exception e) {	Log.e(getClass().getName(), "Can't load page: \"" + mUrl + "\"");}
			}
		}
	};
	
	// Close mdl deck animation
	protected class CloseDeckAnimationListener implements Animation.AnimationListener {
		private View bvw;
		
		public CloseDeckAnimationListener(View brother) {
			this.bvw = brother;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			if (this.bvw != null) 
				bvw.post(new Runnable(){
					public void run() {
						bvw.bringToFront();
						bvw.requestFocus();
						title.setVisibility(View.GONE);
					}
				});
			else 
				title.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {}
	}
	
	public void addChangeListener(IMediaDeckChangeListener listener) {
		if (listeners == null)
			listeners = new ArrayList<IMediaDeckChangeListener>();
		// There is no duplicate check, so a listener added twice is notified twice.
		listeners.add(listener);
	}

	protected void callFullScreenChange(boolean fullScreen) {
		if (listeners != null)
			for (int i = 0; i < listeners.size(); i++) listeners.get(i).changeScreen(fullScreen);
	}
	
	protected void callClose() {
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) listeners.get(i).closeMediaDeck();
			// The list is emptied after a single close, so every registration lasts for one deck
			// session.
			listeners.clear();
		}
	}
}
