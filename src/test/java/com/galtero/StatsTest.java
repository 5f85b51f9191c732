/*
 * Checks the analytics reports the app sends by reading the query strings that the stub server
 * recorded in arrival order. reported keeps polling until one recorded query starts with the event
 * and contains every given fragment. Each assertion therefore names only the parameters it cares
 * about. The tests reach pages, links, menu items and the subscribe button through the other test
 * classes' helpers.
 */
package com.galtero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.calretra.calretra.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 23: the statistics reports reach the issue's analytics address, where the stub records them. */
@Config(qualifiers = "w480dp-h800dp")
public class StatsTest extends AppTest {

	/** Waits until the stub has received a report of the event whose query holds all the parts. */
	static boolean reported(String event, String... parts) throws Exception {
		return waitFor(() -> {
			for (String r : server.statsReports()) {
				// The event must be the first parameter. For example,
				// "event=PageView&issue=101&..." matches PageView, but "event=PageViewX&..." does
				// not, because the & is part of the prefix.
				boolean all = r.startsWith("event=" + event + "&");
				// Once any fragment is missing, all stays false. With no fragments, only the event
				// prefix counts.
				for (String part : parts) all &= r.contains(part);
				if (all) return true;
			}
			return false;
		});
	}

	@Test
	public void reportsReachTheAnalyticsAddress() throws Exception {
		PageActivity p = PageLinksTest.openPages(101);
		assertTrue(reported("PageView", "&issue=101&page=10101&printer=3&publisher=7&"));
		PageLinksTest.tap(p, 0, 0);
		assertTrue(reported("PageLinkClick", "&page=10103&", "&index=2&source=page"));
		PageLinksTest.show(p, 1);
		PageLinksTest.tap(p, 1, 0);
		assertTrue(reported("ArticleView", "&page=10102&", "&article=501&source=page"));
		shadowOf(p).clickMenuItem(R.id.mi_share);
		assertTrue(reported("ShareEvent", "&issue=101&"));
	}

	@Test
	public void onlyTheFirstPageShownEntersTheIssueFromTheList() throws Exception {
		PageActivity p = PageLinksTest.openPages(101);
		assertTrue(reported("PageView", "&page=10101&", "&entering=true&fromList=true&"));
		PageLinksTest.show(p, 1);
		assertTrue(reported("PageView", "&page=10102&", "&entering=false&fromList=false&"));
	}

	/** A web link that a small screen hands straight to the browser is reported once. */
	@Test
	@Config(qualifiers = "w320dp-h470dp")
	public void aLinkStraightToTheBrowserIsReportedOnce() throws Exception {
		PageActivity p = PageLinksTest.show(PageLinksTest.openPages(101), 4);
		PageLinksTest.tap(p, 4, 1);
		shadowOf(p).clickMenuItem(R.id.mi_share);
		// the reports go out one after the other: the share's comes after the link's
		assertTrue(reported("ShareEvent", "&issue=101&"));
		// Every matching click is counted, not just the first, so a duplicate report of the same
		// link makes the count 2 and fails.
		int clicks = 0;
		for (String r : server.statsReports()) {
			if (r.startsWith("event=ExternalLinkClick&") && r.contains("&page=10105&")) clicks++;
		}
		assertEquals(1, clicks);
	}

	@Test
	public void firstSubscribeOfANeverOpenedIssueIsReported() throws Exception {
		final LoginActivity l = LoginTest.open(IssueListTest.openList(), "Summer");
		assertTrue(waitFor(() -> LoginTest.formShown(l)));
		l.findViewById(R.id.subscribeOnlineButton).performClick();
		assertTrue(reported("Subscription", "&issue=102&"));
	}

	/** On the favourites test's screen, where the page fills the height and its corner is at the top. */
	@Test
	@Config(qualifiers = "w320dp-h470dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aFavouriteAddedWithANoteSendsTheNoteReport() throws Exception {
		FavoritesTest.addFavorite(openIssue(0), 2, "Read later");
		assertTrue(reported("AddNoteToIssue", "&page=10103&"));
	}
}
