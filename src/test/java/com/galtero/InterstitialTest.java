/*
 * Checks the interstitial screens that reading an issue starts: the cover's, with a tappable link,
 * and a page's, each asked for only once. interstitials() drains every screen started so far from
 * an activity and sorts it into interstitials or other screens, so repeated calls see only new
 * starts. The tests render the interstitial's layout into a bitmap, tap it, hand its result back
 * to the page screen by hand, and move between pages to prove that a revisit asks for nothing new.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import com.calretra.calretra.R;
import com.galtero.ui.layer.PageViewLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 18: the interstitial pages of the cover (with its link) and of a page, each shown once. */
public class InterstitialTest extends AppTest {

	/** Takes the screens asked for so far; returns the interstitials among them. */
	static List<Intent> interstitials(Activity from, List<Intent> others) {
		List<Intent> found = new ArrayList<Intent>();
		// getNextStartedActivity removes the screen it returns, so the loop empties the queue and
		// a later call sees only newer starts.
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;) {
			// A screen counts as an interstitial only by its component's class name; intents with
			// no component, such as a browser view, go to the other list.
			boolean inter = i.getComponent() != null && i.getComponent().getClassName().equals(InterstitialActivity.class.getName());
			(inter ? found : others).add(0, i);
		}
		// Each screen is inserted at the front, so both lists hold the screens in the reverse of
		// the order they were taken.
		return found;
	}

	@Test
	public void coverInterstitialShownOnceWithItsLink() throws Exception {
		final PageActivity page = ReadingTest.read(IssueListTest.openList(), 101);
		final List<Intent> shown = new ArrayList<Intent>(), others = new ArrayList<Intent>();
		// addAll returns true only when something was added, so the wait ends at the first
		// interstitial found.
		assertTrue("interstitial", waitFor(() -> shown.addAll(interstitials(page, others))));
		InterstitialActivity inter = Robolectric.buildActivity(InterstitialActivity.class, shown.get(0)).setup().get();

		// the screen is drawn, its links show (a frame of their 0.3 s fade-in: Robolectric ends animations
		// at once), then the link is tapped
		PageViewLayout layout = (PageViewLayout) inter.findViewById(R.id.interstitialInnerLayout);
		// The canvas is sized to the laid-out layout, so the draw covers the whole screen as the
		// device would.
		Canvas screen = new Canvas(Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888));
		layout.draw(screen);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		layout.getLinksLayer().draw(screen);
		// A single down event at the layout's centre is enough for the link to act.
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, layout.getWidth() / 2, layout.getHeight() / 2, 0));
		shown.addAll(interstitials(inter, others));
		// The link's address arrives as the data of the last other screen in the list.
		assertEquals("http://localhost:8431/web/sale.html", others.get(others.size() - 1).getDataString());

		inter.findViewById(R.id.interstitialCloseButton).performClick();
		assertTrue(inter.isFinishing());
		// The interstitial's own result code and intent are handed to the page screen, as the
		// system would deliver them.
		shadowOf(page).receiveResult(inter.getIntent(), shadowOf(inter).getResultCode(), shadowOf(inter).getResultIntent());
		// Going to the next page and back to the cover makes a second cover visit.
		ReadingTest.locate(page, 1);
		assertTrue(waitFor(() -> ReadingTest.pageName(page).equals("Editorial / 5")));
		ReadingTest.locate(page, 0);
		assertTrue(waitFor(() -> ReadingTest.pageName(page).equals("Cover / 5")));
		shown.addAll(interstitials(page, others));
		// Across the first visit, the link tap and the revisit, exactly one interstitial was asked
		// for.
		assertEquals(1, shown.size());
	}

	/** A page's interstitial is asked for once, however often the page loads before it is closed. */
	@Test
	public void pageInterstitialAskedOnceOnTheFirstVisit() throws Exception {
		final PageActivity page = ReadingTest.read(IssueListTest.openList(), 103);
		final List<Intent> shown = new ArrayList<Intent>(), others = new ArrayList<Intent>();
		// Page 2 is visited, then page 3, then page 2 again; the second visit to page 2 must ask
		// for nothing.
		for (int index : new int[] { 2, 3, 2 }) {
			ReadingTest.locate(page, index);
			// Frames are drawn until the page shows. While nothing has been found, the wait also
			// needs an interstitial, so the first visit must produce one. Once one is found, the
			// last clause is always true, and later visits wait only for their page.
			assertTrue(waitFor(() -> PageLinksTest.frame(page) && PageLinksTest.shows(page, index) && (shown.addAll(interstitials(page, others)) || !shown.isEmpty())));
		}
		assertEquals(1, shown.size());
		// The interstitial's intent carries the index of the page that asked for it.
		assertEquals(2, shown.get(0).getIntExtra("InterstitialActivity_key_pageIndex", 0));
	}
}
