/*
 * Binds a contents-menu row's title, page thumbnail and note icon to click handlers. Title and
 * thumbnail open PageActivity at the page held in the view's tag and close the current activity.
 * The note icon opens ArticleActivity for the tagged Content. Both paths report the click to
 * StatsCollector with the source "menu".
 */
package com.galtero.ui.holder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.ArticleActivity;
import com.galtero.PageActivity;
import com.galtero.origin.Issue;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.Content;

public class ContentViewHolder extends ViewHolder {
	private ImageView pageImage;
	private TextView title;
	private ImageView noteImage;
	
	private Issue issue;
	
	private Context context;
	
	public ContentViewHolder(Context context, int issueId) {
		super(context, issueId);
		this.context = context;
	}
	
	/**
	 * Optional: without it, page clicks still navigate but send no stats report.
	 */
	public void setIssueData(Issue issue) {
		this.issue = issue;
	}

	public TextView getTitle() {
		return title;
	}

	/**
	 * The caller must tag the title with its 1-based page number as an Integer.
	 */
	public void setTitle(TextView title) {
		this.title = title;
		if(this.title != null) {
			this.title.setOnClickListener(gotoPageListener);
		}
	}

	public ImageView getPageImage() {
		return pageImage;
	}

	public void setPageImage(ImageView pageImage) {
		this.pageImage = pageImage;
		if(this.pageImage != null) {
			this.pageImage.setOnClickListener(gotoPageListener);
		}
	}
	
	public ImageView getNoteImage() {
		return noteImage;
	}

	public void setNoteImage(ImageView noteImage) {
		this.noteImage = noteImage;	
		if(this.noteImage != null) {
			this.noteImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if ( v.getTag() != null) {
						// The tag must be a Content; its title, note and author become the article
						// extras.
						Content content = (Content)v.getTag();
						Intent intent = new Intent(context, ArticleActivity.class);
						intent.putExtra("articleTitle", content.getTitle());
						intent.putExtra("articleBody", content.getNote());
						intent.putExtra("articleAuthor", content.getAuthor());
						context.startActivity(intent);
						StatsCollector.getInstance().reportArticleView(content.getId(), "menu", content.getPageId());
					}
				}
			});
		}
	}
	
	private OnClickListener gotoPageListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if ( v.getTag() != null) {
				Intent intent = new Intent(context, PageActivity.class);
				intent.putExtra("issueId", issueId);
				// A tag of 5 gives pageNum 4 (0-based); the report then sends page 5 and the id of
				// the page at index 4.
				int startPageIndex = (Integer)v.getTag()-1;
				intent.putExtra("pageNum", startPageIndex);
				if (issue != null) {
					StatsCollector.getInstance().reportPageLinkClick(startPageIndex + 1, "menu", 
							issue.getPageAt(startPageIndex).getId());
				}
				context.startActivity(intent);
				// Only an Activity context is finished, which leaves the page screen in its place.
				if ( context instanceof Activity ) {
					((Activity)context).finish();
				}
			}
		}
	};
}
