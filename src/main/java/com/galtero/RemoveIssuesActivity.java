/*
 * Removes the downloaded issues the user ticks. onCreate shows the loading text and starts
 * loadIssues on a new thread, which reads the full-issue list and fills in names from IssueCache.
 * It then posts to hLocal to install the list, a removable array of the same length and the
 * adapter. The adapter reports ticks through setRemovableState and reads them back through
 * isRemovable. removeCheckedIssues collects the ticked ids, hides the list, and removes each issue
 * on another thread before finishing the activity on the main thread.
 */
package com.galtero;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import com.calretra.calretra.R;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.IssueCache;
import com.galtero.structure.Issue;
import com.galtero.ui.adapter.FullIssueListAdapter;

import java.util.ArrayList;

/**
 * Lists the downloaded issues with a check box each and removes the ticked ones. Loading and
 * removing run off the main thread while their texts show.
 */
public class RemoveIssuesActivity extends ManagedActivity {

	private ArrayList<FullIssueDownloadProcessor.FullIssueInfo> issues;
	private boolean[] removable;
	private View textsLayout;
	private View loadingText;
	private View removingText;
	private ListView listView;
	/**
	 * Created in a field initializer on the main thread, so every Runnable posted through it runs
	 * on the main thread.
	 */
	private Handler hLocal = new Handler();

	private Runnable loadIssues = new Runnable() {

		@Override
		public void run() {
			final ArrayList<FullIssueDownloadProcessor.FullIssueInfo> list = FullIssueDownloadProcessor.getInstance().getFullIssueIDs();
			// getFullIssueIDs leaves the names empty; they come from the issue list.
			for (FullIssueDownloadProcessor.FullIssueInfo info : list) {
				Issue issue = IssueCache.getInstance().get(info.id);
				if (issue != null) {
					info.name = issue.getName();
				}
			}
			hLocal.post(new Runnable() {

				@Override
				public void run() {
					// issues and removable are set together on the main thread; until then
					// removeCheckedIssues ignores the button.
					issues = list;
					removable = new boolean[list.size()];
					listView.setAdapter(new FullIssueListAdapter(RemoveIssuesActivity.this, R.layout.delissue, list));
					textsLayout.setVisibility(View.GONE);
				}});
		}};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.removeissues);
		textsLayout = findViewById(R.id.removeIssueTextsLayout);
		loadingText = findViewById(R.id.removeIssuesLoadingText);
		removingText = findViewById(R.id.removeIssuesRemovingText);
		listView = (ListView) findViewById(R.id.removeIssuesListView);
		findViewById(R.id.removeIssuesButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				removeCheckedIssues();
			}
		});
		showText(loadingText);
		new Thread(loadIssues).start();
	}

	/**
	 * Indices follow list positions; the array exists only after loadIssues has posted its result.
	 */
	public void setRemovableState(int position, boolean isChecked) {
		removable[position] = isChecked;
	}

	public boolean isRemovable(int position) {
		return removable[position];
	}

	private void showText(View text) {
		loadingText.setVisibility(text == loadingText ? View.VISIBLE : View.GONE);
		removingText.setVisibility(text == removingText ? View.VISIBLE : View.GONE);
		textsLayout.setVisibility(View.VISIBLE);
	}

	private void removeCheckedIssues() {
		if (issues == null) {
			return;
		}
		final ArrayList<Integer> ids = new ArrayList<Integer>();
		// The ids are collected on the main thread, so the worker thread reads neither removable
		// nor issues.
		for (int i = 0; i < removable.length; i++) {
			if (removable[i]) {
				ids.add(issues.get(i).id);
			}
		}
		// The list goes before the covers do: a row drawn again after the removal has no cover.
		listView.setVisibility(View.GONE);
		showText(removingText);
		new Thread(new Runnable() {

			@Override
			public void run() {
				for (int id : ids) {
					FullIssueDownloadProcessor.getInstance().removeIssue(id);
					// The issue list draws its download marks from the cached issues.
					Issue issue = IssueCache.getInstance().get(id);
					if (issue != null) {
						issue.setDownloaded(false);
					}
				}
				hLocal.post(new Runnable() {

					@Override
					public void run() {
						// Runs whether or not anything was ticked; with no ticks the loop removes
						// nothing and the screen simply closes.
						finish();
					}});
			}}).start();
	}
}
