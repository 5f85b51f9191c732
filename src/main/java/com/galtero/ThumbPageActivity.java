/*
 * Shows a grid of page thumbnails for one issue and opens PageActivity on the tapped page.
 * onCreate reads the extras and loads the Issue from the database on a worker thread, then posts
 * onIssueCompleted back to the main thread through hLocal. That step builds the adapter and
 * downloads page 0's thumbnail alone as a test group. Once that download completes or fails,
 * startAllThumbLoading queues the remaining thumbnails as a second group. onDestroy releases both
 * group ids and the listener registration on the shared ParallelDownloader.
 */
package com.galtero;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.calretra.calretra.R;
import com.galtero.downloader.AuthorizationProcessor;
import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.ParallelDownloader;
import com.galtero.ui.OptionMenuAction;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.adapter.ThumbColumnAdapter;

import java.util.ArrayList;

public class ThumbPageActivity extends ManagedActivity implements IOnDownloadCompleteListener {
	
	public static final String ISSUEID_KEY = "issueId";
	public static final String PAGEID_KEY = "pageId";
	public static final String AUTHPREFS_KEY = "authorizationPreferences";
	
	private int issueId;
	private int pageId;
	private int pageCount;
	/**
	 * -1 means no group is pending. Each id is reset when its group ends, and onDestroy removes
	 * only ids greater than zero.
	 */
	private int testThumbGroupId = -1;
	private int thumbGroupId = -1;
	private AdapterView<ThumbColumnAdapter> thumbsView;
	private ParallelDownloader mThumbImagesLoader;
	private ThumbColumnAdapter adapter;
	private PageNavigator pageNavigator;
	private AuthorizationProcessor.AuthorizationPreferences mAuthPrefs;
	private Issue issue;
	/**
	 * Created on the main thread during construction, so the posted callback runs there.
	 */
	private Handler hLocal = new Handler();
	private Runnable loadIssue = new Runnable() {

		@Override
		public void run() {
			// Written on the worker thread and then read on the main thread after the post.
			issue = IssueDownload.loadIssueFromDB(issueId);
			hLocal.post(new Runnable() {

				@Override
				public void run() {
				    // a screen left meanwhile registers nothing on the shared downloader
				    if (!isDestroyed()) onIssueCompleted(issue);
				}} );
		}};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thumbs);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		thumbsView = (AdapterView<ThumbColumnAdapter>)findViewById(R.id.page_thumbs);
		thumbsView.setOnItemClickListener(
				new OnItemClickListener() {
					@SuppressWarnings("unchecked")
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Log.v("ThumbPageActivity", "AdapterView click " + view
								+ ", " + position);
						AdapterView<ThumbColumnAdapter> vw = (AdapterView<ThumbColumnAdapter>) parent;
						ThumbColumnAdapter adapter = vw.getAdapter();
						// The adapter, not the position, tells which page was hit. Null means the
						// tap missed every page, and nothing happens.
						Issue.Page clickedPage = adapter.getClickedItemPage();
						if (clickedPage != null) {
							// pageNum is the page's index within the issue. finish drops this grid
							// from the back stack.
							int idx = issue.getIndexByPageId(clickedPage.getId());
							Intent intent = new Intent(ThumbPageActivity.this,
									PageActivity.class);
							intent.putExtra("issueId", issueId);
							intent.putExtra("pageNum", idx);
							intent.putExtra("isPageJumpReportSent", true);
							intent.putExtra("PageJumpSource", "menu");
							ThumbPageActivity.this.startActivity(intent);
							ThumbPageActivity.this.finish();
						}
					}
				}

		);
		
		Bundle extras = this.getIntent().getExtras();
		issueId = extras.getInt(ThumbPageActivity.ISSUEID_KEY);
		pageId = extras.getInt(ThumbPageActivity.PAGEID_KEY);
		// May be null; onIssueCompleted checks for that before applying preview limits.
		mAuthPrefs = extras.getParcelable(ThumbPageActivity.AUTHPREFS_KEY);

		pageNavigator = (PageNavigator) findViewById(R.id.thumbs_buttons);
		thumbGroupId = -1;
		new Thread(loadIssue).start();
	}
	
	@Override
	public void onDestroy() {
		// Adapter, then both groups, then the listener are released, so no callback arrives after
		// teardown.
		if (adapter != null) {
			adapter.shutdown();
		}
		if (testThumbGroupId > 0) {
			mThumbImagesLoader.removeGroup(testThumbGroupId);
			testThumbGroupId  = -1;
		}
		if (thumbGroupId > 0) {
			mThumbImagesLoader.removeGroup(thumbGroupId);
			thumbGroupId = -1;
		}
		if (mThumbImagesLoader != null) {
			mThumbImagesLoader.removeListener(this);
		}
		super.onDestroy();
	}
	
	public void onIssueCompleted(Issue issue) {
		// Preview limits apply only to non-empty prefs with neither reader nor coupon. The 1-based
		// begin becomes 0-based, so begin 3 and 5 pages give setPageLimits(2, 5).
		if ((mAuthPrefs != null) && !mAuthPrefs.isEmpty() && !mAuthPrefs.hasReader() && !mAuthPrefs.hasCoupon()) {
			issue.setPageLimits(mAuthPrefs.getPreviewBegin() - 1, mAuthPrefs.getPreviewPages());
		}
		// For example, 20 pages plus both add-ons gives 22; the count is used as the URL list
		// capacity.
		pageCount = issue.getPagesSize();
		if (issue.getLeftAddon() != null) {
			++pageCount;
		}
		if (issue.getRightAddon() != null) {
			++pageCount;
		}
		adapter = new ThumbColumnAdapter(this, thumbsView, issue);
		thumbsView.setAdapter(adapter);
		// Page 0 is fetched first. The issue is passed as user data and comes back in dsi.user.
		String testThumbUrl = issue.getPageAt(0).getPageThumbUrl();
		GalteRoApplication.getStatsCollectorInstance().reportThumbMenuClick(pageId);
		mThumbImagesLoader = GalteRoApplication.getParallelDownloaderInstance();
		// The listener is registered before download starts, so an early completion is not missed.
		mThumbImagesLoader.addListener(this);
		testThumbGroupId = mThumbImagesLoader.download(testThumbUrl, true, issueId, issue);
	}
	
	private void startAllThumbLoading(Issue issue) {
		Issue.Page leftAddon = issue.getLeftAddon();
		Issue.Page rightAddon = issue.getRightAddon();
		// URL order is left add-on, then pages from 1 on, then right add-on. Page 0 is skipped
		// because the first download already fetched it (or failed on it).
		ArrayList<String> thumbUrls = new ArrayList<String>(pageCount);
		String thumbUrl;
		if (leftAddon != null) {
			thumbUrl = leftAddon.getPageThumbUrl();
			thumbUrls.add(thumbUrl);
		}
		for (int i = 1; i < issue.getPagesSize(); ++i) {
			Issue.Page p = issue.getPageAt(i);
			thumbUrl = p.getPageThumbUrl();
			thumbUrls.add(thumbUrl);
		}
		if (rightAddon != null) {
			thumbUrl = rightAddon.getPageThumbUrl();
			thumbUrls.add(thumbUrl);
		}
		// The id is kept so callbacks can be matched and onDestroy can remove the group.
		thumbGroupId = mThumbImagesLoader.downloadGroup(thumbUrls, true, issueId);
	}

	@Override
	public void onNoSDCardListener() {
		
	}

	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// without the first thumbnail the grid keeps its default form, and the others still load
		if (dsi.groupId == testThumbGroupId) {
			testThumbGroupId = -1;
			startAllThumbLoading((Issue)dsi.user);
		}
		// Runs for every error reported to this listener, not only those from the test group.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		if (dsi.groupId == testThumbGroupId) {
			testThumbGroupId = -1;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Reads only the dimensions, without allocating a bitmap; the first thumbnail sets the
			// size of every cell.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(dsi.local, opts);
			adapter.setThumbSize(opts.outWidth, opts.outHeight);
			adapter.setItem(dsi.url, dsi.local);
			adapter.notifyDataSetChanged();
			startAllThumbLoading((Issue)dsi.user);
		} else if (dsi.groupId == thumbGroupId) {
			adapter.setItem(dsi.url, dsi.local);
			int pos = adapter.getPositionByUrl(dsi.url);
			// Off-screen positions skip the redraw; setItem has already stored their file.
			if (thumbsView.getFirstVisiblePosition() <= pos && pos <= thumbsView.getLastVisiblePosition()) {
			  adapter.notifyDataSetChanged();
			}
		}		
	}
	
    @Override
    public void onBackPressed() {
	    // Back returns to the page view when the navigator state holds an issueId; otherwise it
	    // does the default.
	    if (pageNavigator.getState().get("issueId") != null) {
	    	PageNavigator.backToPages(this, pageNavigator.getState(), false, null);
	    } else {
	    	super.onBackPressed();
	    }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.page_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	boolean rt = super.onPrepareOptionsMenu(menu);
    	MenuItem mi;
    	mi = menu.findItem(R.id.mi_audio);
    	// The audio and video items show only when the issue has that media.
    	mi.setVisible(MediaLinksDownloader.hasAudio(issueId));
    	mi = menu.findItem(R.id.mi_video);
    	mi.setVisible(MediaLinksDownloader.hasVideo(issueId));
    	return rt;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return OptionMenuAction.action(this, item);
    }

}
