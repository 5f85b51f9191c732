/*
 * Process-wide singleton that holds the current printer, publisher, issue, page and layout set by
 * its setters, and turns each report call into one HTTP GET. Report methods go through send, which
 * uses the current page, or sendPage, which takes the page explicitly; both put the printer and
 * publisher pairs first while holding the lock and then call post. post drops events with a
 * negative issue and queues the rest on a single worker thread, so requests go out one at a time
 * in call order. The worker resolves the base URL, appends the event, issue, page and name=value
 * pairs, and sends the request.
 */
package com.galtero.origin;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.db.LocalPreferences;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;

/**
 * Sends the reading statistics to the Analytics_URL of the issue, one GET per event, on its own
 * thread. Reports without a known issue are dropped. For an issue without a stored Analytics_URL
 * (not opened yet) they go to the last one known, else to BASE_URL + "stats".
 */
public class StatsCollector {

	private static StatsCollector instance;

	/**
	 * A single worker thread sends requests one after another in the order they were queued, and
	 * the caller never waits for the network.
	 */
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	/**
	 * -1 marks an unset value; each one is sent as-is until its setter is called.
	 */
	private int printerId = -1;
	private int publisherId = -1;
	/**
	 * While this is -1, every report that uses the stored issue is dropped by post.
	 */
	private int issueId = -1;
	private int currentPageId = -1;
	private boolean spread;
	/**
	 * Written only on the worker thread; it keeps the last non-empty URL that was found and reuses
	 * it for issues whose record has none.
	 */
	private String analyticsUrl;

	/**
	 * The instance is created lazily under the class lock, so concurrent first calls still get one
	 * shared object.
	 */
	public static synchronized StatsCollector getInstance() {
		if (instance == null)
			instance = new StatsCollector();
		return instance;
	}

	public synchronized void setPrinterId(int id) { printerId = id; }

	public synchronized void setPublisherId(int id) { publisherId = id; }

	public synchronized void setIssueId(int id) { issueId = id; }

	public synchronized void resetIssueId() { issueId = -1; }

	public synchronized void setCurrentPageId(int pageId) { currentPageId = pageId; }

	public synchronized void resetCurrentPageId() { currentPageId = -1; }

	/**
	 * A screen wider than high shows spreads, a higher one single pages.
	 */
	public synchronized void setSinglePageOrSpreadByCurrentActivity(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// Example: 1920x1080 sets spread to true, 1080x1920 sets it to false, and a square screen
		// also gives false.
		spread = dm.widthPixels > dm.heightPixels;
	}

	/**
	 * send adds the current page id, so this reports against the page that was last set.
	 */
	public void reportNewsClick(String url) { send("NewsClick", "url", url); }

	public void reportSubscription() { send("Subscription"); }

	public void reportShareEvent() { send("ShareEvent"); }

	public void reportZoomIn(int pageId, int x, int y) { sendPage("ZoomIn", pageId, "x", x, "y", y); }

	public void reportPageLinkClick(int pageIndex, String source, int pageId) {
		sendPage("PageLinkClick", pageId, "index", pageIndex, "source", source);
	}

	public void reportPageAddToFavorites(int pageId) { sendPage("PageAddToFavorites", pageId); }

	public void reportAddNoteToIssue(int pageId, int x, int y) { sendPage("AddNoteToIssue", pageId, "x", x, "y", y); }

	public void reportAudioPlay(int pageId, int linkId) { sendPage("AudioPlay", pageId, "link", linkId); }

	public void reportAudioPaused(int pageId, int linkId) { sendPage("AudioPaused", pageId, "link", linkId); }

	public void reportVideoPlay(int pageId, int linkId) { sendPage("VideoPlay", pageId, "link", linkId); }

	public void reportVideoPaused(int pageId, int linkId) { sendPage("VideoPaused", pageId, "link", linkId); }

	public void reportThumbMenuClick(int pageId) { sendPage("ThumbMenuClick", pageId); }

	public void reportArticleView(int articleId, String source, int pageId) {
		sendPage("ArticleView", pageId, "article", articleId, "source", source);
	}

	public void reportExternalLinkClick(Link link, String source) {
		sendPage("ExternalLinkClick", link.getPageId(), "link", link.getId(), "url", link.getUrl(), "source", source);
	}

	public void reportPageView(Page page, boolean enteringIssue) {
		boolean fromList = LocalPreferences.getInstance().isGalleryOpenFromIssueList();
		// spread keeps the value from the last setSinglePageOrSpreadByCurrentActivity call and is
		// false if that method was never called.
		sendPage("PageView", page.getId(), "entering", enteringIssue, "fromList", fromList, "spread", spread);
	}

	public void reportIssueRemove(int printerId, int publisherId, int issueId) {
		// Removal and download carry their own ids and page -1 and call post directly, bypassing
		// the stored printer, publisher, issue and page.
		post("IssueRemove", issueId, -1, "printer", printerId, "publisher", publisherId);
	}

	public void reportDownloadIssue(int printerId, int publisherId, int issueId, int pageCount) {
		post("DownloadIssue", issueId, -1, "printer", printerId, "publisher", publisherId, "pages", pageCount);
	}

	/**
	 * Locking here and in sendPage, which re-enters the same monitor, reads currentPageId together
	 * with the other stored ids.
	 */
	private synchronized void send(String event, Object... params) {
		sendPage(event, currentPageId, params);
	}

	private synchronized void sendPage(String event, int pageId, Object... params) {
		// Example: reportZoomIn(7, 10, 20) builds [printer, printerId, publisher, publisherId, x,
		// 10, y, 20] and sends it for page 7.
		Object[] all = new Object[params.length + 4];
		all[0] = "printer";
		all[1] = printerId;
		all[2] = "publisher";
		all[3] = publisherId;
		System.arraycopy(params, 0, all, 4, params.length);
		// The values are read now, so setter calls made after this line do not change a report
		// that is already queued.
		post(event, issueId, pageId, all);
	}

	/**
	 * Builds and sends the request on the sender thread; params are name, value pairs.
	 */
	private void post(final String event, final int issue, final int pageId, final Object... params) {
		// A negative issue id means no issue is known, and nothing is queued.
		if (issue < 0)
			return;
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Issue is = IssueDownload.loadIssueFromDB(issue);
					// An issue with an empty Analytics URL, or none in the database, keeps the URL
					// found earlier.
					if (is != null && is.getAnalyticsURL().length() > 0)
						analyticsUrl = is.getAnalyticsURL();
					String base = analyticsUrl != null ? analyticsUrl : Config.getBaseUrl(GalteRoApplication.getInstance()) + "stats";
					StringBuilder url = new StringBuilder(base);
					// A base with no '?' gets "?event=" and one with an existing query gets
					// "&event=", so the parameters always form a valid query string.
					url.append(base.indexOf('?') < 0 ? '?' : '&').append("event=").append(event);
					url.append("&issue=").append(issue).append("&page=").append(pageId);
					// params must come in name, value pairs; the names are appended as they are,
					// and the values are URL-encoded after String.valueOf, so booleans become
					// "true" or "false".
					for (int i = 0; i < params.length; i += 2) {
						url.append('&').append(params[i]).append('=')
								.append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
					// Asking for the response code makes the request go out and waits for the
					// reply; the body is never read.
					conn.getResponseCode();
					conn.disconnect();
				} catch (Exception e) {
					Log.w("StatsCollector", "Report " + event + " not sent", e);
				}
			}
		});
	}
}
