/*
 * Lists the advertisers of one issue. onCreate reads the issue and page ids from the intent, finds
 * the navigator and the list, and starts an AdvertisersDownloader with this screen as listener.
 * onAdvertisersLoadCompleted picks the portrait or landscape list and maps each advertiser's page
 * number to a page id. It then hands the list and ids to AdvertiserAdapter. Back returns to the
 * page gallery when the navigator holds an issue state.
 */
package com.galtero;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ListView;

import com.calretra.calretra.R;
import com.galtero.downloader.AdvertisersDownloader;
import com.galtero.origin.AdvertisersServerPresentation;
import com.galtero.origin.IssueDownload;
import com.galtero.structure.Advertiser;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.adapter.AdvertiserAdapter;

import java.util.List;

/**
 * Advertisers of one issue, from the stored copy or the server. Row icons act through
 * AdvertiserViewHolder.
 */
public class AdvertisersActivity extends PageMenuActivity implements AdvertisersDownloader.IAdvertisersListener {

	/**
	 * Page id from the intent, passed to the adapter unchanged; it is 0 when the extra is missing.
	 */
	private int pageId;
	private ListView advertiserList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advertisers);
		issueId = getIntent().getIntExtra("issueId", 0);
		pageId = getIntent().getIntExtra("pageId", 0);
		pageNavigator = (PageNavigator) findViewById(R.id.advertisers_buttons);
		advertiserList = (ListView) findViewById(R.id.advertiser_list);
		// The downloader is not kept, and results arrive only through the listener methods. Those
		// methods fill advertiserList, so the views must be found before this line.
		new AdvertisersDownloader(issueId, this);
	}

	@Override
	public void onAdvertisersLoadCompleted(SparseArray<AdvertisersServerPresentation> advertisersServer,
			SparseArray<List<Advertiser>> advertisersApp) {
		// Index 1 holds the landscape part of an issue split by orientation.
		List<Advertiser> advertisers = advertisersApp.get(0);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && advertisersApp.get(1) != null) {
			advertisers = advertisersApp.get(1);
		}
		// If neither list applies, advertisers and pageIds both stay null and the adapter receives
		// null for each.
		int[] pageIds = null;
		if (advertisers != null) {
			pageIds = new int[advertisers.size()];
			for (int i = 0; i < pageIds.length; i++) {
				int pageNumber = advertisers.get(i).getPageNumber();
				// A negative page number marks an advertiser with no page and gives -1. E.g. page
				// number 3 becomes the id that IssueDownload returns for index 3 of this issue.
				pageIds[i] = pageNumber < 0 ? -1 : IssueDownload.getIdByIndex(issueId, pageNumber);
			}
		}
		advertiserList.setAdapter(new AdvertiserAdapter(this, issueId, pageId, advertisers, pageIds));
	}

	@Override
	public void onAdvertisersLoadFail() {
		Log.e("AdvertisersActivity", "Can't load advertisers of issue " + issueId);
	}

	@Override
	public void onBackPressed() {
		// When the navigator state holds an issue id, back reopens the pages with that state.
		// Otherwise the inherited back handling runs.
		if (pageNavigator.getState().get("issueId") != null) {
			PageNavigator.backToPages(this, pageNavigator.getState(), false, null);
		} else {
			super.onBackPressed();
		}
	}
}
