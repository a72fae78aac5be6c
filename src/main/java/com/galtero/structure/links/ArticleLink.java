package com.galtero.structure.links;

import android.content.Context;

import com.galtero.structure.Content;
import com.galtero.ui.action.Action;
import com.galtero.ui.action.ArticleLinkAction;

/**
 * Component Class that controls the ArticleLink.
 */
public class ArticleLink extends Link{
    
    
    private int articleId;
    private Content content = null;

    /**
     * Constructor of the ArticleLink Structure
     * @param issueId the issueId of the ArticleLink
     * @param pageId the pageId of the ArticleLink
     */
    public ArticleLink(int issueId,int pageId){
        super(issueId,pageId,6);
    }
    
    public void action(Context ct){
        //not in use
    }
    
    // Getter and Setter
    public Content getContent(){
        return content;
    }
    
    public void setContent(Content content){
        this.content = content;
    }
    
    public int getArticleId(){
        return articleId;
    }
    
    /**
     * set this link's articleId
     * @param articleId the article id to set
     */
    public void setArticleId(int articleId){
        this.articleId = articleId;
    }
    
    @Override
    public Link copy(){
        ArticleLink ret = new ArticleLink(-1,-1);
        super.copyBaseFields(ret);
        
        ret.articleId = articleId;
        ret.content = content;
        return ret;
    }

	@Override
	public Action getDefaultAction(Context parent) {
		ArticleLinkAction ret = new ArticleLinkAction(parent, this);
		ret.setContent(content);
		return ret;
	}

}
