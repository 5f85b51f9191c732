/*
 * Tests the subscription offers of a paid issue and their forms. One test builds
 * SubscriptionActivity from a hand-written offer parcel. The other follows the login screen's
 * offer list through the required-field check to the form body the stub server receives. In both
 * tests the offer passes through a Parcel, as it does between real activities, so Subscription's
 * parcel code is exercised.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.downloader.Subscription;
import com.galtero.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 6: the offers of a paid issue listed as prices; the chosen offer's form, checked and sent. */
public class SubscriptionTest extends AppTest {

	@Test
	public void fieldOfAnotherTypeIsAskedAsText() throws Exception {
		// an offer whose form has a field neither text nor select, in the parcel that the system hands over
		Parcel p = Parcel.obtain();
		// These writes must match, in order and type, what Subscription.CREATOR reads back. A
		// missing or extra value shifts everything after it.
		p.writeString("all");
		p.writeString("One year");
		p.writeString("19.99");
		p.writeInt(0);
		p.writeInt(1);
		p.writeString("phone");
		p.writeString("tel");
		p.writeString("Phone");
		p.writeInt(1);
		p.writeInt(0);
		// Rewinds the parcel so reading starts at the first string written.
		p.setDataPosition(0);
		Intent form = new Intent().putExtra(SubscriptionActivity.KEY_SUBSCRIPTIONDATA, Subscription.CREATOR.createFromParcel(p));
		SubscriptionActivity s = Robolectric.buildActivity(SubscriptionActivity.class, form).setup().get();
		TableLayout fields = (TableLayout) s.findViewById(R.id.subscriptionFormLayout);
		// The tel field still gets exactly one row.
		assertEquals(1, fields.getChildCount());
		s.findViewById(R.id.sendUserDataForm).performClick();
		assertEquals("Please fill in the field \"Phone\".", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void chosenOfferFormIsCheckedAndSent() throws Exception {
		// These properties send the app's plain HTTP through the stub port as a proxy, so requests
		// for other hosts also reach the stub server. They are JVM-wide and stay set after this
		// test.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + StubServer.PORT);
		LoginActivity l = LoginTest.open(IssueListTest.openList(), "Summer");
		assertTrue("offers shown", waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null));
		ListView offers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("only the online offers payable by all means", 1, offers.getAdapter().getCount());
		View row = offers.getAdapter().getView(0, null, offers);
		assertEquals("Summer", ((TextView) row.findViewById(R.id.item_issue_name)).getText().toString());
		assertEquals("Demo Magazine - One year,online: 19.99", ((TextView) row.findViewById(R.id.item_data)).getText().toString());
		row.findViewById(R.id.prcie_button).performClick();

		// the system hands the offer over in a parcel
		Parcel p = Parcel.obtain();
		// Writing the started intent to a parcel and reading it back copies the Subscription extra
		// through its parcel code. The class loader is set so that extra can be unparcelled when
		// the activity reads it.
		shadowOf(l).getNextStartedActivity().writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent form = Intent.CREATOR.createFromParcel(p);
		form.setExtrasClassLoader(getClass().getClassLoader());
		SubscriptionActivity s = Robolectric.buildActivity(SubscriptionActivity.class, form).setup().get();
		TableLayout fields = (TableLayout) s.findViewById(R.id.subscriptionFormLayout);
		assertEquals(2, fields.getChildCount());

		// The first send has nothing filled in, so it must stop at the first required field,
		// E-mail, with a dialog.
		s.findViewById(R.id.sendUserDataForm).performClick();
		AlertDialog missing = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Please fill in the field \"E-mail\".", shadowOf(missing).getMessage().toString());

		((TextView) fields.getChildAt(0).findViewById(R.id.fieldInput)).setText(" ann@demo.test ");
		((Spinner) fields.getChildAt(1).findViewById(R.id.selectionValueSpinner)).setSelection(1);
		s.findViewById(R.id.sendUserDataForm).performClick();
		assertTrue("form received", waitFor(() -> server.subscriptionImports().size() > 0));
		String sent = server.subscriptionImports().get(0);
		// Spinner position 1 is expected to be sent as Italy. The address arrives without the
		// spaces typed around it.
		assertTrue(sent, sent.contains("<email>ann@demo.test</email><country>Italy</country></subscription_import>"));
		// Exactly one import is expected, so the earlier send that failed the check must not have
		// posted anything.
		assertEquals(1, server.subscriptionImports().size());
	}
}
