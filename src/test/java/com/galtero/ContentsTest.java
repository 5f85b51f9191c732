/*
 * Tests the table of contents, which is reached from the page screen's contents button: the rows
 * it lists, the note icon that opens the article text, and the title that opens the page screen at
 * the entry's page. Two more tests use ContentAdapter directly, one for a recycled row whose entry
 * has no note and one for setLimits, which narrows the list to a window of pages.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.structure.Content;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.adapter.ContentAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 13: the table of contents; an article's page opened, its text read. */
public class ContentsTest extends AppTest {

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheArticlesOpensTheirPageAndText() throws Exception {
		PageActivity p = openIssue(0);
		View button = ((PageNavigator) p.findViewById(R.id.pages_buttons)).getContentsButton();
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		ContentsActivity c = open(p, ContentsActivity.class);
		ListView list = (ListView) c.findViewById(R.id.content_list);
		// The stub server serves two entries for the first issue, and getCount sees them at once
		// because the activity was started through open.
		assertEquals(2, list.getCount());
		assertEquals("Editorial - J. Doe", text(list.getChildAt(0), R.id.content_title));
		list.getChildAt(0).findViewById(R.id.content_note).performClick();
		ArticleActivity a = open(c, ArticleActivity.class);
		// The body shown is the entry's text, read from the article screen's window.
		assertEquals("Welcome to the spring issue: engines, gardens and more.", text(a.getWindow().getDecorView(), R.id.article_body));
		// Tapping the second row's title, not its note, opens the pages, and the gallery then sits
		// at index 4.
		list.getChildAt(1).findViewById(R.id.content_title).performClick();
		PageActivity q = shown(open(c, PageActivity.class));
		assertEquals(4, ((AdapterView<?>) q.findViewById(R.id.page_gallery)).getSelectedItemPosition());
	}

	/** A recycled row bound to an entry without a note: its blank note icon opens nothing. */
	@Test
	public void blankNoteIconOfARecycledRowOpensNothing() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		List<Content> contents = new ArrayList<Content>();
		contents.add(new Content(10102, 501, "", "Editorial", "", 1, "Welcome."));
		contents.add(new Content(10105, 502, "", "Garden tools", "", 4, ""));
		ContentAdapter adapter = new ContentAdapter(a, 101, contents, null);
		FrameLayout parent = new FrameLayout(a);
		// Row 0 has a note and is reused as convertView for row 1, whose note is empty, so a
		// listener left on the note icon would start an activity.
		View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
		shadowOf(a).clearNextStartedActivities();
		row.findViewById(R.id.content_note).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void previewWindowShowsOnlyItsPages() {
		List<Content> contents = new ArrayList<Content>();
		for (int page : new int[] { 5, 0, 3, 2 }) {
			// Each entry's page number equals its loop value, and the pages are added out of
			// order, with page 0 among them.
			contents.add(new Content(-1, page, "", "On page " + page, "", page, ""));
		}
		ContentAdapter adapter = new ContentAdapter(RuntimeEnvironment.getApplication(), 101, contents, null);
		// Of the pages 5, 0, 3 and 2, the limits (2, 2) keep only pages 2 and 3, and the asserts
		// show them in page order even though page 3 was added before page 2.
		adapter.setLimits(2, 2);
		assertEquals(2, adapter.getCount());
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		assertEquals("On page 2", text(adapter.getView(0, null, parent), R.id.content_title));
		assertEquals("On page 3", text(adapter.getView(1, null, parent), R.id.content_title));
		// getItem follows the same window and order as getView, so position 1 is the entry on page
		// 3.
		assertEquals(3, ((Content) adapter.getItem(1)).getPageNumber());
	}
}
