/*
 * Stores and rebuilds a page's links in the local SQLite database, keeping a per-page count in the
 * "linksize" table next to the link rows in "links". clearAllLinks empties a page and records a
 * count of zero, and removeFailedLink deletes one row and rewrites the count, so that checkLinkDB
 * can compare the count against the rows it finds. checkLinkDB turns each row into a typed Link,
 * with extra data for carousels and HTML links read from side tables. Carousels registered through
 * setSlideshowLinkFromFactory sit in a static map that checkLinkDB falls back to when a carousel
 * has no slideshow rows.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galtero.GalteRoApplication;
import com.galtero.db.AuxDB;
import com.galtero.db.DBHelper;
import com.galtero.structure.Content;
import com.galtero.structure.links.ArticleLink;
import com.galtero.structure.links.AudioLink;
import com.galtero.structure.links.BRCLink;
import com.galtero.structure.links.CallbackLink;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.EmailLink;
import com.galtero.structure.links.HTMLLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.structure.links.RegularLink;
import com.galtero.structure.links.RolloverLink;
import com.galtero.structure.links.SWFLink;
import com.galtero.structure.links.VideoMP4Link;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LinkDB {
	private static final String TAG = "LinkDB";
	private static final boolean DEBUGOUTPUT = false;

	/**
	 * Runs in one transaction, so the link rows and the zero count change together; afterwards
	 * checkLinkDB returns an empty list for this page rather than null.
	 */
	public static void clearAllLinks(int issueid, int pageid) {
		SQLiteDatabase db = GalteRoApplication.getInstance()
				.getDatabaseHelper().getWritableDB();
		ContentValues cv = new ContentValues();
		db.beginTransaction();

		String whereClause = "iid=" + issueid + " AND pageid=" + pageid;
		db.delete("links", whereClause, null);

		cv.put("linksize", 0);
		cv.put("iid", issueid);
		cv.put("pageid", pageid);
		// Deleting before inserting keeps a single linksize row per issue and page instead of
		// adding another row on each call.
		db.delete("linksize", "iid=" + issueid + " AND pageid=" + pageid, null);
		db.insert("linksize", null, cv);

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Deletes one link row and then stores the number of rows left as the page's linksize, all
	 * inside one transaction.
	 */
	public static void removeFailedLink(int issueid, int pageId, int linkId) {
		SQLiteDatabase db0 = GalteRoApplication.getInstance()
				.getDatabaseHelper().getWritableDB();
		ContentValues cv = new ContentValues();
		db0.beginTransaction();
		String whereClause = "iid=" + issueid + " AND pageid=" + pageId
				+ " AND link_id=" + linkId;
		db0.delete("links", whereClause, null);

		String[] selection = { "count()" };
		// The remaining rows are counted by pageid alone, across every issue id.
		whereClause = "pageid=" + pageId;
		Cursor c = db0.query("links", selection, whereClause, null, null,
				null, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();

		// Keeping linksize equal to the row count matters because checkLinkDB returns null when
		// the two differ.
		cv.put("linksize", n);
		whereClause = "iid=" + issueid + " AND pageid=" + pageId;
		// An update, not an insert, so nothing is written when the page has no linksize row yet.
		db0.update("linksize", cv, whereClause, null);

		db0.setTransactionSuccessful();
		db0.endTransaction();
	}

	/**
	 * Returns null when the page has no linksize row or when the number of link rows differs from
	 * the stored count (for example, a count of 5 with 4 rows gives null). Returns an empty list
	 * when the stored count is 0. Otherwise it returns the built links, which can be fewer than
	 * the count because rows with unhandled types, unloadable articles or missing HTML resources
	 * are skipped.
	 */
	public static List<Link> checkLinkDB(int pageId) {
		List<Link> linkList = null;
		SQLiteDatabase db0 = GalteRoApplication.getInstance()
				.getDatabaseHelper().getReadableDB();

		String[] selection = { "linksize" };
		String whereClause = "pageid=" + pageId;
		Cursor qc = db0.query("linksize", selection, whereClause, null, null,
				null, null);
		// This counts the linksize rows; only the first row's value is read as the link count
		// below.
		int linksCount = qc.getCount();
		String publicationURLPath = GalteRoApplication.getInstance()
				.getResources().getString(R.string.PUBLICATION_URL);
		qc.moveToFirst();
		if (linksCount > 0) {
			linksCount = qc.getInt(0);
			qc.close();
			if (linksCount > 0) {
				linkList = new ArrayList<Link>(linksCount);

				// The order of this array fixes every column index used below, for example 4 is
				// link_id, 26 is type and 31 is non_ad_name, so reordering it means changing each
				// getInt and getString index.
				selection = new String[32];
				selection[0] = "iid";
				selection[1] = "report_url";
				selection[2] = "url";
				selection[3] = "article_id";
				selection[4] = "link_id";
				selection[5] = "advertiser_name";
				selection[6] = "advertiser_id";
				selection[7] = "popup_size";
				selection[8] = "popup";
				selection[9] = "mp4_url";
				selection[10] = "preview";
				selection[11] = "name";
				selection[12] = "autostart";
				selection[13] = "closeOnFlip";
				selection[14] = "vars";
				selection[15] = "callbackTopMessage";
				selection[16] = "callbackExtraField1";
				selection[17] = "callbackExtraField2";
				selection[18] = "target";
				selection[19] = "x1";
				selection[20] = "y1";
				selection[21] = "x2";
				selection[22] = "y2";
				selection[23] = "jpeg_url";
				selection[24] = "alpha";
				selection[25] = "color";
				selection[26] = "type";
				selection[27] = "rollover_id";
				selection[28] = "description";
				selection[29] = "advertiser";
				selection[30] = "keeporiginalsize";
				selection[31] = "non_ad_name";

				qc = db0.query("links", selection, "pageid=" + pageId, null,
						null, null, null);
				qc.moveToFirst();
				// A mismatch between the stored count and the rows present makes the whole page
				// return null.
				if (qc.getCount() == linksCount) {
					qc.getInt(0);

					do {
						Link newLink = null;
						int issueId = qc.getInt(0);

						int type = qc.getInt(26);
				
						int linkId = qc.getInt(4);
						// A type code not listed here leaves newLink null, so that row is left out
						// of the result.
						switch (type) {
						case 11: {
							CallbackLink link = new CallbackLink(issueId, pageId);
							link.setTopMessage(qc.getString(15));
							link.setExtraField1(qc.getString(16));
							link.setExtraField2(qc.getString(17));
							newLink = link;
							break;
						}
						case 10: {
							BRCLink link = new BRCLink(issueId, pageId);
							link.setTopMessage(qc.getString(15));
							link.setExtraField1(qc.getString(16));
							link.setExtraField2(qc.getString(17));
							newLink = link;
							break;
						}
						case 1: {
							RegularLink link = new RegularLink(issueId, pageId);
							link.setTarget(qc.getString(18));
							link.setSmallIconUrl(qc.getString(23));
							newLink = link;
							break;
						}
						case 2: {
							VideoMP4Link link = new VideoMP4Link(issueId, pageId);
							link.setUrl(qc.getString(9));
							link.setSmallIconUrl(qc.getString(23));
							// Flags are stored as integers, and any nonzero value counts as true.
							link.setAutoPlay((qc.getInt(12) == 0) ? false : true);
							link.setPopup((qc.getInt(8) == 0) ? false : true);
							newLink = link;
							break;
						}
						case 3: {
							newLink = new EmailLink(issueId, pageId);
							break;
						}
						case 4: {
							newLink = new PageLink(issueId, pageId);
							break;
						}
						case 5: {
							AudioLink link = new AudioLink(issueId, pageId);
							link.setUrl(qc.getString(2));
							link.setSmallIconUrl(qc.getString(23));
							newLink = link;
							break;
						}
						case 6: {
							ArticleLink link = new ArticleLink(issueId, pageId);
							link.setArticleId(qc.getInt(3));
							// The article link is kept only when its content loads; otherwise
							// newLink stays null and the row is dropped.
							Content ct = ContentsDownloader.loadContent(
									issueId, link.getArticleId());
							if (ct != null) {
								link.setContent(ct);
								newLink = link;
							}
							break;
						}
						case 7: {
							SWFLink link = new SWFLink(issueId, pageId);
							link.setUrl(qc.getString(2));
							link.setKeepOriginalSize(qc.getInt(30) > 0);
							newLink = link;
							break;
						}
						case 17: {
							CarouselLink link = new CarouselLink(issueId, pageId);
		
							// The carousel settings come from slide_show_table, matched on page
							// and link id. Each matching row writes the same setters, so the last
							// row's values win. Indexes follow datatypeProjection, so index 8 (the
							// link id) is skipped and index 9 is the right icon.
							Cursor c = db0.query("slide_show_table",
									datatypeProjection,
									"slideshow_pid=" + pageId + " AND slideshow_lid=" + linkId, null, null, null, null);
							if(c.moveToFirst()){
								// Finding stored slideshow rows discards every carousel registered
								// from the factory, not only the one with this id.
								if (carouselLinksFromFactory != null)
								{
									carouselLinksFromFactory.clear();
									carouselLinksFromFactory = null;
								}
								do {
									// Autoslide is stored as text, and only the exact string
									// "true" turns it on.
									link.setAutoSlide(c.getString(1).equals("true") ? true : false);
									link.setDelay(c.getInt(2));
									link.setFullScreenIcon(c.getString(3));
									link.setJpgHeight(c.getInt(4));
									link.setJpgWidth(c.getInt(5));
									link.setLastPageOption(c.getString(6));
									link.setLeftIcon(c.getString(7));
									link.setRightIcon(c.getString(9));
									
									// Slides are matched only on slide_lid, and the columns follow
									// slideShow2Query, so index 4 is slide_sid.
									Cursor c2 = db0.query("slide_table", slideShow2Query,
											"slide_lid=" + linkId,
											null, null, null, null);
									if(c2.moveToFirst()){
										do{
											CarouselLink.Slide slide = new CarouselLink.Slide();
											// relative slide paths are resolved against the publication URL
											String urlStr = c2.getString(0);
											if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://"))
											{
												if (urlStr.startsWith("/"))
												{
													urlStr = publicationURLPath + urlStr.substring(1);
												}
												else
												{
													urlStr = publicationURLPath + urlStr;
												}
											}
											slide.setSlideImage(urlStr);
											slide.setSlideText(c2.getString(1));
											slide.setSlideUrl(c2.getString(2));
											slide.setSlideId(c2.getInt(4));
											link.addSlide(slide);
										} while(c2.moveToNext());
									}
									c2.close();
									
								} while(c.moveToNext());
								newLink = link;
							} else {
								// With no slideshow rows, the carousel registered under the same
								// link id is used; if none was registered, newLink stays null and
								// the row is skipped.
								if (carouselLinksFromFactory != null)
								{
									newLink = carouselLinksFromFactory.get(qc.getInt(4));
								}
							}
							c.close();
							break;
						}
						case 12: {
							RolloverLink link = new RolloverLink(issueId, pageId);
							link.setPageId(pageId);
							newLink = link;
							break;
						}
						case 19: {
							// The resource comes from html_link by link id. When no row matches,
							// getString throws CursorIndexOutOfBoundsException, which is caught
							// below.
							Cursor builderQuery = db0.query(
									"html_link",
									new String[]{
										"hiid",
										"html_resourse" }
									, "hlink_id=" + qc.getInt(4), null, null,
									null, null);
							builderQuery.moveToFirst();
							HTMLLink link = new HTMLLink(issueId, pageId);
							try
							{
								link.setResourseUrl(builderQuery.getString(1));
							}
							catch (CursorIndexOutOfBoundsException cioobe)
							{
								newLink = null;
								Log.e(TAG, "Link was not loaded into database, so asigne it to null");
								cioobe.printStackTrace(); 
								builderQuery.close();
								// This break leaves the switch with newLink still null, so the
								// HTML link is not added.
								break;
							}
							newLink = link;
							builderQuery.close();
							break;
						}
						}

						// These shared columns are applied to every built link, so the id, name,
						// geometry, colour and advertiser fields always come from the links row.
						if (newLink != null) {
							newLink.setAdvertiserId(qc.getInt(6));
							newLink.setRolloverId(qc.getInt(27));
							newLink.setId(qc.getInt(4));
							newLink.setName(qc.getString(31));
							newLink.setX1(qc.getFloat(19));
							newLink.setY1(qc.getFloat(20));
							newLink.setX2(qc.getFloat(21));
							newLink.setY2(qc.getFloat(22));
							newLink.setDescription(qc.getString(28));
							newLink.setAlpha(qc.getInt(24));
							newLink.setColor(qc.getInt(25));
							newLink.setAdvertiserOmnitureString(qc.getString(29));
							// The popup flag is read again only when getType returns 2 or 17.
							if ((newLink.getType() == 2) || (newLink.getType() == 17))
								newLink.setPopup((qc.getInt(8) == 0) ? false : true);
							if (newLink != null) {

								// For links other than types 5, 2 and 7, the URL becomes
								// report_url with all spaces removed (for example "a b.html"
								// becomes "ab.html"). When report_url is null, the plain url
								// column is used instead. Types 5, 2 and 7 keep the URL set in the
								// switch.
								if ((newLink.getType() != 5) && (newLink.getType() != 2)
										&& (newLink.getType() != 7)) {
									String urlString = qc.getString(1);
									if (urlString != null) {
										// strip all spaces from the report URL
										StringBuilder url = new StringBuilder(
												urlString);
										int ix = 0;
										while (ix < url.length()) {
											if (url.charAt(ix) == ' ') {
												url.delete(ix, ix + 1);
											} else {
												ix++;
											}
										}

										urlString = url.toString();
										newLink.setUrl(urlString);
									} else {
										urlString = qc.getString(2);
										newLink.setUrl(urlString);
									}
								}
							}
							// Rollover links are initialised from the rollover database and marked
							// as added to the wishlist when any wishlist row matches the issue,
							// page and rollover id.
							if (newLink instanceof RolloverLink) {
								DBHelper mainDBH = GalteRoApplication
										.getInstance().getDatabaseHelper();
								AuxDB.RolloverHelper rdh = mainDBH
										.getRolloverHelper();
								SQLiteDatabase rdb = mainDBH
										.getRolloverDB();
								rdh.initializeRolloverLink(rdb,
										(RolloverLink) newLink);
								Cursor qcWL = db0
										.query("wishlist",
												new String[] { "count()" },
												"wiid="
														+ issueId
														+ " AND wpid="
														+ pageId
														+ " AND wrolloverid="
														+ ((RolloverLink) newLink)
																.getRolloverId(),
												null, null, null, null);
								qcWL.moveToFirst();
								((RolloverLink) newLink).setAddedToWishlist(qcWL
										.getInt(0) > 0);
								qcWL.close();
							}
							if (newLink != null)
								linkList.add(newLink);
						}
					} while (qc.moveToNext());
				} else {
					linkList = null;
				}

				qc.close();
			} else {
				linkList = new ArrayList<Link>();
			}
		} else {
			linkList = null;
			qc.close();
		}

		return linkList;
	}
	
	/**
	 * Registers a carousel under its id, replacing any earlier one with the same id, so that
	 * checkLinkDB can use it when the carousel has no slideshow rows. The map is created on first
	 * use.
	 */
	public static void setSlideshowLinkFromFactory(CarouselLink link)
	{
		if (null == carouselLinksFromFactory)
		{
			carouselLinksFromFactory = new HashMap<Integer, CarouselLink>();
		}
		carouselLinksFromFactory.put(link.getId(), link);
	}

	/**
	 * A static cache keyed by link id, shared by every caller; checkLinkDB clears it and sets it
	 * to null as soon as a carousel with stored slideshow rows is loaded.
	 */
	private static HashMap<Integer, CarouselLink> carouselLinksFromFactory;

	/**
	 * The order of these columns gives the indexes 1 to 9 read in the carousel case of
	 * checkLinkDB.
	 */
	private static final String[] datatypeProjection = new String[] {
		"slideshow_iid",
		"slideshow_autoslide",
		"slideshow_delay",
		"slideshow_fullscreenicon",
		"slideshow_jpegheight",
		"slideshow_jpegwidth",
		"slideshow_lpo",
		"slideshow_lefticon",
		"slideshow_lid",
		"slideshow_righticon"
	};

	private static final String[] slideShow2Query = new String[] {
		"slide_source",
		"slide_text",
		"slide_url",
		"slide_lid",
		"slide_sid"
	};
}
