/*
 * Tests favourites. A press on a page's top-right corner opens a dialog that adds the page with a
 * note, and a second press removes it. A list screen reached from the menu shows the favourites of
 * all issues and can open one on the pages or delete the checked rows. Native graphics mode lets
 * the page's image layer draw into a real bitmap, so its bounds are known and the corner can be
 * hit in view coordinates. pick hands the list screen's result back to the page activity by hand.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.db.LocalPreferences;
import com.galtero.ui.layer.PageViewLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Job 11: favourites, added with a note from the page, listed across issues, opened, deleted. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesTest extends AppTest {

	static AdapterView<?> gallery(PageActivity p) {
		return (AdapterView<?>) p.findViewById(R.id.page_gallery);
	}

	static PageViewLayout shownPage(AdapterView<?> g, int page) {
		// Returns the page layout only when the selected view shows the wanted page, and null
		// otherwise.
		View c = g.getSelectedItemPosition() == page ? g.getSelectedView() : null;
		return c == null ? null : (PageViewLayout) c.findViewById(R.id.page_layout);
	}

	static void draw(View v) {
		// The bitmap matches the view's size, and the image layer is drawn this way before its
		// bounds are read.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Shows the page and presses its favourite corner, top right, once the page is drawn to scale. */
	static void pressFavoriteCorner(final PageActivity p, final int page) throws Exception {
		PageLinksTest.show(p, page);
		assertTrue("corner pressed", waitFor(() -> {
			PageViewLayout l = shownPage(gallery(p), page);
			draw(l.getImageLayer());
			// the picture is drawn to scale and centred
			android.graphics.Rect b = l.getImageLayer().getBounds();
			// Bounds 4 px wide or less are taken as not drawn yet, and the wait goes on to the
			// next round.
			if (b.width() <= 4) return false;
			// The picture is fitted by the smaller ratio and centred, so its right edge lies at
			// (view width + scale × picture width) / 2. For a 1000×1200 view and a 400×600
			// picture, scale = min(2.5, 2) = 2 and the right edge is at 900, so the touch goes to
			// x 897, y 3.
			float scale = Math.min((float) l.getWidth() / b.width(), (float) l.getHeight() / b.height());
			// Only a touch down is sent, and a true return from dispatchTouchEvent ends the wait;
			// otherwise the next round tries again.
			return l.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (l.getWidth() + scale * b.width()) / 2 - 3, 3, 0));
		}));
	}

	static void addFavorite(PageActivity p, int page, String note) throws Exception {
		pressFavoriteCorner(p, page);
		// The add dialog is taken as the latest dialog shown, which the corner press opened.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.add_favorite_comment)).setText(note);
		d.findViewById(R.id.add_favorite_done).performClick();
	}

	static ListView favorites(PageActivity p) throws Exception {
		shadowOf(p).clickMenuItem(R.id.mi_my_favorites);
		MyFavoritesActivity f = open(p, MyFavoritesActivity.class);
		return (ListView) f.findViewById(R.id.my_favorite_list);
	}

	/** Taps the favourite in the row and hands it back to the pages, as the system does. */
	static void pick(PageActivity p, ListView list, int row) {
		list.getChildAt(row).performClick();
		MyFavoritesActivity f = (MyFavoritesActivity) list.getContext();
		assertTrue(f.isFinishing());
		// Passes the list screen's result code and intent to the pages, as the system would on
		// return.
		shadowOf(p).receiveResult(f.getIntent(), shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void addsAPageWithANoteAndOpensItFromTheList() throws Exception {
		PageActivity p = openIssue(0);
		addFavorite(p, 2, "Read later");
		// Going back to page 0 first means the later wait for position 2 proves that the pick
		// reopened the favourite's page.
		gallery(p).setSelection(0);
		ListView list = favorites(p);
		assertEquals(1, list.getCount());
		View row = list.getChildAt(0);
		assertEquals("Spring", text(row, R.id.my_favorite_issue));
		assertEquals("Interview", text(row, R.id.my_favorite_page));
		assertEquals("Read later", text(row, R.id.my_favorite_comment));
		pick(p, list, 0);
		final AdapterView<?> g = gallery(p);
		assertTrue(waitFor(() -> g.getSelectedItemPosition() == 2));
	}

	/** A right-to-left spread holds on its right the page before its left one: the right corner adds that page. */
	@Test
	public void rightCornerOfARightToLeftSpreadAddsItsPage() throws Exception {
		LocalPreferences.getInstance().putHelpDontNextShow(true);
		MagazineActivity m = IssueListTest.openList();
		// The landscape qualifier is set after the list opens, and issue 103 is read from there
		// and shown at page 1.
		RuntimeEnvironment.setQualifiers("+land");
		final PageActivity p = PageLinksTest.show(ReadingTest.read(m, 103), 1);
		assertTrue("corner pressed", waitFor(() -> {
			PageViewLayout l = (PageViewLayout) gallery(p).getSelectedView().findViewById(R.id.page_layout);
			draw(l.getImageLayer());
			android.graphics.Rect b = l.getImageLayer().getBounds();
			if (b.width() <= 8) return false;
			float scale = Math.min((float) l.getWidth() / b.width(), (float) l.getHeight() / b.height());
			// This touch sits 3 px inside the picture's top right and also allows for the vertical
			// offset: y = (view height − scale × picture height) / 2 + 3.
			return l.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (l.getWidth() + scale * b.width()) / 2 - 3, (l.getHeight() - scale * b.height()) / 2 + 3, 0));
		}));
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.add_favorite_comment)).setText("Forest walk");
		d.findViewById(R.id.add_favorite_done).performClick();
		// The page stored is the one on the spread's right, listed by its page name.
		assertEquals("Forest", text(favorites(p).getChildAt(0), R.id.my_favorite_page));
	}

	@Test
	public void thumbsAfterAFavoriteOfAnotherIssueShowThatIssue() throws Exception {
		addFavorite(openIssue(0), 2, "Interview");
		PageActivity p = openIssue(2);
		final AdapterView<?> g = gallery(p);
		// Keeps the gallery's adapter from before the pick, so a different adapter shows that the
		// favourite's issue replaced the open one.
		final Object autumn = g.getAdapter();
		pick(p, favorites(p), 0);
		assertTrue(waitFor(() -> g.getAdapter() != autumn));
		// The thumbnails screen opened afterwards carries issue 101, the favourite's issue, and
		// not the issue that was opened second.
		assertEquals(101, ThumbsTest.thumbs(p).getIntent().getIntExtra("issueId", 0));
	}

	@Test
	public void secondPressRemovesCancelAddsNothingAndCheckedRowsGo() throws Exception {
		PageActivity p = openIssue(0);
		addFavorite(p, 1, "one");
		addFavorite(p, 2, "two");
		addFavorite(p, 3, "three");
		// The second press on page 1 removes that favourite, and the press on page 4 opens the
		// dialog, which is then cancelled, leaving only "two" and "three".
		pressFavoriteCorner(p, 1);
		pressFavoriteCorner(p, 4);
		ShadowDialog.getLatestDialog().findViewById(R.id.add_favorite_cencel).performClick();
		ListView list = favorites(p);
		assertEquals(2, list.getCount());
		assertEquals("two", text(list.getChildAt(0), R.id.my_favorite_comment));
		// With row 0 checked, pressing row 1's delete button empties the list, and opening the
		// list again confirms that the deletions were stored.
		list.getChildAt(0).findViewById(R.id.my_favorite_check).performClick();
		list.getChildAt(1).findViewById(R.id.my_favorite_delete_btn).performClick();
		assertEquals(0, list.getCount());
		assertEquals(0, favorites(p).getCount());
	}
}
