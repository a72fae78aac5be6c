/*
 * A VideoView subclass with no added behavior. Its constructors pass straight through, so it can
 * be created in code or inflated from layout XML.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class VideoLinkView extends VideoView {

	public VideoLinkView(Context context) {
		super(context);
	}
	
	public VideoLinkView(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	public VideoLinkView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}

}
