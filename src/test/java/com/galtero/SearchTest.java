/*
 * Tests the search screen opened from the page menu. The helpers type the words, run the search,
 * wait for the progress indicator to leave, and collect the first line of each result. A picked
 * result is handed back to the page screen as an activity result, because Robolectric does not
 * deliver results itself. The tests cover search in the open issue and a pick that moves its
 * gallery. They also cover searching all issues and picking a page in an issue that was never
 * opened, a paid issue or a preview past its shown pages. The last test stops the server and
 * reports the network down, then checks the keywords of a downloaded issue are still found.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.origin.IssueDownload;
import com.galtero.ui.adapter.PageAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 16: search online and in downloaded issues; a picked result opens its page. */
public class SearchTest extends AppTest {

	static SearchActivity search(PageActivity p) throws Exception {
		shadowOf(p).clickMenuItem(R.id.mi_search);
		return open(p, SearchActivity.class);
	}

	/** Searches the words and returns the texts of the results shown. */
	static String find(SearchActivity s, String words) throws Exception {
		((EditText) s.findViewById(R.id.search_text)).setText(words);
		s.findViewById(R.id.search_btn).performClick();
		final View progress = s.findViewById(R.id.searchInProgress);
		// The search counts as finished once the progress view is no longer visible.
		assertTrue(waitFor(() -> progress.getVisibility() != View.VISIBLE));
		ListView list = (ListView) s.findViewById(R.id.search_result);
		StringBuilder found = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are built straight from the adapter, not taken from the list's children, so
			// results laid out off screen are read too.
			View row = list.getAdapter().getView(i, null, list);
			// Only the body's first line is kept, each followed by ';', so three results give
			// "Editorial;Interview;Launch;".
			found.append(((TextView) row.findViewById(R.id.search_body)).getText().toString().split("\n")[0]).append(';');
		}
		return found.toString();
	}

	/** Picks the result in the row and hands the pick back to the pages, as the system does. */
	static void pick(PageActivity p, SearchActivity s, int row) {
		ListView list = (ListView) s.findViewById(R.id.search_result);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		// Picking a result has to finish the search screen before its result code and intent are
		// passed back to the page screen.
		assertTrue(s.isFinishing());
		shadowOf(p).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
	}

	/** Searches all issues for the words and checks the results shown. */
	static SearchActivity searchAll(PageActivity p, String words, String found) throws Exception {
		SearchActivity s = search(p);
		((Spinner) s.findViewById(R.id.select_search_in)).setSelection(1);
		assertEquals(found, find(s, words));
		return s;
	}

	@Test
	public void findsOnlineAndOpensThePickedPage() throws Exception {
		PageActivity p = openIssue(0);
		SearchActivity s = search(p);
		// Blank words give no results and no "no results" notice.
		assertEquals("", find(s, "  "));
		assertEquals(View.GONE, s.findViewById(R.id.searchNoResultsFound).getVisibility());
		assertEquals("Editorial;Interview;Launch;", find(s, "engine"));
		// Row 1 is the third page, so the gallery must move to position 2.
		pick(p, s, 1);
		final AdapterView<?> g = (AdapterView<?>) p.findViewById(R.id.page_gallery);
		assertTrue(waitFor(() -> g.getSelectedItemPosition() == 2));
	}

	@Test
	public void pickInANeverOpenedIssueOpensItThroughTheLoginAtThePickedPage() throws Exception {
		PageActivity p = openIssue(0);
		SearchActivity s = searchAll(p, "forest", "Forest;");
		pick(p, s, 0);
		// Issue 103 was never opened in this run, so the pick goes through the login screen before
		// its pages show.
		PageActivity autumn = viewOnline(open(s, LoginActivity.class));
		final AdapterView<?> g = (AdapterView<?>) autumn.findViewById(R.id.page_gallery);
		// The pages shown belong to the picked result's issue, not the one the search started
		// from.
		assertEquals(103, autumn.getIntent().getIntExtra("issueId", 0));
		// Gallery positions and page indices differ in this issue, so the adapter maps the
		// selected position to the page index before comparing.
		assertTrue(waitFor(() -> ((PageAdapter) g.getAdapter()).getIssueIndex(g.getSelectedItemPosition()) == 1));
	}

	@Test
	public void pickDoesNotOpenAPaidIssueWhole() throws Exception {
		PageActivity p = openIssue(0);
		// the paid issue's form was shown and left in this run
		final LoginActivity first = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra(LoginActivity.ISSUEID_KEY, 104)).setup().get();
		assertTrue(waitFor(() -> LoginTest.formShown(first)));
		first.finish();
		// its descriptor is in the database, as after reading it in an earlier run
		new IssueDownload(104, new Handler(), GalteRoApplication.getExternalFiles().getPath());
		assertTrue(waitFor(() -> IssueDownload.loadIssueFromDB(104) != null));
		SearchActivity s = searchAll(p, "skis", "Skis;");
		pick(p, s, 0);
		final LoginActivity l = open(s, LoginActivity.class);
		// A pick in the paid issue ends at its login form rather than opening the whole issue.
		assertTrue(waitFor(() -> LoginTest.formShown(l)));
	}

	@Test
	public void pickPastThePreviewOpensAtAShownPage() throws Exception {
		PageActivity p = ThumbsTest.preview();
		SearchActivity s = search(p);
		assertEquals("Back cover;", find(s, "sale"));
		final AdapterView<?> g = (AdapterView<?>) p.findViewById(R.id.page_gallery);
		final Object before = g.getAdapter();
		pick(p, s, 0);
		// The pick replaces the gallery's adapter, and the selection is at position 0 in the new
		// adapter.
		assertTrue(waitFor(() -> g.getAdapter() != before));
		assertEquals(0, g.getSelectedItemPosition());
	}

	@Test
	public void offlineFindsTheKeywordsOfDownloadedIssues() throws Exception {
		// The help is switched off so that the page screen opens straight to its pages.
		LocalPreferences.getInstance().putHelpDontNextShow(true);
		MagazineActivity m = IssueListTest.openList();
		AdapterView<?> list = IssueListTest.list(m);
		list.performItemClick(list.getChildAt(0), 0, 0);
		final DownloadDlgActivity dlg = open(open(m, LoginActivity.class), DownloadDlgActivity.class);
		assertTrue(waitFor(() -> dlg.findViewById(R.id.dl_dlg_btn_panel).getVisibility() == View.VISIBLE));
		dlg.findViewById(R.id.dl_dlg_download_btn).performClick();
		// the list gets its result once the dialog has gone
		shadowOf(m).receiveResult(new Intent(m, LoginActivity.class), Activity.RESULT_CANCELED, null);
		// The test waits for the full download before it stops the server, so the keywords are on
		// disk.
		assertTrue(waitFor(() -> FullIssueDownloadProcessor.getInstance().isAlreadyLoaded(101)));
		// The server is restarted in the finally block, so tests that run later still have it.
		server.stop();
		try {
			list.performItemClick(list.getChildAt(0), 0, 0);
			SearchActivity s = search(shown(open(m, PageActivity.class)));
			// connected, but the server can't be reached
			assertEquals("Back cover;", find(s, "Garden tools"));
			// This network info reports wifi as disconnected, and the broadcast passes it to the
			// app's connectivity receivers.
			NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, off));
			((Spinner) s.findViewById(R.id.select_mode)).setSelection(1);
			// With the mode switched, the same words in lower case match two pages of the
			// downloaded issue.
			assertEquals("Cover;Back cover;", find(s, "garden tools"));
			((Spinner) s.findViewById(R.id.select_mode)).setSelection(0);
			assertEquals("", find(s, "rocket garden"));
			// A search with no results shows the "no results" notice.
			assertEquals(View.VISIBLE, s.findViewById(R.id.searchNoResultsFound).getVisibility());
		} finally {
			startServer();
		}
	}
}
