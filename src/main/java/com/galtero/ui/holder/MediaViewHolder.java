/*
 * Keeps references to a media row's page image, title text and media image; unlike the other
 * holders it attaches no listeners and takes no context.
 */
package com.galtero.ui.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class MediaViewHolder {
	
	private ImageView pageImageView;
	private TextView titleTextView;
	private ImageView mediaImageView;
	
	public TextView getTitleTextView() {
		return titleTextView;
	}
	
	public void setTitleTextView(TextView titleTextView) {
		this.titleTextView = titleTextView;
	}

	public ImageView getPageImageView() {
		return pageImageView;
	}

	public void setPageImageView(ImageView pageImageView) {
		this.pageImageView = pageImageView;
	}

	
	public ImageView getMediaImageView() {
		return mediaImageView;
	}

	public void setMediaImageView(ImageView mediaImageView) {
		this.mediaImageView = mediaImageView;
	}


}
