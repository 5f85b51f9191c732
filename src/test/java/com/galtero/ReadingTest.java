/*
 * Tests reading an issue page by page. The static helpers walk from the issue list through the
 * login and download dialog screens to the page screen, and other test classes reuse them.
 * Robolectric only records the intents an activity starts, so each next screen is built by hand
 * from the recorded intent, and results are handed back with receiveResult. The helpers also read
 * the selected page's name and the page locator's items. The tests check that the page read last
 * is kept across an app shutdown, that the page list loader stops with no listeners, and that a
 * right-to-left issue is ordered in reverse and paired into spreads in landscape.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.downloader.PageListDownloader;
import com.galtero.structure.Issue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: reading an issue page by page, spreads in landscape, right to left, the locator. */
public class ReadingTest extends AppTest {

	/** Takes the activities asked for so far; returns the latest intent for the class, or null. */
	static Intent started(Activity from, Class<?> c) {
		// Every recorded start is taken off the queue, matching or not, so a later call sees only
		// starts made after this one.
		Intent found = null, i;
		while ((i = shadowOf(from).getNextStartedActivity()) != null) {
			// Intents with no component, such as action-only ones, are skipped.
			if (found == null && i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) found = i;
		}
		return found;
	}

	/** Waits for the screen of the class to be asked for and starts it, as the system would. */
	static <T extends Activity> T next(Activity from, Class<T> c) throws Exception {
		// A one-element array lets the lambda store the intent it found, since a lambda can only
		// capture effectively final locals.
		final Intent[] i = new Intent[1];
		assertTrue(c.getSimpleName(), waitFor(() -> (i[0] = started(from, c)) != null));
		return Robolectric.buildActivity(c, i[0]).setup().get();
	}

	/** Clicks the issue's cover in the list and follows the screens up to the download dialog. */
	static DownloadDlgActivity openDialog(MagazineActivity m, int issueId) throws Exception {
		AdapterView<?> list = IssueListTest.list(m);
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			// Each visible row's tag holds its Issue; every row with the id is clicked, with its
			// index passed as both position and id.
			if (((Issue) v.getTag()).getId() == issueId) list.performItemClick(v, i, i);
		}
		// The cover click asks for the login screen, and that screen in turn asks for the download
		// dialog.
		final DownloadDlgActivity dlg = next(next(m, LoginActivity.class), DownloadDlgActivity.class);
		// The helper returns only once the button panel is visible, so callers can click its
		// buttons at once.
		assertTrue(waitFor(() -> dlg.findViewById(R.id.dl_dlg_btn_panel).getVisibility() == View.VISIBLE));
		return dlg;
	}

	/** Opens the page screen that the given screen asked for, closing the help first if it shows. */
	static PageActivity pages(Activity from) throws Exception {
		final PageActivity page = next(from, PageActivity.class);
		// On an open where the help is asked for, it is built, closed with its own button, and its
		// canceled result is handed back to the page screen.
		Intent help = started(page, HelpActivity.class);
		if (help != null) {
			Robolectric.buildActivity(HelpActivity.class, help).setup().get().findViewById(R.id.help_close).performClick();
			shadowOf(page).receiveResult(help, Activity.RESULT_CANCELED, null);
		}
		// The name is empty until the gallery has a selected view, so this waits for the first
		// page to be laid out.
		assertTrue("page shown", waitFor(() -> pageName(page).length() > 0));
		return page;
	}

	/**
	 * Opens the issue's download dialog and views it online instead of downloading it.
	 */
	static PageActivity read(MagazineActivity m, int issueId) throws Exception {
		DownloadDlgActivity dlg = openDialog(m, issueId);
		dlg.findViewById(R.id.dl_dlg_view_online_btn).performClick();
		return pages(dlg);
	}

	static AdapterView<?> gallery(PageActivity page) {
		return (AdapterView<?>) page.findViewById(R.id.page_gallery);
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T pageView(PageActivity page, int portraitId, int landscapeId) {
		View v = gallery(page).getSelectedView();
		// The portrait id is tried first and the landscape id is used when the selected view has
		// no view with the portrait id.
		return (T) (v.findViewById(portraitId) != null ? v.findViewById(portraitId) : v.findViewById(landscapeId));
	}

	static String pageName(PageActivity page) {
		// Gives an empty name instead of failing while no page is selected, so waits can poll it
		// early.
		return gallery(page).getSelectedView() == null ? "" : ((TextView) pageView(page, R.id.page_name, R.id.page_name_two)).getText().toString();
	}

	/** Opens the page locator and picks the item; returns the items it listed. */
	static String locate(PageActivity page, int item) {
		pageView(page, R.id.page_name, R.id.page_name_two).performClick();
		AlertDialog locator = (AlertDialog) ShadowDialog.getLatestDialog();
		StringBuilder items = new StringBuilder();
		// Each item is followed by ", ", so five pages give "Cover, Editorial, Interview, Launch,
		// Back cover, " with the trailing separator kept.
		for (CharSequence s : shadowOf(locator).getItems()) items.append(s).append(", ");
		shadowOf(locator).clickOnItem(item);
		return items.toString();
	}

	@Test
	public void readsPageByPageAndRemembersThePage() throws Exception {
		PageActivity page = read(IssueListTest.openList(), 101);
		assertEquals(5, gallery(page).getCount());
		assertEquals("Cover / 5", pageName(page));
		assertEquals("Spring fair on page 3", ((TextView) pageView(page, R.id.page_news_name, 0)).getText().toString());
		// Locator item 3 is the fourth page, so the gallery moves to "Launch".
		assertEquals("Cover, Editorial, Interview, Launch, Back cover, ", locate(page, 3));
		final PageActivity p1 = page;
		assertTrue(waitFor(() -> pageName(p1).equals("Launch / 5")));

		// The issue is opened again from a fresh list after the shutdown, so "Launch" showing at
		// once means the page was stored.
		shutdownApp();
		page = read(IssueListTest.openList(), 101);
		assertEquals("Launch / 5", pageName(page));
		locate(page, 1);
		final PageActivity p2 = page;
		assertTrue(waitFor(() -> pageName(p2).equals("Editorial / 5")));
		// The back control returns from the locator's jump to the page shown before it.
		pageView(page, R.id.page_back, 0).performClick();
		assertTrue(waitFor(() -> pageName(p2).equals("Launch / 5")));
	}

	/** A page list loader stopped before a screen listened to it stops quietly. */
	@Test
	public void pageListLoaderStopsBeforeItHasListeners() {
		PageListDownloader loader = new PageListDownloader(RuntimeEnvironment.getApplication());
		loader.removeFromDownloadListeners();
		loader.stopPagesLoad();
	}

	@Test
	public void rightToLeftIssueInPagesAndSpreads() throws Exception {
		MagazineActivity m = IssueListTest.openList();
		PageActivity page = read(m, 103);
		assertEquals(4, gallery(page).getCount());
		// In this right-to-left issue the cover is at the last of the four gallery positions, and
		// reading moves toward position 0.
		assertEquals(3, gallery(page).getSelectedItemPosition());
		assertEquals("Cover / 4", pageName(page));

		// "+land" adds landscape to the current qualifiers, and reading the issue again builds its
		// page screen in that orientation.
		RuntimeEnvironment.setQualifiers("+land");
		page = read(m, 103);
		// The two inner pages share one spread, so four pages take three gallery items, with the
		// cover still at the last position.
		assertEquals(3, gallery(page).getCount());
		assertEquals(2, gallery(page).getSelectedItemPosition());
		assertEquals("Cover, Forest - Harvest, Back cover, ", locate(page, 1));
		final PageActivity p = page;
		// The locator lists the spread as "Forest - Harvest", while the spread's name shows the
		// pages in reverse order.
		assertTrue(waitFor(() -> pageName(p).equals("Harvest - Forest / 4")));
		assertEquals(1, gallery(page).getSelectedItemPosition());
		locate(page, 2);
		assertTrue(waitFor(() -> pageName(p).equals("Back cover / 4")));
		assertEquals(0, gallery(page).getSelectedItemPosition());
	}
}
