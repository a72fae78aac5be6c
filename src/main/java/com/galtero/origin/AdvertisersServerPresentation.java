/*
 * Holds an issue id, an optional titled Container of advertisers and a separate top-level list of
 * advertisers, each with optional links, and turns that whole tree into a byte array and back.
 * asByteArray writes every field through an ObjectOutputStream in a fixed order, and fromByteArray
 * reads them in exactly that order, so a field added to one must be added to the other at the same
 * position. Empty lists are kept as null arrays and written as a count of zero, and a zero count
 * reads back as null. Container and Advertiser are inner classes, so they need an enclosing
 * instance, and a Link needs an Advertiser.
 */
package com.galtero.origin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class AdvertisersServerPresentation 
{	
	private final String LOG_TAG = this.getClass().getName();
	private Container mContainer = null;
	/**
	 * Top-level advertisers, null rather than a zero-length array when there are none;
	 * getAdvertisersSize reports 0 in that case.
	 */
	private Advertiser mAdvertisers[] = null;
	private int mIssueId;
	
	public AdvertisersServerPresentation(int issueId)
	{
		mIssueId = issueId;
	}
	
	public Container getContainer()
	{
		return mContainer;
	}
	
	public void setContainer(Container container)
	{
		mContainer = container;
	}
	
	public int getAdvertisersSize()
	{
		return mAdvertisers == null ? 0 : mAdvertisers.length;
	}
	
	/**
	 * Callers should check getAdvertisersSize first, since the array is null when the size is 0.
	 */
	public Advertiser getAdvertiserAt(int pos)
	{
		return mAdvertisers[pos];
	}
	
	/**
	 * Copies the list into a new array sized to it, so later changes to the list are not seen
	 * here; a null or empty list stores null.
	 */
	public void setAdvertisers(ArrayList<Advertiser> advrtsrs)
	{
		if(advrtsrs == null || advrtsrs.size() == 0)
			mAdvertisers = null;
		else
		{
			mAdvertisers = new Advertiser[advrtsrs.size()];
			advrtsrs.toArray(mAdvertisers);
		}
	}
			
	public class Advertiser
	{			
		private String mTitle = "";
		private String mUrl = "";
		private String mPhone = "";
		private String mEmail = "";
		private Link mLinks[];
		
		public int getLinksSize()
		{
			return mLinks == null ? 0 : mLinks.length;
		}
		
		public Link getLinkAt(int pos)
		{
			return mLinks[pos];
		}
		
		public void setLinks(ArrayList<Link> links)
		{
			if(links == null || links.size() == 0)
				mLinks = null;
			else
			{
				mLinks = new Link[links.size()];
				links.toArray(mLinks);
			}
		}
		
		public String getTitle()
		{
			return mTitle;
		}
		
		public String getUrl()
		{
			return mUrl;
		}
		
		public String getPhone()
		{
			return mPhone;
		}
		
		public void setTitle(String title)
		{
			mTitle = title;
		}
		
		public void setUrl(String url)
		{
			mUrl = url;
		}
		
		public void setPhone(String phone)
		{
			mPhone = phone;
		}
		
		public String getEmail()
		{
			return mEmail;
		}

		public void setEmail(String email)
		{
			mEmail = email;
		}
		
		public class Link
		{
			/**
			 * Starts at -1 until a page number is set.
			 */
			private int mInternalPageNo = -1;
			private String mUrl = "";
			private int mAdId;
			private int mType;
			/**
			 * Unlike the other strings this one starts null; it is written as an empty string, so
			 * after a round trip a null description comes back as "".
			 */
			private String mDescription;
			public int getInternalPageNo()
			{
				return mInternalPageNo;
			}
			
			public String getUrl()
			{
				return mUrl;
			}
			
			public int getAdId()
			{
				return mAdId;
			}
			
			public int getType()
			{
				return mType;
			}
			
			public String getDescription()
			{
				return mDescription;
			}
			
			public void setInternalPageNo(int no)
			{
				mInternalPageNo = no;
			}
			
			public void setUrl(String url)
			{
				mUrl = url;
			}
			
			public void setAdId(int id)
			{
				mAdId = id;
			}
			
			public void setType(int type)
			{
				mType = type;
			}
			
			public void setDescription(String desc)
			{
				mDescription = desc;
			}
		}
	}
	
	public class Container
	{
		private String mTitle = "";
		private Advertiser mAdvertisers[] = null;
		
		public String getTitle()
		{
			return mTitle;
		}
		
		public int getAdvertisersSize()
		{
			return mAdvertisers == null ? 0 : mAdvertisers.length;
		}
		
		public Advertiser getAdvertiserAt(int pos)
		{
			return mAdvertisers[pos];
		}
		
		public void setTitle(String title)
		{
			mTitle = title;
		}
		
		public void setAdvertisers(ArrayList<Advertiser> advrtsrs)
		{
			if(advrtsrs == null || advrtsrs.size() == 0)
				mAdvertisers = null;
			else
			{
				mAdvertisers = new Advertiser[advrtsrs.size()];
				advrtsrs.toArray(mAdvertisers);
			}
		}
	}

	/**
	 * Writes a count, then for each advertiser four UTF strings, a link count and five fields per
	 * link (int, UTF, int, int, UTF). For example, one advertiser with two links writes 1, four
	 * strings, 2, then ten link fields. Title, url, phone, email and link url must be non-null
	 * here, because writeUTF throws NullPointerException on null.
	 */
	private void writeAdvertisersToStream(Advertiser[] advertisers, ObjectOutputStream oos) throws IOException
	{
		int advertisersSize = advertisers.length;
		oos.writeInt(advertisersSize);
			
		for(int i=0; i < advertisersSize; ++i)
		{
			Advertiser advertiser = advertisers[i];
			
			oos.writeUTF(advertiser.mTitle);
			oos.writeUTF(advertiser.mUrl);
			oos.writeUTF(advertiser.mPhone);
			oos.writeUTF(advertiser.mEmail);
			
			if(advertiser.mLinks == null)
				oos.writeInt(0);
			else
			{
				int linksSize = advertiser.mLinks.length;
				oos.writeInt(linksSize);
				
				for(int j=0; j < linksSize; ++j)
				{
					Advertiser.Link link = advertiser.mLinks[j]; 
					
					oos.writeInt(link.mInternalPageNo);
					oos.writeUTF(link.mUrl);
					oos.writeInt(link.mAdId);
					oos.writeInt(link.mType);
					oos.writeUTF(link.mDescription == null ? "" : link.mDescription);
				}
			}
		}
	}
	
	/**
	 * Layout: issue id, a container flag (0 or 1), the container title and advertiser block when
	 * the flag is 1, then the top-level advertiser block. A null array writes just 0, which the
	 * reader takes as an empty block.
	 */
	public byte[] asByteArray() throws IOException
	{

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);

		oos.writeInt(mIssueId);
		if(mContainer == null)
			oos.writeInt(0);
		else
		{
			oos.writeInt(1);
			oos.writeUTF(mContainer.mTitle);
			if(mContainer.mAdvertisers == null)
				oos.writeInt(0);
			else//container's advertisers 
				writeAdvertisersToStream(mContainer.mAdvertisers, oos);
		}
		
		if(mAdvertisers == null)
			oos.writeInt(0);
		else//global advertisers
			writeAdvertisersToStream(mAdvertisers, oos);
		
		// ObjectOutputStream buffers block data, so it must be flushed before toByteArray or the
		// tail would be missing.
		oos.flush();
		bos.flush();

		byte[] data = bos.toByteArray();

		oos.close();
		bos.close();
		return data;
	}

	/**
	 * Mirrors writeAdvertisersToStream field for field; a count of zero or less yields null, and
	 * so does a link count of zero or less for each advertiser.
	 */
	private Advertiser[] readAdvertisersFromStream(ObjectInputStream ois) throws IOException
	{
		Advertiser[] advertisers = null;
		
		int advertisersSize = ois.readInt();
		if(advertisersSize > 0)
		{
			advertisers = new Advertiser[advertisersSize];
			
			for(int i = 0; i < advertisersSize; ++i)
			{
				advertisers[i] = new Advertiser();
				
				advertisers[i].mTitle = ois.readUTF();
				advertisers[i].mUrl = ois.readUTF();
				advertisers[i].mPhone = ois.readUTF();
				advertisers[i].mEmail = ois.readUTF();
				
				int linksSize = ois.readInt();
				
				advertisers[i].mLinks = null;
				
				if(linksSize > 0)
				{
					advertisers[i].mLinks = new Advertiser.Link[linksSize];
					
					for(int j = 0; j < linksSize; ++j)
					{
						// Link is an inner class of Advertiser, so each one is created through its
						// owning advertiser.
						advertisers[i].mLinks[j] = advertisers[i].new Link();
						advertisers[i].mLinks[j].mInternalPageNo = ois.readInt();
						advertisers[i].mLinks[j].mUrl = ois.readUTF();
						advertisers[i].mLinks[j].mAdId = ois.readInt();
						advertisers[i].mLinks[j].mType = ois.readInt();
						advertisers[i].mLinks[j].mDescription = ois.readUTF(); 
					}
				}
			}
		}
		
		return advertisers;
	}
	
	/**
	 * Replaces all state from data that asByteArray produced; the ObjectInputStream constructor
	 * reads the stream header, so other bytes fail with an IOException.
	 */
	public void fromByteArray(byte[] data) throws IOException {

		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		ObjectInputStream ois = new ObjectInputStream(bis);

		mIssueId = ois.readInt();
		
		// Cleared first so that a stream without a container also drops any container held before.
		mContainer = null;
		
		int containerIsNotNull = ois.readInt();
		
		// Only the value 1 means a container follows; any other value leaves it null and goes
		// straight to the top-level block.
		if(containerIsNotNull == 1)
		{
			mContainer = new Container();
			mContainer.mTitle = ois.readUTF();
			mContainer.mAdvertisers = readAdvertisersFromStream(ois);
		}
		
		mAdvertisers = readAdvertisersFromStream(ois);
		
		ois.close();
		bis.close();
	}
}
