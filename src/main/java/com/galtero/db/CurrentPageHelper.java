/*
 * Remembers the last page read for each (mid, issue) pair. The constructor loads every currentpage
 * row into a map keyed "mid:issueId". Lookups are answered from that map, and postCurrentPage
 * updates both the map and the table. getInstance rebuilds the whole cache when the application
 * hands out a different DatabaseHelper from the one it was built on.
 */
package com.galtero.db;

import java.util.HashMap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galtero.GalteRoApplication;
import com.galtero.downloader.AuthorizationProcessor;
import com.galtero.downloader.IssueOrientationDB;

/**
 * The page last read in each issue, kept in the currentpage table and served from memory. Pages
 * are stored under the issue's list (main) id.
 */
public class CurrentPageHelper {

	private static CurrentPageHelper instance;

	/**
	 * Keys come from key(); e.g. mid 5 and issue 12 give "5:12".
	 */
	private final HashMap<String, CacheItem> cache = new HashMap<String, CacheItem>();
	private final DatabaseHelper source;

	private CurrentPageHelper() {
		source = GalteRoApplication.getInstance().getDatabaseHelper();
		SQLiteDatabase db = source.getReadableDB();
		Cursor c = db.query("currentpage", new String[] { "mid", "issueid", "pagenum" }, null, null, null, null, null);
		while (c.moveToNext()) {
			cache.put(key(c.getInt(0), c.getInt(1)), new CacheItem(c.getInt(0), c.getInt(1), c.getInt(2), null));
		}
		c.close();
	}

	public static synchronized CurrentPageHelper getInstance(Context ctx) {
		// read again once the database was reopened
		if (instance == null || instance.source != GalteRoApplication.getInstance().getDatabaseHelper())
			instance = new CurrentPageHelper();
		return instance;
	}

	private static String key(int mid, int issueId) {
		return mid + ":" + issueId;
	}

	/**
	 * @return the saved page index (negative for an add-on page), 0 when none was saved
	 */
	public synchronized int getCurrentPage(int mid, int issueId) {
		CacheItem ci = cache.get(key(mid, issueId));
		return ci == null ? 0 : ci.getPageNumber();
	}

	/**
	 * True when no page was ever loaded or posted for the pair.
	 */
	public synchronized boolean isNewIssue(int mid, int issueId) {
		return !cache.containsKey(key(mid, issueId));
	}

	public synchronized void postCurrentPage(int mid, int issueId, int pageIndex,
			AuthorizationProcessor.AuthorizationPreferences prefs) {
		// The issue id is mapped to its main id before the cache or the table is touched.
		int mainId = IssueOrientationDB.getMainIssueId(issueId);
		CacheItem ci = new CacheItem(mid, mainId, pageIndex, prefs);
		// An item equal to the cached one skips both the map update and the database write.
		if (ci.equals(cache.get(key(mid, mainId))))
			return;
		cache.put(key(mid, mainId), ci);
		ContentValues cv = new ContentValues();
		cv.put("mid", mid);
		cv.put("issueid", mainId);
		cv.put("pagenum", pageIndex);
		// replace relies on the table's primary key (mid, issueid) to overwrite the pair's
		// previous page instead of adding a second row.
		GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB().replace("currentpage", null, cv);
	}
}
