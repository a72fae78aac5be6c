/*
 * Draws a two-slot audio control over a background drawable and drives the application's
 * background audio from taps. The left 50-pixel slot toggles play and stop, and the right slot
 * toggles sound and mute by setting both volumes to 0 or 1. Calling setVisibility(View.VISIBLE)
 * sets both states to on and loads the scaled icons; any other visibility drops the bitmaps and
 * clears the state. onDraw paints icons only once they are loaded. Any exception from an audio
 * call hides the view, which also releases the icons.
 */
package com.galtero.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.galtero.GalteRoApplication;
import com.jalrevo.theactuary.R;

public class AudioControlsView extends ImageView {
	
	/**
	 * Resources are decoded through the application singleton rather than the constructor's
	 * context.
	 */
	private Context mContext = GalteRoApplication.getInstance();
	
	/**
	 * Side length in pixels of each square icon, and also the x offset of the right-hand slot.
	 */
	private final int BUTTON_SIZE = 50;
	
	private boolean isPlaying = false;
	private boolean isSoundOn = false;
	/**
	 * Set after all four icons are decoded; onDraw skips the icons while it is false, and
	 * setVisibility clears it.
	 */
	private boolean bitmapsOk = false;
	
	private Bitmap play;
	private Bitmap stop;
	
	private Bitmap mute;
	private Bitmap sound;
	
	public AudioControlsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.audiocontrols));
	}

	public AudioControlsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.audiocontrols));
	}

	public AudioControlsView(Context context) {
		super(context);

		this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.audiocontrols));
	}
	
	/**
	 * Decodes each icon resource and scales it to 50x50 with filtering; returns at once when the
	 * icons are already loaded, so repeated VISIBLE calls do not decode again.
	 */
	private void loadScaledBitmaps()
	{
		if (bitmapsOk == false)
		{
			play 	= Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.backgroundaudioplay),BUTTON_SIZE,BUTTON_SIZE, true);
			stop 	= Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.backgroundaudiostop),BUTTON_SIZE,BUTTON_SIZE, true);
			
			mute 	= Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.backgroundaudiomute),BUTTON_SIZE,BUTTON_SIZE, true);
			sound 	= Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.backgroundaudiosound),BUTTON_SIZE,BUTTON_SIZE, true);
			
			bitmapsOk = true;
		}
	}
	
	/**
	 * The visible state starts with audio playing and sound on, so stop and sound are the icons
	 * first drawn.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		
		if (visibility == View.VISIBLE)
		{
			isPlaying = true;
			isSoundOn = true;
			
			loadScaledBitmaps();
		} else {
			// Dropping the references lets the icons be reclaimed while hidden; the next VISIBLE
			// reloads them.
			sound = null;
			mute = null;
			stop = null;
			play = null;
			bitmapsOk = false;
			isSoundOn = false;
			isPlaying = false;
		}
	}
	
	/**
	 * Until setVisibility(View.VISIBLE) has loaded the icons, only the background is drawn.
	 * Otherwise the left slot shows stop while playing and play when paused, and the right slot
	 * shows sound or mute.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (bitmapsOk)
		{
			if (isPlaying)
			{
				drawStop(canvas);
			}
			else if (isPlaying == false)
			{	
				drawPlay(canvas);	
			}
			
			if (isSoundOn)
			{
				drawSound(canvas);
			}
			else if (isSoundOn == false)
			{
				drawMute(canvas);
			}
		}
	}
	
	/**
	 * The paint's 0x40 alpha draws the icon at about a quarter opacity, at the view's origin.
	 */
	private void drawPlay(Canvas canvas)
	{
		Paint paint = new Paint();
		paint.setColor(0x40FF0000);
		
		canvas.drawBitmap(play, 0, 0, paint);
	}
	
	private void drawStop(Canvas canvas)
	{
		Paint paint = new Paint();
		paint.setColor(0x40FF0000);
		
		canvas.drawBitmap(stop, 0, 0, paint);
	}
	
	private void drawMute(Canvas canvas)
	{
		Paint paint = new Paint();
		paint.setColor(0x40000000);
		
		// Drawn at x = BUTTON_SIZE, just right of the play/stop slot.
		canvas.drawBitmap(mute, BUTTON_SIZE, 0, paint);
	}
	
	private void drawSound(Canvas canvas)
	{		
		Paint paint = new Paint();
		paint.setColor(0x40000000);
		
		canvas.drawBitmap(sound, BUTTON_SIZE, 0, paint);
	}
	
	
	/**
	 * Acts only on ACTION_UP. For example, a release at x=30 toggles playback, and one at x=80
	 * toggles sound.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean isConsumed = false;
		
		if (event.getX()<=50 && event.getAction() == MotionEvent.ACTION_UP)
		{
			// The state is flipped first, so the redraw shows the new state whether or not the
			// audio call succeeds.
			isPlaying = !isPlaying;
			
			if (!isPlaying)
			{
				try {
					GalteRoApplication.getInstance().getBackgroundAudio().pause();
				}
				catch(Exception ex)
				{
					// Hiding goes through the overridden setVisibility, so failure also clears the
					// icons and both flags.
					this.setVisibility(View.GONE);
				}
			} else {
				try {
					GalteRoApplication.getInstance().getBackgroundAudio().start();
				}
				catch(Exception ex)
				{
					this.setVisibility(View.GONE);
				}
			}
		} 
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{	
			isSoundOn = !isSoundOn;
			
			if (!isSoundOn)
			{
				try {
					GalteRoApplication.getInstance().getBackgroundAudio().setVolime((float)0.0, (float)0.0);
				}
				catch(Exception ex)
				{
					this.setVisibility(View.GONE);
				}
				
			} else {
				try {
					GalteRoApplication.getInstance().getBackgroundAudio().setVolime((float)1.0, (float)1.0);
				}
				catch(Exception ex)
				{
					this.setVisibility(View.GONE);
				}
			}
		}
		
		// Redraws after every event, including ones that changed nothing.
		invalidate();
		
		// Returning true when the superclass declines the event keeps ACTION_DOWN claimed, so the
		// later ACTION_UP reaches this view.
		return !super.onTouchEvent(event) ? true : isConsumed;
	}
}
