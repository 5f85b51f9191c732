/*
 * Starts a PageListDownloader for the issue in the current orientation. onIssueCompleted picks one
 * or two page indexes and asks for each page, and onPageCompleted files the pages into slots as
 * they arrive. Once every slot is filled, showPages decodes the large images, collects the links
 * and any cached PDFs, and passes them to PDFViewLayout. Every failure path returns to
 * PageActivity.
 */
package com.galtero;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.calretra.calretra.R;
import com.galtero.downloader.AuthorizationProcessor;
import com.galtero.downloader.IPageListDownloadListener;
import com.galtero.downloader.PageListDownloader;
import com.galtero.helper.AuthorizationPreferencesStore;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.FileCache;
import com.galtero.origin.Issue;
import com.galtero.pdf.PDF;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;
import com.galtero.ui.layer.PDFViewLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The zoomable view of the page, or of the spread in landscape, that PageActivity was showing.
 * The page PDFs are rendered when the issue has them in the cache. PageActivity finished itself,
 * so leaving this screen opens it again at the same page.
 */
public class LargePDFActivity extends ManagedActivity implements IPageListDownloadListener {

	private int issueId;
	private int pageNum;
	private int orientation;
	/**
	 * Indexes to show, in display order, where -1 stands for the left add-on. pages[i] holds the
	 * page for pageIndexes[i] once it has loaded.
	 */
	private int[] pageIndexes;
	private Page[] pages;
	private PDFViewLayout pdfView;
	private PageListDownloader downloader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagepdf);
		DisplayHelper.getInstance().init(this);
		DisplayMetrics dm = DisplayHelper.getInstance().getDisplayMetrics();
		// Orientation comes from the display size, not the configuration, and a square display
		// counts as landscape.
		orientation = dm.heightPixels > dm.widthPixels ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;

		issueId = getIntent().getIntExtra("largeViewIssueId", 0);
		pageNum = getIntent().getIntExtra("largeViewPageNumber", 0);
		pdfView = (PDFViewLayout) findViewById(R.id.pdfViewArea);
		pdfView.setParentActivity(this);

		downloader = new PageListDownloader(this);
		downloader.addListener(this);
		// The listener is added before start so the issue callback is not missed.
		downloader.start(issueId, orientation);
	}

	@Override
	protected void onDestroy() {
		downloader.removeListener(this);
		downloader.removeFromDownloadListeners();
		// Callbacks and page loads are stopped before pdfView releases its bitmaps.
		downloader.stopPagesLoad();
		pdfView.recycle();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		backToPages();
	}

	/**
	 * PageActivity is started again with the same page number, then this screen finishes.
	 */
	private void backToPages() {
		Intent intent = new Intent(this, PageActivity.class);
		intent.putExtra(PageActivity.ISSUEID_KEY, issueId);
		intent.putExtra(PageActivity.PAGENUM_KEY, pageNum);
		startActivity(intent);
		finish();
	}

	@Override
	public void onIssueCompleted(Issue issue, boolean isAdjustedForDualView) {
		// The same preview window as PageActivity, so pageNum means the same page.
		AuthorizationProcessor.AuthorizationPreferences prefs = AuthorizationPreferencesStore.getInstance().getCurrentAuthorizationPreferences(issueId);
		if (prefs != null && !prefs.isEmpty() && !prefs.hasCoupon() && !prefs.hasReader()) {
			issue.setPageLimits(prefs.getPreviewBegin() - 1, prefs.getPreviewPages());
		}
		// A landscape spread starts at pageNum and goes on to the next page, or to the previous one
		// right to left. The cover stands alone unless a left add-on (index -1) faces it.
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		indexes.add(pageNum);
		// E.g. in landscape, left to right, pageNum 4 gives [4, 5] and right to left gives [4, 3].
		// pageNum 0 with a left add-on gives [0, 1], or [0, -1] right to left.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && !isAdjustedForDualView && (pageNum != 0 || issue.getLeftAddon() != null)) {
			indexes.add(issue.isRightToLeft() ? pageNum - 1 : pageNum + 1);
		}
		for (int i = indexes.size() - 1; i >= 0; i--) {
			int index = indexes.get(i);
			// Drops an index past the last page, an index below -1, or -1 without an add-on.
			// Removing from the end keeps the earlier positions valid.
			if (index >= issue.getPagesSize() || index < -1 || (index == -1 && issue.getLeftAddon() == null)) {
				indexes.remove(i);
			}
		}
		// Nothing valid is left, e.g. when pageNum is past the last page, so the reader goes back.
		if (indexes.isEmpty()) {
			backToPages();
			return;
		}
		pageIndexes = new int[indexes.size()];
		pages = new Page[pageIndexes.length];
		// Only the first regular page is loaded as the current one; the other is loaded relative
		// to it, so it does not cancel the first.
		int base = -2;
		for (int i = 0; i < pageIndexes.length; i++) {
			pageIndexes[i] = indexes.get(i);
			// The add-on has its own loader call and needs no base.
			if (pageIndexes[i] == -1) {
				downloader.loadPageLeft();
			} else if (base == -2) {
				base = pageIndexes[i];
				downloader.loadPage(base, 0);
			} else {
				// E.g. for [4, 3], page 4 loads with offset 0 and page 3 with offset -1 from 4.
				downloader.loadPage(base, pageIndexes[i] - base);
			}
		}
	}

	@Override
	public void onPageCompleted(Page page, int direction) {
		for (int i = 0; i < pageIndexes.length; i++) {
			// Slots are filled by page number; a page that no slot asks for is ignored.
			if (pageIndexes[i] == page.getNumber()) {
				pages[i] = page;
			}
		}
		// An empty slot means a page is still due, so showing waits.
		for (Page p : pages) {
			if (p == null) {
				return;
			}
		}
		showPages();
	}

	@Override
	public void onPageLeftCompleted(Page left) {
		// The add-on goes through the same slot matching, where the direction is not used.
		onPageCompleted(left, 0);
	}

	@Override
	public void onThumbCompleted(Page page, int direction) {
	}

	@Override
	public void onThumbLeftCompleted(Page left) {
	}

	private void showPages() {
		Bitmap[] bitmaps = new Bitmap[pages.length];
		PDF[] pdfs = new PDF[pages.length];
		List<List<Link>> links = new ArrayList<List<Link>>();
		FileCache fileCache = GalteRoApplication.getInstance().getFileCacheInstance();
		for (int i = 0; i < pages.length; i++) {
			// A missing large image for any page ends the view, even if the other page decoded.
			bitmaps[i] = BitmapFactory.decodeFile(pages[i].getLargeFileName());
			if (bitmaps[i] == null) {
				// the page image could not be had, e.g. offline
				backToPages();
				return;
			}
			links.add(pages[i].getLinksAsList());
			// A page without a pdf url counts as not cached.
			FileCache.CachedFileInfo pdfFile = pages[i].getPdfUrl() == null ? null : fileCache.checkFile(pages[i].getPdfUrl());
			if (pdfFile == null) {
				// without every page's PDF the view shows the bitmaps only
				pdfs = null;
			} else if (pdfs != null) {
				// Once pdfs is null it stays null, so the view gets PDFs for every page or for
				// none.
				pdfs[i] = new PDF(pdfFile.getFileName());
			}
		}
		// Width and height come from the first page only.
		pdfView.setSrc(bitmaps, pdfs, links, pages[0].getLargeViewWidth(), pages[0].getLargeViewHeight());
		// The wait view is hidden only on success; the failure paths leave the screen instead.
		findViewById(R.id.pdf_wait).setVisibility(View.GONE);
	}
}
