/*
 * Holds one issue's id, name and publication name plus an array of search hits (page, title,
 * picture URL, text), and converts them to and from a byte array. The byte constructor reads
 * fields in exactly the order asByteArray writes them (id, name, publication name, hit count, then
 * each hit's page, title, picture URL and text), so both must change together. Null strings are
 * written empty, so after a round trip they come back empty rather than null.
 */
package com.galtero.origin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class KeywordsServerPresentation
{
	private int mId;
	private String mName;
	private String mPublicationName;
	
	private Search[] mSearches;
	
	public KeywordsServerPresentation()
	{
		mId = -1;
		mName = null;
		mPublicationName = null;
		
		mSearches = null;
	}
	
	public KeywordsServerPresentation(byte[] src) throws IOException
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(src);
		ObjectInputStream ois = new ObjectInputStream(bis);

		mId = -1;
		mName = null;
		mPublicationName = null;

		mId = ois.readInt();
		mName = ois.readUTF();
		mPublicationName = ois.readUTF();
		// A count of zero leaves mSearches null, matching asByteArray writing 0 for a null array;
		// an empty array therefore also round-trips to null.
		int s = ois.readInt();
		if( s == 0 )
			mSearches = null;
		else
		{
			mSearches = new Search[s];

			for(int i=0;i<s;i++)
			{
				Search el = new Search();
				el.mPage = ois.readInt();
				el.mTitle = ois.readUTF();
				el.mPicUrl = ois.readUTF();
				el.mText = ois.readUTF();
				mSearches[i] = el;
			}
		}
		

		ois.close();
		bis.close();
	}
	
	/**
	 * Non-static inner class, so each Search belongs to an enclosing instance, and the outer class
	 * reads its private fields directly when serializing.
	 */
	public class Search
	{
		
		private int mPage;
		private String mTitle;
		private String mPicUrl;
		
		private String mText;
		
		public Search()
		{
			mPage = -1;
			mTitle = null;
			mPicUrl = null;
			mText = null;
		}
		
		public int getPage()
		{
			return mPage;
		}

		public String getTitle()
		{
			return mTitle;
		}

		public String getPicUrl()
		{
			return mPicUrl;
		}

		public void setPage(int p)
		{
			mPage = p;
		}

		public void setTitle(String t)
		{
			mTitle = t;
		}

		public void setPicUrl(String p)
		{
			mPicUrl = p;
		}

		public void setText(String t)
		{
			mText = t;
		}

		public String getText()
		{
			return mText;
		}
	}

	public int getIssueId()
	{
		return mId;
	}

	public String getIssueName()
	{
		return mName;
	}

	public String getPublicationName()
	{
		return mPublicationName;
	}

	public void setIssueId(int id)
	{
		mId = id;
	}

	public void setIssueName(String n)
	{
		mName = n;
	}

	public void setPublicationName(String p)
	{
		mPublicationName = p;
	}

	public void setSearchArray(Search[] src)
	{
		mSearches = src;
	}

	public int getSearchArraySize()
	{
		// A null array counts as zero, so callers can loop without a null check.
		return mSearches == null ? 0 : mSearches.length;
	}

	public Search getSearchElementAt( int i )
	{
		// Null array or out-of-range index yields null instead of throwing.
		return (mSearches != null && i >= 0 && i < mSearches.length ) ? mSearches[i] : null;
	}

	public byte[] asByteArray() throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);

		oos.writeInt(mId);
		oos.writeUTF(mName == null ? "" : mName);
		oos.writeUTF(mPublicationName == null ? "" : mPublicationName);
		if( mSearches == null )
			oos.writeInt(0);
		else
		{
			final int s = mSearches.length;
			oos.writeInt(s);

			// Every element must be non-null here, since its fields are read directly.
			for(int i=0;i<s;i++)
			{
				Search el = mSearches[i];
				oos.writeInt( el.mPage );
				oos.writeUTF( el.mTitle == null ? "" : el.mTitle );
				oos.writeUTF( el.mPicUrl == null ? "" : el.mPicUrl );
				oos.writeUTF( el.mText == null ? "" : el.mText );
			}
		}

		oos.flush();
		bos.flush();

		// Taken after flush so all buffered object-stream data is included.
		final byte[] ret = bos.toByteArray();

		oos.close();
		bos.close();

		return ret;
	}
}
