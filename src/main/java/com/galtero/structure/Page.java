package com.galtero.structure;

import android.os.Parcel;
import android.os.Parcelable;

import com.galtero.structure.links.ArticleLink;
import com.galtero.structure.links.AudioLink;
import com.galtero.structure.links.BRCLink;
import com.galtero.structure.links.EmailLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.structure.links.RegularLink;
import com.galtero.structure.links.SWFLink;
import com.galtero.structure.links.VideoMP4Link;

import java.util.Arrays;
import java.util.List;

/**
 * <b>Page entity</b>
 */
public class Page implements Parcelable {
    private static final String LOG_TAG = "Page";

    private int id;
    private int issueId;
    /**
     * Sequential page index.
     *
     */
    private int sequentialPage;
    /**
     * Name of page.
     *
     */
    private String name;

    /**
     * Page file name - plain name of image file of this page without path
     *
     */
    private String largeFileName;

    private String smallFileName;

    /**
     * URL of the large image of this page
     *
     */
    private String largeUrl;

    private String smallUrl;

    private String pdfUrl;

    /**
     * Width of the large image.  <code>-1</code> means not set yet.<br/>
     *
     */
    private int largeViewWidth;
    /**
     * Height of the large image.  <code>-1</code> means not set yet.<br/>
     *
     */
    private int largeViewHeight;

    /**
     * Page status. Page is created with <code>IMAGESTATE_EMPTY</code>,
     * a loaded image is marked with <code>IMAGESTATE_LOAD</code>.
     *
     */
    private byte state;
    /**
     * The Constant IMAGESTATE_EMPTY.
     */
    public static final byte IMAGESTATE_EMPTY = 0;
    /**
     * The Constant IMAGESTATE_LOAD.
     */
    public static final byte IMAGESTATE_LOAD = 1;


    private String contentType;
    
    /**
     * Page number.
     *
     */
    private int number;


    /**
     * <code>true</code> if page is marked by user as favorite<br/>
     *
     */
    private boolean isFavorite;

    /**
     * List of links on the page
     *
     */
    private Link[] links;

    /**
     * Interstitial page, or <code>null</code>.
     *
     */
    private Page interstitial;

    private Page[] mVerticalPages;
    private boolean requiredReload;
    private String musicUrl;
    private boolean musicAutostart = false;
    private int musicSequentialPageEnd = -5;
    
    /**
     * Instantiates a new page.
     *
     * @param issueId Issue id
     * @param id Page id
     * @param sequentialPage Sequential page number of the article;
     * @param name Name of the page
     */
    public Page(int issueId, int id, int sequentialPage, String name) {
        this.id = id;
        this.sequentialPage = sequentialPage;
        this.issueId = issueId;
        this.name = name;
        this.largeFileName = null;
        this.largeUrl = null;
        this.smallFileName = null;
        this.smallUrl = null;
        this.largeViewHeight = -1;
        this.largeViewWidth = -1;
        this.state = Page.IMAGESTATE_EMPTY;
        this.isFavorite = false;
        this.links = null;
        this.interstitial = null;
        this.mVerticalPages = null;
    }

    public void setRequiredReload(boolean reload) {
    	this.requiredReload = reload;
    }
    
    public void setMusicUrl(String url) {
    	this.musicUrl = url;
    }
    public void setMusicAutoStart(boolean t) {
    	this.musicAutostart = t;
    }
    public boolean getMusicAutostart() {
    	return this.musicAutostart;
    }
    public String getMusicUrl() {
    	return this.musicUrl;
    }
    public void setMusicSequentialPageEnd(int end) {
    	this.musicSequentialPageEnd = end;
    }
    public int getMusicSequentialPageEnd() {
    	return musicSequentialPageEnd;
    }

    /**
     * Returns the reload flag and resets it.
     */
    public boolean isRequiredReload() {
        boolean t = this.requiredReload;
        this.requiredReload = false;
        return t;
    }

    public int getIssueId() {
        return issueId;
    }

    public int getId() {
        return id;
    }
    
    /**
     * Gets the sequential page index.
     * @return the sequential page index
     */
    public int getSequentialPage() {
    	return sequentialPage;
    }

    public String getName() {
        return name;
    }

    /**
     * Gets the number.
     * @return the page number
     */
    public int getNumber() {
        return number;
    }

    /**
     * Sets the page number.
     *
     * @param number the new number
     */
    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * Gets the large (high resolution) image file name without path.
     *
     * @return the large file name
     */
    public String getLargeFileName() {
        return largeFileName;
    }

    /**
     * Sets the large file name.
     *
     * @param largeFileName the new large file name
     */
    public void setLargeFileName(String largeFileName) {
    	this.largeFileName = largeFileName;
    }

    /**
     * Gets the small (scale for using in magazine view) image file name without path.
     *
     * @return the small file name
     */
    public String getSmallFileName() {
        return smallFileName;
    }

    /**
     * Sets the small file name.
     *
     * @param smallFileName the new small file name
     */
    public void setSmallFileName(String smallFileName) {
    	this.smallFileName = smallFileName;
    }

    /**
     * Gets the small url of the image.
     *
     * @return the small url
     */
    public String getSmallUrl() {
        return smallUrl;
    }

    /**
     * Sets the small url.
     *
     * @param smallUrl the new small url
     */
    public void setSmallUrl(String smallUrl) {
        this.smallUrl = smallUrl;
    }

    /**
     * Gets the large url of the image.
     *
     * @return the large url
     */
    public String getLargeUrl() {
        return largeUrl;
    }

    /**
     * Sets the large url.
     *
     * @param largeUrl the new large url
     */
    public void setLargeUrl(String largeUrl) {
        this.largeUrl = largeUrl;
    }

    /**
     * Gets the width of large view.
     *
     * @return the large view width
     */
    public int getLargeViewWidth() {
        return largeViewWidth;
    }

    /**
     * Sets the large view width.
     *
     * @param largeViewWidth the new large view width
     */
    public void setLargeViewWidth(int largeViewWidth) {
        this.largeViewWidth = largeViewWidth;
    }

    /**
     * Gets the height of large view.
     *
     * @return the large view height
     */
    public int getLargeViewHeight() {
        return largeViewHeight;
    }

    /**
     * Sets the large view height.
     *
     * @param largeViewHeight the new large view height
     */
    public void setLargeViewHeight(int largeViewHeight) {
        this.largeViewHeight = largeViewHeight;
    }

    /**
     * Gets the page status.
     *
     * @return the Page status
     */
    public byte getState() {
        return state;
    }

    /**
     * Sets the page status.
     *
     * @param stage the Page status to set
     */
    public void setState(byte stage) {
        state = stage;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder(String.valueOf(name))
            .append(" (").append(number).append(")");
        return str.toString();
    }

    /**
     * Checks if the page is marked by user as favorite.
     *
     * @return <code>true</code> if the page is marked as favorite
     */
    public boolean isFavorite() {
        return isFavorite;
    }

    /**
     * Sets the favorite.
     *
     * @param isFavorite the new favorite
     */
    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    /**
     * Sets the links; an empty or <code>null</code> list clears them.
     *
     * @param links the links to set
     */
    public void setLinks(List<Link> links) {
    	if (links == null || links.size() == 0) {
    		this.links = null;
    	} else {
    		this.links = new Link[links.size()];
    		links.toArray(this.links);
    	}
    }
    
    /**
     * Get links size.
     * @return Links array size
     */
    public int getLinksSize() {
    	return (this.links == null ? 0 : this.links.length);
    }
    
    /**
     * Get links element
     * @param i element number (must be less than links size)
     * @return Link object
     */
    public  Link getLinkAt(int i) {
    	return this.links[i];
    }
    
    /**
     * Get links as list.
     * @return Link list or <code>null</code>
     */
    public List<Link> getLinksAsList() {
    	List<Link> l = null; 
    	if (this.links != null) {
    	    l = Arrays.asList(this.links);
    	}
    	return l;
    }

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Android looks up this field by the name CREATOR when rebuilding a Page from a parcel.
	 */
	public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
        public Page createFromParcel(Parcel in) {
            return new Page(in);
        }

        public Page[] newArray(int size) {
            return new Page[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding, removing or
     * reordering a field on one side means changing the other in the same way, or every later
     * value is read from the wrong place.
     */
    private Page(Parcel in) {
    	id = in.readInt();
    	sequentialPage = in.readInt();
    	issueId = in.readInt();
    	name = in.readString();
    	largeFileName = in.readString();
    	smallFileName = in.readString();
    	number = in.readInt();
    	smallUrl = in.readString();
    	largeUrl = in.readString();
    	pdfUrl = in.readString();
    	largeViewWidth = in.readInt();
    	largeViewHeight = in.readInt();
    	state = in.readByte();
    	isFavorite = (in.readInt() != 0);
    	contentType = in.readString();
    	requiredReload = (in.readInt() != 0);
    	musicUrl = in.readString();
    	musicAutostart = (in.readInt() != 0);
    	musicSequentialPageEnd = in.readInt();
    	links = Page.readLinksFromParcel(in);
    	// The interstitial is sent as an int flag (1 or 0) followed, only when set, by the full
    	// nested page. That nested page carries its own links, interstitial and vertical pages.
    	boolean interpage = (in.readInt() != 0);
    	if (interpage) {
    		interstitial = new Page(in);
    	} else {
    		interstitial = null;
    	}
    	// A count of 0 stands for both a null and an empty array, so an empty vertical array comes
    	// back as null.
    	int verticals = in.readInt();
    	if (verticals != 0) {
    		mVerticalPages = new Page[verticals];
    		for (int k = 0; k < verticals; k++) {
    			// Each vertical page is read with this same constructor, matching the plain
    			// writeToParcel calls on the writing side.
    			mVerticalPages[k] = new Page(in);
    		}
    	} else {
    		mVerticalPages = null;
    	}
    }

    /* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(sequentialPage);
		dest.writeInt(issueId);
		dest.writeString(name);
		dest.writeString(largeFileName);
		dest.writeString(smallFileName);
		dest.writeInt(number);
		dest.writeString(smallUrl);
		dest.writeString(largeUrl);
		dest.writeString(pdfUrl);
		dest.writeInt(largeViewWidth);
		dest.writeInt(largeViewHeight);
		dest.writeByte(state);
		dest.writeInt(isFavorite ? 1 : 0);
		dest.writeString(contentType);
		dest.writeInt(requiredReload ? 1 : 0);
		dest.writeString(musicUrl);
		dest.writeInt(musicAutostart ? 1 : 0);
		dest.writeInt(musicSequentialPageEnd);
		// With no links (null), only the count 0 is written. setLinks never stores an empty array,
		// so a page's links survive the round trip unchanged.
		Page.writeLinksToParcel(dest, links);
		dest.writeInt(interstitial == null ? 0 : 1);
		if (interstitial != null) {
			interstitial.writeToParcel(dest, flags);
		}
		dest.writeInt(mVerticalPages != null ? mVerticalPages.length : 0);
		if (mVerticalPages != null && mVerticalPages.length > 0) {
			for (Page vp : mVerticalPages) {
				vp.writeToParcel(dest, flags);
			}
		}
	}
	
    /**
     * Layout per link: type, issue id, page id, then the common fields, then the extra fields for
     * types 6, 4, 7 and 2. readLinksFromParcel expects the same order, because it needs type,
     * issue id and page id before it can construct the link.
     */
    public static void writeLinksToParcel(Parcel dest, Link[] linx) {
		if (linx == null) {
	    	dest.writeInt(0);
		} else {
			int linksNum = linx.length;
	    	dest.writeInt(linksNum);
	    	for (int i = 0; i < linksNum; i++) {
	    		Link e = linx[i];
	    		int type = e.getType();
	    		dest.writeInt(type);
	    		dest.writeInt(e.getIssueId());
	    		dest.writeInt(e.getPageId());
	    		dest.writeInt(e.getId());
	    		dest.writeString(e.getName());
	    		dest.writeString(e.getDescription());
	    		dest.writeString(e.getUrl());
	    		dest.writeString(e.getAdvertiserOmnitureString());
	    		dest.writeFloat(e.getX1());
	    		dest.writeFloat(e.getY1());
	    		dest.writeFloat(e.getX2());
	    		dest.writeFloat(e.getY2());
	    		dest.writeInt(e.getAlpha());
	    		dest.writeInt(e.getColor());
	    		dest.writeInt(e.getAdvertiserId());
	    		dest.writeInt(e.getRolloverId());
	    		// Only these types write extra fields, and the switch in readLinksFromParcel must
	    		// read exactly the same extras for the same type codes.
	    		switch(type) {
	    		case 6: // article link
	    		{
	    			ArticleLink ep = (ArticleLink)e;
	    			// A 0 or 1 flag comes before the content, so that a missing content is read
	    			// back as no content rather than as empty fields.
	    			if (ep.getContent() == null) {
	        			dest.writeInt(0);
	    			} else {
	    				dest.writeInt(1);
		    			Content cn = ep.getContent();
		    			dest.writeInt(cn.getId());
		    			dest.writeString(cn.getShareUrl());
	        			dest.writeInt(cn.getPageNumber());
	        			dest.writeString(cn.getTitle());
	        			dest.writeString(cn.getAuthor());
	        			dest.writeString(cn.getNote());
	    			}
	    		}
	    		break;
	    		case 4: // page link
	    		{
	    			PageLink ep = (PageLink)e;
	    			dest.writeInt(ep.getPageNumber());
	    		}
	    		break;
	    		case 7: // SWF link
	    		{
	    			SWFLink ep = (SWFLink)e;
	    			dest.writeInt(ep.isKeepOriginalSize() ? 1 : 0);
	    		}
	    		break;
	    		case 2: // MP4 video link
	    		{
	    			VideoMP4Link ep = (VideoMP4Link)e;
	    			dest.writeInt(ep.isAutoPlay() ? 1 : 0);
	    		}
	    		break;
	    		}        		
	    	}
		}
    }
    
    public static Link[] readLinksFromParcel(Parcel in) {
    	Link[] linx = null;
    	int linksNum = in.readInt();
    	if (linksNum > 0) {
        	linx = new Link[linksNum];
        	for (int i = 0; i < linksNum; i++) {
        		Link e = null;
        		// These three come first because the concrete link class and its constructor
        		// arguments depend on them.
        		int type = in.readInt();
        		int issueid = in.readInt();
        		int pageId = in.readInt();
        		switch (type) {
            	case 1: // regular link
            		e = new RegularLink(issueid, pageId);
            		break;
            	case 3: // e-mail link
            		e = new EmailLink(issueid, pageId);
            		break;
            	case 5: // audio link
            		e = new AudioLink(issueid, pageId);
            		break;
            	case 2: // MP4 video link
            		e = new VideoMP4Link(issueid, pageId);
            		break;
            	case 7: // SWF link
            		e = new SWFLink(issueid, pageId);
            		break;
            	case 10: // BRC link
            		e = new BRCLink(issueid, pageId);
            		break;
            	case 4: // page link
            		e = new PageLink(issueid, pageId);
            		break;
            	case 6: // article link
            		e = new ArticleLink(issueid, pageId);
            		break;
        		}
        		e.setId(in.readInt());
	    		e.setName(in.readString());
	    		e.setDescription(in.readString());
	    		e.setUrl(in.readString());
	    		e.setAdvertiserOmnitureString(in.readString());
	    		e.setX1(in.readFloat());
	    		e.setY1(in.readFloat());
	    		e.setX2(in.readFloat());
	    		e.setY2(in.readFloat());
	    		e.setAlpha(in.readInt());
	    		e.setColor(in.readInt());
	    		e.setAdvertiserId(in.readInt());
	    		e.setRolloverId(in.readInt());
        		// Reads the type-specific extras after the common fields, mirroring the switch in
        		// writeLinksToParcel.
        		switch(type) {
        		case 6: // article link
        		{
        			ArticleLink ep = (ArticleLink)e;
        			if (in.readInt() != 0) {
	        			// The values are read in the order they were written (id, share URL, page
	        			// number, title, author, note) and then passed in Content's own argument
	        			// order. The page id comes from the link rather than from the parcel.
	        			int id = in.readInt();
	        			String shareUrl = in.readString();
	        			int pagenum = in.readInt();
	        			String title = in.readString();
	        			String author = in.readString();
	        			String note = in.readString();
	        			Content cn = new Content(e.getPageId(), id, shareUrl, title, author, pagenum, note);
	        			ep.setContent(cn);
        			}
        		}
        		break;
        		case 4: // page link
        		{
        			PageLink ep = (PageLink)e;
        			ep.setPageNumber(in.readInt());
        		}
        		break;
        		case 7: // SWF link
        		{
        			SWFLink ep = (SWFLink)e;
        			// The writer only puts 1 or 0 here, so "> 0" and the "== 1" used for auto-play
        			// read these flags the same way.
        			ep.setKeepOriginalSize(in.readInt() > 0 ? true : false);
        		}
        		break;
        		case 2: // MP4 video link
        		{
        			VideoMP4Link ep = (VideoMP4Link)e;
        			ep.setAutoPlay((in.readInt() == 1 ? true : false));
        		}
        		break;
        		}
        		linx[i] = e;
        	}
    	}
    	return linx;
    }
    
    /**
     * @return the contentType
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * @param contentType the contentType to set
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * @return the pdfUrl
     */
    public String getPdfUrl() {
        return pdfUrl;
    }

    /**
     * @param pdfUrl the pdfUrl to set
     */
    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

	public Page getInterstitial() {
		return interstitial;
	}

	public void setInterstitial(Page interstitial) {
		this.interstitial = interstitial;
	}
	
	public void setVerticalPages(Page[] verticals) {
		mVerticalPages = verticals;
	}
	
	public Page[] getVerticalPages() {
		return mVerticalPages;
	}
}
