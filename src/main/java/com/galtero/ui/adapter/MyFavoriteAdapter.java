/*
 * Lists favorites with issue name, page name, comment and thumbnail. A checkbox on each row is
 * visible only in edit mode, and its checked state comes from the favorite itself. setEditMode
 * only changes the flag; rows show the new mode when they are bound again.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.structure.MyFavorite;
import com.galtero.ui.holder.MyFavoriteViewHolder;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to show a list of favorites.
 */
public class MyFavoriteAdapter extends BaseAdapter {
	/** Layout inflater */
	private LayoutInflater inflater;
	/** List of all favorites */
	private List<MyFavorite> favorites;
    private boolean isEditMode;

	public static final int PAGE_THUMB_WIDTH = 80;

	/**
	 * Constructor that sets-up all fields.
	 */
	public MyFavoriteAdapter(Context context, List<MyFavorite> favorites) {
		inflater = LayoutInflater.from(context);
		// A null list is replaced with an empty one, so getCount returns 0 instead of failing.
		if (favorites != null) {
			this.favorites = favorites;
		} else {
			this.favorites = new ArrayList<MyFavorite>();
		}
        isEditMode = false;
	}

	@Override
	public int getCount() {
		return favorites.size();
	}

	@Override
	public Object getItem(int position) {
		return favorites.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns a view to be placed in a list.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyFavoriteViewHolder holder;
		// New rows look up their children once and keep them in a holder stored as the tag;
		// recycled rows reuse it.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.my_favorite_item, parent,
					false);
			holder = new MyFavoriteViewHolder();
            holder.setCheckBox((CheckBox)convertView.findViewById(R.id.my_favorite_check));
            holder.setIssueName((TextView) convertView.findViewById(R.id.my_favorite_issue));
            holder.setPageNumber((TextView) convertView.findViewById(R.id.my_favorite_page));
            holder.setNote( (TextView) convertView.findViewById(R.id.my_favorite_comment));
            holder.setPageImage((ImageView) convertView.findViewById(R.id.my_favorite_thumb));
            convertView.setTag(holder);
		} else {
			holder = (MyFavoriteViewHolder) convertView.getTag();
		}

		MyFavorite f = favorites.get(position);
        // GONE rather than INVISIBLE, so the checkbox takes no space outside edit mode.
        holder.getCheckBox().setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        // The tag lets a checkbox listener find its favorite. The checked state is set on every
        // bind because a recycled row would otherwise keep the previous item's state.
        holder.getCheckBox().setTag(f);
        holder.getCheckBox().setChecked(f.isCheck());
        holder.getIssueName().setText(f.getIssueName());
        holder.getPageNumber().setText(f.getPageName());
        holder.getNote().setText(f.getComment());
        Bitmap thumb = f.getThumbImage();
        holder.getPageImage().setImageBitmap(thumb);

		return convertView;
	}

    public boolean isEditMode() {
        return isEditMode;
    }

    /**
     * Does not refresh visible rows by itself.
     */
    public void setEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
    }
}
