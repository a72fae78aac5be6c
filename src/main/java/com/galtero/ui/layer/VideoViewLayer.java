/*
 * Places video surfaces for video links on a zoomable layer. addView offsets a link's x
 * coordinates by whole page widths when doublePage is at least 2 outside portrait. It then records
 * the rectangle in both rect lists and adds a VideoSurfaceView, starting playback at once for
 * autoplay links.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.galtero.structure.links.Link;
import com.galtero.structure.links.VideoMP4Link;
import com.galtero.ui.mediadeck.VideoSurfaceView;

public class VideoViewLayer extends LayerViewZoom {
	private final String LOG_TAG = getClass().getName();
	
	public VideoViewLayer(Context context) {
		super(context);
	}
	
	public VideoViewLayer(Context context, AttributeSet attrs) {
		super(context);
	}
	
	public VideoViewLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context);
	}

	@Override
	public void addView(Link link) {		
		// type 2 is a video link
		if (link.getType() == 2) {
			RectF linkRect;
			RectangleHelper initLinkRect;
			float x1, x2, y1, y2;
			// Example: doublePage 3 and largePageWidth 1000 give an offset of 2000, so x1 = 50
			// becomes 2050; y is never shifted.
			if (doublePage>=2 && !isPortrait) {
				x1 = link.getX1() + (doublePage - 1) * largePageWidth;
				x2 = link.getX2() + (doublePage - 1) * largePageWidth;
				y1 = link.getY1(); y2 = link.getY2();
			} else {
				x1 = link.getX1(); x2 = link.getX2();
				y1 = link.getY1(); y2 = link.getY2();
			}
			linkRect = new RectF(x1, y1, x2, y2);
			initLinkRect = new RectangleHelper(x1, y1, x2, y2);

			// Popup links, and any call made while arrRectsTemporary is null, add neither a
			// rectangle nor a surface. The two lists are appended together so their entries stay
			// paired.
			if (!((VideoMP4Link)link).isPopup() && arrRectsTemporary != null) {	
				arrRectsInitial.add(initLinkRect);
				arrRectsTemporary.add(linkRect);
				VideoSurfaceView vvap = new VideoSurfaceView(getContext(), link, this);
				// This call resolves to the ViewGroup addView(View) overload, not back to this
				// Link method.
				addView(vvap);	            
	            if ( ((VideoMP4Link)link).isAutoPlay() ) {
	            	vvap.start();
				}
			}
		}	
	}	
}
