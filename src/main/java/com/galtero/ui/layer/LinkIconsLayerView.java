package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.jalrevo.theactuary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This view draws the {@link LinkIcon}s of a page.
 * 
 * 
 */
public class LinkIconsLayerView extends LayerView {
	final String LOG_TAG = getClass().getName();

	/**
	 * The size of the page
	 */
	protected Rect bounds;

	/**
	 * Holds all the icons drawn on the page
	 */
	protected List<LinkIcon> icons;

	/**
	 * Animation started when the view is shown
	 */
	protected Animation showAnimation;

	private boolean visible;

	/**
	 * Constructor for this ViewGroup
	 * 
	 * @param context
	 * @see ViewGroup
	 */
	public LinkIconsLayerView(Context context) {
		super(context);
		init();
	}

	/**
	 * Constructor for this viewgroup
	 * 
	 * @param context
	 * @param attrs
	 * @see ViewGroup
	 */
	public LinkIconsLayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Constructor for this viewgroup
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 * @see ViewGroup
	 */
	public LinkIconsLayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Icons are not drawn until the visible flag is set, even while the view is shown.
	 */
	private void init() {
		// start hidden
		setVisibility(INVISIBLE);
		visible = false;
		icons = null;
		bounds = null;

		showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.show);
	}

	/**
	 * Fill the bounds of that page group
	 * 
	 * @param bounds
	 *            the size of the page
	 * @param scaler
	 *            the transformation needed to translate virtual bounds to
	 *            physical ones
	 */
	protected void setBounds(Rect bounds, Scaler scaler) {
		this.bounds = bounds;
		this.scaler = scaler;
	}

	/**
	 * Add an icon to the overlay to display it
	 * 
	 * @param li
	 */
	protected void addIcons(LinkIcon li) {
		// The list is created on the first icon. onDraw treats null as no icons.
		if (icons == null)
			icons = new ArrayList<LinkIcon>();
		icons.add(li);
	}

	/**
	 * When the view is made visible, the show animation is started and the
	 * icons are drawn from then on
	 */
	@Override
	public void setVisibility(int visibility) {
		// If we must show it, start the Animation afterwards
		if (visibility == VISIBLE) {
			// visible becomes true only when the animation starts, 100 ms after the request. Until
			// then onDraw draws nothing. This is the only place it is set true.
			Runnable r = new Runnable() {
				public void run() {
					startAnimation(showAnimation);
					visible = true;
				}
			};
			// apply the animation 0.1 sec after
			postDelayed(r, 100L);
		}
		super.setVisibility(visibility);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Passthrough
	}

	/**
	 * Draw the icons, only once the view has been shown.
	 */
	protected void onDraw(Canvas canvas) {
		// If it is requested to show that view
		if (visible && icons != null && bounds != null) {
			// setBounds must have supplied a scaler. One made with a zero size, for example before
			// layout, is replaced using the current view size.
			if (scaler.getiWidth() == 0 || scaler.getiHeight() == 0) {
				scaler = new Scaler(getWidth(), getHeight());
				scaler.init(new RectF(bounds));
			}
			for (LinkIcon rev : icons) {
				rev.draw(canvas, scaler);
			}
		}
	}
}
