/*
 * Checks how opening an issue from the list gets past its authorization: free issues, reader
 * logins, coupons, previews and the subscribe page. open() clicks the named issue and builds the
 * screen the list asked for, next() waits for and takes the screen that screen starts, and the
 * server is told in advance which reader or coupon to accept. A successful login or coupon must
 * lead to the download dialog and leave its cookie in the application. A refused login leaves the
 * form on screen.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.downloader.IssueCache;
import com.galtero.downloader.SubscriptionFormRequest;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Issue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: opening an issue from the list passes its authorization: free, reader, coupon, preview, subscribe. */
public class LoginTest extends AppTest {

	/** Taps the issue's cover in the list and starts the screen that the list asks for. */
	static <T extends Activity> T open(MagazineActivity m, String name) throws Exception {
		AdapterView<?> list = IssueListTest.list(m);
		for (int i = 0; i < list.getCount(); i++) {
			// The click is sent to the child at the same index as the matching item, with the
			// index also used as the id.
			if (((Issue) list.getItemAtPosition(i)).getName().equals(name)) list.performItemClick(list.getChildAt(i), i, i);
		}
		return follow(m);
	}

	static boolean formShown(LoginActivity l) {
		return l.findViewById(R.id.loginFormLayout).getVisibility() == View.VISIBLE;
	}

	static Intent next(final Activity a) throws Exception {
		// The result of the wait is not asserted: if nothing starts in time, the null from the
		// queue is returned.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		// Taking the intent removes it, so the next call sees only later starts.
		return shadowOf(a).getNextStartedActivity();
	}

	static void type(Activity a, int field, String text) {
		((TextView) a.findViewById(field)).setText(text);
	}

	static String className(Intent i) {
		return i.getComponent().getClassName();
	}

	@Test
	public void readerLogsInOnceRegisteredAndIsRememberedAfter() throws Exception {
		MagazineActivity m = IssueListTest.openList();
		final LoginActivity l = open(m, "Summer");
		assertTrue(waitFor(() -> formShown(l)));
		l.findViewById(R.id.authButton).performClick();
		// With both fields empty, the click sends nothing, and the form is still there at once.
		assertTrue("an empty login is not sent", formShown(l));
		type(l, R.id.loginText, "ann");
		type(l, R.id.pwdText, "secret");
		l.findViewById(R.id.authButton).performClick();
		assertTrue(waitFor(() -> formShown(l)));
		// The server knows no reader yet, so the login is refused and no screen is started.
		assertNull("refused", shadowOf(l).getNextStartedActivity());

		server.registerReader(102, "ann", "secret");
		// Once the server accepts the reader for issue 102, the same fields pass.
		l.findViewById(R.id.authButton).performClick();
		assertEquals(DownloadDlgActivity.class.getName(), className(next(l)));
		// The accepted login is kept as the application's cookie.
		assertEquals("reader_id=1001", GalteRoApplication.getInstance().getCookieString());

		LoginActivity again = open(m, "Summer");
		// Reopening the issue goes straight to the dialog, using the stored login without the
		// form.
		assertEquals("the stored login passes", DownloadDlgActivity.class.getName(), className(next(again)));
	}

	@Test
	public void refusedLoginDoesNotAskForTheOffersAgain() throws Exception {
		final LoginActivity l = open(IssueListTest.openList(), "Summer");
		// Opening a paid issue shows an AlertDialog with a list of offers.
		assertTrue("offers shown", waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null));
		Dialog offers = ShadowDialog.getLatestDialog();
		type(l, R.id.loginText, "ann");
		type(l, R.id.pwdText, "wrong");
		l.findViewById(R.id.authButton).performClick();
		assertTrue(waitFor(() -> formShown(l)));
		// the offers are neither shown again nor awaited among the downloads
		assertSame(offers, ShadowDialog.getLatestDialog());
		// The private field is read by its name, so renaming it in ParallelDownloader breaks this
		// check.
		Field awaited = ParallelDownloader.class.getDeclaredField("mMemListeners");
		awaited.setAccessible(true);
		// No offers request may remain among the downloader's listeners.
		for (Object o : (List<?>) awaited.get(ParallelDownloader.getInstance())) assertFalse(o instanceof SubscriptionFormRequest);
	}

	@Test
	public void freeIssuePassesAndCouponOpensPaidIssue() throws Exception {
		MagazineActivity m = IssueListTest.openList();
		// The free issue goes straight to the download dialog without the form.
		assertEquals(DownloadDlgActivity.class.getName(), className(next(open(m, "Spring"))));

		server.registerCoupon(102, "C-42");
		final LoginActivity l = open(m, "Summer");
		assertTrue(waitFor(() -> formShown(l)));
		l.findViewById(R.id.authButton2).performClick();
		// An empty coupon field sends nothing.
		assertTrue("an empty coupon is not sent", formShown(l));
		type(l, R.id.cpIdText, "C-42");
		l.findViewById(R.id.authButton2).performClick();
		assertEquals(DownloadDlgActivity.class.getName(), className(next(l)));
		// The accepted coupon is kept as the application's cookie.
		assertEquals("coupon=C-42", GalteRoApplication.getInstance().getCookieString());
	}

	@Test
	public void previewOfAnIssueThatTheListNoLongerHolds() throws Exception {
		final LoginActivity l = open(IssueListTest.openList(), "Summer");
		assertTrue(waitFor(() -> formShown(l)));
		// the list was rebuilt meanwhile without the issue
		IssueCache.getInstance().remove();
		l.findViewById(R.id.previewButton).performClick();
		Intent page = next(l);
		assertEquals(PageActivity.class.getName(), className(page));
		// The preview still opens the page screen, with the issue id the login screen was opened
		// for.
		assertEquals(102, page.getIntExtra("issueId", 0));
	}

	@Test
	public void subscribeOpensTheBrowserAndPreviewShowsOnlyItsPages() throws Exception {
		MagazineActivity m = IssueListTest.openList();
		final LoginActivity l = open(m, "Summer");
		assertTrue(waitFor(() -> formShown(l)));
		l.findViewById(R.id.subscribeOnlineButton).performClick();
		Intent web = next(l);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The subscribe page opens in the browser, with the issue's id in its query.
		assertEquals("http://localhost:8431/pub/login.php?btx_hl=1&i=102", web.getDataString());

		final LoginActivity again = open(m, "Summer");
		assertTrue(waitFor(() -> formShown(again)));
		again.findViewById(R.id.previewButton).performClick();
		// The page screen is started only once the issue has loaded.
		assertTrue("the issue is loaded first", waitFor(() -> shadowOf(again).peekNextStartedActivity() != null));
		final PageActivity page = follow(again);
		// The help intent is only peeked here, so follow() can still build it, and it is kept to
		// hand its result back.
		Intent help = shadowOf(page).peekNextStartedActivity();
		follow(page).findViewById(R.id.help_close).performClick();
		shadowOf(page).receiveResult(help, Activity.RESULT_CANCELED, null);
		assertEquals(102, page.getIntent().getIntExtra("issueId", 0));
		// Only two of the issue's four pages are in the preview.
		assertTrue("2 of the 4 pages", waitFor(() -> ((AdapterView<?>) page.findViewById(R.id.page_gallery)).getCount() == 2));
	}

	@Test
	public void noPreviewNoPaymentAndServerUnreachable() throws Exception {
		MagazineActivity m = IssueListTest.openList();
		final LoginActivity winter = open(m, "Winter");
		assertTrue(waitFor(() -> formShown(winter)));
		// Winter offers neither a preview nor a subscription, so both buttons are invisible while
		// the form shows.
		assertEquals(View.INVISIBLE, winter.findViewById(R.id.previewButton).getVisibility());
		assertEquals(View.INVISIBLE, winter.findViewById(R.id.subscribeOnlineButton).getVisibility());

		server.stop();
		try {
			final LoginActivity l = open(m, "Summer");
			assertTrue("the form stays usable", waitFor(() -> formShown(l)));
			assertEquals(View.INVISIBLE, l.findViewById(R.id.previewButton).getVisibility());
			// With the server down, the form still shows, with no preview and no screen started.
			assertNull(shadowOf(l).getNextStartedActivity());
		} finally {
			startServer();
		}
	}
}
