/*
 * Loads one magazine's issue-list settings and its issues from the local SQLite database into
 * objects with public fields. loadFromTable first reads the header row for the magazine id from
 * issuelistheader. Only when that row exists does it query issuelist for the same id, sorted by
 * order_index, and fill mItems with one IssueListItem per row. Without a header row the method
 * returns null and the issue rows are never read.
 */
package com.galtero.origin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galtero.GalteRoApplication;

import java.util.ArrayList;

public class IssueList
{
    public boolean mRightToLeft;
    public String  mName;
    public String  mURLIPhone;
    public String  mURLIPad;
    public String  mNews;
    public String  mNewsIcon;
    public String  mNewsUrl;
    public String  mIPhoneAppleIdentifier;
    public String  mIPadAppleIdentifier;
    /**
     * The three ids hold -1 until loadFromTable copies the real values from the header row.
     */
    public int     mMagazineId;
    public int     mPrinterId;
    public int     mPublisherId;
    public boolean mReportGeo;

    /**
     * Null on a fresh instance; after loadFromTable it is never null, though it may have length
     * zero when the magazine has no issue rows.
     */
    public IssueListItem[] mItems;

    public IssueList(int magId)
    {
        // Defaults that stand until loadFromTable overwrites them from the header row; the
        // magazine id ends up as magId.
        mRightToLeft = false;
        mMagazineId = -1;
        mPrinterId = -1;
        mPublisherId = -1;
        mReportGeo = false;
        mItems = null;
        mMagazineId = magId;
    }

    /**
     * One row of the issuelist table. The constructor's defaults apply to fields that
     * loadFromTable does not set, or to items built elsewhere.
     */
    public static class IssueListItem
    {
        public String  mIssueName;
        public String  mImg;
        public String  mImg320;
        public String  mUrl;

        public int     mIssueId;
        public int     mPortraitIssueId;
        public int     mLandscapeIssueId;
        public int     mOrderIndex;
        public int     mDeleted;
        public int     mActive;
        public boolean mRightToLeft;
        public String  mPubUrl;
        public String  mEmail;
        public String  mDescription;
        public String  mIssueCode;

        public IssueListItem()
        {
            mRightToLeft = false;
            mIssueId = -1;
            // Both alternate-orientation ids default to 0 and are filled from the pIssueId and
            // altIssueId columns.
            mPortraitIssueId = 0;
            mLandscapeIssueId = 0;
            mOrderIndex = -1;
            mDeleted = 0;
            // New items count as active (1) and not deleted (0) unless a row says otherwise.
            mActive = 1;
        }
    }

    /**
     * Returns null when issuelistheader has no row for magId; otherwise returns a list whose
     * mItems holds every matching issue row. The database comes from the application singleton's
     * helper.
     */
    public static IssueList loadFromTable(int magId)
    {
        IssueList res = null;
        IssueListItem[] ret = null;
        ArrayList<IssueListItem> arr = null;
        SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
        Cursor c;

        // The column order in this array fixes the indices used by the getString and getInt calls
        // below.
        c = db.query
            (
                "issuelistheader",
                new String[]{
                    "name", "iphone_url", "ipad_url", "rightToLeft", "iphone_apple_identifier",
                    "ipad_apple_identifier", "printerid", "publisherid", "reportGeo", "news_icon", 
                    "news_url", "news",
                },
                "mid=" + magId, null, null, null, null
            )
        ;
        // If several header rows match, only the first is read.
        c.moveToFirst();
        if(c.getCount() > 0)
        {
            res = new IssueList(magId);
            res.mName = c.getString(0);
            res.mURLIPhone = c.getString(1);
            res.mURLIPad = c.getString(2);
            // Any nonzero stored value counts as true, so 1 and 2 both give right-to-left.
            res.mRightToLeft = (c.getInt(3) != 0 ? true : false);
            res.mIPhoneAppleIdentifier = c.getString(4);
            res.mIPadAppleIdentifier = c.getString(5);
            res.mPrinterId = c.getInt(6);
            res.mPublisherId = c.getInt(7);
            res.mReportGeo = (c.getInt(8) != 0 ? true : false);
            res.mNewsIcon = c.getString(9);
            res.mNewsUrl = c.getString(10);
            res.mNews = c.getString(11);
        }
        c.close();
        if(res != null)
        {
            // order_index with no direction sorts ascending in SQL, so mItems is in display order:
            // rows with indices 3, 1, 2 arrive as 1, 2, 3.
            c = db.query
                (
                    "issuelist",
                    new String[]{
                        "issue_name", "img", "img_320", "url", 
                        "issue_id", "order_index", "deleted", "active", 
                        "rightToLeft", "pub_url", "email", "description", "issue_code",
                        "pIssueId", "altIssueId",
                    },
                    "mid=" + magId, null, null, null, "order_index"
                );
            c.moveToFirst();
            if(c.getCount() > 0)
            {
                arr = new ArrayList<IssueListItem>(c.getCount());

                // A do-while is used because moveToFirst has already placed the cursor on the
                // first row.
                do
                {
                    IssueListItem item = new IssueListItem();
                    item.mIssueName = c.getString(0);
                    item.mImg = c.getString(1);
                    item.mImg320 = c.getString(2);
                    item.mUrl = c.getString(3);
                    item.mIssueId = c.getInt(4);
                    item.mOrderIndex = c.getInt(5);
                    item.mDeleted = c.getInt(6);
                    item.mActive = c.getInt(7);
                    item.mRightToLeft = (c.getInt(8) != 0 ? true : false);
                    item.mPubUrl = c.getString(9);
                    item.mEmail = c.getString(10);
                    item.mDescription = c.getString(11);
                    item.mIssueCode = c.getString(12);
                    // Indices 13 and 14 are the last two columns of the query, pIssueId and
                    // altIssueId.
                    item.mPortraitIssueId = c.getInt(13);
                    item.mLandscapeIssueId = c.getInt(14);

                    arr.add(item);
                }
                while(c.moveToNext());
            }
            // The array is sized from the cursor count before it is closed. With zero rows arr
            // stays null, so toArray is skipped and mItems becomes an empty array.
            ret = new IssueListItem[c.getCount()];
            c.close();
            // The list and the array have the same size, so toArray fills ret in place.
            if(arr != null) arr.toArray(ret);
            res.mItems = ret;
        }
        return res;
    }
}
