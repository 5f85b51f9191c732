/*
 * Tests removing downloaded issues. One test writes issue rows straight into the database and
 * removes a dual issue by the id of its second part. The other downloads an issue through the UI,
 * opens the remove screen from the issue list's menu and ticks the row, then checks that the
 * files, the list's downloaded mark and the menu item are all gone. Native graphics mode decodes
 * real bitmaps, as a device would.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.structure.Issue;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/** Job 20: removing downloaded issues, from the issue list's menu; real bitmaps, as a device decodes them (none from a removed file). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoveIssuesTest extends AppTest {

	static Menu menu(MagazineActivity m) {
		// A menu is built by hand and passed through create and then prepare, as the system does
		// before showing it, so item visibility reflects the current downloads.
		Menu menu = new RoboMenu(m);
		m.onCreateOptionsMenu(menu);
		m.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** A dual issue removed by the id of its second part, a part never loaded: its rows, keyed by the main id, go. */
	@Test
	public void dualIssueRemovedByItsSecondPart() {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		ContentValues issue = new ContentValues();
		// Issue 101 is the main id and 199 the id of its second part.
		issue.put("issue_id", 101);
		issue.put("pIssueId", 0);
		issue.put("altIssueId", 199);
		db.insert("issuelist", null, issue);
		ContentValues loaded = new ContentValues();
		loaded.put("issue_id", 101);
		loaded.put("interstitial", 0);
		// A fullissues row keyed by 101 is what marks the issue as loaded.
		db.insert("fullissues", null, loaded);
		// Removing by 199 has to reach the rows that are stored under 101.
		FullDownloadTest.processor().removeIssue(199);
		assertFalse(FullDownloadTest.processor().isAlreadyLoaded(101));
	}

	@Test
	public void removesTheTickedIssue() throws Exception {
		MagazineActivity m = IssueListTest.openList();
		// Item 0 is the remove item; it stays hidden while no issue is downloaded.
		assertFalse("nothing to remove", menu(m).getItem(0).isVisible());
		FullDownloadTest.download(m, ReadingTest.openDialog(m, 101));
		FullDownloadTest.downloaded(m, 101, 5);
		Menu menu = menu(m);
		assertTrue(menu.getItem(0).isVisible());
		m.onOptionsItemSelected(menu.getItem(0));

		final RemoveIssuesActivity r = ReadingTest.next(m, RemoveIssuesActivity.class);
		final ListView list = (ListView) r.findViewById(R.id.removeIssuesListView);
		assertTrue(waitFor(() -> list.getChildCount() == 1));
		View row = list.getChildAt(0);
		assertEquals("Spring", ((TextView) row.findViewById(R.id.issueName)).getText().toString());
		// The row shows the issue's name and its page count as downloaded.
		assertEquals("5 pages", ((TextView) row.findViewById(R.id.numPages)).getText().toString());
		row.findViewById(R.id.deleteMark).performClick();
		// the row bound again, as the list does when it lays its rows out again, keeps its mark
		list.getAdapter().getView(0, row, list);
		assertTrue(((CheckBox) row.findViewById(R.id.deleteMark)).isChecked());
		r.findViewById(R.id.removeIssuesButton).performClick();
		// The looper runs again only once the removal is done: the screen's next layout comes after its files are gone.
		for (int i = 0; i < 1000 && FullDownloadTest.processor().isAlreadyLoaded(101); i++) Thread.sleep(20);
		assertTrue(waitFor(() -> r.isFinishing()));
		assertFalse(FullDownloadTest.processor().isAlreadyLoaded(101));
		// The cover's tagged Issue is checked too, so the list has to have refreshed its
		// downloaded mark after the removal.
		assertFalse("the list marks it not downloaded", ((Issue) FullDownloadTest.cover(m, 101).getTag()).isDownloaded());
		// With its only download gone, the menu hides the remove item again.
		assertFalse(menu(m).getItem(0).isVisible());
	}
}
