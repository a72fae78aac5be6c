/*
 * Shows one image at a time from a rollover link: index 0 is the rollover's own image and each
 * later index is one of its SKU elements. The view stacks the image, a shadow and a row of
 * indicator icons. setParentRollover supplies the link, resets the shared position and indicator
 * state when the rollover id changes, sizes the image and calls showBitmap. showBitmap loads the
 * current file from the file cache, or a placeholder, and builds the indicators once. Horizontal
 * swipes and indicator clicks change position and end in changeImageDada, which moves the
 * selection and runs the optional RolloverAction.
 */
package com.galtero.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galtero.GalteRoApplication;
import com.galtero.helper.BitmapDebugContainer;
import com.galtero.helper.BitmapHelper;
import com.galtero.origin.FileCache;
import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.action.RolloverAction;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;

public class BigImageCarousel extends LinearLayout {
	
	private final String LOG_TAG = this.getClass().getName();
	
	private Context context;
	
	private CustomImageView image;
	private ImageView shadow;
		
	private LinearLayout checkBoxLayout;
	/**
	 * Multiplies the rollover's JPEG dimensions in setParentRollover; nothing shown changes it
	 * from 1.
	 */
	private int density = 1;
	/**
	 * Index into the combined image list, from 0 to getSKUListSize() - 1; 0 is the rollover image
	 * and k is SKU element k - 1.
	 */
	private int position = 0;
	private Drawable checkBoxSelect;
	private Drawable checkBoxNoSelect;
	/**
	 * Indicators are built once per rollover; setParentRollover clears this flag only when the
	 * rollover id changes.
	 */
	private boolean checkBoxInitialized = false;
	
	private boolean canZoom = true;
	private boolean isZoomPossible = true;
	private boolean isLargeImagesUsed = false;
	/**
	 * Multiplies every computed image size, so setScale must be called before setParentRollover to
	 * affect the next layout.
	 */
	private float scaleWhenZoom = 1f;
	
	/**
	 * Starts at -1 so that the first rollover with any other id takes the reset path.
	 */
	private int lastRolloverId = -1;
	
	private final int MARGINS_COLORS_FOR_IMAGES = -7302506;
	/*
	 * Rollover shadow width & height
	 */
	private final int REALSHADOWWIDTH = 400; 
	private final int REALSHADOWHEIGHT = 15;
	
	private RelativeLayout imageLayout;
	
	private ArrayList<CheckBoxItem> checkBoxList = new ArrayList<CheckBoxItem>();
	private CheckBoxItem lastSelected;
	
	private RolloverAction action;
	
	private RolloverLink rollover;
	/**
	 * Set by a swipe so that showBitmap goes on through changeImageDada, which moves the indicator
	 * selection and runs the action.
	 */
	private boolean fling;
	
	/**
	 * X coordinate of the last ACTION_DOWN, compared against ACTION_UP to detect a swipe.
	 */
	private float actionDownCoordinate;
		
	private LruCache<String, BitmapDebugContainer> softBC;
	
	public BigImageCarousel(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	public BigImageCarousel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		init();
	}

	
	private void init()
	{
		softBC = GalteRoApplication.getInstance().getBitmapCache();
		
		this.setOrientation(LinearLayout.VERTICAL);
		
		Resources res = context.getResources();
				
		checkBoxSelect = res.getDrawable(R.drawable.check_box_select);
		checkBoxNoSelect = res.getDrawable(R.drawable.check_box_no_select);
		
		checkBoxLayout = new LinearLayout(context);
		
		image = new CustomImageView(context);
		image.setBackgroundColor(Color.RED);
		image.setPadding(1,1,1,1);
		// The 1 px padding shows this background color as a frame around the bitmap; showBitmap's
		// +2 fallback size allows for it.
		image.setBackgroundColor(MARGINS_COLORS_FOR_IMAGES);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		
		shadow = new ImageView(context);
		Drawable shadowObj = context.getResources().getDrawable(R.drawable.rollover_shadow);
		shadow.setImageDrawable(shadowObj);
		shadow.setScaleType(ImageView.ScaleType.FIT_XY);
		
		this.addView(image);
		this.addView(shadow);
		this.addView(checkBoxLayout);
	}
	
	private int getSKUListSize()
	{
		// Adds one for the rollover's own image at index 0.
		return rollover.getSkuListSize() + 1;
	}
	
	private String getSKUImageUrl(int index)
	{
		return index == 0 ? this.rollover.getImageUrl() : this.rollover.getSkuElement(index-1).getAbsImageURL();
	}
	
	private String getSKULargeImageUrl(int index)
	{
		// Only the rollover's own image has a large version; SKU indices always get null.
		return index == 0 ? this.rollover.getLargeImageUrl() : null;
	}
	
	/**
	 * One 16 KB scratch buffer is reused by every BitmapHelper load in showBitmap.
	 */
	private byte[]mTempImageBuffer = new byte[16*1024]; 
	
	private void showBitmap()
	{
		if (position < getSKUListSize())
		{
			boolean useImageWrapper = false;
			FileCache fCache = GalteRoApplication.getInstance().getFileCacheInstance();
			
			String rolloverImageUrl = this.getSKUImageUrl(position);
			String largeImageUrl = this.getSKULargeImageUrl(position);
			
			FileCache.CachedFileInfo rolloverLargeImageInfo;
			
			Bitmap bmp = null;
			
			// Showing the large image itself disables the lens. A missing cache entry or a failed
			// decode switches to the placeholder.
			if (isLargeImagesUsed && largeImageUrl != null)
			{
				isZoomPossible = false;
				
				rolloverLargeImageInfo = fCache.checkFile(largeImageUrl);
				
				if (rolloverLargeImageInfo != null)
				{
					bmp = BitmapHelper.loadFromFile(rolloverLargeImageInfo.getFileName(),mTempImageBuffer);
						
					if (bmp==null)
						useImageWrapper = true;
				}
				else
					useImageWrapper = true;
			} 
			else {
				
				FileCache.CachedFileInfo i = fCache.checkFile(rolloverImageUrl);
				
				String fileName = i.getFileName();

				bmp = BitmapHelper.loadFromFile(fileName, mTempImageBuffer);
				
				if (bmp == null)
				{
					useImageWrapper = true;
				}
				else {
					
					// Turns the lens on when the large file is cached and its header reports
					// positive dimensions; only the header is read, not the full bitmap.
					if (largeImageUrl != null && !largeImageUrl.trim().equals(""))
					{
						rolloverLargeImageInfo = fCache.checkFile(largeImageUrl);
						
						if (rolloverLargeImageInfo != null)
						{
							BitmapFactory.Options testOpts = new BitmapFactory.Options();
							
							BitmapHelper.getFileDimensions(rolloverLargeImageInfo.getFileName(), testOpts);
							
							if (testOpts.outWidth >0 && testOpts.outHeight >0)
								isZoomPossible = true;
						}
					}
				}
			}
				 
			if (useImageWrapper)
			{
				bmp = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.nop_image_available);
				isZoomPossible = false;
			}
			
			LinearLayout.LayoutParams image_params = (LinearLayout.LayoutParams)image.getLayoutParams();
			
			image.setImageBitmap(bmp);
			image.enableZoomControl(isZoomPossible);

			// The size from setParentRollover takes priority. If either JPEG dimension was 0, the
			// bitmap size plus the 2 px frame is scaled instead; a 300x200 bitmap at scale 1.5
			// gives 453x303.
			if (imageWidth == 0 || imageHeight == 0)
			{
				imageWidth = (int) ((bmp.getWidth() + 2) * scaleWhenZoom);
				imageHeight = (int) ((bmp.getHeight() + 2) * scaleWhenZoom);
			}
			
			image_params.width = imageWidth;
			image_params.height = imageHeight;
			
			image.setLayoutParams(image_params);
			
			
			// if state is not initialized yet
			if (checkBoxInitialized == false)
			{
				// One indicator per image. The first is preselected only when no selection
				// survives from earlier.
				for(int i=0; i < this.getSKUListSize(); i++ )
				{
					CheckBoxItem item = new CheckBoxItem(context);
	
					item.setSelected(false);
					item.setPosition(i);
					
					if (i==0 && lastSelected == null)
					{
						item.setSelected(true);
						lastSelected = item;
					}
					
					item.initialize();
					
					checkBoxLayout.addView(item);
					checkBoxList.add(item);
				}
				
				// The indicator row matches the image width and sits 5 px below the shadow.
				LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(
						imageWidth, 
						LinearLayout.LayoutParams.WRAP_CONTENT,
						1f);
				
				checkBoxParams.gravity = Gravity.CENTER_HORIZONTAL;
				checkBoxParams.setMargins(0, 5, 0, 0);
				checkBoxLayout.setLayoutParams(checkBoxParams);
				
				
				checkBoxInitialized = true;
			}
			
			// After a swipe this calls changeImageDada, which runs showBitmap again with fling
			// cleared, so a swiped image is loaded twice.
			if (fling)
			{
				for(int i=0; i<checkBoxList.size();i++)
				{
					if(checkBoxList.get(i).getPosition() == position)
					{
						changeImageDada(position);
						fling = false;
					}
				}
			}
		}
	}
	
	int imageWidth;
	
	int imageHeight;
	
	public ImageView getImage()
	{
		return image;
	}
	
	public void setParentRollover(RolloverLink rollover)
	{
		// The same id keeps the current position and indicators; only the link and the size are
		// refreshed.
		if (rollover.getRolloverId() != lastRolloverId)
		{
			checkBoxLayout.removeAllViewsInLayout();
			checkBoxList.clear();
			checkBoxInitialized = false;
			
			lastSelected = null;
			position = 0;
			lastRolloverId = rollover.getRolloverId();
		}
		this.rollover = rollover;
		
		// With a 320x240 JPEG, density 1 and scale 1.5, this gives 480x360.
		imageWidth = (int) (rollover.getJpgWidth() * density * scaleWhenZoom);
		imageHeight = (int) (rollover.getJpgHeight() * density * scaleWhenZoom);
				
		LinearLayout.LayoutParams shadow_params = (LinearLayout.LayoutParams)shadow.getLayoutParams();
		shadow_params.gravity = Gravity.CENTER_HORIZONTAL;
		
		shadow_params.height = 6;

		showBitmap();
	}
	
	/**
	 * Shows the image at the given index and selects its check box.
	 * @param imageIndex
	 */
	public void changeImageDada(int imageIndex)
	{
		// Needs built indicators: an out-of-range index throws from checkBoxList.get, and
		// lastSelected must be non-null, which showBitmap ensures when it builds the list.
		position = imageIndex;
		fling = false;
		showBitmap();
		CheckBoxItem trueCheckBox = checkBoxList.get(imageIndex);
		trueCheckBox.setSelected(true);
		trueCheckBox.initialize();
		
		if (lastSelected != trueCheckBox)
		{
			lastSelected.setSelected(false);
			lastSelected.initialize();
		}
		
		lastSelected = trueCheckBox;
		
		// The action receives the current rollover each time before it runs.
		if(action != null)
		{
			action.setParentLink(rollover);
			action.action();
			
		}
	}

	public void setParentAction(RolloverAction action)
	{
		this.action = action;
	}
	
	public void setScale(float scale)
	{
		this.scaleWhenZoom = scale;
	}
	
	public void useLargeImages(boolean state)
	{
		this.isLargeImagesUsed = state;
	}
	
	@Override
	public boolean onInterceptTouchEvent (MotionEvent ev)
	{
		boolean ret = super.onInterceptTouchEvent(ev);
		// Swipe threshold in raw pixels along x.
		int diff = 25;
		
		if(ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			actionDownCoordinate = ev.getX();
		}
		
		if(ev.getAction() == MotionEvent.ACTION_UP)
		{				
			// A rightward swipe goes back one image: down at 100 and up at 140 gives 40 > 25, so
			// position decreases.
			if(ev.getX() - actionDownCoordinate > diff && this.position > 0)
			{
				this.position--;	
				fling = true;
				showBitmap();
				
				ret = true;
			}
			else if(ev.getX() - actionDownCoordinate < (-diff) && this.position < (getSKUListSize()-1))
			{
				this.position++;	
				fling = true;
				showBitmap();
				
				ret = true;
			}
			else if (Math.abs(ev.getX() - actionDownCoordinate) > diff)
			{
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * The flag starts true and is only ever set to true, in CustomImageView.onDraw when the lens
	 * is drawn.
	 */
	public boolean canZoom()
	{
		return canZoom;
	}
	
	/**
	 * If true, than this view will have zoom control button on showed page.
	 */
	public void setZoomEnabled(boolean state)
	{
		// The next showBitmap may overwrite this value with its own zoom decision.
		isZoomPossible = state;
	}

	/**
	 * Indicator icon for one image index; its selected field takes effect on screen only when
	 * initialize() is called.
	 */
	private class CheckBoxItem extends ImageView{
		
		private boolean selected;
		/**
		 * Index of this indicator's image; it hides the carousel's field of the same name inside
		 * this class.
		 */
		private int position ;
		
		public CheckBoxItem(Context context) {
			super(context);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( 
				      		LinearLayout.LayoutParams.WRAP_CONTENT, 
				      		LinearLayout.LayoutParams.WRAP_CONTENT,
					17.0f);
			
			params.gravity = Gravity.CENTER;
			
			setLayoutParams(params);
			
			setOnClickListener(listener);
		}
		
		@Override
		public void setSelected(boolean selected)
		{
			// Skips super, so the View's own selected state never changes; only this field is
			// stored.
			this.selected = selected;
		}
		
		public void setPosition(int pos)
		{
			this.position = pos;
		}
		
		public int getPosition()
		{
			return this.position;
		}
		
		public void initialize()
		{
			if(selected)
			{
				this.setImageDrawable(checkBoxSelect);
			}
			else
			{
				this.setImageDrawable(checkBoxNoSelect);
			}
		}
		
		/**
		 * Field initializers run before the constructor body, so this listener already exists when
		 * setOnClickListener is called.
		 */
		private OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses this indicator's own position, not the carousel's current one.
				changeImageDada(position);
			}
		};
	}
	
	/**
	 * Custom Image View, that allows to enable/disable Zoom control which displaying an little lens bitmap on right bottom corner
	 *
	 */
	private class CustomImageView extends ImageView
	{
		private Bitmap lens;
		private Context mContext;
		private boolean isZoomControlEnabled;
		private Bitmap mainBitmap;
		
		public CustomImageView(Context context) {
			super(context);
			mContext = context;
			lens = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.rolloverzoom);
			
			isZoomControlEnabled = true;
		}
		
		@Override
		protected void onDraw(final Canvas canvas) {
			super.onDraw(canvas);
			
			if (isZoomControlEnabled)
			{
				// Places the lens in the bottom-right corner, inset by the 1 px frame.
				canvas.drawBitmap(lens, this.getWidth() - lens.getWidth() - 1, this.getHeight() - lens.getHeight()-1, new Paint());
				canZoom = true;
			}
		}
		
		public void enableZoomControl(boolean isControlEnabled)
		{
			this.isZoomControlEnabled = isControlEnabled;
			invalidate();
		}
		
		@Override
		public void setImageBitmap(Bitmap bm) {
			super.setImageBitmap(bm);
			this.mainBitmap = bm;
		}
	}
}
