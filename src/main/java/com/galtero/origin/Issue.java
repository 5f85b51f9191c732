/*
 * Holds an issue's settings and pages, lets a preview window limit the visible pages, and
 * serializes everything to a byte array and back. Each Page registers itself in mCreatedPages when
 * it is built. setPages() must run after all pages are built, to fill the full page list and the
 * add-ons. setPageLimits then narrows the visible view without touching the full set. asByteArray
 * writes only the full set and fromByteArray resets the view, so a stored issue comes back
 * unlimited.
 */
package com.galtero.origin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The server's descriptor of one issue, as IssueDownload parses it and stores it in "issues".
 * Every Page built through new Page() is kept; setPages() sorts them into the page list and the
 * left and right add-ons. String values are never null.
 */
public class Issue {
	/**
	 * Only rightToLeft and one other flag have getters; the rest are stored and serialized.
	 */
	private boolean byPassed, linkWindowsOnZoom, disablePresentlinks, disableAutohidelink, pageSlop, showShadow, disableSeo,
		sideArrows, rightToLeft, bookmarkActive, circular, autohidelink, presentLinks, flipAnimationActive, flipAudioActive,
		rollOverAudioActive, omnitureActive, reverse, arrowFlip, subscription, hidePresentationPages;
	/**
	 * The serialized order is the one listed in asByteArray and fromByteArray, so a new field must
	 * be added to both at the same place.
	 */
	private int flipSpeed, thumbBackgroundColor, thumbRolloverColor, blkColor, imagesWidth, imagesHeight, magazineId,
		printerId, publisherId, issueId, leftPages, rightPages, zoomType, contentsType, advertisersType, toolbarType;
	/**
	 * Initialized to "" because writeUTF throws on null; setters must not pass null for the same
	 * reason.
	 */
	private String analyticsURL = "", itemTarget = "", verticalPosition = "", domain = "", visitorId = "", issueName = "",
		publicationName = "", publisherMail = "", offlineSearch = "", subscribeThumb = "", newsIconUrl = "", newsText = "",
		newsUrl = "", omnitureReportSuite = "";

	/**
	 * Every Page built for this issue, including interstitials and pages rebuilt by readPages.
	 */
	private ArrayList<Page> mCreatedPages = new ArrayList<Page>();
	/** The whole issue, and the part of it that setPageLimits leaves visible. */
	private Page[] mAllPages = new Page[0];
	private Page mAllLeft, mAllRight;
	/**
	 * Starts as the same empty array, so getPagesSize() is 0 before setPages().
	 */
	private Page[] mPages = mAllPages;
	private Page mLeft, mRight;
	private SearchType[] mSearchTypes;
	private Background mBackground;

	/**
	 * A page or add-on; setPages sorts it by pageType into the list ("page") or the add-ons
	 * ("left", "right").
	 */
	public class Page {
		private String pageType = "", pageUrl = "", pagePdfUrl = "", pageThumbUrl = "", pageName = "", pageDescriptionUrl = "",
			contentType = "", iPhoneImageUrl = "";
		private int id, sequentialPage, sequence, pageWidth, pageHeight;
		private boolean cornerMessage;
		/**
		 * Created lazily on the first add; null means none, and getInterstitials passes that null
		 * on.
		 */
		private ArrayList<Page> interstitials;

		public Page() {
			// This registration is what lets setPages find the page. Page is an inner class, so
			// each page belongs to one Issue.
			mCreatedPages.add(this);
		}

		public void setPageType(String v) { pageType = v; }
		public void setId(int v) { id = v; }
		public void setPageUrl(String v) { pageUrl = v; }
		public void setPagePdfUrl(String v) { pagePdfUrl = v; }
		public void setPageThumbUrl(String v) { pageThumbUrl = v; }
		public void setSequentialPage(int v) { sequentialPage = v; }
		public void setSequence(int v) { sequence = v; }
		public void setPageName(String v) { pageName = v; }
		public void setPageWidth(int v) { pageWidth = v; }
		public void setPageHeight(int v) { pageHeight = v; }
		public void setPageDescriptionUrl(String v) { pageDescriptionUrl = v; }
		public void setContentType(String v) { contentType = v; }
		public void setIPhoneImageUrl(String v) { iPhoneImageUrl = v; }
		public void setCornerMessage(boolean v) { cornerMessage = v; }

		public void addInterstitial(Page p) {
			if (interstitials == null) {
				interstitials = new ArrayList<Page>();
			}
			interstitials.add(p);
		}

		public int getId() { return id; }
		public String getPageType() { return pageType; }
		public String getPageUrl() { return pageUrl; }
		public String getPagePdfUrl() { return pagePdfUrl; }
		public String getPageThumbUrl() { return pageThumbUrl; }
		public String getPageName() { return pageName; }
		public String getContentType() { return contentType; }
		public String getIPhoneImageUrl() { return iPhoneImageUrl; }
		public int getSequentialPage() { return sequentialPage; }
		public int getPageWidth() { return pageWidth; }
		public int getPageHeight() { return pageHeight; }

		/** Returns null when the page has none. */
		public Page[] getInterstitials() {
			// Returns a new array on each call, so changing it does not change the page.
			return interstitials == null ? null : interstitials.toArray(new Page[interstitials.size()]);
		}

		private void write(ObjectOutputStream o) throws IOException {
			// Strings first, then ints, then the flag, then the interstitials; read() must follow
			// the same order.
			for (String s : new String[] {pageType, pageUrl, pagePdfUrl, pageThumbUrl, pageName, pageDescriptionUrl, contentType, iPhoneImageUrl}) {
				o.writeUTF(s);
			}
			for (int v : new int[] {id, sequentialPage, sequence, pageWidth, pageHeight}) {
				o.writeInt(v);
			}
			o.writeBoolean(cornerMessage);
			// Interstitials are written recursively with their own count, and a page without them
			// writes count 0.
			writePages(o, getInterstitials());
		}

		private void read(ObjectInputStream in) throws IOException {
			pageType = in.readUTF(); pageUrl = in.readUTF(); pagePdfUrl = in.readUTF(); pageThumbUrl = in.readUTF();
			pageName = in.readUTF(); pageDescriptionUrl = in.readUTF(); contentType = in.readUTF(); iPhoneImageUrl = in.readUTF();
			id = in.readInt(); sequentialPage = in.readInt(); sequence = in.readInt(); pageWidth = in.readInt(); pageHeight = in.readInt();
			cornerMessage = in.readBoolean();
			Page[] ints = readPages(in);
			// readPages returns null for count 0, so the loop is skipped and interstitials stays
			// null.
			for (int i = 0; ints != null && i < ints.length; i++) {
				addInterstitial(ints[i]);
			}
		}
	}

	public class SearchType {
		private int id;
		private String name = "", url = "";

		public void setId(int v) { id = v; }
		public void setName(String v) { name = v; }
		public void setUrl(String v) { url = v; }
		public String getName() { return name; }
		public String getUrl() { return url; }
	}

	/**
	 * Only stored and serialized here; there are no getters.
	 */
	public class Background {
		private boolean withGradient, keepStretchRatio;
		private int color1;

		public void setWithGradient(boolean v) { withGradient = v; }
		public void setColor1(int v) { color1 = v; }
		public void setKeepStretchRatio(boolean v) { keepStretchRatio = v; }
	}

	/** Sorts the created pages, in document order: "page" into the list, "left" and "right" as add-ons. */
	public void setPages() {
		ArrayList<Page> pages = new ArrayList<Page>();
		for (Page p : mCreatedPages) {
			// Pages of other types are skipped, and if several left or right pages exist, the last
			// one wins.
			if (p.pageType.equals("page")) {
				pages.add(p);
			} else if (p.pageType.equals("left")) {
				mAllLeft = p;
			} else if (p.pageType.equals("right")) {
				mAllRight = p;
			}
		}
		// The visible view is reset to the full set, which drops any earlier page limits.
		mAllPages = pages.toArray(new Page[pages.size()]);
		mPages = mAllPages;
		mLeft = mAllLeft;
		mRight = mAllRight;
	}

	/**
	 * Preview window: only the count pages from index begin stay; the left add-on only when the
	 * window starts at the first page, the right one only when it reaches the last.
	 */
	public void setPageLimits(int begin, int count) {
		// begin is clamped into 0..length. For example, with 10 pages, setPageLimits(8, 5) gives
		// begin 8 and end min(13, 10) = 10: two pages, no left add-on, right add-on kept. A
		// negative count gives end = begin and an empty list.
		begin = Math.max(0, Math.min(begin, mAllPages.length));
		int end = Math.max(begin, Math.min(begin + count, mAllPages.length));
		mPages = new Page[end - begin];
		System.arraycopy(mAllPages, begin, mPages, 0, mPages.length);
		mLeft = begin == 0 ? mAllLeft : null;
		mRight = end == mAllPages.length ? mAllRight : null;
	}

	public int getPagesSize() { return mPages.length; }

	/** Returns null when the index is out of range. */
	public Page getPageAt(int index) {
		return index >= 0 && index < mPages.length ? mPages[index] : null;
	}

	public Page getLeftAddon() { return mLeft; }
	public Page getRightAddon() { return mRight; }

	/** The page's index in the list; -1 stands for the left add-on, -2 for the right one. */
	public int getIndexByPageId(int pageId) {
		// The search covers only the visible pages, so a page cut off by setPageLimits is not
		// found here.
		for (int i = 0; i < mPages.length; i++) {
			if (mPages[i].getId() == pageId) {
				return i;
			}
		}
		// An id that is in neither the list nor the right add-on also gives -1. For example, with
		// pages 11 and 12 and right add-on 99, id 12 gives 1, id 99 gives -2 and id 50 gives -1.
		return mRight != null && mRight.getId() == pageId ? -2 : -1;
	}

	public void setSearchTypes(SearchType[] v) { mSearchTypes = v; }
	public SearchType[] getSearchTypes() { return mSearchTypes; }
	public void setBackgroundDesc(Background v) { mBackground = v; }

	public void setByPassed(boolean v) { byPassed = v; }
	public void setLinkWindowsOnZoom(boolean v) { linkWindowsOnZoom = v; }
	public void setDisablePresentlinks(boolean v) { disablePresentlinks = v; }
	public void setDisableAutohidelink(boolean v) { disableAutohidelink = v; }
	public void setPageSlop(boolean v) { pageSlop = v; }
	public void setShowShadow(boolean v) { showShadow = v; }
	public void setDisableSeo(boolean v) { disableSeo = v; }
	public void setSideArrows(boolean v) { sideArrows = v; }
	public void setRightToLeft(boolean v) { rightToLeft = v; }
	public void setBookmarkActive(boolean v) { bookmarkActive = v; }
	public void setCircular(boolean v) { circular = v; }
	public void setAutohidelink(boolean v) { autohidelink = v; }
	public void setPresentLinks(boolean v) { presentLinks = v; }
	public void setFlipAnimationActive(boolean v) { flipAnimationActive = v; }
	public void setFlipAudioActive(boolean v) { flipAudioActive = v; }
	public void setRollOverAudioActive(boolean v) { rollOverAudioActive = v; }
	public void setOmnitureActive(boolean v) { omnitureActive = v; }
	public void setReverse(boolean v) { reverse = v; }
	public void setArrowFlip(boolean v) { arrowFlip = v; }
	public void setSubscription(boolean v) { subscription = v; }
	public void setHidePresentationPages(boolean v) { hidePresentationPages = v; }

	public void setFlipSpeed(int v) { flipSpeed = v; }
	public void setThumbBackgroundColor(int v) { thumbBackgroundColor = v; }
	public void setThumbRolloverColor(int v) { thumbRolloverColor = v; }
	public void setBlkColor(int v) { blkColor = v; }
	public void setImagesWidth(int v) { imagesWidth = v; }
	public void setImagesHeight(int v) { imagesHeight = v; }
	public void setMagazineId(int v) { magazineId = v; }
	public void setPrinterId(int v) { printerId = v; }
	public void setPublisherId(int v) { publisherId = v; }
	public void setIssueId(int v) { issueId = v; }
	public void setLeftPages(int v) { leftPages = v; }
	public void setRightPages(int v) { rightPages = v; }
	public void setZoomType(int v) { zoomType = v; }
	public void setContentsType(int v) { contentsType = v; }
	public void setAdvertisersType(int v) { advertisersType = v; }
	public void setToolbarType(int v) { toolbarType = v; }

	public void setAnalyticsURL(String v) { analyticsURL = v; }
	public void setItemTarget(String v) { itemTarget = v; }
	public void setVerticalPosition(String v) { verticalPosition = v; }
	public void setDomain(String v) { domain = v; }
	public void setVisitorId(String v) { visitorId = v; }
	public void setIssueName(String v) { issueName = v; }
	public void setPublicationName(String v) { publicationName = v; }
	public void setPublisherMail(String v) { publisherMail = v; }
	public void setOfflineSearch(String v) { offlineSearch = v; }
	public void setSubscribeThumb(String v) { subscribeThumb = v; }
	public void setNewsIconUrl(String v) { newsIconUrl = v; }
	public void setNewsText(String v) { newsText = v; }
	public void setNewsUrl(String v) { newsUrl = v; }
	public void setOmnitureReportSuite(String v) { omnitureReportSuite = v; }

	public boolean isRightToLeft() { return rightToLeft; }
	public boolean isOmnitureActive() { return omnitureActive; }
	public int getImagesWidth() { return imagesWidth; }
	public int getImagesHeight() { return imagesHeight; }
	public int getMagazineId() { return magazineId; }
	public int getPrinterId() { return printerId; }
	public int getPublisherId() { return publisherId; }
	public int getIssueId() { return issueId; }
	public String getAnalyticsURL() { return analyticsURL; }
	public String getPublisherMail() { return publisherMail; }
	public String getOfflineSearch() { return offlineSearch; }
	public String getNewsIconUrl() { return newsIconUrl; }
	public String getNewsText() { return newsText; }
	public String getNewsUrl() { return newsUrl; }
	public String getOmnitureReportSuite() { return omnitureReportSuite; }

	private static void writePages(ObjectOutputStream o, Page[] pages) throws IOException {
		// A null array is written as count 0, the same as an empty one.
		o.writeInt(pages == null ? 0 : pages.length);
		for (int i = 0; pages != null && i < pages.length; i++) {
			pages[i].write(o);
		}
	}

	/** A count of 0 reads back as null. */
	private Page[] readPages(ObjectInputStream in) throws IOException {
		int n = in.readInt();
		// Count 0 gives null, not an empty array; fromByteArray turns that into an empty list or a
		// missing add-on.
		Page[] ret = n == 0 ? null : new Page[n];
		for (int i = 0; i < n; i++) {
			// new Page() also adds each page that is read to mCreatedPages.
			ret[i] = new Page();
			ret[i].read(in);
		}
		return ret;
	}

	/**
	 * Layout: the flags, ints and strings in declaration order, the page list, the left and right
	 * add-ons (count 0 or 1), the search types and the background (count 0 or 1).
	 */
	public byte[] asByteArray() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream o = new ObjectOutputStream(bos);
		for (boolean b : new boolean[] {byPassed, linkWindowsOnZoom, disablePresentlinks, disableAutohidelink, pageSlop, showShadow,
				disableSeo, sideArrows, rightToLeft, bookmarkActive, circular, autohidelink, presentLinks, flipAnimationActive,
				flipAudioActive, rollOverAudioActive, omnitureActive, reverse, arrowFlip, subscription, hidePresentationPages}) {
			o.writeBoolean(b);
		}
		for (int v : new int[] {flipSpeed, thumbBackgroundColor, thumbRolloverColor, blkColor, imagesWidth, imagesHeight, magazineId,
				printerId, publisherId, issueId, leftPages, rightPages, zoomType, contentsType, advertisersType, toolbarType}) {
			o.writeInt(v);
		}
		for (String s : new String[] {analyticsURL, itemTarget, verticalPosition, domain, visitorId, issueName, publicationName,
				publisherMail, offlineSearch, subscribeThumb, newsIconUrl, newsText, newsUrl, omnitureReportSuite}) {
			o.writeUTF(s);
		}
		// The full sets are written, not the preview window, so page limits are not stored.
		writePages(o, mAllPages);
		// An add-on is written as a list of 0 or 1 pages, so it reuses the page format.
		writePages(o, mAllLeft == null ? null : new Page[] {mAllLeft});
		writePages(o, mAllRight == null ? null : new Page[] {mAllRight});
		int n = mSearchTypes == null ? 0 : mSearchTypes.length;
		o.writeInt(n);
		for (int i = 0; i < n; i++) {
			o.writeInt(mSearchTypes[i].id);
			o.writeUTF(mSearchTypes[i].name);
			o.writeUTF(mSearchTypes[i].url);
		}
		// The background is written as a count of 0 or 1, followed by its three values when
		// present.
		o.writeInt(mBackground == null ? 0 : 1);
		if (mBackground != null) {
			o.writeBoolean(mBackground.withGradient);
			o.writeInt(mBackground.color1);
			o.writeBoolean(mBackground.keepStretchRatio);
		}
		// Closing flushes the ObjectOutputStream's buffer into bos; without it the returned array
		// could be incomplete.
		o.close();
		return bos.toByteArray();
	}

	public void fromByteArray(byte[] data) throws IOException {
		// ObjectInputStream first checks the stream header that ObjectOutputStream wrote, so the
		// data must come from asByteArray.
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		// Reads back in the exact order asByteArray wrote; a mismatch shifts every later value.
		byPassed = in.readBoolean(); linkWindowsOnZoom = in.readBoolean(); disablePresentlinks = in.readBoolean();
		disableAutohidelink = in.readBoolean(); pageSlop = in.readBoolean(); showShadow = in.readBoolean();
		disableSeo = in.readBoolean(); sideArrows = in.readBoolean(); rightToLeft = in.readBoolean();
		bookmarkActive = in.readBoolean(); circular = in.readBoolean(); autohidelink = in.readBoolean();
		presentLinks = in.readBoolean(); flipAnimationActive = in.readBoolean(); flipAudioActive = in.readBoolean();
		rollOverAudioActive = in.readBoolean(); omnitureActive = in.readBoolean(); reverse = in.readBoolean();
		arrowFlip = in.readBoolean(); subscription = in.readBoolean(); hidePresentationPages = in.readBoolean();
		flipSpeed = in.readInt(); thumbBackgroundColor = in.readInt(); thumbRolloverColor = in.readInt(); blkColor = in.readInt();
		imagesWidth = in.readInt(); imagesHeight = in.readInt(); magazineId = in.readInt(); printerId = in.readInt();
		publisherId = in.readInt(); issueId = in.readInt(); leftPages = in.readInt(); rightPages = in.readInt();
		zoomType = in.readInt(); contentsType = in.readInt(); advertisersType = in.readInt(); toolbarType = in.readInt();
		analyticsURL = in.readUTF(); itemTarget = in.readUTF(); verticalPosition = in.readUTF(); domain = in.readUTF();
		visitorId = in.readUTF(); issueName = in.readUTF(); publicationName = in.readUTF(); publisherMail = in.readUTF();
		offlineSearch = in.readUTF(); subscribeThumb = in.readUTF(); newsIconUrl = in.readUTF(); newsText = in.readUTF();
		newsUrl = in.readUTF(); omnitureReportSuite = in.readUTF();
		Page[] pages = readPages(in);
		// An empty array instead of null, so getPagesSize() and getPageAt() can rely on an array.
		mAllPages = pages == null ? new Page[0] : pages;
		pages = readPages(in);
		mAllLeft = pages == null ? null : pages[0];
		pages = readPages(in);
		mAllRight = pages == null ? null : pages[0];
		// The view is reset to the full sets, so an earlier setPageLimits is gone.
		mPages = mAllPages;
		mLeft = mAllLeft;
		mRight = mAllRight;
		int n = in.readInt();
		// A count of 0 reads as null, so an empty array saved earlier comes back as null.
		mSearchTypes = n == 0 ? null : new SearchType[n];
		for (int i = 0; i < n; i++) {
			mSearchTypes[i] = new SearchType();
			mSearchTypes[i].id = in.readInt();
			mSearchTypes[i].name = in.readUTF();
			mSearchTypes[i].url = in.readUTF();
		}
		// With a count of 0, mBackground keeps whatever it held before this call.
		if (in.readInt() == 1) {
			mBackground = new Background();
			mBackground.withGradient = in.readBoolean();
			mBackground.color1 = in.readInt();
			mBackground.keepStretchRatio = in.readBoolean();
		}
		in.close();
	}
}
