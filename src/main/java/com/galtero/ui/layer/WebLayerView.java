/*
 * A WebView subclass that adds no behavior of its own; its three constructors pass their arguments
 * unchanged to the matching WebView constructors.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WebLayerView extends WebView {
	public WebLayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WebLayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WebLayerView(Context context) {
		super(context);
	}
}
