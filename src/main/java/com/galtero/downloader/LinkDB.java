/*
 * Saves and reads the per-page link list in SQLite. Link rows live in the "links" table, and a
 * count row for each issue and page lives in "linksize". clearAllLinks and removeFailedLink change
 * both tables inside one transaction so the count follows the rows. checkLinkDB reads the count
 * first, then rebuilds typed Link objects from the rows. It returns null when nothing usable is
 * stored, and an empty list when the stored count is zero.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galtero.GalteRoApplication;
import com.galtero.structure.Content;
import com.galtero.structure.links.ArticleLink;
import com.galtero.structure.links.AudioLink;
import com.galtero.structure.links.BRCLink;
import com.galtero.structure.links.CallbackLink;
import com.galtero.structure.links.EmailLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.structure.links.RegularLink;
import com.galtero.structure.links.RolloverLink;
import com.galtero.structure.links.SWFLink;
import com.galtero.structure.links.VideoMP4Link;

import java.util.ArrayList;
import java.util.List;

/**
 * Database utility class
 * @see DatabaseHelper
 */
public class LinkDB {
	
    private static final String TAG = "LinkDB";
    /**
     * Gates only the verbose Log.v tracing; Log.e error lines are written whatever this is set to.
     */
    private static final boolean DEBUGOUTPUT = true;

	/** Remove all links for specified page
	 * @param issueid - Issue id
	 * @param pageid - Page number
	 */
	public static void clearAllLinks(int issueid, int pageid)
    {
    	SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
    	ContentValues cv = new ContentValues();
    	int n;
    	long ln;
        if (DEBUGOUTPUT) Log.v(TAG, "clearAllLinks("+issueid+","+pageid+")");
    	// The delete of links and the rewrite of the count row commit together, so a reader never
    	// sees removed links alongside an old non-zero count.
    	db.beginTransaction();
    	n = db.delete("links", "iid="+issueid+" AND pageid="+pageid, null);
        // delete returns the number of rows removed, so 0 just means the page had no stored links
        // and is still logged as a normal result.
        if (n >= 0) {
            if (DEBUGOUTPUT) Log.v(TAG,Integer.toString(n)+" links removed");
        }
        else {
            Log.e(TAG, "DELETE returns "+n);
        }
        // Stores a count of 0 rather than dropping the row, so a later checkLinkDB finds the row
        // and returns an empty list instead of null.
        cv.put("linksize", 0);
        cv.put("iid", issueid);
        cv.put("pageid", pageid);
        // Removes any earlier count row for this issue and page before the insert below writes the
        // zero row.
        db.delete("linksize", "iid="+issueid+" AND pageid="+pageid, null);
    	ln = db.insert("linksize", null, cv);
    	if (ln != -1L) {
    		if (DEBUGOUTPUT) Log.v(TAG, "Link presence table updated");
    	}
    	else {
    		Log.e(TAG, "INSERT returns "+ln);
    	}
        if (DEBUGOUTPUT) Log.v(TAG, "clearAllLinks(...) finished");
        // The transaction is marked successful even when the delete or insert reported a problem;
        // those results are only logged.
        db.setTransactionSuccessful();
        db.endTransaction();
    }
    
	/** Remove failed link from database
	 * @param issueid - Issue id
	 * @param pageid - Page number
	 * @param linkId - Link id
	 */
	public static void removeFailedLink(int issueid, int pageid, int linkId)
    {
    	SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
    	ContentValues cv = new ContentValues();
    	int ndel, nupd, n;
        if (DEBUGOUTPUT) Log.v(TAG, "removeFailedLink("+issueid+","+pageid+","+linkId+")");
    	
    	db.beginTransaction();
    	// Exactly one row is expected; any other result is logged, but the count is still
    	// recomputed and stored.
    	ndel = db.delete("links", "iid="+issueid+" AND pageid="+pageid+" AND link_id="+linkId, null);
        if (ndel == 1) {
            if (DEBUGOUTPUT) Log.v(TAG, "Link removed");
        }
        else {
            Log.e(TAG, "DELETE returns "+ndel);
        }
    	// Count result
    	Cursor c = db.query("links", new String[]{"count()"}, "pageid="+pageid, null, null, null, null);
    	c.moveToFirst();
    	n = c.getInt(0);
    	c.close();
    	if (DEBUGOUTPUT) Log.v(TAG, "Link remains on page: "+n);
    	cv.put("linksize", n);
    	// Uses update, not insert, so this needs an existing count row; without one, nupd is 0 and
    	// only an error is logged.
    	nupd = db.update("linksize", cv, "iid="+issueid+" AND pageid="+pageid, null);
    	if (nupd == 1) {
    		if (DEBUGOUTPUT) Log.v(TAG, "Link presence table updated");
    	}
    	else {
    		Log.e(TAG, "UPDATE returns "+nupd);
    	}
        if (DEBUGOUTPUT) Log.v(TAG, "removeFailedLink(...) finished");
        db.setTransactionSuccessful();
        db.endTransaction();
    }
    
    /** Syncronously check whether links for specified page are downloaded and stored in DB
     * @param pageid - Page number
     * @return List of Link objects or null if links can't be loaded from database
     */
    public static List<Link> checkLinkDB(int pageid)
    {
    	SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
        // Looks up the count by pageid only and reads just the first row returned.
        Cursor qc = db.query("linksize", new String[]{"linksize"}, "pageid="+pageid, null, null, null, null);
        int sz1 = qc.getCount();
    	qc.moveToFirst();
    	ArrayList<Link> ret = null;
    	int n = 0;
    	// No count row gives null (nothing stored). A count of 0 gives an empty list (stored, but
    	// no links).
    	if (sz1 > 0) {
			n = qc.getInt(0);
            qc.close();
    		if (n > 0) 
    		{
	    		ret = new ArrayList<Link>(n);
	            // The getX(index) calls below depend on this column order: for example, 0 is iid,
	            // 1 is report_url, 2 is url, 26 is type and 31 is non_ad_name.
	            Cursor qc1 = db.query("links", new String[]{"iid", "report_url", "url", "article_id", "link_id", "advertiser_name", "advertiser_id", "popup_size", "popup", "mp4_url", "preview", "name", "autostart", "closeOnFlip", "vars", "callbackTopMessage", "callbackExtraField1", "callbackExtraField2", "target", "x1", "y1", "x2", "y2", "jpeg_url", "alpha", "color", "type", "rollover_id", "description", "advertiser", "keeporiginalsize", "non_ad_name"}, "pageid="+pageid, null, null, null, null);
	            qc1.moveToFirst();
	            // If the row count differs from the stored count, the result is null, as if
	            // nothing were stored.
	            if (qc1.getCount() == n) {
		            int iid, type;
		            Link link;
		            do {
		            	link = null;
		            	iid = qc1.getInt(0);
		            	type = qc1.getInt(26);
		            	// The type column picks the Link subclass and the fields specific to it;
		            	// any other type value leaves link null, so the row is dropped.
		            	switch (type) {
		            	case 1:
		            		RegularLink rl = new RegularLink(iid, pageid);
		            		rl.setTarget(qc1.getString(18));
		            		link = rl;
		            		break;
		            	case 2:
		            		VideoMP4Link ml = new VideoMP4Link(iid, pageid);
		            		ml.setUrl(qc1.getString(9));
		            		ml.setSmallIconUrl(qc1.getString(23));
		            		link = ml;
		            		break;
		            	case 3:
		            		EmailLink el = new EmailLink(iid, pageid);
		            		link = el;
		            		break;
		            	case 4:
		            		PageLink pl = new PageLink(iid, pageid);
		            		link = pl;
		            		break;
		            	case 5:
		            		AudioLink al = new AudioLink(iid, pageid);
		            		al.setUrl(qc1.getString(2));
		            		al.setSmallIconUrl(qc1.getString(23));
		            		link = al;
		            		break;
		            	case 10:
		            		BRCLink brcl = new BRCLink(iid, pageid);
		            		brcl.setTopMessage(qc1.getString(15));
		            		brcl.setExtraField1(qc1.getString(16));
		            		brcl.setExtraField2(qc1.getString(17));
		            		link = brcl;
		            		break;
		            	case 11:
		            		CallbackLink cbl = new CallbackLink(iid, pageid);
		            		cbl.setTopMessage(qc1.getString(15));
		            		cbl.setExtraField1(qc1.getString(16));
		            		cbl.setExtraField2(qc1.getString(17));
		            		link = cbl;
		            		break;
		            	case 6:
		            		ArticleLink ral = new ArticleLink(iid, pageid);
		            		ral.setArticleId(qc1.getInt(3));
		            		// Reads the article content synchronously while the cursor is open.
		            		Content ct = ContentsDownloader.loadContent(iid, ral.getArticleId());
		            		// Article links without stored content are skipped
		            		if (ct != null) {
		            			ral.setContent(ct);
		            			link = ral;
		            		}
		            		break;
		            	case 7:
		            		SWFLink sl = new SWFLink(iid, pageid);
		            		sl.setUrl(qc1.getString(2));
		            		sl.setKeepOriginalSize(qc1.getInt(30) > 0);
		            		link = sl;
		            		break;
		            	case 12:
		            		RolloverLink rll = new RolloverLink(iid, pageid);
		            		link = rll;
		            		break;
		            	}
		            	// Fields shared by every link type are filled only for rows that produced
		            	// a link.
		            	if (link != null) {
		            		link.setAdvertiserId(qc1.getInt(6));
		            		link.setRolloverId(qc1.getInt(27));
		            		link.setId(qc1.getInt(4));
		            		link.setName(qc1.getString(31));
		            		link.setX1(qc1.getFloat(19));
		            		link.setY1(qc1.getFloat(20));
		            		link.setX2(qc1.getFloat(21));
		            		link.setY2(qc1.getFloat(22));
		            		link.setDescription(qc1.getString(28));
		            		link.setAlpha(qc1.getInt(24));
		            		link.setColor(qc1.getInt(25));
		            		link.setAdvertiserOmnitureString(qc1.getString(29));
		                    // Types 5, 2 and 7 keep the URL their case above set. Every other type
		                    // takes report_url, or the url column when report_url is null.
		                    if (link != null && link.getType() != 5 
		                    		&& link.getType() != 2 
		                    		&& link.getType() != 7) {
		                    	String repUrl = qc1.getString(1);
		                    	if (repUrl != null) {
		                    		StringBuilder sb = new StringBuilder(repUrl);
		                    		int i=0;
		                    		// Deletes spaces in place and moves the index forward only
		                    		// when nothing was removed. For example, "a b c" becomes
		                    		// "abc".
		                    		while (i < sb.length()) {
		                    			if (sb.charAt(i) == ' ') {
		                    				sb.delete(i, i+1);
		                    			} else i++;
		                    		}
		                    		repUrl = sb.toString();
		                    		link.setUrl(repUrl);
		                    	} else {
		                    		link.setUrl(qc1.getString(2));
		                    	}
		                    }
		            		// Skipped rows are never added, so the list can hold fewer than n
		            		// entries even though the row count matched.
		            		ret.add(link);
		            	}
		            } while (qc1.moveToNext());
	            }
	            else ret = null;
	            qc1.close();
    		}
    		else
    		{
    			ret = new ArrayList<Link>();
    		}
    	}
    	else {
    		qc.close();
    	}
    	return ret;
    }
}
