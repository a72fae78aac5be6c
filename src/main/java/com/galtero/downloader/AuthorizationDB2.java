/*
 * Stores and reads per-issue authorization strings and preview settings in SQLite through the
 * application's database helper. Each auth string is kept once in issueauthdata, and issueauthref
 * maps an issue id to its authrefid, so several issues can share one string; issue id -1 is the
 * magazine-wide entry. Each setter builds a query-string fragment and hands it to putAuthString,
 * which reuses a data row with identical text or inserts a new one, then replaces the issue's
 * reference row. clearIssue drops an issue's reference and removes the data row only once nothing
 * else refers to it, and copyOldAuthorizationData moves rows from the older auth table into this
 * two-table layout.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import com.galtero.GalteRoApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AuthorizationDB2
{
	/**
	 * Two comma-separated tables passed as the table argument of query form an implicit join,
	 * whose join condition is in authDataWhereExpression.
	 */
	private static final String 	compoundAuthDBName = "issueauthref , issueauthdata";
	private static final String[] 	getAuthorizationString = {"issueauthdata.authlogin AS loginString"};
	private static final String 	authDataWhereExpression = "issueauthref.issueid=? AND issueauthdata.authrefid=issueauthref.authrefid";

	private static final String[] 	clearIssue_cols1 = {"authrefid"};
	private static final String 	clearIssue_where1 = "issueid=?";

	private static final String 	clearIssue_where2 = "authrefid=?";
	/**
	 * The count() aggregate always yields exactly one row, so clearIssue can read index 0 without
	 * checking the row count.
	 */
	private static final String[] 	clearIssue_cols2 = {"count()"};

	private static final String 	clearIssue_where3 = "authrefid=?";
	/**
	 * Order matters: getAuthSettingsForPreview reads index 0 as page count, 1 as first page, 2 as
	 * URL and 3 as payments.
	 */
	private static final String[] 	getAuthSettingsForPreview_fields = { "previewpages",
																		"previewbegin",
																		"regurl",
																		"allowedpayments"};
	private static final String 	getAuthSettingsForPreview_where = "issueid=?";
	
	/**
	 * Read by index in copyOldAuthorizationData: 0 issue id, 1 login, 2 password.
	 */
	private static final String[] 	copyOldAuthorizationData_fields = { "issueid",
																		"login",
																		"password"};
	
	
	/**
	 * Value holder built by getAuthSettingsForPreview; its fields are set only in the constructor.
	 */
	public static class AuthorizationSettingsForPreview
	{
		private int mIssueId;
		private int mPreviewFirstPage;
		private int mPreviewNumPages;
		private String mRegistrationUrl;
		private String mAllowedPayments;
		
		
		
		public AuthorizationSettingsForPreview( int issueId, int previewFirstPage, int previewNumberOfPages, String regUrl, String allowedPayments )
		{
			mIssueId = issueId;
			mPreviewFirstPage = previewFirstPage;
			mPreviewNumPages = previewNumberOfPages;
			mRegistrationUrl = regUrl;
			mAllowedPayments = allowedPayments;
		}
		
		
		
		public int getIssueId()
		{
			return mIssueId;
		}
		
		public int getPreviewFirstPage()
		{
			return mPreviewFirstPage;
		}
		
		public int getPreviewNumPages()
		{
			return mPreviewNumPages;
		}
		
		public String getRegistrationUrl()
		{
			return mRegistrationUrl;
		}
		
		public String getAllowedPayments()
		{
			return mAllowedPayments;
		}
	};
	
	
	
	/**
	 * Returns the string whose reference row has issue id -1, or null when no row or more than one
	 * row matches; getString is called only in the single-row case.
	 */
	public static String getMagazineAuthorizationString()
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = db.query(  compoundAuthDBName,
								getAuthorizationString,
								authDataWhereExpression,
								new String[] { "-1" },
								null, null, null);

		String ret = null;
		
		cr.moveToFirst();
		if( cr.getCount() == 1 )
			ret = cr.getString(0);
		
		cr.close();
		
		return ret;
	}
	
	
	/**
	 * Same join as the magazine lookup, bound to the given issue, so issue 42 binds "42"; null
	 * when that issue has no single matching row.
	 */
	public static String getIssueAuthorizationString( int issue_id )
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = db.query(  compoundAuthDBName,
								getAuthorizationString,
								authDataWhereExpression,
								new String[] { String.valueOf( issue_id ) },
								null, null, null);

		String ret = null;
		
		cr.moveToFirst();
		if( cr.getCount() == 1 )
			ret = cr.getString(0);
		
		cr.close();
		
		return ret;
	}

	
	/**
	 * Deletes every row of both tables inside one transaction, so the magazine and all issues lose
	 * their authorization together.
	 */
	public static void clearMagazine()
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		
		db.beginTransaction();
		
		db.delete( "issueauthref", null, null );
		db.delete( "issueauthdata", null, null );
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	
	/**
	 * The data row is only deleted after the reference is gone and a recount shows no other issue
	 * still uses it.
	 */
	public static void clearIssue( int issueid )
	{
		boolean isRefTableClear = false;
		int refId = 0;
		String[] issueIdArg = { String.valueOf( issueid ) };
		
		// remember reference to the auth data for this issue
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = db.query( "issueauthref", clearIssue_cols1, clearIssue_where1, issueIdArg, null, null, null );
		cr.moveToFirst();
		// The flag is set only when exactly one reference row matches; with none, nothing is
		// deleted.
		if( cr.getCount() == 1 )
		{
			isRefTableClear = true;
			refId = cr.getInt(0);
		}
		cr.close();

		if( isRefTableClear )	// Auth data present for the issue
		{
			// delete the reference to the auth data for this issue
			GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB().delete( "issueauthref", clearIssue_where1, issueIdArg );
			
			// Check others issues for same auth data
			db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
			// The reference delete must run first, otherwise this count would still include the
			// issue being cleared.
			cr = db.query( "issueauthref", clearIssue_cols2, clearIssue_where2, new String[] { String.valueOf( refId ) }, null, null, null );
			cr.moveToFirst();
			boolean isDataTableClear = (cr.getInt(0) == 0);
			cr.close();
			
			// Example: issues 5 and 6 share authrefid 3; clearing 5 leaves a count of 1 and keeps
			// data row 3, and clearing 6 afterwards gives 0 and deletes it.
			if( isDataTableClear )
			{
				// If there no other issues with same auth data, delete data
				db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
				db.delete( "issueauthdata", clearIssue_where3, new String[] { String.valueOf( refId )} );
			}
		}
	}
	
	

	/**
	 * Points every given issue at the magazine's data row, found through the reference of issue
	 * -1, so they share its string; with no magazine reference refId stays -1 and nothing is
	 * written.
	 */
	public static void setAuthorizedIssueGroup( int[] issueids )
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = db.query( "issueauthref", new String[] { "authrefid" }, "issueid=-1", null, null, null, null );
		long refId = -1;
		cr.moveToFirst();
		if( cr.getCount() == 1 )
			refId = cr.getLong(0);
		cr.close();

		if( refId >= 0 )
		{
			ContentValues cv = new ContentValues();
			
			db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
			db.beginTransaction();
			
			// replace is INSERT OR REPLACE, so a row that conflicts on a unique key is replaced
			// rather than failing; an empty array commits an empty transaction.
			for( int c=0; c<issueids.length; c++ )
			{
				cv.clear();
				cv.put( "issueid", issueids[c] );
				cv.put( "authrefid", refId );
				db.replace( "issueauthref", null, cv );
			}
			
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}
	
	
	
	/**
	 * Returns null when the issue has no settings row or more than one row.
	 */
	public static AuthorizationSettingsForPreview getAuthSettingsForPreview( int issueid )
	{
		AuthorizationSettingsForPreview result = null;

		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = db.query(  "issuepreviewsettings",
								getAuthSettingsForPreview_fields,
								getAuthSettingsForPreview_where,
								new String[] { String.valueOf( issueid ) },
								null, null, null);

		cr.moveToFirst();
		if( cr.getCount() == 1 )
		{
			// Index 1 (previewbegin) goes to the first-page parameter and index 0 (previewpages)
			// to the page count, matching the constructor's order.
			result = new AuthorizationSettingsForPreview( issueid,
													cr.getInt(1), 
													cr.getInt(0),
													cr.getString(2),
													cr.getString(3) );
		}

		cr.close();
		
		return result;
	}
	
	
	/**
	 * Uses replace, so storing settings for the same issue again goes through INSERT OR REPLACE
	 * instead of failing on a key conflict.
	 */
	public static void putAuthSettingsForPreview( int issueid, int previewFirstPage, int previewNumPages, String registrationUrl, String allowedPayments )
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		
		ContentValues cv = new ContentValues();
		cv.put( "issueid", issueid );
		cv.put( "previewpages", previewNumPages );
		cv.put( "previewbegin", previewFirstPage );
		cv.put( "regurl", registrationUrl );
		cv.put( "allowedpayments", allowedPayments );
		
		db.replace( "issuepreviewsettings", null, cv );
	}
	
	
	/**
	 * The magazine entry is stored under issue id -1, which getMagazineAuthorizationString and
	 * setAuthorizedIssueGroup look up.
	 */
	public static void setMagazineAuthorizationString( String magAuthString )
	{
		putAuthString( -1, magAuthString );
	}
	
	
	public static void setIssuePrintToDigAuthorizationString( int issueid, String varString )
	{
		putAuthString( issueid, varString );
	}
	
	public static void setIssueAuthorizationString( int issueid, String login, String password )
	{
		// Uri.encode percent-escapes the values so an & or = inside them cannot split the
		// fragment; login "a&b" becomes "a%26b".
		String authString = "&reader_login=" + Uri.encode(login) + "&reader_password=" + Uri.encode(password);
		putAuthString( issueid, authString );
	}
	
	public static void setIssueAuthorizationString( int issueid, String couponid )
	{
		// The coupon id is appended as given, without encoding.
		String authString = "&coupon_id=" + couponid;
		putAuthString( issueid, authString );
	}

	public static void setIssueAuthorizationStringRaw( int issueid, String rawAuthString )
	{
		putAuthString( issueid, rawAuthString );
	}

	public static void setIssueAuthorizationStringByReceiptID( int issueid, String receiptID )
	{
		String authString = "&receipt_id=" + receiptID;
		putAuthString( issueid, authString );
	}
	
	/**
	 * Shared by all setters; strings with identical text map to a single data row, and the issue's
	 * reference is then written or replaced.
	 */
	private static void putAuthString( int issueid, String authString )
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		
		// see if this auth string is already in database
		Cursor cr = db.query( "issueauthdata", new String[] { "authrefid" }, "authlogin=?", new String[] { authString }, null, null, null );
		
		long authRefId = 0;
		boolean isExistingData = false;
		ContentValues cv = new ContentValues();
		
		cr.moveToFirst();
		// When the text already exists, the first match's authrefid is reused instead of inserting
		// a duplicate.
		if( cr.getCount() > 0 )
		{
			authRefId = cr.getLong( 0 );
			isExistingData = true;
		}
		cr.close();
		
		if( ! isExistingData )	// Insert auth data
		{
			cv.put( "authlogin", authString );
			// insert returns the new row's rowid, which becomes the authrefid stored in the
			// reference row.
			authRefId = db.insert( "issueauthdata", null, cv );
		}
		
		
		// Insert auth reference
		cv.clear();
		cv.put( "authrefid", authRefId );
		cv.put( "issueid", issueid );
		db.replace( "issueauthref", null, cv );
	}
	

	/**
	 * First pass groups issue ids by rebuilt auth string in memory; second pass writes one data
	 * row per distinct string and one reference per issue inside a single transaction.
	 */
	public static void copyOldAuthorizationData()
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		Cursor cr = null;
		
		ContentValues cv = new ContentValues();
		HashMap<String, ArrayList<Integer>> intermediateStorage = new HashMap<String, ArrayList<Integer>>();
		try
		{
			cr = db.query( "auth", copyOldAuthorizationData_fields, null, null, null, null, null );
		
			// An empty old table skips the loop, and the later transaction then writes nothing.
			if( cr.getCount() > 0 )
			{
				cr.moveToFirst();
				do
				{
					int issueId = cr.getInt( 0 );
					String login = cr.getString( 1 );
					String password = cr.getString( 2 );
					
					String authString = "&reader_login=" + login + "&reader_password=" + password;
					
					ArrayList<Integer> issueIds;
					if( ! intermediateStorage.containsKey( authString ) )
					{
						issueIds = new ArrayList<Integer>();
						intermediateStorage.put( authString, issueIds );
					}
					else
					{
						issueIds = intermediateStorage.get( authString );
					}
					
					// Issue ids of zero or below, e.g. 0, are stored as -1 and so become the
					// magazine entry.
					if( issueId > 0 )
						issueIds.add( new Integer( issueId ) );
					else
						issueIds.add( new Integer( -1 ) );
					
				} while( cr.moveToNext() );
			}
			
			cr.close();
			
			
			// Transcribe data from intermediate storage to database
			db.beginTransaction();
			Iterator<String> intermediateStorageIter = intermediateStorage.keySet().iterator();
			while( intermediateStorageIter.hasNext() )
			{
				String authString = intermediateStorageIter.next();
				
				cv.clear();
				cv.put( "authlogin", authString );
				// The rowid returned by replace is used as authrefid for every issue grouped under
				// this string.
				long authRefId = db.replace( "issueauthdata", null, cv );
				
				Iterator<Integer> subIterator = intermediateStorage.get( authString ).iterator();
				while( subIterator.hasNext() )
				{
					int issueId = subIterator.next().intValue();
					
					cv.clear();
					cv.put( "authrefid", authRefId );
					cv.put( "issueid", issueId );
					db.replace( "issueauthref", null, cv );
				}
			}
			
			db.setTransactionSuccessful();
		}
		catch( SQLiteException ex )
		{
			// On a SQLite error only a warning is logged; setTransactionSuccessful is skipped, so
			// the finally block's endTransaction rolls back any writes.
			Log.w( "AuthorizationDB2", "Conversion error" );
		}
		finally
		{
			// Closes a cursor left open by an exception and ends a transaction only if one was
			// begun.
			if( cr != null && ! cr.isClosed() )
				cr.close();
			if( db.inTransaction() )
				db.endTransaction();
		}
	}
}
