/*
 * Tests the full-issue download run by FullIssueDownloadProcessor: started from the download
 * dialog, shown as progress on the issue's cover in the list, resumed after the app is shut down
 * and opened again, and read offline afterwards. The helpers find a cover by the Issue in each
 * list child's tag, press download and hand the list the dialog's result, then wait until the
 * processor reports the issue loaded and the cover has left indicator mode. Lower-level tests feed
 * ParallelDownloader a raw answer from serve, seed FileCache rows directly, or turn one page file
 * into a failure, to check that the download still ends.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AdapterView;

import com.calretra.calretra.R;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.LinkDB;
import com.galtero.downloader.LinkDownloader;
import com.galtero.origin.FileCache;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Issue;
import com.galtero.structure.links.Link;
import com.galtero.ui.IssueView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 8: the full-issue download, its progress on the cover, its resumption, the downloaded issue. */
public class FullDownloadTest extends AppTest {

	static IssueView cover(MagazineActivity m, int issueId) {
		AdapterView<?> list = IssueListTest.list(m);
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			// Only the children currently laid out are searched, so null means that the cover is
			// not among them.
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
		// A download counts as started once the processor has queued issues or holds full issues.
		assertTrue("download started", waitFor(() -> processor().getQueuedIssuesInfo() != null || processor().hasFullIssues()));
	}

	/** Waits for the download to end, then checks the progress the cover showed. */
	static void downloaded(MagazineActivity m, int issueId, int pages) throws Exception {
		// Being loaded is not enough: the cover must also have left indicator mode before its page
		// counter is read.
		assertTrue("downloaded", waitFor(() -> processor().isAlreadyLoaded(issueId) && !cover(m, issueId).isIndicatorMode()));
		IssueView iv = cover(m, issueId);
		// For issue 101 with 5 pages, the counter must read 5/5.
		assertEquals(pages + "/" + pages, iv.getCurrentPage() + "/" + iv.getNumPages());
		assertTrue(((Issue) iv.getTag()).isDownloaded());
	}

	/** Opens the downloaded issue from the list, offline: no help; the interstitials asked for are kept. */
	static PageActivity openFromList(MagazineActivity m, int issueId, List<Intent> shown) throws Exception {
		AdapterView<?> list = IssueListTest.list(m);
		IssueView iv = cover(m, issueId);
		list.performItemClick(iv, list.indexOfChild(iv), 0);
		PageActivity page = ReadingTest.next(m, PageActivity.class);
		List<Intent> others = new ArrayList<Intent>();
		assertTrue("page shown", waitFor(() -> {
			// Every poll adds the interstitials asked for to shown and collects any other screen
			// the page started in others, and the assertion below requires others to stay empty.
			shown.addAll(InterstitialTest.interstitials(page, others));
			return ReadingTest.pageName(page).length() > 0;
		}));
		assertTrue("no help offline", others.isEmpty());
		return page;
	}

	@Test
	public void downloadsAndOpensOfflineAtTheSavedPage() throws Exception {
		MagazineActivity m = IssueListTest.openList();
		download(m, ReadingTest.openDialog(m, 101));
		downloaded(m, 101, 5);
		server.stop();
		// A disconnected Wi-Fi network info is broadcast as a connectivity change, so the app sees
		// itself as offline as well as losing the stopped server.
		NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, off));
		try {
			// Offline, the list holds only the downloaded issue.
			assertTrue("offline list", waitFor(() -> IssueListTest.list(m).getCount() == 1 && cover(m, 101) != null));
			List<Intent> shown = new ArrayList<Intent>();
			PageActivity page = openFromList(m, 101, shown);
			assertEquals("Cover / 5", ReadingTest.pageName(page));
			// Ends as soon as shown holds an interstitial, whether openFromList already collected
			// it or this poll adds it.
			assertTrue(waitFor(() -> shown.addAll(InterstitialTest.interstitials(page, new ArrayList<Intent>())) || !shown.isEmpty()));
			Robolectric.buildActivity(InterstitialActivity.class, shown.get(0)).setup().get().findViewById(R.id.interstitialCloseButton).performClick();
			ReadingTest.locate(page, 2);
			assertTrue(waitFor(() -> ReadingTest.pageName(page).equals("Interview / 5")));
			page.finish();
			// Reopening from the list restores the page that was left, and the size of 1 shows
			// that the cover interstitial was not asked for again.
			assertEquals("Interview / 5", ReadingTest.pageName(openFromList(m, 101, shown)));
			assertEquals("cover interstitial shown once", 1, shown.size());
		} finally {
			startServer();
		}
	}

	/** Answers one request with the raw answer given, then closes the connection; returns the URL. */
	static String serve(String answer) throws IOException {
		// Port 0 lets the system choose a free port, so several serve calls never clash.
		ServerSocket socket = new ServerSocket(0);
		new Thread(() -> {
			try (ServerSocket s = socket; Socket c = s.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
				// Reads and drops the request line and headers up to the blank line, and
				// try-with-resources closes both sockets right after the answer is written, which
				// cuts off any answer shorter than it declares.
				for (String l; (l = in.readLine()) != null && !l.isEmpty(); ) ;
				c.getOutputStream().write(answer.getBytes());
			} catch (IOException e) {
			}
		}).start();
		return "http://localhost:" + socket.getLocalPort() + "/file";
	}

	/** A file whose answer breaks off, with no length given, is reported failed and not cached. */
	@Test
	public void cutShortFileIsReportedFailedAndNotCached() throws Exception {
		String url = serve("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nabcde\r\n");
		String[] result = new String[1];
		ParallelDownloader pd = ParallelDownloader.getInstance();
		pd.addListener(new IOnDownloadCompleteListener() {
			public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) { result[0] = "ready"; }
			public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) { result[0] = "failed"; }
			public void onNoSDCardListener() { }
		});
		pd.download(url, true, -1);
		assertTrue(waitFor(() -> result[0] != null));
		assertEquals("failed", result[0]);
		// The failed file leaves nothing in the cache for its URL.
		assertNull(FileCache.getInstance().checkFile(url));
	}

	/** An issue's file is found though a temporary row of its URL, whose file is gone, comes first. */
	@Test
	public void issueFileIsFoundBesideAStaleTemporaryRow() throws Exception {
		FileCache cache = FileCache.getInstance();
		String url = "http://localhost:8431/media/a1.png";
		// Two rows for the same URL are stored in this order: a temporary one first, then one kept
		// for issue 101.
		FileCache.CachedFileInfo temporary = cache.new CachedFileInfo(url), kept = cache.new CachedFileInfo(101, true, url);
		for (FileCache.CachedFileInfo f : new FileCache.CachedFileInfo[] { temporary, kept }) {
			// Each file gets 3 bytes so that updateFileSize records a size before the row is
			// stored.
			Files.write(new File(f.getFileName()).toPath(), new byte[] { 1, 2, 3 });
			f.updateFileSize();
			cache.storeFileInCache(f);
		}
		// Deleting only the temporary file leaves its row pointing at nothing, and checkFile has
		// to pass over that row to reach the kept one.
		new File(temporary.getFileName()).delete();
		FileCache.CachedFileInfo found = cache.checkFile(url);
		assertEquals(kept.getFileName(), found == null ? null : found.getFileName());
	}

	/**
	 * A page file that the downloader reports failed leaves its page uncounted: once the other files
	 * are in, the issue is loaded again and ends with the file that is there. A page image not cached
	 * has no file name.
	 */
	@Test
	public void downloadWithAFailedPageFileEnds() throws Exception {
		MagazineActivity m = IssueListTest.openList();
		DownloadDlgActivity dlg = ReadingTest.openDialog(m, 101);
		// Before the download, page index 4 of issue 101 has no URL, because its image is not
		// cached.
		assertNull(processor().getPageUrlByIdIndex(101, 4));
		final boolean[] failed = new boolean[1];
		// listed before the processor, it turns the first page file that comes in into a failure
		ParallelDownloader.getInstance().addListener(new IOnDownloadCompleteListener() {
			public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
				// Matches the first completed file under img, thumb or pdf whose name is 10102 to
				// 10105, and failed[0] keeps it to that one file.
				if (!failed[0] && dsi.url.matches(".*/(img|thumb|pdf)/1010[2-5]\\..*")) {
					failed[0] = true;
					// The processor is told of a failure first, and the group id is then set to -1
					// before the processor's own listener, registered later, receives the same
					// completion.
					processor().onErrorDownloadListener(dsi);
					dsi.groupId = -1;
				}
			}

			public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
			}

			public void onNoSDCardListener() {
			}
		});
		download(m, dlg);
		assertTrue("downloaded", waitFor(() -> processor().isAlreadyLoaded(101)));
		assertTrue(failed[0]);
		// Once the issue is loaded again, page index 4 has a URL.
		assertNotNull(processor().getPageUrlByIdIndex(101, 4));
	}

	/** The links that the reading stored, with their icons, are not loaded again, and the download still ends. */
	@Test
	public void issueReadOnlineBeforeDownloadsWhole() throws Exception {
		MagazineActivity m = IssueListTest.openList();
		ReadingTest.read(m, 101);
		assertTrue("links stored", waitFor(() -> {
			for (int id : new int[] { 10101, 90101, 10102, 10103, 10104 }) {
				List<Link> links = LinkDB.checkLinkDB(id);
				// Every listed id must have its links stored and their media files verified before
				// the download is started.
				if (links == null || !LinkDownloader.mediaFilesLoad(101, links, LinkDownloader.MEDIA_PROCESSING_VERIFY)) return false;
			}
			return true;
		}));
		download(m, ReadingTest.openDialog(m, 101));
		downloaded(m, 101, 5);
	}

	@Test
	public void failedDownloadResumesAfterRestart() throws Exception {
		MagazineActivity m = IssueListTest.openList();
		DownloadDlgActivity dlg = ReadingTest.openDialog(m, 101);
		// Stopping the server after the dialog has loaded the issue makes the download fail, so
		// the cover stays in indicator mode and the issue is not loaded.
		server.stop();
		try {
			download(m, dlg);
			assertTrue(waitFor(() -> cover(m, 101).isIndicatorMode()));
			assertFalse(processor().isAlreadyLoaded(101));
		} finally {
			startServer();
		}
		// shutdownApp stops the singletons as at exit, and the list opened afterwards, with the
		// server back, must resume the download and finish it at 5/5.
		shutdownApp();
		downloaded(IssueListTest.openList(), 101, 5);
	}
}
