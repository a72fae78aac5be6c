/*
 * Holds one issue's display settings and its pages, loading the pages from the local SQLite tables
 * "pages" and "specpages" and saving the settings to a byte array. setPages or fromByteArray runs
 * setupMemoryStructuresFromDB, which needs mMagazineId and mIssueId already set. It reads page
 * rows sorted by sequential_page, attaches each page's interstitial and vertical pages, and fills
 * the pages array, the left and right addons and the page-id index. getPageAt, getPagesSize and
 * setPageLimits then serve a window of that array starting at mStartPage. asByteArray and
 * fromByteArray must write and read fields in exactly the same order, with the page load placed
 * between the fixed fields and the search types.
 */
package com.galtero.origin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.galtero.GalteRoApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Issue settings and pages
 */
public class Issue{
	/**
	 * Raw page structure
	 */
	public class Page{
		/**
		 * Sets music to be played
		 * @param url
		 */
		public void setMusicUrl(String url){
			musicUrl = url;
		}
		/**
		 * Sets music autoplay on page show
		 * @param autoplay
		 */
		public void setMusicAutoStart(boolean autoplay){
			musicAutostart = autoplay;
		}
		/**
		 * Gets music autoplay on page show flag
		 * @return
		 */
		public boolean getMusicAutostart(){return musicAutostart;}
		
		/**
		 * Gets music url
		 * @return
		 */
		public String getMusicUrl(){
			return musicUrl;
		}
		
		/**
		 * Last sequential page music effects
		 * @param end
		 */
		public void setMusicSequentialPageEnd(int end){musicSequentialPageEnd = end;}
		
		/**
		 * Last sequential page music effects
		 * @return
		 */
		public int getMusicSequentialPageEnd(){return musicSequentialPageEnd;}
		/**
		 * Most fields default to empty strings and zeros, so a fresh Page returns no null from
		 * those getters; musicUrl, mVertical and interstitials stay null until set.
		 */
		private String pageType = "";
		private int mId = 0;
		private String mPageUrl = "";
		private String mPagePdfUrl = "";
		private String mPageThumbUrl = "";
		private int mSequentialPage = 0;
		private int mSequence = 0;
		private String mPageName = "";
		private int mPageWidth = 0;
		private int mPageHeight = 0;
		private String mPageDescriptionUrl = "";
		private String mContentType = "";
		private String mIPhoneImageUrl = "";
		private boolean mCornerMessage = false;
		/**
		 * Vertical pages under this page, as built by loadVerticalPages; null when the page has
		 * none.
		 */
		private Page[] mVertical;
		private String musicUrl;
		
		/**
		 * Created by addInterstitial on first call, or assigned from loadInterstitials, which
		 * leaves it null when the table has no matching rows.
		 */
		private ArrayList<Page> interstitials = null;
		private boolean musicAutostart = false;
		private int musicSequentialPageEnd = -5;
		public String getPageType(){
			return pageType;
		}
		public void setPageType(String type){
			pageType = type;
		}
		public int getId(){
			return mId;
		}
		public String getPageUrl(){
			return mPageUrl;
		}
		public String getPagePdfUrl(){
			return mPagePdfUrl;
		}
		public String getPageThumbUrl(){
			return mPageThumbUrl;
		}
		public int getSequentialPage(){
			return mSequentialPage;
		}
		public int getSequence(){
			return mSequence;
		}
		public String getPageName(){
			return mPageName;
		}
		public int getPageWidth(){
			return mPageWidth;
		}
		public int getPageHeight(){
			return mPageHeight;
		}
		public String getPageDescriptionUrl(){
			return mPageDescriptionUrl;
		}
		public String getContentType(){
			return mContentType;
		}
		public String getIPhoneImageUrl(){
			return mIPhoneImageUrl;
		}
		public boolean isCornerMessage(){
			return mCornerMessage;
		}
		public Page[] getInterstitials(){
			// Copies the list into a new array on each call; a null list and an empty list both
			// give null, so callers must test for null rather than for length 0.
			Page[] rt= null;
			if(interstitials!=null) {
				int sz = interstitials.size();
				if(sz>0){
					rt = new Page[sz];
					// The array already has the list's size, so toArray fills it in place instead
					// of allocating another.
					interstitials.toArray(rt);
				}
			}
			return rt;
		}
		public void setId(int mId) {
			this.mId = mId;
		}
		public void setPageUrl(String mPageUrl) {
			this.mPageUrl = mPageUrl;
		}
		public void setPagePdfUrl(String mPagePdfUrl) {
			this.mPagePdfUrl = mPagePdfUrl;
		}
		public void setPageThumbUrl(String mPageThumbUrl) {
			this.mPageThumbUrl = mPageThumbUrl;
		}
		public void setSequentialPage(int mSequentialPage) {
			this.mSequentialPage = mSequentialPage;
		}
		public void setSequence(int mSequence) {
			this.mSequence = mSequence;
		}
		public void setPageName(String mPageName) {
			this.mPageName = mPageName;
		}
		public void setPageWidth(int mPageWidth) {
			this.mPageWidth = mPageWidth;
		}
		public void setPageHeight(int mPageHeight) {
			this.mPageHeight = mPageHeight;
		}
		public void setPageDescriptionUrl(String mPageDescriptionUrl) {
			this.mPageDescriptionUrl = mPageDescriptionUrl;
		}
		public void setContentType(String mContentType) {
			this.mContentType = mContentType;
		}
		public void setIPhoneImageUrl(String mIPhoneImageUrl) {
			this.mIPhoneImageUrl = mIPhoneImageUrl;
		}
		public void setCornerMessage(boolean mCornerMessage) {
			this.mCornerMessage = mCornerMessage;
		}
		public void addInterstitial(Page interstitial) {
			// The list is created even when the argument is null, so after such a call
			// getInterstitials still returns null for the empty list.
			if(interstitials==null) interstitials = new ArrayList<Page>();
			if(interstitial!=null){
				// Page does not override equals, so contains compares references: the same object
				// is added once, but two Page objects with equal fields are both kept.
				if(!interstitials.contains(interstitial)){
					interstitials.add(interstitial);
				}
			}
		}
		public Page[] getVerticals() {
			// Returns the stored array itself, not a copy, and null for pages without verticals.
			return mVertical;
		}
	}
	
	/**
	 * Search position
	 */
	public class SearchType{
		/**
		 * Filled by the setters or directly by fromByteArray; asByteArray writes mName and mUrl
		 * with writeUTF, so both must be non-null when the issue is saved.
		 */
		private String mName = "";
		private String mUrl = "";
		private int mId = 0;
		public String getName() {
			return mName;
		}
		public String getUrl() {
			return mUrl;
		}
		public int getId() {
			return mId;
		}
		public void setName(String mType) {
			this.mName = mType;
		}
		public void setUrl(String mUrl) {
			this.mUrl = mUrl;
		}
		public void setId(int mId) {
			this.mId = mId;
		}
	}
	
	/**
	 * Background
	 */
	public class Background{
		/**
		 * Saved by asByteArray as two 0 or 1 ints followed by mColor1.
		 */
		private boolean mWithGradient = false;
		private boolean mKeepStretchRatio = false;
		private int mColor1 = 0;
		public boolean isWithGradient() {
			return mWithGradient;
		}
		public boolean isKeepStretchRatio() {
			return mKeepStretchRatio;
		}
		public int getColor1() {
			return mColor1;
		}
		public void setWithGradient(boolean mWithGradient) {
			this.mWithGradient = mWithGradient;
		}
		public void setKeepStretchRatio(boolean mKeepStretchRatio) {
			this.mKeepStretchRatio = mKeepStretchRatio;
		}
		public void setColor1(int mColor1) {
			this.mColor1 = mColor1;
		}
	}
	
	/**
	 * Left and right addon pages
	 */
	private Page leftAddon;
	/**
	 * Set by setupMemoryStructuresFromDB from the row with sequential_page -1; the left addon
	 * comes from -2. Neither is placed in the pages array.
	 */
	private Page rightAddon;
	/**
	 * Contains  the page ID and its position collection in pages array
	 */
	private SparseArray<Integer> pageIdToIndex;
	/**
	 * Contains all pages
	 */
	private Page[] pages;
	
	/**
	 * These settings are filled through the setters or fromByteArray and saved by asByteArray in a
	 * fixed order; the page tables do not set them.
	 */
	private boolean mByPassed = false;
	private boolean mLinkWindowsOnZoom = false;
	private boolean mDisablePresentlinks = false;
	private boolean mDisableAutohidelink = false;
	private boolean mPageSlop = false;
	private boolean mShowShadow;
	/**
	 * Starts true, unlike the other flags, and keeps that value until setWishlistEnabled or
	 * fromByteArray changes it.
	 */
	private boolean mWishlistEnabled = true;
	private boolean mDisableSeo;
	private boolean mSideArrows;
	private boolean mRightToLeft;
	private String mAnalyticsURL = "";
	private int mFlipSpeed = 0;
	private int mThumbBackgroundColor = 0;
	private int mThumbRolloverColor = 0;
	private boolean bookmarkActive = false;
	private String itemTarget = "";
	private boolean mCircular = false;
	private String mVerticalPosition = "";
	private int mBlkColor = 0;
	private boolean mAutohidelink = false;
	private boolean mPresentLinks = false;
	private int mImagesWidth = 0;
	private int mImagesHeight = 0;
	private int mMagazineId = 0;
	private int mPrinterId = 0;
	private boolean mFlipAnimationActive = false;
	private boolean mFlipAudioActive = false;
	private boolean mRollOverAudioActive = false;
	private int mPublisherId = 0;
	private boolean mOmnitureActive = false;
	private String mOmnitureReportSuite = "";
	private String mDomain = "";
	private String mVisitorId = "";
	private int mIssueId = 0;
	private String mIssueName = "";
	private String mPublicationName = "";
	private boolean mReverse = false;
	private String mPublisherMail = "";
	private boolean mArrowFlip = false;
	private int mLeftPages = 0;
	private int mRightPages = 0;
	/**
	 * Number of pages served from mStartPage; equals pages.length after a load and is narrowed by
	 * setPageLimits.
	 */
	private int mNumPages;
	private int mZoomType = 0;
	private int mContentsType = 0;
	private int mAdvertisersType = 0;
	private int mToolbarType = 0;
	private boolean mSubscription = false;
	private String MOfflineSearch = "";
	private String mSubscribeThumb = "";
	/**
	 * Null when absent; asByteArray writes a zero count for null and fromByteArray turns a zero
	 * count back into null.
	 */
	private SearchType[] mSearchTypes = null;
	/**
	 * Null when absent; saved behind a 0 or 1 presence flag.
	 */
	private Background mBackgroundDesc = null;
	private String mNewsUrl = "";
	private String mNewsIcon = "";
	private String mNewsText = "";
	private boolean mIsPresentationPagesHide = false;
	/**
	 * Whether the memory structures set up procedure has been interrupted
	 */
	private volatile boolean isInterrupted = false;
	
	/**
	 * Cancel an ongoing setup of the memory structures
	 */
	public void interruptMemoryStructuresSetup(){
		// setupMemoryStructuresFromDB checks this flag once per cursor row, so a load running on
		// another thread stops at its next row; volatile makes the write visible to that thread.
		this.isInterrupted = true;
	}
	
	/**
	 * Populates the pages array and the page id index of this issue getting
	 *  the information from the DB.
	 * @throws InterruptedException if the setup needs to be interrupted
	 */
	private void setupMemoryStructuresFromDB() throws InterruptedException {
		// Resets the pagination window so a reload starts again at the first page.
		mStartPage = 0;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		// The selection joins the two integer ids into the text, so mMagazineId and mIssueId must
		// be set before this runs. Sorting by sequential_page puts the addon rows (-2, -1) before
		// numbered pages, which the array sizing below depends on.
		Cursor c = db.query("pages",
				Issue.pageColumns, //projection
				"mid=" + mMagazineId + " AND iid=" + mIssueId, 
				null, //selection arguments
				null, //group by
				null, //having
				"sequential_page"//sortorder
				);
		// moveToFirst on an empty cursor returns false; the loop is guarded by length > 0, so no
		// row is read in that case.
		c.moveToFirst();
		int length = c.getCount();
		// Counts addon rows seen so far; since they sort first, it holds the number of addons by
		// the time the pages array is allocated.
		int nPP = 0;
		if(length > 0){
			pageIdToIndex = new SparseArray<Integer>(length);
			do{
				// On interrupt the partly built index and array are dropped and the count set to 0
				// before the cursor is closed; addons already assigned stay in their fields.
				if(this.isInterrupted){
					this.pageIdToIndex = null;
					this.pages = null;
					this.mNumPages = 0;
					c.close();
					throw new InterruptedException("Interrupted");
				}
				
				Page p = new Page();
				// Column numbers are positions in pageColumns, not in the table. Width and height
				// are read as floats and truncated, so 612.9 becomes 612.
				p.mContentType = c.getString(11);//contentType
				p.mCornerMessage = c.getInt(17)!=0;//corner message
				p.mId = c.getInt(1);//id
				p.mIPhoneImageUrl = c.getString(16);//iphoneImage
				p.mPageDescriptionUrl = c.getString(10);//xml
				p.mPageHeight = (int)c.getFloat(9);//height
				p.mPageName = c.getString(7);//name
				p.mPagePdfUrl = c.getString(4);//pdf
				p.mPageThumbUrl = c.getString(3);//thumb
				p.mPageUrl = c.getString(2);//url
				p.mPageWidth = (int)c.getFloat(8);//width
				p.mSequence = c.getInt(6);//sequence
				p.mSequentialPage = c.getInt(5);//sequential_page
				// Two more queries run for each page row, so a 100-page issue makes 200 extra
				// queries, all before the next interrupt check.
				p.interstitials = loadInterstitials(db, p.mId);
				p.mVertical = loadVerticalPages(db, p.mId);
				// Only a stored 1 counts as autostart; any other value gives false.
				p.musicAutostart = (c.getInt(22)==1);//music autostart on page show
				p.musicSequentialPageEnd = c.getInt(23);
				p.musicUrl = c.getString(24);
				
				// The left addon maps to index -1 and the right addon to -2, the reverse of their
				// sequential_page values; getIndexByPageId returns these negatives unchanged.
				if(p.mSequentialPage == -2){//left page addon
					p.pageType = "left";
					pageIdToIndex.put(p.mId, -1);
					leftAddon = p;
					nPP++;
				}else if(p.mSequentialPage == -1){//right page addon
					p.pageType = "right";
					pageIdToIndex.put(p.mId, -2);
					rightAddon = p;
					nPP++;
				}else if(p.mSequentialPage > 0) {
					p.pageType = "page";
					pageIdToIndex.put(p.mId, p.mSequentialPage -  1);//store the array index in the map
					// Example: 12 rows with 2 addons give an array of 10, and sequential pages 1
					// to 10 land at indices 0 to 9. The array is allocated only while pages is
					// still null, and a sequential number above its size makes the store throw
					// ArrayIndexOutOfBoundsException.
					if(pages == null) pages = new Page[length - nPP];
					pages[p.mSequentialPage - 1] = p;
				}
			}while(c.moveToNext());
		}
		c.close();
		// When no numbered page was found, pages stays null and the count is 0.
		mNumPages = pages == null ? 0 : pages.length;
	}
	public void setHidePresentationPages(boolean hidePresentationPages){
		mIsPresentationPagesHide = hidePresentationPages;
	}
	public boolean isPresentationPagesHidden(){
		return mIsPresentationPagesHide;
	}
	public boolean isByPassed() {
		return mByPassed;
	}
	public boolean isLinkWindowsOnZoom() {
		return mLinkWindowsOnZoom;
	}
	public boolean isDisablePresentlinks() {
		return mDisablePresentlinks;
	}
	public boolean isDisableAutohidelink() {
		return mDisableAutohidelink;
	}
	public boolean isPageSlop() {
		return mPageSlop;
	}
	public boolean isShowShadow() {
		return mShowShadow;
	}
	public boolean isDisableSeo() {
		return mDisableSeo;
	}
	public boolean isSideArrows() {
		return mSideArrows;
	}
	public boolean isRightToLeft() {
		return mRightToLeft;
	}
	public String getAnalyticsURL() {
		return mAnalyticsURL;
	}
	public int getFlipSpeed() {
		return mFlipSpeed;
	}
	public int getThumbBackgroundColor() {
		return mThumbBackgroundColor;
	}
	public int getThumbRolloverColor() {
		return mThumbRolloverColor;
	}
	public boolean isBookmarkActive() {
		return bookmarkActive;
	}
	public String getItemTarget() {
		return itemTarget;
	}
	public boolean isCircular() {
		return mCircular;
	}
	public String getVerticalPosition() {
		return mVerticalPosition;
	}
	public int getBlkColor() {
		return mBlkColor;
	}
	public boolean isAutohidelink() {
		return mAutohidelink;
	}
	public boolean isPresentLinks() {
		return mPresentLinks;
	}
	public int getImagesWidth() {
		return mImagesWidth;
	}
	public int getImagesHeight() {
		return mImagesHeight;
	}
	public int getMagazineId() {
		return mMagazineId;
	}
	public int getPrinterId() {
		return mPrinterId;
	}
	public boolean isFlipAnimationActive() {
		return mFlipAnimationActive;
	}
	public boolean isFlipAudioActive() {
		return mFlipAudioActive;
	}
	public boolean isRollOverAudioActive() {
		return mRollOverAudioActive;
	}
	public int getPublisherId() {
		return mPublisherId;
	}
	public boolean isOmnitureActive() {
		return mOmnitureActive;
	}
	public String getOmnitureReportSuite() {
		return mOmnitureReportSuite;
	}
	public String getDomain() {
		return mDomain;
	}
	public String getVisitorId() {
		return mVisitorId;
	}
	public int getIssueId() {
		return mIssueId;
	}
	public String getIssueName() {
		return mIssueName;
	}
	public String getPublicationName() {
		return mPublicationName;
	}
	public boolean isReverse() {
		return mReverse;
	}
	public String getPublisherMail() {
		return mPublisherMail;
	}
	public boolean isArrowFlip() {
		return mArrowFlip;
	}
	public int getLeftPages() {
		return mLeftPages;
	}
	public int getRightPages() {
		return mRightPages;
	}
	public int getZoomType() {
		return mZoomType;
	}
	public int getContentsType() {
		return mContentsType;
	}
	public int getAdvertisersType() {
		return mAdvertisersType;
	}
	public int getToolbarType() {
		return mToolbarType;
	}
	public boolean isSubscription() {
		return mSubscription;
	}
	public String getOfflineSearch() {
		return MOfflineSearch;
	}
	public String getSubscribeThumb() {
		return mSubscribeThumb;
	}
	
	public void setByPassed(boolean mByPassed) {
		this.mByPassed = mByPassed;
	}
	public void setLinkWindowsOnZoom(boolean mLinkWindowsOnZoom) {
		this.mLinkWindowsOnZoom = mLinkWindowsOnZoom;
	}
	public void setDisablePresentlinks(boolean mDisablePresentlinks) {
		this.mDisablePresentlinks = mDisablePresentlinks;
	}
	public void setDisableAutohidelink(boolean mDisableAutohidelink) {
		this.mDisableAutohidelink = mDisableAutohidelink;
	}
	public void setPageSlop(boolean mPageSlop) {
		this.mPageSlop = mPageSlop;
	}
	public void setShowShadow(boolean mShowShadow) {
		this.mShowShadow = mShowShadow;
	}
	public void setDisableSeo(boolean mDisableSeo) {
		this.mDisableSeo = mDisableSeo;
	}
	public void setSideArrows(boolean mSideArrows) {
		this.mSideArrows = mSideArrows;
	}
	public void setRightToLeft(boolean mRightToLeft) {
		this.mRightToLeft = mRightToLeft;
	}
	public void setAnalyticsURL(String mAnalyticsURL) {
		this.mAnalyticsURL = mAnalyticsURL;
	}
	public void setFlipSpeed(int mFlipSpeed) {
		this.mFlipSpeed = mFlipSpeed;
	}
	public void setThumbBackgroundColor(int mThumbBackgroundColor) {
		this.mThumbBackgroundColor = mThumbBackgroundColor;
	}
	public void setThumbRolloverColor(int mThumbRolloverColor) {
		this.mThumbRolloverColor = mThumbRolloverColor;
	}
	public void setBookmarkActive(boolean bookmarkActive) {
		this.bookmarkActive = bookmarkActive;
	}
	public void setItemTarget(String itemTarget) {
		this.itemTarget = itemTarget;
	}
	public void setCircular(boolean mCircular) {
		this.mCircular = mCircular;
	}
	public void setVerticalPosition(String mVerticalPosition) {
		this.mVerticalPosition = mVerticalPosition;
	}
	public void setBlkColor(int mBlkColor) {
		this.mBlkColor = mBlkColor;
	}
	public void setAutohidelink(boolean mAutohidelink) {
		this.mAutohidelink = mAutohidelink;
	}
	public void setPresentLinks(boolean mPresentLinks) {
		this.mPresentLinks = mPresentLinks;
	}
	public void setImagesWidth(int mImagesWidth) {
		this.mImagesWidth = mImagesWidth;
	}
	public void setImagesHeight(int mImagesHeight) {
		this.mImagesHeight = mImagesHeight;
	}
	public void setMagazineId(int mMagazineId) {
		this.mMagazineId = mMagazineId;
	}
	public void setPrinterId(int mPrinterId) {
		this.mPrinterId = mPrinterId;
	}
	public void setFlipAnimationActive(boolean mFlipAnimationActive) {
		this.mFlipAnimationActive = mFlipAnimationActive;
	}
	public void setFlipAudioActive(boolean mFlipAudioActive) {
		this.mFlipAudioActive = mFlipAudioActive;
	}
	public void setRollOverAudioActive(boolean mRollOverAudioActive) {
		this.mRollOverAudioActive = mRollOverAudioActive;
	}
	public void setPublisherId(int mPublisherId) {
		this.mPublisherId = mPublisherId;
	}
	public void setOmnitureActive(boolean mOmnitureActive) {
		this.mOmnitureActive = mOmnitureActive;
	}
	public void setOmnitureReportSuite(String suite){
		mOmnitureReportSuite = suite;
	}
	public void setDomain(String mDomain) {
		this.mDomain = mDomain;
	}
	public void setVisitorId(String mVisitorId) {
		this.mVisitorId = mVisitorId;
	}
	public void setIssueId(int mIssueId) {
		this.mIssueId = mIssueId;
	}
	public void setIssueName(String mIssueName) {
		this.mIssueName = mIssueName;
	}
	public void setPublicationName(String mPublicationName) {
		this.mPublicationName = mPublicationName;
	}
	public void setReverse(boolean mReverse) {
		this.mReverse = mReverse;
	}
	public void setPublisherMail(String mPublisherMail) {
		this.mPublisherMail = mPublisherMail;
	}
	public void setArrowFlip(boolean mArrowFlip) {
		this.mArrowFlip = mArrowFlip;
	}
	public void setLeftPages(int mLeftPages) {
		this.mLeftPages = mLeftPages;
	}
	public void setRightPages(int mRightPages) {
		this.mRightPages = mRightPages;
	}
	public void setZoomType(int mZoomType) {
		this.mZoomType = mZoomType;
	}
	public void setContentsType(int mContentsType) {
		this.mContentsType = mContentsType;
	}
	public void setAdvertisersType(int mAdvertisersType) {
		this.mAdvertisersType = mAdvertisersType;
	}
	public void setToolbarType(int mToolbarType) {
		this.mToolbarType = mToolbarType;
	}
	public void setSubscription(boolean mSubscription) {
		this.mSubscription = mSubscription;
	}
	public void setOfflineSearch(String mOfflineSearch) {
		MOfflineSearch = mOfflineSearch;
	}
	public void setSubscribeThumb(String mSubscribeThumb) {
		this.mSubscribeThumb = mSubscribeThumb;
	}
	
	public Page getLeftAddon() {
		// Hiding presentation pages changes only what these getters return; the addons stay loaded
		// and their ids stay in the index.
		return isPresentationPagesHidden() ? null:leftAddon;
	}
	public Page getRightAddon() {
		return isPresentationPagesHidden() ? null:rightAddon;
	}
	
	private Page[] loadVerticalPages(SQLiteDatabase db, int insideId){
		// Takes only rows typed vertical whose parent is the given page id, ordered by sequence,
		// so the array order follows that column.
		Cursor cr = db.query("specpages",
				Issue.specialPageColumns, //projection
				"mid=" + mMagazineId + " AND iid=" + mIssueId + " AND parent=" + insideId +
				" AND specpagetype=\"vertical\"", 
				null, //selection arguments
				null, //group by
				null, //having
				"sequence"//sortorder
				);
		int nVerticals = cr.getCount();
		Issue.Page[] rt = null;
		// Returns null, not an empty array, when the page has no verticals.
		if(nVerticals > 0){
			cr.moveToFirst();
			rt = new Page[nVerticals];
			int i = 0;
			do {
				Page verticalPage = new Page();
				// pageType is taken from the specpagetype column rather than set to page, left or
				// right; content type and corner message are not read for verticals.
				verticalPage.pageType = cr.getString(0);//specpagetype
				verticalPage.mId = cr.getInt(1);//id
				verticalPage.mPageUrl = cr.getString(2);//url
				verticalPage.mPagePdfUrl = cr.getString(4);//pdf
				verticalPage.mPageThumbUrl = cr.getString(3);//thumb
				verticalPage.mSequentialPage = cr.getInt(21);//sequential_page
				verticalPage.mSequence = cr.getInt(5);//sequence
				verticalPage.mPageName = cr.getString(6);//name
				verticalPage.mPageWidth = (int)cr.getFloat(7);//width
				verticalPage.mPageHeight = (int)cr.getFloat(8);//height
				verticalPage.mIPhoneImageUrl = cr.getString(15);//iPhoneImage
				verticalPage.mPageDescriptionUrl = cr.getString(9);//xml
				rt[i] = verticalPage;
				i++;
			} while (cr.moveToNext());
		}
		cr.close();
		return rt;
	}
	
	private ArrayList<Page> loadInterstitials(SQLiteDatabase db, int insideId){
		ArrayList<Page> interstitials = null;
		// Selects the three device-specific special page types for this parent; no sort order is
		// given, so the list follows whatever order the database returns.
		Cursor cr = db.query("specpages",
				Issue.specialPageColumns, //projection
				"mid=" + mMagazineId + " AND iid=" + mIssueId + " AND parent=" + insideId +
				" AND ( specpagetype='Android' OR specpagetype='iPhone' OR specpagetype='iPad' ) ", 
				null, //selection arguments
				null, //group by
				null, //having
				null//sortorder
				);
		cr.moveToFirst();
		int nRows = cr.getCount();
		// With no rows the method returns null, and Page.getInterstitials then also returns null.
		if(nRows > 0){
			interstitials = new ArrayList<Page>(nRows);
			do{
				// Page is an inner class, so each instance created here is bound to this Issue.
				Issue.Page p = new Issue.Page();
				p.pageType = cr.getString(0);//specpagetype
				p.mId = cr.getInt(1);//id
				p.mPageUrl = cr.getString(2);//url
				p.mPageThumbUrl = cr.getString(3);//thumb
				p.mPagePdfUrl = cr.getString(4);//pdf
				p.mSequence = cr.getInt(5);//sequence
				p.mPageName = cr.getString(6);//name
				p.mPageWidth = (int)cr.getFloat(7);//width
				p.mPageHeight = (int)cr.getFloat(8);//height
				p.mPageDescriptionUrl = cr.getString(9);//xml
				p.mContentType = cr.getString(10);//contentType
				p.mIPhoneImageUrl = cr.getString(15);//iPhoneImage
				p.mCornerMessage = cr.getInt(16)!=0;//corner message
				interstitials.add(p);
			}while(cr.moveToNext());
		}
		cr.close();
		return interstitials;
	}
	
	public int getPagesSize(){
		// Returns the windowed count set by setPageLimits, which can be smaller than pages.length.
		return pages == null ? 0 : mNumPages;
	}
	
	/**
	 * Gets the full page.
	 * 
	 * @param i offset to load, starting from 0
	 * @return the page at offset i from the start page
	 * @throws IndexOutOfBoundsException if i out of bounds
	 */
	public Page getPageAt(int i) throws IndexOutOfBoundsException{
		// Right after a load mStartPage is 0, so valid i runs from 0 to mNumPages - 1 and maps to
		// pages[i]; a later setPageLimits shifts each lookup by mStartPage slots.
		if(i<0 || i>= mStartPage + mNumPages){
			throw new IndexOutOfBoundsException("Invalid page index in issue " + mIssueId+" - " + i);
		}
		return this.pages[mStartPage + i];
	}
	
	public SearchType[] getSearchTypes() {
		return mSearchTypes;
	}
	
	public Background getBackgroundDesc() {
		return mBackgroundDesc;
	}
	
	public void setPages() throws InterruptedException{
		// Public entry for a load from the database; it throws InterruptedException if
		// interruptMemoryStructuresSetup was called.
		setupMemoryStructuresFromDB();
	}
	
	/**
	 * setupMemoryStructuresFromDB reads these by position, so inserting a column shifts every
	 * later index used there.
	 */
	private static final String[] pageColumns = new String[]{
		"type",//0
		"id",//1
		"url",//2
		"thumb",//3
		"pdf",//4
		"sequential_page",//5
		"sequence",//6
		"name",//7
		"width",//8
		"height",//9
		"xml",//10
		"contentType",//11
		"advertiser",//12
		"status",//13
		"hardpage",//14
		"rotation",//15
		"iphoneImage",//16
		"cornerMessage",//17
		"closeAudioOnFlip",//18
		"sizetype",//19
		"hPos",//20
		"vPos",//21
		"audioautostart",//22
		"audio_sequentialpage_end",//23
		"audio_url"//24
	};
	
	/**
	 * Also read by position; loadVerticalPages and loadInterstitials use these numbers directly,
	 * with sequential_page last at 21.
	 */
	private static final String[] specialPageColumns = new String[]{
		"specpagetype",//0
		"id",//1
		"url",//2
		"thumb",//3
		"pdf",//4
		"sequence",//5
		"name",//6
		"width",//7
		"height",//8
		"xml",//9
		"contentType",//10
		"advertiser",//11
		"status",//12
		"hardpage",//13
		"rotation",//14
		"iphoneImage",//15
		"cornerMessage",//16
		"closeAudioOnFlip",//17
		"sizetype",//18
		"hPos",//19
		"vPos",//20
		"sequential_page"//21
	};
	
	/**
	 * Index of the 1st page to deliver. Used for pagination
	 */
	private int mStartPage = 0;
	
	/**
	 * Clamps the window to the end of the array: with 20 pages, index 16 and size 8 give mNumPages
	 * 4. pages.length is read, so pages must already be loaded.
	 */
	public void setPageLimits(int index, int size){
		this.mStartPage = index;
		this.mNumPages = size;
		if(mStartPage + mNumPages >  pages.length){
			mNumPages = pages.length - mStartPage;
		}
	}
	
	public int getIndexByPageId(int pageid) throws ArrayIndexOutOfBoundsException{
		// -3 marks an unknown id, distinct from -1 and -2 used for the addons and from array
		// indices 0 and up. pageIdToIndex is null before a load and after an interrupt, so a load
		// must have finished first.
		int ret = -3;//invalid default value
		Integer io = pageIdToIndex.get(pageid);
		if(io != null){
			ret = io.intValue();
		}
		return ret;
	}
	
	public void setSearchTypes(SearchType[] mSearchTypes) {
		this.mSearchTypes = mSearchTypes;
	}
	public void setBackgroundDesc(Background mBackgroundDesc) {
		this.mBackgroundDesc = mBackgroundDesc;
	}
	public void setNewsText(String text){mNewsText=text;}
	public void setNewsUrl(String text){mNewsUrl=text;}
	public void setNewsIconUrl(String text){mNewsIcon=text;}
	public String getNewsText(){return mNewsText;}
	public String getNewsUrl(){return mNewsUrl;}
	public String getNewsIconUrl(){return mNewsIcon;}
	
	public void setWishlistEnabled(boolean flag){
		mWishlistEnabled = flag;
	}
	public boolean isWishlistEnabled(){
		return mWishlistEnabled;
	}
	
	public byte[] asByteArray() throws IOException{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Only the primitive and writeUTF methods are used; booleans are stored as ints 1 or 0,
		// and writeUTF needs a non-null string of at most 65535 encoded bytes, or it throws.
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeInt(mByPassed?1:0);
		oos.writeInt(mLinkWindowsOnZoom?1:0);
		oos.writeInt(mDisablePresentlinks?1:0);
		oos.writeInt(mDisableAutohidelink?1:0);
		oos.writeInt(mPageSlop?1:0);
	 	oos.writeInt(mShowShadow?1:0);
		oos.writeInt(mDisableSeo?1:0);
		oos.writeInt(mSideArrows?1:0);
		oos.writeInt(mRightToLeft?1:0);
		oos.writeUTF(mAnalyticsURL);
		oos.writeInt(mFlipSpeed);
		oos.writeInt(mThumbBackgroundColor);
		oos.writeInt(mThumbRolloverColor);
		oos.writeInt(bookmarkActive?1:0);
		oos.writeUTF(itemTarget);
		oos.writeInt(mCircular?1:0);
		oos.writeUTF(mVerticalPosition);
		oos.writeInt(mBlkColor);
		oos.writeInt(mAutohidelink?1:0);
		oos.writeInt(mPresentLinks?1:0);
		oos.writeInt(mImagesWidth);
		oos.writeInt(mImagesHeight);
		oos.writeInt(mMagazineId);
		oos.writeInt(mPrinterId);
		oos.writeInt(mFlipAnimationActive?1:0);
		oos.writeInt(mFlipAudioActive?1:0);
		oos.writeInt(mRollOverAudioActive?1:0);
		oos.writeInt(mPublisherId);
		oos.writeInt(mOmnitureActive?1:0);
		oos.writeUTF(mOmnitureReportSuite);
		oos.writeUTF(mDomain);
		oos.writeUTF(mVisitorId);
		oos.writeInt(mIssueId);
		oos.writeUTF(mIssueName);
		oos.writeUTF(mPublicationName);
		oos.writeInt(mReverse?1:0);
		oos.writeUTF(mPublisherMail);
		oos.writeInt(mArrowFlip?1:0);
		oos.writeInt(mLeftPages);
		oos.writeInt(mRightPages);
		oos.writeInt(mZoomType);
		oos.writeInt(mContentsType);
		oos.writeInt(mAdvertisersType);
		oos.writeInt(mToolbarType);
		oos.writeInt(mSubscription?1:0);
		oos.writeUTF(MOfflineSearch);
		oos.writeUTF(mSubscribeThumb);
		oos.writeUTF(mNewsText);
		oos.writeUTF(mNewsIcon);
		oos.writeUTF(mNewsUrl);
		
		oos.writeInt(mIsPresentationPagesHide?1:0);
		oos.writeInt(mWishlistEnabled?1:0);
		
		// unused slots
		oos.writeInt(0);
		oos.writeInt(0);
		oos.writeInt(0);
		
		// Search types are written as a count, then name, url and id for each; an empty array
		// writes 0 and so reads back as null.
		if(mSearchTypes==null){
			oos.writeInt(0);
		}else{
			int s = mSearchTypes.length;
			oos.writeInt(s);
			for(int i=0;i<s;i++){
				oos.writeUTF(mSearchTypes[i].mName);
				oos.writeUTF(mSearchTypes[i].mUrl);
				oos.writeInt(mSearchTypes[i].mId);
			}
		}
		
		// A 0 or 1 presence flag comes before the three background values.
		if(mBackgroundDesc==null){
			oos.writeInt(0);
		}else{
			oos.writeInt(1);
			oos.writeInt(mBackgroundDesc.mWithGradient?1:0);
			oos.writeInt(mBackgroundDesc.mKeepStretchRatio?1:0);
			oos.writeInt(mBackgroundDesc.mColor1);
		}

		oos.flush();
		bos.flush();
		// The bytes are taken after both flushes so that data still buffered in the object stream
		// is included.
		byte[] rt = bos.toByteArray();
		oos.close();
		bos.close();
		return rt;
	}
	
	public void fromByteArray(byte[] data)throws IOException, InterruptedException{
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		// The constructor reads and checks the stream header written by ObjectOutputStream, so
		// bytes from any other source fail here with an exception.
		ObjectInputStream ois = new ObjectInputStream(bis);
		// Each read must mirror the write order in asByteArray; a single mismatch shifts every
		// later field.
		mByPassed=ois.readInt()!=0;
		mLinkWindowsOnZoom=ois.readInt()!=0;
		mDisablePresentlinks=ois.readInt()!=0;
		mDisableAutohidelink=ois.readInt()!=0;
		mPageSlop=ois.readInt()!=0;
		mShowShadow=ois.readInt()!=0;
		mDisableSeo=ois.readInt()!=0;
		mSideArrows=ois.readInt()!=0;
		mRightToLeft=ois.readInt()!=0;
		mAnalyticsURL = ois.readUTF();
		mFlipSpeed=ois.readInt();
		mThumbBackgroundColor=ois.readInt();
		mThumbRolloverColor=ois.readInt();
		bookmarkActive=ois.readInt()!=0;
		itemTarget = ois.readUTF();
		mCircular=ois.readInt()!=0;
		mVerticalPosition = ois.readUTF();
		mBlkColor=ois.readInt();
		mAutohidelink=ois.readInt()!=0;
		mPresentLinks=ois.readInt()!=0;
		mImagesWidth=ois.readInt();
		mImagesHeight=ois.readInt();
		// mMagazineId and mIssueId are restored here, before the page load below that filters by
		// them.
		mMagazineId=ois.readInt();
		mPrinterId=ois.readInt();
		mFlipAnimationActive=ois.readInt()!=0;
		mFlipAudioActive=ois.readInt()!=0;
		mRollOverAudioActive=ois.readInt()!=0;
		mPublisherId=ois.readInt();
		mOmnitureActive=ois.readInt()!=0;
		mOmnitureReportSuite = ois.readUTF();
		mDomain = ois.readUTF();
		mVisitorId = ois.readUTF();
		mIssueId=ois.readInt();
		mIssueName = ois.readUTF();
		mPublicationName = ois.readUTF();
		mReverse=ois.readInt()!=0;
		mPublisherMail = ois.readUTF();
		mArrowFlip=ois.readInt()!=0;
		mLeftPages=ois.readInt();
		mRightPages=ois.readInt();
		mZoomType=ois.readInt();
		mContentsType=ois.readInt();
		mAdvertisersType=ois.readInt();
		mToolbarType=ois.readInt();
		mSubscription=ois.readInt()!=0;
		MOfflineSearch = ois.readUTF();
	    mSubscribeThumb = ois.readUTF();
	    mNewsText = ois.readUTF();
	    mNewsIcon = ois.readUTF();
	    mNewsUrl = ois.readUTF();
	    mIsPresentationPagesHide = ois.readInt()!=0;
	    mWishlistEnabled = ois.readInt()!=0;
	    // unused slots
	    ois.readInt();
	    ois.readInt();
	    ois.readInt();

	    // Pages load during decoding, once the ids are set. If the load is interrupted, the
	    // exception leaves from here with the fixed fields already replaced and the search types
	    // and background not yet read.
	    setupMemoryStructuresFromDB();
	    
	    int s = ois.readInt();
	    // A count of 0 or less yields null.
	    if(s>0){
	    	mSearchTypes = new SearchType[s];
	    	for(int i=0;i<s;i++){
	    		mSearchTypes[i] = new SearchType();
	    		mSearchTypes[i].mName = ois.readUTF();
	    		mSearchTypes[i].mUrl = ois.readUTF();
	    		mSearchTypes[i].mId = ois.readInt();
	    	}
	    }else{
	    	mSearchTypes = null;
	    }
	    
	    // Any non-zero flag means the three background ints follow.
	    boolean hasBackground = ois.readInt()!=0;
	    
	    if(!hasBackground){
	    	mBackgroundDesc = null;
	    }else{
	    	mBackgroundDesc = new Background();
	    	mBackgroundDesc.mWithGradient = ois.readInt()!=0;
	    	mBackgroundDesc.mKeepStretchRatio = ois.readInt()!=0;
	    	mBackgroundDesc.mColor1 = ois.readInt();
	    }
	    
	    // Closing the object stream also closes bis, and closing a ByteArrayInputStream has no
	    // effect.
	    ois.close();
		bis.close();
	}
}
