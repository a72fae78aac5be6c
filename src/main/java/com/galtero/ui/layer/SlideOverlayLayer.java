/*
 * Adds a SlideshowView child for each carousel link passed to addView, and records its rectangle
 * in the inherited rectangle lists. Links with any other type code are ignored.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.Link;
import com.galtero.ui.SlideshowView;

public class SlideOverlayLayer extends LayerViewZoom {
	private final String LOG_TAG = getClass().getName();

	public SlideOverlayLayer(Context context) {
		super(context);
	}
	
	public SlideOverlayLayer(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	public SlideOverlayLayer(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}
	
	@Override
	public void addView(Link _link) {
		if (_link.getType() == 17) {
		    float x1, x2, y1, y2;
		    // In landscape with doublePage of 2 or more, x moves right by (doublePage - 1) page
		    // widths. For example, doublePage 2, largePageWidth 800 and x1 100 give 900; y is
		    // unchanged.
		    if ( ( doublePage >= 2 ) && ( !isPortrait )) {//double,landscape
		        x1 = _link.getX1() + (doublePage - 1) * largePageWidth;
		        x2 = _link.getX2() + (doublePage - 1) * largePageWidth;
		        y1 = _link.getY1();
		        y2 = _link.getY2();
			} else {
			    x1 = _link.getX1();
			    x2 = _link.getX2();
	            y1 = _link.getY1();
	            y2 = _link.getY2();
			}
		    RectF linkRect= new RectF(x1, y1, x2, y2);
			LayerViewZoom.RectangleHelper initLinkRect = new RectangleHelper(x1, y1, x2, y2);
			// Both rectangles and the view are added only when arrRectsTemporary exists, which
			// keeps the two lists in step.
			if(arrRectsTemporary!=null){
				arrRectsInitial.add(initLinkRect);
				arrRectsTemporary.add(linkRect);
				SlideshowView hov = new SlideshowView(getContext(), (CarouselLink) _link, false, this);
				addView(hov);
			}
		}
	}

}
