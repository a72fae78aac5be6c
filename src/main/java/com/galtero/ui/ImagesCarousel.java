/*
 * Shows a horizontally scrolling gallery in which each page holds two images from a list of links,
 * with a row of check-box indicators underneath, one per page. setLinks installs the adapter,
 * which builds each page row on request, loads both images from the application's file cache and
 * scales them to a fixed height. The check-box row is built once, during the first page build.
 * Selecting a gallery page marks its check box, and tapping a check box selects its page. Tapping
 * an image finds the link whose image URL matches and runs the parent action with that link.
 */
package com.galtero.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galtero.GalteRoApplication;
import com.galtero.helper.BitmapHelper;
import com.galtero.origin.FileCache;
import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.action.RolloverAction;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;

public class ImagesCarousel extends LinearLayout {
    private final String LOG_TAG = ImagesCarousel.this.getClass().getName();

    private LinearLayout checkBoxLayout;
    private RolloverGallery imagesGallery;
    private Context context;
    
    private Drawable checkBoxSelect;
    private Drawable checkBoxNoSelect;
    
    /**
     * Multiplier for the check-box row width; nothing in this class changes it from 1.
     */
    private int density = 1;
    
    private ArrayList<RolloverLink> list;
    private RolloverAction action;
    
    /**
     * Index of the page most recently built by getView.
     */
    private int position = 0;
    private LinearLayout images;
    /**
     * Check box currently drawn as selected; null until the first selection.
     */
    private CheckBoxItem lastSelected;
    /**
     * Ensures the check-box row is built only once, during the first showBitmaps call.
     */
    private boolean checkBoxInitialized = false;
    
    private final int IMAGE_DIMENSION = 60;
    private final int IMAGE_MARGINS = 5;
    /**
     * URLs from the latest showBitmaps call; getView copies them into the image tags.
     */
    private String leftImageUrl;
    private String rightImageUrl;
    
    /**
     * Subtracted from the check-box row width; getView resets it to 0 each time.
     */
    private int scaler;
    
    private boolean fling;
    private boolean bigScreenMode;
    
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        
        // The gallery position indexes checkBoxList, which holds one entry per page. The update is
        // posted to the check-box row's queue, so it runs later on the UI thread instead of inside
        // the gallery callback.
        public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
            
            Runnable runnable = new Runnable() {     
                public void run() {
                    CheckBoxItem checkBox = checkBoxList.get(position);
                    
                    checkBox.setSelected(true);
                    checkBox.initialize();
                            
                    if(lastSelected != null) {
                        lastSelected.setSelected(false);
                        lastSelected.initialize();
                    }
                    lastSelected = checkBox;
                }
                
            };
            
            checkBoxLayout.post(runnable);
        }
        
        public void onNothingSelected(AdapterView<?> parent) {
            
        }
    
    };
    
    /**
     * Indicator for one gallery page; clicking it selects that page in the gallery.
     */
    private class CheckBoxItem extends ImageView {
        
        private int position;
        private boolean selected;
        
        private android.view.View.OnClickListener listener = new OnClickListener() {
            public void onClick(View v) {
                ImagesCarousel.this.imagesGallery.setSelection(position);
            }
        };
        
        public CheckBoxItem(Context context) {
            super(context);
            
            LayoutParams layout = new LayoutParams( 
                    LayoutParams.FILL_PARENT, 
                    LayoutParams.WRAP_CONTENT, 
                    17);
            
            layout.gravity = Gravity.CENTER;
            this.setLayoutParams(layout);
            
            this.setOnClickListener(listener);
        }
        
        /**
         * Only stores the state; initialize must then be called to swap the drawable.
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
        }
        
        public void initialize() {
            if(selected)
                this.setImageDrawable(checkBoxSelect);
            else 
                this.setImageDrawable(checkBoxNoSelect);
        }
    }
        
    /**
     * Each gallery item is a page made of two consecutive list entries.
     */
    private class TwoImagesAdapter extends BaseAdapter {
        /**
         * Scratch buffer passed to every loadFromFile call made by this adapter.
         */
        private byte[] mTempImageBuffer = new byte[16384];
        
        /**
         * Point at the views of the page being built, so that showBitmaps can fill and size them.
         */
        private ImageView leftImage;
        private ImageView rightImage;
        private int motionCounter = 0;
        
        public TwoImagesAdapter() {
        
        }
        
        @Override
        public int getCount() {
        	// Rounds up, so 5 links give 2 + 1 = 3 pages and 4 links give 2.
        	int ret =  list.size() / 2;
        	
        	if( list.size() % 2 != 0 ) {
        		ret++;
        	}
    		return ret;
        }
        
        @Override
        public Object getItem(int position) {
            // Pages are built straight from list, so no item object or id is exposed.
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return 0;
        }
        
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The page index is stored, then turned into the index of its first link; page 2 uses
            // entries 4 and 5.
            ImagesCarousel.this.position = position;
            position = position * 2;
            
            // A new row is built on every call; convertView is ignored, so pages are not recycled.
            images = new LinearLayout(context);
            images.setGravity(Gravity.CENTER);
            
            
            // The row height is the image height plus 25, so 85 px.
            Gallery.LayoutParams imagesParams = new Gallery.LayoutParams(
                    Gallery.LayoutParams.FILL_PARENT,
                    IMAGE_DIMENSION + 25
                    );
            
            images.setLayoutParams(imagesParams);
    
            leftImage = new ImageView(context);
            leftImage.setPadding(1, 1, 1, 1);
            leftImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            leftImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only the left image checks motionCounter. The first link whose image URL
                    // equals the view's tag becomes the action's parent link, so setParentAction
                    // must be called before images are tapped.
                    if(motionCounter < 6) {
                        for(int i = 0; i < list.size(); i++) {
                            if( ((String) v.getTag()).equals( list.get(i).getImageUrl() )) {
                                action.setParentLink(list.get(i));
                                action.action();
                                break;
                            }
                        }
                    }
                }
            });
            
            images.addView(leftImage);
    
            rightImage = new ImageView(context);
            rightImage.setPadding(1, 1, 1, 1);
            rightImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            rightImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    for(int i = 0; i < list.size(); i++) {
                        if( ((String) v.getTag()).equals( list.get(i).getImageUrl() )) {
                            action.setParentLink(list.get(i));
                            action.action();
                            break;
                        }
                    }
                }
            });
            
            scaler = 0;
            
            images.addView(rightImage);
            
            // With 1 px padding, the background shows as a thin frame in the margin color; the
            // right image drops this frame when it has no bitmap.
            leftImage.setBackgroundColor(imagesMarginColor);
            rightImage.setBackgroundColor(imagesMarginColor);
            // Must run before the tags are set, because it assigns the leftImageUrl and
            // rightImageUrl fields that the tags read.
            showBitmaps(position);
            leftImage.setTag(leftImageUrl);
            rightImage.setTag(rightImageUrl);
            
            return images;
        }
        
        
        private void showBitmaps(int pos) {
            // URLs are resolved to cached file names; with no cached file the name stays null, and
            // no bitmap is loaded.
            FileCache fCache = GalteRoApplication.getInstance().getFileCacheInstance();
            String lImgFileName = null, rImgFileName = null;
            FileCache.CachedFileInfo cachedImageInfo;
            
            leftImageUrl = list.get(pos).getImageUrl();
            if(leftImageUrl != null) {
            	cachedImageInfo = fCache.checkFile(leftImageUrl);
            	if (cachedImageInfo != null) {
            		lImgFileName = cachedImageInfo.getFileName();
            	}
            }
             
            Bitmap rightBitmap = null;
            
            // On the last page of an odd-length list, entry pos + 1 does not exist; the resulting
            // exception, or any failure while loading, is caught, rightImageUrl becomes empty, and
            // rightBitmap stays null.
            try {
                rightImageUrl = list.get(pos + 1).getImageUrl();
                if(rightImageUrl != null) {
                	cachedImageInfo = fCache.checkFile(rightImageUrl);
                	if (cachedImageInfo != null) {
                		rImgFileName = cachedImageInfo.getFileName();
                	}
                }
                rightBitmap = BitmapHelper.loadFromFile(rImgFileName, mTempImageBuffer);
            } catch (Exception e) {
                rightImageUrl = "";
            }
            
            if(!checkBoxInitialized) {
            
                // One check box per page, counted exactly as in getCount.
                int size = 0;
                
                
                if(list.size() % 2 == 0) {
                    size = list.size() / 2;
                } else {
                    size = (list.size() / 2) + 1;
                }
                for(int m = 0; m < size; m++) {
                    CheckBoxItem checkBox = new CheckBoxItem(context);
                    // gallery page this check box selects when clicked
                    checkBox.position = m;
                    checkBox.setSelected(false);
                    checkBox.initialize();
                    checkBoxLayout.addView(checkBox);
                    
                    checkBoxList.add(checkBox);
               }
                // Width covers two images and four margins; with density 1 and scaler 0 it is (60
                // - 0) * 2 + 20 = 140 px.
                LayoutParams checkBoxParams = new LayoutParams( (density * IMAGE_DIMENSION - scaler) * 2 + IMAGE_MARGINS * 4 ,
                        LayoutParams.WRAP_CONTENT , 17 );
                checkBoxParams.setMargins(0, 8, 0, 0);
                checkBoxLayout.setLayoutParams(checkBoxParams);
                
                checkBoxInitialized = true;
            }
            
            Bitmap lBmp = (lImgFileName != null) ? BitmapHelper.loadFromFile(lImgFileName, mTempImageBuffer) : null;
            // Height-to-width ratio, or -1 when there is no bitmap, which skips both scaling
            // branches.
            float leftHeightScale = lBmp != null ? (float)lBmp.getHeight() / lBmp.getWidth() : -1.0f;
            
            float rightHeightScale = -1.0f;
            if(rightBitmap != null) {
                rightHeightScale = (float)rightBitmap.getHeight() / rightBitmap.getWidth();
            }
            LayoutParams imageParams;
            // Scaled to 60 px high, with width 60 / ratio; a 100x200 image has ratio 2.0 and
            // becomes 30x60, and a 200x100 image has ratio 0.5 and becomes 120x60.
            if(leftHeightScale > 1) {
                lBmp = Bitmap.createScaledBitmap(lBmp, (int)((IMAGE_DIMENSION) / leftHeightScale), IMAGE_DIMENSION, true);
                
                imageParams = new LinearLayout.LayoutParams(
                        lBmp.getWidth(), IMAGE_DIMENSION);
                imageParams.setMargins(0, 0, IMAGE_MARGINS, 0);
                leftImage.setLayoutParams(imageParams);
            } else if (lBmp != null) {
                lBmp = Bitmap.createScaledBitmap(lBmp, (int)((IMAGE_DIMENSION) / leftHeightScale), IMAGE_DIMENSION, true);
                
                imageParams = new LinearLayout.LayoutParams(
                        lBmp.getWidth(), IMAGE_DIMENSION);
                imageParams.setMargins(0, 0, IMAGE_MARGINS, 0);
            }
            
            // Scaled the same way as the left image, with a left margin set on the parameters
            // object that is already attached.
            if(rightHeightScale > 1) {
                rightBitmap = Bitmap.createScaledBitmap(rightBitmap, (int)((IMAGE_DIMENSION) / rightHeightScale), IMAGE_DIMENSION, true);
                
                imageParams = new LinearLayout.LayoutParams(
                        rightBitmap.getWidth(), IMAGE_DIMENSION);
                rightImage.setLayoutParams(imageParams);
                imageParams.setMargins(IMAGE_MARGINS, 0, 0, 0);
            } else if (rightHeightScale > 0){
                
                rightBitmap = Bitmap.createScaledBitmap(rightBitmap, (int)((IMAGE_DIMENSION) / rightHeightScale), IMAGE_DIMENSION, true);
                
                imageParams = new LinearLayout.LayoutParams(
                        rightBitmap.getWidth(), IMAGE_DIMENSION);
                rightImage.setLayoutParams(imageParams);
                imageParams.setMargins(IMAGE_MARGINS, 0, 0, 0);
 
                
            }

            // A null bitmap clears that image.
            leftImage.setImageBitmap(lBmp);
            rightImage.setImageBitmap(rightBitmap);
            
            if(rightBitmap == null) {
                rightImage.setBackgroundColor(Color.TRANSPARENT);
                
            }
            
        }
    }
    
    public ImagesCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }
    
    public ImagesCarousel(Context context) {
        super(context);
        this.context = context;
        init();
    }
    
    private void init() {
        checkBoxSelect = context.getResources().getDrawable(R.drawable.check_box_select);
        checkBoxNoSelect = context.getResources().getDrawable(R.drawable.check_box_no_select);
        
        checkBoxLayout = new LinearLayout(context);
      
        imagesGallery = new RolloverGallery(context);
        imagesGallery.requestFocus();
        
        imagesGallery.setSpacing(25);
        imagesGallery.setOnItemSelectedListener(itemSelectedListener);

        LayoutParams layout = new LayoutParams( 
                LayoutParams.FILL_PARENT, 
                LayoutParams.WRAP_CONTENT, 
                17);
        
        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(layout);

    
        this.addView(imagesGallery);
        this.addView(checkBoxLayout);
    }

    /**
     * The list must be set before the gallery asks for pages, because getCount and getView read it
     * directly.
     */
    public void setLinks(ArrayList<RolloverLink> list) {
        this.list = list;
        TwoImagesAdapter adapter = new TwoImagesAdapter();
        imagesGallery.setAdapter(adapter);
        imagesGallery.invalidate();
    }
    
    public void setParentAction(RolloverAction action) {
        this.action = action;
    }
    
    /**
     * Affects only pages built after this call, since getView reads the color at build time.
     */
    public void setImagesMarginsColor(int color) {
        imagesMarginColor = color;
    }
    private int imagesMarginColor = Color.BLACK;
    /**
     * One check box per page, indexed by page number.
     */
    private ArrayList<CheckBoxItem> checkBoxList = new ArrayList<CheckBoxItem>();
}
