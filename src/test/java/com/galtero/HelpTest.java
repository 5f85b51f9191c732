/*
 * Checks the help screen that opening an issue online asks for before its pages. help() goes from
 * the list through the download dialog to the page screen, then does one of two things: it builds
 * the help screen that was asked for and waits for its picture, or, when none was asked for, it
 * waits until the page screen names a page and returns null. A closed help's result is handed back
 * to the page screen by hand; only after that are the pages expected.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.calretra.calretra.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 17: the help shown when an issue is opened. */
public class HelpTest extends AppTest {

	/** Opens the issue online; returns the help screen it shows first (its picture loaded), or null. */
	static HelpActivity help(MagazineActivity m, int issueId) throws Exception {
		DownloadDlgActivity dlg = ReadingTest.openDialog(m, issueId);
		dlg.findViewById(R.id.dl_dlg_view_online_btn).performClick();
		PageActivity page = ReadingTest.next(dlg, PageActivity.class);
		// No help intent means the pages load at once, so the wait is for a named page instead.
		Intent help = ReadingTest.started(page, HelpActivity.class);
		if (help == null) {
			assertTrue(waitFor(() -> ReadingTest.pageName(page).length() > 0));
			return null;
		}
		// The asked-for screen is not started by itself; it is built here from the page screen's
		// intent.
		final HelpActivity h = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		assertTrue("help picture", waitFor(() -> ((ImageView) h.findViewById(R.id.help_image)).getDrawable() != null));
		// The wait indicator must already be hidden once the picture is in.
		assertEquals(View.GONE, h.findViewById(R.id.help_wait).getVisibility());
		return h;
	}

	static void close(HelpActivity h) {
		h.findViewById(R.id.help_close).performClick();
		assertTrue(h.isFinishing());
	}

	@Test
	public void helpUntilDontShowAgain() throws Exception {
		MagazineActivity m = IssueListTest.openList();
		DownloadDlgActivity dlg = ReadingTest.openDialog(m, 101);
		dlg.findViewById(R.id.dl_dlg_view_online_btn).performClick();
		PageActivity page = ReadingTest.next(dlg, PageActivity.class);
		Intent help = ReadingTest.started(page, HelpActivity.class);
		HelpActivity h = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		// Ticking the box before closing is what keeps later issues from asking for help.
		h.findViewById(R.id.help_show_check).performClick();
		close(h);
		// The cancelled result reaches the page screen here, and the cover is then expected as the
		// first of five pages.
		shadowOf(page).receiveResult(help, Activity.RESULT_CANCELED, null);
		assertTrue("pages after the help", waitFor(() -> ReadingTest.pageName(page).equals("Cover / 5")));
		shutdownApp();
		// Even after a shutdown, a fresh list opening another issue asks for no help, so the
		// ticked box outlives the app.
		assertNull(help(IssueListTest.openList(), 103));
	}

	@Test
	public void helpOncePerIssueUntilTheListReopens() throws Exception {
		MagazineActivity m = IssueListTest.openList();
		close(help(m, 101));
		// The same list asks only once for the same issue; a different issue, or a reopened list,
		// asks again.
		assertNull(help(m, 101));
		close(help(m, 103));
		close(help(IssueListTest.openList(), 101));
	}
}
