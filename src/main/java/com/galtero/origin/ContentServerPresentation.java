/*
 * Holds one issue's presentation data: an issue id fixed at construction, a type and width set
 * later, and an array of Content entries copied from a list. Content is a non-static inner class
 * holding per-article metadata and text through plain setters and getters. Callers read the
 * entries by index with getContentSize and getContentAt.
 */
package com.galtero.origin;

import java.util.ArrayList;

public class ContentServerPresentation 
{
	/**
	 * -1 marks a value that has not been set yet.
	 */
	private int mIssueId = -1;
	private int mType = -1;
	private int mWidth = -1;
	private Content mContent[] = null;
	
	public ContentServerPresentation(int issueId)
	{
		mIssueId = issueId;
	}
	
	public int getIssueId()
	{
		return mIssueId;
	}
	
	public int getType()
	{
		return mType;
	}
	
	public int getWidth()
	{
		return mWidth;
	}
	
	public void setType(int type)
	{
		mType = type;
	}
	
	public void setWidth(int width)
	{
		mWidth = width;
	}
	
	public void setContentArray(ArrayList<Content> ct)
	{
		// A null or empty list leaves any earlier array in place, so getContentSize keeps
		// reporting the old count.
		if(ct != null && ct.size() != 0)
		{
			mContent = new Content[ct.size()];
			ct.toArray(mContent);
		}
	}
	
	public int getContentSize()
	{
		return mContent == null ? 0 : mContent.length;
	}
	
	/**
	 * Valid indexes run from 0 to getContentSize()-1; with no content every index throws, e.g.
	 * index 0 on a new presentation.
	 */
	public Content getContentAt(int index) throws ArrayIndexOutOfBoundsException
	{
		if(mContent != null && index >=0 && index < mContent.length)
			return mContent[index];
		else
			throw new ArrayIndexOutOfBoundsException("Error on accessing Content[] array");
	}
	
	/**
	 * Being non-static, each Content must be created through an existing presentation, as
	 * presentation.new Content().
	 */
	public class Content
	{
		private String mTitle = "";
		private String mAuthor = "";
		private int mPage = -1;
		private String mArticleTextUrl = "";
		private String mArticleLinkUrl = "";
		private String mPageName = "";
		private int mArticleId = -1;
		private String mArticleText = "";
		
		public void setText(String txt)
		{
			mArticleText = txt;
		}
		
		public String getText()
		{
			return mArticleText;
		}
		
		public void setTitle(String title)
		{
			mTitle = title;
		}
		
		public void setAuthor(String author)
		{
			mAuthor = author;
		}
		
		public void setPage(int page)
		{
			mPage = page;
		}
		
		public void setArticleTextUrl(String url)
		{
			mArticleTextUrl = url;
		}
		
		public void setArticleLinkUrl(String url)
		{
			mArticleLinkUrl = url;
		}
		
		public void setPageName(String pageName)
		{
			mPageName = pageName;
		}
		
		public void setArticleId(int id)
		{
			mArticleId = id;
		}
		
		public String getTitle()
		{
			return mTitle;
		}
		
		public String getAuthor()
		{
			return mAuthor;
		}
		
		/**
		 * Returns the value given to setPage, or -1 if setPage was never called.
		 */
		public int getPageIndex()
		{
			return mPage;
		}
		
		public String getArticleTextUrl()
		{
			return mArticleTextUrl;
		}
		
		public String getArticleLink()
		{
			return mArticleLinkUrl;
		}
		
		public String getPageName()
		{
			return mPageName;
		}
		
		public int getArticleId()
		{
			return mArticleId;
		}
	}
}
