/*
 * Defines the SQLite schema for a per-magazine local store of issues, pages, links, cache entries,
 * authorization data and user state, and keeps that schema in step across opens and version
 * changes. Each table's name and column names are public constants for other code to query with,
 * beside private or public CREATE statements built from them. The platform helper calls onCreate
 * for a new file and onUpgrade when the stored version is below DB_VERSION, then onOpen, which
 * re-runs every create statement so any missing table or index comes back. reorganizeFileCache is
 * a separate maintenance pass that rebuilds the newcache table and its files when duplicate URLs
 * are found.
 */
package com.galtero.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.jalrevo.theactuary.R;

import java.io.File;

/**
 * Most create statements are concatenated from the name constants. Several spell their names as
 * literals instead: newcache, resumedcache, richmedia, help, interstitials and newredirect.
 * Renaming one of those constants therefore needs the matching literal changed as well.
 */
public class DBOpenHelper extends SQLiteOpenHelper
{
	/**
	 * Schema version handed to the platform helper. onUpgrade only has blocks that start from
	 * stored versions 1, 4 and 5, so raising this number needs a matching block there.
	 */
	private static final int DB_VERSION = 6;

	/**
	 * Opens a database whose file name joins DB_NAME and the magazine_id string resource, so each
	 * magazine build keeps its own file. With a resource value of 123 the name is bluetoad_123.
	 * Uses the default cursor factory.
	 */
	public DBOpenHelper(Context context)
	{
		super(context, DB_NAME+"_"+context.getResources().getString(R.string.magazine_id), null, DB_VERSION);
	}	
	
	/**
	 * Names the file the same way as the one-argument constructor, but passes a caller-supplied
	 * cursor factory. The factory may be null, which gives the platform default.
	 */
	public DBOpenHelper(Context context, SQLiteDatabase.CursorFactory factory)
	{
		super(context, DB_NAME+"_"+context.getResources().getString(R.string.magazine_id), factory, DB_VERSION);
	}
	
	/**
	 * Base of the database file name; the constructors append an underscore and the magazine id.
	 */
	private static final String DB_NAME = "bluetoad";
	
	/**
	 * Favorites table holds one row per magazine id, issue id and page number, since those three
	 * columns form the primary key. Inserting the same page twice conflicts instead of adding a
	 * second row. Note, page name and URL are free text.
	 */
	public static final String FAVORITES_TABLE_NAME = "favorites";
	public static final String FAVORITE_FIELD_MID = "mid";
	public static final String FAVORITE_FIELD_ISSUEID = "issueid";
	public static final String FAVORITE_FIELD_PAGENUM = "pagenum";
	public static final String FAVORITE_FIELD_NOTE= "note";
	public static final String FAVORITE_FIELD_NAME = "pagename";
	public static final String FAVORITE_FIELD_URL = "url";
	private static final String CREATE_FAVORITE_TABLE = 
		"create table if not exists " + FAVORITES_TABLE_NAME + 
		 " (" + FAVORITE_FIELD_MID + " INTEGER," +
		FAVORITE_FIELD_ISSUEID + " INTEGER," +
		FAVORITE_FIELD_PAGENUM + " INTEGER," +
		FAVORITE_FIELD_NOTE + " TEXT," +
		FAVORITE_FIELD_NAME + " TEXT," +
		FAVORITE_FIELD_URL + " TEXT," +
		"PRIMARY KEY (" + FAVORITE_FIELD_MID + "," +	FAVORITE_FIELD_ISSUEID + "," +	FAVORITE_FIELD_PAGENUM + ")"	+ ")";
	

	
	/**
	 * Issues table stores one BLOB per issue id. Because id is an INTEGER PRIMARY KEY it aliases
	 * the SQLite rowid, and a second row for the same id conflicts.
	 */
	public static final String PARSEDISSUES_TABLE_NAME = "issues";
	public static final String PARSEDISSUES_FIELD_ISSUEID = "id";
	public static final String PARSEDISSUES_FIELD_BINARYPARSEDISSUE = "value";
	private static final String CREATE_PARSEDISSUES_TABLE = 
		"CREATE TABLE IF NOT EXISTS " + PARSEDISSUES_TABLE_NAME +
		" (" + PARSEDISSUES_FIELD_ISSUEID + " INTEGER PRIMARY KEY, " +
		PARSEDISSUES_FIELD_BINARYPARSEDISSUE + " BLOB)";
	
	
	/**
	 * Articles table has no primary key, so duplicate rows are allowed; lookups are served by
	 * articleidx below.
	 */
	public static final String ARTICLES_TABLE_NAME = "articles";
	public static final String ARTICLES_FIELD_ISSUEID = "issueid";
	public static final String ARTICLES_FIELD_SHAREDURL = "sharedurl";
	public static final String ARTICLES_FIELD_ARTICLEID = "articleid";
	public static final String ARTICLES_FIELD_TITLE = "title";
	public static final String ARTICLES_FIELD_AUTHOR = "author";
	public static final String ARTICLES_FIELD_PAGENUM = "pagenumber";
	public static final String ARTICLES_FIELD_NOTE = "note";
	
	private static final String CREATE_ARTICLES_TABLE = 
		"CREATE TABLE IF NOT EXISTS " + ARTICLES_TABLE_NAME +
				" (" + ARTICLES_FIELD_ISSUEID + " INTEGER, " +
				ARTICLES_FIELD_SHAREDURL + " TEXT, " +
				ARTICLES_FIELD_ARTICLEID + " INTEGER, " +
				ARTICLES_FIELD_TITLE + " TEXT, " +
				ARTICLES_FIELD_AUTHOR + " TEXT, " +
				ARTICLES_FIELD_PAGENUM + " INTEGER, " +
				ARTICLES_FIELD_NOTE + " TEXT" +
				")";

	/**
	 * Composite index on issue id, article id and page number. It only helps queries that filter
	 * on issueid first, or on a leading prefix of these columns.
	 */
	private static final String CREATE_ARTICLES_INDEX =
		"CREATE INDEX IF NOT EXISTS " + "articleidx" +
		" ON " + ARTICLES_TABLE_NAME +
		" ( " + 
		ARTICLES_FIELD_ISSUEID + "," +
		ARTICLES_FIELD_ARTICLEID + "," +
		ARTICLES_FIELD_PAGENUM +
		" )";
	
	
	
	/**
	 * Advertisers table mirrors the issues table: one BLOB per issue id under an INTEGER PRIMARY
	 * KEY. Both tables name their columns id and value, so code reading either one uses the same
	 * column strings.
	 */
	public static final String PARSEDADVERTISERS_TABLE_NAME = "advertisers";
	public static final String PARSEDADVERTISERS_FIELD_ISSUEID = "id";
	public static final String PARSEDADVERTISERS_FIELD_BINARYPARSEDADVERTISERS = "value";
	private static final String CREATE_ADVERTISERS_TABLE = 
		"CREATE TABLE IF NOT EXISTS " + PARSEDADVERTISERS_TABLE_NAME +
		" (" + PARSEDADVERTISERS_FIELD_ISSUEID + " INTEGER PRIMARY KEY, " +
		PARSEDADVERTISERS_FIELD_BINARYPARSEDADVERTISERS + " BLOB)";
	
	/**
	 * Full-issue pages table keeps one page name per issue id and page index pair, which the
	 * composite primary key enforces.
	 */
	public static final String FULLISSUEPAGES_TABLE_NAME = "fullissuepages";
	public static final String FULLISSUEPAGES_FIELD_ID = "issue_id";
	public static final String FULLISSUEPAGES_FIELD_PAGEIDX = "pageidx";
	public static final String FULLISSUEPAGES_FIELD_PAGENAME = "pagename";
	
	private static final String CREATE_FULLISSUEPAGES_TABLE = 
		"CREATE TABLE IF NOT EXISTS " + FULLISSUEPAGES_TABLE_NAME + 
				" (" + FULLISSUEPAGES_FIELD_ID + " INTEGER, " +
				FULLISSUEPAGES_FIELD_PAGEIDX + " INTEGER, " +
				FULLISSUEPAGES_FIELD_PAGENAME + " TEXT, " +
				"PRIMARY KEY ( " + FULLISSUEPAGES_FIELD_ID + ", " +
				FULLISSUEPAGES_FIELD_PAGEIDX + " )" + 
				")";
	
	/**
	 * Current page table keeps one row per magazine id and issue id pair. The page number is not
	 * part of the key, so saving a new page for the same issue must replace or update that row
	 * rather than add one. An authprefs BLOB sits beside it.
	 */
	public static final String CURRENTPAGE_TABLE_NAME = "current_page";
	public static final String CURRENTPAGE_FIELD_MID = "mid";
	public static final String CURRENTPAGE_FIELD_ISSUEID = "issueid";
	public static final String CURRENTPAGE_FIELD_PAGENUM = "pagenum";
	public static final String CURRENTPAGE_FIELD_BINAUTHPREFS = "authprefs";
	
	private static final String CREATE_CURRENTPAGE_TABLE = 
		"CREATE TABLE IF NOT EXISTS " + CURRENTPAGE_TABLE_NAME +
				" (" + CURRENTPAGE_FIELD_MID + " INTEGER," +
				CURRENTPAGE_FIELD_ISSUEID + " INTEGER," +
				CURRENTPAGE_FIELD_PAGENUM + " INTEGER, " +
				CURRENTPAGE_FIELD_BINAUTHPREFS + " BLOB, " +
				"PRIMARY KEY (" + CURRENTPAGE_FIELD_MID + "," +
				CURRENTPAGE_FIELD_ISSUEID + ")" +
				")"; 
	
	/**
	 * Search result thumbnails are keyed by picture URL, with the image bytes as a BLOB, so each
	 * URL has one thumbnail.
	 */
	public static final String SEARCHRESULTSTHUMB_TABLE = "search_thumbs";
	public static final String SEARCHRESULTSTHUMB_FIELD_URL = "picurl";
	public static final String SEARCHRESULTSTHUMB_FIELD_THUMB = "data";
	private static final String CREATE_SEARCHRESULTSTHUMB_TABLE = 
		"CREATE TABLE IF NOT EXISTS " + SEARCHRESULTSTHUMB_TABLE +
			" ( " + SEARCHRESULTSTHUMB_FIELD_URL + " TEXT PRIMARY KEY, " +
			SEARCHRESULTSTHUMB_FIELD_THUMB + " BLOB )";

	
	/**
	 * Offline searches table holds one row per id, with an issue name and a publication name. Its
	 * create statement is public, unlike most others here.
	 */
	public static final String OFFLINESEARCHES_TABLE = "offline";
	public static final String OFFLINESEARCHES_FIELD_ID = "id";
	public static final String OFFLINESEARCHES_FIELD_NAME = "issuename";
	public static final String OFFLINESEARCHES_FIELD_PUBLICATION = "pubname";
	public static final String CREATE_OFFLINESEARCHES_TABLE = 
		"CREATE TABLE IF NOT EXISTS " + OFFLINESEARCHES_TABLE +
		" (" + OFFLINESEARCHES_FIELD_ID + " INTEGER PRIMARY KEY, " +
		OFFLINESEARCHES_FIELD_NAME + " TEXT, " + 
		OFFLINESEARCHES_FIELD_PUBLICATION + " TEXT" + 
		")";

	/**
	 * Offline keywords table has no key, so one id can own many rows, each with its own page
	 * index, picture URL, title and keyword text. Rows relate to the offline table only through
	 * the shared id value.
	 */
	public static final String OFFLINESEARCHDATA_TABLE = "offline_keywords";
	public static final String OFFLINESEARCHDATA_FIELD_ID = "id";
	public static final String OFFLINESEARCHDATA_FIELD_PAGEINDEX = "pageidx";
	public static final String OFFLINESEARCHDATA_FIELD_PICURL = "picurl";
	public static final String OFFLINESEARCHDATA_FIELD_TITLE = "title";
	public static final String OFFLINESEARCHDATA_FIELD_KEYWORDS = "keywords";
	public static final String CREATE_OFFLINESEARCHDATA_TABLE = 
		"CREATE TABLE IF NOT EXISTS " + OFFLINESEARCHDATA_TABLE +
		" (" + OFFLINESEARCHDATA_FIELD_ID + " INTEGER, " + 
		OFFLINESEARCHDATA_FIELD_PAGEINDEX + " INTEGER, " +
		OFFLINESEARCHDATA_FIELD_PICURL + " TEXT, " +
		OFFLINESEARCHDATA_FIELD_TITLE + " TEXT, " + 
		OFFLINESEARCHDATA_FIELD_KEYWORDS + " TEXT" +
		")";
	
	/**
	 * Column names for the newcache table. CREATE_CACHE_TABLE below writes these names as
	 * literals, so the two must be changed together.
	 */
	public static final String CACHE_TABLE_NAME = "newcache";
	public static final String CACHE_FIELD_URL = "resource_url";
	public static final String CACHE_FIELD_LOCAL = "filename"; 
	public static final String CACHE_FIELD_ISPERSISTENT = "persist";
	public static final String CACHE_FIELD_SIZE = "filesize";
	public static final String CACHE_FIELD_ISSUEID = "issueid";
	public static final String CACHE_FIELD_MIMETYPE = "cnttype";
	public static final String CACHE_FIELD_CONTENTENCODING = "cntencoding";
	
	/**
	 * Index on resource URL and issue id for cache lookups. reorganizeFileCache drops this index
	 * and does not rebuild it; the next onOpen restores it through this statement.
	 */
	public static final String CREATE_CACHE_INDEX = "CREATE INDEX IF NOT EXISTS newcacheidx ON newcache ( resource_url , issueid )";
	/**
	 * Cache table as onCreate and onOpen create it: no primary key and no NOT NULL columns, so the
	 * same resource URL may appear in several rows. reorganizeFileCache replaces it with a keyed
	 * version. Because this statement is IF NOT EXISTS, later opens keep that keyed table.
	 */
	public static final String CREATE_CACHE_TABLE = "CREATE TABLE IF NOT EXISTS newcache ( " +
			"resource_url TEXT, " +
			"filename TEXT, " +
			"persist INTEGER, " +
			"filesize INTEGER, " +
			"issueid INTEGER, " +
			"cnttype TEXT, " +
			"cntencoding TEXT" +
			" )";

	/**
	 * Resumed downloads table holds one row per resource URL: the local path, the partial and full
	 * lengths (both NOT NULL), a last-modified value and an ETag.
	 */
	public static final String RESUMEDFILES_CACHE_TABLE_NAME = "resumedcache";
	public static final String RESUMEDFILES_CACHE_FIELD_URL = "resource_url";
	public static final String RESUMEDFILES_CACHE_FIELD_LOCAL = "resource_local";
	public static final String RESUMEDFILES_CACHE_FIELD_PARTIALENGTH = "partlen";
	public static final String RESUMEDFILES_CACHE_FIELD_CONTENTLENGTH = "contlen";
	public static final String RESUMEDFILES_CACHE_FIELD_LASTMODIFIED = "lastmoddate";
	public static final String RESUMEDFILES_CACHE_FIELD_ETAG = "etag";

	public static final String CREATE_RESUMEDFILES_CACHE_TABLE = "CREATE TABLE IF NOT EXISTS resumedcache ( " +
			"resource_url TEXT PRIMARY KEY, " +
			"resource_local TEXT, " +
			"partlen INTEGER NOT NULL, " +
			"contlen INTEGER NOT NULL, " + 
			"lastmoddate INTEGER, " +
			"etag TEXT" +
			" )";
	/**
	 * Rich media table is keyed by issue id, sequential page and link id, so each link on a page
	 * has at most one media row.
	 */
	public static final String ISSUEMEDIA_TABLE = "richmedia";
	public static final String ISSUEMEDIA_FIELD_ID = "issueid";
	public static final String ISSUEMEDIA_FIELD_PAGE = "sequentialpage";
	public static final String ISSUEMEDIA_FIELD_LINKID = "linkid";
	public static final String ISSUEMEDIA_FIELD_URL = "url";
	public static final String ISSUEMEDIA_FIELD_MP4URL = "mp4url";
	public static final String ISSUEMEDIA_FIELD_POPUP = "ispopup";
	public static final String ISSUEMEDIA_FIELD_NAME = "name";
	public static final String ISSUEMEDIA_FIELD_TYPE = "mediatype";
	public static final String CREATE_ISSUERICHMEDIAPRESENCE_TABLE = "CREATE TABLE IF NOT EXISTS richmedia ( " +
		"issueid INTEGER, " +
		"sequentialpage INTEGER, " + 
		"linkid INTEGER, " +
		"url TEXT, " +
		"mp4url TEXT, " + 
		"ispopup INTEGER, " +
		"name TEXT, " +
		"mediatype INTEGER, " + 
		"PRIMARY KEY (issueid,sequentialpage,linkid) " +
		")"; 
	
	/**
	 * Help images are keyed by issue id and image URL, each with a stored width and height, so one
	 * issue can list several images.
	 */
	public static final String ISSUEHELP_TABLE = "help";
	public static final String ISSUEHELP_FIELD_ISSUEID = "issueid";
	public static final String ISSUEHELP_FIELD_HELPIMAGEURL = "helpimageurl";
	public static final String ISSUEHELP_FIELD_HELPIMAGEWIDTH = "helpimage_width";
	public static final String ISSUEHELP_FIELD_HELPIMAGEHEIGHT = "helpimage_height";
	public static final String CREATE_ISSUEHELP_TABLE = "CREATE TABLE IF NOT EXISTS help ( " +
			"issueid INTEGER, " +	
			"helpimageurl TEXT, " +
			"helpimage_width INTEGER, " +
			"helpimage_height INTEGER, " +
			" PRIMARY KEY ( issueid , helpimageurl )" +
			")";
	
	/**
	 * Interstitials are keyed by issue id, parent page and type, so each parent page has at most
	 * one entry per type.
	 */
	public static final String INTERSTITIAL_TABLE = "interstitials";
	public static final String INTERSTITIAL_FIELD_ISSUEID = "issueid";
	public static final String INTERSTITIAL_FIELD_PARENTPAGEID = "parentpage";
	public static final String INTERSTITIAL_FIELD_TYPE = "type";
	public static final String CREATE_INTERSTITIAL_TABLE = "CREATE TABLE IF NOT EXISTS interstitials ( " +
		"issueid INTEGER, " + 
		"parentpage INTEGER, " +
		"type TEXT, " +
		"PRIMARY KEY ( issueid , parentpage , type ))";
	
	/**
	 * Column names for the pages table. The issue column here is iid, while many other tables call
	 * it issueid, so queries must use these constants rather than assume a name.
	 */
	public static final String PAGE_TABLE = "pages";
	public static final String PAGE_FIELD_MAGAZINEID = "mid";
	public static final String PAGE_FIELD_ISSUEID = "iid";
	public static final String PAGE_FIELD_TYPE = "type";
	public static final String PAGE_FIELD_ID = "id";
	public static final String PAGE_FIELD_URL = "url";
	public static final String PAGE_FIELD_THUMBURL = "thumb";
	public static final String PAGE_FIELD_PDFURL = "pdf";
	public static final String PAGE_FIELD_SEQPAGE = "sequential_page";
	public static final String PAGE_FIELD_SEQUENCE = "sequence";
	public static final String PAGE_FIELD_NAME = "name";
	public static final String PAGE_FIELD_WIDTH = "width";
	public static final String PAGE_FIELD_HEIGHT = "height";
	public static final String PAGE_FIELD_LINKURL = "xml";
	public static final String PAGE_FIELD_CONTENT_TYPE = "contentType";
	public static final String PAGE_FIELD_ADVERTISERNAME = "advertiser";
	public static final String PAGE_FIELD_HARDPAGE_FLAG = "hardpage";
	public static final String PAGE_FIELD_STATUS = "status";
	public static final String PAGE_FIELD_ROTATION = "rotation";
	public static final String PAGE_FIELD_CORNERMESSAGE_FLAG = "cornerMessage";
	public static final String PAGE_FIELD_CLOSEAUDIOONFLIP_FLAG = "closeAudioOnFlip";
	public static final String PAGE_FIELD_LARGEIMAGEURL = "iphoneImage";
	public static final String PAGE_FIELD_SIZETYPE = "sizetype";
	public static final String PAGE_FIELD_HPOS = "hPos";
	public static final String PAGE_FIELD_VPOS = "vPos";

	public static final String PAGE_FIELD_AUDIOAUTOSTART = "audioautostart";
	public static final String PAGE_FIELD_AUDIO_URL = "audio_url";
	public static final String PAGE_FIELD_AUDIOEND = "audio_sequentialpage_end"; 
	
	/**
	 * Pages table: magazine id, issue id, type and id are NOT NULL. There is no primary key, so
	 * uniqueness is not enforced, and the two indexes below only speed up lookups. Rows inserted
	 * without audio values get 0 for audioautostart and -5 for the audio end page.
	 */
	private static final String CREATE_PAGE_TABLE = 
		"CREATE TABLE IF NOT EXISTS " + PAGE_TABLE + 
		" ( " +
		PAGE_FIELD_MAGAZINEID + " INTEGER NOT NULL, " + 
		PAGE_FIELD_ISSUEID + " INTEGER NOT NULL, " +
		PAGE_FIELD_TYPE + " INTEGER NOT NULL, " +
		PAGE_FIELD_ID + " INTEGER NOT NULL, " +
		PAGE_FIELD_URL + " TEXT, " +
		PAGE_FIELD_THUMBURL + " TEXT, " +
		PAGE_FIELD_PDFURL + " TEXT, " +
		PAGE_FIELD_SEQPAGE + " INTEGER, " +
		PAGE_FIELD_SEQUENCE + " INTEGER, " +
		PAGE_FIELD_NAME + " TEXT, " +
		PAGE_FIELD_WIDTH + " REAL, " +
		PAGE_FIELD_HEIGHT + " REAL, " +
		PAGE_FIELD_LINKURL + " TEXT, " +
		PAGE_FIELD_CONTENT_TYPE + " TEXT, " + 
		PAGE_FIELD_ADVERTISERNAME + " TEXT, " + 
		PAGE_FIELD_STATUS + " TEXT, " +
		PAGE_FIELD_HARDPAGE_FLAG + " INTEGER, " +
		PAGE_FIELD_ROTATION + " INTEGER, " +
		PAGE_FIELD_LARGEIMAGEURL + " TEXT, " +
		PAGE_FIELD_CORNERMESSAGE_FLAG + " INTEGER, " + 
		PAGE_FIELD_CLOSEAUDIOONFLIP_FLAG + " INTEGER, " +
		PAGE_FIELD_SIZETYPE + " TEXT, " +
		PAGE_FIELD_HPOS + " TEXT, " +
		PAGE_FIELD_AUDIOAUTOSTART + " INTEGER DEFAULT 0, " +
		PAGE_FIELD_AUDIOEND + " INTEGER DEFAULT -5, " + 
		PAGE_FIELD_AUDIO_URL + " TEXT, " +
		PAGE_FIELD_VPOS + " TEXT )";
	
	/**
	 * Index for finding a page by magazine, issue and page id.
	 */
	private static final String CREATE_PAGEID_INDEX = 
		"CREATE INDEX IF NOT EXISTS pageidIndex " +
		"ON " + PAGE_TABLE + 
		" ( " +
		PAGE_FIELD_MAGAZINEID + " , " +
		PAGE_FIELD_ISSUEID + " , " +
		PAGE_FIELD_ID +
		" )";
	
	/**
	 * Index for finding a page by magazine, issue and sequential page number.
	 */
	private static final String CREATE_SEQPAGE_INDEX = 
		"CREATE INDEX IF NOT EXISTS sequentialPageIndex " +
		"ON " + PAGE_TABLE +
		" ( " +
		PAGE_FIELD_MAGAZINEID + " , " + 
		PAGE_FIELD_ISSUEID + " , " +
		PAGE_FIELD_SEQPAGE +
		" ) ";
	
	/**
	 * Column names for the links table. Its advertiser column is the one named by
	 * LINK_FIELD_ADVTHERMOSTATSTRING, separate from advertiser_name and advertiser_id.
	 */
	public static final String LINK_TABLE_NAME = "links";
	public static final String LINK_FIELD_ISSUEID = "iid";
	public static final String LINK_FIELD_PAGEID = "pageid";
	public static final String LINK_FIELD_REPORTURL = "report_url";
	public static final String LINK_FIELD_URL = "url";
	public static final String LINK_FIELD_ARTICLEID = "article_id";
	public static final String LINK_FIELD_LINKID = "link_id";
	public static final String LINK_FIELD_ADVERTISERNAME = "advertiser_name";
	public static final String LINK_FIELD_ADVERTISERID = "advertiser_id";
	public static final String LINK_FIELD_POPUPSIZE = "popup_size";
	public static final String LINK_FIELD_POPUPFLAG = "popup";
	public static final String LINK_FIELD_VIDEOMP4URL = "mp4_url";
	public static final String LINK_FIELD_PREVIEWURL = "preview";
	public static final String LINK_FIELD_NAME = "name";
	public static final String LINK_FIELD_AUTOSTARTFLAG = "autostart";
	public static final String LINK_FIELD_CLOSEONFLIPFLAG = "closeOnFlip";
	public static final String LINK_FIELD_FLASHVARS = "vars";
	public static final String LINK_FIELD_CALLBACKTOPMESSAGE = "callbackTopMessage";
	public static final String LINK_FIELD_CALLBACKEXTRAFIELD1 = "callbackExtraField1";
	public static final String LINK_FIELD_CALLBACKEXTRAFIELD2 = "callbackExtraField2";
	public static final String LINK_FIELD_TARGET = "target";
	public static final String LINK_FIELD_X1 = "x1";
	public static final String LINK_FIELD_Y1 = "y1";
	public static final String LINK_FIELD_X2 = "x2";
	public static final String LINK_FIELD_Y2 = "y2";
	public static final String LINK_FIELD_ICONURL = "jpeg_url";
	public static final String LINK_FIELD_ALPHA = "alpha";
	public static final String LINK_FIELD_COLOR = "color";
	public static final String LINK_FIELD_LINKTYPE = "type";
	public static final String LINK_FIELD_ROLLOVERID = "rollover_id";
	public static final String LINK_FIELD_LINKDESCRIPTION = "description";
	public static final String LINK_FIELD_ADVTHERMOSTATSTRING = "advertiser";
	public static final String LINK_FIELD_KEEPORIGINALSIZE = "keeporiginalsize";
	public static final String LINK_FIELD_NONADNAME = "non_ad_name";
	
	/**
	 * Links table is keyed by issue, page and link id. The four corner coordinates, alpha, color
	 * and type are NOT NULL, so every insert must supply them. When omitted, article, advertiser
	 * and rollover ids default to -1 and the flags default to 0.
	 */
	private static final String CREATE_LINKS_TABLE = 
		"CREATE TABLE IF NOT EXISTS " + LINK_TABLE_NAME +
		" ( " + LINK_FIELD_ISSUEID + " INTEGER, " +
		LINK_FIELD_PAGEID + " INTEGER, " +
		LINK_FIELD_REPORTURL + " TEXT, " +
		LINK_FIELD_URL + " TEXT, " + 
		LINK_FIELD_ARTICLEID + " INTEGER DEFAULT -1, " +
		LINK_FIELD_LINKID + " INTEGER NOT NULL, " +
		LINK_FIELD_ADVERTISERNAME + " TEXT DEFAULT NULL, " + 
		LINK_FIELD_ADVERTISERID + " INTEGER DEFAULT -1, " +
		LINK_FIELD_POPUPSIZE + " TEXT DEFAULT NULL, " +
		LINK_FIELD_POPUPFLAG + " INTEGER DEFAULT 0, " + 
		LINK_FIELD_VIDEOMP4URL + " TEXT DEFAULT NULL, " +
		LINK_FIELD_PREVIEWURL + " TEXT DEFAULT NULL, " +
		LINK_FIELD_NAME + " TEXT, " + 
		LINK_FIELD_AUTOSTARTFLAG + " INTEGER DEFAULT 0, " +
		LINK_FIELD_CLOSEONFLIPFLAG + " INTEGER DEFAULT 0, " + 
		LINK_FIELD_FLASHVARS + " TEXT, " + 
		LINK_FIELD_CALLBACKTOPMESSAGE + " TEXT DEFAULT NULL, " +
		LINK_FIELD_CALLBACKEXTRAFIELD1 + " TEXT DEFAULT NULL, " + 
		LINK_FIELD_CALLBACKEXTRAFIELD2 + " TEXT DEFAULT NULL, " +
		LINK_FIELD_TARGET + " TEXT, " + 
		LINK_FIELD_X1 + " REAL NOT NULL, " + 
		LINK_FIELD_Y1 + " REAL NOT NULL, " +
		LINK_FIELD_X2 + " REAL NOT NULL, " +
		LINK_FIELD_Y2 + " REAL NOT NULL, " +
		LINK_FIELD_ICONURL + " TEXT DEFAULT NULL, " + 
		LINK_FIELD_ALPHA + " REAL NOT NULL, " +
		LINK_FIELD_COLOR + " INTEGER NOT NULL, " +
		LINK_FIELD_LINKTYPE + " INTEGER NOT NULL, " +
		LINK_FIELD_ROLLOVERID + " INTEGER DEFAULT -1, " +
		LINK_FIELD_LINKDESCRIPTION + " TEXT, " + 
		LINK_FIELD_ADVTHERMOSTATSTRING + " TEXT DEFAULT NULL, " + 
		LINK_FIELD_KEEPORIGINALSIZE + " INTEGER DEFAULT 0, " + 
		LINK_FIELD_NONADNAME + " TEXT DEFAULT NULL, " + 
		" PRIMARY KEY ( " + 
		 LINK_FIELD_ISSUEID + " , " + 
		 LINK_FIELD_PAGEID + " , " +
		 LINK_FIELD_LINKID +
		" ) " + 
		" ) "; 
	
	/**
	 * HTML link table holds one HTML resource string per issue, page and link id triple.
	 */
	public static final String HTML_LINK_TABLE_NAME = "html_link";
	public static final String HTML_LINK_FIELD_ISSUEID = "hiid";
	public static final String HTML_LINK_FIELD_PAGEID = "hpid";
	public static final String HTML_LINK_FIELD_LINKID = "hlink_id";
	public static final String HTML_LINK_FIELD_HTMLRESOURSE = "html_resourse";
	
	private static final String CREATE_HTML_LINK_TABLE = 
		"CREATE TABLE IF NOT EXISTS " + HTML_LINK_TABLE_NAME +
		" ( " + HTML_LINK_FIELD_ISSUEID + " INTEGER, " +
		HTML_LINK_FIELD_PAGEID + " INTEGER, " +
		HTML_LINK_FIELD_LINKID + " INTEGER, " +
		HTML_LINK_FIELD_HTMLRESOURSE + " TEXT, " + 
		" PRIMARY KEY ( " + 
		 HTML_LINK_FIELD_ISSUEID + " , " +
		 HTML_LINK_FIELD_PAGEID + " , " +
		 HTML_LINK_FIELD_LINKID +
		" ) " + 
		" ) "; 
	
	/**
	 * Slideshow settings per link, keyed by issue, page and link id. When left out, the link id
	 * and the delay both default to -1.
	 */
	public static final String SLIDESHOW_LINK_TABLE_NAME = "slide_show_table";
	public static final String SLIDESHOWLINK_ISSUEID = "slideshow_iid";
	public static final String SLIDESHOW_LINK_PAGEID = "slideshow_pid";
	public static final String SLIDESHOWLINK_LINKID = "slideshow_lid";
	
	public static final String SLIDESHOWLINK_AUTOSLIDE = "slideshow_autoslide";
	public static final String SLIDESHOWLINK_DELAY = "slideshow_delay";
	public static final String SLIDESHOWLINK_LASTPAGEOPTION= "slideshow_lpo";
	public static final String SLIDESHOWLINK_LEFTICON = "slideshow_lefticon";
	public static final String SLIDESHOWLINK_RIGHTICON= "slideshow_righticon";
	public static final String SLIDESHOWLINK_FULLSCREENICON= "slideshow_fullscreenicon";	
	public static final String SLIDESHOWLINK_JPEGWIDTH= "slideshow_jpegwidth";
	public static final String SLIDESHOWLINK_JPEGHEIGHT= "slideshow_jpegheight";
	
	private static final String CREATE_SLIDESHOW_LINK_TABLE = 
		"CREATE TABLE IF NOT EXISTS " + SLIDESHOW_LINK_TABLE_NAME +
		" ( " + SLIDESHOWLINK_AUTOSLIDE + " TEXT DEFAULT NULL, " +
		SLIDESHOWLINK_DELAY + " INTEGER DEFAULT -1, " +
		SLIDESHOWLINK_LASTPAGEOPTION + " TEXT DEFAULT NULL, " +
		SLIDESHOWLINK_LEFTICON + " TEXT DEFAULT NULL, " + 
		SLIDESHOWLINK_RIGHTICON + " TEXT DEFAULT NULL, " +
		SLIDESHOWLINK_FULLSCREENICON + " TEXT DEFAULT NULL, " +
		SLIDESHOWLINK_JPEGWIDTH + " INTEGER, " + 
		SLIDESHOWLINK_JPEGHEIGHT + " INTEGER, " + 
		SLIDESHOWLINK_LINKID + " INTEGER DEFAULT -1,  " +
		 SLIDESHOWLINK_ISSUEID + " INTEGER, " + 
		 SLIDESHOW_LINK_PAGEID + " INTEGER, " + 
		" PRIMARY KEY ( " + 
		 SLIDESHOWLINK_ISSUEID + " , " + 
		 SLIDESHOW_LINK_PAGEID + " , " + 
		 SLIDESHOWLINK_LINKID +
		" ) " + 
		" ) "; 

	/**
	 * Individual slides, each with a source, text and URL, stored under a link id and a slide id.
	 */
	public static final String SLIDE_LINK_TABLE_NAME = "slide_table";
	public static final String SLIDE_LINK_SOURCE = "slide_source";
	public static final String SLIDE_LINK_TEXT = "slide_text";
	public static final String SLIDE_SLIDEID = "slide_sid";
	public static final String SLIDE_LINK_URL = "slide_url";
	public static final String SLIDE_LINKID = "slide_lid";
	
	private static final String CREATE_SLIDES_LINK_TABLE = 
		"CREATE TABLE IF NOT EXISTS " + SLIDE_LINK_TABLE_NAME +
		" ( " + SLIDE_LINK_SOURCE + " TEXT DEFAULT NULL, " +
		SLIDE_LINK_TEXT + " TEXT DEFAULT NULL, " + 
		SLIDE_LINK_URL + " TEXT DEFAULT NULL, " +
		SLIDE_LINKID + " INTEGER, " + 		
		SLIDE_SLIDEID + " INTEGER, " + 		
		" PRIMARY KEY ( " + 
		 SLIDE_LINKID + " , " + 
		 SLIDE_SLIDEID + " , " + 
		 SLIDE_SLIDEID +
		" ) " + 
		" ) "; 
	
	/**
	 * Wish list entries are keyed by issue, page and rollover id, so a given rollover on a page is
	 * listed once.
	 */
	public static final String WISHLIST_TABLE_NAME = "wishlist";
	public static final String WISHLIST_FIELD_ISSUEID = "wiid";
	public static final String WISHLIST_FIELD_PAGEID = "wpid";
	public static final String WISHLIST_FIELD_ROLLOVERID = "wrolloverid";
	
	private static final String CREATE_WISHLIST_TABLE_NAME = 
		"CREATE TABLE IF NOT EXISTS " + WISHLIST_TABLE_NAME +
		" ( " + WISHLIST_FIELD_ISSUEID + " INTEGER, " +
		WISHLIST_FIELD_PAGEID + " INTEGER, " +
		WISHLIST_FIELD_ROLLOVERID + " INTEGER, " +
		" PRIMARY KEY ( " + 
		 WISHLIST_FIELD_ISSUEID + " , " + 
		 WISHLIST_FIELD_PAGEID + " , " +
		 WISHLIST_FIELD_ROLLOVERID +
		" ) " + 
		" ) "; 

	/**
	 * Checkbox state per rollover id. The rollover id alone is the key, so each rollover has one
	 * presence value.
	 */
	public static final String WISHLIST_CHECKBOX_TABLE_NAME = "wishlist_checkbox";
	public static final String WISHLIST_CHECKBOX_ROLLOVER_ID = "w_checkbox_rid";
	
	public static final String WISHLIST_CHECKBOX_PRESENCE = "w_checkbox_presence";
	
	private static final String CREATE_WISHLIST_CHECKBOX_TABLE_NAME = 
		"CREATE TABLE IF NOT EXISTS " + WISHLIST_CHECKBOX_TABLE_NAME +
		" ( " + WISHLIST_CHECKBOX_ROLLOVER_ID+ " INTEGER, " +
		WISHLIST_CHECKBOX_PRESENCE + " TEXT DEFAUT NULL, " +
		" PRIMARY KEY ( " + 
			WISHLIST_CHECKBOX_ROLLOVER_ID + 
		" ) " + 
		" ) "; 
	
	
	/**
	 * Link presence table keeps one link count per issue and page pair.
	 */
	public static final String LINKPRESENCE_TABLE_NAME = "linksize";
	public static final String LINKPRESENCE_FIELD_ISSUEID = "iid";
	public static final String LINKPRESENCE_FIELD_PAGEID = "pageid";
	public static final String LINKPRESENCE_FIELD_LINKNO = "linksize";
	private static final String CREATE_LINKPRESENCE_TABLE = 
		"CREATE TABLE IF NOT EXISTS " + LINKPRESENCE_TABLE_NAME +
		" ( " + LINKPRESENCE_FIELD_ISSUEID + " INTEGER, " + 
		LINKPRESENCE_FIELD_PAGEID + " INTEGER, " +
		LINKPRESENCE_FIELD_LINKNO + " INTEGER, " +
		" PRIMARY KEY ( " +
		 LINKPRESENCE_FIELD_ISSUEID + " , " +
		 LINKPRESENCE_FIELD_PAGEID +
		" ) "+ 
		" ) ";
	
	
	/**
	 * Column names for the special pages table. They repeat the pages table columns and add a
	 * parent page id and a special page type.
	 */
	public static final String SPECIALPAGE_TABLE_NAME = "specpages";
	public static final String SPECIALPAGE_FIELD_MAGAZINEID = "mid";
	public static final String SPECIALPAGE_FIELD_ISSUEID = "iid";
	public static final String SPECIALPAGE_FIELD_PARENTPAGEID = "parent";
	public static final String SPECIALPAGE_FIELD_SPECPAGETYPE = "specpagetype";
	public static final String SPECIALPAGE_FIELD_ID = "id";
	public static final String SPECIALPAGE_FIELD_URL = "url";
	public static final String SPECIALPAGE_FIELD_THUMBURL = "thumb";
	public static final String SPECIALPAGE_FIELD_PDFURL = "pdf";
	public static final String SPECIALPAGE_FIELD_SEQPAGE = "sequential_page";
	public static final String SPECIALPAGE_FIELD_SEQUENCE = "sequence";
	public static final String SPECIALPAGE_FIELD_NAME = "name";
	public static final String SPECIALPAGE_FIELD_WIDTH = "width";
	public static final String SPECIALPAGE_FIELD_HEIGHT = "height";
	public static final String SPECIALPAGE_FIELD_LINKURL = "xml";
	public static final String SPECIALPAGE_FIELD_CONTENT_TYPE = "contentType";
	public static final String SPECIALPAGE_FIELD_ADVERTISERNAME = "advertiser";
	public static final String SPECIALPAGE_FIELD_HARDPAGE_FLAG = "hardpage";
	public static final String SPECIALPAGE_FIELD_STATUS = "status";
	public static final String SPECIALPAGE_FIELD_ROTATION = "rotation";
	public static final String SPECIALPAGE_FIELD_CORNERMESSAGE_FLAG = "cornerMessage";
	public static final String SPECIALPAGE_FIELD_CLOSEAUDIOONFLIP_FLAG = "closeAudioOnFlip";
	public static final String SPECIALPAGE_FIELD_LARGEIMAGEURL = "iphoneImage";
	public static final String SPECIALPAGE_FIELD_SIZETYPE = "sizetype";
	public static final String SPECIALPAGE_FIELD_HPOS = "hPos";
	public static final String SPECIALPAGE_FIELD_VPOS = "vPos";
	
	/**
	 * Special pages table. The primary key spans magazine, issue, parent page, type, sequential
	 * page and sequence. One parent page can therefore hold several special pages of one type, as
	 * long as their sequential page or sequence differ.
	 */
	private static final String CREATE_SPECIALPAGE_TABLE =
	"CREATE TABLE IF NOT EXISTS " + SPECIALPAGE_TABLE_NAME +
		" ( " + SPECIALPAGE_FIELD_MAGAZINEID + " INTEGER NOT NULL, " +
		SPECIALPAGE_FIELD_ISSUEID + " INTEGER NOT NULL, " +
		SPECIALPAGE_FIELD_PARENTPAGEID + " INTEGER NOT NULL, " +
		SPECIALPAGE_FIELD_SPECPAGETYPE + " TEXT NOT NULL, " +
		SPECIALPAGE_FIELD_ID + " INTEGER NOT NULL, " +
		SPECIALPAGE_FIELD_URL + " TEXT, " +
		SPECIALPAGE_FIELD_THUMBURL + " TEXT, " +
		SPECIALPAGE_FIELD_PDFURL + " TEXT, " +
		SPECIALPAGE_FIELD_SEQPAGE + " INTEGER, " +
		SPECIALPAGE_FIELD_SEQUENCE + " INTEGER, " +
		SPECIALPAGE_FIELD_NAME + " TEXT, " +
		SPECIALPAGE_FIELD_WIDTH + " REAL, " +
		SPECIALPAGE_FIELD_HEIGHT + " REAL, " +
		SPECIALPAGE_FIELD_LINKURL + " TEXT, " +
		SPECIALPAGE_FIELD_CONTENT_TYPE + " TEXT, " + 
		SPECIALPAGE_FIELD_ADVERTISERNAME + " TEXT, " + 
		SPECIALPAGE_FIELD_STATUS + " TEXT, " +
		SPECIALPAGE_FIELD_HARDPAGE_FLAG + " INTEGER, " +
		SPECIALPAGE_FIELD_ROTATION + " INTEGER, " +
		SPECIALPAGE_FIELD_LARGEIMAGEURL + " TEXT, " +
		SPECIALPAGE_FIELD_CORNERMESSAGE_FLAG + " INTEGER, " +
		SPECIALPAGE_FIELD_CLOSEAUDIOONFLIP_FLAG + " INTEGER, " +
		SPECIALPAGE_FIELD_SIZETYPE + " TEXT, " +
		SPECIALPAGE_FIELD_HPOS + " TEXT, " +
		SPECIALPAGE_FIELD_VPOS + " TEXT, " +
		" PRIMARY KEY (" + 
			SPECIALPAGE_FIELD_MAGAZINEID + " , " +
			SPECIALPAGE_FIELD_ISSUEID + " , " +
			SPECIALPAGE_FIELD_PARENTPAGEID + " , " +
			SPECIALPAGE_FIELD_SPECPAGETYPE + " , " +
			SPECIALPAGE_FIELD_SEQPAGE + " , " +
			SPECIALPAGE_FIELD_SEQUENCE +
		" ) " +
		" ) ";
	
	public static final String ISSUEAUTHDATA_TABLE = "auth";
	public static final String ISSUEAUTHDATA_FIELD_ID = "issueid";
	public static final String ISSUEAUTHDATA_FIELD_MAGID = "magazineid_forauth";
	public static final String ISSUEAUTHDATA_FIELD_LOGIN = "login";
	public static final String ISSUEAUTHDATA_FIELD_PASSWORD = "password";
	public static final String ISSUEAUTHDATA_FIELD_COUPONID = "couponid";
	public static final String ISSUEAUTHDATA_FIELD_FREEACCESS = "isfree";
	
	/**
	 * Login records table. authrefid is AUTOINCREMENT, so SQLite assigns rising ids and does not
	 * reuse them after a row is deleted.
	 */
	public static final String ISSUEAUTHORIZATIONDATA_TABLE = "issueauthdata";
	public static final String ISSUEAUTHORIZATIONDATA_FIELD_REFID = "authrefid";
	public static final String ISSUEAUTHORIZATIONDATA_FIELD_LOGINDATA = "authlogin";
	
	public static final String CREATE_ISSUEAUTHORIZATIONDATA_TABLE = "CREATE TABLE IF NOT EXISTS " + ISSUEAUTHORIZATIONDATA_TABLE +
		" ( " + ISSUEAUTHORIZATIONDATA_FIELD_REFID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
		ISSUEAUTHORIZATIONDATA_FIELD_LOGINDATA + " TEXT )";
	
	/**
	 * Maps each issue id to a login record by authrefid. The issue id is the key and authrefid is
	 * not unique, so several issues can point at the same login record.
	 */
	public static final String ISSUEAUTHREFERENCES_TABLE = "issueauthref";
	public static final String ISSUEAUTHREFERENCES_FIELD_ISSUEID = "issueid";
	public static final String ISSUEAUTHREFERENCES_FIELD_REFID = "authrefid";
	
	public static final String CREATE_ISSUEAUTHREFERENCES_TABLE = "CREATE TABLE IF NOT EXISTS " + ISSUEAUTHREFERENCES_TABLE +
		" ( " + ISSUEAUTHREFERENCES_FIELD_ISSUEID + " INTEGER PRIMARY KEY, " +
		ISSUEAUTHREFERENCES_FIELD_REFID + " INTEGER NOT NULL )";
	
	/**
	 * Preview settings per issue: page count, first page, registration URL and allowed payments.
	 * Allowed payments is NOT NULL, so every insert must supply it.
	 */
	public static final String ISSUEPREVIEWSETTINGS_TABLE = "issuepreviewsettings"; 	
	public static final String ISSUEPREVIEWSETTINGS_FIELD_ISSUEID = "issueid";
	public static final String ISSUEPREVIEWSETTINGS_FIELD_NUMPAGES = "previewpages";
	public static final String ISSUEPREVIEWSETTINGS_FIELD_FIRSTPAGE = "previewbegin";
	public static final String ISSUEPREVIEWSETTINGS_FIELD_REGISTRATIONURL = "regurl";
	public static final String ISSUEPREVIEWSETTINGS_FIELD_ALLOWEDPAYMENTS = "allowedpayments";
	public static final String CREATE_ISSUEPREVIEWSETTINGS_TABLE = "CREATE TABLE IF NOT EXISTS " + ISSUEPREVIEWSETTINGS_TABLE +
			" ( " + ISSUEPREVIEWSETTINGS_FIELD_ISSUEID + " INTEGER PRIMARY KEY, " +
			ISSUEPREVIEWSETTINGS_FIELD_NUMPAGES + " INTEGER, " +
			ISSUEPREVIEWSETTINGS_FIELD_FIRSTPAGE + " INTEGER, " +
			ISSUEPREVIEWSETTINGS_FIELD_REGISTRATIONURL + " TEXT, " +
			ISSUEPREVIEWSETTINGS_FIELD_ALLOWEDPAYMENTS + " TEXT NOT NULL )";
	
	/**
	 * Authorization preferences, stored as one BLOB per issue id.
	 */
	public static final String AUTHPREFS_TABLE_NAME = "authoriztionpreferences";
	public static final String AUTHPREFS_FIELD_ISSUEID = "issueid";
	public static final String AUTHPREFS_FIELD_BINARYPREFS = "binauthprefs";
	private static final String CREATE_AUTHPREFS_TABLE =
		"CREATE TABLE IF NOT EXISTS " + AUTHPREFS_TABLE_NAME + 
			" ( " + AUTHPREFS_FIELD_ISSUEID + " INTEGER PRIMARY KEY, " +
			AUTHPREFS_FIELD_BINARYPREFS + " BLOB )";
	
	/**
	 * Redirect table maps each source URL to exactly one destination URL, which may not be null.
	 * The statement names its columns as literals, and the URLREDIRECTS constants below must stay
	 * equal to them.
	 */
	public static final String CREATE_REDIRECTS_TABLE = "CREATE TABLE IF NOT EXISTS newredirect ( " +
			"srcurl TEXT PRIMARY KEY, " +
			"dsturl TEXT NOT NULL )";
	public static final String URLREDIRECTS_TABLE_NAME = "newredirect";
	public static final String URLREDIRECTS_FIELD_SRCURL = "srcurl";
	public static final String URLREDIRECTS_FIELD_RESULTURL = "dsturl";
	
	/**
	 * Runs only when the database file does not exist yet. It issues the same statements as onOpen
	 * in the same order, so every statement runs again right after on that first open. Each index
	 * follows its table because CREATE INDEX needs the table to exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(CREATE_FAVORITE_TABLE);
		db.execSQL(CREATE_PARSEDISSUES_TABLE);
		db.execSQL(CREATE_ARTICLES_TABLE);
		db.execSQL(CREATE_ARTICLES_INDEX);
		db.execSQL(CREATE_ADVERTISERS_TABLE);
		db.execSQL(CREATE_FULLISSUEPAGES_TABLE);
		db.execSQL(CREATE_OFFLINESEARCHES_TABLE);
		db.execSQL(CREATE_OFFLINESEARCHDATA_TABLE);		
		db.execSQL(CREATE_CURRENTPAGE_TABLE);
		db.execSQL(CREATE_SEARCHRESULTSTHUMB_TABLE);
		db.execSQL(CREATE_CACHE_TABLE);
		db.execSQL(CREATE_CACHE_INDEX);
		db.execSQL(CREATE_RESUMEDFILES_CACHE_TABLE);
		db.execSQL(CREATE_ISSUERICHMEDIAPRESENCE_TABLE);
		db.execSQL(CREATE_ISSUEHELP_TABLE);
		db.execSQL(CREATE_INTERSTITIAL_TABLE);
		db.execSQL(CREATE_PAGE_TABLE);
		db.execSQL(CREATE_PAGEID_INDEX);
		db.execSQL(CREATE_SEQPAGE_INDEX);
		db.execSQL(CREATE_LINKS_TABLE);
		db.execSQL(CREATE_HTML_LINK_TABLE);
		db.execSQL(CREATE_SLIDESHOW_LINK_TABLE);
		db.execSQL(CREATE_SLIDES_LINK_TABLE);
		db.execSQL(CREATE_WISHLIST_TABLE_NAME);
		db.execSQL(CREATE_WISHLIST_CHECKBOX_TABLE_NAME);
		db.execSQL(CREATE_LINKPRESENCE_TABLE);
		db.execSQL(CREATE_SPECIALPAGE_TABLE);
		db.execSQL(CREATE_AUTHPREFS_TABLE);
		db.execSQL(CREATE_ISSUEAUTHREFERENCES_TABLE);
		db.execSQL(CREATE_ISSUEAUTHORIZATIONDATA_TABLE);
		db.execSQL(CREATE_ISSUEPREVIEWSETTINGS_TABLE);
		db.execSQL(CREATE_REDIRECTS_TABLE);
	}

	/**
	 * Steps the schema forward in chained blocks: each block that finishes rewrites oldVersion so
	 * the next block runs in the same call. Traced from 1 to 6: the first block sets oldVersion to
	 * 4, the second sets it to 5, and the third applies the FileCache step. A stored version of 2
	 * or 3 matches no block, leaving onOpen's create statements as the only schema work. A
	 * SQLiteException ends the remaining steps, is not rethrown, and the platform still records
	 * the new version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		try 
		{
			if( oldVersion == 1 && newVersion >= 2 )
			{
				// Replaces the cache table and its index with the current layout, discarding all
				// cache rows. The index is dropped before its table and created again only after
				// the new table exists.
				db.execSQL("DROP INDEX IF EXISTS newcacheidx");
				db.execSQL("DROP TABLE IF EXISTS newcache");
				db.execSQL("CREATE TABLE IF NOT EXISTS newcache ( " +
						"resource_url TEXT, " +
						"filename TEXT, " +
						"persist INTEGER, " +
						"filesize INTEGER, " +
						"issueid INTEGER, " +
						"cnttype TEXT, " +
						"cntencoding TEXT" +
						" )");
				db.execSQL("CREATE INDEX IF NOT EXISTS newcacheidx " +
						"ON newcache ( resource_url , issueid )");
				
				// Passing "1" as the where clause deletes every row of the issues table and makes
				// delete return the number of rows removed.
				db.delete(PARSEDISSUES_TABLE_NAME, "1", null);
				
				// Removes the issuelinks table and the linkidx index, then creates the links table
				// and its companion tables in the layout defined above.
				db.execSQL("DROP INDEX IF EXISTS linkidx");
				db.execSQL("DROP TABLE IF EXISTS issuelinks");
				db.execSQL(CREATE_LINKS_TABLE);
				db.execSQL(CREATE_HTML_LINK_TABLE);
				db.execSQL(CREATE_SLIDESHOW_LINK_TABLE);
				db.execSQL(CREATE_SLIDES_LINK_TABLE);
				db.execSQL(CREATE_WISHLIST_TABLE_NAME);
				db.execSQL(CREATE_WISHLIST_CHECKBOX_TABLE_NAME);
				db.execSQL(CREATE_LINKPRESENCE_TABLE);

				// Empties fullissues and fullissuepages before the special pages table is added.
				db.delete("fullissues", "1", null);
				db.delete(FULLISSUEPAGES_TABLE_NAME, "1", null);
				
				db.execSQL(CREATE_SPECIALPAGE_TABLE);
				
				// Jumps straight to 4, so the next block runs in the same call; versions 2 and 3
				// have no steps of their own on this path.
				oldVersion = 4;
			}
			if( oldVersion == 4 && newVersion >= 5)
			{
				// Drops ic_table and fullissuequeue outright, with no copy of their rows.
				db.execSQL("DROP TABLE IF EXISTS ic_table");
				db.execSQL("DROP TABLE IF EXISTS fullissuequeue");

				// Runs while fullissues still exists; the drop on the next line follows it, so it
				// must stay before that drop.
				com.galtero.db.AuxDB.FullIssueDBHelper.copyTable(db);
				db.execSQL("DROP TABLE IF EXISTS fullissues");
				
				oldVersion = 5;
			}
			// Last step, so oldVersion is not advanced after it; a block for version 6 onward
			// would follow here.
			if( oldVersion == 5 && newVersion >= 6)
			{
				FileCache.upgradeDBFromFiveToSixthRevision(db);
			}
			
		} 
		catch (SQLiteException e)
		{
		}
	}

	/**
	 * Runs on every open, after onCreate or onUpgrade when those apply. Each statement is IF NOT
	 * EXISTS, so existing tables and their rows are untouched. Missing tables or indexes are
	 * recreated, for example a table an upgrade dropped, or newcacheidx after reorganizeFileCache
	 * removed it.
	 */
	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
		
		db.execSQL(CREATE_FAVORITE_TABLE);
		db.execSQL(CREATE_PARSEDISSUES_TABLE);
		db.execSQL(CREATE_ARTICLES_TABLE);
		db.execSQL(CREATE_ARTICLES_INDEX);
		db.execSQL(CREATE_ADVERTISERS_TABLE);
		db.execSQL(CREATE_FULLISSUEPAGES_TABLE);
		db.execSQL(CREATE_OFFLINESEARCHES_TABLE);
		db.execSQL(CREATE_OFFLINESEARCHDATA_TABLE);		
		db.execSQL(CREATE_CURRENTPAGE_TABLE);
		db.execSQL(CREATE_SEARCHRESULTSTHUMB_TABLE);
		db.execSQL(CREATE_CACHE_TABLE);
		db.execSQL(CREATE_CACHE_INDEX);
		db.execSQL(CREATE_RESUMEDFILES_CACHE_TABLE);
		db.execSQL(CREATE_ISSUERICHMEDIAPRESENCE_TABLE);
		db.execSQL(CREATE_ISSUEHELP_TABLE);
		db.execSQL(CREATE_INTERSTITIAL_TABLE);
		db.execSQL(CREATE_PAGE_TABLE);
		db.execSQL(CREATE_PAGEID_INDEX);
		db.execSQL(CREATE_SEQPAGE_INDEX);
		
		db.execSQL(CREATE_LINKS_TABLE);
		db.execSQL(CREATE_HTML_LINK_TABLE);
		db.execSQL(CREATE_SLIDESHOW_LINK_TABLE);
		db.execSQL(CREATE_SLIDES_LINK_TABLE);
		db.execSQL(CREATE_WISHLIST_TABLE_NAME);
		db.execSQL(CREATE_WISHLIST_CHECKBOX_TABLE_NAME);
		db.execSQL(CREATE_LINKPRESENCE_TABLE);

		db.execSQL(CREATE_SPECIALPAGE_TABLE);
		
		db.execSQL(CREATE_AUTHPREFS_TABLE);
		db.execSQL(CREATE_ISSUEAUTHREFERENCES_TABLE);
		db.execSQL(CREATE_ISSUEAUTHORIZATIONDATA_TABLE);
		db.execSQL(CREATE_ISSUEPREVIEWSETTINGS_TABLE);
		db.execSQL(CREATE_REDIRECTS_TABLE);
	}

	/**
	 * Rebuilds newcache when any resource URL appears in more than one row. Non-persistent entries
	 * are deleted together with their files, and the external cache directory is emptied.
	 * Persistent entries whose files still exist with the recorded size are held in memory. The
	 * table is then recreated with NOT NULL columns and a key on resource URL and issue id, and
	 * those entries are written back. Needs a writable database; its own transaction covers only
	 * the reinsert.
	 */
	public void reorganizeFileCache(SQLiteDatabase wdb)
	{
		// Keyed layout used for the rebuild. With resource_url and issueid as the primary key, the
		// same URL may still appear once per issue.
		final String RECREATE_CACHE_TABLE = "CREATE TABLE IF NOT EXISTS newcache ( resource_url TEXT NOT NULL, filename TEXT NOT NULL, persist INTEGER, filesize INTEGER, issueid INTEGER NOT NULL, cnttype TEXT, cntencoding TEXT, PRIMARY KEY ( resource_url,issueid ))";
		final String DELETE_CACHE_INDEX = "DROP INDEX IF EXISTS newcacheidx";
		final String DELETE_CACHE_TABLE = "DROP TABLE IF EXISTS newcache";
		
	    File externalCache = GalteRoApplication.getExternalCache();
	    File externalFiles = GalteRoApplication.getExternalFiles();
	    CFInfo[] inMemory = null;
	    
	    ContentValues cv = new ContentValues();

	    int nRows,nDistinctRows;
	    
	    // Counts all rows and all distinct URLs. With 12 rows and 10 distinct URLs the rebuild
	    // proceeds; with 10 and 10 it returns at once and nothing is touched. count(resource_url)
	    // skips null URLs, just as the distinct count does.
	    Cursor cr= wdb.query(CACHE_TABLE_NAME, new String[]{"count(resource_url)"}, null, null, null, null, null);
		cr.moveToFirst();
		nRows = cr.getInt(0);
		cr.close();
		
		cr= wdb.query(CACHE_TABLE_NAME, new String[]{"count(distinct resource_url)"}, null, null, null, null, null);
		cr.moveToFirst();
		nDistinctRows = cr.getInt(0);
		cr.close();		
		if ( nDistinctRows == nRows )
			return;
		
	    // Reads the file names of non-persistent entries before their rows are deleted, since
	    // those rows are the only source of the names. Each named file is removed from the
	    // external cache directory. The count check keeps the do-while from reading an empty
	    // cursor.
	    cr = wdb.query(CACHE_TABLE_NAME, new String[]{CACHE_FIELD_LOCAL}, CACHE_FIELD_ISPERSISTENT + "=0" , null, null, null, null);
	    cr.moveToFirst();
	    if ( cr.getCount() > 0 )
	    do
	    {
	    	String file = cr.getString(0);
	    	File tmpFile = new File(externalCache,file);
	    	tmpFile.delete();
	    }while(cr.moveToNext());
	    cr.close();
	    	
	    // Removes every non-persistent row in one statement.
	    wdb.delete(CACHE_TABLE_NAME, CACHE_FIELD_ISPERSISTENT + "=0", null);
	    
	    // Then empties the external cache directory completely, including files that had no row,
	    // descending into subdirectories through deleteRecursive.
	    File content[] = externalCache.listFiles();
	    for( File child : content)
	    {
	    	deleteRecursive(child);
	    }
	    
	    
	    // The DISTINCT prefix applies to the whole selected row, so rows that differ only in file
	    // name or size are both returned. Only persistent rows with a size above zero are read, so
	    // a persistent row with size 0 does not survive the rebuild.
	    cr = wdb.query(CACHE_TABLE_NAME,
	    		new String[]{"DISTINCT "+CACHE_FIELD_URL,CACHE_FIELD_LOCAL,CACHE_FIELD_SIZE,CACHE_FIELD_ISSUEID},
	    		CACHE_FIELD_ISPERSISTENT + ">0 AND " + CACHE_FIELD_SIZE + ">0",
	    		null, null, null, null);

	    cr.moveToFirst();
	    if ( cr.getCount() > 0 )
	    {
	    	Log.d("DBOpenHelper", "Unique persistent rows: " + cr.getCount());
	    	
	    	// The array is sized to the cursor count, but i only moves past kept entries. A
	    	// missing or mismatched file leaves i in place, continue jumps to moveToNext, and the
	    	// next row overwrites that slot with a fresh CFInfo. With rows A kept, B missing and C
	    	// kept, the slots end as A, C, empty. An erased last row stays in its slot with
	    	// isErased set.
	    	inMemory = new CFInfo[cr.getCount()];
	    	int i=0;
	    	do
	    	{
	    		inMemory[i] = new CFInfo();
	    		
	    		inMemory[i].issueId = cr.getInt(3);
	    		inMemory[i].url = cr.getString(0);
	    		inMemory[i].local = cr.getString(1);
	    		inMemory[i].size = cr.getInt(2);
	    		
	    		File tmpFile = new File(externalFiles,inMemory[i].local);
	    		
	    		// Persistent files are looked up under the external files directory, not the cache
	    		// directory.
	    		if ( tmpFile.exists() == false )
	    		{
	    			inMemory[i].isErased = true;
	    			continue;
	    		}
	    		
	    		// A file whose length differs from the stored size is deleted and its entry
	    		// dropped. For a stored size of 2048 and a 1024-byte file, the entry is not
	    		// carried over.
	    		if ( tmpFile.length() != inMemory[i].size  )
	    		{
	    			inMemory[i].isErased = true;
	    			tmpFile.delete();
	    			continue;
	    		}
	    		i++;
	    	}while(cr.moveToNext());
	    	
	    }
	    cr.close();

	    // The old table and index are dropped only after every needed row has been read, since the
	    // keyed table replaces them completely.
	    wdb.execSQL(DELETE_CACHE_INDEX);
	    wdb.execSQL(DELETE_CACHE_TABLE);
	    wdb.execSQL(RECREATE_CACHE_TABLE);

	    // Reinserts the kept entries inside one transaction. Null slots left by the compaction
	    // above, and erased entries, are skipped.
	    wdb.beginTransaction();
	    if ( inMemory != null && inMemory.length > 0 )
	    for(int i=0;i<inMemory.length;++i)
	    {
	    	if ( inMemory[i] == null )
	    		continue;
	    	if ( inMemory[i].isErased )
	    		continue;
	    	// Only URL, file name, size, issue id and a persistence flag of 1 are written. Content
	    	// type and encoding are not carried over, so they stay null in the rebuilt rows.
	    	cv.clear();
	    	cv.put(CACHE_FIELD_ISPERSISTENT, 1);
	    	cv.put(CACHE_FIELD_URL, inMemory[i].url);
	    	cv.put(CACHE_FIELD_LOCAL, inMemory[i].local);
	    	cv.put(CACHE_FIELD_SIZE, inMemory[i].size);
	    	cv.put(CACHE_FIELD_ISSUEID, inMemory[i].issueId);
	    	
	    	// When two held entries share a URL and issue id, the second insert hits the primary
	    	// key. insert reports that by returning -1 instead of throwing, so only one of the two
	    	// is stored.
	    	wdb.insert(DBOpenHelper.CACHE_TABLE_NAME, null, cv);
	    }
	    wdb.setTransactionSuccessful();
	    wdb.endTransaction();

		cr= wdb.query(CACHE_TABLE_NAME, new String[]{"count()"}, null, null, null, null, null);
		cr.moveToFirst();
		nRows = cr.getInt(0);
		cr.close();

		return;
	}
    /**
     * Deletes a file, or a directory after deleting everything inside it depth first, because a
     * directory can only be removed once it is empty.
     */
    private void deleteRecursive(File fileOrDirectory) 
    {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
            	deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }
    
	/**
	 * Holds one persistent cache row between reading the old table and writing the new one.
	 * isErased marks an entry whose file was missing or had the wrong size, so the reinsert skips
	 * it.
	 */
	private class CFInfo
	{
    	public boolean isErased = false;
    	public int issueId;
    	public String url;
    	public String local;
    	public int size;
	}
}
