/*
 * Lists media items one row each, with a title, a page thumbnail and a play icon. Clicking the
 * thumbnail jumps to the item's page, either inside the open gallery or by going back to the pages
 * screen through the activity's PageNavigator. Clicking the play icon is handed to the listener
 * supplied by the caller, which finds the item in the icon's tag.
 */
package com.galtero.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.MediaListActivity;
import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.structure.MediaData;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.holder.MediaViewHolder;
import com.galtero.ui.toolbar.ToolBarState;
import com.jalrevo.theactuary.R;

import java.util.List;

/**
 * Adapter used in {@link MediaListActivity} to draw available media items for
 * user.
 */
public class MediaAdapter extends BaseAdapter {
	/** List with objects */
	private List<MediaData> mediaDates;
	/** Main inflater */
	private LayoutInflater inflater;
	private View.OnClickListener mediaClickListener;
	private MediaListActivity parent;
	
	public MediaAdapter(MediaListActivity context, List<MediaData> mediaDates,
			View.OnClickListener mediaClickListener) {
		inflater = LayoutInflater.from(context);
		this.mediaDates = mediaDates;
		this.mediaClickListener = mediaClickListener;
		// Kept for its PageNavigator; inside getView this field is hidden by the parent parameter,
		// so the click code reaches it as MediaAdapter.this.parent.
		parent = context;
	}

	@Override
	public int getCount() {
		return mediaDates.size();
	}

	@Override
	public Object getItem(int position) {
		return mediaDates.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MediaViewHolder holder;
		// Child views are looked up once per new row and kept in the holder stored as the row's
		// tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.media_item, parent, false);
			holder = new MediaViewHolder();
			holder.setTitleTextView((TextView) convertView
					.findViewById(R.id.media_title));
			holder.setPageImageView((ImageView) convertView
					.findViewById(R.id.media_page));
			holder.setMediaImageView((ImageView) convertView
					.findViewById(R.id.media_play));
			convertView.setTag(holder);
		} else {
			holder = (MediaViewHolder) convertView.getTag();
		}

		MediaData data = mediaDates.get(position);

		// map data to holder
		holder.getTitleTextView().setText(data.getTitle());

		// for page instead of entry create new listener that navigates to page
		// number
		ImageView tmpView;
		tmpView = holder.getPageImageView();
		// The page index goes in the tag so the listener reads the value of the item bound to the
		// row at click time, even after the row is recycled.
		tmpView.setTag(new Integer(data.getPageIndex()));
		tmpView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int seqPage = (Integer) v.getTag();
				GalteRoApplication appInstance = GalteRoApplication.getInstance();
				PageActivity upperGalleryActivity = appInstance.getGalleryActivity();
				// From the gallery, activities are unrolled to it and it jumps to seqPage - 1.
				// Otherwise that index is stored as pageNum in the navigator state, the top
				// activity is finished and navigation returns to the pages screen.
				if(upperGalleryActivity != null) { // we are in gallery
					appInstance.unrollParentActivitiesToPageGallery();
					PageActivity.jumpToPage(upperGalleryActivity, seqPage - 1, "menu");
				}
				else { // we are from main menu or left panel
					PageNavigator parentNav = MediaAdapter.this.parent.getPageNavigator();
					ToolBarState navState = parentNav.getState();
					navState.set("pageNum", seqPage - 1);
					appInstance.getLastActivityOnStack().finish();
					PageNavigator.backToPages(MediaAdapter.this.parent, parentNav.getState(),true,"menu");
				}
			}
			
		});

		tmpView = holder.getMediaImageView();
		// Movies get the movie icon; every other item gets the listen icon.
		tmpView.setImageResource(data.isMovie() ? R.drawable.movie
				: R.drawable.listen);
		// The shared mediaClickListener gets the MediaData from this tag.
		tmpView.setTag(data);
		tmpView.setOnClickListener(mediaClickListener);

		return convertView;
	}

}
