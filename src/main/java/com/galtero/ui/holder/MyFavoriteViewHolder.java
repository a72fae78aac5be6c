/*
 * Holds the views of one favorites row: a selection checkbox, page image, issue name, page number
 * and note text. Only the checkbox gets a click handler, which flips the check flag of the
 * MyFavorite stored in its tag.
 */
package com.galtero.ui.holder;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.structure.MyFavorite;

public class MyFavoriteViewHolder {
	private CheckBox checkBox;
	private ImageView pageImage;
	private TextView issueName;
	private TextView pageNumber;
	private TextView note;
	

	public CheckBox getCheckBox() {
		return checkBox;
	}
	
	public void setCheckBox(CheckBox checkBox) {
		this.checkBox = checkBox;
		// The checkbox must be non-null, and its tag must be a MyFavorite. Each click negates the
		// model's flag rather than copying the box's checked state.
		this.checkBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( v.getTag() != null) {
					MyFavorite myFavorite = (MyFavorite)v.getTag();
					myFavorite.setCheck(!myFavorite.isCheck());
				}
			}
		});
	}

	public TextView getIssueName() {
		return issueName;
	}

	public void setIssueName(TextView issueName) {
		this.issueName = issueName;
	}

	public TextView getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(TextView pageNumber) {
		this.pageNumber = pageNumber;
	}

	public TextView getNote() {
		return note;
	}

	public void setNote(TextView note) {
		this.note = note;
	}

	public ImageView getPageImage() {
		return pageImage;
	}

	public void setPageImage(ImageView pageImage) {
		this.pageImage = pageImage;
	}
}
