package com.galtero.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Thumbnail of a list row holding several thumbnails. Tells its {@link OnSubItemClickListener} which
 * thumbnail was touched and leaves the touch to the row, so that the row's item click still fires.
 */
public class MyImageView extends ImageView {
	private static final String LOG_TAG = "MyImageView";

	public interface OnSubItemClickListener {
		public void onSubItemClickListener(MyImageView item);
	}

	private OnSubItemClickListener mOnSubItemClickListener;

	public MyImageView(Context context) {
		super(context);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnSubItemClickListener(OnSubItemClickListener listener) {
		mOnSubItemClickListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && mOnSubItemClickListener != null)
			mOnSubItemClickListener.onSubItemClickListener(this);
		return super.onTouchEvent(event);
	}
}
