/*
 * Tests the zoomed page screen, LargePDFActivity. zoom reaches it by double-tapping the gallery.
 * touch sends raw one- or two-finger MotionEvents straight to the PDFViewLayout. matrix reads the
 * bitmap layer's image matrix, so every step can be checked as a scale and a translation. The
 * tests cover the zoom buttons and their limits, pans, pinches, a link tap back to the pages, and
 * a downloaded issue drawn from its PDF layer.
 */
package com.galtero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.calretra.calretra.R;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.pdf.LandscapeBitmapDrawable;
import com.galtero.ui.layer.PDFViewLayout;
import com.galtero.ui.layer.Scaler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 19: the zoomed page, its zoom buttons, pinch, pan and links. */
@Config(qualifiers = "w480dp-h800dp")
public class ZoomTest extends AppTest {

	/** A double tap on the page opens it zoomed; the zoomed page shows when loaded. */
	static LargePDFActivity zoom(PageActivity p) throws Exception {
		AdapterView<?> g = PageLinksTest.gallery(p);
		int at = g.getSelectedItemPosition();
		// Two item clicks in a row make the double tap. The page screen finishes, and the intent
		// it started is built into the zoom activity by hand.
		g.performItemClick(g.getSelectedView(), at, at);
		g.performItemClick(g.getSelectedView(), at, at);
		assertTrue(p.isFinishing());
		Intent large = PageLinksTest.started(p, LargePDFActivity.class.getName());
		final LargePDFActivity z = Robolectric.buildActivity(LargePDFActivity.class, large).setup().get();
		assertTrue(waitFor(() -> PageLinksTest.frame(z) && z.findViewById(R.id.pdf_wait).getVisibility() == View.GONE));
		return z;
	}

	static PDFViewLayout view(Activity z) {
		return (PDFViewLayout) z.findViewById(R.id.pdfViewArea);
	}

	/** The bitmap layer's matrix: scale, x and y translation. */
	static float[] matrix(Activity z) {
		float[] m = new float[9];
		((ImageView) view(z).findViewWithTag("bitmapLayer")).getImageMatrix().getValues(m);
		// Only the X scale is returned, so Y scale and skew are never checked.
		return new float[] { m[Matrix.MSCALE_X], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y] };
	}

	/** A gesture of one or two fingers: each step gives the fingers' points (x0, y0[, x1, y1]). */
	static void touch(Activity z, int action, float... xy) {
		// An odd count drops the last value. For example, four values give two pointers, with ids
		// 0 and 1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// Both times are now. The remaining arguments are meta state 0, button state 0, precisions
		// 1 and 1, device 0, edge flags 0, source 0 and flags 0.
		view(z).dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static void tap(Activity z, float x, float y) {
		touch(z, MotionEvent.ACTION_DOWN, x, y);
		touch(z, MotionEvent.ACTION_UP, x, y);
	}

	static void pinch(Activity z, float from, float to) {
		touch(z, MotionEvent.ACTION_DOWN, 240 - from / 2, 300);
		// The second finger's action carries pointer index 1 in its index bits. The fingers lie on
		// the line y = 300, centred at x = 240, and move from a span of from to a span of to. The
		// expected scale factor is to / from, so 100 to 200 doubles it.
		touch(z, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 240 - from / 2, 300, 240 + from / 2, 300);
		touch(z, MotionEvent.ACTION_MOVE, 240 - to / 2, 300, 240 + to / 2, 300);
		touch(z, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 240 - to / 2, 300, 240 + to / 2, 300);
		touch(z, MotionEvent.ACTION_UP, 240 - to / 2, 300);
	}

	static View zoomButton(Activity z, int which) {
		return ((ViewGroup) view(z).findViewWithTag("zoom")).getChildAt(which);
	}

	@Test
	public void zoomsPansAndFollowsItsLinks() throws Exception {
		final LargePDFActivity z = zoom(PageLinksTest.openPages(101));
		assertEquals(1f, matrix(z)[0], 0.01f);
		final View zoom = view(z).findViewWithTag("zoom");
		tap(z, 400, 100);
		assertEquals(View.VISIBLE, zoom.getVisibility());
		zoomButton(z, 1).performClick();
		assertEquals(1.5f, matrix(z)[0], 0.01f);
		float[] before = matrix(z);
		touch(z, MotionEvent.ACTION_DOWN, 240, 400);
		touch(z, MotionEvent.ACTION_MOVE, 200, 450);
		touch(z, MotionEvent.ACTION_UP, 200, 450);
		// A drag of (-40, +50) must shift the translation by the same amount at scale 1.5.
		assertEquals(before[1] - 40, matrix(z)[1], 0.5f);
		assertEquals(before[2] + 50, matrix(z)[2], 0.5f);
		pinch(z, 100, 200);
		// Doubling the span doubles the scale: 1.5 x 2 = 3.
		assertEquals(3f, matrix(z)[0], 0.01f);
		assertTrue("zoom buttons hide", waitFor(() -> zoom.getVisibility() == View.INVISIBLE));
		Scaler s = view(z).getLinksLayer().getScaler();
		// The scaler gives where the page point (120, 590) lies on screen at the current scale and
		// pan, so the tap lands on the same link whatever the zoom.
		tap(z, s.getScreenX(120), s.getScreenY(590));
		Intent pages = PageLinksTest.started(z, PageActivity.class.getName());
		assertEquals(2, pages.getIntExtra(PageActivity.PAGENUM_KEY, -1));
		assertTrue(z.isFinishing());
	}

	/** The page row's drawable, built without bitmaps as its constructor allows, has no size; an image view takes it. */
	@Test
	public void pageRowWithoutBitmapsHasNoSize() {
		ImageView v = new ImageView(RuntimeEnvironment.getApplication());
		v.setImageDrawable(new LandscapeBitmapDrawable(null, 480, 640));
		assertEquals(-1, v.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void zoomStaysWithinItsScalesAndThePage() throws Exception {
		LargePDFActivity z = zoom(PageLinksTest.openPages(101));
		tap(z, 400, 100);
		// Seven clicks from 1 would go past the top, yet the scale must stop at 4. The later
		// pinch, which doubled it before, must leave it at 4 too.
		for (int i = 0; i < 7; i++) zoomButton(z, 1).performClick();
		assertEquals(4f, matrix(z)[0], 0.01f);
		pinch(z, 100, 200);
		assertEquals(4f, matrix(z)[0], 0.01f);
		for (int i = 0; i < 7; i++) zoomButton(z, 0).performClick();
		assertEquals(1f, matrix(z)[0], 0.01f);
		// At scale 1, the drag of (+100, -100) must be clamped, so both translations stay at 0.
		touch(z, MotionEvent.ACTION_DOWN, 240, 400);
		touch(z, MotionEvent.ACTION_MOVE, 340, 300);
		touch(z, MotionEvent.ACTION_UP, 340, 300);
		assertEquals(0f, matrix(z)[1], 0.01f);
		assertEquals(0f, matrix(z)[2], 0.01f);
	}

	@Test
	public void downloadedPagesZoomThroughTheirPdf() throws Exception {
		LocalPreferences.getInstance().putHelpDontNextShow(true);
		final MagazineActivity m = IssueListTest.openList();
		PageLinksTest.dialog(m, 101).findViewById(R.id.dl_dlg_download_btn).performClick();
		// The LoginActivity request is answered with RESULT_CANCELED before the test waits for the
		// download of issue 101 to finish.
		shadowOf(m).receiveResult(new Intent(m, LoginActivity.class), Activity.RESULT_CANCELED, null);
		assertTrue("downloaded", waitFor(() -> FullIssueDownloadProcessor.getInstance().isAlreadyLoaded(101)));
		AdapterView<?> list = IssueListTest.list(m);
		list.performItemClick(list.getChildAt(0), 0, 0);
		PageActivity p = Robolectric.buildActivity(PageActivity.class, PageLinksTest.started(m, PageActivity.class.getName())).setup().get();
		final LargePDFActivity z = zoom(PageLinksTest.show(p, 0));
		final ImageView pdf = (ImageView) view(z).findViewWithTag("pdfLayer");
		assertTrue("PDF rendered", waitFor(() -> pdf.getDrawable() != null));
		assertEquals(View.VISIBLE, pdf.getVisibility());
		assertEquals(View.GONE, view(z).findViewWithTag("bitmapLayer").getVisibility());
	}
}
