/*
 * Resolves between an issuelist row's own issue_id and its pIssueId and altIssueId columns, with
 * one query per call, closing the cursor before returning.
 */
package com.galtero.downloader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.galtero.GalteRoApplication;

/**
 * Maps an issue of the list (main id) to its portrait and landscape parts, from the issue list's
 * pIssueId and altIssueId (0: the main issue itself). A single issue maps to itself.
 */
public class IssueOrientationDB {

	/**
	 * @return the list id of the issue that the given id or part id belongs to, else the id itself
	 */
	public static int getMainIssueId(int issueId) {
		String id = String.valueOf(issueId);
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor c = db.query("issuelist", new String[] { "issue_id" }, "issue_id=? OR pIssueId=? OR altIssueId=?",
				new String[] { id, id, id }, null, null, null);
		// The first matching row wins, and with no match the id comes back unchanged. For a row
		// with issue_id 10, pIssueId 11 and altIssueId 12, the ids 10, 11 and 12 all map to 10.
		int ret = c.moveToFirst() ? c.getInt(0) : issueId;
		c.close();
		return ret;
	}

	/**
	 * @return (portrait id, landscape id); both equal the main id for a single issue
	 */
	public static Pair<Integer, Integer> getDualIssueInfo(int mainIssueId) {
		int portrait = 0;
		int landscape = 0;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor c = db.query("issuelist", new String[] { "pIssueId", "altIssueId" }, "issue_id=?",
				new String[] { String.valueOf(mainIssueId) }, null, null, null);
		if (c.moveToFirst()) {
			portrait = c.getInt(0);
			landscape = c.getInt(1);
		}
		c.close();
		// A zero or missing column falls back to the main id. The row above gives (11, 12); a row
		// whose columns are both zero gives (10, 10).
		return new Pair<Integer, Integer>(portrait != 0 ? portrait : mainIssueId, landscape != 0 ? landscape : mainIssueId);
	}
}
