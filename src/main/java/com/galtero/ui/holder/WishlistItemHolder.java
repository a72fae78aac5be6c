/*
 * Plain store of a wishlist row's views, set and read back through paired accessors; it attaches
 * no listeners, and the context and issue id are only handed to ViewHolder.
 */
package com.galtero.ui.holder;

import android.content.Context;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WishlistItemHolder extends ViewHolder {
	private final String LOG_TAG = getClass().getName();
	private ImageView image;
	private TextView name;
	private TextView description;
	private TextView price;
	/**
	 * This field is reached through getRemoveButton and setRemoveButton, not through accessors
	 * named after it.
	 */
	private Button removeItem;
	/**
	 * Container of the whole row, kept next to the individual views so the row itself can be
	 * reached as well.
	 */
	private LinearLayout wishlistItemFrame;
	
	public WishlistItemHolder(Context context, int issueId) {
		super(context, issueId);
	}

	public void setImage(ImageView image) {
		this.image=image;
	}
	
	public ImageView getImage() {
		return image;
	}
	
	public void setName(TextView name) {
		this.name=name;
	}
	
	public TextView getName() {
		return name;
	}

	public void setDescription(TextView description) {
		this.description=description;
	}
	
	public TextView getDescription() {
		return description;
	}

	public void setPrice(TextView price) {
		this.price=price;
	}
	
	public TextView getPrice() {
		return price;
	}
	
	public Button getRemoveButton() {
		return removeItem;
	}
	
	public void setRemoveButton(Button removeItem) {
		this.removeItem=removeItem;
	}
	
	public void setWishlistItemFrame(LinearLayout wishlistItemFrame) {
		this.wishlistItemFrame=wishlistItemFrame;	
	}
	
	public LinearLayout getWishlistItemFrame(){
		return wishlistItemFrame;
	}
	
}
