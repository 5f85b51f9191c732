/*
 * Loads an issue's record on a worker thread, choosing the portrait or landscape variant when the
 * issue has two, then downloads page images through the shared ParallelDownloader while a
 * LinkDownloader and an optional InterstitialPageLoader fetch each page's links and interstitials.
 * Two sparse maps tie download group ids to page ids and page ids to a PageLoadInfo that gathers
 * the three results. Listeners hear about a page only once its image, links and interstitials have
 * all finished, from whichever callback arrives last. Issue completion is announced after the news
 * icon download ends, or is posted through loadHandler when no icon is fetched. loadPage and
 * loadPageLeft do nothing until loadIssue has set issue, and stopPagesLoad drops the listeners and
 * cancels outstanding groups.
 */
package com.galtero.downloader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.galtero.GalteRoApplication;
import com.galtero.origin.ConnectivityMon;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.News;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers itself with the shared downloader at construction, so completions reported by that
 * downloader reach this object and are filtered by mGroupIdToPageIdMap or iconGroup.
 */
public class PageListDownloader implements IOnDownloadCompleteListener, ILinkLoadListener, InterstitialPageLoader.IOnInterstitialPageLoadListener{

	private ParallelDownloader multiLoader;
	/**
	 * An entry is deleted when the image is the last part of its page to finish, when a previous
	 * current page is replaced, or in stopPagesLoad; a group missing from this map is ignored by
	 * onDownloadCompletion.
	 */
	private SparseIntArray mGroupIdToPageIdMap;	// key = Group ID, value = Page ID
	/**
	 * An entry also marks a page as queued, so loadPage and loadPageLeft skip a page id that is
	 * already present.
	 */
	private SparseArray<PageLoadInfo> mPageIdToPageLoadMap;  // key = Page ID, value - PageInfo (Page, List of links)
	private Context context;
	private List<IPageListDownloadListener> listeners;
	private Issue issue;
	/**
	 * Holds the id passed to start, then is replaced by the main id and, for a dual-oriented
	 * issue, by the variant for the current orientation.
	 */
	private int issueId;
	private int orientation;
	/**
	 * Passed to onIssueCompleted; true only when the issue has distinct portrait and landscape
	 * ids.
	 */
	private boolean issueIdAdjustedByOrientation;
	/**
	 * True when the issue has a left addon page; resetLeftFlag clears it without changing the
	 * issue.
	 */
	private boolean left;
	private boolean rightToLeft;
	/**
	 * Indexed by page position and sized by reloadFavorites, so setFavorite with an index other
	 * than -1 needs loadIssue to have run first.
	 */
	private boolean[] favorites;
	/**
	 * Favorite flag for the left addon, stored in the favorites table with pagenum -1.
	 */
	private boolean leftFavorite;
	/**
	 * Set while the news icon download is pending; read and written under this object's monitor
	 * together with iconGroup.
	 */
	private boolean isIconLoadingPhase;
	/**
	 * Group id the downloader returned for the news icon, or -1 when none was started.
	 */
	private int iconGroup;

	/**
	 * Attached as the user object of each download, so the completion callback knows the page
	 * index, its offset from the current page, and whether the file is the full image or a
	 * thumbnail; left marks the left addon, whose index is -1.
	 */
	private class PageData{
		private int index;
		private int direction;
		private boolean full;
		private boolean left;
		
		public PageData(int index, int direction, boolean full){
			this.index = index;
			this.direction = direction;
			this.full = full;
			this.left = false;
		}
		
		public int getIndex(){
			return index;
		}
		
		public int getDirection(){
			return direction;
		}
		
		public boolean isFull(){
			return full;
		}
		
		public boolean isLeft(){
			return left;
		}
		
		public void setLeft(boolean left){
			this.left = left;
		}
		
	}
	
	/**
	 * This class is used to aggregate all data for loading/loaded page  
	 * 
	 */
	private class PageLoadInfo {
		// Page data passed to IPageListDownloadListener listener methods
		private Page mPage = null;		// Filled when mPageLoadComplete flag is equal 'true'
		
		/**
		 * Saved on image completion so that verifyPageCompletionbyLinksAndInterstitials can pick
		 * the right callback when links or interstitials finish later.
		 */
		private PageData mPageData = null;
		
		// Page links (list of links that matched the page)
		private List<Link> mLinks = null;  // Filled when mLinksLoadComplete flag is equal 'true'

		// Interstitial page
		private Page mInterstitial = null;
		
		// On page load complete
		private boolean mPageLoadComplete = false;
		
		// On links load complete
		private boolean mLinksLoadComplete = false;
		
		// On interstitial load complete
		private boolean mInterstitialLoadComplete = false;
		
		// Page links marker loader
		private LinkDownloader mLinksLoader = null;
		
		// Page interstitial marker loader
		private InterstitialPageLoader mInterstitialLoader = null;

		// Is this the current page, e.g. visible on screen?
		private boolean mIsCurrentPage = false;
		
	}
	
	/**
	 * A Handler created without a looper binds to the thread that constructs this object, so the
	 * issue-complete post in loadIssue runs on that thread. MSG_ISSUERECEIVEFAILED is only logged, and MSG_ISSUERECEIVED is
	 * ignored.
	 */
	protected Handler loadHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IssueDownload.MSG_ISSUERECEIVED:
				break;
			case IssueDownload.MSG_ISSUERECEIVEFAILED:
				Log.e("PageListDownloader.pagesLoadHandler", "Issue receive failed.");
				break;
			default:
				// Any other message is passed to the base Handler.
				super.handleMessage(msg);
			}
		}
	
	};
	
	/**
	 * Run on a thread started by start, so its database reads happen off the caller's thread; it
	 * sets issueId, issue, left, rightToLeft and favorites, which the other methods read
	 * afterwards.
	 */
	private Runnable loadIssue = new Runnable(){

		@Override
		public void run() {
		
			// Normalises to the main issue id first, so starting with either variant's id resolves
			// to the same pair.
			int mainIssueId = IssueOrientationDB.getMainIssueId(issueId);
			Pair<Integer, Integer> orientedIssues = IssueOrientationDB.getDualIssueInfo(mainIssueId);
			// The pair holds the portrait id first and the landscape id second, and equal ids mean
			// a single layout. Example: pair (10, 11) in landscape gives issueId 11 and the flag
			// true, while pair (10, 10) keeps the main id 10 and the flag false.
			boolean isDualOriented = orientedIssues.first.intValue() != orientedIssues.second.intValue();
			
			issueId = mainIssueId;
			issueIdAdjustedByOrientation = false;
			if (isDualOriented) {
				issueIdAdjustedByOrientation = true;
				// An orientation other than portrait or landscape keeps the main id, while the
				// flag still reports an adjustment.
				switch (orientation) {
					case Configuration.ORIENTATION_PORTRAIT:
						issueId = orientedIssues.first;
						break;
					case Configuration.ORIENTATION_LANDSCAPE:
						issueId = orientedIssues.second;
						break;
				}
			}
			
			issue = IssueDownload.loadIssueFromDB(issueId);

			StatsCollector stats = GalteRoApplication.getStatsCollectorInstance();
			stats.setPrinterId(issue.getPrinterId());
			stats.setPublisherId(issue.getPublisherId());
			stats.setIssueId(issue.getIssueId());

			left = issue.getLeftAddon() != null;
			rightToLeft = issue.isRightToLeft();
			
			// Needs issue to be set, since it sizes the array from the page count and queries by
			// the issue's magazine and issue ids.
			reloadFavorites();
	
			// Fill in News data for the issue
			News news = News.getInstance();
			// Clears any earlier icon in the shared News instance; text and url are overwritten
			// only when this issue has non-empty values.
			news.setIssueNewsIcon(null);
			String newsValue = issue.getNewsText();
			if ((newsValue != null) && (!newsValue.equals("")))  {
				news.setIssueNewsText(newsValue);
			}
			newsValue = issue.getNewsUrl();
			if ((newsValue != null) && (!newsValue.equals("")))  {
				news.setIssueNewsUrl(newsValue);
			}
			newsValue = issue.getNewsIconUrl();
			// The icon is fetched only while connected; otherwise issue completion is announced at
			// once, without an icon.
			if ((newsValue != null) && (!newsValue.equals("")) && (ConnectivityMon.getInstance().isConnected())) {
				news.setIssueNewsIconUrl(newsValue);
				// Start loading News icon
				synchronized (PageListDownloader.this) { // the icon may complete before its group is known
					isIconLoadingPhase = true;
					iconGroup = multiLoader.download(newsValue, true, -1);
				}
			} else {
				// Complete through the handler instead of from this worker thread
				loadHandler.post(new Runnable() {	
					@Override
					public void run() {
						callIssueCompleted(issue);
					}
				});				
			}
		}
		
	};
	
	/**
	 * The context is later cast to Activity in onDownloadCompletion, so it must be an Activity;
	 * the downloader registration lasts until removeFromDownloadListeners.
	 */
	public PageListDownloader(Context context){
		multiLoader = GalteRoApplication.getParallelDownloaderInstance();
		mGroupIdToPageIdMap = new SparseIntArray();
		mPageIdToPageLoadMap = new SparseArray<PageLoadInfo>();
		this.context = context;
		listeners = null;
		issue = null;
		left = false;
		favorites = null;
		
		isIconLoadingPhase = false;
		iconGroup = -1;
		
		multiLoader.addListener(this);
	}
	
	public void removeFromDownloadListeners(){
		multiLoader.removeListener(this);
	}
	
	/**
	 * The list is created lazily, and a listener already present is not added again, so each
	 * listener is called once per event.
	 */
	public void addListener(IPageListDownloadListener listener){
		if (listeners == null){
			listeners = new ArrayList<IPageListDownloadListener>();
		}
		if (!listeners.contains(listener)){
			listeners.add(listener);
		}
	}
	
	public void removeListener(IPageListDownloadListener listener){
		if (listeners != null){
			listeners.remove(listener);
		}
	}
	
	/**
	 * Once the issue is loaded, a later call notifies listeners again on the calling thread
	 * without reloading; the new orientation is stored but does not change the issue already
	 * chosen.
	 */
	public void start(int issueId, int orientation){
		this.orientation = orientation;
		if (issue != null){
			callIssueCompleted(issue);
		}else{
			this.issueId = issueId;
			new Thread(loadIssue).start();
		}
	}

	/**
	 * A page without interstitials counts as interstitial-complete at once, so only its image and
	 * links gate its completion.
	 */
	private void setupInterstitialLoader(PageLoadInfo pli, Issue.Page p) {
		final Issue.Page interstitialPages[] = p.getInterstitials();
		if (interstitialPages == null) {
			pli.mInterstitialLoadComplete = true;
		} else {
			pli.mInterstitialLoadComplete = false;
			pli.mInterstitialLoader = new InterstitialPageLoader(issue.getIssueId(), p.getId(), issue.isRightToLeft(), LinkDownloader.MEDIA_PROCESSING_VERIFY, interstitialPages, this);
		}
	}

	/**
	 * Stores the interstitial, drops the loader so stopPagesLoad will not stop it, and rechecks
	 * completion; a page id no longer in the map, as after stopPagesLoad, is only logged.
	 */
	@Override
	public void onInterstitialPageLoadSuccess(int pageId, Page interstitial) {
		PageLoadInfo pli = mPageIdToPageLoadMap.get(pageId);
		if (pli == null) {
			Log.w("PageListDownloader", "Error in onInterstitialPageLoadSuccess(...) - no PageLoadInfo element for completed download");
		} else {
			// Interstitial is loaded
			pli.mInterstitial = interstitial;
			pli.mInterstitialLoader = null;
			pli.mInterstitialLoadComplete = true;
			verifyPageCompletionbyLinksAndInterstitials(pli, pageId);
		}
	}

	/**
	 * direction is an offset from currentPage: currentPage 4 with direction -1 loads index 3, and
	 * an index outside 0 to pagesSize-1 is ignored. Direction 0 marks the loaded page as the
	 * current one.
	 */
	public void loadPage(int currentPage, int direction){
		if (issue != null){
			int index = currentPage + direction;
			if ((index >= 0) && (index < issue.getPagesSize())){
				int pageId = issue.getPageAt(index).getId();
				// Cancel load for the previous current page
				if (direction == 0) {
					// The search stops at the first other page marked current; a page that is
					// already current is left alone. Removing its group from the downloader keeps
					// late image completions for it from arriving here.
					for (int i = 0; i < mPageIdToPageLoadMap.size(); ++i) {
						if (mPageIdToPageLoadMap.valueAt(i).mIsCurrentPage && mPageIdToPageLoadMap.keyAt(i) != pageId) {
							int oldCurrentPageId = mPageIdToPageLoadMap.keyAt(i);
							Log.d("PageListDownloader", "Previous current page found, id " + oldCurrentPageId);
							// Its links loader is detached and its interstitial loader stopped, as in stopPagesLoad
							PageLoadInfo oldPli = mPageIdToPageLoadMap.valueAt(i);
							if (oldPli.mLinksLoader != null) oldPli.mLinksLoader.removeListener(this);
							if (oldPli.mInterstitialLoader != null) oldPli.mInterstitialLoader.stop();
							mPageIdToPageLoadMap.delete(oldCurrentPageId);
							// Only the first group mapped to the old page is removed before the
							// inner loop stops.
							for (int j = 0; j < mGroupIdToPageIdMap.size(); ++j) {
								if (mGroupIdToPageIdMap.valueAt(j) == oldCurrentPageId) {
									int groupId = mGroupIdToPageIdMap.keyAt(j);
									Log.d("PageListDownloader", "Group for previous current page found - " + groupId);
									mGroupIdToPageIdMap.delete(groupId);
									multiLoader.removeGroup(groupId);
									break;
								}
							}
							break;
						}
					}
				}
				// A page already in the map is neither restarted nor promoted to current.
				if (mPageIdToPageLoadMap.indexOfKey(pageId)<0){
					PageLoadInfo pli = new PageLoadInfo();
					pli.mIsCurrentPage = (direction == 0);  
					mPageIdToPageLoadMap.put(pageId, pli);
					// Image, links and interstitials start together, and each completion path
					// checks the other two flags before notifying.
					int groupId = multiLoader.download(issue.getPageAt(index).getIPhoneImageUrl(), true, -1, new PageData(index, direction, true));
					mGroupIdToPageIdMap.put(groupId, pageId);
					pli.mLinksLoader = new LinkDownloader(issue.getIssueId(), LinkDownloader.MEDIA_PROCESSING_VERIFY);
					pli.mLinksLoader.addListener(this);
					pli.mLinksLoader.start(pageId, issue.isRightToLeft());
					setupInterstitialLoader(pli, issue.getPageAt(index));
				}else{
					Log.v(getClass().getSimpleName(), "Page with index " + index + " already in dl queue");
				}
			}
		}
	}

	/**
	 * Dereferences getLeftAddon, so it needs an issue with a left addon, which isLeft reports.
	 */
	public void loadPageLeft() {
		if (issue != null){
			PageData data = new PageData(-1, 0, true);
			data.setLeft(true);
			int pageId = issue.getLeftAddon().getId();
			if (mPageIdToPageLoadMap.indexOfKey(pageId)<0){
				PageLoadInfo pli = new PageLoadInfo();
				// No links are fetched for the left addon, so its links flag starts complete and
				// only the image and interstitials remain.
				pli.mLinksLoadComplete = true;
				mPageIdToPageLoadMap.put(pageId, pli);
				int groupId = multiLoader.download(issue.getLeftAddon().getIPhoneImageUrl(), true, -1, data);
				mGroupIdToPageIdMap.put(groupId, pageId);
				setupInterstitialLoader(pli, issue.getLeftAddon());
			}else{
				Log.v(getClass().getSimpleName(), "Left page already in dl queue");
			}
		}
	}

	/**
	 * Runs on whichever thread calls it: the handler's thread, the caller of start, or, in the
	 * icon case, the thread that delivers the downloader callback.
	 */
	private void callIssueCompleted(Issue issue){
		if (listeners != null){
			for(int i = 0, count = listeners.size(); i < count; i++)
				listeners.get(i).onIssueCompleted(issue, issueIdAdjustedByOrientation);
		}
	}

	private void callThumbCompleted(Page page, int direction){
		if (listeners != null){
			for(int i = 0, count = listeners.size(); i < count; i++)
				listeners.get(i).onThumbCompleted(page, direction);
		}
	}
	
	private void callPageCompleted(Page page, int direction){
		if (listeners != null){
			for(int i = 0, count = listeners.size(); i < count; i++)
				listeners.get(i).onPageCompleted(page, direction);
		}
	}

	private void callThumbLeftCompleted(Page left) {
		if (listeners != null){
			for(int i = 0, count = listeners.size(); i < count; i++)
				listeners.get(i).onThumbLeftCompleted(left);
		}
	}
	
	private void callPageLeftCompleted(Page left) {
		if (listeners != null){
			for(int i = 0, count = listeners.size(); i < count; i++)
				listeners.get(i).onPageLeftCompleted(left);
		}
	}
	
	public boolean isLeft(){
		return left;
	}

	public void resetLeftFlag(){
		this.left = false;
	}
	
	public boolean isRightToLeft(){
		return rightToLeft;
	}

	/**
	 * Index -1 addresses the left addon, and other indexes outside the array are ignored. Only the
	 * cached flags change, not the database, and they reach pages built after the call.
	 */
	public void setFavorite(int index, boolean value){
		if (index == -1){
			this.leftFavorite = value;
		}else{
			if ((index >= 0) && (index < favorites.length)){
				this.favorites[index] = value;
			}
		}
	}
	
	/**
	 * Listeners are cleared first, so callbacks raised while cancelling reach no one and listeners
	 * must be added again afterwards. Links loaders are detached rather than stopped, and any
	 * throwable while cancelling is swallowed so that both maps are cleared.
	 */
	public void stopPagesLoad() {
		if (listeners != null) {
			listeners.clear();
		}
		try {
			for(int i = 0; i < mPageIdToPageLoadMap.size(); ++i)
				if (mPageIdToPageLoadMap.valueAt(i) != null) {
					if (mPageIdToPageLoadMap.valueAt(i).mLinksLoader!=null)
						mPageIdToPageLoadMap.valueAt(i).mLinksLoader.removeListener(this);
					if (mPageIdToPageLoadMap.valueAt(i).mInterstitialLoader != null) {
						mPageIdToPageLoadMap.valueAt(i).mInterstitialLoader.stop();
					}
				}
			for(int i = 0; i < mGroupIdToPageIdMap.size(); ++i) {
				multiLoader.removeGroup(mGroupIdToPageIdMap.keyAt(i));
			}
		}
		catch(Throwable t) {
			// Failures while cancelling loads are ignored
		}
		mGroupIdToPageIdMap.clear();
		mPageIdToPageLoadMap.clear();
	}

	/**
	 * Both callbacks run the news icon check first, then the page path, and onDownloadCompletion
	 * handles an error the same way as a completion.
	 */
	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		checkIconDownloadCompleted(dsi, false);
		onDownloadCompletion(dsi, false);
	}

	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		checkIconDownloadCompleted(dsi, true);
		onDownloadCompletion(dsi, true);
	}

	@Override
	public void onLinksLoaded(int pageId, List<Link> links, boolean isRight) {
		PageLoadInfo pli = mPageIdToPageLoadMap.get(pageId);
		if (pli == null) {
			Log.w("PageListDownloader", "Error in onLinksLoaded(...) - no PageLoadInfo element for completed download");
		} else {
			pli.mLinksLoadComplete = true;
			try{
				// Remove links listener
				LinkDownloader linksLoader = pli.mLinksLoader;
				if (linksLoader != null){
					linksLoader.removeListener(this);
				}
				// Adjust link rectangle on the page depending on currently selected Issue size
				Link.adjustPageLinksByIssue(links, issue);
				pli.mLinks = links;
			}catch(Exception e){
				pli.mLinks = null;
			}
			verifyPageCompletionbyLinksAndInterstitials(pli, pageId);
		}
	}

	@Override
	public void onLinksLoadFails(int pageId) {
		// A failure is recorded as a load with null links, so the page can still complete.
		onLinksLoaded(pageId, null, false);
	}

	/**
	 * Groups not in the map, such as the news icon or cancelled groups, are ignored. It builds a
	 * Page from issue data for the index or the left addon, stores it in the PageLoadInfo, and
	 * notifies listeners only if links and interstitials have already finished; otherwise the
	 * later callback does.
	 */
	private void onDownloadCompletion(ParallelDownloader.DownloadStreamInfo dsi, boolean imageLoad){

		if (mGroupIdToPageIdMap.indexOfKey(dsi.groupId)>=0){
			PageData pageData = (PageData)dsi.user;
			String fileName = dsi.local;
			Page page = null;
			DisplayMetrics dm = new DisplayMetrics();
			((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
			boolean full = pageData.isFull();
			if (pageData.isLeft()){
				Issue.Page p = issue.getLeftAddon();
				page = new Page(issue.getIssueId(), p.getId(), p.getSequentialPage(), p.getPageName());
				page.setLargeUrl(p.getIPhoneImageUrl());
				page.setSmallUrl(p.getPageThumbUrl());
				page.setPdfUrl(p.getPagePdfUrl());
				page.setLargeViewHeight(p.getPageHeight());
				page.setLargeViewWidth(p.getPageWidth());
				page.setContentType(p.getContentType());
				page.setFavorite(leftFavorite);
			}else{
				Issue.Page p = issue.getPageAt(pageData.getIndex());
				page = new Page(issue.getIssueId(), p.getId(), p.getSequentialPage(), p.getPageName());
				page.setLargeUrl(p.getIPhoneImageUrl());
				page.setSmallUrl(p.getPageThumbUrl());
				page.setPdfUrl(p.getPagePdfUrl());
				page.setLargeViewHeight(p.getPageHeight());
				page.setLargeViewWidth(p.getPageWidth());
				page.setContentType(p.getContentType());
				// favorites uses the same page position as the issue's page list.
				page.setFavorite(favorites[pageData.getIndex()]);
			}
			// The left addon ends up with number -1, from its PageData index.
			page.setNumber(pageData.getIndex());
			if (full){
				page.setLargeFileName(fileName);
			}else{
				page.setSmallFileName(fileName);
			}
			
			//Get links that belong to this page and verify that all
			// page content (e.g. image/movie/interstitial/links) has been loaded
			boolean loadCompleted = true;
			// Has this completed group asociated with page?
			if (mGroupIdToPageIdMap.indexOfKey(dsi.groupId)>=0) {
				// If the page entry is gone while the group is still mapped, pli is null,
				// loadCompleted stays true, and listeners are notified without links or
				// interstitial.
				int dsiPageId = mGroupIdToPageIdMap.get(dsi.groupId);
				// Get page info object
				PageLoadInfo pli = mPageIdToPageLoadMap.get(dsiPageId);
				if (pli != null) {
					pli.mPage = page;
					pli.mPageLoadComplete = true;
					pli.mPageData = pageData;
					// Check to verify if Links are loaded also
					if ((pli.mLinksLoadComplete) && (pli.mPageLoadComplete) && (pli.mInterstitialLoadComplete)) {
						Log.d("PageListDownloader", "Page image, links and interstitials completed!");
						// Remove reference to IPageInfo object, clean-up
						pli.mPage.setLinks(pli.mLinks);
						pli.mPage.setInterstitial(pli.mInterstitial);
						// Both map entries are removed when the image is the last part to finish.
						mPageIdToPageLoadMap.delete(dsiPageId);
						mGroupIdToPageIdMap.delete(dsi.groupId);
					} else {
						// If page loading completed, but links/interstitial loading not completed, we shall not pass any message to listener of this class
						loadCompleted = false;
					}
				}
			}
			
			if (loadCompleted){
				if (full){
					if (pageData.isLeft()){
						callPageLeftCompleted(page);
					}else{
						callPageCompleted(page, pageData.getDirection());
					}
				}else{
					if (pageData.isLeft()){
						callThumbLeftCompleted(page);
					}else{
						callThumbCompleted(page, pageData.getDirection());
					}
				}
			}
		}
	}
	
	/**
	 * Called from the links and interstitial callbacks. mPageLoadComplete guards the use of mPage
	 * and mPageData, which only the image path sets. Only the page id entry is removed here, and
	 * the group id entry stays.
	 */
	private void verifyPageCompletionbyLinksAndInterstitials(final PageLoadInfo pli, final int pageId) {
		// Check to verify if Links are loaded also
		if ((pli.mLinksLoadComplete) && (pli.mPageLoadComplete) && (pli.mInterstitialLoadComplete)) {
			Log.d("PageListDownloader", "Page image, links and interstitials completed!");
			// Attach links and interstitial to the page
			pli.mPage.setLinks(pli.mLinks);
			pli.mPage.setInterstitial(pli.mInterstitial);

			// Send callback to Page listeners
			final PageData pageData = pli.mPageData; 
			boolean full = pageData.isFull();
			if (full){
				if (pageData.isLeft()){
					callPageLeftCompleted(pli.mPage);
				}else{
					callPageCompleted(pli.mPage, pageData.getDirection());
				}
			}else{
				if (pageData.isLeft()){
					callThumbLeftCompleted(pli.mPage);
				}else{
					callThumbCompleted(pli.mPage, pageData.getDirection());
				}
			}
			
			// Remove link loading object
			mPageIdToPageLoadMap.remove(pageId);
			
		}
		
	}

	/**
	 * No action is taken when no SD card is reported.
	 */
	@Override
	public void onNoSDCardListener() {
	}
	
	public Issue getIssue(){
		return issue;
	}

	/**
	 * Rebuilds the flags from the favorites table for this magazine and issue, where pagenum -1
	 * sets leftFavorite; leftFavorite is only ever set true here. A query error, or a pagenum
	 * outside the array, is logged and keeps the flags read so far.
	 */
	protected void reloadFavorites(){
		favorites = new boolean[issue.getPagesSize()];
		Arrays.fill(favorites, false);
		
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cursor = null;
		try{
			cursor = db.query("favorites", new String[] {"pagenum"} , "mid="+issue.getMagazineId()+" and issueid="+this.issue.getIssueId() , null, null, null, "issueid,pagenum ASC");
			while (cursor.moveToNext()) {
				int number = cursor.getInt(0);
				if (number == -1){
					leftFavorite = true;
				}else{
					favorites[number] = true;
				}
			}
		}catch (Exception e) {
			Log.e(getClass().getName(), "Can't load list of favorite. ERROR: "+e.getMessage());
		}finally{
			if (cursor != null) cursor.close();
		}
	}
	
	/**
	 * Synchronized with the block in loadIssue. On success the icon is decoded and its temporary
	 * file deleted, and on failure the issue completes without an icon. Clearing the phase flag
	 * means a later completion with the same group id does not announce the issue again.
	 */
	private synchronized void checkIconDownloadCompleted(ParallelDownloader.DownloadStreamInfo dsi, boolean success) {
		// Check whether this entry marks TransactionID of a News icon
		if (isIconLoadingPhase && (dsi.groupId == iconGroup)) {
			if (success) {
				// Read Bitmap from File
				Bitmap newsIcon = BitmapFactory.decodeFile(dsi.local);
				if (newsIcon != null) {
					News.getInstance().setIssueNewsIcon(newsIcon);
				}

				//remove temporal file
				File icon = new File(dsi.local);
				icon.delete();
			}
			isIconLoadingPhase = false;
			//new Issue completed
			callIssueCompleted(this.issue);
		}
	}
	
}
