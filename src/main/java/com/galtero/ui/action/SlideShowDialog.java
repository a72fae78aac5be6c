/*
 * Pops up a transparent, untitled, cancelable dialog holding a SlideshowView for a carousel link.
 * Its size comes from the link's image dimensions and the display size. When the dialog is
 * dismissed, a non-null parent slideshow has its timer restarted.
 */
package com.galtero.ui.action;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;

import com.galtero.helper.DisplayHelper;
import com.galtero.structure.links.CarouselLink;
import com.galtero.ui.SlideshowView;

public class SlideShowDialog extends Dialog
{
	private static final boolean DEBUG = false;
	private final static String LOG_TAG = "SlideShowDialog";

	private SlideshowView mParentSlideShow;

	public SlideShowDialog( Context context, final CarouselLink slideShowLink, final SlideshowView parentSlideShow )
	{
		super( context );

		setCancelable( true );
		setOnDismissListener( mDismissListener );

		mParentSlideShow = parentSlideShow;

		getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		int displayWidth = DisplayHelper.getInstance().getDisplayWidth();
		int displayHeight = DisplayHelper.getInstance().getDisplayHeight();
		
		int width = slideShowLink.getJpgWidth();
		int height = slideShowLink.getJpgHeight();
		
		float aspectRatio = (float)width / (float)height;
		
		ViewGroup.LayoutParams params;
		
		// Images no wider than the display keep their native size. Wider ones are scaled to the
		// display's shorter side while keeping their aspect ratio. Example: a 2000x1000 image on a
		// 1280x800 landscape display gives a ratio of 2.0 and a size of 800x400.
		if ( width <= displayWidth )
		{
			params = new ViewGroup.LayoutParams( width, height );
		}
		else
		{
			
			
			if ( displayWidth > displayHeight )
			{
				params = new ViewGroup.LayoutParams( displayHeight, (int)(displayHeight / aspectRatio) );
			}
			else
			{
				params = new ViewGroup.LayoutParams( displayWidth, (int)(displayWidth / aspectRatio) );
			}
		}
			
			SlideshowView content = new SlideshowView( context, slideShowLink, true, params.width, params.height, this );
			addContentView(content, params);
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}

	private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener()
	{
		@Override
		public void onDismiss( DialogInterface dialog )
		{
			// Without a parent slideshow, dismissal only closes the dialog.
			if( mParentSlideShow != null )
			{
				mParentSlideShow.restartTimer();				
			}
		}
	};

}
