package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.calretra.calretra.R;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.structure.Issue;
import com.galtero.ui.IssueView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Job 8: the full-issue download, its progress on the cover, its resumption, the downloaded issue. */
public class FullDownloadTest extends AppTest {

	static IssueView cover(MagazineActivity m, int issueId) {
		AdapterView<?> list = IssueListTest.list(m);
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			if (((Issue) v.getTag()).getId() == issueId) return (IssueView) v;
		}
		return null;
	}

	static FullIssueDownloadProcessor processor() {
		return FullIssueDownloadProcessor.getInstance();
	}

	/** Chooses "download" in the download dialog; the list gets the dialog's result and starts it. */
	static void download(MagazineActivity m, DownloadDlgActivity dlg) throws Exception {
		dlg.findViewById(R.id.dl_dlg_download_btn).performClick();
		assertTrue(dlg.isFinishing());
		shadowOf(m).receiveResult(new Intent(m, LoginActivity.class), Activity.RESULT_CANCELED, null);
		assertTrue("download started", waitFor(() -> processor().getQueuedIssuesInfo() != null || processor().hasFullIssues()));
	}

	/** Waits for the download to end, then checks the progress the cover showed. */
	static void downloaded(MagazineActivity m, int issueId, int pages) throws Exception {
		assertTrue("downloaded", waitFor(() -> processor().isAlreadyLoaded(issueId) && !cover(m, issueId).isIndicatorMode()));
		IssueView iv = cover(m, issueId);
		assertEquals(pages + "/" + pages, iv.getCurrentPage() + "/" + iv.getNumPages());
		assertTrue(((Issue) iv.getTag()).isDownloaded());
	}

	static PageActivity openFromList(MagazineActivity m, int issueId) throws Exception {
		AdapterView<?> list = IssueListTest.list(m);
		IssueView iv = cover(m, issueId);
		list.performItemClick(iv, list.indexOfChild(iv), 0);
		return ReadingTest.pages(m);
	}

	@Test
	public void downloadsAndOpensAtTheSavedPage() throws Exception {
		MagazineActivity m = IssueListTest.openList();
		download(m, ReadingTest.openDialog(m, 101));
		downloaded(m, 101, 5);
		server.stop();
		try {
			PageActivity page = openFromList(m, 101);
			assertEquals("Cover / 5", ReadingTest.pageName(page));
			List<Intent> shown = new ArrayList<Intent>(), others = new ArrayList<Intent>();
			assertTrue(waitFor(() -> shown.addAll(InterstitialTest.interstitials(page, others))));
			Robolectric.buildActivity(InterstitialActivity.class, shown.get(0)).setup().get().findViewById(R.id.interstitialCloseButton).performClick();
			ReadingTest.locate(page, 2);
			assertTrue(waitFor(() -> ReadingTest.pageName(page).equals("Interview / 5")));
			page.finish();
			PageActivity again = openFromList(m, 101);
			assertEquals("Interview / 5", ReadingTest.pageName(again));
			assertTrue("cover interstitial shown once", InterstitialTest.interstitials(again, others).isEmpty());
		} finally {
			startServer();
		}
	}

	@Test
	public void failedDownloadResumesAfterRestart() throws Exception {
		MagazineActivity m = IssueListTest.openList();
		DownloadDlgActivity dlg = ReadingTest.openDialog(m, 101);
		server.stop();
		try {
			download(m, dlg);
			assertTrue(waitFor(() -> cover(m, 101).isIndicatorMode()));
			assertFalse(processor().isAlreadyLoaded(101));
		} finally {
			startServer();
		}
		shutdownApp();
		downloaded(IssueListTest.openList(), 101, 5);
	}
}
