/*
 * Checks the list of an issue's audio or video items, opened from the page screen's menu. media()
 * clicks a menu item, builds the list screen that was asked for, and waits until rows are laid
 * out, because the rows are read through getChildAt. A row's play button starts a player view of
 * the item's address and type, and its page button finishes the list and moves the page screen's
 * gallery to the item's page.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretra.calretra.R;

import org.junit.Test;

/** Job 15: the audio or video items of an issue; one played, its page opened. */
public class MediaListTest extends AppTest {

	static ListView media(PageActivity p, int item) throws Exception {
		shadowOf(p).clickMenuItem(item);
		final ListView list = (ListView) open(p, MediaListActivity.class).findViewById(R.id.media_list);
		// Rows exist only once the list is laid out; the count alone is not enough to read views.
		assertTrue(waitFor(() -> list.getChildCount() > 0));
		return list;
	}

	static String title(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.media_title)).getText().toString();
	}

	@Test
	public void playsAnAudioItemAndGoesToItsPage() throws Exception {
		PageActivity p = openIssue(0);
		ListView list = media(p, R.id.mi_audio);
		// The list was built inside the list screen, so that screen is its context.
		MediaListActivity m = (MediaListActivity) list.getContext();
		assertEquals(1, list.getCount());
		assertEquals("Interview", title(list, 0));
		list.getChildAt(0).findViewById(R.id.media_play).performClick();
		Intent play = shadowOf(m).getNextStartedActivity();
		assertEquals("audio/*", play.getType());
		assertEquals("http://localhost:8431/media/a1.mp3", play.getDataString());
		list.getChildAt(0).findViewById(R.id.media_page).performClick();
		// The page button closes the list screen rather than starting another one.
		assertTrue(m.isFinishing());
		final AdapterView<?> g = (AdapterView<?>) p.findViewById(R.id.page_gallery);
		// The page screen's gallery ends up selecting position 2.
		assertTrue(waitFor(() -> g.getSelectedItemPosition() == 2));
	}

	@Test
	public void videoListHoldsOnlyTheVideos() throws Exception {
		ListView list = media(openIssue(0), R.id.mi_video);
		// The video menu lists only the single video item.
		assertEquals(1, list.getCount());
		assertEquals("Launch film", title(list, 0));
	}
}
