/*
 * Draws favorite markers over a page: for each of two flags, a page-curl bitmap and a delete icon
 * at the page's top-left or top-right corner. Callers set the page rectangle and the flags.
 * Drawing happens only when the rectangle is set and at least one flag is true, with page
 * coordinates converted through the inherited scaler.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.jalrevo.theactuary.R;

public class FavoriteLayerView extends LayerView {

	/**
	 * Decoded once in init and shared by every instance of the view.
	 */
	private static Bitmap mDeleteBmp;
	private static Bitmap mCurlBmp;

    private Paint mPaint;
    private Matrix m;

    private Rect pageRect=null;
	/**
	 * Index 0 marks the left corner and index 1 the right corner.
	 */
	private boolean[] isFavorite = new boolean[2];

	private Rect mCurlDestRect;
	private Rect mCurlRect;

	public FavoriteLayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public FavoriteLayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FavoriteLayerView(Context context) {
		super(context);
		init();
	}

	private void init() {
		if (mDeleteBmp == null) {
			mDeleteBmp = BitmapFactory.decodeResource(getResources(), R.drawable.delete);
		}
		if (mCurlBmp == null) {
			mCurlBmp = BitmapFactory.decodeResource(getResources(), R.drawable.page_curl);
		}
		mPaint = new Paint();
		mPaint.setColor(Color.RED);
		m = new Matrix();
		mCurlRect = new Rect();
		mCurlDestRect = new Rect();
	}
	
	public void setPageRect(Rect pageRect) {
		this.pageRect = pageRect;
	}
	
	public void setFavorite(boolean isFavorite) {
		// Sets only the right-corner flag; the left flag keeps its value.
		this.isFavorite[1] = isFavorite;
	}

	public void setFavorite(int index, boolean isFavorite) {
		// The index must be 0 or 1, otherwise the array access throws.
		this.isFavorite[index] = isFavorite;
	}

    @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Calling onDraw after the children draws the markers on top of them.
		onDraw(canvas);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		if (pageRect!=null && (isFavorite[0] || isFavorite[1]))  {
			// Built once, on the first draw with a page rectangle, from the view's current size.
			if (scaler == null) {
				scaler = new Scaler(this.getWidth(), this.getHeight());
				scaler.init(new RectF(pageRect));
			}

			int pagewidth = pageRect.width();
			int width = mDeleteBmp.getWidth();

			mCurlRect.set(0, 0, mCurlBmp.getWidth(), mCurlBmp.getHeight());

			if (isFavorite[0]) {
				int x = scaler.getScreenX(0);
				int y = scaler.getScreenY(0);
				// The curl target is a square twice the delete icon's width, so a 32-pixel icon
				// gives a 64x64 square at the corner.
				mCurlDestRect.set(x, y, x + width * 2, y + width * 2);

				m.reset();
				m.postConcat(initMirrorMatrix());
				
				// A mirrored copy makes the curl face the left corner, and it is recycled right
				// after drawing.
				Bitmap bmp = Bitmap.createBitmap(mCurlBmp,
												 0,
												 0,
												 mCurlBmp.getWidth(),
												 mCurlBmp.getHeight(),
												 m,
												 true);
				canvas.drawBitmap(bmp, mCurlRect, mCurlDestRect, mPaint);
				bmp.recycle();

				canvas.drawBitmap(mDeleteBmp, x, y, mPaint);
			}

			if (isFavorite[1]) {

				int x = scaler.getScreenX(pagewidth - width);
				int y = scaler.getScreenY(0);
				// The square extends one icon width on each side of x, so its right half lies
				// under the delete icon drawn at x.
				mCurlDestRect.set(x - width, y, x + width, y + width * 2);

				canvas.drawBitmap(mCurlBmp, mCurlRect, mCurlDestRect, mPaint);

				canvas.drawBitmap(mDeleteBmp, x, y, mPaint);
			}
		}
		super.onDraw(canvas);
	}
	
	private Matrix initMirrorMatrix () {
		Matrix matrixMirror = new Matrix ();
		// Negates x, which flips the bitmap horizontally.
		float [] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1};
		matrixMirror.setValues (mirrorY);
		return matrixMirror;
	}
}
