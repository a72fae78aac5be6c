package com.galtero.ui.layer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.helper.DisplayHelper;
import com.jalrevo.theactuary.R;

/**
 * This class is the view designated to contain images. <br\>
 * The pictures are drawn through the {@link Scaler}, which maps their real coordinates onto the screen.
 * 
 */
public class ImageLayerView extends LayerView {
	private final String LOG_TAG = getClass().getName();

	/**
	 * Holds the resources for the images to display
	 */
	private BitmapDrawable[] drawable;
	/**
	 * Holds the picture real size
	 */
	private Rect bounds;
	/**
	 * Holds the favorite button rectangles, one per page
	 */
	private Rect[] favoriteRect;
	/**
	 * Holds the page indexes matching the favorite button rectangles
	 */
	private int[] pageIndex;
	/**
	 * Holds a Paint used to draw the image. It is anti-aliased, has bitmap filtering and dithering
	 */
	private Paint paint;

	/**
	 * Constructor used by graphic interface designer
	 * @param context
	 * @see View#View(Context)
	 */
	public ImageLayerView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Constructor used by graphic interface designer
	 * @param context
	 * @param attrs
	 * @see View#View(Context, AttributeSet)
	 */
	public ImageLayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Constructor used internally when the previous can not be called
	 * @param context
	 * @param attrs
	 * @param defStyle
	 * @see View#View(Context, AttributeSet, int)
	 */
	public ImageLayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Shared by all three constructors, so the drawing paint is set up however the view is
	 * inflated.
	 */
	private void init() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
	}

	/**
	 * Sets a single picture on this view
	 * @param bitmap to put
	 * Sets favorite button rectangle
	 */
	public void setSrc(Bitmap bitmap) {
		// A null bitmap changes nothing: the previous picture, bounds and favorite area stay in
		// place.
		if (bitmap != null) {
			drawable = new BitmapDrawable[1];
			drawable[0] = new BitmapDrawable(getContext().getResources(), bitmap);
			drawable[0].setFilterBitmap(true);
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			
			bounds = new Rect(0, 0, width, height);
			
			//Set favorite button
			int favoriteWidth = width/8;//x1-x2 coordinates for favorite button
			int favoriteHeight = height/8;//y1-y2 coordinates for favorite button
			favoriteRect = new Rect[1];
			favoriteRect[0] = new Rect(width - favoriteWidth, 0, width, favoriteHeight);
			
			invalidate();
		}
	}

	/**
	 * Displays an array of pictures aligned horizontally. When there are two pictures of different width, the one
	 * that fits the screen worse is redrawn with the width and height of the other one (see {@link #alignTwoBitmapsByWidth(Bitmap[])}).
	 * 
	 * @param bitmap
	 *            set of pictures aligned horizontally
	 * Sets favorite buttons rectangle
	 */
	public void setSrc(Bitmap[] bitmap) {
		int count = bitmap.length;
		drawable = new BitmapDrawable[count];
		int width = 0;
		int height = 0;
		Resources res = getContext().getResources();
		// get best fitting version of pictures according portrait/landscape mode
		Bitmap[] correctedBmp = alignTwoBitmapsByWidth(bitmap);
		// A null entry leaves its drawable slot null and adds no width. onDraw skips these slots.
		for (int i = 0; i < count; i++) {
			if (correctedBmp[i] != null) {
				drawable[i] = new BitmapDrawable(res, correctedBmp[i]);
				// Pages sit side by side, so the widths add up and the height is that of the
				// tallest page.
				width += correctedBmp[i].getWidth();
				height = Math.max(height, correctedBmp[i].getHeight());
			}
		}
		bounds = new Rect(0, 0, width, height);
		
		//Set favorite button
		int favoriteWidth = width/(bitmap.length*8);//x1-x2 coordinates for favorite button
		int favoriteHeight = height/8;//y1-y2 coordinates for favorite button
		favoriteRect = new Rect[2];
		favoriteRect[0] = new Rect(0, 0, favoriteWidth, favoriteHeight);//Left page
		favoriteRect[1] = new Rect(width - favoriteWidth, 0, width, favoriteHeight);//Right page

	}

	/**
	 * When exactly two pictures of different width are given, detects which one has the aspect ratio farther from
	 * the two-page screen ratio and redraws it, keeping its own aspect ratio, on a background-colored bitmap of the
	 * size of the other picture. In every other case the pictures are returned unchanged.
	 * 
	 * @param src
	 * @return an array of pictures, with the corrected one replaced
	 */
	public static Bitmap[] alignTwoBitmapsByWidth(Bitmap[] src) {
		// ndx1 is the picture to redraw and ndx2 is the partner whose size it takes. -1 means no
		// picture is redrawn.
		int ndx1 = (-1);
		int ndx2 = (-1);
		DisplayHelper dh = DisplayHelper.getInstance();
		
		Bitmap[] ret = new Bitmap[src.length];
		int[] width = new int[src.length];
		int[] height = new int[src.length];
		Rect dstRect = new Rect();
		Resources res = GalteRoApplication.getInstance().getResources();
		int bgColor = res.getColor(R.color.bg_default);

		//Set default values if something goes wrong in the middle of this method
		System.arraycopy(src, 0, ret, 0, src.length);

		if (src.length == 2 && src[0] != null && src[1] != null) {

			width[0] = src[0].getWidth();
			height[0] = src[0].getHeight();
			width[1] = src[1].getWidth();
			height[1] = src[1].getHeight();

			if (width[0] != width[1]) {
				// This is height/width of half the display, because two pages share its width. For
				// example, a 1280x800 display gives 1600/1280 = 1.25.
				float viewAr = (float) (dh.getDisplayHeight() * 2) / dh.getDisplayWidth();
				float[] ar = { (float) height[0] / width[0], (float) height[1] / width[1] };
				// A negative s means picture 1 is closer to the screen ratio, so picture 0 is the
				// one redrawn.
				float s = Math.abs(ar[1] - viewAr) - Math.abs(ar[0] - viewAr);
				if (s < 0) {
					ndx1 = 0;
					ndx2 = 1;
				} else if (s > 0) {
					ndx1 = 1;
					ndx2 = 0;
				}
				// both pictures fit equally well: keep them as they are
				if (ndx1 >= 0) {
					// set right ratio
					int correctedHeight = (int) (width[ndx2] * ar[ndx1]);
					// Create empty bitmap
					ret[ndx1] = Bitmap.createBitmap(width[ndx2], height[ndx2], Bitmap.Config.ARGB_8888);
					// Erase background color
					ret[ndx1].eraseColor(bgColor);
					// The source is scaled to the partner's width with its own ratio and drawn
					// top-aligned. The rest keeps bgColor. For example, a 500x800 source with a
					// 600x1000 partner is drawn 600x960, leaving 40 background rows.
					Canvas retCanvas = new Canvas(ret[ndx1]);// We do nothing to the partner
					// Calc the dimensions of the correcting dimensions from the destRect given
					dstRect.set(0, 0, width[ndx2], correctedHeight);
					// draw new
					retCanvas.drawBitmap(src[ndx1], null, dstRect, null);
				}
			}
		}
		return ret;
	}

	/**
	 * Children are drawn first, so the picture is painted over them.
	 */
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		onDraw(canvas);
	}

	/**
	 * These rects are reused on every frame, so drawing allocates nothing.
	 */
	private Rect onDraw_chunkRect = new Rect();// declare it here to prevent it to decelerate the onDraw function because of the new operator
	private Rect onDraw_realRect = new Rect();

	/**
	 * Draw picture - each chunk is placed right after the previous one through the scaler.
	 */
	protected void onDraw(Canvas canvas) {
		if (bounds != null && drawable != null) {
			// The scaler is created on first draw from the view size and the picture bounds, then
			// reported through callScalerChange.
			if (scaler == null) {
				scaler = new Scaler(getWidth(), getHeight());
				scaler.init(new RectF(bounds));
				callScalerChange(scaler);
			}
			int count = drawable.length;
			// shift is the real x where the next chunk starts. With widths 600 and 500, the second
			// chunk spans 600..1100. Recycled chunks do not advance shift.
			for (int i = 0, shift = 0; i < count; i++) {
				if (drawable[i] != null) {
					Bitmap chunk = drawable[i].getBitmap();
					// skip recycled bitmaps
					if (!chunk.isRecycled()) {
						// Every chunk is mapped over the full height of bounds.
						onDraw_chunkRect.set(0, 0, chunk.getWidth(), bounds.height());
						onDraw_realRect.set(shift, 0, chunk.getWidth() + shift, bounds.height());
						Rect drawRect = scaler.getScreenRect(onDraw_realRect);
						canvas.drawBitmap(chunk, onDraw_chunkRect, drawRect, paint);
						shift += chunk.getWidth();
					}
				}
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Passthrough
	}
	
	/**
	 * x and y are screen coordinates and are converted to real ones through the scaler. Only the
	 * first favorite area hit is handled, and only a PageActivity context is notified.
	 */
	public boolean hitAddFavorite(int x, int y){
		if (scaler == null) {
			scaler = new Scaler(getWidth(), getHeight());
			try {
				scaler.init(new RectF(bounds));
				callScalerChange(scaler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (favoriteRect != null){
			boolean isHiting = false;
			for (int i=0;i<favoriteRect.length; i++){
				isHiting = favoriteRect[i].contains((int) scaler.getRealX(x), (int) scaler.getRealY(y));
				if (isHiting){
					Context context = getContext();
					if (context instanceof PageActivity){
						PageActivity parent = (PageActivity) context;
						parent.favoriteActionOnPage(pageIndex[i]);
					}
					break;
				}
			}
			return isHiting;
		} else {
			return false;
		}
	}
}
