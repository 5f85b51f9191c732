/*
 * Checks the navigator bar on the issue's screens. Each button either leaves the current screen
 * for another, finishing it, or does nothing when it marks the screen already shown. press()
 * clicks a button, finds the started screen by class name, asserts that the current screen
 * finishes, and builds the new screen so the walk can go on. The walk goes from pages to
 * thumbnails, contents, advertisers and back to the same page, then out to the issue list. The
 * list keeps the last page read.
 */
package com.galtero;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.calretra.calretra.R;
import com.galtero.db.LocalPreferences;
import com.galtero.ui.PageNavigator;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 22: the navigator's buttons move between the issue's screens. */
public class NavigatorTest extends AppTest {

	/** The screen that the button asked for, started as the system would; the screen left finishes. */
	static <T extends Activity> T press(Activity from, View button, Class<T> screen) {
		button.performClick();
		// Other screens may have been started meanwhile; only one of the asked-for class is taken.
		Intent next = PageLinksTest.started(from, screen.getName());
		assertTrue(from.isFinishing());
		// The next screen is built from the intent that was asked for, since nothing starts it by
		// itself.
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	static PageNavigator navigator(Activity a, int id) {
		return (PageNavigator) a.findViewById(id);
	}

	@Test
	public void buttonsMoveBetweenTheScreens() throws Exception {
		PageActivity p = PageLinksTest.show(PageLinksTest.openPages(101), 2);
		PageNavigator nav = navigator(p, R.id.pages_buttons);
		assertTrue(nav.getPagesButton().isCurrent());
		nav.getPagesButton().performClick();
		// The button of the screen that is already shown does not finish it.
		assertFalse(p.isFinishing());

		ThumbPageActivity thumbs = press(p, nav.getThumbsButton(), ThumbPageActivity.class);
		// The thumbnails screen receives the ids of the issue and of the page that was left.
		assertEquals(10103, thumbs.getIntent().getIntExtra("pageId", 0));
		assertEquals(101, thumbs.getIntent().getIntExtra("issueId", 0));
		nav = navigator(thumbs, R.id.thumbs_buttons);
		assertTrue(nav.getThumbsButton().isCurrent());

		ContentsActivity contents = press(thumbs, nav.getContentsButton(), ContentsActivity.class);
		nav = navigator(contents, R.id.contents_buttons);
		assertTrue(nav.getContentsButton().isCurrent());

		AdvertisersActivity ads = press(contents, nav.getAdvertiserssButton(), AdvertisersActivity.class);
		nav = navigator(ads, R.id.advertisers_buttons);
		assertTrue(nav.getAdvertiserssButton().isCurrent());

		PageActivity back = press(ads, nav.getPagesButton(), PageActivity.class);
		// Coming back to the pages carries the page index that was left, and marks the jump as
		// coming from the menu.
		assertEquals(2, back.getIntent().getIntExtra(PageActivity.PAGENUM_KEY, -1));
		assertEquals("menu", back.getIntent().getStringExtra(PageActivity.PAGE_JUMP_SOURCE_KEY));
		PageLinksTest.show(back, 2);

		navigator(back, R.id.pages_buttons).getIssuesButton().performClick();
		// The issues button finishes the page screen.
		assertTrue(back.isFinishing());
	}

	@Test
	public void contentsAndAdvertisersShowOnlyWhenTheIssueHasThem() throws Exception {
		PageNavigator nav = navigator(PageLinksTest.openPages(103), R.id.pages_buttons);
		assertEquals(View.VISIBLE, nav.getContentsButton().getVisibility());
		// Issue 103 has contents but no advertisers, so only the first button shows.
		assertEquals(View.GONE, nav.getAdvertiserssButton().getVisibility());
	}

	@Test
	public void theIssueListStaysWhenItGoesBackToThePages() throws Exception {
		// Turning help off keeps a help screen from being started between the dialog and the
		// pages.
		LocalPreferences.getInstance().putHelpDontNextShow(true);
		MagazineActivity m = IssueListTest.openList();
		DownloadDlgActivity dlg = PageLinksTest.dialog(m, 101);
		dlg.findViewById(R.id.dl_dlg_view_online_btn).performClick();
		PageActivity p = PageLinksTest.show(AppTest.<PageActivity>follow(dlg), 3);
		navigator(p, R.id.pages_buttons).getIssuesButton().performClick();
		assertTrue(p.isFinishing());

		PageNavigator nav = navigator(m, R.id.main_buttons);
		assertTrue(nav.getIssuesButton().isCurrent());
		nav.getPagesButton().performClick();
		Intent pages = PageLinksTest.started(m, PageActivity.class.getName());
		// The list's pages button reopens the page last shown, index 3, with the jump not
		// reported.
		assertEquals(3, pages.getIntExtra(PageActivity.PAGENUM_KEY, -1));
		assertFalse(pages.getBooleanExtra(PageActivity.REPORT_PAGE_JUMP_KEY, true));
		// The list stays open under the pages.
		assertFalse(m.isFinishing());
	}
}
