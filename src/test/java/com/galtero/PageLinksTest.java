/*
 * Checks what the links on issue pages do when the page's links layer is touched. Helpers open a
 * free issue online with help turned off, move the gallery to a page, and draw frames until the
 * page shows. They then tap a link at the screen position that the layer's Scaler gives for its
 * page coordinates and read the result: a deck panel, a browser question, or a started screen. The
 * class runs on a 480 by 800 dp screen, and some tests switch to a small or landscape one. Other
 * tests parse link XML directly, or drive the link downloader and the deck's players without a
 * page screen.
 */
package com.galtero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.db.LocalPreferences;
import com.galtero.structure.Issue;
import com.galtero.structure.links.Link;
import com.galtero.ui.action.WebAction;
import com.galtero.ui.adapter.PageAdapter;
import com.galtero.ui.layer.PageViewLayout;
import com.galtero.ui.mediadeck.GalleryLandscapeDeck;
import com.galtero.ui.mediadeck.MediaDeckAudioPlayer;
import com.galtero.ui.mediadeck.MediaDeckVideoPlayer;
import com.galtero.ui.layer.Scaler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galtero.downloader.ContentsDownloader;
import com.galtero.downloader.ILinkLoadListener;
import com.galtero.downloader.LinkDownloader;
import com.galtero.downloader.LinkFactory;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 10: the links of a page, tapped as the page's links layer receives a touch. */
@Config(qualifiers = "w480dp-h800dp")
public class PageLinksTest extends AppTest {

	/** Opens the free issue from the list, online, at its first page; the help was turned off. */
	static PageActivity openPages(int issueId) throws Exception {
		// With help turned off, the dialog leads straight to the pages.
		LocalPreferences.getInstance().putHelpDontNextShow(true);
		DownloadDlgActivity dlg = dialog(IssueListTest.openList(), issueId);
		dlg.findViewById(R.id.dl_dlg_view_online_btn).performClick();
		return show(AppTest.<PageActivity>follow(dlg), 0);
	}

	/** Taps the issue's cover in the list: the download dialog of a free issue, once loaded. */
	static DownloadDlgActivity dialog(MagazineActivity m, int issueId) throws Exception {
		AdapterView<?> list = IssueListTest.list(m);
		// Items are matched by their view's Issue tag, so only laid-out children can be tapped.
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			if (((Issue) v.getTag()).getId() == issueId) list.performItemClick(v, i, i);
		}
		final LoginActivity login = follow(m);
		assertTrue(waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
		final DownloadDlgActivity dlg = follow(login);
		// The dialog is ready once its button panel shows.
		assertTrue(waitFor(() -> dlg.findViewById(R.id.dl_dlg_btn_panel).getVisibility() == View.VISIBLE));
		return dlg;
	}

	static AdapterView<?> gallery(PageActivity p) {
		return (AdapterView<?>) p.findViewById(R.id.page_gallery);
	}

	/** One frame of the device: the screen is drawn and 50 ms pass. */
	static boolean frame(Activity a) {
		draw(a.getWindow().getDecorView());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// Returns true so it can be chained with && inside waitFor conditions, drawing a frame on
		// each poll.
		return true;
	}

	static void draw(View v) {
		// The view must be laid out, since a bitmap of zero width or height cannot be made.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Swipes, once the issue's pages are listed, to the page of that index unless it shows, and waits until it shows with its links. */
	static PageActivity show(final PageActivity p, final int index) throws Exception {
		assertTrue("pages listed", waitFor(() -> gallery(p).getAdapter() != null));
		final PageAdapter a = (PageAdapter) gallery(p).getAdapter();
		// getPosition maps an issue page index to its gallery position, which differs in
		// right-to-left issues and spreads; the selection is set only when it differs, so a page
		// already shown is not reloaded.
		if (gallery(p).getSelectedItemPosition() != a.getPosition(index)) gallery(p).setSelection(a.getPosition(index));
		assertTrue("page " + index + " shown", waitFor(() -> frame(p) && shows(p, index)));
		return p;
	}

	static boolean shows(PageActivity p, int index) {
		PageAdapter a = (PageAdapter) gallery(p).getAdapter();
		// A page counts as shown when the adapter has it, its state is 1, and the gallery's
		// selection is the page's position.
		return a != null && a.getPage(index) != null && a.getPage(index).getState() == 1 && gallery(p).getSelectedItemPosition() == a.getPosition(index);
	}

	/**
	 * Touches the middle of a link of the shown page. The links layer takes its scale when it is
	 * drawn while it shows, which Robolectric's animations pass by: it is drawn here until it has.
	 */
	static void tap(final PageActivity p, int index, int link) throws Exception {
		// A one-element array lets the lambda hand the layout back out.
		final PageViewLayout[] layout = new PageViewLayout[1];
		// Each poll draws a frame and the links layer until its Scaler has a positive width,
		// because touches are mapped through it.
		assertTrue("links layer drawn", waitFor(() -> {
			frame(p);
			layout[0] = (PageViewLayout) gallery(p).getSelectedView().findViewById(R.id.page_layout);
			draw(p.getWindow().getDecorView());
			draw(layout[0].getLinksLayer());
			return layout[0].getLinksLayer().getScaler() != null && layout[0].getLinksLayer().getScaler().getiWidth() > 0;
		}));
		PageAdapter a = (PageAdapter) gallery(p).getAdapter();
		Link l = a.getPage(index).getLinkAt(link);
		// the right page of a spread lies one page width further
		float right = a.getIssueIndex(gallery(p).getSelectedItemPosition()) == index ? 0 : a.getPage(index).getLargeViewWidth();
		Scaler s = layout[0].getLinksLayer().getScaler();
		// Coordinates are taken at the middle of the link's box: for example, x1 = 10 and x2 = 30
		// on a left page give 20, which the Scaler turns into screen pixels.
		int x = s.getScreenX(right + (l.getX1() + l.getX2()) / 2), y = s.getScreenY((l.getY1() + l.getY2()) / 2);
		long t = SystemClock.uptimeMillis();
		// Only a down event is sent; the frame after it lets the action run.
		layout[0].dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		frame(p);
	}

	/** What the deck shows, then the deck is closed by its close button. */
	static View deckShows(PageActivity p, int id) {
		assertEquals(View.VISIBLE, p.getDeck().getVisibility());
		LinearLayout content = p.getDeck().getContent();
		// An id of 0 means no id to look for, so the last child added to the deck is taken, for
		// example a web view.
		View shown = id == 0 ? content.getChildAt(content.getChildCount() - 1) : content.findViewById(id);
		assertNotNull(shown);
		p.getDeck().findViewById(R.id.mdp_closeButton).performClick();
		// Closing empties the deck's content, so a later tap starts from an empty deck.
		assertEquals(0, content.getChildCount());
		return shown;
	}

	/** The browser question is answered yes: the address goes to the browser. */
	static String browserAsked(PageActivity p) {
		AlertDialog ask = WebAction.getOpenInBrowserDialog();
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling delivers the browser start that the positive button posts.
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = started(p, Intent.ACTION_VIEW);
		return browser.getDataString();
	}

	/** The activity of that action started since the last look (the interstitials are started meanwhile). */
	static Intent started(Activity a, String action) {
		Intent found = null;
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
			// The whole queue is drained, and the last matching intent is kept; the match is
			// either the action or the component's class name.
			if (action.equals(i.getAction()) || i.getComponent() != null && action.equals(i.getComponent().getClassName())) found = i;
		}
		return found;
	}

	@Test
	public void eachLinkDoesItsAction() throws Exception {
		PageActivity p = openPages(101);
		// The cover's first link jumps the gallery to page 2.
		tap(p, 0, 0);
		assertEquals(((PageAdapter) gallery(p).getAdapter()).getPosition(2), gallery(p).getSelectedItemPosition());
		show(p, 1);
		tap(p, 1, 0);
		// The article opens in the deck, with its title.
		assertEquals("Editorial", ((TextView) deckShows(p, R.id.md_article_title)).getText().toString());
		tap(p, 1, 1);
		// A mail link asks before opening in the browser.
		assertEquals("mailto:ed@demo.test", browserAsked(p));
		show(p, 2);
		tap(p, 2, 0);
		deckShows(p, R.id.audio_play);
		tap(p, 2, 1);
		assertEquals("http://localhost:8431/web/acme.html", browserAsked(p));
		show(p, 3);
		tap(p, 3, 0);
		deckShows(p, R.id.video);
		tap(p, 3, 1);
		// Page 3's second link loads its file in a web view inside the deck.
		assertEquals("http://localhost:8431/media/s1.swf", shadowOf((WebView) deckShows(p, 0)).getLastLoadedUrl());
		show(p, 4);
		tap(p, 4, 1);
		assertEquals("http://localhost:8431/web/brc.html", shadowOf((WebView) deckShows(p, 0)).getLastLoadedUrl());
		tap(p, 4, 2);
		assertEquals("http://localhost:8431/web/callback.html", shadowOf((WebView) deckShows(p, 0)).getLastLoadedUrl());
		tap(p, 4, 3);
		// Page 4's link 3 neither opens the deck nor starts the browser.
		assertEquals(View.GONE, p.getDeck().getVisibility());
		assertNull(started(p, Intent.ACTION_VIEW));
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp")
	public void smallScreensOpenOtherScreens() throws Exception {
		PageActivity p = show(openPages(101), 1);
		tap(p, 1, 0);
		// On a small screen the article opens as its own screen, not in the deck.
		Intent article = started(p, ArticleActivity.class.getName());
		assertEquals("Editorial", article.getStringExtra("articleTitle"));
		show(p, 2);
		tap(p, 2, 0);
		Intent audio = started(p, Intent.ACTION_VIEW);
		assertEquals("audio/*", audio.getType());
		assertEquals("http://localhost:8431/media/a1.mp3", audio.getDataString());
		show(p, 3);
		tap(p, 3, 0);
		// The video is handed to a player view by its type.
		assertEquals("video/*", started(p, Intent.ACTION_VIEW).getType());
		tap(p, 3, 1);
		assertEquals("http://localhost:8431/media/s1.swf", started(p, Intent.ACTION_VIEW).getDataString());
		show(p, 4);
		tap(p, 4, 1);
		// A web link that the larger screen showed in the deck goes to the browser here.
		assertEquals("http://localhost:8431/web/brc.html", started(p, Intent.ACTION_VIEW).getDataString());
	}

	/**
	 * The links of a page with an article and an audio link with its icon are reported once, when the
	 * stored article (in first), the icon and the audio (stored, or verified) are all in: the icon
	 * comes after the check, then, already stored, before it.
	 */
	@Test
	public void linksOfAPageAreReportedOnceAllTheirPartsAreIn() throws Exception {
		final boolean[] stored = new boolean[1];
		// The issue's contents are stored first, and the loop waits until the callback has run.
		ContentsDownloader.load(103, () -> stored[0] = true);
		assertTrue(waitFor(() -> stored[0]));
		// Verify, then permanently load, then verify again, so the last run finds the media that
		// the second run stored.
		for (final int mode : new int[] { LinkDownloader.MEDIA_PROCESSING_VERIFY, LinkDownloader.MEDIA_PROCESSING_PERMANENTLYLOAD, LinkDownloader.MEDIA_PROCESSING_VERIFY }) {
			// The stored link count of page 10303 is removed, so each run parses the page's links
			// again.
			GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB().delete("linksize", "pageid=?", new String[] { "10303" });
			final List<Boolean> reports = new ArrayList<Boolean>();
			LinkDownloader links = new LinkDownloader(103, mode);
			links.addListener(new ILinkLoadListener() {
				public void onLinksLoaded(int pageId, List<Link> l, boolean isRight) {
					// Each report records whether mediaFilesLoad finds every part of the links in
					// place for this mode.
					reports.add(LinkDownloader.mediaFilesLoad(103, l, mode));
				}

				public void onLinksLoadFails(int pageId) {
					reports.add(false);
				}
			});
			links.start(10303, true);
			// The wait ends at the first report and once the background work has stopped.
			assertTrue(waitFor(() -> !reports.isEmpty()) && backgroundStopped());
			// Idling lets any late second report arrive before the list is compared.
			shadowOf(Looper.getMainLooper()).idle();
			// Each mode must report once, with all parts in.
			assertEquals("mode " + mode, Arrays.asList(true), reports);
		}
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp")
	public void linkOnTheRightPageOfASpreadOpensTheDeckFromTheLeft() throws Exception {
		PageActivity p = show(openPages(101), 2);
		// In landscape, issue page 2 is the right half of the spread at the gallery position of
		// issue index 1.
		assertEquals(1, ((PageAdapter) gallery(p).getAdapter()).getIssueIndex(gallery(p).getSelectedItemPosition()));
		tap(p, 2, 0);
		assertNotNull(p.getDeck().getContent().findViewById(R.id.audio_play));
		// A link on the right page opens the deck from the left side.
		assertTrue(((GalleryLandscapeDeck) p.getDeck()).isDeckAppearsFromLeftSide());
		// closed, then shown again: the panel stays on its side
		p.getDeck().findViewById(R.id.mdl2_right_closeButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After closing and idling, showing the deck again must bring back the right panel, not
		// the left one.
		p.getDeck().setVisibility(View.VISIBLE);
		assertEquals(View.VISIBLE, p.getDeck().findViewById(R.id.mdl2_halfscreen_panel_right).getVisibility());
		assertEquals(View.GONE, p.getDeck().findViewById(R.id.mdl2_halfscreen_panel_left).getVisibility());
	}

	/**
	 * The deck's players as their media players drive them: the video's position follows its
	 * playback; after an audio playback error, a play tap and the next progress tick leave the
	 * released player alone (the player refuses any call then).
	 */
	@Test
	public void deckPlayersFollowTheirMediaPlayers() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every media player created from here on has its shadow collected, so the last one
		// belongs to the last player made.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		String url = "http://localhost:8431/media/v1.mp4";
		// The address is given a 60-second length with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout video = new LinearLayout(a);
		new MediaDeckVideoPlayer(video, null).setUrl(url);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		// After 2500 ms of playback the position reads 2 seconds, as the partial second is
		// dropped.
		assertEquals("00:02", ((TextView) video.findViewById(R.id.video_position)).getText().toString());

		LinearLayout audio = new LinearLayout(a);
		new MediaDeckAudioPlayer(audio, null).setUrl(url);
		final View play = audio.findViewById(R.id.audio_play);
		assertTrue("prepared", waitFor(() -> play.isEnabled()));
		ShadowMediaPlayer failed = players.get(players.size() - 1);
		// From here on, any call on the failed player fails the test, so the play tap and two
		// seconds of progress ticks must leave it alone; there is no assertion after them.
		failed.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		failed.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		play.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void linkXmlNeedsItsIdAlphaAndColourAndPrefersTheReportUrl() throws Exception {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		String xml = "<links><link link_id='1' type='1' url='http://localhost/a' report_url='http://localhost/ r?a=1' alpha='40' color='ff'/>"
				+ "<video link_id='2' mp4_url='v.mp4' jpg_url='v.png' alpha='40' color='FF6F00' x1='1' y1='2' x2='3' y2='4'/>"
				+ "<link type='1' url='http://localhost/b' alpha='40' color='ff'/>"
				+ "<link link_id='4' type='1' url='http://localhost/c' color='ff'/>"
				+ "<link link_id='5' type='1' url='http://localhost/d' alpha='40'/>"
				+ "<link link_id='6' type='9' url='http://localhost/e' alpha='40' color='ff'/></links>";
		// Of the six entries, the ones without link_id, without alpha, without color, or of type 9
		// are dropped, leaving two.
		List<Link> links = LinkFactory.parse(101, 10101, new ByteArrayInputStream(xml.getBytes("UTF-8")), db);
		assertEquals(2, links.size());
		// The hex colour ff becomes 0x0000ff and is made opaque as 0xff0000ff; the alpha attribute
		// does not change it.
		assertEquals(0xff0000ff, links.get(0).getColor());
		// The report address is used in place of url, with its space removed.
		assertEquals("http://localhost/r?a=1", links.get(0).getUrl());
		Link video = links.get(1);
		assertEquals(2, video.getType());
		assertEquals(0xffff6f00, video.getColor());
		// A video element has type 2 and takes its address from mp4_url.
		assertEquals("v.mp4", video.getUrl());
		assertEquals(4f, video.getY2(), 0f);
		Cursor c = db.rawQuery("select linksize from linksize where iid=101 and pageid=10101", null);
		assertTrue(c.moveToFirst());
		// The parse also stores the count of kept links for that issue and page.
		assertEquals(2, c.getInt(0));
		c.close();
		// A links element with no entries parses to null rather than an empty list.
		assertNull(LinkFactory.parse(101, 10101, new ByteArrayInputStream("<links></links>".getBytes("UTF-8")), db));
	}

	@Test
	public void pageLinkOfARightToLeftIssueJumpsToItsPage() throws Exception {
		PageActivity p = openPages(103);
		// In the right-to-left issue 103, the first page sits at gallery position 3.
		assertEquals(3, gallery(p).getSelectedItemPosition());
		tap(p, 0, 0);
		assertEquals(0, gallery(p).getSelectedItemPosition());
		// The jump lands at position 0, which holds issue page 3.
		assertTrue(waitFor(() -> frame(p) && shows(p, 3)));
	}

	@Test
	public void pageLinkOutsideThePreviewStays() throws Exception {
		LocalPreferences.getInstance().putHelpDontNextShow(true);
		MagazineActivity m = IssueListTest.openList();
		// The list's second child is tapped; the login screen must then offer a preview.
		IssueListTest.list(m).performItemClick(IssueListTest.list(m).getChildAt(1), 1, 1);
		final LoginActivity login = follow(m);
		assertTrue(waitFor(() -> login.findViewById(R.id.previewButton).getVisibility() == View.VISIBLE));
		login.findViewById(R.id.previewButton).performClick();
		assertTrue(waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
		PageActivity p = show(AppTest.<PageActivity>follow(login), 0);
		// The preview holds two pages.
		assertEquals(2, gallery(p).getCount());
		tap(p, 0, 0);
		// A link to a page outside the preview leaves page 0 shown.
		assertTrue(shows(p, 0));
	}
}
