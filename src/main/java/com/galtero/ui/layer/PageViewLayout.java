/*
 * Stacks three full-size layers: the page image, the links and the favorites. Because they are
 * added in that order, each later layer draws above the earlier ones. All constructors route
 * through init. Touches record the last point on the PageAdapter held as this view's tag, then ask
 * the image layer whether the point hits its add-favorite area.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.galtero.ui.adapter.PageAdapter;
import com.jalrevo.theactuary.R;

public class PageViewLayout extends RelativeLayout {
    private static final String LOG_TAG = PageViewLayout.class.getSimpleName();
    private static final boolean DEBUG = false;

    
    protected ImageLayerView imageLayer;
    protected LinksLayerViewgroup linksLayer;
    protected FavoriteLayerView favoriteView;
    
    protected String mHashCode;
    
    protected Animation fadeAnimation;
    
    
    public PageViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public PageViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PageViewLayout(Context context) {
        super(context);
        init(context);
    }
    
    
    private void init(Context context) {
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);

        // Add order sets the z-order: the image is at the bottom and the favorites layer is on
        // top.
        imageLayer = new ImageLayerView(context);
        imageLayer.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        // Each layer gets a fixed string tag so it can be told apart among the children.
        imageLayer.setTag("imageLayer");
        addView(imageLayer);
        
        linksLayer = new LinksLayerViewgroup(context);
        linksLayer.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        linksLayer.setTag("linksLayer");
        addView(linksLayer);
        
        favoriteView = new FavoriteLayerView(context);
        favoriteView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        favoriteView.setTag("favoriteView");
        addView(favoriteView);
        
        // The hex identity hash gives a short per-instance string, for example "@1a2b3c".
        mHashCode = "@" + Integer.toHexString(hashCode()); 
    }


    public ImageLayerView getImageLayer() {
    	return imageLayer;
    }
    
    public LinksLayerViewgroup getLinksLayer() {
        return linksLayer;
    }

    public FavoriteLayerView getFavoriteView() {
        return favoriteView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        // The super call comes first. If it returns true, short-circuiting skips the
        // hitAddFavorite check below.
        ret = ret || super.onTouchEvent(event);
        
        // Coordinates are truncated to whole pixels, so 12.7 becomes 12.
        int x = (int)event.getX();
        int y = (int)event.getY();

        // The tag must be a PageAdapter or null, or this cast throws.
        PageAdapter parentAdapter = (PageAdapter)getTag();
        if (parentAdapter != null) {
            parentAdapter.setLastClickPoint(x, y);
        }
        
        ret = ret || imageLayer.hitAddFavorite(x, y);

        return ret;
    }
}
