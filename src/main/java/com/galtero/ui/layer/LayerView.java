package com.galtero.ui.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.List;

/**
 * Base of the page layers (image, favorites, link icons, links). Holds the {@link Scaler} that maps
 * page coordinates onto the screen and tells its {@link ILayerScalerListener}s when it changes.
 */
public abstract class LayerView extends ViewGroup {

	protected List<ILayerScalerListener> listeners;

	/**Scaler for changing view ratio when different pages displayed in one screen*/
	protected Scaler scaler = null;

	/**
	 * Constructor used by graphic interface designer
	 * @param context
	 * @see ViewGroup#ViewGroup(Context)
	 */
	public LayerView(Context context) {
		super(context);
	}

	/**
	 * Constructor used by graphic interface designer
	 * @param context
	 * @param attrs
	 * @see ViewGroup#ViewGroup(Context, AttributeSet)
	 */
	public LayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructor used internally when the previous can not be called
	 * @param context
	 * @param attrs
	 * @param defStyle
	 * @see ViewGroup#ViewGroup(Context, AttributeSet, int)
	 */
	public LayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Scaler getScaler() {
		return scaler;
	}

	public void setScaler(Scaler scaler) {
		this.scaler = scaler;
	}

	/**
	 * Tells the registered listeners that the scaler has changed
	 * @param scaler the new scaler
	 */
	protected void callScalerChange(Scaler scaler) {
		if (listeners != null)
			for (int i = 0; i < listeners.size(); i++) listeners.get(i).changeScaler(scaler);
	}
}
