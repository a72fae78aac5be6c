package com.galtero.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws one or two page pictures side by side, each scaled to the page size given.
 * Its intrinsic size is (number of pages * page width) x page height.
 */
public class LandscapeBitmapDrawable extends Drawable {
	private static final String LOG_TAG = "LandscapeBitmapDrawable";

	private Bitmap[] mPages;
	private int mPageWidth;
	private int mPageHeight;
	private Paint mPaint;
	private Rect mDstRect = new Rect();

	/**
	 * @param pages page pictures, left to right
	 * @param pageWidth width of one page
	 * @param pageHeight height of a page
	 */
	public LandscapeBitmapDrawable(Bitmap[] pages, int pageWidth, int pageHeight) {
		mPages = pages;
		mPageWidth = pageWidth;
		mPageHeight = pageHeight;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setDither(true);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		int n = mPages.length;
		for (int i = 0; i < n; i++) {
			if (mPages[i] != null && !mPages[i].isRecycled()) {
				mDstRect.set(bounds.left + bounds.width() * i / n, bounds.top,
						bounds.left + bounds.width() * (i + 1) / n, bounds.bottom);
				canvas.drawBitmap(mPages[i], null, mDstRect, mPaint);
			}
		}
	}

	/**
	 * Tells which page's favorite corner holds the point: the top-left corner of the left page
	 * and the top-right corner of the right (or single) page, each 1/8 of the page wide and high.
	 * @param x in drawable coordinates
	 * @param y in drawable coordinates
	 * @return index of the page whose favorite corner was hit, or -1
	 */
	public int isPointInFavoriteArea(float x, float y) {
		int favoriteWidth = mPageWidth / 8;
		int favoriteHeight = mPageHeight / 8;
		int width = mPages.length * mPageWidth;
		if (y < 0 || y > favoriteHeight)
			return -1;
		if (x >= width - favoriteWidth && x <= width)
			return mPages.length - 1;
		if (mPages.length > 1 && x >= 0 && x <= favoriteWidth)
			return 0;
		return -1;
	}

	@Override
	public int getIntrinsicWidth() {
		return mPages.length * mPageWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return mPageHeight;
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}
}
