/*
 * Implements a toolbar button view that draws a bitmap scaled into the area above a one-line text
 * label. The button counts as enabled only when both it and its parent ToolBar are enabled, and
 * that combined state picks the bitmap and paint in onDraw. Touches swap in an optional pressed
 * background. Measurement sizes the view from the bitmap and the text. The constructors run init
 * before any measure or draw, and drawing needs the bitmap for the current state to be set.
 */
package com.galtero.ui.toolbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalrevo.theactuary.R;

import java.io.IOException;
import java.io.InputStream;

public class ToolButton extends View {

    private static final boolean DEBUG = false;

    private static final String LOG_TAG = "ToolButton";

    /**
     * Filled once from enabledPaint in init; measurement and drawing use it to reserve room for
     * the label below the icon.
     */
    private Paint.FontMetrics mTextMetrics;

    protected ToolBar parent;
    protected String text;
    protected Paint enabledPaint;
    protected Paint disablePaint;
    protected Paint selectedPaint;
    /**
     * While enabled, true makes onDraw use selectedPaint instead of enabledPaint.
     */
    private boolean current;

    protected Bitmap mEnabledBitmap;
    protected Bitmap mDisabledBitmap;
    /**
     * Drawable resource id shown while pressed; 0 disables the pressed background.
     */
    private int downBackground;

    /**
     * Matrix and rects are reused on every draw rather than allocated per frame.
     */
    private Matrix mIconMatrix;
    private RectF mIconRect;
    private RectF mBitmapRect;

    public ToolButton(Context context, AttributeSet attrs,
            int defStyle, ToolBar parent) {
        super(context, attrs, defStyle);
        this.parent = parent;
        init();
    }

    public ToolButton(Context context, AttributeSet attrs, ToolBar parent) {
        super(context, attrs);
        this.parent = parent;
        init();
    }

    public ToolButton(Context context, ToolBar parent) {
        super(context);
        this.parent = parent;
        init();
    }

    /**
     * The disabled and selected paints are copies of enabledPaint, so they share its text size of
     * 8 and anti-aliasing and differ only in color; the font metrics read afterwards therefore fit
     * all three paints.
     */
    protected void init() {
        setPadding(5, 5, 5, 5);

        Resources res = getContext().getResources();
        downBackground = 0;
        enabledPaint = new Paint();
        enabledPaint.setTextSize(8);
        enabledPaint.setAntiAlias(true);
        enabledPaint.setColor(res.getColor(R.color.enable_btn));
 
        disablePaint = new Paint(enabledPaint);
        disablePaint.setColor(res.getColor(R.color.disable_btn));

        selectedPaint = new Paint(enabledPaint);
        selectedPaint.setColor(res.getColor(R.color.select_btn));

        mIconRect = new RectF();
        mBitmapRect = new RectF();
        mIconMatrix = new Matrix();

        mTextMetrics = new Paint.FontMetrics();
        enabledPaint.getFontMetrics(mTextMetrics);
    }

    /**
     * Decodes the raw resource and ignores failures to close the stream; a relayout is requested
     * because the measured size depends on the bitmap.
     */
    public void setEnableImage(int enableImage) {
        Resources res = getContext().getResources();
        InputStream is = res.openRawResource(enableImage);
        mEnabledBitmap = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException ioe) {
            // do nothing;
        }
        requestLayout();
        invalidate();
    }

    public void setDisableImage(int disableImage) {
        Resources res = getContext().getResources();
        InputStream is = res.openRawResource(disableImage);
        mDisabledBitmap = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException ioe) {
            // do nothing;
        }
        requestLayout();
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        requestLayout();
        invalidate();
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public int getDownBackground() {
        return downBackground;
    }

    public void setDownBackground(int downBackground) {
        this.downBackground = downBackground;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bmp;
        if (isEnabled() && parent.isEnabled())
            bmp = mEnabledBitmap;
        else
            bmp = mDisabledBitmap;

        Paint currentPaint;
        if (isEnabled() && parent.isEnabled())
            currentPaint = current ? selectedPaint : enabledPaint;
        else
            currentPaint = disablePaint;

        int w = getWidth();
        int bmpY1 = getPaddingTop();
        // Bottom of the icon area, one text ascent above the bottom padding: height 60, padding 5
        // and ascent -8 give 60-5-8 = 47, and the baseline below at 47+8 = 55 sits on the bottom
        // padding edge.
        int bmpY2 = getHeight() - getPaddingBottom() - (int) (-mTextMetrics.ascent);     

        if (text != null) {
            // Centers the label using enabledPaint's width, which matches the other paints because
            // they share its text size; w 60 and text width 20 give x = 30-10 = 20.
            int x = (int) (w/2 - enabledPaint.measureText(text)/2f);
            canvas.drawText(text, x, bmpY2 - mTextMetrics.ascent , currentPaint);
        }

        mBitmapRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
        mIconRect.set(0f, bmpY1, w, bmpY2);
        // Scales the whole bitmap uniformly to fit the icon area and centers it; a false result
        // aborts the draw with an exception.
        if (!mIconMatrix.setRectToRect(mBitmapRect, mIconRect, Matrix.ScaleToFit.CENTER) )
            throw new IllegalStateException("ToolButton.onDraw(...): null bitmap");
        if (bmp == null)
            throw new IllegalStateException("ToolButton.onDraw(...): null bitmap");
        if (bmp.isRecycled())
            throw new IllegalStateException("ToolButton.onDraw(...): recycled bitmap");
        if (mBitmapRect.isEmpty()) 
            throw new IllegalStateException("ToolButton.onDraw(...): invalid bitmap rect (" +
                                            mBitmapRect.left + "," + mBitmapRect.top + ")-(" +
                                            mBitmapRect.right + "," + mBitmapRect.bottom + ")");
        // The icon area is empty when the view is too short: height 15, padding 5 and ascent -8
        // give a bottom of 2, which is above the top of 5.
        if (mIconRect.isEmpty()) 
            throw new IllegalStateException("ToolButton.onDraw(...): invalid icon rect (" +
                                            mIconRect.left + "," + mIconRect.top + ")-(" +
                                            mIconRect.right + "," + mIconRect.bottom + ")");
        
        canvas.drawBitmap(bmp, mIconMatrix, currentPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The background change is posted to run after this event is handled, and only
                // while the button counts as enabled.
                if (downBackground != 0)
                    if (isEnabled() && parent.isEnabled())
                        post(new Runnable() { public void run() { setBackgroundResource(downBackground); }} );
                break;
            case MotionEvent.ACTION_OUTSIDE:
            // Clearing is not gated on the enabled state, so a pressed background applied earlier
            // is still removed.
            case MotionEvent.ACTION_UP:
                if (downBackground != 0)
                    post(new Runnable() { public void run() { setBackgroundResource(0); }} );
                break;
        }
        // The superclass still handles click and press behavior and supplies the return value.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                             measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // An exact spec is used as given; otherwise the size is computed from the content and
        // clamped by an AT_MOST limit.
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // Prefers the enabled bitmap's width and falls back to the disabled one, or to 0 if
            // neither is set.
            int w = 0;
            if (mEnabledBitmap != null)
                w = mEnabledBitmap.getWidth();
            else if (mDisabledBitmap != null)
                w = mDisabledBitmap.getWidth();

            // Text width 30, bitmap 24 and padding 5+5 give 40; an AT_MOST of 36 reduces this to
            // 36.
            result = (int) Math.max(enabledPaint.measureText(text), w) +
                     getPaddingLeft() + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST)
                result = Math.min(result, specSize);
        }

        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            int h = 0;
            if (mEnabledBitmap != null)
                h = mEnabledBitmap.getHeight();
            else if (mDisabledBitmap != null)
                h = mDisabledBitmap.getHeight();

            // Stacks the full text line height (bottom minus top) on the bitmap height and
            // vertical padding: top -9, bottom 2, bitmap 24 and padding 5+5 give 11+24+10 = 45.
            result = (int) (-mTextMetrics.top + mTextMetrics.bottom) + getPaddingTop();
            result += getPaddingBottom() + h;
            if (specMode == MeasureSpec.AT_MOST)
                result = Math.min(result, specSize);
        }

        return result;
    }
}
