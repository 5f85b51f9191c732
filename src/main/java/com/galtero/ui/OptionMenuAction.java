/*
 * Handles option-menu selections shared across activities. It reads the current issue id from the
 * ToolBarState singleton, using 0 when none is stored, then by menu item id starts favorites or
 * search for a result, a share intent, the publisher site, an email chooser, the media list for
 * audio or video, or help. The publisher-site and email paths do nothing unless the id is
 * positive. action returns true for every item, including ids no case matches.
 */
package com.galtero.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.MenuItem;

import com.calretra.calretra.R;
import com.galtero.HelpActivity;
import com.galtero.MediaListActivity;
import com.galtero.GalteRoApplication;
import com.galtero.MyFavoritesActivity;
import com.galtero.PageActivity;
import com.galtero.SearchActivity;
import com.galtero.downloader.IssueCache;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.ui.toolbar.ToolBarState;

public class OptionMenuAction {

	public static boolean action(Activity parentActivity, MenuItem item) {
		ToolBarState toolbar = ToolBarState.getInstance();
		// The stored value must be an Integer; when absent, 0 stands in, which the site and email
		// helpers treat as no issue.
		Object obj = toolbar.get("issueId");
		toolbar.get("pageNum");
		int issueId;
		if (obj == null) {
			issueId = 0;
		} else {
			issueId = (Integer)obj;
		}
		switch(item.getItemId()) {
		case R.id.mi_my_favorites:
			Intent favoritesActivity = new Intent(parentActivity, MyFavoritesActivity.class);
			favoritesActivity.putExtra("issueId", issueId);
			parentActivity.startActivityForResult(favoritesActivity, PageActivity.REQUESTISSUE_CODE);
			break;
			
		case R.id.mi_search:
			Intent searchActivity = new Intent(parentActivity, SearchActivity.class);
			searchActivity.putExtra(SearchActivity.BUNDLE_KEY_ISSUEID, issueId);
			// Search names and URL parts are passed on from toolbar state as they are, including
			// null.
			searchActivity.putExtra(SearchActivity.BUNDLE_KEY_SEARCH_NAMES, (String[])toolbar.get(SearchActivity.BUNDLE_KEY_SEARCH_NAMES));
			searchActivity.putExtra(SearchActivity.BUNDLE_KEY_SEARCH_URLPARTS, (String[])toolbar.get(SearchActivity.BUNDLE_KEY_SEARCH_URLPARTS));
			parentActivity.startActivityForResult(searchActivity, PageActivity.RESUESTSEARCH_CODE);
			break;

		case R.id.mi_share:
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			// The shared text is the app market URL string resource, with an empty subject.
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, parentActivity.getString(R.string.APP_MARKET_URL));
			sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
			parentActivity.startActivityForResult(sendIntent, 1);
			GalteRoApplication.getStatsCollectorInstance().reportShareEvent();
			break;

		case R.id.mi_publisher_website:
			openPublisherSite(parentActivity, issueId);
			break;

		case R.id.mi_contacts_us:
			openEmailClient(parentActivity, issueId);
			break;

		case R.id.mi_audio:
			Intent audioIntent = new Intent(parentActivity, MediaListActivity.class);
			// Audio and video open the same MediaListActivity; only the boolean extra selects
			// which media to list.
			audioIntent.putExtra("MediaListActivity_issueid_key", issueId);
			audioIntent.putExtra("MediaListActivity_viewonlyaudio_key", true);
			parentActivity.startActivity(audioIntent);
			break;

		case R.id.mi_video:
			Intent videoIntent = new Intent(parentActivity, MediaListActivity.class);
			videoIntent.putExtra("MediaListActivity_issueid_key", issueId);
			videoIntent.putExtra("MediaListActivity_viewonlyvideo_key", true);
			parentActivity.startActivity(videoIntent);
			break;
			
		case R.id.mi_help:
			Intent helpIntent = new Intent(parentActivity, HelpActivity.class);
			helpIntent.putExtra("issue_id", issueId);
			helpIntent.putExtra("thermostats_report", true);
			parentActivity.startActivity(helpIntent);
			break;
		}
		
		return true;
	}
	
	private static void openEmailClient(Activity activity, int issueId) {
		// Addresses are split on a comma followed by one whitespace character: "a, b" gives two
		// recipients, while "a,b" stays one entry.
		if (issueId > 0) {
			Issue issue = IssueDownload.loadIssueFromDB(issueId);
			String mailString = issue.getPublisherMail();
			String[] mails = mailString.split("\\,\\s");
			if (mails == null || mails.length == 1) {
				mails = new String[] {mailString};
			} 
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, mails);
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			// The chooser lets the user pick the mail app instead of a single default handler.
			activity.startActivityForResult(Intent.createChooser(intent, "Select email application."), 1); 
		}
	}

	/**
	 * Opens publisher website.
	 */
	private static void openPublisherSite(Activity parent, int issueId) {
		if (issueId > 0) {
			com.galtero.structure.Issue localIssue = IssueCache.getInstance().get(issueId);
			String publisherSite = localIssue.getPublicationUrl();
			if (!publisherSite.startsWith("http://") && !publisherSite.startsWith("https://")) {
				publisherSite = "http://" + publisherSite;
			}
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(publisherSite));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				parent.startActivityForResult(i, 1);
			} catch (Exception e) {
				Log.e(parent.getClass().getName(), "Can't load page: \"" + publisherSite + "\"");
			}
		}
	}

}
