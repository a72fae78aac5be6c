/*
 * Attaches click behaviour to the controls of a page screen. The page name opens the page locator
 * dialog, the back icon returns to the page, and the news icon and text open the issue's news URL.
 * The first two look up the PageActivity from the clicked view, while the news listener uses the
 * context given to the constructor. The news views take their picture and text from the shared
 * News instance only when it has a news URL.
 */
package com.galtero.ui.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.structure.News;
import com.galtero.ui.action.WebAction;

public class PageViewHolder {
	protected Context context;
	private final String LOG_TAG = getClass().getName();
	
	public PageViewHolder(Context ct) {
		this.context = ct;
	}
	
	public void setupPageName(TextView pageName) {
		pageName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				// Clicks from any other kind of context are ignored.
				if ( context instanceof PageActivity) {
					((PageActivity)context).showDialog(PageActivity.DIALOG_PAGE_LOCATOR);
				}
			}
		});
	}
	
	public void setupPageBack(ImageView pageBack) {
		pageBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				if ( context instanceof PageActivity) {
					((PageActivity)context).backToPage();
				}
			}
		});
	}
	
    /**
     * One listener is shared by the news icon and text; it reads the URL at click time, so later
     * changes to News apply.
     */
    protected OnClickListener newsClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			News news = News.getInstance();
			String actionUrl = news.getIssueNewsUrl();
			// A null or empty URL makes the click do nothing; the report is sent only after the
			// action has run.
			if (actionUrl!=null && !actionUrl.equals("")) {
				 WebAction action = new WebAction(context, null);
				 action.setUrl(actionUrl);
				 action.action();
				 GalteRoApplication.getStatsCollectorInstance().reportNewsClick(actionUrl);
				 
			 }
		}
	};
	public void setupNewsIcon(ImageView newsIcon) {
		 newsIcon.setOnClickListener(newsClickListener);
		 News news = News.getInstance();
		 Bitmap newsIconImage = news.getIssueNewsIcon();
		 // Without a URL or bitmap the icon keeps the image it already had.
		 if (news.getIssueNewsUrl() != null && newsIconImage!=null) {
			 newsIcon.setImageBitmap(newsIconImage);
		 }
	}
	
	public void  setupNewsName(TextView newsName) {
		newsName.setOnClickListener(newsClickListener);
		News news = News.getInstance();
		if (news.getIssueNewsUrl() != null && news.getIssueNewsText()!=null) {
			 newsName.setText(news.getIssueNewsText());
		 }
	}
}
