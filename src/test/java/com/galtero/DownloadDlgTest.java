/*
 * Tests the download dialog that follows the login screen. The dialog loads the issue and then
 * starts a download with or without media, opens the pages online, or closes itself when the issue
 * can't be loaded. The dialog helper builds it from the intent the login screen started and waits
 * for the button panel, which appears once the issue is loaded. Other tests go beneath the dialog
 * to IssueDownload and ParallelDownloader, feeding them broken stored data or raw HTTP answers
 * from FullDownloadTest.serve.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.db.LocalPreferences;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Issue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Job 7: the download dialog loads the issue, then downloads it with or without media, or shows it online. */
public class DownloadDlgTest extends AppTest {

	/** The dialog that the login screen opens once the issue may be read. */
	static DownloadDlgActivity dialog(LoginActivity l) throws Exception {
		Intent i = LoginTest.next(l);
		assertEquals(DownloadDlgActivity.class.getName(), LoginTest.className(i));
		final DownloadDlgActivity d = Robolectric.buildActivity(DownloadDlgActivity.class, i).setup().get();
		assertTrue("issue loaded", waitFor(() -> d.findViewById(R.id.dl_dlg_btn_panel).getVisibility() == View.VISIBLE));
		return d;
	}

	@Test
	public void downloadWithMediaIsQueuedForTheList() throws Exception {
		final MagazineActivity m = IssueListTest.openList();
		LoginActivity l = LoginTest.open(m, "Spring");
		DownloadDlgActivity d = dialog(l);
		assertEquals("Spring", ((TextView) d.findViewById(R.id.dl_dlg_issue_name)).getText().toString());
		CheckBox media = (CheckBox) d.findViewById(R.id.dl_dlg_media_check);
		assertEquals(View.VISIBLE, media.getVisibility());
		media.performClick();
		d.findViewById(R.id.dl_dlg_download_btn).performClick();
		// The dialog finishes as soon as download is pressed, and the media choice is stored as a
		// boolean in the shared preferences named by the prefix followed by 1.
		assertTrue(d.isFinishing());
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(LocalPreferences.PREFEX_NAME + "1", 0)
				.getBoolean(LocalPreferences.DOWNLOAD_ISSUE_WITH_MEDIA, false));

		// The list learns of the dialog only through a result, so the login intent's result is
		// delivered to it with RESULT_CANCELED, which is what makes it take the download up.
		shadowOf(m).receiveResult(l.getIntent(), Activity.RESULT_CANCELED, null);
		final Issue spring = (Issue) IssueListTest.list(m).getItemAtPosition(0);
		assertTrue("the list takes the download up", waitFor(() -> spring.isDownloaded()));
		// Once the list has taken the download over, the stored download issue id is back at -1.
		assertEquals(-1, LocalPreferences.getInstance().getDownloadIssueId());
	}

	/** A stored issue that can't be read back closes the dialog; an issue file that can't be parsed leaves no transaction open. */
	@Test
	public void unreadableIssueFailsAndLeavesTheDatabaseFree() throws Exception {
		DownloadDlgActivity first = dialog(LoginTest.open(IssueListTest.openList(), "Spring"));
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		ContentValues broken = new ContentValues();
		// A single zero byte replaces the stored value of issue 101, so a second dialog built from
		// the first one's intent can't read the issue back and has to finish.
		broken.put("value", new byte[] { 0 });
		db.update("issues", broken, "id=?", new String[] { "101" });
		final DownloadDlgActivity d = Robolectric.buildActivity(DownloadDlgActivity.class, first.getIntent()).setup().get();
		assertTrue(waitFor(() -> d.isFinishing()));

		// A stored issue downloads nothing: its group id is -1.
		IssueDownload load = new IssueDownload(101, new Handler(Looper.getMainLooper()), GalteRoApplication.getExternalFiles().getPath());
		ParallelDownloader.DownloadMemoryInfo dmi = new ParallelDownloader.DownloadMemoryInfo();
		dmi.groupId = -1;
		dmi.url = "a";
		dmi.user = new ArrayList<String>(Arrays.asList("a", "b"));
		// The issueid attribute is not a number, so the issue file can't be parsed, and the
		// assertion below shows that no database transaction is left open afterwards.
		dmi.data = "<issue issueid=\"x\"/>".getBytes();
		load.onDownloadToMemoryCompletionListener(dmi);
		assertFalse(db.inTransaction());
		// The load is a thread, and waiting for it to end keeps it from outliving the test.
		assertTrue(waitFor(() -> !load.isAlive()));
	}

	/** An answer that breaks off, or a success other than 200, loads nothing into memory. */
	@Test
	public void cutShortOrNonOkAnswerFailsToLoad() throws Exception {
		// Three raw answers: 3 body bytes against a declared Content-Length of 10; a chunked body
		// with one 5-byte chunk and no closing zero-length chunk before the connection closes; and
		// a 204 with no body. Each one must reach the error callback.
		String[] urls = { FullDownloadTest.serve("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc"),
				FullDownloadTest.serve("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nabcde\r\n"),
				FullDownloadTest.serve("HTTP/1.1 204 No Content\r\n\r\n") };
		Map<String, String> results = new HashMap<String, String>();
		ParallelDownloader pd = ParallelDownloader.getInstance();
		pd.addMemoryDownloadListener(new IOnDownloadToMemoryCompleteListener() {
			// Results are keyed by URL, so each answer is checked on its own whatever order the
			// callbacks come in.
			public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) { results.put(dmi.url, "loaded"); }
			public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) { results.put(dmi.url, "failed"); }
		});
		for (String u : urls) pd.downloadToMemory(u, null);
		assertTrue(waitFor(() -> results.size() == urls.length));
		for (String u : urls) assertEquals(u, "failed", results.get(u));
	}

	@Test
	public void issueWithoutMediaOffersNoMediaAndViewOnlineOpensThePages() throws Exception {
		// Registers coupon C-7 for issue 102 on the stub server, so that the login form typed
		// below can authorise it.
		server.registerCoupon(102, "C-7");
		MagazineActivity m = IssueListTest.openList();
		final LoginActivity l = LoginTest.open(m, "Summer");
		assertTrue(waitFor(() -> LoginTest.formShown(l)));
		LoginTest.type(l, R.id.cpIdText, "C-7");
		l.findViewById(R.id.authButton2).performClick();
		DownloadDlgActivity d = dialog(l);
		// The media check box is hidden for this issue, whereas the first test finds it visible
		// for the Spring issue.
		assertEquals(View.GONE, d.findViewById(R.id.dl_dlg_media_check).getVisibility());
		d.findViewById(R.id.dl_dlg_view_online_btn).performClick();
		Intent pages = shadowOf(d).getNextStartedActivity();
		assertEquals(PageActivity.class.getName(), LoginTest.className(pages));
		// The intent for the pages carries the issue id 102 and a start page of 0.
		assertEquals(102, pages.getIntExtra("issueId", 0));
		assertEquals(0, pages.getIntExtra("pageNum", -1));
		assertTrue(d.isFinishing());
	}

	@Test
	public void issueThatCannotBeLoadedClosesTheDialog() throws Exception {
		MagazineActivity m = IssueListTest.openList();
		// A first visit while the server is up lets the login screen remember the free access.
		// After the server stops, the login screen still goes straight to the dialog, which can't
		// load the issue and finishes without showing its buttons.
		LoginTest.next(LoginTest.open(m, "Spring"));
		server.stop();
		try {
			LoginActivity l = LoginTest.open(m, "Spring");
			Intent i = LoginTest.next(l);
			assertEquals("free access is remembered", DownloadDlgActivity.class.getName(), LoginTest.className(i));
			final DownloadDlgActivity d = Robolectric.buildActivity(DownloadDlgActivity.class, i).setup().get();
			assertTrue(waitFor(() -> d.isFinishing()));
			assertFalse(d.findViewById(R.id.dl_dlg_btn_panel).getVisibility() == View.VISIBLE);
		} finally {
			// Restarting the server in finally keeps the shared server up for the next test even
			// when an assertion fails.
			startServer();
		}
	}
}
