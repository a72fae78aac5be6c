/*
 * Plain holder for the button, title and description views of one price row; its setters only
 * store the views and attach no listeners.
 */
package com.galtero.ui.holder;

import android.widget.Button;
import android.widget.TextView;

public class PriceViewHolder {
	private Button button;
	private TextView titleTextView;
	public TextView getTitleTextView() {
		return titleTextView;
	}
	public void setTitleTextView(TextView titleTextView) {
		this.titleTextView = titleTextView;
	}
	public TextView getDescTextView() {
		return descTextView;
	}
	public void setDescTextView(TextView descTextView) {
		this.descTextView = descTextView;
	}
	private TextView descTextView;
	public Button getButton() {
		return button;
	}
	public void setButton(Button button) {
		this.button = button;
	}
}
