/*
 * Cycles a carousel link's slides on a timer and draws the slideshow's overlay and controls. Each
 * slide image is taken from the shared bitmap cache or decoded from the file cache, then
 * cross-faded in. The first RenderSlideEvent is scheduled from init, and each event re-posts
 * itself before rendering and then advances position. Every timer message uses this view as its
 * token, so removeCallbacksAndMessages(this) cancels the chain. onDraw records the hit rectangles
 * for the full-screen, arrow, close and caption areas, and onTouchEvent tests them in that order.
 */
package com.galtero.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.LruCache;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.galtero.GalteRoApplication;
import com.galtero.helper.BitmapDebugContainer;
import com.galtero.helper.BitmapHelper;
import com.galtero.origin.FileCache;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.CarouselLink.Slide;
import com.galtero.structure.links.RegularLink;
import com.galtero.ui.action.Action;
import com.galtero.ui.action.SlideShowDialog;
import com.jalrevo.theactuary.R;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class SlideshowView extends ImageView {

	private static final boolean DEBUG = false;

	private static final String LOG_TAG = "SlideshowView";
	
	private Context mContext;

	/**
	 * Volatile because both the timer path and the touch path read it.
	 */
	private volatile CarouselLink link;

	private Dialog parent;

	private FileCache mFC;

	private LruCache<String, BitmapDebugContainer> mBC;

	private Bitmap mainBitmap;

	private Animation fadeAnimation;

	private Animation showAnimation;

	/**
	 * Index of the slide to render next. The timer increments it after each render, so during
	 * autoplay it runs one ahead of positionControl.
	 */
	private int position = 0;

	/**
	 * Height in pixels of the black counter strip drawn below the slide area.
	 */
	private final int SLIDE_NUMBER_FIELD_HEIGHT = 12;

	private final int CONTROLS_OFFSET = 5;

	private final int CLOSE_BUTTON_OFFSET = 7;

	private Bitmap empty;

	/**
	 * Fraction of the slide area's height used by the caption strip at its bottom.
	 */
	private final float SLIDE_URLAREA_RELATIVE_SIZE = 0.18f;

	/**
	 * Before layout getWidth and getHeight return 0, so these start as 0, 0, 0 and -12. recalcXYs
	 * overwrites them on every draw.
	 */
	private int x1 = 0;
	private int y1 = 0;
	private int x2 = getWidth();
	private int y2 = getHeight() - SLIDE_NUMBER_FIELD_HEIGHT;

	private Rect fullScreenRect;

	private Rect rightRect;

	private Rect leftRect;
	
	private Rect closeRect;
	
	private Rect slideUrlRect;

	private boolean isDialog = false;

	private Handler mUIHandler;

	/**
	 * Index of the slide last rendered. Comparing it with position tells the drawing and touch
	 * code which slide is actually on screen.
	 */
	private volatile int positionControl = 0;

	private int dialogWidth = 0;
	private int dialogHeight = 0;

	/**
	 * Shared decode scratch buffer, passed to BitmapFactory as inTempStorage and to BitmapHelper.
	 * It is only used from the main thread.
	 */
	private byte[] mTempImageBuf = new byte[16384];

	/**
	 * Slide interval in ms, used when the link's delay is 0.
	 */
	private final long INITIAL_START_LATCH = 3000;
	
	private Matrix mMainBitmapMatrix = new Matrix();

	private RectF mViewRect = new RectF();

	private RectF mMainBitmapRect = new RectF();

    private Paint mMainBitmapPaint = null;

	private Paint mNumberRectPaint = null;

	private Paint mNumberTextPaint = null;

	/**
	 * Set when onTouchEvent has already opened the full-screen dialog, so emulateHit does not open
	 * a second one. restartTimer clears it.
	 */
	private boolean mHandledByOnTouchEvent = false;

	/**
	 * With no dialog size, the placeholder bitmap takes the link's own rectangle size.
	 */
	public SlideshowView(Context context, CarouselLink link, 
			boolean dialog, Object caller) {
		super(context);
		mContext = context;
		this.link = link;
		this.isDialog = dialog;
		init();
	}

	/**
	 * A nonzero width and height replace the link bounds for the placeholder. A tap on the close
	 * button cancels parent.
	 */
	public SlideshowView(Context context, CarouselLink link, 
			boolean dialog, int width, int height, Dialog parent) {
		super(context);
		dialogWidth = width;
		dialogHeight = height;
		mContext = context;
		this.link = link;
		this.isDialog = dialog;
		this.parent = parent;
		init();
	}

	/**
	 * When the fade-out ends, the newly decoded bitmap is swapped in and faded in, so the image
	 * changes while it is invisible.
	 */
	private Animation.AnimationListener fadeAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			setImageBitmap(mainBitmap);			
			startAnimation(showAnimation);			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {		
		}

		@Override
		public void onAnimationStart(Animation animation) {		
		}
	};


	/**
	 * dialogWidth and dialogHeight must be set before this runs, because the placeholder size is
	 * derived from them. For example, a link with x1 10 and x2 310 and no dialog width gives a
	 * 300-pixel-wide placeholder. The wait text is centered horizontally with its baseline at
	 * mid-height.
	 */
	private void init() {
		setBackgroundColor(Color.TRANSPARENT);
		mFC = GalteRoApplication.getInstance().getFileCacheInstance();
		mBC = GalteRoApplication.getInstance().getBitmapCache();
		mUIHandler = new Handler(Looper.getMainLooper());
		fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fadeslide);
		showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.showslide);
		fadeAnimation.setAnimationListener(fadeAnimationListener);
		float width = dialogWidth == 0 ? (link.getX2() - link.getX1()) : dialogWidth;
		float height = dialogHeight == 0 ? (link.getY2() - link.getY1()) : dialogHeight;
		// The size must be positive, because Bitmap.createBitmap rejects a zero width or height.
		empty = Bitmap.createBitmap((int)width, (int)height, Config.ARGB_4444);
		Canvas canvas = new Canvas(empty);
		String text = mContext.getString(R.string.msg_wait);
		Paint textPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		Paint backGroundPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		backGroundPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(24);
		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);		
		textPaint.setColor(Color.WHITE);
		canvas.drawRect(new Rect(0, 0, (int)width, (int)height), backGroundPaint);
		canvas.drawText(text, (width - bounds.width()) / 2, height / 2, textPaint);	
		// The first slide is scheduled about 2 seconds after construction.
		initTimer(true);
	}

	/**
	 * Loads the slide at position and starts the fade, or falls back to the placeholder. It sets
	 * positionControl and returns false only when it wrapped past the last slide.
	 */
	private boolean renderSlide() {
		boolean stop = true;
		boolean set_empty = false;
		Bitmap bmp = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inDither = true;
		opt.inTempStorage = mTempImageBuf;
		ArrayList<Slide> slideList = link.getSlideList();
		try {
			if (slideList != null) {
				// Past the last slide: either stay on it or wrap around to the first one
				if (position > slideList.size() - 1) {
					// With the "stop" option, position is clamped to the last slide and the timer
					// is cancelled. For example, with 5 slides, position 5 becomes 4, and the
					// method returns before anything is redrawn.
					if (link.getLastPageOption().equals("stop")) {
						position = slideList.size() - 1;
						mUIHandler.removeCallbacksAndMessages(this);
						return true;
					} else {						
						position = 0;					
						stop = false;
					}
				}
				String slideImage = slideList.get(position).getSlideImage();
				if (slideImage != null && !slideImage.equals("")) {					
					// Cache key is the image string. On a miss the file is decoded from the file
					// cache and the result is stored for the next pass.
					BitmapDebugContainer bmpCont = mBC.get(slideImage);
					if (bmpCont != null) {
						bmp = bmpCont.getBitmap();
					} else {
						bmp = null;
					}
					if (bmp == null) {
						FileCache.CachedFileInfo fi = mFC.checkFile(slideImage);
						if (fi != null) {
							RandomAccessFile raf = new RandomAccessFile(fi.getFileName(), "rw");
							bmp = BitmapFactory.decodeFileDescriptor(raf.getFD(), null, opt);
							raf.close();
							if (bmp != null) {
								mBC.put(slideImage, new BitmapDebugContainer(bmp));						
							}
						}
					}					
				} else {
					set_empty = true;
				}
			}		
		} catch (ArrayIndexOutOfBoundsException aie) {			
			mUIHandler.removeCallbacksAndMessages(this);
			bmp = null;
		} catch (IOException e) {			
			mUIHandler.removeCallbacksAndMessages(this);
		}	
		// A decoded bitmap is only shown by the fade listener. Otherwise mainBitmap becomes null,
		// so onDraw paints the placeholder.
		if (bmp != null) {
			mainBitmap = bmp;
			startAnimation(fadeAnimation);
		} else {
			bmp = empty;
			mainBitmap = null;
			set_empty = true;
		}					
		positionControl = position;
		// The first real slide turns this flag on. It gates the caption and buttons in onDraw and
		// is never turned off.
		if (!bmp.equals(empty) && !scaledEmptyBitmapCreated) {
			scaledEmptyBitmapCreated = true;
		}	
		// Resetting the image makes the view redraw, so onDraw paints the placeholder when no
		// slide bitmap is available.
		if(set_empty){
			setImageBitmap(mainBitmap);
		}
		return stop;
	}


	/**
	 * Autoplay tick. It re-posts itself before rendering so the chain keeps a fixed period. After
	 * showing index 0, position becomes 1 while positionControl stays 0.
	 */
	private final class RenderSlideEvent implements Runnable {

		private long mDuration;

		public RenderSlideEvent(long duration) {
			mDuration = duration;
		}

		@Override
		public void run() {		
			// A null handler after detach ends the chain, because nothing further is posted.
			if (mUIHandler != null) {
				mUIHandler.postAtTime(
						new RenderSlideEvent(mDuration), 
						SlideshowView.this, 
						SystemClock.uptimeMillis() + mDuration);
				renderSlide();
				position++;
			}
		}
	}

	/**
	 * The first tick comes 2001 ms out when delayEnabled is true, otherwise 50 ms. Later ticks use
	 * the link delay, or 3000 ms when that delay is 0.
	 */
	private void initTimer(boolean delayEnabled) {
		long duration = link.getDelay() == 0 ? INITIAL_START_LATCH :
			link.getDelay();
		mUIHandler.postAtTime(
				new RenderSlideEvent(duration),
				SlideshowView.this,
				delayEnabled ? 
					SystemClock.uptimeMillis() + 2001 :
					SystemClock.uptimeMillis() + 50);
	}

	private boolean scaledEmptyBitmapCreated = false;

	/**
	 * Order matters. drawSlideUrl sets slideUrlRect, which drawSlideControls uses in the same pass
	 * to center the arrows vertically.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (link != null) {
			ArrayList<Slide> slides = link.getSlideList();	
			recalcXYs();

			drawMainBitmap(canvas);

			drawSlideNumber(canvas, slides);

			if (scaledEmptyBitmapCreated) {
				drawSlideUrl(canvas, slides);
			}

			if (!isDialog && scaledEmptyBitmapCreated) {
				drawSlideFullScreen(canvas, slides);
			}

			if (isDialog && scaledEmptyBitmapCreated) {
				drawSlideControls(canvas, slides);
			}
			if (isDialog && scaledEmptyBitmapCreated) {
				drawCloseButton(canvas);
			}
		}
	}

	/**
	 * ScaleToFit.CENTER keeps the aspect ratio. For example, an 800x600 bitmap in a 400x400 view
	 * is scaled by 0.5 to 400x300 and placed 50 pixels down.
	 */
	private void drawMainBitmap(Canvas canvas) {
		mMainBitmapMatrix.reset();
		mViewRect.set(0, 0, getWidth(), getHeight());
		if (mainBitmap != null) {
			if (mMainBitmapPaint == null) {
				mMainBitmapPaint = new Paint();
				mMainBitmapPaint.setAntiAlias(true);
				mMainBitmapPaint.setDither(true);
				mMainBitmapPaint.setFilterBitmap(true);
			}
			mMainBitmapRect.set(0, 0, mainBitmap.getWidth(), 
					mainBitmap.getHeight());
			mMainBitmapMatrix.setRectToRect(mMainBitmapRect, mViewRect, 
					ScaleToFit.CENTER);
			canvas.drawBitmap(mainBitmap, mMainBitmapMatrix, mMainBitmapPaint);
		} else {
			mMainBitmapRect.set(0, 0, empty.getWidth(), 
					empty.getHeight());
			mMainBitmapMatrix.setRectToRect(mMainBitmapRect, mViewRect, 
					ScaleToFit.CENTER);
			canvas.drawBitmap(empty, mMainBitmapMatrix, null);
		}
	}

	/**
	 * Decodes the icon on every draw. The hit rectangle runs from the top edge to the icon's
	 * bottom plus the offset, and from the icon's left to the right edge.
	 */
	private void drawCloseButton(Canvas canvas) {
		Bitmap close = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.delete);
		int _x = x2 - close.getWidth() - CLOSE_BUTTON_OFFSET;
		int _y = y1 + close.getHeight() + CLOSE_BUTTON_OFFSET;
		canvas.drawBitmap(close, _x, y1 + CLOSE_BUTTON_OFFSET, new Paint());
		closeRect = new Rect(_x, y1, x2, _y);
	}
	
	/**
	 * During autoplay position is already one past the shown slide, so it is printed as is. After
	 * manual navigation the two indexes are equal, so 1 is added. For example, when index 2 is on
	 * screen, both cases print "3 of N". The text baseline is getHeight() - 1.
	 */
	private void drawSlideNumber(Canvas canvas, ArrayList<Slide> slides) {
		if (slides != null) {
			int size = slides.size();
			String number = (position == positionControl ? position + 1 : position) 
			+ " of " + size;		
			Rect bounds = new Rect();
			Rect rectBounds = new Rect(x1, y2, x2, y2 + SLIDE_NUMBER_FIELD_HEIGHT);
			Paint numberRectPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
			numberRectPaint.setColor(Color.BLACK);
			Paint numberTextPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
			numberTextPaint.setColor(Color.WHITE);
			numberTextPaint.setAntiAlias(true);
			numberTextPaint.getTextBounds(number, 0, number.length(), bounds);
			numberTextPaint.setTextSize(10);
			int textShiftX = getWidth() / 2 - bounds.width() / 2;
			int textShiftY = y2 - y1 + SLIDE_NUMBER_FIELD_HEIGHT;
			bounds.offset(textShiftX, textShiftY);
			RectF rounds = new RectF(rectBounds);
			canvas.drawRect(rounds, numberRectPaint);
			canvas.drawText(number, textShiftX, textShiftY - 1, numberTextPaint);
		}
	}
	
	/**
	 * The slide area is the full width and everything above the counter strip.
	 */
	private void recalcXYs() {
		x1 = 0;
		y1 = 0;
		x2 = getWidth();
		y2 = getHeight() - SLIDE_NUMBER_FIELD_HEIGHT;
	}
	
	/**
	 * The caption strip covers the bottom 18% of the slide area. For example, a 412-pixel-high
	 * view has a 400-pixel slide area and a strip from 328 to 400. The text paint is created once,
	 * so it keeps the text size of its first use.
	 */
	private void drawSlideUrl(Canvas canvas, ArrayList<Slide> slides) {
		if ((slides != null) && (position <= slides.size())) {
			int pos = position == positionControl ? position : positionControl;			
			Rect bounds = new Rect();
			String name = null;
			if (link.getSlide(pos) != null) {
				name = link.getSlide(pos).getSlideText();
			}		
			int height = y2 - y1;
			Rect rectBounds = new Rect(x1, (int)(height - height * 
					SLIDE_URLAREA_RELATIVE_SIZE), x2, height);
			slideUrlRect = rectBounds;
			if (isDialog) {
				if (mNumberRectPaint == null) {
					mNumberRectPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
					mNumberRectPaint.setColor(0x80000000);
				}
				RectF rounds = new RectF(rectBounds);
				canvas.drawRect(rounds, mNumberRectPaint);
			}
			if (name != null) {
				int textSize = isDialog ? 18 : 10;
				if (mNumberTextPaint == null) {
					mNumberTextPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
					mNumberTextPaint.setColor(Color.WHITE);
					mNumberTextPaint.setAntiAlias(true);
					mNumberTextPaint.setTextSize(textSize);
				}
				mNumberTextPaint.getTextBounds(name, 0, name.length(), bounds);
				int textShiftX = getWidth() / 2 - bounds.width() / 2;
				int textShiftY = height - rectBounds.height() / 2;
				bounds.offset(textShiftX, textShiftY);
				canvas.drawText(name, textShiftX, textShiftY, mNumberTextPaint);			
			}		
		}
	}
	
	/**
	 * Shown only inline. The icon is reloaded from the file cache on every draw. If it is not
	 * cached, nothing is drawn and fullScreenRect keeps its previous value. Exceptions are
	 * swallowed so the rest of onDraw still runs.
	 */
	private void drawSlideFullScreen(Canvas canvas, ArrayList<Slide> slides) {
		try {
			Paint fullScreenPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
			String fullScreenIconURL = link.getFullScreeenIcon();
			FileCache.CachedFileInfo fi = mFC.checkFile(fullScreenIconURL);
			if (fi != null) {
				Bitmap fullScreenButton = BitmapHelper.loadFromFile(fi.getFileName(), mTempImageBuf);
				fullScreenRect = new Rect(x1, y1, x1 + fullScreenButton.getWidth(),
						y1 + fullScreenButton.getHeight());
				canvas.drawBitmap(fullScreenButton, x1, 0, fullScreenPaint);	
			} else {
				return;
			}
		} catch (Exception e) {			
		}
	}
	
	/**
	 * Arrows are drawn only when both icons are cached. Both hit rectangles take the right icon's
	 * size, are inset by CONTROLS_OFFSET from the sides, and are centered vertically in the
	 * caption strip.
	 */
	private void drawSlideControls(Canvas canvas, ArrayList<Slide> slides) {
		try {
			Paint controlsPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
			String leftButtonUrl = link.getLeftIcon();
			String rightButtonUrl = link.getRightIcon();
			Bitmap rightButton = null;
			Bitmap leftButton = null;
			FileCache.CachedFileInfo fi = null;
			fi = mFC.checkFile(rightButtonUrl);
			if (fi != null) {
				rightButton = BitmapHelper.loadFromFile(fi.getFileName(), mTempImageBuf);
			} 
			fi = null;	
			fi = mFC.checkFile(leftButtonUrl);
			if (fi != null) {
				leftButton = BitmapHelper.loadFromFile(fi.getFileName(), mTempImageBuf);		
			} 			
			if ((leftButton != null) && (rightButton != null)) {
				int bitmapWidth = rightButton.getWidth();
				int bitmapHeight = rightButton.getHeight();
				final int top = slideUrlRect.top;
				int buttonTop = top + (slideUrlRect.height() - bitmapHeight) / 2;
				int rightLeft = x2 - bitmapWidth - CONTROLS_OFFSET;
				int leftLeft = x1 + CONTROLS_OFFSET;				
				canvas.drawBitmap(rightButton, rightLeft, buttonTop, controlsPaint);
				canvas.drawBitmap(leftButton, leftLeft, buttonTop, controlsPaint);			
				rightRect = new Rect(rightLeft, buttonTop, rightLeft + bitmapWidth, buttonTop + bitmapHeight);
				leftRect = new Rect(leftLeft, buttonTop, leftLeft + bitmapWidth, buttonTop + bitmapHeight);						
			} else {
				return;
			}
		} catch (Exception e) {			
		}
	}
	
	/**
	 * Cancels every pending tick and any running fade.
	 */
	public void stopTimer() {
		clearAnimation();
		mUIHandler.removeCallbacksAndMessages(this);
	}

	/**
	 * Runs on the view's message queue. At the end of a "stop" slideshow the timer is not
	 * restarted, but the current slide is rendered again.
	 */
	public void restartTimer() {
		post(new Runnable() {		
			@Override
			public void run() {		
				mHandledByOnTouchEvent = false;
				if ((link != null) && 
						(link.getSlideList() != null) && 
						(link.getSlideList().size() != 0)) {
					if (!link.getLastPageOption().equals("stop") || 
							position <= link.getSlideList().size() - 1) {					
						initTimer(false);
					}
					setVisibility(VISIBLE);
					renderSlide();
				}						
			}
		});	
	}
	
	/**
	 * Adds 0.5 and then rounds. For example, 10.2 becomes round(10.7), which is 11. It does
	 * nothing if onTouchEvent already handled the tap.
	 */
	public void emulateHit(float _x, float _y_) {
		if (!mHandledByOnTouchEvent) {
			if (fullScreenRect != null) {
				if (fullScreenRect.contains(Math.round(_x + .5f), 
						Math.round(_y_ + .5f))) {
					clearAnimation();
					mUIHandler.removeCallbacksAndMessages(this);
					setVisibility(GONE);					
					destroyDrawingCache();
					clearAnimation();
					clearFocus();
					new SlideShowDialog(mContext, link, this).show();
				}
			}
		}
	}
	
	/**
	 * Hit areas are tested in priority order: full screen, right, left, close, then the slide
	 * itself. Arrow taps first snap position back to the displayed index, undoing the timer's
	 * advance. For example, with 5 slides and index 4 shown, a right tap makes position 5, which
	 * is then clamped back to 4.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if ((fullScreenRect != null) && 
				(fullScreenRect.contains((int)event.getX(), (int)event.getY())) ) {	
			clearAnimation();
			mUIHandler.removeCallbacksAndMessages(this);
			setVisibility(GONE);		
			destroyDrawingCache();
			clearAnimation();
			clearFocus();
			mHandledByOnTouchEvent = true;
			new SlideShowDialog(mContext, link, this).show();
		} else if ((rightRect != null) && 
				(rightRect.contains((int)event.getX(), (int)event.getY())) ) {	
			mUIHandler.removeCallbacksAndMessages(this);
			position = position == positionControl ? position : positionControl;
			if (++position >= link.getSlideList().size()) {
				position--;
			}
			renderSlide();
		} else if ((leftRect != null) && 
				(leftRect.contains((int)event.getX(), (int)event.getY())) ) {	
			mUIHandler.removeCallbacksAndMessages(this);
			position = position == positionControl ? position : positionControl;
			position--;
			position = position < 0 ? 0 : position;
			renderSlide();
		} else if ((closeRect != null) && 
				(closeRect.contains((int)event.getX(), (int)event.getY())) ) {	
			if(parent != null) {
				parent.cancel();
			}
		} else {					
			int pos = position == positionControl ? position : positionControl;
			List<Slide> slideList = link.getSlideList();
			if (!((slideList == null) || (slideList.size() == 0) || (pos >= slideList.size()))) {
				String url = link.getSlide(pos).getSlideUrl();	
				if (url != null) {
					if (!isDialog) {
						RegularLink _link = new RegularLink(link.getIssueId(), link.getPageId());
						_link.setUrl(url);
						Action a = _link.getDefaultAction(mContext);
						a.action();
						StatsCollector.getInstance().reportSlideUrlClick(link.getPageId(), 
								link.getId(),
								link.getSlide(position == positionControl ? position : positionControl).getSlideId(),
								url);
					} else {
						// In the dialog, a tap outside the buttons stops the timer and cancels the
						// dialog. The slide URL opens only when the tap falls in the caption
						// strip.
						mUIHandler.removeCallbacksAndMessages(this);
						if(parent != null) {
							parent.cancel();
						}
						if (slideUrlRect != null && slideUrlRect.contains((int)event.getX(), (int)event.getY())) {
							RegularLink _link = new RegularLink(link.getIssueId(), link.getPageId());
							_link.setUrl(url);
							Action a = _link.getDefaultAction(mContext);
							a.action();
							StatsCollector.getInstance().reportSlideUrlClick(link.getPageId(), 
									link.getId(),
									link.getSlide(position == positionControl ? position : positionControl).getSlideId(),
									url);
						}
					}
				} else {
					if (isDialog) {
						mUIHandler.removeCallbacksAndMessages(this);	
					}
				}
			}
		}		
		// super still receives every event, including ones handled above.
		return super.onTouchEvent(event);
	}

	/**
	 * Clearing the handler stops the RenderSlideEvent chain, because each run checks it for null.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mUIHandler.removeCallbacksAndMessages(this);
		mUIHandler = null;
		destroyDrawingCache();
		clearAnimation();
		clearFocus();
	}
	
}
