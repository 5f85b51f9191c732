/*
 * Tests an issue's thumbnail grid. The grid is opened from a page's navigator, and a tapped thumb
 * leads to its page. Thumbnails that come after one failed download still load. A negative page
 * number falls back to the first page. A paid issue's preview lists one grid entry. The static
 * helpers are shared with other test classes.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.calretra.calretra.R;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.ui.PageNavigator;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 12: the thumbnails of an issue; a tapped one opens its page. */
public class ThumbsTest extends AppTest {

	static ThumbPageActivity thumbs(PageActivity p) throws Exception {
		((PageNavigator) p.findViewById(R.id.pages_buttons)).getThumbsButton().performClick();
		return open(p, ThumbPageActivity.class);
	}

	static AdapterView<?> grid(ThumbPageActivity t) {
		return (AdapterView<?>) t.findViewById(R.id.page_thumbs);
	}

	@Test
	public void tappedThumbOpensItsPage() throws Exception {
		ThumbPageActivity t = thumbs(openIssue(0));
		final AdapterView<?> grid = grid(t);
		// Waits until the grid has a second column and that column's second image holds a
		// drawable, so the thumbnails are drawn before anything is tapped.
		assertTrue(waitFor(() -> grid.getChildCount() > 1
				&& ((ImageView) grid.getChildAt(1).findViewById(R.id.thumb2)).getDrawable() != null));
		View column = grid.getChildAt(1);
		// the finger goes down on the thumb before the grid takes the click
		column.findViewById(R.id.thumb2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		grid.performItemClick(column, 1, 1);
		PageActivity p = shown(open(t, PageActivity.class));
		assertEquals(3, ((AdapterView<?>) p.findViewById(R.id.page_gallery)).getSelectedItemPosition());
	}

	@Test
	public void thumbsLoadAfterTheFirstOneFailed() throws Exception {
		PageActivity p = openIssue(0);
		// With the server stopped, the first thumbnail download fails. The listener below restarts
		// the server from that error callback, so the later downloads find it running.
		server.stop();
		// the server is back right after the first thumbnail failed
		ParallelDownloader.getInstance().addListener(new IOnDownloadCompleteListener() {
			public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
			}

			public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
				try {
					// Only the first page's thumbnail restarts the server; other failures are
					// ignored. The checked exception is wrapped because the callback declares
					// none.
					if (dsi.url.endsWith("/thumb/10101.png")) startServer();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			public void onNoSDCardListener() {
			}
		});
		final AdapterView<?> grid = grid(thumbs(p));
		// Casting to BitmapDrawable and asking for its bitmap checks that real image data arrived
		// for thumb1 of the second column, not just some placeholder drawable.
		assertTrue("the other thumbnails", waitFor(() -> grid.getChildCount() > 1
				&& ((BitmapDrawable) ((ImageView) grid.getChildAt(1).findViewById(R.id.thumb1)).getDrawable()).getBitmap() != null));
	}

	@Test
	public void rightAddonPickedInPortraitOpensTheFirstPage() throws Exception {
		PageActivity p = openIssue(0);
		// as the thumbnails ask for the right addon's page
		PageActivity q = shown(Robolectric.buildActivity(PageActivity.class, new Intent(p, PageActivity.class).putExtra("issueId", 101)
				.putExtra("pageNum", -2).putExtra("isPageJumpReportSent", true).putExtra("PageJumpSource", "menu")).setup().get());
		assertEquals(0, ((AdapterView<?>) q.findViewById(R.id.page_gallery)).getSelectedItemPosition());
	}

	/** Opens the preview of the paid issue (Summer) from the list, help turned off. */
	static PageActivity preview() throws Exception {
		com.galtero.db.LocalPreferences.getInstance().putHelpDontNextShow(true);
		MagazineActivity m = IssueListTest.openList();
		AdapterView<?> list = IssueListTest.list(m);
		// Row 1 is taken to be the paid issue. The preview button is waited for because it is not
		// visible right after the login screen opens.
		list.performItemClick(list.getChildAt(1), 1, 1);
		final LoginActivity login = open(m, LoginActivity.class);
		assertTrue(waitFor(() -> login.findViewById(R.id.previewButton).getVisibility() == View.VISIBLE));
		login.findViewById(R.id.previewButton).performClick();
		return shown(open(login, PageActivity.class));
	}

	@Test
	public void previewShowsOnlyThePreviewPages() throws Exception {
		ThumbPageActivity t = thumbs(preview());
		final AdapterView<?> grid = grid(t);
		assertTrue(waitFor(() -> grid.getAdapter() != null));
		// A count of 1 is expected for the preview, while the full issue fills more than one
		// column.
		assertEquals(1, grid.getAdapter().getCount());
	}
}
