/*
 * Holds the data for a rollover link: display colors with flags recording which ones were set,
 * texts, image and purchase URLs, brand and category details, and a list of SKU entries. Image
 * paths that start with "/" are resolved against the PUBLICATION_URL string resource. SKU images
 * are resolved against the BASE_URL resource. verifyResourceURLs uses these resolved URLs to list
 * the images the file cache does not hold yet. copy and copyRolloverData duplicate the rollover
 * fields and make a new SKUElement for each entry, and getDefaultAction wraps the link in a
 * RolloverAction.
 */
package com.galtero.structure.links;

import android.content.Context;
import android.content.res.Resources;

import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.ui.action.Action;
import com.galtero.ui.action.RolloverAction;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;
import java.util.List;

public class RolloverLink extends Link {

	/**
	 * SKU entries shown with this rollover. The list starts empty, and copy and copyRolloverData
	 * replace it with a new list of copied elements rather than adding to it.
	 */
	private ArrayList<SKUElement> mSKUList = new ArrayList<SKUElement>();
	private int mPageId;
	private int mOutlineColor;
	private int mBoxfillColor;
	private int mTitleColor;
	private int mDescColor;
	private int mPriceColor;
	private int mLinksColor;
	private boolean mSticky;
	private String mImageURL;
	private String mLargeImageURL;
	private String mTitle;
	private String mDescription;
	private String mDescriptionLong;
	private String mMobileLinkText;
	private String mPrice;
	private String mPurchaseURL;
	private String mWishList;
	private String mFooter;
	private String mFooterURL;
	private int mLinkId;
	private int mFeatured;
	private int mJPGWidth;
	private int mJPGHeight;
	private String mSKUCategoryName;
	private int mSKUCategoryId;
	private String mBrandName;
	private int mBrandId;
	
	private boolean mShadow;
	/**
	 * Each flag becomes true only when its color setter runs, and nothing here clears it. Callers
	 * use the flags to tell a color that was never given from one whose value happens to be 0.
	 */
	private boolean mIsTitleColorSet;
	private boolean mIsDescColorSet;
	private boolean mIsPriceColorSet;
	private boolean mIsLinksColorSet;
	private boolean mIsAddedToWishList;
	private boolean mIsOutlineColorSet;
	private boolean mIsBoxfillColorSet;
	
	/**
	 * Loads the wish-list and view-details texts from string resources first. They therefore have
	 * values even when setWishlist or setViewDetailsText is never called or only gets blank input.
	 * Needs the application instance to exist when the link is built.
	 */
	public RolloverLink(int issueId, int pageId) {
		super(issueId, pageId, 12);
		final Resources rs = GalteRoApplication.getInstance()
				.getResources();
		mWishList = rs.getString(R.string.rollover_addtowishlist); 
		mMobileLinkText = rs.getString(R.string.rollover_buy_now);
	}

	/**
	 * Builds a new RolloverLink, copies the base fields through copyBaseFields, then copies every
	 * rollover field. Strings are shared because they are immutable, while each SKU element is
	 * copied, so editing an element in the copy leaves the source unchanged. A null SKU list stays
	 * null, and an empty one becomes a new empty list.
	 */
	@Override
	public Link copy() {
		final RolloverLink ret = new RolloverLink(-1, -1);
		this.copyBaseFields(ret);
		ret.mPageId = this.mPageId;
		ret.mIsOutlineColorSet = this.mIsOutlineColorSet;
		ret.mOutlineColor = this.mOutlineColor;
		ret.mSticky = this.mSticky;
		ret.mIsBoxfillColorSet = this.mIsBoxfillColorSet;
		ret.mBoxfillColor = this.mBoxfillColor;
		ret.mIsTitleColorSet = this.mIsTitleColorSet;
		ret.mTitleColor = this.mTitleColor;
		ret.mIsDescColorSet = this.mIsDescColorSet;
		ret.mDescColor = this.mDescColor;
		ret.mIsPriceColorSet = this.mIsPriceColorSet;
		ret.mPriceColor = this.mPriceColor;
		ret.mIsLinksColorSet = this.mIsLinksColorSet;
		ret.mLinksColor = this.mLinksColor;
		ret.mShadow = this.mShadow;
		ret.mPrice = this.mPrice;
		ret.mImageURL = this.mImageURL;
		ret.mLargeImageURL = this.mLargeImageURL;
		ret.mTitle = this.mTitle;
		ret.mDescription = this.mDescription;
		ret.mDescriptionLong = this.mDescriptionLong;
		ret.mLinkId = this.mLinkId;
		ret.mFeatured = this.mFeatured;
		ret.mPurchaseURL = this.mPurchaseURL;
		ret.mJPGWidth = this.mJPGWidth;
		ret.mJPGHeight = this.mJPGHeight;
		ret.mSKUCategoryName = this.mSKUCategoryName;
		ret.mBrandName = this.mBrandName;
		ret.mSKUCategoryId = this.mSKUCategoryId;
		ret.mBrandId = this.mBrandId;
		ret.mFooter = this.mFooter;
		ret.mFooterURL = this.mFooterURL;
		ret.mWishList = this.mWishList;
		ret.mMobileLinkText = this.mMobileLinkText;
		ret.mIsAddedToWishList = this.mIsAddedToWishList;
		ret.mSKUList = (this.mSKUList==null)?null:new ArrayList<SKUElement>();
		if(this.mSKUList != null && this.mSKUList.size()>0) {
			for(SKUElement elt : this.mSKUList) {
				ret.mSKUList.add(new SKUElement(elt));
			}			
		}
		return ret;
	}

	/**
	 * Overwrites this link's rollover fields with those of the given link but leaves the base Link
	 * fields alone, unlike copy. Its field list mirrors copy, so a new field has to be added to
	 * both methods. The SKU list is replaced by a new list of copied elements, not merged with the
	 * current one.
	 */
	public void copyRolloverData(RolloverLink fakeLink) {
		this.mPageId = fakeLink.mPageId;
		this.mIsOutlineColorSet = fakeLink.mIsOutlineColorSet;
		this.mOutlineColor = fakeLink.mOutlineColor;
		this.mSticky = fakeLink.mSticky;
		this.mIsBoxfillColorSet = fakeLink.mIsBoxfillColorSet;
		this.mBoxfillColor = fakeLink.mBoxfillColor;
		this.mIsTitleColorSet = fakeLink.mIsTitleColorSet;
		this.mTitleColor = fakeLink.mTitleColor;
		this.mIsDescColorSet = fakeLink.mIsDescColorSet;
		this.mDescColor = fakeLink.mDescColor;
		this.mIsPriceColorSet = fakeLink.mIsPriceColorSet;
		this.mPriceColor = fakeLink.mPriceColor;
		this.mIsLinksColorSet = fakeLink.mIsLinksColorSet;
		this.mLinksColor = fakeLink.mLinksColor;
		this.mShadow = fakeLink.mShadow;
		this.mPrice = fakeLink.mPrice;
		this.mImageURL = fakeLink.mImageURL;
		this.mLargeImageURL = fakeLink.mLargeImageURL;
		this.mTitle = fakeLink.mTitle;
		this.mDescription = fakeLink.mDescription;
		this.mDescriptionLong = fakeLink.mDescriptionLong;
		this.mLinkId = fakeLink.mLinkId;
		this.mFeatured = fakeLink.mFeatured;
		this.mPurchaseURL = fakeLink.mPurchaseURL;
		this.mJPGWidth = fakeLink.mJPGWidth;
		this.mJPGHeight = fakeLink.mJPGHeight;
		this.mSKUCategoryName = fakeLink.mSKUCategoryName;
		this.mBrandName = fakeLink.mBrandName;
		this.mSKUCategoryId = fakeLink.mSKUCategoryId;
		this.mBrandId = fakeLink.mBrandId;
		this.mFooter = fakeLink.mFooter;
		this.mFooterURL = fakeLink.mFooterURL;
		this.mWishList = fakeLink.mWishList;
		this.mMobileLinkText = fakeLink.mMobileLinkText;
		this.mIsAddedToWishList = fakeLink.mIsAddedToWishList;
		this.mSKUList = (fakeLink.mSKUList==null)?null:new ArrayList<SKUElement>();
		if(fakeLink.mSKUList != null && fakeLink.mSKUList.size()>0) {
			for(SKUElement elt : fakeLink.mSKUList) {
				this.mSKUList.add(new SKUElement(elt));
			}			
		}		
	}
	
	@Override
	public void action(Context parent) {
	}

	/**
	 * Returns the resolved image URLs for which the file cache's checkFile gives null: the main
	 * image, then the large image, then each SKU's absolute image URL. Null SKU URLs and
	 * duplicates are skipped. For example, if the large image resolves to the same URL as the main
	 * image and neither is cached, the list holds that URL once. An empty list means every image
	 * was found.
	 */
	public List<String> verifyResourceURLs() {
		FileCache fc = GalteRoApplication.getInstance().getFileCacheInstance();
		ArrayList<String> ret = new ArrayList<String>();
		String s = this.getImageUrl();
		String s2 = this.getLargeImageUrl();

		if(fc.checkFile(s) == null) {
			ret.add(s);
		}
		if(s2 != null) {
			if(fc.checkFile(s2) == null) {
				if(ret.contains(s2) == false) {
					ret.add(s2);
				}
			}
		}
		int i = 0;
		int j = mSKUList.size();
		String skuURL;
		if(j>0) { // there are SKUs...
			for(; i<j; i++) {
				skuURL = mSKUList.get(i).getAbsImageURL();
				if(skuURL != null) {
					if(fc.checkFile(skuURL) == null) {
						if(ret.contains(skuURL) == false) {
							ret.add(skuURL);
						}
					}
				}
			}
		}	

		return ret;
	}

	/**
	 * Each call builds a new RolloverAction bound to the given context and this link.
	 */
	@Override
	public Action getDefaultAction(Context parent) {
		final RolloverAction ret = new RolloverAction(parent, this);
		return ret;
	}

	/**
	 * Sets this class's own mPageId, which the constructor leaves at 0 and which copy and
	 * copyRolloverData carry over. It is separate from the page id passed to the base constructor.
	 */
	public void setPageId(int pageId) {
		mPageId = pageId;
	}

	public boolean hasOutlineColor() {
		return mIsOutlineColorSet;
	}
	public int getOutlineColor() {
		return mOutlineColor;
	}
	public void setOutlineColor(int outlineColor) {
		mOutlineColor = outlineColor;
		mIsOutlineColorSet = true;
	}

	public boolean isSticky() {
		return mSticky;
	}
	public void setSticky(boolean sticky) {
		mSticky = sticky;
	}

	public boolean hasBoxfillColor() {
		return mIsBoxfillColorSet;
	}
	public int getBoxfillColor() {
		return mBoxfillColor;
	}
	public void setBoxfillColor(int boxfillColor) {
		mBoxfillColor = boxfillColor;
		mIsBoxfillColorSet = true;
	}
	
	public boolean hasTitleColor() {
		return mIsTitleColorSet;
	}
	public int getTitleColor() {
		return mTitleColor;
	}
	public void setTitleColor(int titleColor) {
		mTitleColor = titleColor;
		mIsTitleColorSet = true;
	}

	public boolean hasDescriptionColor() {
		return mIsDescColorSet;
	}
	public int getDescriptionColor() {
		return mDescColor;
	}
	public void setDescriptionColor(int descColor) {
		mDescColor = descColor;
		mIsDescColorSet = true;
	}

	public boolean hasPriceColor() {
		return mIsPriceColorSet;
	}
	public int getPriceColor() {
		return mPriceColor;
	}
	public void setPriceColor(int priceColor) {
		mPriceColor = priceColor;
		mIsPriceColorSet = true;
	}

	public boolean hasLinksColor() {
		return mIsLinksColorSet;
	}
	public int getLinksColor() {
		return mLinksColor;
	}
	public void setLinksColor(int linksColor) {
		mLinksColor = linksColor;
		mIsLinksColorSet = true;
	}

	public boolean isShadowed() {
		return mShadow;
	}
	public void setShadowed(boolean shadow) {
		mShadow = shadow;
	}
	
	public String getPrice() {
		return mPrice;
	}
	public void setPrice(String price) {
		mPrice = price;
	}

	/**
	 * Returns null for a null or blank stored path. A path starting with "/" loses that slash and
	 * is appended to the PUBLICATION_URL string resource, so "/img/a.jpg" becomes PUBLICATION_URL
	 * followed by "img/a.jpg". Any other value, such as a full URL, is returned unchanged.
	 */
	public String getImageUrl() {
		String ret = null;
		if (mImageURL != null && !mImageURL.trim().equals("")) {
			if (mImageURL.startsWith("/")) {
				final StringBuilder rb = new StringBuilder(GalteRoApplication.getInstance()
						.getResources().getString(R.string.PUBLICATION_URL));
				rb.append(mImageURL.substring(1));
				ret = rb.toString();
			} else {
				ret = mImageURL;
			}
		}
		return ret;
	}
	public void setImageUrl(String imageUrl) {
		mImageURL = imageUrl;
	}

	/**
	 * Resolves the large image path by the same rules as getImageUrl. A null result makes
	 * verifyResourceURLs skip the large image.
	 */
	public String getLargeImageUrl() {
		String ret = null;
		if (mLargeImageURL != null && !mLargeImageURL.trim().equals("")) {
			if (mLargeImageURL.startsWith("/")) {
				final StringBuilder rb = new StringBuilder(GalteRoApplication.getInstance()
						.getResources().getString(R.string.PUBLICATION_URL));
				rb.append(mLargeImageURL.substring(1));
				ret = rb.toString();
			} else {
				ret = mLargeImageURL;
			}
		}
		return ret;
	}
	public void setLargeImageUrl(String largeImageUrl) {
		mLargeImageURL = largeImageUrl;
	}

	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		mTitle = title;
	}

	public String getRolloverDescription() {
		return mDescription;
	}
	public void setRolloverDescription(String description) {
		mDescription = description;
	}
	public String getDescriptionLong() {
		return mDescriptionLong;
	}
	public void setDescriptionLong(String description_long) {
		this.mDescriptionLong = description_long;
	}

	/**
	 * Null or blank text is ignored and the current value is kept. That value starts as the
	 * buy-now string resource.
	 */
	public void setViewDetailsText(String link_text) { 
		if(link_text != null && !link_text.trim().equals("")) {
			mMobileLinkText = link_text;
		}
	}
	public String getViewDetailsText() {
		return mMobileLinkText;
	}

	public int getLinkId() {
		return mLinkId;
	}
	public void setLinkId(int linkId) {
		mLinkId = linkId;
	}

	public int getFeatured() {
		return mFeatured;
	}
	public void setFeatured(int featured) {
		mFeatured = featured;
	}

	public String getPurchaseUrl() {
		return mPurchaseURL;
	}
	public void setPurchaseUrl(String purchaseUrl) {
		mPurchaseURL = purchaseUrl;
	}

	public int getJpgWidth() {
		return mJPGWidth;
	}
	public void setJpgWidth(int jpgWidth) {
		mJPGWidth = jpgWidth;
	}

	public int getJpgHeight() {
		return mJPGHeight;
	}
	public void setJpgHeight(int jpgHeight) {
		mJPGHeight = jpgHeight;
	}

	public String getSkuCategoryName() {
		return mSKUCategoryName;
	}
	public void setSkuCategoryName(String SKUCategoryName) {
		this.mSKUCategoryName = SKUCategoryName;
	}

	public String getBrandName() {
		return mBrandName;
	}
	public void setBrandName(String brandName) {
		mBrandName = brandName;
	}

	public int getBrandId() {
		return mBrandId;
	}
	public void setBrandId(int brandId) {
		mBrandId = brandId;
	}

	public int getSkuCategoryId() {
		return mSKUCategoryId;
	}
	public void setSkuCategoryId(int sKUCategoryId) {
		mSKUCategoryId = sKUCategoryId;
	}

	public String getFooter() {
		return mFooter;
	}
	public void setFooter(String footer) {
		mFooter = footer;
	}

	public String getWishList() {
		return mWishList;
	}
	/**
	 * Same rule as setViewDetailsText: null or blank input keeps the current text, which starts as
	 * the add-to-wish-list resource string.
	 */
	public void setWishlist(String wishList) {
		if(wishList != null && !wishList.trim().equals("")) {
			mWishList = wishList;
		}
	}

	public void setFooterUrl(String footerUrl) {
		mFooterURL = footerUrl;
	}
	public String getFooterUrl() {
		return mFooterURL;
	}

	public void setAddedToWishlist(boolean isAddedToWishList) {
		this.mIsAddedToWishList = isAddedToWishList;
	}
	public boolean isAddedToWishlist() {
		return mIsAddedToWishList;
	}

	public void addSkuElement(SKUElement skuElement) {
		mSKUList.add(skuElement);
	}
	/**
	 * Throws IndexOutOfBoundsException when i is outside 0 to getSkuListSize() minus one.
	 */
	public SKUElement getSkuElement(int i) {
		return mSKUList.get(i);
	}
	public int getSkuListSize() {
		return mSKUList.size();
	}
	/**
	 * Returns the internal list itself, so changes made through it change this link's SKUs
	 * directly.
	 */
	public ArrayList<SKUElement> getSkuAsList() {
		return mSKUList;
	}
	
	/**
	 * Non-static inner class, so each instance is tied to an enclosing RolloverLink when created.
	 * Holds one product entry with its ids, texts, price data and image location.
	 */
	public class SKUElement implements Cloneable {
		private int mId, mOldId;
		private String mSku, mName, mDesc;
		private int mUnitType;
		private String mPrice;
		private int mParentPageId;
		private int mBrandId;
		private int mSkuCategoryId;
		private String mLocalPath;
		private String mFilename;
		private String mUrl;
		private String mCurrency;
		private String mPriceDesc;
		private int mFeatured = -1;
		private String mBrandName;
		private String mSKUCategoryName;
		private String mImageURL;
		
		/**
		 * Uses -1 for brand, category, unit type, old id and featured, while the SKU id and the
		 * parent page id start at 0.
		 */
		public SKUElement() {
			this.mBrandId = -1;
			this.mSkuCategoryId = -1;
			this.mUnitType = -1;
			this.mOldId = -1;
			this.mFeatured = -1;
		}
		
		/**
		 * Field-by-field copy used by copy and copyRolloverData. It rejects null with
		 * IllegalArgumentException. String fields are shared, which is harmless because strings
		 * are immutable.
		 */
		protected SKUElement(SKUElement elt) {
			if(elt == null) throw new IllegalArgumentException("Can't clone null rollover SKU object");
			
			mId = elt.mId;
			mOldId = elt.mOldId;
			mSku = elt.mSku;
			mName = elt.mName;
			mDesc = elt.mDesc;
			mUnitType = elt.mUnitType;
			mPrice = elt.mPrice;
			mParentPageId = elt.mParentPageId;
			mBrandId = elt.mBrandId;
			mSkuCategoryId = elt.mSkuCategoryId;
			mLocalPath = elt.mLocalPath;
			mFilename = elt.mFilename;
			mUrl = elt.mUrl;
			mCurrency = elt.mCurrency;
			mPriceDesc = elt.mPriceDesc;
			mFeatured = elt.mFeatured;
			mBrandName = elt.mBrandName;
			mSKUCategoryName = elt.mSKUCategoryName;
			mImageURL = elt.mImageURL;
		}

		public void setLocalPath(String path) {
			this.mLocalPath = path;
		}

		public String getLocalPath() {
			return mLocalPath;
		}

		public void setFilename(String filename) {
			this.mFilename = filename;
		}

		public String getFilename() {
			return mFilename;
		}

		public void setImageURL(String image_url) {
			this.mImageURL = image_url;
		}

		public String getImageURL() {
			return mImageURL;
		}

		/**
		 * Joins the BASE_URL resource, mLocalPath and mImageURL with no separator added, so
		 * mLocalPath must carry any slashes. For example, a local path "p/" and an image "x.jpg"
		 * give BASE_URL followed by "p/x.jpg". Returns null if either part is null, and
		 * verifyResourceURLs then skips this SKU.
		 */
		public String getAbsImageURL() {
			final StringBuilder bldr = new StringBuilder(GalteRoApplication.getInstance()
					.getResources().getString(R.string.BASE_URL));
			String ret = null;
			if(mLocalPath != null && mImageURL != null) {
				bldr.append(mLocalPath);
				bldr.append(mImageURL);
				ret = bldr.toString();
			}
			return ret;
		}
		
		public void setParentPageId(int parent_page_id) {
			this.mParentPageId = parent_page_id;
		}

		public int getParentPageId() {
			return mParentPageId;
		}

		public void setSkuId(int id) {
			this.mId = id;
		}

		public int getSkuId() {
			return mId;
		}

		public void setOldId(int old_id) {
			this.mOldId = old_id;
		}

		public int getOldId() {
			return mOldId;
		}

		public void setSku(String sku) {
			this.mSku = sku;
		}

		public String getSku() {
			return mSku;
		}

		public void setName(String name) {
			this.mName = name;
		}

		public String getName() {
			return mName;
		}

		public void setDesc(String desc) {
			this.mDesc = desc;
		}

		public String getDesc() {
			return mDesc;
		}

		public void setUnitType(int unit_type) {
			this.mUnitType = unit_type;
		}

		public int getUnitType() {
			return mUnitType;
		}

		public void setPrice(String price) {
			this.mPrice = price;
		}

		public String getPrice() {
			return mPrice;
		}

		public void setBrandId(int bid) {
			this.mBrandId = bid;
		}

		public int getBrandId() {
			return mBrandId;
		}

		public void setSKUCategoryId(int catId) {
			this.mSkuCategoryId = catId;
		}

		public int getSKUCategoryId() {
			return mSkuCategoryId;
		}
		
		public void setSKUUrl(String skuUrl) {
			this.mUrl = skuUrl;
		}

		public String getSKUUrl() {
			return mUrl;
		}

		public void setCurrency(String currency) {
			this.mCurrency = currency;
		}

		public String getCurrency() {
			return mCurrency;
		}

		public void setPriceDesc(String price_desc) {
			this.mPriceDesc = price_desc;
		}

		public String getPriceDesc() {
			return mPriceDesc;
		}

		public int getFeatured() {
			return mFeatured;
		}

		public void setFeatured(int mFeatured) {
			this.mFeatured = mFeatured;
		}

		public String getBrandName() {
			return mBrandName;
		}

		public void setBrandName(String mBrandName) {
			this.mBrandName = mBrandName;
		}

		public String getSKUCategoryName() {
			return mSKUCategoryName;
		}

		public void setSKUCategoryName(String mSKUCategoryName) {
			this.mSKUCategoryName = mSKUCategoryName;
		}
		
	}
}
