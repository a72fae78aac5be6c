/*
 * Draws one link's highlight as a child of LinksLayerViewgroup, using a LinkviewData held in the
 * view's tag and the parent's Scaler to map page coordinates to screen pixels.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.galtero.structure.links.Link;

public class LinkView extends View {

	private final static boolean DEBUG = false;

	private final static String LOG_TAG = "LinkView";

	/**
	 * Paint used to draw every gui element in this{@link LinkView}
	 */
	private Paint paint;

	RectF targetRect = new RectF();

	public LinkView(Context context) {
		super(context);
		paint = new Paint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The parent is cast unchecked, so this view must sit inside a LinksLayerViewgroup.
		LinksLayerViewgroup parent = ((LinksLayerViewgroup) getParent());
		Scaler scaler = parent.getScaler();

		int iWidening = 0;
		int iHeighterning = 0;

		LinkviewData data = (LinkviewData) getTag();

		if (data != null && data.isVisible()) {
			Link l = data.getLinkActivator().getLink();
			int offset = data.getLinkActivator().getOffset();

			boolean isBorderAndBackgroundShows = data.isBackgroundShow();
			int color = data.getColor();

			// target rect
			targetRect.set(l.getX1() + offset, l.getY1(), l.getX2() + offset, l.getY2());
			// video link: small areas are enlarged
			if (l.getType() == 2) {
				float fWidening = 0.1f;
				float fHeighterning = 0.1f;
				float w = targetRect.width();
				float h = targetRect.height();
				// Only short video areas grow: w=200, h=50 gives 20 and 5, which are later added
				// twice to the screen rect's right and bottom edges.
				if (h <= 60) {
					iWidening = (int) (fWidening * w);
					iHeighterning = (int) (fHeighterning * h);
				}
			}

			// Links not fully inside the scaler's real rect draw nothing.
			if (scaler.getRealRect().contains(targetRect)) {

				Rect r = scaler.getScreenRect(targetRect);
				r.right += iWidening * 2;
				r.bottom += iHeighterning * 2;
				// The rect is moved to the view's own origin, since the view is presumably already
				// positioned at the link.
				r.offsetTo(0, 0);

				// and finally
				if (isBorderAndBackgroundShows) {
					// Reset clears the previous call's stroke style so the fill is solid; a white
					// 2-pixel rounded border follows.
					paint.reset();
					paint.setColor(color);
					canvas.drawRect(r, paint);
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(Color.WHITE);
					paint.setStrokeWidth(2);
					canvas.drawRoundRect(new RectF(r), 2, 2, paint);
				}
			}
		}
	}

	/**
	 * Resize a bitmap to cover a destRect, maintaining aspect ratio
	 * 
	 * @param src
	 *            source bitmap reference
	 * @param destRect
	 *            destination rectangle
	 * @return Bitmap resized / zoomed bitmap
	 * 
	 */
	public static Bitmap resize(Bitmap src, Rect destRect) {
		float width = destRect.width();
		float height = destRect.height();
		float bmpWidth = src.getWidth();
		float bmpHeight = src.getHeight();

		float cw = bmpWidth / width;
		float ch = bmpHeight / height;
		// Taking the smaller ratio makes the result cover the destination: a 400x200 source and
		// 100x100 destination give c=2 and a 200x100 bitmap.
		float c = Math.min(cw, ch);

		return Bitmap.createScaledBitmap(src, (int) (bmpWidth / c), (int) (bmpHeight / c), true);
	}

}
