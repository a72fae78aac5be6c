package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.galtero.structure.links.Link;

import java.util.ArrayList;
import java.util.List;

/**
 * Places each child at a rectangle derived from arrRectsInitial, scaled by scale and shifted by
 * the last motion offset.
 */
public abstract class LayerViewZoom extends ViewGroup{	
	private final String LOG_TAG = getClass().getName();	
	
	protected List<ILayerScalerListener> listeners;
	
	/**Dimensions of rectangles of current ViewGroup*/
	protected ArrayList<RectF> arrRectsTemporary;
	
	/**Initial rectangles with no offset and scaling */
	protected ArrayList<RectangleHelper> arrRectsInitial;
	
	/**Current scale regime*/
	protected float scale = 1; 
	
	/**Persistent scale value (used to make sure resizing new rectangles not more than needed)*/
	protected float persistentScale = 5;
	
	protected float persistentHeigth;
	
	/**Whether a rectangle has already become wider than {@link #narrowScreenDimension}*/
	protected boolean isWider = false;
	
	/**Coefficient of a width/height of a rectangle*/
	protected float rectangleCoeff = 0;
	
	/**Check for second page*/
	protected int doublePage, largePageWidth;
	
	/**Check for portrait orientation*/
	protected boolean isPortrait; 
	
	/**Width limit for zooming when a rectangle will be stick to the screen*/
	protected int narrowScreenDimension;
	
	/**Variable which is responsible to control scaling of a rectangle if it's wider than screen*/
	protected boolean isAbortScalingNeeded = true;
	
	/**Scaler for changing view ratio when different pages displayed in one screen*/ 
	protected Scaler scaler = null;

	private void init(){
		arrRectsTemporary = new ArrayList<RectF>();
		arrRectsInitial = new ArrayList<RectangleHelper>();
	}
		
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Child i is laid out at arrRectsTemporary entry i, so there must be at least as many
		// rectangles as children.
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			float abortScaleX = 0;
			float abortScaleY = 0;
			View child = getChildAt(i);
			int x1 = (int) arrRectsTemporary.get(i).left;
			int x2 = (int) arrRectsTemporary.get(i).right;
			int y1 = (int) arrRectsTemporary.get(i).top;
			int y2 = (int) arrRectsTemporary.get(i).bottom;
			
			// isWider is only ever set true here. The scale and width/height ratio of the first
			// rectangle wider than narrowScreenDimension are kept from then on. At that scale or
			// above, the child shrinks evenly on both sides. For example, width 1000 and limit 800
			// give abortScaleX = 102, a child 796 wide, and a height reduced by 102/ratio per
			// side.
			if (isAbortScalingNeeded) {
				if ((- (x1 - x2)) > narrowScreenDimension && !isWider) {
					isWider = true;
					persistentScale = scale;
					rectangleCoeff = (-(float)(x1 - x2))/(-(float)(y1 - y2));
				}
				if (isWider && scale >= persistentScale){
					abortScaleX =((-(x1 - x2))-narrowScreenDimension)/2+2; 
					abortScaleY = abortScaleX/rectangleCoeff;
				}
				else{
					// With scaling abort disabled, offsets stay 0 and the child fills its
					// rectangle.
					abortScaleX = abortScaleY = 0;
				}
			}
			child.layout((int)(x1 + abortScaleX), (int)(y1 + abortScaleY), (int)(x2 - abortScaleX), (int)(y2 - abortScaleY));
		}
	}

	/**
	 * Constructor used by graphic interface designer
	 * @param context
	 * @see ViewGroup#ViewGroup(Context)
	 */
	public LayerViewZoom(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Constructor used by graphic interface designer
	 * @param context
	 * @param attrs
	 * @see ViewGroup#ViewGroup(Context, AttributeSet)
	 */
	public LayerViewZoom(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Constructor used internally when the previous can not be called
	 * @param context
	 * @param attrs
	 * @param defStyle
	 * @see ViewGroup#ViewGroup(Context, AttributeSet, int)
	 */
	public LayerViewZoom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Is a helper class, which contains same coords of a rectangle as a RectF has,
	 * but it's used only for convenience in case of a rectangles transformations and holding 
	 * them in arrayList.
	 *
	 */
	protected class RectangleHelper{
		
		private float left, top, right, bottom;
		
		public RectangleHelper(float l, float t, float r, float b){
			left = l;
			top = t;
			right = r;
			bottom = b;
		}
		
		public float getLeft(){
			return left;
		}
		
		public float getTop(){
			return top;
		}
		
		public float getRight(){
			return right;
		}
		
		public float getBottom(){
			return bottom;
		}
	}

	/**This method creates a newRectangle in arrRectsTemporary array with coordinates
	 * translated by motion offset and scaled with current scale 
	 * @param p
	 */
	public void setNewCoords(PointF p){
		// Each rectangle becomes initial * scale + offset, truncated to int. For example, left 100
		// at scale 2 with p.x 30 gives 230. The RectF objects are updated in place.
		for (int i = 0; i < arrRectsTemporary.size(); i++){
			RectF r_temporary = arrRectsTemporary.get(i);		
			RectangleHelper r_initial = arrRectsInitial.get(i);
			int x1_p = (int)r_initial.getLeft();
			int x2_p = (int)r_initial.getRight();
			int y1_p = (int)r_initial.getTop();
			int y2_p = (int)r_initial.getBottom();
			r_temporary.left = (int)((float)x1_p * scale + p.x);
			r_temporary.right = (int)((float)x2_p * scale + p.x);
			r_temporary.top = (int)((float)y1_p * scale + p.y);
			r_temporary.bottom = (int)(((float)y2_p * scale) +p.y);
			arrRectsTemporary.set(i, r_temporary);
			requestLayout();
		}
	}
	
	/**
	 * Set value to {@link #scale}
	 * @param newScale
	 */
	public void setScale(float newScale){
		this.scale = newScale;
	}
	
	public void setDoubleView(int doublePage, boolean isPortrait, int largePageWidth){
		this.doublePage = doublePage;
		this.isPortrait = isPortrait;
		this.largePageWidth = largePageWidth;
	}
	
	public void setNarrowScreenDimension(int dimension){
		this.narrowScreenDimension = dimension;
	}
	
	public void setAbortScaleNeeded(final boolean isAbortScaleNeeded){
		this.isAbortScalingNeeded = isAbortScaleNeeded;
	}
	
	public abstract void addView(Link link);
}
