/*
 * Draws a rounded frame: a translucent dark fill inset by the stroke thickness, then a light grey
 * anti-aliased 2-pixel border on the full bounds, both with corner radius 20. Alpha and
 * colour-filter changes are ignored, and the drawable reports itself as translucent.
 */
package com.galtero.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class DialogFrameDrawable extends Drawable
{
    private static final int RADIUS = 20;
    private static final int THICKNESS = 2;
    
    /**
     * Reused on every draw so that drawing allocates no rectangles.
     */
    private Rect mBounds = new Rect();
    private RectF mWorkRect = new RectF();
    
    private Paint mBorderPaint = new Paint();
    private Paint mInnerAreaPaint;

    public DialogFrameDrawable()
    {
        mBorderPaint.setColor(0xFFcccccc);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(THICKNESS);
        mBorderPaint.setAntiAlias(true);
        
        mInnerAreaPaint = new Paint();
        mInnerAreaPaint.setColor(0x80101010);
        mInnerAreaPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas)
    {
    	// The fill is inset by THICKNESS on each side; for example, bounds 0,0,100,60 become
    	// 2,2,98,58, keeping the fill inside the border.
    	copyBounds(mBounds);
    	mBounds.inset(THICKNESS, THICKNESS);
        mWorkRect.set(mBounds);
        canvas.drawRoundRect(mWorkRect, RADIUS, RADIUS, mInnerAreaPaint);

        // Draw border.
        copyBounds(mBounds);
        // The border is stroked on the uncut bounds, and the stroke is centred on that outline.
        mWorkRect.set(mBounds);
        canvas.drawRoundRect(mWorkRect, RADIUS, RADIUS, mBorderPaint);
    }

    @Override
    public void setAlpha(int alpha)
    {
        // Ignored.
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        // Ignored.
    }

    @Override
    public int getOpacity()
    {
        // Translucent because the fill colour has alpha 0x80.
        return PixelFormat.TRANSLUCENT;
    }
}
