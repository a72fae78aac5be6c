package com.galtero.ui.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * This class represents an icon drawn in the centre of a rectangular area
 * 
 * 
 */
public class LinkIcon {
    private RectF rect;

    private Bitmap picture; 
    
    private int right;

    /**
     * Define an area and the icon drawn in it
     * @param rect represent an area with a position
     * @param picture specify icon
     * @param right an offset along x axis
     */
    public LinkIcon(RectF rect, Bitmap picture, int right) {
        this.rect = rect;
		this.right = right;
        this.picture = picture;
    }
    
    public void draw(Canvas canvas, Scaler scaler) {
    	RectF targetRect = new RectF(rect.left + right, rect.top, rect.right + right, rect.bottom);
    	if (picture != null && scaler.getRealRect().contains(targetRect)) {
	    	
	    	Paint paint = new Paint();
	    	final Rect r = scaler.getScreenRect(targetRect);
			final Bitmap drawBitmap = resize(picture, r);
			float x = r.exactCenterX() - drawBitmap.getWidth() / 2.0f;
			float y = r.exactCenterY() - drawBitmap.getHeight() / 2.0f;
			canvas.drawBitmap(drawBitmap, x, y, paint);
			// the scaled copy may be the icon itself when no scaling was needed
			if (drawBitmap != picture) {
				drawBitmap.recycle();
			}
    	}    	
    }
    
	private Bitmap resize(Bitmap src, Rect destRect) {
		float width = destRect.width();
		float height = destRect.height();
		float bmpWidth = src.getWidth();
		float bmpHeight = src.getHeight();
		float cw = bmpWidth / width;
		float ch = bmpHeight / height;
		float c = Math.min(cw, ch);
		return Bitmap.createScaledBitmap(src, (int) (bmpWidth / c), (int) (bmpHeight / c), true);
	}

}
