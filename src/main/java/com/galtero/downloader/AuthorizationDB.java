package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galtero.GalteRoApplication;

public class AuthorizationDB {

	private static String LOG_TAG = " AuthDB ";
	
	/**
	 * Fake IssueId for current Magazine 
	 * 
	 */
	public static final int CURRENT_MAGAZINE_AUTHDATA = 111;

	public static class AuthorizationData {
		private String login;
		private String password;
		private String couponId;
		private int issueId;
		private boolean isAccessFree = false;

		public String getLogin() { return login; }
		public String getPassword() { return password; }
		public String getCouponId() { return couponId; }
		public int getIssueId() { return issueId; }
		public boolean isAuthorizationRequired() { return !isAccessFree; }
	}
	
	public static AuthorizationData checkAuthDBForMagazineAuthData(int magazineId) {
		AuthorizationData ret = new AuthorizationData();

		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query(
				"auth",
				new String[] {"login", "password", "couponid", "isfree"},
				"issueid=" + CURRENT_MAGAZINE_AUTHDATA, 
				null, 
				null, 
				null,
				null);
		if (cc.getCount() == 1) {
			cc.moveToFirst();
			ret.login = cc.getString(0);
			ret.password = cc.getString(1);
			ret.couponId = cc.getString(2);
			ret.issueId = CURRENT_MAGAZINE_AUTHDATA;
			int iaf = cc.getInt(3);
			ret.isAccessFree = iaf != 0;
		} else {
			ret = null;
		}
		cc.close();

		return ret;
	}
	
	public static AuthorizationData checkAuthDB(int magazineId, int issueId) {
		AuthorizationData ret = new AuthorizationData();
		
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query(
				"auth",
				new String[] {"login", "password", "couponid", "isfree", "magazineid_forauth"},
				"issueid=" + issueId, 
				null, 
				null, 
				null,
				null);
		if (cc.getCount() == 1) {
			cc.moveToFirst();
			ret.login = cc.getString(0);
			ret.password = cc.getString(1);
			ret.couponId = cc.getString(2);
			ret.issueId = cc.getInt(4);
			int iaf = cc.getInt(3);
			ret.isAccessFree = iaf != 0;
		} else {
			ret = null;
		}
		cc.close();

		return ret;
	}

	public static void fillAuthDB(int magazineId, int issueId, String login, String password, String coupon) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		ContentValues cv = new ContentValues();

		db.beginTransaction(); // both delete and insert are part of one transaction

		// In case issueId == CURRENT_MAGAZINE_AUTHDATA only one set of AuthData could exists
		if(issueId != CURRENT_MAGAZINE_AUTHDATA) {
			// Delete old rows, if any
			db.delete("auth", "issueid=" + issueId, null);
		}

		// add one row
		cv.put("magazineid_forauth", magazineId);
		cv.put("issueid", issueId);
		cv.put("login", login);
		cv.put("password", password);
		cv.put("couponid", coupon);
		cv.put("isfree", 0);

		db.insert("auth",
				null,
				cv);

		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/* Replaces the authorization data stored for the current magazine
	 * (the row with issue id CURRENT_MAGAZINE_AUTHDATA).
	 */
	public static void fillAuthDBWithMagazineAuthData(int magazineId, String login, String password, String coupon) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		ContentValues cv = new ContentValues();

		db.beginTransaction(); // both delete and insert are part of one transaction

		// Overwrite existent rows, if any
		db.delete("auth", 
				"issueid=" + CURRENT_MAGAZINE_AUTHDATA, 
				null);

		// add one row
		cv.put("magazineid_forauth", magazineId);
		cv.put("issueid", CURRENT_MAGAZINE_AUTHDATA);
		cv.put("login", login);
		cv.put("password", password);
		cv.put("couponid", coupon);
		cv.put("isfree", 0);

		db.insert("auth",
				null,
				cv);

		db.setTransactionSuccessful();
		db.endTransaction();
	}	

	public static void fillAuthDB(int magazineId, int issueId) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		ContentValues cv = new ContentValues();

		db.beginTransaction(); // both delete and insert are part of one transaction

		// In case issueId == CURRENT_MAGAZINE_AUTHDATA only one set of AuthData could exists
		if(issueId != CURRENT_MAGAZINE_AUTHDATA) {
			// Delete old rows, if any
			db.delete("auth", "issueid=" + issueId, null);
		}

		// add one row
		cv.put("magazineid_forauth", magazineId);
		cv.put("issueid", issueId);
		cv.put("login", "");
		cv.put("password", "");
		cv.put("couponid", "");
		cv.put("isfree", 1);

		db.insert("auth",
				null,
				cv);

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public static void clearAuthDB(int issueId) {		
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		db.delete("auth", "issueid=" + issueId, null);
	}
}
