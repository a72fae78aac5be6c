/*
 * Stores per-issue authorization preferences as a serialized blob in the "authoriztionpreferences"
 * SQLite table, one row per issue id, reached through the application's database helper. The
 * setter serializes the preferences and then inserts, replaces or deletes the row inside one
 * transaction. The getter reads the blob back and rebuilds the preferences object. The clear
 * method empties the table. Passing null, or preferences whose serialization fails, removes the
 * stored row instead of keeping the old one.
 */
package com.galtero.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galtero.GalteRoApplication;
import com.galtero.downloader.AuthorizationProcessor;

import java.io.IOException;

public class AuthorizationPreferencesStore {
	private static final String TAG = "AuthorizationPreferencesStore";
	private static final boolean DEBUG = true;

	public static void setCurrentAuthorizationPreferences(
			int issueId,
			AuthorizationProcessor.AuthorizationPreferences prefs) {
		
		if (DEBUG) Log.d(TAG, "setCurrentAuthorizationPreferences(" + issueId + ",...)");
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		ContentValues cv = new ContentValues();
		byte[] binPrefs = null;		
		
		boolean isPrefsExists;
		// Counting matching rows decides between insert and replace further down; the int issue id
		// is concatenated straight into the where clause.
		Cursor cc = db.query("authoriztionpreferences", new String[]{"count()"}, "issueid=" + issueId, null, null, null, null);
		cc.moveToFirst();
		if (cc.getInt(0) > 0) {
			isPrefsExists = true;
		} else {
			isPrefsExists = false;			
		}
		cc.close();
		if (isPrefsExists) if (DEBUG) Log.d(TAG, "Preferences already in DB");

		// If serialization throws, binPrefs stays null and the case is treated like null prefs, so
		// an existing row is deleted below.
		if (prefs != null)	{			
			try {
				binPrefs = prefs.asByteArray();
			} catch (IOException e) {
				binPrefs = null;
				if (DEBUG) Log.d(TAG, "Exception when converting preferences to binary", e);				
			}
		}
		
		// All branches share one transaction, and setTransactionSuccessful is reached on every
		// path, so whichever write ran is committed; when there is nothing to store and no row
		// exists, the transaction is empty.
		db.beginTransaction();
		if (prefs != null && binPrefs != null) {
			cv.put("issueid", issueId);			
			cv.put("binauthprefs", binPrefs);
			
			if (!isPrefsExists) {
				long debugRet = db.insert("authoriztionpreferences", null, cv);	
				if (DEBUG) Log.d(TAG, "Row id " + debugRet + " inserted");
			} else {
				long debugRet = db.replace("authoriztionpreferences", null, cv);		
				if (DEBUG) Log.d(TAG, "Row id " + debugRet + " replaced");	
			}
		} else {
					
			if (isPrefsExists) {
				long debugRet = db.delete("authoriztionpreferences", "issueid=" + issueId, null);
				if (DEBUG) Log.d(TAG, "Prefs deleted: " + debugRet);
			}
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
			
	}
	
	public static AuthorizationProcessor.AuthorizationPreferences getCurrentAuthorizationPreferences(int issueId) {
		if (DEBUG) Log.d(TAG, "getCurrentAuthorizationPreferences("+issueId+")");
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();		
		Cursor cc = db.query("authoriztionpreferences", new String[]{"binauthprefs"}, "issueid=" + issueId, null, null, null, null);		
		AuthorizationProcessor.AuthorizationPreferences ret;
		
		// Exactly one matching row is needed; zero rows or more than one give null, as does a blob
		// that fails to deserialize.
		if (cc.getCount() == 1) {
			cc.moveToFirst();
			byte[] prefs = cc.getBlob(0);
			try {
				ret = new AuthorizationProcessor.AuthorizationPreferences(prefs);
			} catch (IOException e) {
				ret = null;			
				if (DEBUG) Log.d(TAG, "Exception when converting prefs from binary", e);
			}
		} else {
			ret = null;
		}
		cc.close();
		
		return ret;
	}
	
	public static void clearAuthorizationPreferences() {
		// A null where clause deletes every row; the returned count is only logged.
		long debugRet = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB().delete("authoriztionpreferences", null, null);
		if (DEBUG) Log.d(TAG, Long.toString(debugRet) + " prefs deleted");
	}
}
