/*
 * Lazily created single instance holding two Paints and two Bitmaps for shared drawing; init
 * stores them and reset clears them. isCompleted reports whether the last init received four
 * non-null values, so callers can check it before trusting the getters.
 */
package com.galtero.ui;

import android.graphics.Bitmap;
import android.graphics.Paint;

public class IssuePaintParams {
    
    private static IssuePaintParams instance;
    
    private Paint textPaint;
    private Paint bgPaint;
    private Bitmap arrow;
    private Bitmap curr;
    
    private boolean completed;
    
    private IssuePaintParams() {
        completed = false;
    }
    
    public static IssuePaintParams getInstance() {
        if (instance == null) {
            instance = new IssuePaintParams();
        }
        
        return instance;
    }
    
    public void init(Paint textPaint, Paint bgPaint, Bitmap arrow, Bitmap curr) {
        this.textPaint = textPaint;
        this.bgPaint = bgPaint;
        this.arrow = arrow;
        this.curr = curr;
        
        // Assume complete, then clear the flag if any argument is null; for example, a null arrow
        // leaves completed false while the other three values are still stored.
        completed = true;
        
        if(textPaint == null)
            completed = false;
        
        if(bgPaint == null)
            completed = false;
        
        if(arrow == null)
            completed = false;
        
        if(curr == null)
            completed = false;
    }
    
    /**
     * Returns to the uninitialized state, so init must run again before isCompleted is true.
     */
    public void reset() {
        textPaint = null;
        bgPaint = null;
        arrow = null;
        curr = null;
        completed = false;
    }
    
    public boolean isCompleted() {
        return completed;
    }
    
    public Paint getTextPaint() {
        return textPaint;
    }
    
    public Paint getBgPaint() {
        return bgPaint;
    }
    
    public Bitmap getArrow() {
        return arrow;
    }
    
    public Bitmap getCurr() {
        return curr;
    }
}
