/*
 * Reads and writes per-issue credentials in the auth table, one row per issue id, and returns them
 * as an AuthorizationData value. One fillAuthDB variant replaces the row with a stored login,
 * password and coupon id marked as requiring authorization. The other replaces it with empty
 * strings marked as free access, and clearAuthDB removes the row.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galtero.GalteRoApplication;

public class AuthorizationDB {
	public static AuthorizationData checkAuthDB(int issueId) {
		AuthorizationData ret = new AuthorizationData();
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("auth", new String[] { "login",
				"password", "couponid", "isfree" }, "issueid=" + issueId,
				null, null, null, null);
		// Any count other than exactly one row, including none, returns null, so callers must
		// treat null as no stored credentials.
		if (cc.getCount() == 1) {
			cc.moveToFirst();
			ret.login = cc.getString(0);
			ret.password = cc.getString(1);
			ret.couponId = cc.getString(2);
			int iaf = cc.getInt(3); // isAccessFree as INT
			// The isfree column is stored as an integer, and any non-zero value means free access.
			ret.isAccessFree = iaf == 0 ? false : true;
		} else {
			ret = null;
		}
		cc.close();
		return ret;
	}

	public static void fillAuthDB(int issueId, String newLogin,
			String newPassword, String newCouponId) {
		SQLiteDatabase db = GalteRoApplication.getInstance()
				.getDatabaseHelper().getWritableDB();
		Cursor cc = db.query("auth", new String[] { "count()" },
				"issueid=" + issueId, null, null, null, null);
		boolean toReplace = false;
		ContentValues cv = new ContentValues();
		cc.moveToFirst();
		int cnt = cc.getInt(0);
		// The existing row is deleted only when the count is exactly one, before the fresh insert
		// in the same transaction.
		if (cnt == 1)
			toReplace = true;
		cc.close();
		db.beginTransaction();
		if (toReplace) {
			db.delete("auth", "issueid=" + issueId, null);
		}
		cv.put("issueid", issueId);
		cv.put("login", newLogin);
		cv.put("password", newPassword);
		cv.put("couponid", newCouponId);
		cv.put("isfree", 0); // auth is required

		db.insert("auth", null, cv);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

    public static void fillAuthDB(int issueId) {
        SQLiteDatabase db = GalteRoApplication.getInstance()
                .getDatabaseHelper().getWritableDB();
        Cursor cc = db.query("auth", new String[] { "count()" },
                "issueid=" + issueId, null, null, null, null);
        boolean toReplace = false;
        ContentValues cv = new ContentValues();
        cc.moveToFirst();
        int cnt = cc.getInt(0);
        if (cnt == 1)
            toReplace = true;
        cc.close();
        db.beginTransaction();
        if (toReplace) {
            db.delete("auth", "issueid=" + issueId, null);
        }
        cv.put("issueid", issueId);
        cv.put("login", "");
        cv.put("password", "");
        cv.put("couponid", "");
        // Empty credentials with isfree set to 1 make isAuthorizationRequired return false when
        // the row is read back.
        cv.put("isfree", 1); // auth is NOT required

        db.insert("auth", null, cv);
        db.setTransactionSuccessful();
        db.endTransaction();
    }
	
	public static void clearAuthDB(int issueId) {
		SQLiteDatabase db = GalteRoApplication.getInstance()
				.getDatabaseHelper().getWritableDB();
		
		// Runs outside a transaction and does nothing when no row matches.
		db.delete("auth", "issueid=" + issueId, null);
	}

	static public class AuthorizationData {
		private String login;
		private String password;
		private String couponId;
		/**
		 * Assigned directly by checkAuthDB, which the enclosing class may do with private fields;
		 * it defaults to requiring authorization.
		 */
		private boolean isAccessFree = false;

		public String getLogin() {
			return login;
		}

		public String getPassword() {
			return password;
		}

		public String getCouponId() {
			return couponId;
		}

		public boolean isAuthorizationRequired() {
			return !isAccessFree;
		}

	}
}
