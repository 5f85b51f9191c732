/*
 * Checks the issue list: its covers, its title filter, the alert when no list comes, the offline
 * list, and rotation between a grid and a gallery. openList() builds the list screen and waits for
 * its four issues, list() reads the one view id that holds either layout, and filter() types a
 * title and returns the names that remain. Tests that stop the server restart it in a finally
 * block, because the other tests need it. Connectivity changes reach the list either as a
 * broadcast carrying a disconnected network, with the main looper idled so the receiver runs, or
 * as the active network set before the list opens.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;

import com.calretra.calretra.R;
import com.galtero.origin.ConnectivityMon;
import com.galtero.origin.IOnConnectivityChangedListener;
import com.galtero.structure.Issue;
import com.galtero.ui.adapter.IssueAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 2, 3 and 4: the issue list, its title filter and the offline list. */
public class IssueListTest extends AppTest {

	static MagazineActivity openList() throws Exception {
		final MagazineActivity m = Robolectric.buildActivity(MagazineActivity.class).setup().get();
		// The list loads in the background, so the wait ends only once all four issues are in the
		// adapter.
		assertTrue("issue list shown", waitFor(() -> list(m).getCount() == 4));
		return m;
	}

	static AdapterView<?> list(MagazineActivity m) {
		// The same id holds a GridView in portrait and a Gallery in landscape, so only AdapterView
		// is assumed.
		return (AdapterView<?>) m.findViewById(R.id.main_issues);
	}

	static String filter(MagazineActivity m, String text) {
		EditText field = (EditText) m.findViewById(R.id.search_titles);
		field.setText(text);
		// The done action is what applies the filter; setting the text alone is not relied on.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list(m).getCount(); i++) {
			names.append(((Issue) list(m).getItemAtPosition(i)).getName()).append(' ');
		}
		// Names are joined by spaces and the trailing one is trimmed, so an empty list gives an
		// empty string.
		return names.toString().trim();
	}

	@Test
	public void listsTheIssuesWithTheirCovers() throws Exception {
		MagazineActivity m = openList();
		Issue first = (Issue) list(m).getItemAtPosition(0);
		assertEquals("Spring", first.getName());
		// The cover path must point at a file that is not empty, so the cover was stored before
		// the list showed.
		assertTrue(new java.io.File(first.getCover()).length() > 0);
	}

	/**
	 * A right-to-left grid of three covers pads its last row with the placeholder. A cover exactly
	 * as wide as its cell, beside a taller one, is shown as decoded and stays drawable; the
	 * placeholder's view, reused for an issue, is enabled again.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void coverOfTheCellsWidthStaysDrawableAndAReusedPlaceholderIsEnabled() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		List<Issue> issues = new ArrayList<Issue>();
		for (int i = 0; i < 3; i++) {
			File cover = new File(c.getCacheDir(), "cell" + i + ".png");
			FileOutputStream out = new FileOutputStream(cover);
			// Cover 0 is 140 by 200 and the others are 140 by 300, so each is as wide as a
			// 140-pixel cell, and the first is shorter than its neighbours.
			Bitmap.createBitmap(140, i == 0 ? 200 : 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// The covers are written at full quality so that decoding returns those exact sizes.
			issues.add(new Issue(1, 201 + i, "Cell " + i, cover.getPath(), null));
		}
		IssueAdapter adapter = new IssueAdapter(c, issues, true, Configuration.ORIENTATION_PORTRAIT);
		adapter.setConnectivity(true);
		GridView grid = new GridView(c);
		grid.layout(0, 0, 320, 480); // cells of 320 / 2 - 20 = 140
		ImageView first = (ImageView) adapter.getView(1, null, grid);
		// The first cover's drawn bitmap must still be usable, not recycled after scaling to a
		// width it already had.
		assertFalse(((BitmapDrawable) first.getDrawable()).getBitmap().isRecycled());
		View cell = adapter.getView(2, null, grid);
		// Position 2 is the padding cell and is shown disabled.
		assertFalse(cell.isEnabled());
		// Passing the padding cell's view back for position 3, which is an issue, must enable it
		// again.
		assertTrue(adapter.getView(3, cell, grid).isEnabled());
	}

	static NetworkInfo off() {
		// A disconnected Wi-Fi network, used both as a broadcast extra and as the active network.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void noListGivesTheAlert() throws Exception {
		server.stop();
		try {
			MagazineActivity m = Robolectric.buildActivity(MagazineActivity.class).setup().get();
			final String error = RuntimeEnvironment.getApplication().getString(R.string.issueListErrorString);
			// The latest dialog must be an AlertDialog whose message equals the app's list error
			// string; getMessage is compared as a string because it returns a CharSequence.
			assertTrue("the alert on top", waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
					&& error.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()))));
			// Cancelling the alert must finish the list screen.
			ShadowDialog.getLatestDialog().cancel();
			assertTrue("cancelling closes the list", waitFor(() -> m.isFinishing()));
		} finally {
			// Restarted even when an assertion fails, so the next test finds the server.
			startServer();
		}
	}

	@Test
	public void titleFilterKeepsTheWordOrder() throws Exception {
		MagazineActivity m = openList();
		// The lowercase filter matches the capitalised title, and only one issue keeps it.
		assertEquals("Summer", filter(m, "sum"));
		// An empty filter brings back all four issues in their original order.
		assertEquals("Spring Summer Autumn Winter", filter(m, ""));
	}

	@Test
	public void offlineListsOnlyDownloadedIssues() throws Exception {
		MagazineActivity m = openList();
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, off());
		RuntimeEnvironment.getApplication().sendBroadcast(change);
		// The broadcast is delivered only once the main looper runs its queue.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// No issue was downloaded, so the offline list is empty.
		assertEquals(0, list(m).getCount());
	}

	/** A listener that leaves in its callback lets the others, the list among them, hear the change. */
	@Test
	public void listenerLeavingOnAChangeLetsTheListFollow() throws Exception {
		final ConnectivityMon mon = ConnectivityMon.getInstance();
		// This listener is registered before the list and removes itself during the callback; the
		// list must still be told of the change.
		mon.addListener(new IOnConnectivityChangedListener() {
			public void onConnectivityChanged(boolean connected) { mon.removeListener(this); }
		});
		MagazineActivity m = openList();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, off()));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, list(m).getCount());
	}

	@Test
	public void offlineStartDrawsTheDownloadedCoverAtItsOnlineSize() throws Exception {
		MagazineActivity m = openList();
		// Issue 101 is downloaded in full, five pages, so its cover is stored on the device.
		FullDownloadTest.download(m, ReadingTest.openDialog(m, 101));
		FullDownloadTest.downloaded(m, 101, 5);
		// The cover's width while online is kept as the reference.
		int online = FullDownloadTest.cover(m, 101).getDrawable().getIntrinsicWidth();
		shutdownApp();
		server.stop();
		// The active network is set before the list opens, so it starts offline rather than
		// hearing a change.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(off());
		try {
			MagazineActivity o = Robolectric.buildActivity(MagazineActivity.class).setup().get();
			assertTrue(waitFor(() -> FullDownloadTest.cover(o, 101) != null));
			// The stored cover must be decoded at the same intrinsic width as the online one.
			assertEquals(online, FullDownloadTest.cover(o, 101).getDrawable().getIntrinsicWidth());
		} finally {
			startServer();
		}
	}

	@Test
	public void listSurvivesRotationBothWays() throws Exception {
		ActivityController<MagazineActivity> c = Robolectric.buildActivity(MagazineActivity.class).setup();
		assertTrue(waitFor(() -> list(c.get()).getCount() == 4));
		// The qualifiers take effect only on recreate: landscape must bring a Gallery and portrait
		// a GridView, each with the four issues.
		RuntimeEnvironment.setQualifiers("land");
		c.recreate();
		assertTrue("gallery", waitFor(() -> list(c.get()) instanceof Gallery && list(c.get()).getCount() == 4));
		RuntimeEnvironment.setQualifiers("port");
		c.recreate();
		assertTrue("grid", waitFor(() -> list(c.get()) instanceof GridView && list(c.get()).getCount() == 4));
	}
}
