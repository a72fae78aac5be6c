/*
 * Opens an article link either inside the host's media deck or as a separate ArticleActivity, then
 * reports the article view to StatsCollector. The deck path is taken only on a big screen whose
 * context is an IMediaDeckContainer. setContent must be called before action() for anything to be
 * shown. The issue id is read from the link at construction and handed to the deck reader. The
 * media-deck listener callbacks do nothing.
 */
package com.galtero.ui.action;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

import com.galtero.ArticleActivity;
import com.galtero.IMediaDeckContainer;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.Content;
import com.galtero.structure.links.ArticleLink;
import com.galtero.structure.links.Link;
import com.galtero.ui.mediadeck.GalleryLandscapeDeck;
import com.galtero.ui.mediadeck.IMediaDeckChangeListener;
import com.galtero.ui.mediadeck.MediaDeck;
import com.galtero.ui.mediadeck.MediaDeckArticleReader;

public class ArticleLinkAction extends Action implements IMediaDeckChangeListener{
	private int issueId;
	private Content mContent;
	
	public ArticleLinkAction(Context context, Link parent){
		super(context, parent);
		issueId = parent.getIssueId();
	}
	
	@Override
	public void action() {
		// With no content set, nothing is displayed, but the view is still reported below.
		if (mContent != null) {
			//display article
			if (screenType == BIG_SCREEN_MODE && (context instanceof IMediaDeckContainer)){
				//we have landscape tablet. show in media deck
				MediaDeck md = getParentMediaDeck();
				LinearLayout content = md.getContent();
				md.setAction(ARTICLE_ACTION);
				md.setTitle(mContent.getTitle());
				MediaDeckArticleReader reader = new MediaDeckArticleReader(content);
				reader.setIssueId(issueId);
				reader.setBody(mContent.getNote());
				reader.setShareUrl(mContent.getShareUrl());
				// rightPageAction chooses whether the deck slides in from the left.
				if (md instanceof GalleryLandscapeDeck)
					((GalleryLandscapeDeck)md).setDeckAppearsFromLeft(rightPageAction);
				if (context instanceof IMediaDeckContainer)
					((IMediaDeckContainer)context).showMediaDeck();
			}else{
				//we have default size device. Start another activity
				Intent intent = new Intent(this.context, ArticleActivity.class);
				// Title, body and author travel as string extras; the share URL and issue id are
				// not passed on this path.
				intent.putExtra("articleTitle", mContent.getTitle());
				intent.putExtra("articleBody", mContent.getNote());
				intent.putExtra("articleAuthor", mContent.getAuthor());
				context.startActivity(intent);
			}
		}
		
		// Casts parentLink to ArticleLink, so the link given to the constructor must be one or
		// this throws ClassCastException; it runs even when mContent is null.
		StatsCollector.getInstance().reportArticleView(((ArticleLink)parentLink).getArticleId(), "page", parentLink.getPageId()); 
	}

	public Content getContent() {
		return mContent;
	}

	public void setContent(Content content) {
		this.mContent = content;
	}
	
	@Override
	public void changeContent(LinearLayout content) {}

	@Override
	public void changeScreen(boolean fullScreen) {}

	@Override
	public void closeMediaDeck() {}

}
