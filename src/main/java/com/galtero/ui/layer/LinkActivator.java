package com.galtero.ui.layer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.galtero.structure.links.Link;
import com.galtero.ui.action.Action;

/**
 * This class represent not only the link but also his action an rectangular
 * area
 * 
 * 
 */
public class LinkActivator {
    private final String LOG_TAG = getClass().getName();

    private Action action;

    private Link link;

    private RectF rect;

    private int color;
    
    private int right;

    /**
     * Define an area within a context and define an {@link Action} and the
     * {@link Link}
     * 
     * @param action
     *            will be activated by this link
     * @param link
     *            reflecting itself
     * @param rect
     */
    public LinkActivator(Action action, Link link, RectF rect) {
        this.action = action;
        this.link = link;
        this.rect = rect;
        int linkColor = link.getColor();
        // The link's own alpha is replaced by 127, so the highlight is about half transparent.
        color = Color.argb(127, Color.red(linkColor), Color.green(linkColor),  Color.blue(linkColor));
        right = 0;
    }
    
    /**
     * right shifts the rectangle horizontally in real coordinates. The other constructor uses 0.
     */
    public LinkActivator(Action action, Link link, RectF rect, int right) {
        this.action = action;
        this.link = link;
        this.rect = rect;
        int linkColor = link.getColor();
        color = Color.argb(127, Color.red(linkColor), Color.green(linkColor),  Color.blue(linkColor));
        this.right = right;
    }

    /**
     * Draw its rect onto the canvas
     * 
     * @param canvas
     *            the canvas we draw onto
     * @param scaler
     *            the tranformation needed to translate the coords from virtual
     *            to device screen
     */
    public void draw(Canvas canvas, Scaler scaler, boolean drawIcon) {
    	// Only drawn when the whole shifted rectangle lies inside the scaler's real area, so
    	// partly visible links are not drawn.
    	RectF targetRect = new RectF(rect.left + right, rect.top, rect.right + right, rect.bottom);
    	if (scaler.getRealRect().contains(targetRect)){
    		Paint p = new Paint();
    		p.setColor(color);
    		Rect r = scaler.getScreenRect(targetRect);
    		canvas.drawRect(r, p);
    		p.setStyle(Paint.Style.STROKE);
    		p.setColor(Color.WHITE);
    		p.setStrokeWidth(2);
			canvas.drawRoundRect(new RectF(r), 2, 2, p);
    	}
    }
    
    /**
     * Verifies if the event hits the rectangular area
     * 
     * @param hitX
     *            X coordinate of the event real coords
     * @param hitY
     *            Y coordinate of the event real coords
     * @param executeActions
     *            whether the action should be executed when the area is hit
     * @return Did we hit
     */
    public boolean hit(float hitX, float hitY, boolean executeActions) {
        // Uses the same shifted rectangle as draw. RectF.contains includes the left and top edges
        // but excludes the right and bottom ones. The result is returned whether or not the action
        // runs.
        RectF targetRect = new RectF(rect.left + right, rect.top, rect.right + right, rect.bottom);
        boolean isHit = targetRect.contains(hitX, hitY);
        if (isHit && executeActions && action != null) {
            action.action();
        }
        return isHit;
    }

    /**
     * @return the link
     */
    public Link getLink()
    {
    	return link;
    }

    /**
     * @return the action
     */
    public Action getAction()
    {
    	return action;
    }

	public int getOffset() {
		return right;
	}
}
