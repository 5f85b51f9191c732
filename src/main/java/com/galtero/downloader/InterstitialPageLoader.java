/*
 * Gets the interstitial's image from the shared downloader and its links from a LinkDownloader in
 * parallel. checkCompleted builds the Page only when both have arrived, in either order. finish()
 * answers once: it calls stop(), and the flag that stop() sets makes every later call return at
 * once.
 */
package com.galtero.downloader;

import android.os.Handler;
import android.os.Looper;

import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.Issue;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;

import java.util.HashSet;
import java.util.List;

/**
 * Loads the image and the links of a page's interstitial ("Android" type) and answers the listener
 * once, on the main thread: with the interstitial page, or with null when there is none or it
 * can't be loaded. A failed interstitial is recorded so that it is skipped afterwards.
 */
public class InterstitialPageLoader implements IOnDownloadCompleteListener, ILinkLoadListener {

	public interface IOnInterstitialPageLoadListener {
		public void onInterstitialPageLoadSuccess(int parentPageId, Page interstitial);
	}

	/**
	 * Shared by all loaders and guarded by its own lock; this class only ever adds to it.
	 */
	private static final HashSet<String> failed = new HashSet<String>();

	private ParallelDownloader pd = ParallelDownloader.getInstance();
	private int issueId;
	private int parentPageId;
	/**
	 * -1 means no image download is pending; it is reset in the image's own callbacks so that
	 * stop() does not remove a finished group.
	 */
	private int imageGroup = -1;
	private Issue.Page interstitial;
	private LinkDownloader linkLoader;
	private String imageFile;
	private List<Link> links;
	private boolean linksLoaded;
	private boolean stopped;
	private IOnInterstitialPageLoadListener listener;

	public InterstitialPageLoader(int issueId, int parentPageId, boolean isRightToLeft, int mode, Issue.Page[] interstitials, IOnInterstitialPageLoadListener l) {
		this.issueId = issueId;
		this.parentPageId = parentPageId;
		this.listener = l;
		if (interstitials != null) {
			for (Issue.Page p : interstitials) {
				// Only the first Android-type interstitial is taken. The failure key holds the
				// type, not the interstitial's id, so one failure skips every Android interstitial
				// of that parent page.
				if ("Android".equals(p.getPageType()) && !isInterstitialLoadingFailed(issueId, parentPageId, p.getPageType())) {
					interstitial = p;
					break;
				}
			}
		}
		if (interstitial == null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					finish(null);
				}
			});
		} else {
			pd.addListener(this);
			imageGroup = pd.download(interstitial.getPageUrl(), true, issueId);
			linkLoader = new LinkDownloader(issueId, mode);
			linkLoader.addListener(this);
			linkLoader.start(interstitial.getId(), isRightToLeft);
		}
	}

	private static String key(int issueId, int pageId, String interstitialType) {
		// For example, issue 7, page 42 and type Android give "7/42/Android".
		return issueId + "/" + pageId + "/" + interstitialType;
	}

	public static void setFailedInterstitial(int issueId, int pageId, String interstitialType) {
		synchronized (failed) {
			failed.add(key(issueId, pageId, interstitialType));
		}
	}

	public static boolean isInterstitialLoadingFailed(int issueId, int pageId, String interstitialType) {
		synchronized (failed) {
			return failed.contains(key(issueId, pageId, interstitialType));
		}
	}

	/**
	 * Cancels the loading; the listener is not called after it.
	 */
	public void stop() {
		stopped = true;
		pd.removeListener(this);
		if (imageGroup != -1) pd.removeGroup(imageGroup);
		if (linkLoader != null) linkLoader.removeListener(this);
	}

	private void finish(Page result) {
		if (stopped) return;
		// stop() runs before the listener, so the flag is already set if anything reached from the
		// listener calls back here.
		stop();
		listener.onInterstitialPageLoadSuccess(parentPageId, result);
	}

	private void fail() {
		// parentPageId goes into the key, which matches the lookup in the constructor.
		setFailedInterstitial(issueId, parentPageId, interstitial.getPageType());
		finish(null);
	}

	private void checkCompleted() {
		if (imageFile != null && linksLoaded) {
			Page page = new Page(issueId, interstitial.getId(), interstitial.getSequentialPage(), interstitial.getPageName());
			page.setLargeFileName(imageFile);
			page.setLargeUrl(interstitial.getPageUrl());
			page.setPdfUrl(interstitial.getPagePdfUrl());
			page.setLargeViewWidth(interstitial.getPageWidth());
			page.setLargeViewHeight(interstitial.getPageHeight());
			page.setContentType(interstitial.getContentType());
			page.setLinks(links);
			finish(page);
		}
	}

	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		if (dsi.groupId == imageGroup) {
			imageGroup = -1;
			imageFile = dsi.local;
			checkCompleted();
		}
	}

	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		if (dsi.groupId == imageGroup) {
			imageGroup = -1;
			fail();
		}
	}

	@Override
	public void onNoSDCardListener() {
		// Fails on any no-SD-card notice, without checking a group id.
		fail();
	}

	@Override
	public void onLinksLoaded(int pageId, List<Link> links, boolean isRight) {
		this.links = links;
		linksLoaded = true;
		checkCompleted();
	}

	@Override
	public void onLinksLoadFails(int pageId) {
		fail();
	}
}
