/*
 * Opens a SlideShowDialog popup for a carousel link marked as a popup, then reports the slide play
 * with the link's page and link ids. Any other link does nothing.
 */
package com.galtero.ui.action;

import android.app.Dialog;
import android.content.Context;

import com.galtero.origin.StatsCollector;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.Link;


public class SlideshowAction extends Action
{

	private final String LOG_TAG = "SlideshowAction";

	private Context mContext;
	private Link link;
	
	public SlideshowAction( Context context, Link link )
	{
		super( context, link );

		this.link = link;
		this.mContext = context;
	}

	@Override
	public void action()
	{
		if( link instanceof CarouselLink )
		{
			if( link.isPopup() )
			{	
				// Passing null as the parent means dismissing this popup restarts no timer.
				Dialog dlg = new SlideShowDialog( mContext, (CarouselLink)link, null );
				dlg.show();
				
				StatsCollector.getInstance().reportSlidePlay( link.getPageId(), link.getId() );
			}
		}		
	}
}
