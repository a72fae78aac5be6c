/*
 * Converts coordinates in both directions between a real (page) rectangle and a physical window of
 * iWidth by iHeight pixels. init fixes the real origin and the scale, and must run before the
 * conversions, getRealRect, toString or the copy constructor, because realRect stays null until
 * then. A resource flag read once in the constructor picks the mode. One mode stretches with
 * separate X and Y coefficients; the other fits with one coefficient and centred white bands.
 * shift pans the mapping afterwards without changing the scale.
 */
package com.galtero.ui.layer;

import android.graphics.Rect;
import android.graphics.RectF;
import android.util.FloatMath;

import com.galtero.GalteRoApplication;
import com.galtero.helper.DisplayHelper;
import com.jalrevo.theactuary.R;

public class Scaler {
    final String LOG_TAG = this.getClass().getName();
    
    private DisplayHelper	display	 = DisplayHelper.getInstance();
	private float fX0; //Real X origin of the view window
	private float fY0; //Real Y origin of the view window
	private float fShiftX, fShiftY; //Size of the "white bands" for each dimensions
	private float fCoeff; 
	private int iWidth; //Width Physical, full view window
	private int iHeight; //Height Physical, full view window
	/**
	 * Read from the page_images_fill_screen integer resource and true only when it equals 1; every
	 * conversion branches on it.
	 */
	private boolean pageImagesFillScreen;
	/**
	 * Per-axis scales used only in fill mode, while fCoeff and the two shifts are used only in fit
	 * mode.
	 */
	private float coeffX, coeffY;

	
	private RectF realRect;
	
	public Scaler(int iWidth, int iHeight) {
		this.iWidth = iWidth;
		this.iHeight = iHeight;
		pageImagesFillScreen = GalteRoApplication.getInstance().getResources().getInteger(R.integer.page_images_fill_screen)==1;
	}
	
	public Scaler(Scaler old) {
        fX0 = old.fX0;
        fY0 = old.fY0;
        fShiftX = old.fShiftX;
        fShiftY = old.fShiftY;
        fCoeff = old.fCoeff; 
        iWidth = old.iWidth;
        iHeight = old.iHeight;
        pageImagesFillScreen = old.pageImagesFillScreen;
        coeffX = old.coeffX;
        coeffY = old.coeffY;
        realRect = new RectF(old.realRect);
    }
	
	/**
	 * Fit example: a 1000x500 window and real bounds 0..200 on both axes give fCoeff = min(5, 2.5)
	 * = 2.5, fShiftX = (1000 - 500) * 0.5 = 250 and fShiftY = 0. realRect is then (-100, 0, 300,
	 * 200), the real area the whole window shows.
	 */
	public void init(float fXmin, float fYmin, float fXmax, float fYmax) {
        fX0 = fXmin;
        fY0 = fYmin;

        // Abs lets the bounds arrive in either order, though the origin is still fXmin and fYmin
        // as passed.
        float fWidth = Math.abs(fXmax - fXmin);
        float fHeight = Math.abs(fYmax - fYmin);

        if (pageImagesFillScreen) {
            // An unset width falls back to the display width, in fill mode only.
            if (iWidth == 0) iWidth = display.getDisplayWidth();
            coeffX = iWidth / fWidth;
            // A zero scale, from a zero window size, becomes Float.MIN_VALUE so getRealX and
            // getRealY pass their guard instead of dividing by zero.
            if (coeffX == 0.0f) coeffX = Float.MIN_VALUE;
            
            coeffY = iHeight / fHeight;
            if (coeffY == 0.0f) coeffY= Float.MIN_VALUE;
        } else {
            // The smaller ratio keeps the whole real rectangle visible, and the leftover pixels on
            // the other axis are split into two equal bands.
            fCoeff = Math.min(iWidth / fWidth, iHeight / fHeight);
            if (fCoeff == 0.0f) fCoeff = Float.MIN_VALUE;
            
            fShiftX = (iWidth - fCoeff * fWidth) * 0.5f;
            fShiftY = (iHeight - fCoeff * fHeight) * 0.5f;
        }
        float winXMin, winXMax, winYMin, winYMax;
        
        if (pageImagesFillScreen) {
            winXMin = fX0;
            winYMin = fY0;

            winXMax = fX0 + iWidth / coeffX;
            winYMax = fY0 + iHeight / coeffY;
        } else {
            // Inverts getScreenX at pixel 0 and at iWidth, so the bands are included and realRect
            // can reach past the init bounds.
            winXMin = fX0 + (0.0f - fShiftX) / fCoeff;
            winYMin = fY0 + (0.0f - fShiftY) / fCoeff;

            winXMax = fX0 + (iWidth - fShiftX) / fCoeff;
            winYMax = fY0 + (iHeight - fShiftY) / fCoeff;
        }
        realRect = new RectF(winXMin, winYMin, winXMax, winYMax);
    }
	
	public void init(RectF fRect) {
		init(fRect.left, fRect.top, fRect.right, fRect.bottom);
	}
	
	public int getiWidth() {
		return iWidth;
	}

	public void setiWidth(int iWidth) {
		this.iWidth = iWidth;
	}

	public int getiHeight() {
		return iHeight;
		
	}

	public void setiHeight(int iHeight) {
		this.iHeight = iHeight;
	}
	
	public RectF getRealRect() {
		return realRect;
	}
	
	/**
	 * Returns 0 while the scale is below Float.MIN_VALUE, as before init when it is still 0. With
	 * the fit example, pixel 250 gives 0 + (250 - 250) / 2.5 = 0.
	 */
	public float getRealX(int iX) {
		if ( pageImagesFillScreen ) {
			return (coeffX >= Float.MIN_VALUE) ? fX0 + iX / coeffX : 0.0f;
		} else {
			return (fCoeff >= Float.MIN_VALUE) ? fX0 + (iX - fShiftX) / fCoeff : 0.0f;	
		}
	}
	
	public float getRealY(int iY) {
		
		if ( pageImagesFillScreen ) {
			return (coeffY >= Float.MIN_VALUE) ? fY0 + iY / coeffY : 0.0f;
		} else {
			return (fCoeff >= Float.MIN_VALUE) ?  fY0 + (iY - fShiftY) / fCoeff : 0.0f;
		}
	}
	
	public int getScreenX(float fX) {
		if ( pageImagesFillScreen ) {
			// Fill mode truncates toward zero while fit mode rounds up with ceil, so the two modes
			// can differ by one pixel for the same value.
			return (int)((fX - fX0) * coeffX);
		} else {
			return (int)FloatMath.ceil((fX - fX0) * fCoeff + fShiftX);
		}
	}
	
	public int getScreenY(float fY) {
		if ( pageImagesFillScreen ) {
			return (int)((fY - fY0) * coeffY);
		} else {
			return (int)FloatMath.ceil((fY - fY0) * fCoeff + fShiftY);
		}
	}
	
	/**
	 * Length of a real span in pixels, rounded up; a span with X2 below X1 yields a negative
	 * result.
	 */
	public int getScreenWidth(float X1, float X2) {
		return (!pageImagesFillScreen) ? (int)FloatMath.ceil((X2 - X1) * fCoeff) : (int)FloatMath.ceil((X2 - X1) * coeffX); 
	}
	
	public int getScreenHeight(float Y1, float Y2) {
		return (!pageImagesFillScreen) ? (int)FloatMath.ceil((Y2 - Y1) * fCoeff) : (int)FloatMath.ceil((Y2 - Y1) * coeffY); 
	}
	
	/**
	 * In fill mode this reports the larger of the two axis scales.
	 */
	public float getScale() {
		return (pageImagesFillScreen) ? Math.max(coeffX, coeffY) : fCoeff;
	}
	
	/**
	 * Each corner goes through getScreenX or getScreenY, so the origin and bands apply as well as
	 * the scale.
	 */
	public Rect getScreenRect( RectF srcRect) {
		return new Rect(getScreenX(srcRect.left), getScreenY(srcRect.top), getScreenX(srcRect.right), getScreenY(srcRect.bottom));
	}
	
	public Rect getScreenRect( Rect srcRect) {
		return getScreenRect( new RectF( srcRect));
	}
	
	/**
	 * Takes a Scaler rather than Object, so it is an overload reached only with a Scaler-typed
	 * argument. It compares size, origin, fCoeff and the bands, the fields that define the
	 * fit-mode mapping.
	 */
	public boolean equals( Scaler sc2) {
		return (
				((sc2.iWidth)==iWidth)&&
				((sc2.iHeight)==iHeight)&&
				(fX0==sc2.fX0)&&
				(fY0==sc2.fY0)&&
				(fCoeff==sc2.fCoeff)&&
				(fShiftX==sc2.fShiftX)&&
				(fShiftY==sc2.fShiftY)
				);				
	}
	
	public String toString() {
		return hashCode() + "\n" +
			"Physical size: (" + iWidth + "x" + iHeight + ")\n" +
			"(fX0, fY0), (fShiftX, fShiftY): (" + fX0 + "," + fY0 + "), (" + fShiftX + "," + fShiftY + ")" + "\n" +
			"fCoeff==" + fCoeff+"\n" +
			"realRect " + realRect.toString() + "\n";
	}
	
	/**
	 * Pans by an offset in real units: origin and realRect move together, so screen positions
	 * slide while the scale and bands stay fixed.
	 */
	public void shift(float dx, float dy) {
		fX0 += dx;
		fY0 += dy;
		realRect.offset(dx, dy);
	}
}
