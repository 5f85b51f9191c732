/*
 * Creates the application's SQLite database, file galtero.db at version 1, by running every
 * statement in SCHEMA once when the file does not exist yet. Other classes reach it through
 * getReadableDB and getWritableDB, which return SQLiteOpenHelper's databases and open or create
 * the file on first use.
 */
package com.galtero.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The application database: every table the downloaders, caches and screens read and write.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Columns shared by pages and specpages; each table appends its own extra columns and
	 * uniqueness rule to them.
	 */
	private static final String PAGE_COLUMNS = "mid INTEGER, iid INTEGER, id INTEGER, url TEXT, pdf TEXT, thumb TEXT, "
			+ "sequential_page INTEGER, sequence INTEGER, name TEXT, width REAL, height REAL, xml TEXT, contentType TEXT, "
			+ "iphoneImage TEXT, cornerMessage INTEGER, advertiser TEXT, status TEXT, hardpage INTEGER, rotation INTEGER, "
			+ "closeAudioOnFlip INTEGER, sizetype TEXT, hPos TEXT, vPos TEXT";

	/**
	 * Run only by onCreate, that is when the file is created, so an existing database keeps the
	 * tables it was made with. The UNIQUE and PRIMARY KEY clauses decide which writes can replace
	 * a row: currentpage holds one row per (mid, issueid) for CurrentPageHelper's replace, while
	 * favorites and offline_keywords have no key, so deletes there must match on their columns.
	 */
	private static final String[] SCHEMA = {
		"CREATE TABLE newcache (resource_url TEXT, filename TEXT, persist INTEGER, filesize INTEGER, issueid INTEGER, "
				+ "UNIQUE (resource_url, issueid))",
		"CREATE TABLE issues (id INTEGER, value BLOB)",
		"CREATE TABLE pages (" + PAGE_COLUMNS + ", type INTEGER, UNIQUE (iid, id))",
		"CREATE TABLE specpages (" + PAGE_COLUMNS + ", parent INTEGER, specpagetype TEXT, UNIQUE (iid, parent, id))",
		"CREATE TABLE issuelistheader (mid INTEGER PRIMARY KEY, name TEXT, iphone_url TEXT, ipad_url TEXT, rightToLeft INTEGER, "
				+ "iphone_apple_identifier TEXT, ipad_apple_identifier TEXT, printerid INTEGER, publisherid INTEGER, "
				+ "reportGeo INTEGER, news_icon TEXT, news_url TEXT, news TEXT)",
		"CREATE TABLE issuelist (mid INTEGER, issue_name TEXT, img TEXT, img_320 TEXT, url TEXT, issue_id INTEGER, "
				+ "order_index INTEGER, deleted INTEGER, active INTEGER, rightToLeft INTEGER, pub_url TEXT, email TEXT, "
				+ "description TEXT, issue_code TEXT, pIssueId INTEGER DEFAULT 0, altIssueId INTEGER DEFAULT 0, "
				+ "UNIQUE (mid, issue_id))",
		"CREATE TABLE fullissues (issue_id INTEGER PRIMARY KEY, interstitial INTEGER DEFAULT 0)",
		"CREATE TABLE fullissuequeue (issue_id INTEGER PRIMARY KEY, startpage INTEGER, numpages INTEGER, ismediaload INTEGER)",
		"CREATE TABLE fullissuepages (issue_id INTEGER, pageidx INTEGER, pagename TEXT)",
		"CREATE TABLE offline (id INTEGER PRIMARY KEY, value BLOB)",
		"CREATE TABLE offline_keywords (id INTEGER, word TEXT)",
		"CREATE TABLE links (iid INTEGER, pageid INTEGER, report_url TEXT, url TEXT, article_id INTEGER, link_id INTEGER, "
				+ "advertiser_name TEXT, advertiser_id INTEGER, popup_size TEXT, popup INTEGER, mp4_url TEXT, preview TEXT, "
				+ "name TEXT, autostart INTEGER, closeOnFlip INTEGER, vars TEXT, callbackTopMessage TEXT, "
				+ "callbackExtraField1 TEXT, callbackExtraField2 TEXT, target TEXT, x1 REAL, y1 REAL, x2 REAL, y2 REAL, "
				+ "jpeg_url TEXT, alpha REAL, color INTEGER, type INTEGER, rollover_id INTEGER, description TEXT, "
				+ "advertiser TEXT, keeporiginalsize INTEGER, non_ad_name TEXT)",
		"CREATE TABLE linksize (iid INTEGER, pageid INTEGER, linksize INTEGER)",
		"CREATE TABLE auth (issueid INTEGER, login TEXT, password TEXT, couponid TEXT, isfree INTEGER)",
		"CREATE TABLE advertisers (id INTEGER, value BLOB)",
		"CREATE TABLE favorites (mid INTEGER, issueid INTEGER, pagenum INTEGER, note TEXT, pagename TEXT, url TEXT)",
		"CREATE TABLE currentpage (mid INTEGER, issueid INTEGER, pagenum INTEGER, PRIMARY KEY (mid, issueid))",
		"CREATE TABLE contents (iid INTEGER, id INTEGER, page INTEGER, title TEXT, author TEXT, note TEXT, share_url TEXT)",
		"CREATE TABLE media (iid INTEGER, type INTEGER, page INTEGER, link_id INTEGER, title TEXT, url TEXT)",
		// schema of the other downloaders
	};

	public DatabaseHelper(Context context) {
		// SQLiteOpenHelper compares this version with the one stored in the file to decide whether
		// onUpgrade runs.
		super(context, "galtero.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper runs onCreate inside a transaction, so a failing statement leaves no
		// half-built schema.
		for (String sql : SCHEMA) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase getWritableDB() {
		return getWritableDatabase();
	}

	public SQLiteDatabase getReadableDB() {
		return getReadableDatabase();
	}
}
