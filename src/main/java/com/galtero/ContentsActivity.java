/*
 * Builds the table of contents of one issue from the stored contents and the issue record in the
 * database, both read synchronously in onCreate. ContentAdapter shows them, limited to the preview
 * window when the reader is only previewing. Back returns to the pages if the navigator holds an
 * issue.
 */
package com.galtero;

import android.os.Bundle;
import android.widget.ListView;

import com.calretra.calretra.R;
import com.galtero.downloader.AuthorizationProcessor;
import com.galtero.downloader.ContentsDownloader;
import com.galtero.helper.AuthorizationPreferencesStore;
import com.galtero.origin.IssueDownload;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.adapter.ContentAdapter;

/**
 * Table of contents of one issue. Rows open their page or their article through ContentViewHolder.
 */
public class ContentsActivity extends PageMenuActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contents);
		issueId = getIntent().getIntExtra("issueId", 0);
		pageNavigator = (PageNavigator) findViewById(R.id.contents_buttons);

		ContentAdapter adapter = new ContentAdapter(this, issueId, ContentsDownloader.loadContent(issueId),
				IssueDownload.loadIssueFromDB(issueId));
		// A preview reader sees only the contents of the preview pages, as PageActivity limits its pages.
		AuthorizationProcessor.AuthorizationPreferences prefs = AuthorizationPreferencesStore.getInstance().getCurrentAuthorizationPreferences(issueId);
		if (prefs != null && !prefs.isEmpty() && !prefs.hasCoupon() && !prefs.hasReader()) {
			// previewBegin is 1-based while the adapter takes a 0-based start, so a preview of 5
			// pages from page 3 becomes setLimits(2, 5). Readers with a coupon or reader id, or
			// with no stored preferences, see every entry.
			adapter.setLimits(prefs.getPreviewBegin() - 1, prefs.getPreviewPages());
		}
		((ListView) findViewById(R.id.content_list)).setAdapter(adapter);
	}

	@Override
	public void onBackPressed() {
		// As in the other page menu screens, an issue in the navigator state sends back to the
		// gallery instead of only closing.
		if (pageNavigator.getState().get("issueId") != null) {
			PageNavigator.backToPages(this, pageNavigator.getState(), false, null);
		} else {
			super.onBackPressed();
		}
	}
}
