/*
 * Tests the advertiser features of an issue at three levels: the server presentation's byte round
 * trip, the list adapter's row recycling, and the full path from the page screen through the
 * advertiser list to the intents that each row icon starts. The first two tests build their
 * objects directly. The last one goes through AppTest's openIssue, open and waitFor against the
 * stub server, so it depends on the advertisers that server serves for the first issue.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.origin.AdvertisersServerPresentation;
import com.galtero.structure.Advertiser;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.adapter.AdvertiserAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 14: the advertisers of an issue; their page, web site, e-mail and call. */
public class AdvertisersTest extends AppTest {

	/** An advertiser's link that came without a description is stored and read back. */
	@Test
	public void linkWithoutDescriptionIsStored() throws Exception {
		// The presentation is written out with a link whose fields were never set and then read
		// into a fresh instance. The assertion shows that the missing description comes back as an
		// empty string.
		AdvertisersServerPresentation ads = new AdvertisersServerPresentation(101);
		AdvertisersServerPresentation.Advertiser adv = ads.new Advertiser();
		adv.setLinks(new ArrayList<AdvertisersServerPresentation.Advertiser.Link>(Arrays.asList(adv.new Link())));
		ads.setAdvertisers(new ArrayList<AdvertisersServerPresentation.Advertiser>(Arrays.asList(adv)));
		AdvertisersServerPresentation read = new AdvertisersServerPresentation(0);
		read.fromByteArray(ads.asByteArray());
		assertEquals("", read.getAdvertiserAt(0).getLinkAt(0).getDescription());
	}

	/** A recycled row bound to an advertiser without site, e-mail or phone: its blank icons do nothing. */
	@Test
	public void blankIconsOfARecycledRowDoNothing() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		List<Advertiser> ads = new ArrayList<Advertiser>();
		ads.add(new Advertiser(11, "Acme Corp", 2, "http://localhost:8431/web/acme.html", "ads@acme.test", "+1 555 0100"));
		ads.add(new Advertiser(12, "Green Tools", 4, "", "", ""));
		AdvertiserAdapter adapter = new AdvertiserAdapter(a, 101, 10101, ads, null);
		FrameLayout parent = new FrameLayout(a);
		// Row 0 is bound with a site, an e-mail and a phone and is then handed back as convertView
		// for row 1, which has none of them, so any click listener left over from the first
		// binding would start an activity here.
		View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
		// Drops whatever was started while the rows were built, so the null check below sees only
		// what the three clicks start.
		shadowOf(a).clearNextStartedActivities();
		for (int id : new int[] { R.id.ad_url, R.id.ad_email, R.id.ad_call }) row.findViewById(id).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void rowIconsOpenSiteMailCallAndPage() throws Exception {
		PageActivity p = openIssue(0);
		View button = ((PageNavigator) p.findViewById(R.id.pages_buttons)).getAdvertiserssButton();
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		AdvertisersActivity a = open(p, AdvertisersActivity.class);
		final ListView list = (ListView) a.findViewById(R.id.advertiser_list);
		// The list fills in the background, so the test waits for both rows to appear before
		// reading them.
		assertTrue(waitFor(() -> list.getChildCount() == 2));
		View row = list.getChildAt(0);
		assertEquals("Acme Corp", ((TextView) row.findViewById(R.id.ad_title)).getText().toString());

		row.findViewById(R.id.ad_url).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://localhost:8431/web/acme.html", web.getDataString());

		row.findViewById(R.id.ad_email).performClick();
		// The e-mail icon starts a wrapping intent, and the mail intent itself is carried in its
		// EXTRA_INTENT extra.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("ads@acme.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		row.findViewById(R.id.ad_call).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		// The dial intent's data is the phone number given a tel: scheme, with its spaces kept as
		// they are.
		assertEquals("tel:+1 555 0100", call.getData().toString());

		row.findViewById(R.id.ad_page).performClick();
		PageActivity q = shown(open(a, PageActivity.class));
		// The page icon opens the page screen with the gallery on this advertiser's page, which is
		// index 2 here.
		assertEquals(2, ((AdapterView<?>) q.findViewById(R.id.page_gallery)).getSelectedItemPosition());
	}
}
