/*
 * Drives the page screen's options menu at a small screen size and checks each item by the intent
 * it asks the system to start: a share carrying the market text, a view of the publisher site, and
 * a mail chooser wrapping an rfc822 message. It then opens an article from a page link and checks
 * that each font size item sets the body text to its size.
 */
package com.galtero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.TypedValue;
import android.widget.TextView;

import com.calretra.calretra.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Job 21: the page menu's share, publisher web site and contact items; the article reader's font sizes. */
@Config(qualifiers = "w320dp-h470dp")
public class PageMenuTest extends AppTest {

	@Test
	public void menuSharesWritesAndSetsTheFontSize() throws Exception {
		PageActivity p = PageLinksTest.openPages(101);
		assertTrue(shadowOf(p).clickMenuItem(R.id.mi_share));
		Intent share = PageLinksTest.started(p, Intent.ACTION_SEND);
		assertEquals(p.getString(R.string.APP_MARKET_URL), share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(p).clickMenuItem(R.id.mi_publisher_website);
		assertEquals("http://localhost:8431/", PageLinksTest.started(p, Intent.ACTION_VIEW).getDataString());
		shadowOf(p).clickMenuItem(R.id.mi_contacts_us);
		// The contact item wraps the mail intent in a chooser, so the mail itself is read from the
		// chooser's EXTRA_INTENT extra.
		Intent mail = PageLinksTest.started(p, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "ed@demo.test" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		PageLinksTest.show(p, 1);
		PageLinksTest.tap(p, 1, 0);
		// Robolectric only records started activities, so the article screen is built by hand from
		// the intent that the tap asked for.
		ArticleActivity a = Robolectric.buildActivity(ArticleActivity.class, PageLinksTest.started(p, ArticleActivity.class.getName())).setup().get();
		TextView body = (TextView) a.findViewById(R.id.article_body);
		assertTrue(body.getText().toString().startsWith("Welcome to the spring issue"));
		int[] items = { R.id.mi_font_size_small, R.id.mi_font_size_middle, R.id.mi_font_size_large };
		// These sizes pair by index with the menu items above, in sp.
		int[] sizes = { 8, 10, 14 };
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(a).clickMenuItem(items[i]));
			// The text size is reported in pixels, so the expected sp value goes through the same
			// display metrics, with a small tolerance for float rounding.
			assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizes[i], a.getResources().getDisplayMetrics()), body.getTextSize(), 0.01f);
		}
	}
}
