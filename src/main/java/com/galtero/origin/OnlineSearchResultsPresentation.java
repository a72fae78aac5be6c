/*
 * Holds online search results as an array of Search entries, and each entry may carry Word entries
 * that place words as rectangles on a page. Search is an inner class of the presentation and Word
 * is an inner class of Search, so creating a Search needs a presentation instance and creating a
 * Word needs a Search instance. An empty result list or word list is stored as null, and the count
 * getters report null as zero.
 */
package com.galtero.origin;

import android.graphics.RectF;

import java.util.ArrayList;

public class OnlineSearchResultsPresentation
{
	
	private Search[] mSearches;
	
	public OnlineSearchResultsPresentation()
	{
		mSearches = null;
	}
	
	/**
	 * The count is zero both before any results are set and after an empty list is passed in.
	 */
	public int getResultCount()
	{
		return mSearches == null ? 0 : mSearches.length;
	}
	
	/**
	 * Valid only for 0 <= i < getResultCount(); when there are no results the array is null, so
	 * any index fails.
	 */
	public Search getResultAt( int i )
	{
		return mSearches[i];
	}
	
	public void setResultArray( final Search[] arr )
	{
		mSearches = arr;
	}
	
	/**
	 * Copies the list into an array of exactly its size, so three entries give a length-3 array;
	 * an empty list stores null rather than an empty array.
	 */
	public void setResultArray( final ArrayList<Search> lst )
	{
		final int j = lst.size();
		if( j == 0 )
			mSearches = null;
		else
		{
			mSearches = new Search[j];
			lst.toArray(mSearches);
		}
	}
	
	public class Search
	{
		private boolean mOfflineResult;			//it is text search result from DB, not internet-based search
		
		private int mIssueId;					//this is "Magazine Issue ID"
		private int mPageIndex;
		private String mUrlMag;
		private String mTitle;
		private String mPicUrl;
		private String mIssueName;
		private String mPublicationName;
		
		/**
		 * Defaults to an empty string, so getText returns a string even if setText is never
		 * called.
		 */
		private String mText = "";
		private Word[] mWords;
		
		public Search(int issueId, int pageIndex, String url_mag, String title, String picUrl, String issueName, String pubName)
		{
			mIssueId = issueId;
			mPageIndex = pageIndex;
			mUrlMag = url_mag;
			mTitle = title;
			mPicUrl = picUrl;
			mIssueName = issueName;
			mPublicationName = pubName;
			
			mOfflineResult = false;
		}
		
		public void setOfflineResult(final boolean o)
		{
			mOfflineResult = o;
		}
		
		public boolean isOfflineResult()
		{
			return mOfflineResult;
		}
		
		public void setWords( final Word[] words )
		{
			mWords = words;
		}
		
		/**
		 * Follows the same null-for-empty rule as setResultArray, so getWordSize reports zero
		 * after an empty list.
		 */
		public void setWords( final ArrayList<Word> words )
		{
			final int j = words.size();
			if( j == 0 )
				mWords = null;
			else
			{
				mWords = new Word[j];
				words.toArray(mWords);
			}
		}
		
		public int getWordSize()
		{
			return mWords == null ? 0 : mWords.length;
		}
		
		public Word getWordAt( int i )
		{
			return mWords[i];
		}
		
		public int getIssueId()
		{
			return mIssueId;
		}

		public int getPageIndex()
		{
			return mPageIndex;
		}

		public String getUrlMag()
		{
			return mUrlMag;
		}

		public String getTitle()
		{
			return mTitle;
		}

		public String getPicUrl()
		{
			return mPicUrl;
		}

		public String getIssueName()
		{
			return mIssueName;
		}

		public String getPublicationName()
		{
			return mPublicationName;
		}

		public String getText()
		{
			return mText;
		}

		public void setIssueId(int i)
		{
			mIssueId = i;
		}

		public void setPageIndex(int i)
		{
			mPageIndex = i;
		}

		public void setUrlMag(String u)
		{
			mUrlMag = u;
		}

		public void setTitle(String t)
		{
			mTitle = t;
		}

		public void setPicUrl(String u)
		{
			mPicUrl = u;
		}

		public void setIssueName(String n)
		{
			mIssueName = n;
		}

		public void setPublicationName(String p)
		{
			mPublicationName = p;
		}

		public void setText(String t)
		{
			mText = t;
		}
		
		public class Word
		{
			private int mPageIndex;
			private RectF mWordRect;
			private String mWord;
			
			public Word(int pageIdx, float x1,float y1,float x2,float y2)
			{
				mPageIndex = pageIdx;
				// The corners map to left x1, top y1, right x2 and bottom y2, and the word text
				// stays empty until setWord is called.
				mWordRect = new RectF(x1,y1,x2,y2);
				mWord = "";
			}
			
			public int getPageIndex() {
				return mPageIndex;
			}
			public RectF getWordRect() {
				return mWordRect;
			}
			public String getWord() {
				return mWord;
			}
			public void setPageIndex(int i) {
				mPageIndex = i;
			}
			public void setWordRect(RectF rr) {
				mWordRect = rr;
			}
			public void setWord(String s) {
				mWord = s;
			}
		}
	}
}
