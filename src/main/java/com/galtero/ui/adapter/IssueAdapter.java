/*
 * Supplies issue covers to a two-column grid or a one-row gallery. Online, every issue in the list
 * is shown; offline, only issues with a row in the fullissues table count, and positions are
 * mapped through a flag array built from that table. Right to left, portrait rows swap their two
 * cells and pad an odd count with a placeholder issue, while landscape reverses the order. getView
 * decodes and scales each cover, stores the scaled bitmap in the application's bitmap cache under
 * its cover name, and marks issues already queued for full download.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;

import com.galtero.GalteRoApplication;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.helper.BitmapHelper;
import com.galtero.helper.DisplayHelper;
import com.galtero.helper.SoftBitmapCache;
import com.galtero.structure.Issue;
import com.galtero.ui.IssueView;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class IssueAdapter extends BaseAdapter {

    private static final String TAG = "IssueAdapter";

    private static DisplayHelper displayHelper = DisplayHelper.getInstance();

    private Context context;
    private List<Issue> issues;
    /**
     * Placeholder that fills the empty cell of an odd right-to-left portrait row; its negative ids
     * are what getView tests to treat it as not a real issue.
     */
    private Issue emptyIssue;
    private boolean rightToLeftFlag;
    private int orientation;
    private SoftBitmapCache softBitmapCache;
    /**
     * Parallel to issues: entry i is true when issue i has a row in the fullissues table, and
     * loadedIssueCount holds how many entries are true.
     */
    private boolean[] issueLoadedFlags;
    private int loadedIssueCount;
    private FullIssueDownloadProcessor mFIDP;
    /**
     * Starts false, so until setConnectivity(true) is called the adapter shows only the issues
     * counted by the table scan.
     */
    private boolean mIsConnected;

    public IssueAdapter(Context context, List<Issue> issues,
            boolean rightToLeftFlag, int orientation) {
        super();
        this.rightToLeftFlag = rightToLeftFlag;
        this.orientation = orientation;
        this.context = context;
        this.issues = issues;

        softBitmapCache = GalteRoApplication.getInstance()
                .getBitmapCache();

        emptyIssue = new Issue(-1, -1, "", "emptycover", null);

        // Needed at construction because mIsConnected starts false and getCount then reads
        // loadedIssueCount.
        getIssueLoadedFlags();

        mFIDP = FullIssueDownloadProcessor.getInstance();
    }

    /**
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        int cnt = mIsConnected ? issues.size() : loadedIssueCount;

        // In a right-to-left portrait grid each row holds two issues, so an odd count gains one
        // cell for the placeholder: 5 issues give 6 cells.
        if (rightToLeftFlag && orientation == Configuration.ORIENTATION_PORTRAIT
                && (cnt & 1) == 1) {
            ++cnt;
        }

        return cnt;
    }

    /**
     * Maps a position among the offline-available issues to its index in issues by counting
     * flagged entries from the start: with flags F,T,F,T, position 1 gives index 3.
     */
    private int translatePositionLeft(int pos) {
        int cnt = issues.size();
        int n = 0;
        for (int i = 0; i < cnt; ++i) {
            if (issueLoadedFlags[i]) {
                if (n == pos) {
                    return i;
                }
                ++n;
            }
        }
        return cnt;
    }

    /**
     * Same mapping counted from the end of the list, for the reversed landscape order: with flags
     * T,F,T,T, positions 0, 1 and 2 give indexes 3, 2 and 0.
     */
    private int translatePositionRight(int pos) {
        int n = 0;
        for (int i = issues.size() - 1; i >= 0; --i) {
            if (issueLoadedFlags[i]) {
                if (n == pos) {
                    return i;
                }
                ++n;
            }
        }
        return -1;
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        final int cnt = getCount();
        Issue issue = null;
        if (!rightToLeftFlag) {
            if (mIsConnected)
                issue = issues.get(position);
            else
                issue = issues.get(translatePositionLeft(position));
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait right to left swaps each pair of cells so the earlier issue sits in the
            // right column: positions 0 and 1 show issues 1 and 0. With 5 issues, position 4 is
            // the last real index on an even cell, so it gets the placeholder and position 5 shows
            // issue 4.
            int swappedPosition = -1;
            if ((position & 1) == 1) {
                swappedPosition = position - 1;
            }
            else if (position != (mIsConnected ? issues.size()
                    : loadedIssueCount) - 1) {
                swappedPosition = position + 1;
            }
            else {
                issue = emptyIssue;
            }
            if (swappedPosition >= 0) {
                if (!mIsConnected)
                    issue = issues.get(translatePositionLeft(swappedPosition));
                else
                    issue = issues.get(swappedPosition);
            }
        }
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape adds no padding, so cnt equals the list size and the order is simply
            // reversed: with 4 issues, position 0 shows issue 3.
            if (mIsConnected)
                issue = issues.get(cnt - 1 - position);
            else
                issue = issues.get(translatePositionRight(position));
        }
        return issue;
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The id comes from the item's hashCode rather than its position, so it follows the issue
        // when positions shift.
        return getItem(position).hashCode();
    }

    /**
     * @see android.widget.Adapter#getView(int, View, ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IssueView view = null;
        // A new view gets CENTER_INSIDE scaling; a recycled one keeps whatever state its earlier
        // use left, which is why visibility and the enabled state are set again further down.
        if (convertView == null) {
            view = new IssueView(context);
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        else {
            view = (IssueView)convertView;
        }

        Issue issue = (Issue)getItem(position);

        Log.d(TAG, issue.getName() + " ==================>");
        long start = System.currentTimeMillis();
        // the placeholder issue has negative ids
        boolean notEmptyMagazine = issue.getMagazineId() >= 0 && issue.getId() >= 0;

        String coverFileName = issue.getCover();

        // The cache lookup is skipped for the placeholder, so its transparent square is built anew
        // on each call.
        Bitmap cachedBitmap = notEmptyMagazine ? (Bitmap)softBitmapCache.get(coverFileName) : null;

        if (cachedBitmap != null) {
            view.setImageBitmap(cachedBitmap);
            // a recycled view may have been hidden for a cover that failed to load
            view.setVisibility(View.VISIBLE);
        }
        else {
            Bitmap bm;
            int width;
            final int margins = displayHelper.getSmallMargin() * 2;
            // Each grid column gets half the parent width minus two small margins. For example,
            // 720 / 2 - 20 = 340. The grid asks for its first item while it measures, before its
            // first layout (a list shown at once, offline): its width is 0 then, and the display's
            // width, which the grid fills, stands in.
            width = (parent.getWidth() > 0 ? parent.getWidth() : displayHelper.getDisplayWidth()) / 2 - (margins);
            if (notEmptyMagazine)
                bm = BitmapHelper.loadFromFile(issue.getCover());
            else {
                // The placeholder is a transparent square one column wide, so its grid cell takes
                // the size of a cover.
                bm = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
                bm.eraseColor(Color.TRANSPARENT);
            }

            Log.d(TAG, "Load source bitmap ==> "
                    + String.valueOf(System.currentTimeMillis() - start));

            if (bm != null) {
                Bitmap scaled;
                int height = 0;

                if (parent instanceof GridView) {
                    // The neighbour in the same grid row: even positions pair with the next one,
                    // odd positions with the one before.
                    int pairPos = (position % 2 == 0) ? position + 1
                            : position - 1;
                    // Height that keeps the cover's aspect ratio at the column width.
                    height = bm.getHeight() * width / bm.getWidth();
                    if (pairPos < getCount()) {
                        Issue pairIssue = (Issue)getItem(pairPos);
                        boolean pairEmpty = pairIssue.getMagazineId() < 0
                                && pairIssue.getId() < 0;

                        int pairHeight = height;
                        if (!pairEmpty) {
                            String imagePath = pairIssue.getCover();
                            BitmapFactory.Options options = new BitmapFactory.Options();

                            // Only the pair's dimensions are read, without decoding its pixels, to
                            // find its height at the same width.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(imagePath, options);
                            pairHeight = options.outHeight * width
                                    / options.outWidth;
                        }

                        // both covers in a grid row get the lower height
                        if (height > pairHeight) {
                            // Width shrinks by the same ratio so the cover keeps its shape. For
                            // example, width 340 and a 600x900 cover give height 510; a 600x800
                            // pair gives 453, so this cover becomes 302 by 453.
                            width = width * pairHeight / height;
                            height = pairHeight;
                        }
                    }
                    scaled = Bitmap.createScaledBitmap(bm, width, height,
                            true);

                    view.setImageBitmap(scaled);
                    // The cache keeps this row-adjusted size, so later calls reuse it as it is,
                    // without checking the pair again.
                    softBitmapCache.put(coverFileName, scaled);

                    Log.d(TAG, "set bitmap ==> "
                            + String.valueOf(System.currentTimeMillis() - start));
                }
                else {
                    final int margin2 = displayHelper.getSmallMargin() * 2;
                    int totalHeight = 0;
                    // the parent may not be laid out yet for the first shown item
                    if (((position == 0 && !rightToLeftFlag) || (position == getCount() - 1 && rightToLeftFlag)) && parent.getHeight() == 0) {
                        // The estimate is the smaller of the frame height and the frame width less
                        // four small margins, minus the page navigator's height.
                        totalHeight = Math.min(displayHelper.getVisibleFrame().height(),
                                displayHelper.getVisibleFrame().width() - (margin2) * 2)
                                - displayHelper.getPageNavigatorHeight();
                    }
                    else {
                        totalHeight = parent.getHeight();
                    }
                    scaled = BitmapHelper.fitHeight(bm, totalHeight - margin2);
                    view.setImageBitmap(scaled);
                    softBitmapCache.put(coverFileName, scaled);

                    Log.d(TAG, "set ==> "
                            + String.valueOf(System.currentTimeMillis() - start));

                    // Only the view at position 0 gets explicit gallery layout params matching its
                    // scaled size.
                    if (position == 0) {
                        Gallery.LayoutParams params = new Gallery.LayoutParams(scaled.getWidth(),
                                scaled.getHeight());
                        view.setLayoutParams(params);
                    }
                }
                // The decoded source is released once scaled is shown and cached, unless the scale
                // kept its size and handed back the source itself as scaled.
                if (scaled != bm) {
                    bm.recycle();
                }
                Log.d(TAG, "recycle bitmap ==> "
                        + String.valueOf(System.currentTimeMillis() - start));
                view.setVisibility(View.VISIBLE);
            }
            else
                view.setVisibility(View.GONE);
        }
        if (!notEmptyMagazine) { // placeholder cover is not interactive
            view.setEnabled(false);
            view.setClickable(false);
            view.setFocusable(false);
        }
        else { // a recycled placeholder view serves a real issue again
            view.setEnabled(true);
        }

        view.setTextView();

        if (mIsConnected) {
            // IssueQueueInfo is an inner class, so it is created through the processor instance;
            // isAlreadyQueued fills it with the start page and page count that the indicator
            // shows.
            FullIssueDownloadProcessor.IssueQueueInfo info = Objects.requireNonNull(
                        mFIDP).new IssueQueueInfo();
            if (mFIDP.isAlreadyQueued(issue.getId(), info)) {
                view.setIndicatorView(info.startPage, info.numPages);
            }
        }

        Log.d(TAG, issue.getName() + " <==================");

        // The issue is kept as the view's tag, so code holding only the view can find which issue
        // it shows.
        view.setTag(issue);
        return view;
    }

    /**
     * Going offline rebuilds the flags so getCount and getItem follow the current fullissues
     * table; going online leaves them as they are.
     */
    public void setConnectivity(boolean connected)
    {
        mIsConnected = connected;
        if (!mIsConnected)
            getIssueLoadedFlags();
    }

    /**
     * Marks each issue whose id appears in the issue_id column of the fullissues table. The array
     * is sized from the list on first use and only cleared on later calls; an empty table leaves
     * every flag false and the count at 0.
     */
    private void getIssueLoadedFlags()
    {
        if (issueLoadedFlags == null) {
            issueLoadedFlags = new boolean[issues.size()];
        }
        Arrays.fill(issueLoadedFlags, false);
        loadedIssueCount = 0;
        SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
        Cursor curs = db.query("fullissues",
                new String[]{"issue_id"}, null, null, null, null, null);
        int n = issues.size();
        curs.moveToFirst();
        // The result of moveToFirst is not used; the count test keeps an empty cursor out of the
        // loop.
        if (curs.getCount() > 0) {
            do {
                int id = curs.getInt(0);
                // A row marks only the first issue with its id; ids that match no issue are
                // ignored.
                for (int i = 0; i < n; ++i) {
                    if (issues.get(i).getId() == id) {
                        issueLoadedFlags[i] = true;
                        ++loadedIssueCount;
                        break;
                    }
                }
            } while (curs.moveToNext());
        }
        curs.close();
    }
}
