/*
 * Adds a transparent web overlay for each HTML link placed on this zoomable layer, and records the
 * link's rectangle in the layer's rectangle lists alongside the new child view; links of any other
 * type are ignored.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.galtero.structure.links.Link;

public class HTMLOverlayLayer extends LayerViewZoom {

	private final String LOG_TAG = this.getClass().getName();

	public HTMLOverlayLayer(Context context) {
		super(context);
	}

	public HTMLOverlayLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HTMLOverlayLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void addView(Link link) {
		// 19: HTML link
		if (link.getType() == 19) {
			float x1, x2, y1, y2;
			// In double-page landscape mode x is shifted right by (doublePage - 1) page widths,
			// e.g. doublePage 2, largePageWidth 500 and x1 100 give 600; y is never shifted.
			if (doublePage < 2 || isPortrait) {
				x1 = link.getX1();
				x2 = link.getX2();
				y1 = link.getY1();
				y2 = link.getY2();
			}
			else {
				x1 = link.getX1() + (doublePage - 1) * largePageWidth;
				x2 = link.getX2() + (doublePage - 1) * largePageWidth;
				y1 = link.getY1();
				y2 = link.getY2();
			}
			
			RectF r = new RectF(x1, y1, x2, y2);
			RectangleHelper h = new RectangleHelper(x1, y1, x2, y2);

			// Nothing is added until the temporary list exists; the initial and temporary
			// rectangles and the child view are then appended together.
			if (arrRectsTemporary != null) {
				arrRectsInitial.add(h);
				arrRectsTemporary.add(r);
				HtmlOverlayView hov = new HtmlOverlayView(getContext(), link);
				
				addView(hov);
			}
		}
	}
}
