/*
 * Holds the SQLite schemas and data access for several side databases of one magazine: a partial
 * issue list, a cover size hint cache, an issue cache, full-issue flags, an issue queue, rollovers
 * with their SKUs, authorization data, and in-app purchase records. Each nested helper opens its
 * own file, named from a base name plus the magazine id resource. Each helper re-runs its CREATE
 * ... IF NOT EXISTS statements in onOpen, so its tables exist even in a file created before they
 * were added. Rollover data flows from an XML feed through RolloverXMLHandler, which fills
 * temporary objects, copies them onto the caller's matching link and stores them through
 * insertLink; initializeRolloverLink later reads them back. The purchase helper moves requests
 * from pending to completed, expires completed subscriptions by end date, and answers ownership
 * questions from cached purchase-update responses.
 */
package com.galtero.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.util.SparseIntArray;

import com.galtero.GalteRoApplication;
import com.galtero.downloader.AuthorizationDB2;
import com.galtero.structure.links.RolloverLink;
import com.galtero.structure.links.RolloverLink.SKUElement;
import com.jalrevo.theactuary.R;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Serves only as a namespace: every helper is a static nested class built on its own, and each
 * needs the application instance to exist, because its context and magazine id come from it.
 */
public class AuxDB
{
	/**
	 * Stores one row per issue id, enforced by the unique ids index, with an indexed order column,
	 * nullable deleted and active integers and required issue data text; it has no query methods,
	 * so callers use the public table and column names directly.
	 */
	public static class PartialIssueListHelper extends SQLiteOpenHelper
	{
		/**
		 * Base file name; the constructor appends an underscore and the magazine_id string
		 * resource, so a magazine id of 12 opens bt_partissuelist_12 and each magazine keeps
		 * separate files.
		 */
		private static final String DB_NAME = "bt_partissuelist";
		/**
		 * Version 1 with an empty onUpgrade, so there is no migration path; schema additions rely
		 * on the IF NOT EXISTS statements in onOpen.
		 */
		private static final int DB_VERSION = 1;

		public static final String PARTIALISSUELIST_TABLE = "partissuelist";

		public static final String PARTIALISSUELIST_FIELD_ISSUEID = "issueid";
		public static final String PARTIALISSUELIST_FIELD_ORDERINDEX = "order_index";
		public static final String PARTIALISSUELIST_FIELD_DELETED = "deleted";
		public static final String PARTIALISSUELIST_FIELD_ACTIVE = "active";
		public static final String PARTIALISSUELIST_FIELD_ISSUEDATA = "issuedata";

		/**
		 * issueid, order_index and issuedata are NOT NULL, so every insert must supply them;
		 * deleted and active may be left null.
		 */
		public static final String CREATE_PARTIALISSUELIST_TABLE = "CREATE TABLE IF NOT EXISTS " + PARTIALISSUELIST_TABLE + " ( " + PARTIALISSUELIST_FIELD_ISSUEID + " INTEGER NOT NULL, " +
																PARTIALISSUELIST_FIELD_ORDERINDEX + " INTEGER NOT NULL, " +
																PARTIALISSUELIST_FIELD_DELETED + " INTEGER, " +
																PARTIALISSUELIST_FIELD_ACTIVE + " INTEGER, " +
																PARTIALISSUELIST_FIELD_ISSUEDATA + " TEXT NOT NULL " +
																") ";

		/**
		 * Unique on issueid: a second plain insert for the same issue is rejected, while replace
		 * deletes the old row first and keeps one row per issue.
		 */
		public static final String CREATE_ISSUEID_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS ids ON " + PARTIALISSUELIST_TABLE + " ( " + PARTIALISSUELIST_FIELD_ISSUEID + " ) ";

		/**
		 * A plain, non-unique index, so many rows may share the same order value.
		 */
		public static final String CREATE_ORDERINDEX =  "CREATE INDEX IF NOT EXISTS ordndx ON " + PARTIALISSUELIST_TABLE + " ( " + PARTIALISSUELIST_FIELD_ORDERINDEX + " ) ";

		public PartialIssueListHelper()
		{
			// getInstance() must already return a live application, since both the context and the
			// magazine id string are read from it here.
			super(GalteRoApplication.getInstance(), DB_NAME + "_" + GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id), null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Builds the same schema as onOpen, so a newly created file and an older existing one
			// end up with identical tables and indexes.
			db.execSQL(CREATE_PARTIALISSUELIST_TABLE);
			db.execSQL(CREATE_ISSUEID_INDEX);
			// The order index is dropped before being created again, so it is always rebuilt from
			// CREATE_ORDERINDEX rather than kept from an earlier definition with the same name.
			db.execSQL("DROP INDEX IF EXISTS ordndx");
			db.execSQL(CREATE_ORDERINDEX);
		}

		/**
		 * Empty: version 1 is the only version, so there is nothing to migrate.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}

		@Override
		public void onOpen(SQLiteDatabase db)
		{
			// onOpen runs each time the helper opens the file, after any create or upgrade, so the
			// statements below repeat on every open; IF NOT EXISTS makes the table and unique
			// index statements no-ops when they already exist.
			super.onOpen(db);
			db.execSQL(CREATE_PARTIALISSUELIST_TABLE);
			db.execSQL(CREATE_ISSUEID_INDEX);
			// Same sequence as onCreate, including the drop, so the order index is rebuilt every
			// time the file is opened.
			db.execSQL("DROP INDEX IF EXISTS ordndx");
			db.execSQL(CREATE_ORDERINDEX);
		}
	}

	/**
	 * Caches one text value per issue id; issueid is an INTEGER PRIMARY KEY and aliases the rowid,
	 * so a replace for the same issue overwrites the earlier data.
	 */
	public static class CoverSizeHintCacheHelper extends SQLiteOpenHelper
	{
		private static final String DB_NAME = "bt_cshcache";
		private static final int DB_VERSION = 1;

		public static final String COVERSIZEHINTCACHE_TABLE_NAME = "coversizehintcache";

		public static final String COVERSIZEHINTCACHE_FIELD_ISSUEID = "issueid";
		public static final String COVERSIZEHINTCACHE_FIELD_DATA = "cshcachedata";

		/**
		 * cshcachedata is NOT NULL, so a cache entry cannot be stored without its text.
		 */
		private static final String CREATE_COVERSIZEHINTCACHE_TABLE = "CREATE TABLE IF NOT EXISTS " + COVERSIZEHINTCACHE_TABLE_NAME + " ( " +
																		COVERSIZEHINTCACHE_FIELD_ISSUEID + " INTEGER PRIMARY KEY, " +
																		COVERSIZEHINTCACHE_FIELD_DATA + " TEXT NOT NULL " +
																		")";

		public CoverSizeHintCacheHelper()
		{
			super(GalteRoApplication.getInstance(), DB_NAME + "_" + GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id), null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(CREATE_COVERSIZEHINTCACHE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}

		@Override
		public void onOpen(SQLiteDatabase db)
		{
			super.onOpen(db);
			// Re-running the create on open lets a file that exists without this table still be
			// used.
			db.execSQL(CREATE_COVERSIZEHINTCACHE_TABLE);
		}

	}

	/**
	 * Caches issues keyed by issue id, with a required position index, fully-loaded and new flags
	 * stored as integers, and the issue element as a BLOB that may be null.
	 */
	public static class IssueCacheDBHelper extends SQLiteOpenHelper
	{
		private static final String DB_NAME = "bt_ic";
		private static final int DB_VERSION = 1;

		public static final String ISSUECACHE_TABLE_NAME = "ic_table";

		public static final String ISSUECACHE_FIELD_ISSUEID = "ic_issueid";
		public static final String ISSUECACHE_FIELD_INDEX = "ic_index";
		public static final String ISSUECACHE_FIELD_ISFULLYLOADED = "ic_isfullload";
		public static final String ISSUECACHE_FIELD_ISSUEELEMENT = "ic_element";
		public static final String ISSUECACHE_FIELD_ISNEWISSUE = "ic_isnew";

		private static final String CREATE_ISSUECACHE_TABLE = "CREATE TABLE IF NOT EXISTS " + ISSUECACHE_TABLE_NAME +
																" ( " + ISSUECACHE_FIELD_ISSUEID + " INTEGER PRIMARY KEY, " +
																ISSUECACHE_FIELD_INDEX + " INTEGER NOT NULL, " +
																ISSUECACHE_FIELD_ISFULLYLOADED + " INTEGER NOT NULL, " +
																ISSUECACHE_FIELD_ISNEWISSUE + " INTEGER NOT NULL, " +
																ISSUECACHE_FIELD_ISSUEELEMENT + " BLOB" +
																" )";

		/**
		 * Indexes the position column so reads filtered or ordered by ic_index need not scan the
		 * whole table.
		 */
		private static final String CREATE_ISSUECACHE_INDEX = "CREATE INDEX IF NOT EXISTS ic_index ON " + ISSUECACHE_TABLE_NAME + " ( " + ISSUECACHE_FIELD_INDEX + " )";

		public IssueCacheDBHelper()
		{
			super(GalteRoApplication.getInstance(), DB_NAME + "_" + GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id), null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(CREATE_ISSUECACHE_TABLE);
			db.execSQL(CREATE_ISSUECACHE_INDEX);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}

		@Override
		public void onOpen(SQLiteDatabase db)
		{
			super.onOpen(db);
			db.execSQL(CREATE_ISSUECACHE_TABLE);
			db.execSQL(CREATE_ISSUECACHE_INDEX);
		}

	}

	/**
	 * Records an integer cover interstitial flag per issue id; copyTable brings such rows in from
	 * another open database.
	 */
	public static class FullIssueDBHelper extends SQLiteOpenHelper
	{
		private static final String DB_NAME = "bt_fi";
		private static final int DB_VERSION = 1;

		public static final String ISSUEFULL_TABLE_NAME = "fullissues";

		public static final String ISSUEFULL_FIELD_ISSUEID = "issue_id";
		public static final String ISSUEFULL_FIELD_COVERINTERSTITIALSVIEWFLAG = "interstitial";

		private static final String CREATE_FULLISSUES_TABLE = "CREATE TABLE IF NOT EXISTS " + ISSUEFULL_TABLE_NAME + " (" + 
																ISSUEFULL_FIELD_ISSUEID + " INTEGER PRIMARY KEY, " + 
																ISSUEFULL_FIELD_COVERINTERSTITIALSVIEWFLAG + " INTEGER " +
																")";

		/**
		 * Copies every (issue_id, interstitial) row from oldBase's fullissues table into this
		 * helper's own file. oldBase must already contain that table, or the query throws. The
		 * destination is opened only when there is at least one row; the destination database and
		 * the helper are both closed afterwards, while oldBase stays open. Rows are inserted, not
		 * replaced, so an issue id already present in the destination violates the primary key and
		 * that row is skipped, because insert reports the failure by returning -1 instead of
		 * throwing.
		 */
		public static void copyTable(SQLiteDatabase oldBase)
		{
			Cursor cr = oldBase.query(	ISSUEFULL_TABLE_NAME,
										new String[] {ISSUEFULL_FIELD_ISSUEID, ISSUEFULL_FIELD_COVERINTERSTITIALSVIEWFLAG},
										null, null, null, null, null);
			// moveToFirst comes before the count check so the do-while can read the first row at
			// once; on an empty cursor it only returns false.
			cr.moveToFirst();
			if(cr.getCount() > 0)
			{
				FullIssueDBHelper fid = new FullIssueDBHelper();
				SQLiteDatabase db = fid.getWritableDatabase();
				// One ContentValues is reused across rows; clear() keeps each insert limited to
				// the two columns set in that round.
				ContentValues cv = new ContentValues();
				do
				{
					cv.clear();
					cv.put(ISSUEFULL_FIELD_ISSUEID, cr.getInt(0));
					cv.put(ISSUEFULL_FIELD_COVERINTERSTITIALSVIEWFLAG, cr.getInt(1));
					db.insert(ISSUEFULL_TABLE_NAME, null, cv);
				} while (cr.moveToNext());
				// The database is closed before the helper; a later getWritableDatabase on another
				// FullIssueDBHelper opens the file again.
				db.close();
				fid.close();
			}
			cr.close();
		}

		public FullIssueDBHelper()
		{
			super(GalteRoApplication.getInstance(), DB_NAME + "_" + GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id), null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(CREATE_FULLISSUES_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}

		@Override
		public void onOpen(SQLiteDatabase db)
		{
			super.onOpen(db);
			db.execSQL(CREATE_FULLISSUES_TABLE);
		}
	}

	/**
	 * Holds queued issues keyed by issue id, with the issuequeue_magid column, a start page, a
	 * page count and a media-load flag; there is no ordering column, so any order must come from
	 * the query that reads it.
	 */
	public static class QueuedIssueDBHelper extends SQLiteOpenHelper
	{
		private static final String DB_NAME = "bt_qi";
		private static final int DB_VERSION = 1;

		public static final String ISSUEQUEUE_TABLE_NAME = "fullissuequeue";

		public static final String ISSUEQUEUE_FIELD_ID = "issue_id";
		public static final String ISSUEQUEUE_FIELD_AMGID = "issuequeue_magid";
		public static final String ISSUEQUEUE_FIELD_STARTPAGE = "startpage";
		public static final String ISSUEQUEUE_FIELD_PAGESPERISSUE = "numpages";
		public static final String ISSUEQUEUE_FIELD_WITHMEDIA = "ismediaload";

		private static final String CREATE_FULLISSUESQUEUE_TABLE =			"CREATE TABLE IF NOT EXISTS " + ISSUEQUEUE_TABLE_NAME + " (" +
																			ISSUEQUEUE_FIELD_ID + " INTEGER PRIMARY KEY, " +
																			ISSUEQUEUE_FIELD_AMGID + " INTEGER, " +
																			ISSUEQUEUE_FIELD_STARTPAGE + " INTEGER, " +
																			ISSUEQUEUE_FIELD_PAGESPERISSUE + " INTEGER, " +
																			ISSUEQUEUE_FIELD_WITHMEDIA + " INTEGER " +
																			")";

		public QueuedIssueDBHelper()
		{
			super(GalteRoApplication.getInstance(), DB_NAME + "_" + GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id), null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(CREATE_FULLISSUESQUEUE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}

		@Override
		public void onOpen(SQLiteDatabase db)
		{
			super.onOpen(db);
			db.execSQL(CREATE_FULLISSUESQUEUE_TABLE);
		}
	}

	/**
	 * Stores rollover overlays and their SKUs in two tables of one file. A rollover row is keyed
	 * by page, parent link and rollover id; SKU rows are keyed by page, parent rollover id and SKU
	 * id, so a rollover's SKUs are found through its rollover id and page, not its link id.
	 * insertLink writes both tables, initializeRolloverLink reads both, and RolloverXMLHandler
	 * feeds insertLink from parsed XML.
	 */
	public static class RolloverHelper extends SQLiteOpenHelper
	{
		private static final String DB_NAME = "bt_rollovers";
		private static final int DB_VERSION = 1;

		public static final String ROLLOVER_TABLE_NAME = "rollovers";

		public static final String ROLLOVER_FIELD_PARENTPAGEID = "roll_page_id";
		public static final String ROLLOVER_FIELD_ROLLOVERID = "roll_id";
		public static final String ROLLOVER_FIELD_PARENTLINKID = "roll_linkid";
		public static final String ROLLOVER_FIELD_OUTLINECOLOR = "roll_outline\u00d4\u00f8\u03a9olor";
		public static final String ROLLOVER_FIELD_STICKY = "roll_sticky";
		public static final String ROLLOVER_FIELD_BOXFILLCOLOR = "roll_boxfillColor";
		public static final String ROLLOVER_FIELD_TITLECOLOR = "roll_titleColor";
		public static final String ROLLOVER_FIELD_DESCRIPTIONCOLOR = "roll_descriptionColor";
		public static final String ROLLOVER_FIELD_PRICECOLOR = "roll_priceColor";
		public static final String ROLLOVER_FIELD_LINKSCOLOR = "roll_linksColor";
		public static final String ROLLOVER_FIELD_DISPLAYSHADOW = "roll_shadow";
		public static final String ROLLOVER_FIELD_PRICE = "roll_price";
		public static final String ROLLOVER_FIELD_IMAGEURL = "roll_imageURL";
		public static final String ROLLOVER_FIELD_IMAGEURLARGE = "roll_imageURL_large";
		public static final String ROLLOVER_FIELD_TITLE = "roll_title";
		public static final String ROLLOVER_FIELD_DESCRIPTION = "roll_description";
		public static final String ROLLOVER_FIELD_DESCRIPTIONLONG = "roll_description_long";
		public static final String ROLLOVER_FIELD_FEATURED = "roll_featured";
		public static final String ROLLOVER_FIELD_PURCHASEURL = "roll_purchase_url";
		public static final String ROLLOVER_FIELD_JPGWIDTH = "roll_jpg_width";
		public static final String ROLLOVER_FIELD_JPGHEIGHT = "roll_jpg_height";
		public static final String ROLLOVER_FIELD_SKUCATEGORYNAME = "roll_sku_category_name";
		public static final String ROLLOVER_FIELD_BRANDNAME = "roll_brand_name";
		public static final String ROLLOVER_FIELD_SKUCATEGORYID = "roll_sku_category_id";
		public static final String ROLLOVER_FIELD_BRANDID = "roll_brand_id";
		public static final String ROLLOVER_FIELD_FOOTER = "roll_footer";
		public static final String ROLLOVER_FIELD_FOOTERURL = "roll_footer_url";
		public static final String ROLLOVER_FIELD_WISHLIST = "roll_wishlist";
		public static final String ROLLOVER_FIELD_MOBILELINKTEXT = "roll_mobileLinkText";
		public static final String ROLLOVER_FIELD_ISADDEDTOWISHLIST = "roll_addedtowishlist";

		/**
		 * imageURL, title, jpg_width and jpg_height are NOT NULL, so a link whose title or image
		 * URL is null cannot be stored; the three-part primary key means a replace with the same
		 * page, link and rollover ids overwrites the earlier row.
		 */
		private static final String CREATE_ROLLOVER_TABLE = "CREATE TABLE IF NOT EXISTS " + ROLLOVER_TABLE_NAME + " ( " + 
															ROLLOVER_FIELD_PARENTLINKID + " INTEGER NOT NULL, " +
															ROLLOVER_FIELD_ROLLOVERID + " INTEGER NOT NULL, " +
															ROLLOVER_FIELD_PARENTPAGEID + " INTEGER NOT NULL, " +																
															ROLLOVER_FIELD_OUTLINECOLOR + " INTEGER, " +
															ROLLOVER_FIELD_STICKY + " INTEGER, " +
															ROLLOVER_FIELD_BOXFILLCOLOR + " INTEGER, " +
															ROLLOVER_FIELD_TITLECOLOR + " INTEGER, " +
															ROLLOVER_FIELD_DESCRIPTIONCOLOR + " INTEGER, " +
															ROLLOVER_FIELD_PRICECOLOR + " INTEGER, " +
															ROLLOVER_FIELD_LINKSCOLOR + " INTEGER, " +
															ROLLOVER_FIELD_DISPLAYSHADOW + " INTEGER, " +
															ROLLOVER_FIELD_PRICE + " TEXT, " +
															ROLLOVER_FIELD_IMAGEURL + " TEXT NOT NULL, " +
															ROLLOVER_FIELD_IMAGEURLARGE + " TEXT, " +
															ROLLOVER_FIELD_TITLE + " TEXT NOT NULL, " +
															ROLLOVER_FIELD_DESCRIPTION + " TEXT, " +
															ROLLOVER_FIELD_DESCRIPTIONLONG + " TEXT, " +
															ROLLOVER_FIELD_FEATURED + " INTEGER, " +
															ROLLOVER_FIELD_PURCHASEURL + " TEXT, " +
															ROLLOVER_FIELD_JPGWIDTH + " INTEGER NOT NULL, " +
															ROLLOVER_FIELD_JPGHEIGHT + " INTEGER NOT NULL, " +
															ROLLOVER_FIELD_SKUCATEGORYNAME + " TEXT, " +
															ROLLOVER_FIELD_BRANDNAME + " TEXT, " +
															ROLLOVER_FIELD_SKUCATEGORYID + " INTEGER, " +
															ROLLOVER_FIELD_BRANDID + " INTEGER, " +
															ROLLOVER_FIELD_FOOTER + " TEXT, " +
															ROLLOVER_FIELD_FOOTERURL + " TEXT, " +
															ROLLOVER_FIELD_WISHLIST + " TEXT, " +
															ROLLOVER_FIELD_MOBILELINKTEXT + " TEXT, " +
															ROLLOVER_FIELD_ISADDEDTOWISHLIST + " INTEGER, " +
															"PRIMARY KEY ( " + ROLLOVER_FIELD_PARENTPAGEID + " , " + ROLLOVER_FIELD_PARENTLINKID + " , " + ROLLOVER_FIELD_ROLLOVERID + " )" +
															")";

		public static final String SKU_TABLE_NAME = "rollover_skus";

		public static final String SKU_FIELD_OLDID = "sku_old_id";
		public static final String SKU_FIELD_ID = "sku_id";
		public static final String SKU_FIELD_SKU = "sku_sku";
		public static final String SKU_FIELD_NAME = "sku_name";
		public static final String SKU_FIELD_DESCRIPTION = "sku_description";
		public static final String SKU_FIELD_UNITTYPE = "sku_unit_type";
		public static final String SKU_FIELD_PRICE = "sku_price";
		public static final String SKU_FIELD_PAGEPAGEIDID = "sku_page_id";
		public static final String SKU_FIELD_BRANDID = "sku_brand_id";
		public static final String SKU_FIELD_PARENTROLLOVERID = "sku_rolloverid";
		public static final String SKU_FIELD_SKUCATEGORYID = "sku_sku_category_id";
		public static final String SKU_FIELD_LOCALPATH = "sku_local_path";
		public static final String SKU_FIELD_FILENAME = "sku_filename";
		public static final String SKU_FIELD_URL = "sku_url";
		public static final String SKU_FIELD_CURRENCY = "sku_currency";
		public static final String SKU_FIELD_PRICEDESC = "sku_price_desc";
		public static final String SKU_FIELD_FEATURED = "sku_featured";
		public static final String SKU_FIELD_BRANDNAME = "sku_brand_name";
		public static final String SKU_FIELD_SKUCATEGORYNAME = "sku_sku_category_name";
		public static final String SKU_FIELD_IMAGEURL = "sku_imageURL";

		/**
		 * name, price, local_path, filename and imageURL are NOT NULL; the key of page, rollover
		 * and SKU id lets the same SKU id appear under different rollovers or pages.
		 */
		private static final String CREATE_SKU_TABLE = "CREATE TABLE IF NOT EXISTS " + SKU_TABLE_NAME + " ( " +
														SKU_FIELD_PARENTROLLOVERID + " INTEGER NOT NULL, " +
														SKU_FIELD_PAGEPAGEIDID + " INTEGER NOT NULL, " +
														SKU_FIELD_ID + " INTEGER NOT NULL, " +
														SKU_FIELD_OLDID + " INTEGER, " +
														SKU_FIELD_SKU + " TEXT, " +													
														SKU_FIELD_NAME + " TEXT NOT NULL, " +
														SKU_FIELD_DESCRIPTION + " TEXT, " +
														SKU_FIELD_UNITTYPE + " INTEGER, " +
														SKU_FIELD_PRICE + " TEXT NOT NULL, " +
														SKU_FIELD_BRANDID + " INTEGER, " +
														SKU_FIELD_SKUCATEGORYID + " INTEGER, " +
														SKU_FIELD_LOCALPATH + " TEXT NOT NULL, " +
														SKU_FIELD_FILENAME + " TEXT NOT NULL, " +
														SKU_FIELD_URL + " TEXT, " +
														SKU_FIELD_CURRENCY + " TEXT, " +
														SKU_FIELD_PRICEDESC + " TEXT, " +
														SKU_FIELD_FEATURED + " INTEGER, " +
														SKU_FIELD_BRANDNAME + " TEXT, " +
														SKU_FIELD_SKUCATEGORYNAME + " TEXT, " +
														SKU_FIELD_IMAGEURL + " TEXT NOT NULL, " +
														"PRIMARY KEY ( " + SKU_FIELD_PAGEPAGEIDID + " , " + SKU_FIELD_PARENTROLLOVERID + " , " + SKU_FIELD_ID + " )" +
														") ";

		/**
		 * SAX handler for a rollovers document. Each rollover element is parsed into a temporary
		 * RolloverLink, mFakeLink, and each SKU element into a temporary SKUElement, mFakeSKU. At
		 * the rollover's end tag the data is copied onto the caller's link whose id equals the
		 * parsed link_id, and that link is written to the rollover database. Text is collected
		 * only for recognised tag names. mSkuTagLevel tracks nesting: 0 outside any sku, 1 inside
		 * an SKU element, 2 inside the inner sku code element.
		 */
		public static class RolloverXMLHandler extends DefaultHandler
		{
			private SQLiteDatabase mDB;
			private RolloverLink mFakeLink;
			private SKUElement mFakeSKU;
			/**
			 * Depth inside sku elements: startElement raises it on each sku start and endElement
			 * lowers it only after routing the closing tag, so the routing sees the depth of the
			 * element being closed.
			 */
			private int mSkuTagLevel = 0;
			/**
			 * Text buffer for the current element; it is cleared at every start tag and after
			 * being read at an end tag, because SAX may split one element's text over several
			 * characters() calls.
			 */
			private StringBuilder mChars = new StringBuilder();
			/**
			 * Set once a rollovers element has been seen; a rollover met before that aborts
			 * parsing with a SAXException.
			 */
			private boolean mIsValid = false;
			/**
			 * True only between the start and end of a tag whose text is wanted, so whitespace
			 * between tags and the text of unrecognised elements is not collected.
			 */
			private boolean mAccumulateChars = false;
			private int mIssueId;
			private int mPageId;
			/**
			 * Caller-owned list whose links are updated in place with parsed data; the handler
			 * matches entries by id but never adds or removes any.
			 */
			private List<RolloverLink> mRolloversToInitialize;

			public RolloverXMLHandler(int issueId, int pageId, List<RolloverLink> pageRollovers)
			{
				mIssueId = issueId;
				mPageId = pageId;
				mRolloversToInitialize = pageRollovers;
			}
			
			/**
			 * Turns a hex colour written without a leading # into a colour int through
			 * Color.parseColor. Six characters are used as they are, so ff8800 becomes #ff8800.
			 * Shorter strings are left-padded with zeros to six digits, so fff becomes #000fff.
			 * Longer strings get no padding, because count is negative and max clamps the array to
			 * zero, so the eight-digit 80ff0000 is parsed as #80ff0000 with alpha. Text that is
			 * not hex makes parseColor throw IllegalArgumentException, which is not caught here.
			 */
			private int parseCustomColor(String source)
			{
				int retval;
				if(source.length() == 6)
				{
					retval = Color.parseColor('#' + source);
				}
				else if(source.equals("G") || source.equals("GGGGGG"))
				{
					retval = Color.parseColor("#0066ff");
				}
				else 
				{
					int count = 6 - source.length();
					char[] nul = new char[Math.max(0, count)];
					Arrays.fill(nul, '0');
					retval = Color.parseColor('#' + String.valueOf(nul) + source);
				}
				return retval;
			}

			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException
			{
				// Text is kept only while startElement has flagged the current tag as recognised.
				if(mAccumulateChars)
				{
					mChars.append(ch, start, length);
				}
				super.characters(ch, start, length);
			}

			/**
			 * Takes the collected text, trimmed and null when empty or not collected, and routes
			 * it by tag name and mSkuTagLevel: at level 0 into mFakeLink, at level 1 into
			 * mFakeSKU, and at level 2 only the inner sku code. The depth is lowered only after
			 * this routing, so the closing tag of an SKU element is still handled at level 1.
			 */
			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException
			{
				String acChars = null;
				if(mAccumulateChars)
				{
					// Resetting the flag and buffer here means a parent's end tag that follows
					// finds nothing collected, so its acChars stays null.
					mAccumulateChars = false;
					acChars = mChars.toString().trim();
					mChars.setLength(0);
					// Text that is only whitespace counts as absent, so the setters below are
					// skipped rather than given an empty string.
					if(acChars.length() == 0)
					{
						acChars = null;
					}
				}
				// A closing sku at level 2 ends the inner code element; at level 1 it ends the
				// whole SKU element, which is attached to the current link and cleared so the next
				// SKU starts fresh. Trace for <sku><sku>A1</sku><name>X</name></sku>: the outer
				// start raises 0 to 1 and creates the element, the inner start raises 1 to 2, the
				// inner end sets code A1 and lowers to 1, the name end sets X at level 1, and the
				// outer end adds the element and lowers to 0.
				if(localName.equals("sku"))
				{
					if(mSkuTagLevel == 2)
					{
						mFakeSKU.setSku(acChars);
					}
					else if(mSkuTagLevel == 1)
					{
						mFakeLink.addSkuElement(mFakeSKU);
						mFakeSKU = null;
					}
				}
				// Level 0 means the closing tag belongs to the rollover itself rather than to an
				// SKU.
				if(mSkuTagLevel == 0)
				{
					if(localName.equals("rollover"))
					{
//Проходимся по оригинальным списку роловеров. Ищем ролловер с которым пришли, нашли - инициализируем.
						Iterator<RolloverLink> origIt = mRolloversToInitialize.iterator();
						// The helper comes from the application's shared database helper, so the
						// rows are written into the same file that the rest of the app reads.
						RolloverHelper dbh = GalteRoApplication.getInstance().getDatabaseHelper().getRolloverHelper();
						SQLiteDatabase db = dbh.getWritableDatabase();
						while(origIt.hasNext())
						{
							RolloverLink nextOrigLink = origIt.next();
							// Matching compares each listed link's getId() with the parsed
							// link_id; because of the break only the first match is updated, and
							// if none matches the parsed data stays in mFakeLink until the next
							// rollover start replaces it.
							if(nextOrigLink.getId() == mFakeLink.getLinkId())
							{
								nextOrigLink.copyRolloverData(mFakeLink);
								// The transaction covers the rollover row and every SKU row
								// written by insertLink, so they commit together.
								db.beginTransaction();
								dbh.insertLink(db, nextOrigLink);
								db.setTransactionSuccessful();
								db.endTransaction();
								mFakeLink = null;
								break;
							}
						}
					}
					else if(localName.equals("id"))
					{
						// id and page_id are parsed without a null check, so these elements must
						// carry digits; empty text reaches parseInt as null and throws
						// NumberFormatException, which ends the parse.
						int iv = Integer.parseInt(acChars);
						mFakeLink.setRolloverId(iv);
					}
					else if(localName.equals("page_id"))
					{
						int iv = Integer.parseInt(acChars);
						// The parsed page_id overrides the page id the link was given when
						// startElement created it.
						mFakeLink.setPageId(iv);
					}
					else if(localName.equals("outlineColor"))
					{
						if(acChars != null)
						{
							// Each colour tag goes through parseCustomColor; when the element is
							// empty the setter is not called and the link's colour stays as it
							// was.
							int c = parseCustomColor(acChars);
							mFakeLink.setOutlineColor(c);
						}
					}
					else if(localName.equals("sticky"))
					{
						if(acChars != null)
						{
							// Boolean.parseBoolean gives true only for the text true in any letter
							// case; values such as 1 or yes give false.
							mFakeLink.setSticky(Boolean.parseBoolean(acChars));
						}
					}
					else if(localName.equals("boxfillColor"))
					{
						if(acChars != null)
						{
							int c = parseCustomColor(acChars);
							mFakeLink.setBoxfillColor(c);
						}
					}
					else if(localName.equals("titleColor"))
					{
						if(acChars != null)
						{
							int c = parseCustomColor(acChars);
							mFakeLink.setTitleColor(c);
						}
					}
					else if(localName.equals("descriptionColor"))
					{
						if(acChars != null)
						{
							int c = parseCustomColor(acChars);
							mFakeLink.setDescriptionColor(c);
						}
					}
					else if(localName.equals("priceColor"))
					{
						if(acChars != null)
						{
							int c = parseCustomColor(acChars);
							mFakeLink.setPriceColor(c);
						}
					}
					else if(localName.equals("linksColor"))
					{
						if(acChars != null)
						{
							int c = parseCustomColor(acChars);
							mFakeLink.setLinksColor(c);
						}
					}
					else if(localName.equals("shadow"))
					{
						if(acChars != null)
						{
							mFakeLink.setShadowed(Boolean.parseBoolean(acChars));
						}
					}
					else if(localName.equals("price"))
					{
						if(acChars != null)
						{
							mFakeLink.setPrice(acChars);
						}
					}
					else if(localName.equals("imageURL"))
					{
						if(acChars != null)
						{
							mFakeLink.setImageUrl(acChars);
						}
					}
					else if(localName.equals("imageURL_large"))
					{
						if(acChars != null)
						{
							mFakeLink.setLargeImageUrl(acChars);
						}
					}
					else if(localName.equals("title"))
					{
						if(acChars != null)
						{
							mFakeLink.setTitle(acChars);
						}
					}
					else if(localName.equals("description"))
					{
						if(acChars != null)
						{
							mFakeLink.setRolloverDescription(acChars);
						}
					}
					else if(localName.equals("description_long"))
					{
						if(acChars != null)
						{
							mFakeLink.setDescriptionLong(acChars);
						}
					}
					else if(localName.equals("link_id"))
					{
						if(acChars != null)
						{
							// This parsed value is what the rollover end tag compares with the
							// listed links' ids.
							int iv = Integer.parseInt(acChars);
							mFakeLink.setLinkId(iv);
						}
					}
					else if(localName.equals("featured"))
					{
						if(acChars != null)
						{
							int iv = Integer.parseInt(acChars);
							mFakeLink.setFeatured(iv);
						}
					}
					else if(localName.equals("purchase_url"))
					{
						if(acChars != null)
						{
							mFakeLink.setPurchaseUrl(acChars);
						}
					}
					else if(localName.equals("jpg_width"))
					{
						if(acChars != null)
						{
							int iv = Integer.parseInt(acChars);
							mFakeLink.setJpgWidth(iv);
						}
					}
					else if(localName.equals("jpg_height"))
					{
						if(acChars != null)
						{
							int iv = Integer.parseInt(acChars);
							mFakeLink.setJpgHeight(iv);
						}
					}
					else if(localName.equals("sku_category_name"))
					{
						if(acChars != null)
						{
							mFakeLink.setSkuCategoryName(acChars);
						}
					}
					else if(localName.equals("brand_name"))
					{
						if(acChars != null)
						{
							mFakeLink.setBrandName(acChars);
						}
					}
					else if(localName.equals("sku_category_id"))
					{
						if(acChars != null)
						{
							int iv = Integer.parseInt(acChars);
							mFakeLink.setSkuCategoryId(iv);
						}
					}
					else if(localName.equals("brand_id"))
					{
						if(acChars != null)
						{
							int iv = Integer.parseInt(acChars);
							mFakeLink.setBrandId(iv);
						}
					}
					else if(localName.equals("footer"))
					{
						if(acChars != null)
						{
							// The footer's URL was already read from the tag's url attribute in
							// startElement; only the text is set here.
							mFakeLink.setFooter(acChars);
						}
					}
					else if(localName.equals("wishlist"))
					{
						if(acChars != null)
						{
							mFakeLink.setWishlist(acChars);
						}
					}
					else if(localName.equals("mobileLinkText"))
					{
						if(acChars != null)
						{
							// The mobileLinkText element fills the link's view-details text, which
							// insertLink stores in the roll_mobileLinkText column.
							mFakeLink.setViewDetailsText(acChars);
						}
					}
				}
				else if(mSkuTagLevel == 1)
				{
					// Inside an SKU element only non-empty values are applied; names such as id,
					// price and description set the SKU's fields here, not the rollover's, because
					// the depth decides the target.
					if(acChars != null)
					{
						if(localName.equals("old_id"))
						{
							mFakeSKU.setOldId(Integer.parseInt(acChars));
						}
						else if(localName.equals("id"))
						{
							int iv = Integer.parseInt(acChars);
							mFakeSKU.setSkuId(iv);
						}
						else if(localName.equals("name"))
						{
							mFakeSKU.setName(acChars);
						}
						else if(localName.equals("description"))
						{
							mFakeSKU.setDesc(acChars);
						}
						else if(localName.equals("unit_type"))
						{
							mFakeSKU.setUnitType(Integer.parseInt(acChars));
						}
						else if(localName.equals("price"))
						{
							mFakeSKU.setPrice(acChars);
						}
						else if(localName.equals("page_id"))
						{
							int iv = Integer.parseInt(acChars);
							// A page id given for the SKU is kept; insertLink falls back to the
							// rollover's page only when it is zero or negative.
							mFakeSKU.setParentPageId(iv);
						}
						else if(localName.equals("brand_id"))
						{
							int iv = Integer.parseInt(acChars);
							mFakeSKU.setBrandId(iv);
						}
						else if(localName.equals("sku_category_id"))
						{
							int iv = Integer.parseInt(acChars);
							mFakeSKU.setSKUCategoryId(iv);
						}
						else if(localName.equals("local_path"))
						{
							mFakeSKU.setLocalPath(acChars);
						}
						else if(localName.equals("filename"))
						{
							mFakeSKU.setFilename(acChars);
						}
						else if(localName.equals("url"))
						{
							mFakeSKU.setSKUUrl(acChars);
						}
						else if(localName.equals("currency"))
						{
							mFakeSKU.setCurrency(acChars);
						}
						else if(localName.equals("price_desc"))
						{
							mFakeSKU.setPriceDesc(acChars);
						}
						else if(localName.equals("featured"))
						{
							int iv = Integer.parseInt(acChars);
							mFakeSKU.setFeatured(iv);
						}
						else if(localName.equals("brand_name"))
						{
							mFakeSKU.setBrandName(acChars);
						}
						else if(localName.equals("sku_category_name"))
						{
							mFakeSKU.setSKUCategoryName(acChars);
						}
						else if(localName.equals("imageURL"))
						{
							mFakeSKU.setImageURL(acChars);
						}
					}
				}
				// Lowered after routing, so the inner code tag steps from 2 to 1 and the SKU
				// element from 1 to 0, one level each.
				if(localName.equals("sku"))
				{
					mSkuTagLevel--;
				}
				super.endElement(uri, localName, qName);
			}

			/**
			 * Clears the text buffer, then uses the tag name and current sku depth to start a
			 * rollover, start an SKU, or flag the tag's text for collection. At depth 2 no name is
			 * recognised, so elements nested inside the inner sku code are ignored.
			 */
			@Override
			public void startElement(String uri, String localName, String qName,
					Attributes attributes) throws SAXException
			{
				mChars.setLength(0);
				if(mSkuTagLevel == 0)
				{
					if(localName.equals("rollovers"))
					{
						mIsValid = true;
					}
					else if(localName.equals("rollover"))
					{
						if(!mIsValid)
						{
							throw new SAXException("Invalid rollovers list structure");
						}
						// A new temporary link for each rollover, seeded with the handler's issue
						// and page ids; values parsed later, such as page_id, may override them.
						mFakeLink = new RolloverLink(mIssueId, mPageId);
					}
					else if(	localName.equals("id") ||
								localName.equals("page_id") ||
								localName.equals("outlineColor") ||
								localName.equals("sticky") ||
								localName.equals("boxfillColor") ||
								localName.equals("titleColor") ||
								localName.equals("descriptionColor") ||
								localName.equals("priceColor") ||
								localName.equals("linksColor") ||
								localName.equals("shadow") ||
								localName.equals("price") ||
								localName.equals("imageURL") ||
								localName.equals("imageURL_large") ||
								localName.equals("title") ||
								localName.equals("description") ||
								localName.equals("description_long") ||
								localName.equals("link_id") ||
								localName.equals("featured") ||
								localName.equals("purchase_url") ||
								localName.equals("jpg_width") ||
								localName.equals("jpg_height") ||
								localName.equals("sku_category_name") ||
								localName.equals("brand_name") ||
								localName.equals("sku_category_id") ||
								localName.equals("brand_id") ||
								localName.equals("footer") ||
								localName.equals("wishlist") ||
								localName.equals("mobileLinkText")
							)
					{
						mAccumulateChars = true;
					}
					else if(localName.equals("sku"))
					{
						// SKUElement is an inner class of RolloverLink, so it is created through
						// the current link; a sku element must therefore appear inside a rollover,
						// where mFakeLink is set.
						mFakeSKU = mFakeLink.new SKUElement();
						mSkuTagLevel++;
					}
					// Attributes are only available at the start tag, so the footer's url
					// attribute is read here; only the first attribute named url is used.
					if(localName.equals("footer"))
					{
						for(int i = 0; i < attributes.getLength(); i++)
						{
							String atrName = attributes.getLocalName(i);
							String atrValue = attributes.getValue(i);
							if(atrName.equals("url"))
							{
								mFakeLink.setFooterUrl(atrValue);
								break;
							}
						}
					}
				}
				else if(mSkuTagLevel == 1)
				{
					// The inner sku tag is in this list, so its text, the SKU code, is collected
					// before the depth rises to 2.
					if(	localName.equals("sku") ||
						localName.equals("old_id") ||
						localName.equals("id") ||
						localName.equals("name") ||
						localName.equals("description") ||
						localName.equals("unit_type") ||
						localName.equals("price") ||
						localName.equals("page_id") ||
						localName.equals("brand_id") ||
						localName.equals("sku_category_id") ||
						localName.equals("local_path") ||
						localName.equals("filename") ||
						localName.equals("url") ||
						localName.equals("currency") ||
						localName.equals("price_desc") ||
						localName.equals("featured") ||
						localName.equals("brand_name") ||
						localName.equals("sku_category_name") ||
						localName.equals("imageURL")
						)
					{
						mAccumulateChars = true;
					}
					if(localName.equals("sku"))
					{
						mSkuTagLevel++;
					}
				}
				super.startElement(uri, localName, qName, attributes);
			}
		}

		public RolloverHelper()
		{
			super(GalteRoApplication.getInstance(), DB_NAME + "_" + GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id), null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Both tables live in the same file, so one transaction can cover a rollover and its
			// SKUs.
			db.execSQL(CREATE_ROLLOVER_TABLE);
			db.execSQL(CREATE_SKU_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}

		@Override
		public void onOpen(SQLiteDatabase db)
		{
			super.onOpen(db);
			db.execSQL(CREATE_ROLLOVER_TABLE);
			db.execSQL(CREATE_SKU_TABLE);
		}

		/**
		 * Fills rl from storage: first its rollover row, matched on rl.getId() as parent link id
		 * together with its page and rollover ids, then every SKU row for that rollover id and
		 * page, appended in SKU id order. Rollover fields are set only when exactly one row
		 * matches; otherwise rl keeps its current values, but matching SKUs are still appended.
		 * The caller supplies db and keeps ownership of it; only the cursors are closed here.
		 */
		public void initializeRolloverLink(SQLiteDatabase db, RolloverLink rl)
		{
			Cursor cr =	db.query(ROLLOVER_TABLE_NAME,
							new String[] {	ROLLOVER_FIELD_OUTLINECOLOR,		// 0
											ROLLOVER_FIELD_STICKY,				// 1
											ROLLOVER_FIELD_BOXFILLCOLOR,		// 2
											ROLLOVER_FIELD_TITLECOLOR,			// 3
											ROLLOVER_FIELD_DESCRIPTIONCOLOR,	// 4
											ROLLOVER_FIELD_PRICECOLOR,			// 5
											ROLLOVER_FIELD_LINKSCOLOR,			// 6
											ROLLOVER_FIELD_DISPLAYSHADOW,		// 7
											ROLLOVER_FIELD_PRICE,				// 8
											ROLLOVER_FIELD_IMAGEURL,			// 9
											ROLLOVER_FIELD_IMAGEURLARGE,		// 10
											ROLLOVER_FIELD_TITLE,				// 11
											ROLLOVER_FIELD_DESCRIPTION,			// 12
											ROLLOVER_FIELD_DESCRIPTIONLONG,		// 13
											ROLLOVER_FIELD_FEATURED,			// 14
											ROLLOVER_FIELD_PURCHASEURL,			// 15
											ROLLOVER_FIELD_JPGWIDTH,			// 16
											ROLLOVER_FIELD_JPGHEIGHT,			// 17
											ROLLOVER_FIELD_SKUCATEGORYNAME,		// 18
											ROLLOVER_FIELD_BRANDNAME,			// 19
											ROLLOVER_FIELD_SKUCATEGORYID,		// 20
											ROLLOVER_FIELD_BRANDID,				// 21
											ROLLOVER_FIELD_FOOTER,				// 22
											ROLLOVER_FIELD_FOOTERURL,			// 23
											ROLLOVER_FIELD_WISHLIST,			// 24
											ROLLOVER_FIELD_MOBILELINKTEXT,		// 25
											ROLLOVER_FIELD_ISADDEDTOWISHLIST	// 26
											},
							ROLLOVER_FIELD_PARENTLINKID + "=" + rl.getId() + " AND " + ROLLOVER_FIELD_PARENTPAGEID + "=" + rl.getPageId() + " AND " + ROLLOVER_FIELD_ROLLOVERID + "=" + rl.getRolloverId(), null, null, null, ROLLOVER_FIELD_ROLLOVERID);
			// With the full primary key in the filter at most one row can match, so the count is 0
			// or 1.
			cr.moveToFirst();
			if(cr.getCount() == 1)
			{
				// A NULL colour column means no colour was stored, so the setter is skipped and rl
				// keeps its current colour.
				if(!cr.isNull(0))
				{
					rl.setOutlineColor(cr.getInt(0));
				}
				// Sticky and shadow are stored as 1 or 0 by insertLink and read back with a
				// nonzero test.
				rl.setSticky(cr.getInt(1) != 0);
				if(!cr.isNull(2))
				{
					rl.setBoxfillColor(cr.getInt(2));
				}
				if(!cr.isNull(3))
				{
					rl.setTitleColor(cr.getInt(3));
				}
				if(!cr.isNull(4))
				{
					rl.setDescriptionColor(cr.getInt(4));
				}
				if(!cr.isNull(5))
				{
					rl.setPriceColor(cr.getInt(5));
				}
				if(!cr.isNull(6))
				{
					rl.setLinksColor(cr.getInt(6));
				}
				rl.setShadowed(cr.getInt(7) != 0);
				rl.setPrice(cr.getString(8));
				rl.setImageUrl(cr.getString(9));
				rl.setLargeImageUrl(cr.getString(10));
				rl.setTitle(cr.getString(11));
				rl.setRolloverDescription(cr.getString(12));
				rl.setDescriptionLong(cr.getString(13));
				rl.setFeatured(cr.getInt(14));
				rl.setPurchaseUrl(cr.getString(15));
				rl.setJpgWidth(cr.getInt(16));
				rl.setJpgHeight(cr.getInt(17));
				rl.setSkuCategoryName(cr.getString(18));
				rl.setBrandName(cr.getString(19));
				rl.setSkuCategoryId(cr.getInt(20));
				rl.setBrandId(cr.getInt(21));
				rl.setFooter(cr.getString(22));
				rl.setFooterUrl(cr.getString(23));
				rl.setWishlist(cr.getString(24));
				rl.setViewDetailsText(cr.getString(25));
				rl.setAddedToWishlist(cr.getInt(26) != 0);
			}
			cr.close();

			cr = db.query(	SKU_TABLE_NAME,
							new String[] {	SKU_FIELD_ID,					// 0
											SKU_FIELD_OLDID,				// 1
											SKU_FIELD_SKU,					// 2
											SKU_FIELD_NAME,					// 3
											SKU_FIELD_DESCRIPTION,			// 4
											SKU_FIELD_UNITTYPE,				// 5
											SKU_FIELD_PRICE,				// 6
											SKU_FIELD_BRANDID,				// 7
											SKU_FIELD_SKUCATEGORYID,		// 8
											SKU_FIELD_LOCALPATH,			// 9
											SKU_FIELD_FILENAME,				// 10
											SKU_FIELD_URL,					// 11
											SKU_FIELD_CURRENCY,				// 12
											SKU_FIELD_PRICEDESC,			// 13
											SKU_FIELD_FEATURED,				// 14
											SKU_FIELD_BRANDNAME,			// 15
											SKU_FIELD_SKUCATEGORYNAME,		// 16
											SKU_FIELD_IMAGEURL },			// 17
									SKU_FIELD_PARENTROLLOVERID + "=" + rl.getRolloverId() + " AND " + SKU_FIELD_PAGEPAGEIDID + "=" + rl.getPageId(), null, null, null, SKU_FIELD_ID);
			// The cursor is positioned only when rows exist; each row becomes a new SKUElement
			// created through rl and added in the query's SKU id order.
			if(cr.getCount() > 0)
			{
				cr.moveToFirst();
				do
				{
					SKUElement newSKU = rl.new SKUElement();
					newSKU.setSkuId(cr.getInt(0));
					newSKU.setOldId(cr.getInt(1));
					newSKU.setSku(cr.getString(2));
					newSKU.setName(cr.getString(3));
					newSKU.setDesc(cr.getString(4));
					newSKU.setUnitType(cr.getInt(5));
					newSKU.setPrice(cr.getString(6));
					newSKU.setBrandId(cr.getInt(7));
					newSKU.setSKUCategoryId(cr.getInt(8));
					newSKU.setLocalPath(cr.getString(9));
					newSKU.setFilename(cr.getString(10));
					newSKU.setSKUUrl(cr.getString(11));
					newSKU.setCurrency(cr.getString(12));
					newSKU.setPriceDesc(cr.getString(13));
					newSKU.setFeatured(cr.getInt(14));
					newSKU.setBrandName(cr.getString(15));
					newSKU.setSKUCategoryName(cr.getString(16));
					newSKU.setImageURL(cr.getString(17));
					rl.addSkuElement(newSKU);
				} while(cr.moveToNext());
			}
			cr.close();
		}

		/**
		 * Writes rl's rollover row and then one row per SKU, each with replace, so a row with the
		 * same key is deleted and rewritten rather than duplicated. It opens no transaction
		 * itself; RolloverXMLHandler wraps the call so the rollover and its SKUs commit together,
		 * while without a transaction each statement commits on its own. SKU rows already stored
		 * for this rollover but no longer in rl stay in the table.
		 */
		public void insertLink(SQLiteDatabase db, RolloverLink rl)
		{
			ContentValues cv = new ContentValues();
			cv.put(ROLLOVER_FIELD_PARENTLINKID, rl.getLinkId());
			cv.put(ROLLOVER_FIELD_ROLLOVERID, rl.getRolloverId());
			cv.put(ROLLOVER_FIELD_PARENTPAGEID, rl.getPageId());
			// A colour absent on the link is stored as NULL, which initializeRolloverLink reads as
			// leave unchanged.
			if(rl.hasOutlineColor())
				cv.put(ROLLOVER_FIELD_OUTLINECOLOR, rl.getOutlineColor());
			else
				cv.putNull(ROLLOVER_FIELD_OUTLINECOLOR);
			cv.put(ROLLOVER_FIELD_STICKY, rl.isSticky() ? 1 : 0);
			if(rl.hasBoxfillColor())
				cv.put(ROLLOVER_FIELD_BOXFILLCOLOR, rl.getBoxfillColor());
			else
				cv.putNull(ROLLOVER_FIELD_BOXFILLCOLOR);
			if(rl.hasTitleColor())
				cv.put(ROLLOVER_FIELD_TITLECOLOR, rl.getTitleColor());
			else
				cv.putNull(ROLLOVER_FIELD_TITLECOLOR);
			if(rl.hasDescriptionColor())
				cv.put(ROLLOVER_FIELD_DESCRIPTIONCOLOR, rl.getDescriptionColor());
			else
				cv.putNull(ROLLOVER_FIELD_DESCRIPTIONCOLOR);
			if(rl.hasPriceColor())
				cv.put(ROLLOVER_FIELD_PRICECOLOR, rl.getPriceColor());
			else
				cv.putNull(ROLLOVER_FIELD_PRICECOLOR);
			if(rl.hasLinksColor())
				cv.put(ROLLOVER_FIELD_LINKSCOLOR, rl.getLinksColor());
			else
				cv.putNull(ROLLOVER_FIELD_LINKSCOLOR);
			cv.put(ROLLOVER_FIELD_DISPLAYSHADOW, rl.isShadowed() ? 1 : 0);
			cv.put(ROLLOVER_FIELD_PRICE, rl.getPrice());
			cv.put(ROLLOVER_FIELD_IMAGEURL, rl.getImageUrl());
			cv.put(ROLLOVER_FIELD_IMAGEURLARGE, rl.getLargeImageUrl());
			cv.put(ROLLOVER_FIELD_TITLE, rl.getTitle());
			cv.put(ROLLOVER_FIELD_DESCRIPTION, rl.getRolloverDescription());
			cv.put(ROLLOVER_FIELD_DESCRIPTIONLONG, rl.getDescriptionLong());
			cv.put(ROLLOVER_FIELD_FEATURED, rl.getFeatured());
			cv.put(ROLLOVER_FIELD_PURCHASEURL, rl.getPurchaseUrl());
			cv.put(ROLLOVER_FIELD_JPGWIDTH, rl.getJpgWidth());
			cv.put(ROLLOVER_FIELD_JPGHEIGHT, rl.getJpgHeight());
			cv.put(ROLLOVER_FIELD_SKUCATEGORYNAME, rl.getSkuCategoryName());
			cv.put(ROLLOVER_FIELD_BRANDNAME, rl.getBrandName());
			cv.put(ROLLOVER_FIELD_SKUCATEGORYID, rl.getSkuCategoryId());
			cv.put(ROLLOVER_FIELD_BRANDID, rl.getBrandId());
			cv.put(ROLLOVER_FIELD_FOOTER, rl.getFooter());
			cv.put(ROLLOVER_FIELD_FOOTERURL, rl.getFooterUrl());
			cv.put(ROLLOVER_FIELD_WISHLIST, rl.getWishList());
			cv.put(ROLLOVER_FIELD_MOBILELINKTEXT, rl.getViewDetailsText());
			// A boolean value; SQLite receives it as 1 or 0, matching the nonzero test used when
			// it is read back.
			cv.put(ROLLOVER_FIELD_ISADDEDTOWISHLIST, rl.isAddedToWishlist());
			// replace on the page, link and rollover key overwrites an earlier copy of the same
			// rollover.
			db.replace(ROLLOVER_TABLE_NAME, null, cv);
			int n = rl.getSkuListSize();
			if(n > 0)
			{
				for(int i = 0; i < n; i++)
				{
					// The same ContentValues is cleared and refilled for each SKU, so no rollover
					// column is carried into the SKU row.
					cv.clear();
					SKUElement nextSKU = rl.getSkuElement(i);
					cv.put(SKU_FIELD_PARENTROLLOVERID, rl.getRolloverId());
					// An SKU without its own page, zero or negative, is stored under the
					// rollover's page: an SKU with page 0 on a rollover of page 12 is keyed by
					// page 12. initializeRolloverLink looks SKUs up by the rollover's page, so
					// only rows stored under it are read back.
					if(nextSKU.getParentPageId() <= 0)
					{
						cv.put(SKU_FIELD_PAGEPAGEIDID, rl.getPageId());
					}
					else
					{
						cv.put(SKU_FIELD_PAGEPAGEIDID, nextSKU.getParentPageId());
					}
					cv.put(SKU_FIELD_ID, nextSKU.getSkuId());
					// A negative old id or unit type means absent and is stored as NULL.
					if(nextSKU.getOldId() < 0)
						cv.putNull(SKU_FIELD_OLDID);
					else
						cv.put(SKU_FIELD_OLDID, nextSKU.getOldId());
					cv.put(SKU_FIELD_SKU, nextSKU.getSku());
					cv.put(SKU_FIELD_NAME, nextSKU.getName());
					cv.put(SKU_FIELD_DESCRIPTION, nextSKU.getDesc());
					if(nextSKU.getUnitType() < 0)
						cv.putNull(SKU_FIELD_UNITTYPE);
					else
						cv.put(SKU_FIELD_UNITTYPE, nextSKU.getUnitType());
					cv.put(SKU_FIELD_PRICE, nextSKU.getPrice());
					cv.put(SKU_FIELD_BRANDID, nextSKU.getBrandId());
					cv.put(SKU_FIELD_SKUCATEGORYID, nextSKU.getSKUCategoryId());
					cv.put(SKU_FIELD_LOCALPATH, nextSKU.getLocalPath());
					cv.put(SKU_FIELD_FILENAME, nextSKU.getFilename());
					cv.put(SKU_FIELD_URL, nextSKU.getSKUUrl());
					cv.put(SKU_FIELD_CURRENCY, nextSKU.getCurrency());
					cv.put(SKU_FIELD_PRICEDESC, nextSKU.getPriceDesc());
					cv.put(SKU_FIELD_FEATURED, nextSKU.getFeatured());
					cv.put(SKU_FIELD_BRANDNAME, nextSKU.getBrandName());
					cv.put(SKU_FIELD_SKUCATEGORYNAME, nextSKU.getSKUCategoryName());
					cv.put(SKU_FIELD_IMAGEURL, nextSKU.getImageURL());
					db.replace(SKU_TABLE_NAME, null, cv);
				}
			}
		}
	}

	/**
	 * Schema-only helper for authorization data. types maps an issue (_ID) to an authorization
	 * type and a data id, dataid holds the text for each data id, readerids keeps a
	 * remaining-views count per issue and reader id, and previewdata stores a preview start page,
	 * page count, registration URL and payment type per issue. It has no query methods; callers
	 * use the public names.
	 */
	public static class TwoWayAuthorizationDBHelper extends SQLiteOpenHelper
	{
		private static final String DB_NAME = "bt_auth";
		private static final int DB_VERSION = 1;

		public static final String AUTHTYPES_TABLE_NAME = "types";

		public static final String AUTHTYPES_FIELD_ISSUEID = "_ID";
		public static final String AUTHTYPES_FIELD_AUTHDATAID = "dataid";
		public static final String AUTHTYPES_FIELD_AUTHDATATYPE = "type";

		/**
		 * The data table is named dataid, the same as its key column and as the column in types
		 * that refers to it.
		 */
		public static final String AUTHDATA_TABLE_NAME = "dataid";

		public static final String AUTHDATA_FIELD_AUTHDATAID = "dataid";
		public static final String AUTHDATA_FIELD_AUTHDATA = "data";

		public static final String READERID_TABLE_NAME = "readerids";

		public static final String READERID_FIELD_ISSUEID = "_ID";
		public static final String READERID_FIELD_READERID = "readerid";
		public static final String READERID_FIELD_REMAININGVIEWS = "rv";
		
		public static final String PREVIEWDATA_TABLE_NAME = "previewdata";

		public static final String PREVIEWDATA_FIELD_ISSUEID = "_ID";
		public static final String PREVIEWDATA_FIELD_STARTONPAGEINDEX = "pvstart";
		public static final String PREVIEWDATA_FIELD_NUMPAGES = "pvnum";
		public static final String PREVIEWDATA_FIELD_REGISTRATIONURL = "regurl";
		public static final String PREVIEWDATA_FIELD_PAYMENTTYPE = "pmtype";

		private static final String CREATE_AUTHTYPES_TABLE = "CREATE TABLE IF NOT EXISTS " + AUTHTYPES_TABLE_NAME + " ( " + 
																AUTHTYPES_FIELD_ISSUEID + " INTEGER PRIMARY KEY, " + 
																AUTHTYPES_FIELD_AUTHDATATYPE + " INTEGER, " + 
																AUTHTYPES_FIELD_AUTHDATAID + " INTEGER NOT NULL )";

		private static final String CREATE_AUTHDATA_TABLE = "CREATE TABLE IF NOT EXISTS " + AUTHDATA_TABLE_NAME + " ( " + 
																AUTHDATA_FIELD_AUTHDATAID + " INTEGER PRIMARY KEY, " + 
																AUTHDATA_FIELD_AUTHDATA + " TEXT NOT NULL )";

		/**
		 * The composite key lets one issue hold several reader ids and one reader id appear for
		 * several issues.
		 */
		private static final String CREATE_READERID_TABLE = "CREATE TABLE IF NOT EXISTS " + READERID_TABLE_NAME + " ( " +
																READERID_FIELD_ISSUEID + " INTEGER NOT NULL, " +
																READERID_FIELD_READERID + " INTEGER NOT NULL, " +
																READERID_FIELD_REMAININGVIEWS + " INTEGER, " +
																"PRIMARY KEY ( " + READERID_FIELD_ISSUEID + " , " + READERID_FIELD_READERID + " ))";

		/**
		 * Registration URL and payment type are NOT NULL, so a preview row cannot be stored
		 * without them.
		 */
		private static final String CREATE_PREVIEWDATA_TABLE = "CREATE TABLE IF NOT EXISTS " + PREVIEWDATA_TABLE_NAME + " ( " + 
																PREVIEWDATA_FIELD_ISSUEID + " INTEGER PRIMARY KEY, " +
																PREVIEWDATA_FIELD_STARTONPAGEINDEX + " INTEGER, " +
																PREVIEWDATA_FIELD_NUMPAGES + " INTEGER, " + 
																PREVIEWDATA_FIELD_REGISTRATIONURL + " TEXT NOT NULL, " +
																PREVIEWDATA_FIELD_PAYMENTTYPE + " TEXT NOT NULL " +
																")";

		/**
		 * Values for the type column of the types table; 0 to 3 are the ones defined here.
		 */
		public static final int AUTHORIZATION_TYPE_NO_DATA = 0;

		public static final int AUTHORIZATION_TYPE_NOT_REQUIRED = 1;

		public static final int AUTHORIZATION_TYPE_LOGINPASSWORD = 2;
		
		public static final int AUTHORIZATION_TYPE_VARIABLE_FORM = 3;

		public TwoWayAuthorizationDBHelper()
		{
			super(GalteRoApplication.getInstance(), DB_NAME + "_" + GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id), null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(CREATE_AUTHTYPES_TABLE);
			db.execSQL(CREATE_AUTHDATA_TABLE);
			db.execSQL(CREATE_READERID_TABLE);
			db.execSQL(CREATE_PREVIEWDATA_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}

		@Override
		public void onOpen(SQLiteDatabase db)
		{
			super.onOpen(db);
			db.execSQL(CREATE_AUTHTYPES_TABLE);
			db.execSQL(CREATE_AUTHDATA_TABLE);
			db.execSQL(CREATE_READERID_TABLE);
			db.execSQL(CREATE_PREVIEWDATA_TABLE);
		}
	}

	/**
	 * Keeps in-app purchase state for this magazine: pending purchase requests, completed
	 * purchases with an optional subscription end date, and a cache of purchase-update responses
	 * with their receipts and revoked SKUs. markRequestIdAsCompletedPurchase moves a request from
	 * purchaserequest to completedpurchases, and checkSubscriptionsEndDate removes expired
	 * completed rows and their receipts. SKU text is formed as Android_ followed by the
	 * subscription id. Both isRequestExists and both markRequest overloads are synchronized on the
	 * helper; the other methods are not.
	 */
	public static class AmazonIAPDBHelper extends SQLiteOpenHelper
	{
		private static final String DB_NAME = "amazon_iap";
		/**
		 * Version 2 added the end-date column; onUpgrade adds it to version 1 files, and onCreate
		 * already includes it.
		 */
		private static final int DB_VERSION = 2;

		/**
		 * Magazine id parsed once in the constructor from the magazine_id resource; every
		 * pending-request query filters on it.
		 */
		private int mMagId;

		public static final String AMAZON_PURCHASE_REQUESTS_TABLE_NAME = "purchaserequest";
		public static final String AMAZON_PURCHASE_REQUESTS_MAGAZINEID = "magId";
		public static final String AMAZON_PURCHASE_REQUESTS_ISSUEID = "issueId";
		public static final String AMAZON_PURCHASE_REQUESTS_SUBSCRIPTIONID = "subId";

		public static final String AMAZON_COMPLETED_PURCHASE_TABLE = "completedpurchases";
		public static final String AMAZON_COMPLETED_PURCHASE_FIELD_MAGAZINEID = "cMagId";
		public static final String AMAZON_COMPLETED_PURCHASE_FIELD_ISSUEID = "cIssueId";
		public static final String AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONID = "cSubId";
		public static final String AMAZON_COMPLETED_PURCHASE_FIELD_SUBIMPORTPOSTEDXML = "cXml";
		public static final String AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONENDDATE = "cEndDate";

		public static final String PURCHASEUPDATERESPONSE_TABLE = "purchaseUpdatesCache";
		public static final String PURCHASEUPDATERESPONSE_FIELD_OFFSET = "offset";
		public static final String PURCHASEUPDATERESPONSE_FIELD_STATUS = "status";
		public static final String PURCHASEUPDATERESPONSE_FIELD_REQUESTID = "requestId";
		public static final String PURCHASEUPDATERESPONSE_FIELD_USERID = "userId";

		public static final String PURCHASEUPDATERESPONSE_RECEIPT_TABLE = "receiptCache";
		public static final String PURCHASEUPDATERESPONSE_RECEIPT_FIELD_OFFSET = "offset";
		public static final String PURCHASEUPDATERESPONSE_RECEIPT_FIELD_TYPE = "itemType";
		public static final String PURCHASEUPDATERESPONSE_RECEIPT_FIELD_TOKEN = "token";
		public static final String PURCHASEUPDATERESPONSE_RECEIPT_FIELD_SKU = "skuId";
		public static final String PURCHASEUPDATERESPONSE_RECEIPT_FIELD_STARTDATE = "subStartDate";
		public static final String PURCHASEUPDATERESPONSE_RECEIPT_FIELD_ENDDATE = "subEndDate";

		public static final String PURCHASEUPDATERESPONSE_REVOKEDSKU_TABLE = "revokedCache";
		public static final String PURCHASEUPDATERESPONSE_REVOKEDSKU_FIELD_OFFSET = "offset";
		public static final String PURCHASEUPDATERESPONSE_REVOKEDSKU_FIELD_SKU = "sku";

		/**
		 * The primary key of magazine and issue allows one pending request per issue, with issue
		 * -1 standing for the whole magazine as written by markRequest(int); the unique subIds
		 * index below lets each subscription id appear in only one row.
		 */
		private static final String CREATE_AMAZON_PURCHASE_REQUESTS_TABLE = "CREATE TABLE IF NOT EXISTS " + AMAZON_PURCHASE_REQUESTS_TABLE_NAME + " ( " + 
																AMAZON_PURCHASE_REQUESTS_MAGAZINEID + " INTEGER NOT NULL, " + 
																AMAZON_PURCHASE_REQUESTS_ISSUEID + " INTEGER NOT NULL, " + 
																AMAZON_PURCHASE_REQUESTS_SUBSCRIPTIONID + " INTEGER NOT NULL, " + 
																							"PRIMARY KEY ( " + 
																							AMAZON_PURCHASE_REQUESTS_MAGAZINEID + " , " + 
																							AMAZON_PURCHASE_REQUESTS_ISSUEID + 
																								" )" +
																							")";

		private static final String CREATE_SUBSCRIPTIONID_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS subIds ON " + AMAZON_PURCHASE_REQUESTS_TABLE_NAME + " ( " + AMAZON_PURCHASE_REQUESTS_SUBSCRIPTIONID + " ) ";

		/**
		 * Completed purchases are keyed by subscription id alone; the end date holds epoch
		 * milliseconds, or NULL when no end date was given.
		 */
		private static final String CREATE_AMAZON_COMPLETED_PURCHASE_TABLE = "CREATE TABLE IF NOT EXISTS " + AMAZON_COMPLETED_PURCHASE_TABLE + " ( " + 
																AMAZON_COMPLETED_PURCHASE_FIELD_MAGAZINEID + " INTEGER NOT NULL, " + 
								AMAZON_COMPLETED_PURCHASE_FIELD_ISSUEID + " INTEGER NOT NULL, " + 
								AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONID + " INTEGER PRIMARY KEY, " +
								AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONENDDATE+ " INTEGER, " +
								AMAZON_COMPLETED_PURCHASE_FIELD_SUBIMPORTPOSTEDXML + " TEXT NOT NULL " +
																")";

		/**
		 * Response rows are keyed by their offset text; receipt and revoked rows refer back to a
		 * response through the same offset value.
		 */
		private static final String CREATE_PURCHASEUPDATERESPONSE_TABLE = "CREATE TABLE IF NOT EXISTS " + PURCHASEUPDATERESPONSE_TABLE + " ( " +
																PURCHASEUPDATERESPONSE_FIELD_OFFSET + " TEXT PRIMARY KEY, " +
																PURCHASEUPDATERESPONSE_FIELD_STATUS + " TEXT NOT NULL, " +
																PURCHASEUPDATERESPONSE_FIELD_REQUESTID + " TEXT NOT NULL, " +
																PURCHASEUPDATERESPONSE_FIELD_USERID + " TEXT NOT NULL " +
																") ";

		/**
		 * Receipts have no key, so one SKU may have several rows, for different offsets or
		 * periods.
		 */
		private static final String CREATE_PURCHASEUPDATERESPONSE_RECEIPT_TABLE = "CREATE TABLE IF NOT EXISTS " + PURCHASEUPDATERESPONSE_RECEIPT_TABLE + " ( " +
																PURCHASEUPDATERESPONSE_RECEIPT_FIELD_OFFSET + " TEXT NOT NULL, " +
																PURCHASEUPDATERESPONSE_RECEIPT_FIELD_TYPE + " TEXT NOT NULL, " +
																PURCHASEUPDATERESPONSE_RECEIPT_FIELD_TOKEN + " TEXT NOT NULL, " +
																PURCHASEUPDATERESPONSE_RECEIPT_FIELD_SKU + " TEXT NOT NULL, " +
																PURCHASEUPDATERESPONSE_RECEIPT_FIELD_STARTDATE + " TEXT, " +
																PURCHASEUPDATERESPONSE_RECEIPT_FIELD_ENDDATE + " TEXT " +
																") ";

		private static final String CREATE_PURCHASEUPDATERESPONSE_RECEIPT_INDEX = "CREATE INDEX IF NOT EXISTS receipt1 ON " + PURCHASEUPDATERESPONSE_RECEIPT_TABLE + " ( " + 
																						PURCHASEUPDATERESPONSE_RECEIPT_FIELD_OFFSET + " , " + 
																						PURCHASEUPDATERESPONSE_RECEIPT_FIELD_SKU + " , " + 
																						PURCHASEUPDATERESPONSE_RECEIPT_FIELD_STARTDATE + " , " + 
																						PURCHASEUPDATERESPONSE_RECEIPT_FIELD_ENDDATE + 
																						" ) ";

		/**
		 * Revoked rows have no key either; the same SKU may be listed under several offsets, and
		 * any single row marks it revoked.
		 */
		private static final String CREATE_PURCHASEUPDATERESPONSE_REVOKEDSKU_TABLE = "CREATE TABLE IF NOT EXISTS " + PURCHASEUPDATERESPONSE_REVOKEDSKU_TABLE + " ( " +
																PURCHASEUPDATERESPONSE_REVOKEDSKU_FIELD_OFFSET + " TEXT NOT NULL, " + 
																PURCHASEUPDATERESPONSE_REVOKEDSKU_FIELD_SKU + " TEXT NOT NULL " +
																")";

		private static final String CREATE_PURCHASEUPDATERESPONSE_REVOKEDSKU_INDEX1 = "CREATE INDEX IF NOT EXISTS revoked1 ON " + PURCHASEUPDATERESPONSE_REVOKEDSKU_TABLE + " ( " + 
																							PURCHASEUPDATERESPONSE_REVOKEDSKU_FIELD_OFFSET + " , " + 
																							PURCHASEUPDATERESPONSE_REVOKEDSKU_FIELD_SKU + 
																							" ) ";

		/**
		 * Returned by isRequestIdExists; issueId is -1 for a whole-magazine request written by
		 * markRequest(int).
		 */
		public class CheckRequestIdResult
		{
			public int magazineId;
			public int issueId;
		}

		/**
		 * Returned by getCompletedPurchaseRequestDataForSKU; mSubscriptionEndDate is null when no
		 * end date was stored.
		 */
		public class CheckCompletedPurchaseResult
		{
			public int magazineId;
			public int issueId;
			public String xmlToPost;
			public Date mSubscriptionEndDate;
		}

		/**
		 * Token of the latest receipt and the user id of its successful response, filled by
		 * isSubscriptionInPurchaseUpdateResponses.
		 */
		public static class PurchaseUpdateResponsesData
		{
			public String mPurchaseToken;
			public String mAmazonUserId;
		}

		/**
		 * Column lists for the queries below; the index each method passes to getInt or getString
		 * follows the order given here.
		 */
		private static final String[] isRequestExists_FIELDS = new String[] {
				AMAZON_PURCHASE_REQUESTS_SUBSCRIPTIONID };

		/**
		 * isRequestIdExists reads the magazine id at index 0 and the issue id at index 1.
		 */
		private static final String[] isRequestIdExists_FIELDS = new String[] {
				AMAZON_PURCHASE_REQUESTS_MAGAZINEID, AMAZON_PURCHASE_REQUESTS_ISSUEID };

		private static final String[] markRequestIdAsCompletedPurchase_columns = new String[] { 
			AMAZON_PURCHASE_REQUESTS_MAGAZINEID, AMAZON_PURCHASE_REQUESTS_ISSUEID };

		/**
		 * count() always yields exactly one row, so the cursor can be read without a count check.
		 */
		private static final String[] isRequestIDMarksCompletedPurchase_columns = new String[] {
			"count()" };

		private static final String[] getCompletedPurchaseRequestData_columns = new String[] {
			AMAZON_COMPLETED_PURCHASE_FIELD_MAGAZINEID,
			AMAZON_COMPLETED_PURCHASE_FIELD_ISSUEID,
			AMAZON_COMPLETED_PURCHASE_FIELD_SUBIMPORTPOSTEDXML, 
			AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONENDDATE
		}; 

		/**
		 * Same as the previous list plus the subscription id at index 4, which
		 * checkSubscriptionsEndDate needs for its delete clauses.
		 */
		private static final String[] checkSubscriptionsEndDate_columns = new String[] {
			AMAZON_COMPLETED_PURCHASE_FIELD_MAGAZINEID,
			AMAZON_COMPLETED_PURCHASE_FIELD_ISSUEID,
			AMAZON_COMPLETED_PURCHASE_FIELD_SUBIMPORTPOSTEDXML, 
			AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONENDDATE,
			AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONID
		}; 

		public AmazonIAPDBHelper()
		{
			super(GalteRoApplication.getInstance(), DB_NAME + "_" + GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id), null, DB_VERSION);
			String magIdS = GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id);
			// parseInt requires the magazine_id resource to be a plain integer; otherwise
			// construction throws NumberFormatException.
			mMagId = Integer.parseInt(magIdS);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(CREATE_AMAZON_PURCHASE_REQUESTS_TABLE);
			db.execSQL(CREATE_SUBSCRIPTIONID_INDEX);
			db.execSQL(CREATE_AMAZON_COMPLETED_PURCHASE_TABLE);
			db.execSQL(CREATE_PURCHASEUPDATERESPONSE_TABLE);
			db.execSQL(CREATE_PURCHASEUPDATERESPONSE_RECEIPT_TABLE);
			db.execSQL(CREATE_PURCHASEUPDATERESPONSE_RECEIPT_INDEX);
			db.execSQL(CREATE_PURCHASEUPDATERESPONSE_REVOKEDSKU_TABLE);
			db.execSQL(CREATE_PURCHASEUPDATERESPONSE_REVOKEDSKU_INDEX1);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Upgrading from 1 adds the end-date column; existing rows get NULL, which every read
			// path treats as no end date.
			if(newVersion >= 2 && oldVersion == 1)
			{
				db.execSQL("ALTER TABLE " + AMAZON_COMPLETED_PURCHASE_TABLE + " ADD COLUMN " + AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONENDDATE + " INTEGER");
			}
		}

		@Override
		public void onOpen(SQLiteDatabase db)
		{
			super.onOpen(db);
			db.execSQL(CREATE_AMAZON_PURCHASE_REQUESTS_TABLE);
			db.execSQL(CREATE_SUBSCRIPTIONID_INDEX);
			db.execSQL(CREATE_AMAZON_COMPLETED_PURCHASE_TABLE);
			db.execSQL(CREATE_PURCHASEUPDATERESPONSE_TABLE);
			db.execSQL(CREATE_PURCHASEUPDATERESPONSE_RECEIPT_TABLE);
			db.execSQL(CREATE_PURCHASEUPDATERESPONSE_RECEIPT_INDEX);

			db.execSQL(CREATE_PURCHASEUPDATERESPONSE_REVOKEDSKU_TABLE);
			db.execSQL(CREATE_PURCHASEUPDATERESPONSE_REVOKEDSKU_INDEX1);
		}

		/**
		 * Returns the subscription id of this magazine's whole-magazine request, the row with
		 * issue id -1, or -1 when there is none; the primary key means at most one row matches.
		 */
		public synchronized int isRequestExists()
		{
			int ret = -1;
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = db.query(AMAZON_PURCHASE_REQUESTS_TABLE_NAME, isRequestExists_FIELDS, 
					AMAZON_PURCHASE_REQUESTS_MAGAZINEID + "=" + mMagId + " AND " + AMAZON_PURCHASE_REQUESTS_ISSUEID + "=-1", 
					null, null, null, null);
			c.moveToFirst();
			if(c.getCount() == 1)
			{
				ret = c.getInt(0);
			}
			c.close();
			return ret;
		}

		/**
		 * Same lookup for one issue: returns the subscription id of its pending request, or -1
		 * when there is none.
		 */
		public synchronized int isRequestExists(int issueId)
		{
			int ret = -1;
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = db.query(AMAZON_PURCHASE_REQUESTS_TABLE_NAME, isRequestExists_FIELDS, 
					AMAZON_PURCHASE_REQUESTS_MAGAZINEID + "=" + mMagId + " AND " + AMAZON_PURCHASE_REQUESTS_ISSUEID + "=" + issueId, 
					null, null, null, null);
			c.moveToFirst();
			if(c.getCount() == 1)
			{
				ret = c.getInt(0);
			}
			c.close();
			return ret;
		}

		/**
		 * Replaces every pending request of this magazine, issue-level ones included, with a
		 * single whole-magazine row for subscriptionId; the delete and the insert share a
		 * transaction, so they commit together.
		 */
		public synchronized void markRequest(int subscriptionId)
		{
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			db.beginTransaction();
			db.delete(AMAZON_PURCHASE_REQUESTS_TABLE_NAME, AMAZON_PURCHASE_REQUESTS_MAGAZINEID + "=" + mMagId, null);
			cv.put(AMAZON_PURCHASE_REQUESTS_MAGAZINEID, mMagId);
			cv.put(AMAZON_PURCHASE_REQUESTS_ISSUEID, -1);
			cv.put(AMAZON_PURCHASE_REQUESTS_SUBSCRIPTIONID, subscriptionId);
			db.replace(AMAZON_PURCHASE_REQUESTS_TABLE_NAME, null, cv);
			db.setTransactionSuccessful();
			db.endTransaction();
		}

		/**
		 * Adds or replaces the pending request for one issue. replace also removes any row already
		 * using subscriptionId, through the unique subIds index: marking issue 5 with subscription
		 * 7 while issue 3 holds 7 leaves only the issue-5 row.
		 */
		public synchronized void markRequest(int issueId, int subscriptionId)
		{
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			db.beginTransaction();
			cv.put(AMAZON_PURCHASE_REQUESTS_MAGAZINEID, mMagId);
			cv.put(AMAZON_PURCHASE_REQUESTS_ISSUEID, issueId);
			cv.put(AMAZON_PURCHASE_REQUESTS_SUBSCRIPTIONID, subscriptionId);
			db.replace(AMAZON_PURCHASE_REQUESTS_TABLE_NAME, null, cv);
			db.setTransactionSuccessful();
			db.endTransaction();
		}

		/**
		 * Looks up the pending request that holds subscriptionId; the unique index allows at most
		 * one row. Returns null when there is none.
		 */
		public CheckRequestIdResult isRequestIdExists(int subscriptionId)
		{
			CheckRequestIdResult ret = null;
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = db.query(AMAZON_PURCHASE_REQUESTS_TABLE_NAME, isRequestIdExists_FIELDS, 
					AMAZON_PURCHASE_REQUESTS_SUBSCRIPTIONID + "=" + subscriptionId, null, null, null, null);
			c.moveToFirst();
			if(c.getCount() == 1)
			{
				ret = new CheckRequestIdResult();
				ret.issueId = c.getInt(1);
				ret.magazineId = c.getInt(0);
			}
			c.close();
			return ret;
		}

		/**
		 * Removes the pending request for subscriptionId; deleting an id that is not present
		 * changes nothing.
		 */
		public void deleteRequestId(int subscriptionId)
		{
			SQLiteDatabase db = getWritableDatabase();
			db.delete(AMAZON_PURCHASE_REQUESTS_TABLE_NAME, 
						AMAZON_PURCHASE_REQUESTS_SUBSCRIPTIONID + "=" + subscriptionId, 
						null);

		}
		
		/**
		 * Moves a purchase from pending to completed. It writes the completed row keyed by
		 * subscriptionId, replacing any earlier one, with the XML text and the end date as epoch
		 * milliseconds or NULL, then deletes the pending request with that id, both in one
		 * transaction. The magazine id is read from the resource again, giving the same value as
		 * mMagId. subscriptionImportPostXML must not be null, because its column is NOT NULL.
		 */
		public void markRequestIdAsCompletedPurchase(int subscriptionId, int issueId, String subscriptionImportPostXML, Date completionDate)
		{
			SQLiteDatabase db = getWritableDatabase();
			int magazineId = Integer.parseInt(GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id));
			ContentValues cv = new ContentValues();
			cv.put(AMAZON_COMPLETED_PURCHASE_FIELD_MAGAZINEID, magazineId);
			cv.put(AMAZON_COMPLETED_PURCHASE_FIELD_ISSUEID, issueId);
			cv.put(AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONID, subscriptionId);
			cv.put(AMAZON_COMPLETED_PURCHASE_FIELD_SUBIMPORTPOSTEDXML, subscriptionImportPostXML);
			if(completionDate == null)
			{
				// The cast selects the Long overload of put, because a bare null would be
				// ambiguous among the boxed overloads.
				cv.put(AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONENDDATE, (Long) null);
			}
			else
			{
				cv.put(AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONENDDATE, completionDate.getTime());
			}
			db.beginTransaction();
			db.replace(AMAZON_COMPLETED_PURCHASE_TABLE, null, cv);
			db.delete(AMAZON_PURCHASE_REQUESTS_TABLE_NAME, 
						AMAZON_PURCHASE_REQUESTS_SUBSCRIPTIONID + "=" + subscriptionId, 
						null);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		
		/**
		 * Counts the completed rows for subscriptionID; since that column is the primary key the
		 * count is 0 or 1, and the result is true only for 1.
		 */
		public boolean isSKUMarksAsCompletedPurchase(int subscriptionID)
		{
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cr = db.query(AMAZON_COMPLETED_PURCHASE_TABLE,
					isRequestIDMarksCompletedPurchase_columns, 
					AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONID + "=" + subscriptionID, 
					null, null, null, null);
			cr.moveToFirst();
			boolean ret = cr.getInt(0) == 1;
			cr.close();
			return ret;
		}

		/**
		 * Returns the stored magazine id, issue id, XML text and end date for subscriptionID, or
		 * null when no completed row exists.
		 */
		public CheckCompletedPurchaseResult getCompletedPurchaseRequestDataForSKU(int subscriptionID)
		{
			CheckCompletedPurchaseResult result = null;

			SQLiteDatabase db = this.getReadableDatabase();

			Cursor cr = db.query(AMAZON_COMPLETED_PURCHASE_TABLE, 
					getCompletedPurchaseRequestData_columns, 
					AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONID + "=" + subscriptionID, null, null, null, null);
			cr.moveToFirst();
			if(cr.getCount() == 1)
			{
				result = new CheckCompletedPurchaseResult();
				result.magazineId = cr.getInt(0);
				result.issueId = cr.getInt(1);
				result.xmlToPost = cr.getString(2);
				if(cr.isNull(3))
				{
					result.mSubscriptionEndDate = null;
				}
				else
				{
					result.mSubscriptionEndDate = new Date(cr.getLong(3));
				}
			}
			cr.close();

			return result;
		}

		/**
		 * Removes the completed row only; cached receipts for the same SKU stay, unlike the
		 * clean-up in checkSubscriptionsEndDate.
		 */
		public void deleteCompletedRequestData(int subscriptionID)
		{
			SQLiteDatabase db = this.getWritableDatabase();
			
			db.delete(AMAZON_COMPLETED_PURCHASE_TABLE, 
						AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONID + "=" + subscriptionID, 
						null);
		}

		/**
		 * Expires completed purchases whose stored end date is before now; rows with a NULL end
		 * date never expire. For each expired row the authorization store is cleared for its
		 * issue, or for the whole magazine when the issue id is zero or negative. The expired
		 * completed rows and their receipt-cache rows are then deleted together in one
		 * transaction. Pending requests, response rows and revoked rows are left alone.
		 */
		public void checkSubscriptionsEndDate()
		{
			Date curr = new Date();
			SQLiteDatabase db = getReadableDatabase();
			Cursor cr = db.query(AMAZON_COMPLETED_PURCHASE_TABLE,
					checkSubscriptionsEndDate_columns,
					null, 
					null, null, null, null);
			// SparseIntArrays keyed by a running counter 0, 1, 2 act as growable int lists;
			// because keys are added in increasing order, valueAt(i) returns entries in scan order
			// and the two arrays stay aligned.
			int subRemoveIndex = 0;
			SparseIntArray removeSubs = new SparseIntArray();
			SparseIntArray removeIssues = new SparseIntArray();
			cr.moveToFirst();
			if(cr.getCount() > 0)
			{
				do
				{
					int subId = cr.getInt(4);
					int issueId = cr.getInt(1);
					// A NULL end date is skipped, so such purchases are never collected for
					// removal.
					if(!cr.isNull(3))
					{
						long subEndDateRaw = cr.getLong(3);
						Date subEndDate = new Date(subEndDateRaw);
						if(subEndDate.before(curr))
						{
							removeSubs.put(subRemoveIndex, subId);
							removeIssues.put(subRemoveIndex, issueId);
							subRemoveIndex++;
						}
					}
				}
				while(cr.moveToNext());
				// Builds OR-joined WHERE clauses: expired subscriptions 11 and 12 give cSubId=11
				// OR cSubId=12 for the completed table and skuId="Android_11" OR
				// skuId="Android_12" for the receipt cache.
				StringBuilder deleteSubsBuilder = new StringBuilder();
				StringBuilder deleteSKUBuilder = new StringBuilder();
				for(int i = 0; i < removeSubs.size(); i++)
				{
					deleteSubsBuilder.append(AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONID);
					deleteSubsBuilder.append('=');
					deleteSubsBuilder.append(removeSubs.valueAt(i));

					deleteSKUBuilder.append(PURCHASEUPDATERESPONSE_RECEIPT_FIELD_SKU);
					deleteSKUBuilder.append("=\"");
					deleteSKUBuilder.append("Android_");
					deleteSKUBuilder.append(removeSubs.valueAt(i));
					deleteSKUBuilder.append("\"");
					// The separator goes only between entries, so neither clause ends in OR.
					if(i < removeSubs.size() - 1)
					{
						deleteSubsBuilder.append(" OR ");
						deleteSKUBuilder.append(" OR ");
					}
					// Authorization is cleared while the clauses are built, outside the database
					// transaction that follows.
					if(removeIssues.valueAt(i) > 0)
					{
						AuthorizationDB2.clearIssue(removeIssues.valueAt(i));
					}
					else
					{
						AuthorizationDB2.clearMagazine();
					}
				}
				// No writable handle or transaction is opened when nothing expired.
				if(removeSubs.size() > 0)
				{
					db = getWritableDatabase();
					db.beginTransaction();

					db.delete(AMAZON_COMPLETED_PURCHASE_TABLE, 
							deleteSubsBuilder.toString(), 
							null);
					db.delete(PURCHASEUPDATERESPONSE_RECEIPT_TABLE, 
							deleteSKUBuilder.toString(), 
							null);
					db.setTransactionSuccessful();
					db.endTransaction();
				}
			}
			cr.close();
		}

		/**
		 * Parses the number after the first underscore, so Android_42 gives 42. A SKU that starts
		 * with an underscore throws IllegalArgumentException; with no underscore indexOf returns
		 * -1 and the whole string is parsed, so 42 gives 42. Text after the underscore that is not
		 * an int throws NumberFormatException.
		 */
		public static int getSubscriptionIdFromSKU(String SKU)
		{
			int n = SKU.indexOf('_');
			if(n == 0)
			{
				throw new IllegalArgumentException("Malformed SKU!");
			}
			String s = SKU.substring(n + 1);
			return Integer.parseInt(s);
		}

		/**
		 * Finds the first Android_ or Parent_ followed by digits anywhere in the string and
		 * returns it in Android_ form: Parent_15 gives Android_15, and Parent_007 gives Android_7
		 * because parseInt drops leading zeros. Throws IllegalArgumentException when no such part
		 * is found, and NumberFormatException when the digits do not fit an int.
		 */
		public static String convertParentToItemSku(String purchaseUpdResponseSku)
		{
			Pattern p = Pattern.compile("(Android|Parent)_(\\d+)");
			Matcher m = p.matcher(purchaseUpdResponseSku);
			if(!m.find() || m.groupCount() < 2)
			{
				throw new IllegalArgumentException("convertParentToItemSku(...) crashed on argument " + purchaseUpdResponseSku);
			}
			String vs = m.group(1);
			vs = m.group(2);
			int subscriptionId = Integer.parseInt(vs);
			return "Android_" + subscriptionId;
		}

		/**
		 * Decides from the cached responses whether subscriptionId is owned. It returns null when
		 * the SKU appears in any revoked row, has no receipt, or the response for its latest
		 * receipt is not marked successful; otherwise it returns that receipt's token and the
		 * response's user id.
		 */
		public PurchaseUpdateResponsesData isSubscriptionInPurchaseUpdateResponses(int subscriptionId)
		{
			// Cached SKUs use the Android_ prefix, the same form convertParentToItemSku produces.
			String skuId = "Android_" + subscriptionId;
			PurchaseUpdateResponsesData ret = null;
			String offsetString = null;
			SQLiteDatabase db = getReadableDatabase();
			Cursor cr = db.query(PURCHASEUPDATERESPONSE_REVOKEDSKU_TABLE,
					new String[] { "count()" }, 
					PURCHASEUPDATERESPONSE_REVOKEDSKU_FIELD_SKU + "=\"" + skuId + "\"", null, null, null, null);
			cr.moveToFirst();
			boolean isRevoked;
			if(cr.getInt(0) > 0)
			{
				isRevoked = true;
			}
			else
			{
				isRevoked = false;
			}
			cr.close();
			if(!isRevoked)
			{
				// Receipts are sorted by start date as text in ascending order, so moveToLast
				// picks the greatest start-date string; SQLite sorts NULL first in ascending
				// order, so a receipt with no start date is picked only when every receipt lacks
				// one.
				cr = db.query(PURCHASEUPDATERESPONSE_RECEIPT_TABLE, 
						new String[] {
								PURCHASEUPDATERESPONSE_RECEIPT_FIELD_OFFSET,
								PURCHASEUPDATERESPONSE_RECEIPT_FIELD_TOKEN, 
								PURCHASEUPDATERESPONSE_RECEIPT_FIELD_ENDDATE }, 
						PURCHASEUPDATERESPONSE_RECEIPT_FIELD_SKU + "=\"" + skuId + "\"", 
						null, null, null, PURCHASEUPDATERESPONSE_RECEIPT_FIELD_STARTDATE);
				cr.moveToFirst();
				if(cr.getCount() > 0)
				{
					cr.moveToLast();
					ret = new PurchaseUpdateResponsesData();
					ret.mPurchaseToken = cr.getString(1);
					offsetString = cr.getString(0);
				}
				cr.close();
				// The receipt's offset ties it to a response row, and only a response whose status
				// is successful counts; otherwise the result is discarded.
				if(ret != null)
				{
					cr = db.query(PURCHASEUPDATERESPONSE_TABLE,
							new String[] { AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_FIELD_USERID },
							AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_FIELD_OFFSET + "=\"" + offsetString + "\" AND " +
							AuxDB.AmazonIAPDBHelper.PURCHASEUPDATERESPONSE_FIELD_STATUS + "=\"" + "successful" + "\"",
							null, null, null, null);
					cr.moveToFirst();
					if(cr.getCount() > 0)
					{
						ret.mAmazonUserId = cr.getString(0);
					}
					else
					{
						ret = null;
					}
					cr.close();
				}
			}
			return ret;
		}
	}

}
