package com.galtero.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnOfflineSearchDataLoadCompleted;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.KeywordsServerPresentation;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.links.Link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <code>FullIssueDownloadProcessor</code> is a full issue downloader
 */
public class FullIssueDownloadProcessor extends HandlerThread implements Handler.Callback,
		IOnOfflineSearchDataLoadCompleted, IOnDownloadCompleteListener, LinkGroupLoader.IOnLinkGroupLoadListener,
		AuthorizationProcessor.IOnAuthPreferencesLoadListener {

    /** Tag used for logging */
	private static final String classTag = "FullIssueDownloader";
	
	/** Debug flag */
	private static final boolean DEBUG = true;
	
	/** Full issue download completed message id */
	public static final int MSG_FULLISSUELOADED = 111;
	
	/** Issue is queued for downloading message id */
	public static final int MSG_ISSUEQUEUED = 112;
	
	/** Full issue download started message id */	
	public static final int MSG_ISSUESTARTED = 113;
	
	/** Page download completed message id */
	public static final int MSG_ISSUEPAGELOADED = 114; 
	
    /* Singleton instance */
    private static FullIssueDownloadProcessor mInstance = null;

    /** Handler of this object's messages, on the main thread */
    private Handler mLocalHandler;
    
    /** Handlers of the UI threads */
    private HashMap<Integer, Handler> mHandlers = new HashMap<Integer, Handler>();

    /** Stop flag */
    private boolean mStop;
    
    /** Cookie string */
    private String mCookieString;
    
    /** Page count */
    int mCurrentPageCount;
    
    /** Issue data to download */
    private Issue[] mIssueData = null;
	
	/** Downloader instance */
	private ParallelDownloader mDownloader = ParallelDownloader.getInstance();
	
	/** Current downloading group id */
	private int mCurrentGroup = 0;

	/** URLs of the current download group that have not reported yet */
	private int mPendingUrlCount = 0;

	/** Link loader objects */
	private LinkGroupLoader mLinkLoader[];
	
	/** Media load flag */
	private boolean mIsLoadMediaForIssue = true;
	
	/** Page load information array */
	private SparseArray<SparseArray<PageLoadInfo>> mPageLoadInfoArray = null;
	
	/** Media load flags array */
	private SparseBooleanArray mMediaLoadFlags = new SparseBooleanArray();
	
	/** Page map */
	private HashMap<String, Integer> mPageIndexMap = new HashMap<String, Integer>();

	/** Issue map */
	private HashMap<String, Integer> mIssueIdMap = new HashMap<String, Integer>();
	
	/** Links load completed flag */
	private volatile boolean mIsLinksLoadCompleted = false;
	
	/** Authorization processor */
	private AuthorizationProcessor mAuthProcessor;
	
	/**
	 * <code>getInstance</code> returns full issue downloader singleton
	 * @return full issue downloader
	 */
	public static FullIssueDownloadProcessor getInstance() {
		if (FullIssueDownloadProcessor.mInstance == null) {
			FullIssueDownloadProcessor.mInstance = new FullIssueDownloadProcessor();
		}
		return (FullIssueDownloadProcessor.mInstance);
	}
	
	/**
	 * <code>FullIssueDownloadProcessor</code> constructor
	 */
	private FullIssueDownloadProcessor() {
		super(FullIssueDownloadProcessor.classTag);
		// Starting here means the first getInstance call also starts the worker thread.
		this.start();
	}	
	
	@Override
	protected void onLooperPrepared() {
		this.mStop = false;		
		// mLocalHandler exists only once the looper is ready, and DBIssueLoader posts its result
		// through it. It handles on the main thread, where the downloader's results and the
		// callbacks of this object run too, so an issue's state and download ids are set before
		// any result for them is handled.
		this.mLocalHandler = new Handler(Looper.getMainLooper(), this);
		super.onLooperPrepared();
	}

	/**
	 * <code>stopFullDownloader</code> stops full issue downloader
	 */
	public void stopFullDownloader() {
		// Listeners are detached before the download group and the link loaders are stopped.
		FullIssueDownloadProcessor.this.mDownloader.removeListener(this);	
		if (FullIssueDownloadProcessor.this.mCurrentGroup != 0) {
			FullIssueDownloadProcessor.this.mDownloader.removeGroup(FullIssueDownloadProcessor.this.mCurrentGroup);
		}
		if (FullIssueDownloadProcessor.this.mLinkLoader != null) {
			synchronized (FullIssueDownloadProcessor.this.mLinkLoader) {
				for (int i = 0; i < FullIssueDownloadProcessor.this.mLinkLoader.length; i++) {
					if (FullIssueDownloadProcessor.this.mLinkLoader[i] != null) {
						FullIssueDownloadProcessor.this.mLinkLoader[i].removeListener(this);
						FullIssueDownloadProcessor.this.mLinkLoader[i].stop();
					}
				}
			}
			FullIssueDownloadProcessor.this.mLinkLoader = null;
		}	
		
		// Clearing the singleton makes the next getInstance create and start a new thread, since a
		// quit looper cannot run again.
		FullIssueDownloadProcessor.mInstance = null;		
		Looper lp = this.getLooper();
		if (lp != null) {
			lp.quit();
		}
		this.mStop = true;
		this.mHandlers.clear();
		FullIssueDownloadProcessor.mInstance = null;
	}
	
	/**
	 * <code>fullDownload</code> download full issue with appropriate id and handler
	 * @param id - issue id
	 * @param h - handler to send messages from worker thread to the UI thread
	 * @param isMediaLoad - media load flag
	 */
	public void fullDownload (int id, Handler h, boolean isMediaLoad) {
		if (FullIssueDownloadProcessor.DEBUG) {
			Log.v(FullIssueDownloadProcessor.classTag, "fullDownload(" + id + ")");
		}		
		// The checks run in this order. A completed issue gets MSG_FULLISSUELOADED with the id in
		// obj. A queued one gets MSG_ISSUEQUEUED. Only a new issue registers its handler and media
		// flag and starts loading.
		if (this.isAlreadyLoaded(id)) {
			if (FullIssueDownloadProcessor.DEBUG) {
				Log.v(FullIssueDownloadProcessor.classTag, "Already downloaded");				
			}	
			h.obtainMessage(FullIssueDownloadProcessor.MSG_FULLISSUELOADED, Integer.valueOf(id)).sendToTarget();
		}
		else if (this.isAlreadyQueued(id, null)) {
			if (FullIssueDownloadProcessor.DEBUG) {
				Log.v(FullIssueDownloadProcessor.classTag, "Already queued to download");				
			}	
			h.obtainMessage(FullIssueDownloadProcessor.MSG_ISSUEQUEUED, Integer.valueOf(id)).sendToTarget();
		}
		else {
			Integer key = new Integer(id);
			this.mHandlers.put(key, h);
			this.mMediaLoadFlags.put(id, isMediaLoad);

			this.loadIssueWithAuth(id);
		}
	}
	
	/**
	 * <code>loadIssueWithAuth</code> load issue with authorization for priate ids
	 * @param id - issue id
	 */
	private void loadIssueWithAuth(int id) {
		AuthorizationDB.AuthorizationData authD = AuthorizationDB.checkAuthDB(id);
		// An issue with no authorization record is only logged. Nothing is queued and the handler
		// receives no message.
		if (authD != null) {
			if (!authD.isAuthorizationRequired()) { 
				Thread t = new Thread(new DBIssueLoader(id));
				t.start();
			} else {
				this.mAuthProcessor = new AuthorizationProcessor(id, authD.getLogin(), authD.getPassword());
				this.mAuthProcessor.addListener(this);
				this.mAuthProcessor.start();
			}
		} else {
			Log.e(classTag, "Attempt to load non-authorized issue???");
		}		
	}
	
	/**
	 * Temporary class used to transfer issue info between threads
	 *
	 */
	private class DBIssueLoader implements Runnable {
		private int id;
		
		/**
		 * <code>DBIssueLoader</code> constructor
		 * @param id
		 */
		public DBIssueLoader(int id) {
			this.id = id;
		}
		
		/**
		 * Loads the issue on its own thread and hands the result to mLocalHandler as message
		 * IssueDownload.MSG_ISSUERECEIVED.
		 */
		public void run() {
			int mainId = IssueOrientationDB.getMainIssueId(this.id);
			Pair<Integer, Integer> iids = IssueOrientationDB.getDualIssueInfo(mainId);
			// The issue is dual when the pair holds two different ids. Part one is always
			// iids.first, and its id becomes the queue key in case MSG_ISSUERECEIVED.
			boolean isDual = iids.first.intValue() != iids.second.intValue();
			Issue issuedata[]= new Issue[isDual ? 2 : 1];
			issuedata[0] = IssueDownload.loadIssueFromDB(iids.first.intValue());
			if (isDual) {
				issuedata[1] = IssueDownload.loadIssueFromDB(iids.second.intValue());				
			}
			FullIssueDownloadProcessor.this.mLocalHandler.obtainMessage(IssueDownload.MSG_ISSUERECEIVED, 0, 0, issuedata).sendToTarget();
		}
	}

	public void onAuthPreferencesLoad(int issueId, AuthorizationProcessor.AuthorizationPreferences prefs) {
		this.mAuthProcessor.removeListener(this);
		// A coupon takes precedence over a reader id. With neither, mCookieString keeps its
		// current value.
		if (prefs.hasCoupon()) {
			this.mCookieString = "coupon="+prefs.getId();
		} else if (prefs.hasReader()) {
			this.mCookieString = "reader_id="+prefs.getId();			
		}
		Thread t = new Thread(new DBIssueLoader(issueId));
		t.start();
	}

	public void onAuthPreferencesLoadFails(int issueId) {
		this.mAuthProcessor.removeListener(this);
		// A failed authorization drops the handler and media flag without sending any message.
		this.mMediaLoadFlags.delete(issueId);
		this.mHandlers.remove(issueId);		
	}

	/**
	 * Temporary class used to transfer issue info between threads
	 *
	 */
	public class IssueQueueInfo {
		/** Issue id */
		public int id;
		/** Start page */
		public int startPage;
		/** Number of pages */
		public int numPages;
		
		/**
		 * <code>IssueQueueInfo</code> constructor
		 */
		public IssueQueueInfo() {		
			this.id = -1;
			this.startPage = -1;
			this.numPages = -1;
		}
		
		/**
		 * <code>reset</code> reset structure
		 */
		public void reset() {
			this.id = -1;
			this.startPage = -1;
			this.numPages = -1;			
		}		
	}
	
	/**
	 * <code>restart</code> restart download process
	 * @param newHandler - new UI thread handler
	 */
	public void restart(Handler newHandler) {
		IssueQueueInfo iqinfo[] = this.getQueuedIssuesInfo();
		if (iqinfo != null) {
			for (int i = 0; i < iqinfo.length; i++) {
				Integer key = new Integer(iqinfo[i].id);			
				// Every queued issue is rebound to the new handler. loadNextIssue then reloads the
				// first queue row, which re-enters case MSG_ISSUERECEIVED through the already-queued branch.
				this.mHandlers.put(key, newHandler);
			}
			this.loadNextIssue();				
		}
	}
	
	/**
	 * <code>getQueuedIssuesInfo</code> returns an array of queued issues info
	 * @return issue info array
	 */
	public IssueQueueInfo[] getQueuedIssuesInfo() {
		// Returns null, not an empty array, when the queue is empty.
		IssueQueueInfo[] result = null;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("fullissuequeue", new String[] {"issue_id", "startpage", "numpages"}, null, null, null, null, null);
		if (cc != null) {
			cc.moveToFirst();
			int j = cc.getCount();
			if (j > 0) {
				result = new IssueQueueInfo[j];
				int i = 0;
				do {
					result[i] = new IssueQueueInfo();
					result[i].id = cc.getInt(0);
					result[i].startPage = cc.getInt(1);
					result[i].numPages = cc.getInt(2);					
					i++;
				}
				while (cc.moveToNext());
			}
			cc.close();													
		}
		return (result);		
	}

	@Override
	public void onNoSDCardListener() {
	}

	/**
	 * <code>getPageByTableIndex</code> returns a page with an appropriate page index
	 * @param issueId - issue id
	 * @param pageIdx - page index
	 * @return page
	 */
	private Issue.Page getPageByTableIndex(int issueId, int pageIdx) {
		Issue.Page p = null;
		boolean isFound = false;
		int part = 0;
		// Finds which part of mIssueData holds the issue.
		for (int h = 0; h < this.mIssueData.length; h++) {
			if (this.mIssueData[h].getIssueId() == issueId) {
				part = h;
				isFound = true;
				break;
			}
		}
		assert (isFound);
		// Table index is a position in the SparseArray, not a page number. Keys are kept sorted,
		// so the addon keys -2 and -1 come before pages 0..n-1. With both addons and 10 pages,
		// index 0 is the right addon (key -2), index 1 is the left addon (key -1), and index 2 is
		// page 0.
		int pageKey = this.mPageLoadInfoArray.get(issueId).keyAt(pageIdx);
		if (pageKey >= 0) {
			p = this.mIssueData[part].getPageAt(pageKey);
		} else if (pageKey == -1) {
			p = this.mIssueData[part].getLeftAddon();
		} else if (pageKey == -2) {
			p = this.mIssueData[part].getRightAddon();
		}
		return (p);
	}

	/**
	 * <code>onErrorDownloadListener</code> is a parallel downloader error callback
	 * @param dsi - parallel downloader stream info object
	 */
	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// Only callbacks for the group currently being downloaded are handled.
		if (dsi.groupId == this.mCurrentGroup) {		
			boolean isSet = false;
			this.mPendingUrlCount--;
			if (this.mPageIndexMap.containsKey(dsi.url)) {
				assert (this.mIssueIdMap.containsKey(dsi.url));
				int iid = this.mIssueIdMap.get(dsi.url).intValue();
				int pageIdx = this.mPageIndexMap.get(dsi.url).intValue();
				this.mPageIndexMap.remove(dsi.url);
				this.mIssueIdMap.remove(dsi.url);
				Log.d(FullIssueDownloadProcessor.classTag, "Page image/PDF/thumb not loaded for page index " + pageIdx);				
				Log.d(FullIssueDownloadProcessor.classTag, "Page name: '" + this.getPageByTableIndex(iid, pageIdx).getPageName());
			} else {
				for (int j = 0; j < this.mPageLoadInfoArray.size(); j++) {
					if (isSet) {
						break;
					}
					SparseArray<FullIssueDownloadProcessor.PageLoadInfo> parr = this.mPageLoadInfoArray.valueAt(j);
					int iid = this.mPageLoadInfoArray.keyAt(j); 
					for (int i = 0; i < parr.size(); i++) {
						FullIssueDownloadProcessor.PageLoadInfo pli = parr.valueAt(i);
						if (pli.containsInterstitialUrl(dsi.url)) {
							Issue.Page[] ints = this.getPageByTableIndex(iid, i).getInterstitials();
							for (j = 0; j < ints.length; j++) {
								if (ints[j].getPageUrl().equals(dsi.url)) {
									// A failed interstitial is recorded as failed, and
									// checkInterstitial treats a recorded failure as done. The
									// page can therefore still complete and be counted.
									InterstitialPageLoader.setFailedInterstitial(iid, pli.getPageId(), ints[j].getPageType());
									pli.setInterstitialIdLoad(ints[j].getId(), ints[j].getPageType());
									pli.setInterstitialUrlLoad(dsi.url, ints[j].getPageType());
									break;
								}
							}
							if (pli.isPageWithMediaFullyLoaded()) {
								this.addPageToFullIssuePagesTable(iid, i, this.getPageByTableIndex(iid, i).getPageName());	
								this.increasePageCount();					
							}
							isSet = true;
							break;					
						}
					}
				}
				assert (isSet);					
			}
			// A failed page URL is only dropped from the maps, and its page is never counted. This
			// branch moves to the next issue once no tracked URL is left and all links have
			// loaded, without calling moveFromQueueToCompleted.
			if ((this.mPageIndexMap.size() == 0) && this.mIsLinksLoadCompleted) {
				Integer key = new Integer(this.mIssueData[0].getIssueId());
				// loadNextIssue runs before the handler is removed, so it can still look up this
				// issue's handler for MSG_ISSUESTARTED.
				this.loadNextIssue();
				this.mHandlers.remove(key);		
				this.mDownloader.removeListener(this);	
				this.mCurrentGroup = 0;
			}			
		}
	}

	/**
	 * <code>onDownloadCompleteListener</code> is a parallel downloader "download complete" callback
	 * @param dsi - parallel downloader stream info object
	 */
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		if (dsi.groupId == this.mCurrentGroup) {		
			boolean isSet = false;
			this.mPendingUrlCount--;
			if (dsi.groupId == this.mCurrentGroup) {
				int iid;
				if (this.mPageIndexMap.containsKey(dsi.url)) {
					assert (this.mIssueIdMap.containsKey(dsi.url));
					iid = this.mIssueIdMap.get(dsi.url).intValue();
					int pageIdx = this.mPageIndexMap.get(dsi.url).intValue();
					FullIssueDownloadProcessor.PageLoadInfo pli = this.mPageLoadInfoArray.get(iid).valueAt(pageIdx);
					if (dsi.url.equals(pli.getPageImageUrl())) {
						pli.setPageImageLoad();
					} else if (dsi.url.equals(pli.getThumbUrl())) {
						pli.setThumbLoaded();
					} else if (dsi.url.equals(pli.getPDFUrl())) {
						pli.setPDFLoaded();
					}
					this.mPageIndexMap.remove(dsi.url);
					this.mIssueIdMap.remove(dsi.url);
					if (pli.isPageWithMediaFullyLoaded()) {
						this.addPageToFullIssuePagesTable(iid, pageIdx, this.getPageByTableIndex(iid, pageIdx).getPageName());
						this.increasePageCount();
					}
				} else {
					for (int j = 0; j < this.mPageLoadInfoArray.size(); j++) {
						if (isSet) {
							break;
						}
						SparseArray<FullIssueDownloadProcessor.PageLoadInfo> parr = this.mPageLoadInfoArray.valueAt(j);
						iid = this.mPageLoadInfoArray.keyAt(j); 
						for (int i = 0; i < parr.size(); i++) {
							FullIssueDownloadProcessor.PageLoadInfo pli = parr.valueAt(i);
							if (pli.containsInterstitialUrl(dsi.url)) {
								Issue.Page[] ints = this.getPageByTableIndex(iid, i).getInterstitials();
								for (int k = 0; k < ints.length; k++) {
									if (ints[k].getPageUrl().equals(dsi.url)) {
										pli.setInterstitialUrlLoad(dsi.url, ints[k].getPageType());
										break;
									}
								}
								if (pli.isPageWithMediaFullyLoaded()) {
									this.addPageToFullIssuePagesTable(iid, i, this.getPageByTableIndex(iid, i).getPageName());	
									this.increasePageCount();					
								}
								isSet = true;
								break;					
							}
						}
					}
					assert (isSet);
				}
			}	
			this.moveOnWhenGroupEnded();
		}
	}

	/**
	 * <code>onNextPageLinksLoad</code> links group loader callback. Called when page links load
	 * @param pid - page id
	 * @param links - links list
	 */
	@Override
	public void onNextPageLinksLoad(int pid, List<Link> links) {
		boolean isSet = false;
		for (int h = 0; h < this.mPageLoadInfoArray.size(); h++) {
			SparseArray<FullIssueDownloadProcessor.PageLoadInfo> parr = this.mPageLoadInfoArray.valueAt(h);
			int iid = this.mPageLoadInfoArray.keyAt(h); 
			for (int i = 0, j = parr.size(); i < j; i++) {
				FullIssueDownloadProcessor.PageLoadInfo pli = parr.valueAt(i);
				// Pages are matched by id across both parts, because the loader reports only the
				// page id.
				if (pli.getPageId() == pid) {
					pli.setLinksListLoad();
					if (pli.isPageWithMediaFullyLoaded()) {
						this.addPageToFullIssuePagesTable(iid, i, this.getPageByTableIndex(iid, i).getPageName());
						this.increasePageCount();						
					}
					isSet = true;
					break;
				}
			}
			assert(isSet);			
		}
	}
	
	/**
	 * <code>onNextInterstitialLinksLoad</code> links group loader callback. Called when interstitial load links
	 * @param isOk - links load success flag
	 * @param pid - page id
	 * @param links - link list
	 */
	@Override
	public void onNextInterstitialLinksLoad(boolean isOk, int pid, List<Link> links) {
		boolean isSet = false;
		for (int h = 0; h < this.mPageLoadInfoArray.size(); h++) {
			SparseArray<FullIssueDownloadProcessor.PageLoadInfo> parr = this.mPageLoadInfoArray.valueAt(h);
			int iid = this.mPageLoadInfoArray.keyAt(h);
			for (int i = 0, j = parr.size(); i < j; i++) {
				FullIssueDownloadProcessor.PageLoadInfo pli = parr.valueAt(i);
				if (pli.containsInterstitialId(pid)) {
					Issue.Page[] ints = this.getPageByTableIndex(this.mPageLoadInfoArray.keyAt(h), i).getInterstitials();
					for (int k = 0; k < ints.length; k++) {
						if (ints[k].getId() == pid) {
							pli.setInterstitialIdLoad(pid, ints[k].getPageType());
							break;
						}
					}
					if (pli.isPageWithMediaFullyLoaded()) {
						this.addPageToFullIssuePagesTable(iid, i, this.getPageByTableIndex(iid, i).getPageName());
						this.increasePageCount();						
					}
					isSet = true;
					break;
				}
			}
			assert(isSet);			
		}
	}

	/**
	 * <code>onLinksLoadCompleted</code> links group loader callback. Called when all links are loaded for issue
	 * @param issueId - issue id
	 */
	@Override
	public void onLinksLoadCompleted(int issueId) {
		boolean isSet = false;
		for (int i = 0; i < this.mLinkLoader.length; i++) {
			// mLinkLoader[i] belongs to mIssueData[i].
			if ((this.mIssueData != null) && (this.mIssueData[i] != null) && (this.mIssueData[i].getIssueId() == issueId)) {
				this.mLinkLoader[i].removeListener(this);
				this.mLinkLoader[i] = null;
				isSet = true;
				break;
			}
		}
		assert (isSet);
		// Links count as complete only when every loader has reported; the array itself is then
		// dropped.
		this.mIsLinksLoadCompleted = (this.mLinkLoader[0] == null);
		if (this.mLinkLoader.length == 2) {
			this.mIsLinksLoadCompleted = this.mIsLinksLoadCompleted && (this.mLinkLoader[1] == null);
		}
		if (this.mIsLinksLoadCompleted) {
			this.mLinkLoader = null;
		}
		// Links that end after the group's last URL may be what the issue waited for.
		this.moveOnWhenGroupEnded();
	}

	/**
	 * A page whose URL failed is never counted. Once the group's last URL and all links are in,
	 * the issue moves on as in onErrorDownloadListener; a completed issue has already reset
	 * mCurrentGroup.
	 */
	private void moveOnWhenGroupEnded() {
		if ((this.mPendingUrlCount == 0) && this.mIsLinksLoadCompleted && (this.mCurrentGroup != 0)) {
			Integer key = new Integer(this.mIssueData[0].getIssueId());
			this.loadNextIssue();
			this.mHandlers.remove(key);
			this.mDownloader.removeListener(this);
			this.mCurrentGroup = 0;
		}
	}

	/**
	 * <code>increasePageCount</code> is used to increase page count, send proper UI thread 
	 * messages and remove issue from queue when all pages are downloaded
	 */
	private void increasePageCount() {
		Integer key = new Integer(this.mIssueData[0].getIssueId());
		Handler h = this.mHandlers.get(key);
		// Progress is written to the queue row for every finished page, before the in-memory count
		// changes.
		this.updateQueue();
		this.mCurrentPageCount++;
		if (h != null) {
			h.obtainMessage(FullIssueDownloadProcessor.MSG_ISSUEPAGELOADED, this.mIssueData[0].getIssueId(), this.mCurrentPageCount).sendToTarget();
		}
		// The total counts every table entry, addons included, matching the expected count in
		// moveFromQueueToCompleted. For example, 20 pages plus a left addon in one part and 16
		// pages in the other gives 37.
		int totalPages = this.mPageLoadInfoArray.valueAt(0).size();
		if (this.mPageLoadInfoArray.size() == 2) {
			totalPages += this.mPageLoadInfoArray.valueAt(1).size();
		}
		// When the last entry is counted, the handler is told and dropped, the issue moves to
		// completed, and the next queued issue starts.
		if (this.mCurrentPageCount == totalPages) {
			if (h != null) {
				h.obtainMessage(FullIssueDownloadProcessor.MSG_FULLISSUELOADED, this.mIssueData[0].getIssueId(), 0, null).sendToTarget();
				this.mHandlers.remove(key);		
			}
			this.moveFromQueueToCompleted();
			this.loadNextIssue();
			this.mDownloader.removeListener(this);	
			this.mCurrentGroup = 0;			
		}
	}

	/**
	 * <code>handleMessage</code> us a handler main message processing method
	 * @param msg - message to process
	 */
	public boolean handleMessage(Message msg) {		
		boolean rt = true;
		// After stopFullDownloader, messages are left unhandled.
		if (this.mStop) {
			rt = false;
		} else {			
			switch (msg.what) {
				// Issue data loaded from database
				case IssueDownload.MSG_ISSUERECEIVED:
				{
					boolean isQueued = false;
					Context appContext = GalteRoApplication.getInstance();
					Issue issuedata[] = (Issue[])msg.obj;
					boolean isDual = (issuedata.length == 2);
					int mainid = issuedata[0].getIssueId();
					int totalpages;
					if (isDual) {
						totalpages = issuedata[0].getPagesSize() + issuedata[1].getPagesSize();
					} else {
						totalpages = issuedata[0].getPagesSize();						
					}
					// Load offline search keywords
					new OfflineSearchKeywordsLoader(issuedata[0].getIssueId(), Config.getBaseUrl(appContext) + issuedata[0].getOfflineSearch(), appContext, this, this.mCookieString);					
					if (isDual) {
						new OfflineSearchKeywordsLoader(issuedata[1].getIssueId(), Config.getBaseUrl(appContext) + issuedata[1].getOfflineSearch(), appContext, this, this.mCookieString);					
					}
					// Check if this issue is already queued
					if (!this.isAlreadyQueued(mainid, null)) {
						// Queue is empty, so we can download issue when we've parsed data
						boolean isqe = this.isDownloadQueueEmpty();
						// The running issue also keeps its queue row until
						// moveFromQueueToCompleted removes it. That row is how the already-queued
						// branch below recognises it when reloaded.
						this.placeOnQueue(mainid, totalpages, this.mMediaLoadFlags.get(mainid));
						if (!isqe) {
							isQueued = true;
							if (FullIssueDownloadProcessor.DEBUG) {
								Log.v(FullIssueDownloadProcessor.classTag, "Queued");
							}
						} else {
							this.mCurrentPageCount = 0;
							this.mIssueData = issuedata;
							this.mIsLoadMediaForIssue = this.mMediaLoadFlags.get(mainid);
							if (FullIssueDownloadProcessor.DEBUG) {
								Log.v(FullIssueDownloadProcessor.classTag, "Started");
							}
						}
					} else {
						// Reaching this branch means loadNextIssue or restart picked this issue,
						// so it becomes the current download.
						this.mIssueData = issuedata;
						this.mIsLoadMediaForIssue = this.mMediaLoadFlags.get(mainid);						
					}
					// SparseBooleanArray.get returns false for a missing id, so an issue with no
					// recorded flag loads without media.
					this.mMediaLoadFlags.delete(mainid);
					Handler h = this.mHandlers.get(mainid);
					if (h != null) {
						// arg2 counts regular pages of both parts, without addons.
						h.obtainMessage(FullIssueDownloadProcessor.MSG_ISSUESTARTED, mainid, totalpages).sendToTarget();
					}
					if (!isQueued) {
						ArrayList<String> pageUrls = new ArrayList<String>();
						ArrayList<Integer> populateLinksPageIds = new ArrayList<Integer>();
						boolean listenerAdded = false;
						this.mPageLoadInfoArray = new SparseArray<SparseArray<FullIssueDownloadProcessor.PageLoadInfo>>();
						// mIsLoadMediaForIssue has been set in both branches above, and it must
						// be. Each PageLoadInfo constructor reads it to decide whether cached
						// links also need their media files.
						this.initPageLoadArray(this.mIssueData[0]);
						if (isDual) {
							this.initPageLoadArray(this.mIssueData[1]);
						}
						this.mCurrentPageCount = 0;
						this.mPageIndexMap.clear();
						this.mIssueIdMap.clear();
						this.mIsLinksLoadCompleted = false;
						for (int h1 = 0; h1 < this.mPageLoadInfoArray.size(); h1++) {
							SparseArray<FullIssueDownloadProcessor.PageLoadInfo> parr = this.mPageLoadInfoArray.valueAt(h1);
							int iid = this.mPageLoadInfoArray.keyAt(h1); 
							for (int i = 0; i < parr.size(); i++) {
								FullIssueDownloadProcessor.PageLoadInfo pli = parr.valueAt(i);
								Issue.Page tmPage = this.getPageByTableIndex(iid, i);
								if (!pli.isPageWithMediaFullyLoaded()) {
									// Media not loaded - process url's
									int pageId = tmPage.getId();
									if (!pli.isPageImagesLoad()) {
										// Add page url's to the download group
										pageUrls.add(tmPage.getIPhoneImageUrl());
										pageUrls.add(tmPage.getPageThumbUrl());
										pageUrls.add(tmPage.getPagePdfUrl());
									}
									if (!pli.isInterstitialLoad()) {
										String interstitialImageUrls = pli.getInterstitialImageUrls();
										// This is non-null here, because verifyInterstitials sets
										// the URL whenever it leaves the interstitial unloaded.
										pageUrls.add(interstitialImageUrls);
									}
									if (this.mIsLoadMediaForIssue) {
										// Need to load media, or only text
										if (pli.hasNoLinksLoad()) {
											populateLinksPageIds.add(Integer.valueOf(pageId));
										}
									}
									this.mIssueIdMap.put(tmPage.getIPhoneImageUrl(), iid);
									this.mIssueIdMap.put(tmPage.getPageThumbUrl(), iid);
									this.mIssueIdMap.put(tmPage.getPagePdfUrl(), iid);

									// The value stored is the table index, so callbacks can pass
									// it straight to valueAt and getPageByTableIndex. Interstitial
									// URLs are never put in these maps. Callbacks find them by
									// scanning each PageLoadInfo instead.
									this.mPageIndexMap.put(tmPage.getIPhoneImageUrl(), i);
									this.mPageIndexMap.put(tmPage.getPageThumbUrl(), i);
									this.mPageIndexMap.put(tmPage.getPagePdfUrl(), i);
								} else {
									// Media already loaded
									this.addPageToFullIssuePagesTable(iid, i, tmPage.getPageName());
									// Pages already on disk count toward progress here, so later
									// MSG_ISSUEPAGELOADED values continue from this number rather
									// than from zero.
									this.mCurrentPageCount++;
								}
							}
						}
						// A stop requested while pages were being scanned skips starting any
						// loader.
						if (this.mStop) {
							rt = false;
						} else {
							// Link loaders start even when no file is missing, as long as some
							// page still lacks links.
							if ((pageUrls.size() > 0) || (populateLinksPageIds.size() > 0)) {
								this.mIsLinksLoadCompleted = false;
								this.mLinkLoader = new LinkGroupLoader[isDual ? 2 : 1];
								this.mLinkLoader[0] = new LinkGroupLoader(this.mIssueData[0], this.mCookieString, this.mIsLoadMediaForIssue ? LinkDownloader.MEDIA_PROCESSING_PERMANENTLYLOAD : LinkDownloader.MEDIA_PROCESSING_VERIFY);
								this.mLinkLoader[0].addListener(this);
								if (isDual) {
									this.mLinkLoader[1] = new LinkGroupLoader(this.mIssueData[1], this.mCookieString, this.mIsLoadMediaForIssue ? LinkDownloader.MEDIA_PROCESSING_PERMANENTLYLOAD : LinkDownloader.MEDIA_PROCESSING_VERIFY);
									this.mLinkLoader[1].addListener(this);								
								}
								this.mLinkLoader[0].start();								
								if (isDual) {
									this.mLinkLoader[1].start();
								}								
								if (pageUrls.size() != 0) {
									if (!listenerAdded) {
										this.mDownloader.addListener(this);
									}
									this.mCurrentGroup = this.mDownloader.downloadGroupPersistently(pageUrls, mainid, null);
									this.mPendingUrlCount = pageUrls.size();
								}
								Log.i("FullIssueDownloadProcessor", "DL group id=" + this.mCurrentGroup);												
							} else {
						    	 // Everything is already downloaded
								this.moveFromQueueToCompleted();
								this.loadNextIssue();
								if (h != null) {
									h.obtainMessage(FullIssueDownloadProcessor.MSG_FULLISSUELOADED, mainid, 0, null).sendToTarget();
								}
							}
						}
					}
				}
				break;
				
				case IssueDownload.MSG_ISSUERECEIVEFAILED:
					this.loadNextIssue();
					break;

				default:
					rt = false;
					break;
			}
		}
		return (rt);
	}

	/**
	 * <code>initPageLoadArray</code> initializes page load info array
	 * @param data - issue data
	 */
	private void initPageLoadArray(Issue data) {
		int id = data.getIssueId();
		int j = data.getPagesSize();
		SparseArray<PageLoadInfo> pageLoadInfo = new SparseArray<PageLoadInfo>();
		for (int i = 0; i < j; i++) {
			Issue.Page tmPage = data.getPageAt(i);
			// Regular pages are keyed by their position 0..n-1. Addons use -1 (left) and -2
			// (right), which getPageByTableIndex maps back to getLeftAddon and getRightAddon.
			pageLoadInfo.put(i, new PageLoadInfo(id, tmPage.getId(), tmPage.getIPhoneImageUrl(), tmPage.getPageThumbUrl(), tmPage.getPagePdfUrl(), tmPage.getInterstitials()));
		}
		Issue.Page tmPage = data.getLeftAddon();
		if (tmPage != null) {
			pageLoadInfo.put(-1, new PageLoadInfo(id, tmPage.getId(), tmPage.getIPhoneImageUrl(), tmPage.getPageThumbUrl(), tmPage.getPagePdfUrl(), tmPage.getInterstitials()));
		}
		tmPage = data.getRightAddon();
		if (tmPage != null) {
			pageLoadInfo.put(-2, new PageLoadInfo(id, tmPage.getId(), tmPage.getIPhoneImageUrl(), tmPage.getPageThumbUrl(), tmPage.getPagePdfUrl(), tmPage.getInterstitials()));		
		}
		this.mPageLoadInfoArray.put(id, pageLoadInfo);
	}

	/**
	 * <code>getPageUrlByIdIndex</code> returns page url with appropriate id and index
	 * @param issueId - issue id
	 * @param pageIndex - page index
	 * @return page url
	 */
	public String getPageUrlByIdIndex(int issueId, int pageIndex) {
		String rt = null;
		Issue ci = IssueDownload.loadIssueFromDB(issueId);
		if (ci != null) {
			// pageIndex is passed to getPageAt, so it is a position in the page list. The result is
			// the local cached file name.
			FileCache.CachedFileInfo cacheData = GalteRoApplication.getInstance().getFileCacheInstance().checkFile(ci.getPageAt(pageIndex).getIPhoneImageUrl());
			if (cacheData != null) {
				rt = cacheData.getFileName();
			}
		}
		return (rt);
	}

	/**
	 * <code>getFullIssueLoadInfo</code> returns full issue load info
	 * @param id - issue id
	 * @return full issue load info
	 */
	public FullIssueLoadingInfo getFullIssueLoadInfo(int id) {
		FullIssueLoadingInfo rt = new FullIssueLoadingInfo();		
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("fullissues", new String[] {"interstitial"}, "issue_id=" + id, null, null, null, null);
		cc.moveToFirst();
		rt.isLoad = cc.getCount() > 0;
		if (rt.isLoad) {
			// A non-zero interstitial column means the cover interstitial was already shown.
			rt.isCoverInterstitialShown = cc.getInt(0) != 0;
		}
		cc.close();
		return (rt);
	}

	/**
	 * <code>setCoverInterstitialShownFlag</code> sets cover interstitial shown flag
	 * @param id - issue id
	 */
	public void setCoverInterstitialShownFlag(int id) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();		
		ContentValues cv = new ContentValues();
		// Only an existing fullissues row is updated; no row is created for an unfinished issue.
		if (this.isAlreadyLoaded(id)) {
			cv.put("interstitial", 1);
			db.update("fullissues", cv, "issue_id=" + id, null);
		}
	}

	/**
	 * <code>isAlreadyLoaded</code> checks if the issue is already loaded
	 * @param id - issue id
	 * @return is loaded flag
	 */
	public boolean isAlreadyLoaded(int id) {
		boolean rt = false;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("fullissues", new String[] {"count()"}, "issue_id=" + id, null, null, null, null);
		cc.moveToFirst();
		// count() always yields one row, so getInt(0) is safe even with no matching issue.
		if (cc.getInt(0) > 0) {
			rt = true;
		}
		cc.close();
		return (rt);
	}

	/**
	 * <code>isAlreadyQueued</code> checks if the issue is already queued
	 * @param id - issue id
	 * @param outInfo - IssueQueueInfo object filled with appropriate information
	 * @return is queued flag
	 */
	public boolean isAlreadyQueued(int id, IssueQueueInfo outInfo) {
		boolean rt = false;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("fullissuequeue", new String[] {"issue_id", "startpage", "numpages"}, "issue_id=" + id, null, null, null, null);
		if (cc != null) {
			cc.moveToFirst();
			// Only exactly one row counts as queued.
			if (cc.getCount() == 1) {
				rt = true;
				if (outInfo != null) {
					outInfo.id = cc.getInt(0);
					outInfo.startPage = cc.getInt(1);
					outInfo.numPages = cc.getInt(2);					
				}
			}
			cc.close();							
		}
		return (rt);
	}

	/**
	 * <code>hasFullIssues</code> checks if any full issue is loaded
	 * @return has full issues flag
	 */
	public boolean hasFullIssues() {
		boolean res = false;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("fullissues", new String[] {"count()"}, null, null, null, null, null);
		if (cc != null) {
			cc.moveToFirst();
			if (cc.getCount() > 0) {
				int rows = cc.getInt(0);
				if (rows > 0) {
					res = true;
				}
			}
			cc.close();							
		}
		return (res);				
	}

	/**
	 * Temporary class containing full issue information
	 *
	 */
	public class FullIssueInfo {
		/** Issue id */
		public int id;
		/** Issue name */
		public String name;
		/** Cover file name */
		public String coverfilename;
		/** Number of pages */
		public int numpages;
		
		public FullIssueInfo(int id) {
			this.id = id;
		}
	}
	
	/**
	 * <code>getFullIssueIDs</code> returns an array of full issue id's
	 * @return an array of full issue id's
	 */
	public ArrayList<FullIssueInfo> getFullIssueIDs() {
		FullIssueInfo[] rt = null; 
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("fullissues", new String[] {"issue_id"}, null, null, null, null, null);
		if (cc != null) {
			cc.moveToFirst();
			int c = cc.getCount();
			if (c > 0) {
				rt = new FullIssueInfo[c];
				for (int i = 0; i < c; i++) {
					rt[i] = new FullIssueInfo(cc.getInt(0));
					cc.moveToNext();
				}
			}
			cc.close();
			if (rt != null) {
				for (int i = 0, j = rt.length; i < j; i++) {
					Issue ci = IssueDownload.loadIssueFromDB(rt[i].id);
					// The cover is the cached image of page 0.
					FileCache.CachedFileInfo cacheData = GalteRoApplication.getInstance().getFileCacheInstance().checkFile(ci.getPageAt(0).getIPhoneImageUrl());
					rt[i].coverfilename = cacheData.getFileName();
					rt[i].numpages = ci.getPagesSize();
				}			
			}									
		}
		// An empty list is returned rather than null when no issue is complete.
		int c = (rt != null) ? rt.length : 0;
		ArrayList<FullIssueInfo> rtl = new ArrayList<FullIssueInfo>();
		for (int i = 0; i < c; i++) {
			rtl.add(rt[i]);
		}		
		return (rtl);	
	}
	
	/**
	 * <code>removeIssue</code> removes issue from database
	 * @param id - issue id
	 */
	public void removeIssue(int id) {
		
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();		
        GalteRoApplication app = GalteRoApplication.getInstance();
        // -1 is reported when the issue is not found in the database.
        int printerId = -1;
        int publisherId = -1;

        int mainid = IssueOrientationDB.getMainIssueId(id);
        Pair<Integer, Integer> iids = IssueOrientationDB.getDualIssueInfo(mainid);
        boolean isDual = (iids.first.intValue() != iids.second.intValue());
        // Cache clearing and stats reporting for both parts happen before the transaction, outside
        // it.
        app.getFileCacheInstance().clearIssue(iids.first.intValue());
        if (isDual) {
            app.getFileCacheInstance().clearIssue(iids.second.intValue());
        }
        Issue issue = IssueDownload.loadIssueFromDB(iids.first.intValue());
        if(issue != null){
        	printerId = issue.getPrinterId();
        	publisherId = issue.getPublisherId();
        }
        
        GalteRoApplication.getStatsCollectorInstance().reportIssueRemove(printerId, publisherId, iids.first.intValue());
	    if (isDual) {
	        issue = IssueDownload.loadIssueFromDB(iids.second.intValue());
        	printerId = (issue != null) ? issue.getPrinterId() : -1;
        	publisherId = (issue != null) ? issue.getPublisherId() : -1;
	        GalteRoApplication.getStatsCollectorInstance().reportIssueRemove(printerId, publisherId, iids.second.intValue());
	    }
        
		// All table deletes below commit together or not at all.
		db.beginTransaction();
		db.delete("fullissuepages", "issue_id=" + iids.first.intValue(), null);
	    if (isDual) {
	        db.delete("fullissuepages", "issue_id=" + iids.second.intValue(), null);
	    }
		// fullissues and fullissuequeue are keyed by the main id, whichever part's id is passed
		// in; the page and offline tables use both part ids.
		db.delete("fullissues", "issue_id=" + mainid, null);
		db.delete("fullissuequeue", "issue_id=" + mainid, null);
		db.delete("offline_keywords", "id=" + iids.first.intValue(), null);
		db.delete("offline", "id=" + iids.first.intValue(), null);
	    if (isDual) {
			db.delete("offline_keywords", "id=" + iids.second.intValue(), null);
			db.delete("offline", "id=" + iids.second.intValue(), null);
	    }
		db.setTransactionSuccessful();
		db.endTransaction();			
		
	}

	/**
	 * Temporary class containing full issue load info
	 *
	 */
	public static class FullIssueLoadingInfo {
		/** Is load flag */
		public boolean isLoad;
		/** Is cover interstitial shown flag */
		public boolean isCoverInterstitialShown;
		
		public FullIssueLoadingInfo() {
			this.isLoad = false;
			this.isCoverInterstitialShown = false;			
		}
	}
	
	/**
	 * <code>isDownloadQueueEmpty</code> checks if download queue is empty
	 * @return download queue is empty flag
	 */
	private boolean isDownloadQueueEmpty() {
		// A null cursor reports the queue as not empty.
		boolean rt = false;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();		
		Cursor cc = db.query("fullissuequeue", new String[] {"issue_id", "startpage"}, null, null, null, null, null);
		if (cc != null) {
			cc.moveToFirst();
			if (cc.getCount() == 0) {
				rt = true;
			}
			cc.close();
		}
		return (rt);
	}

	/**
	 * <code>placeOnQueue</code> places issue to download queue
	 * @param id - issue id 
	 * @param nPages - number of pages
	 * @param isMediaLoad - media load flag
	 */
	private void placeOnQueue(int id, int nPages, boolean isMediaLoad) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();		
		ContentValues cv = new ContentValues();
		cv.put("issue_id", id);
		cv.put("startpage", 0);
		cv.put("numpages", nPages);
		cv.put("ismediaload", isMediaLoad ? 1 : 0);
		db.insert("fullissuequeue", null, cv);					
	}

	/**
	 * <code>loadNextIssue</code> loads next issue from queue and notifies UI thread
	 */
	private void loadNextIssue() {
		int id = -1;
		Handler h = null;
		if (this.mIssueData != null) {
			// The handler is looked up before the queue is read. The finished issue's handler
			// therefore receives MSG_ISSUESTARTED, with the finished issue's main id, when the
			// next issue begins loading.
			id = IssueOrientationDB.getMainIssueId(this.mIssueData[0].getIssueId());
			h = this.mHandlers.get(id);	
		}
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("fullissuequeue", new String[] {"issue_id", "startpage", "ismediaload"}, null, null, null, null, null);
		if (cc != null) {
			cc.moveToFirst();
			if (cc.getCount() > 0) {
				// Takes the first row the query returns and restores its saved media flag.
				int idnew = cc.getInt(0);
				this.mMediaLoadFlags.put(idnew, cc.getInt(2) != 0);

				this.loadIssueWithAuth(idnew);

				if (h != null) {
					h.obtainMessage(FullIssueDownloadProcessor.MSG_ISSUESTARTED, Integer.valueOf(id)).sendToTarget();
				}
			} else {
				// With an empty queue, mIssueData is cleared so no issue is current.
				this.mIssueData = null;
			}
			cc.close();			
		} else {
			this.mIssueData = null;
		}
	}

	/**
	 * <code>updateQueue</code> updates queue of the issue download
	 */
	private void updateQueue() {
		int mainId = IssueOrientationDB.getMainIssueId(this.mIssueData[0].getIssueId());
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		boolean isInsert = false;
		Cursor cc = db.query("fullissuequeue", new String[] {"startpage"}, "issue_id=" + mainId, null, null, null, null);
		int currentPage = 1;
		if (cc != null) {			
			cc.moveToFirst();
			if (cc.getCount() == 0) {
				isInsert = true;
			} else {
				// startpage counts pages finished so far. placeOnQueue writes 0 and each finished
				// page adds 1, so after 3 pages it holds 3. A missing row is recreated with
				// startpage 1 and no numpages or ismediaload.
				currentPage = cc.getInt(0) + 1;
			}
			cc.close();							
		}
		cv.put("startpage", currentPage);
		if (!isInsert) {
			db.update("fullissuequeue", cv, "issue_id=" + mainId, null);
		} else {
			cv.put("issue_id", mainId);			
			db.insert("fullissuequeue", null, cv);
		}
	}

	/**
	 * <code>moveFromQueueToCompleted</code> audits if issue is downloaded completely and moves it from queue to completed 
	 * @return all pages downloaded completely flag
	 */
	private boolean moveFromQueueToCompleted() {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();		
		boolean isAllLoaded = false;
		int mainId = IssueOrientationDB.getMainIssueId(this.mIssueData[0].getIssueId());
		Pair<Integer, Integer> iids = IssueOrientationDB.getDualIssueInfo(mainId);
		boolean isDual = (iids.first.intValue() != iids.second.intValue());
		String whereClause = "issue_id=" + iids.first.intValue();
		if (isDual) {
			whereClause += " OR issue_id=" + iids.second.intValue();
		}
		Cursor cc = db.query("fullissuepages", new String[] {"count()"}, whereClause, null, null, null, null);
		if (cc != null) {			
			cc.moveToFirst();
			int storedPages = cc.getInt(0);
			int totalPages = this.mIssueData[0].getPagesSize();
			if (this.mIssueData[0].getLeftAddon() != null) {
				totalPages++;
			}
			if (this.mIssueData[0].getRightAddon() != null) {
				totalPages++;
			}
			if (isDual) {
				totalPages += this.mIssueData[1].getPagesSize();
				if (this.mIssueData[1].getLeftAddon() != null) {
					totalPages++;
				}
				if (this.mIssueData[1].getRightAddon() != null) {
					totalPages++;
				}
			}
			// The issue is finished only when the stored rows equal pages plus addons across both
			// parts. For example, 36 pages plus 1 addon needs 37 rows. Until then the queue row
			// stays and nothing is written to fullissues.
			if (storedPages == totalPages) {
				isAllLoaded = true;
                GalteRoApplication.getStatsCollectorInstance().reportDownloadIssue(this.mIssueData[0].getPrinterId(), this.mIssueData[0].getPublisherId(), mainId, totalPages);
			}
			cc.close();			
		}
		if (isAllLoaded) {
			db.delete("fullissuequeue", "issue_id=" + mainId, null);
			cv.put("issue_id", mainId);
			// 0 marks the cover interstitial as not yet shown; setCoverInterstitialShownFlag later
			// sets it to 1.
			cv.put("interstitial", 0);
			db.insert("fullissues", null, cv);
			// The cookie is cleared, so a following issue that needs no authorization downloads
			// without one.
			mCookieString = null;
		}
		return (isAllLoaded);
	}

	/**
	 * <code>addPageToFullIssuePagesTable</code> adds page to download to database
	 * @param issueId - issue id
	 * @param pageIndex - page index
	 * @param pageName - page name
	 */
	private void addPageToFullIssuePagesTable(int issueId, int pageIndex, String pageName) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();		
		ContentValues cv = new ContentValues();		
		db.beginTransaction();
		// Deleting then inserting in one transaction keeps at most one row per issue and table
		// index. A page reported complete more than once therefore does not raise the row count
		// that moveFromQueueToCompleted compares.
		db.delete("fullissuepages", "pageidx=" + pageIndex + " AND issue_id=" + issueId, null);
		cv.put("issue_id", issueId);
		cv.put("pageidx", pageIndex);
		cv.put("pagename", pageName);
		db.insert("fullissuepages", null, cv);
		db.setTransactionSuccessful();
		db.endTransaction();			
	}

	@Override
	public void onOfflineSearchDataLoadCompleted(KeywordsServerPresentation data) {
	}

	@Override
	public void onOfflineSearchDataLoadFailed(int issueId) {
	}

	/**
	 * Temporary class containing page load info
	 *
	 */
	private class PageLoadInfo {
		
		/** Issue id */
		private int issueId;
		
		/** Page image url */
		private String mPageImageUrl;
		
		/** Page thumb url */
		private String mThumbUrl;
		
		/** Page pdf url */
		private String mPDFUrl;

		/** Interstitial load flag */
		private boolean mIsInterstitialsLoad;
		
		/** PDF load flag */
		private boolean mIsPDFLoad;
		
		/** Thumb load flag */
		private boolean mIsThumbLoad;
		
		/** Image load flag */
		private boolean mIsImageLoad;
		
		/** Links load flag */
		private boolean mIsLinksLoad;
		
		/** Page id */
		private int mPageId;
		
		/** Interstitial image url */
		private String mInterstitialImage;
		
		/** Interstitial link id */
		private int mInterstitialLinkId;
		
		/**
		 * <code>PageLoadInfo</code> constructor
		 * @param issueId - issue id
		 * @param pageId - page id
		 * @param pageUrl - page image url
		 * @param thumbUrl - page thumb url
		 * @param pdfUrl - page pdf url
		 * @param ints - interstitials array
		 */
		public PageLoadInfo(int issueId, int pageId, String pageUrl, String thumbUrl, String pdfUrl, Issue.Page[] ints) {
			this.issueId = issueId;
			this.mPageImageUrl = pageUrl;
			this.mThumbUrl = thumbUrl;
			this.mPDFUrl = pdfUrl;
			this.mIsInterstitialsLoad = false;
			this.mIsPDFLoad = false;			
			this.mIsThumbLoad = false;
			this.mIsImageLoad = false;
			this.mIsLinksLoad = false;
			this.mPageId = pageId;
			this.mInterstitialImage = null;
			this.mInterstitialLinkId = -1;
			// Each flag starts from what the persistent cache or LinkDB already holds, so files
			// kept from an earlier run are not fetched again.
			this.verifyThatPageImageLoad();
			this.verifyPDFLoad();
			this.verifyThumbLoad();
			this.verifyThatLinksLoad();
			this.verifyInterstitials(ints);
		}
		
		/**
		 * <code>getPageId</code> gets page id
		 * @return page id
		 */
		public int getPageId() {
			return (this.mPageId);
		}
		
		/**
		 * <code>isPageImagesLoad</code> checks if page image is loaded
		 * @return is page image load flag
		 */
		public boolean isPageImagesLoad() {
			// If any one of the three files is missing, all three are requested again.
			return (this.mIsImageLoad && this.mIsThumbLoad && this.mIsPDFLoad);
		}	
		
		public void setPageImageLoad() {
			this.mIsImageLoad = true;
		}	
		
		/**
		 * <code>verifyThatPageImageLoad</code> checks if page image load is complete
		 */
		private void verifyThatPageImageLoad() {
			FileCache pCache = GalteRoApplication.getInstance().getFileCacheInstance();
			FileCache.CachedFileInfo fi = pCache.checkFile(this.mPageImageUrl);
			this.mIsImageLoad = (fi != null) && (fi.getPersistentCacheFlag());
		}

		/**
		 * <code>verifyThatLinksLoad</code> checks if links load is complete
		 */
		private void verifyThatLinksLoad() {
			List<Link> links = LinkDB.checkLinkDB(this.mPageId);
			this.mIsLinksLoad = (links != null);
			if (FullIssueDownloadProcessor.this.mIsLoadMediaForIssue) {
				// With media enabled, cached links count only if their media files are loaded too.
				this.mIsLinksLoad = this.mIsLinksLoad && LinkDownloader.mediaFilesLoad(this.issueId, links, LinkDownloader.MEDIA_PROCESSING_PERMANENTLYLOAD);
			}
		}

		public void setLinksListLoad() {
			this.mIsLinksLoad = true;
		}

		/**
		 * <code>verifyInterstitials</code> checks if interstitial load is complete
		 * @param ints - interstitial array
		 */
		private void verifyInterstitials(Issue.Page[] ints) {
			FileCache pstCache = GalteRoApplication.getInstance().getFileCacheInstance();
			this.mIsInterstitialsLoad = true;
			this.mInterstitialImage = null;
			this.mInterstitialLinkId = -1;
			if (ints != null) {
				for (int i = 0; i < ints.length; i++) {
					// Only the first "Android" interstitial not already marked failed is tracked.
					// With none, the page needs no interstitial, the URL stays null and the id
					// stays -1.
					if (ints[i].getPageType().equals("Android")) {
						if (!InterstitialPageLoader.isInterstitialLoadingFailed(this.issueId, this.mPageId, ints[i].getPageType())) {
							this.mIsInterstitialsLoad = false;
							this.mInterstitialImage = ints[i].getPageUrl();
							this.mInterstitialLinkId = ints[i].getId();
							FileCache.CachedFileInfo fi = pstCache.checkFile(this.mInterstitialImage);
							if (fi != null && fi.getPersistentCacheFlag()) {
								if (LinkDB.checkLinkDB(this.mInterstitialLinkId) != null) {
									this.mIsInterstitialsLoad = true;
								}
							}
							break;
						}
					}
				}			
			}
		}
		
		public String getInterstitialImageUrls() {
			return (this.mInterstitialImage);
		}

		public boolean containsInterstitialId(int id) {
			// -1 means no tracked interstitial, so it never matches.
			return ((this.mInterstitialLinkId != -1) && (this.mInterstitialLinkId == id));
		}
		
		public void setInterstitialIdLoad(int id, String interstitialType) {
			this.checkInterstitial(this.mInterstitialImage, id, interstitialType);
		}
		
		private void checkInterstitial(String url, int linkId, String interstitialType) {
			FileCache pCache = GalteRoApplication.getInstance().getFileCacheInstance();
			FileCache.CachedFileInfo fi = pCache.checkFile(url);
			// The interstitial is loaded when its image is persistently cached and either no link
			// id is given (-1) or its links are in LinkDB. A recorded failure also counts as
			// loaded.
			if ( (url != null) && (fi != null) && (fi.getPersistentCacheFlag()) && (((linkId == -1)||((linkId != -1)&&(LinkDB.checkLinkDB(linkId) != null)))) || (InterstitialPageLoader.isInterstitialLoadingFailed(this.issueId, this.mPageId, interstitialType))) {
				this.mIsInterstitialsLoad = true;
			}
		}
		
		public boolean containsInterstitialUrl(String url) {
			// With no tracked interstitial, no URL matches.
			return ((this.mInterstitialImage == null) ? false : this.mInterstitialImage.equals(url));
		}

		public void setInterstitialUrlLoad(String url, String interstitialType) {
			this.checkInterstitial(url, this.mInterstitialLinkId, interstitialType);
		}
		
		/**
		 * <code>isInterstitialLoad</code> checks if interstitials are loaded
		 * @return is interstitial load flag
		 */
		public boolean isInterstitialLoad() {
			return (this.mIsInterstitialsLoad);
		}		

		/**
		 * <code>isPageWithMediaFullyLoaded</code> checks if page with medial is fully loaded
		 * @return is page with media fully loaded flag
		 */
		public boolean isPageWithMediaFullyLoaded() {
			return (this.mIsImageLoad && this.mIsThumbLoad && this.mIsPDFLoad && this.mIsInterstitialsLoad && this.mIsLinksLoad);
		}		
		
		/**
		 * <code>hasNoLinksLoad</code> checks if the page has no links loaded
		 * @return has no links load flag
		 */
		public boolean hasNoLinksLoad() {
			return (!this.mIsLinksLoad);
		}

		/**
		 * <code>getPDFUrl</code> returns page pdf url
		 * @return page pdf url
		 */
		public String getPDFUrl() {
			return (this.mPDFUrl);
		}
		
		/**
		 * <code>getThumbUrl</code> returns page thumb url
		 * @return page thumb url
		 */
		public String getThumbUrl() {
			return (this.mThumbUrl);
		}
		
		/**
		 * <code>setThumbLoaded</code> sets thumb loaded
		 */
		private void setThumbLoaded() {
			this.mIsThumbLoad = true;
		}		
		
		/**
		 * <code>setPDFLoaded</code> sets PDF loaded
		 */
		private void setPDFLoaded() {
			this.mIsPDFLoad = true;
		}

		/**
		 * <code>verifyPDFLoad</code> checks PDF load
		 */
		private void verifyPDFLoad() {
			FileCache pCache = GalteRoApplication.getInstance().getFileCacheInstance();
			FileCache.CachedFileInfo fi = pCache.checkFile(this.mPDFUrl);
			this.mIsPDFLoad = (fi != null) && (fi.getPersistentCacheFlag());
		}

		/**
		 * <code>verifyThumbLoad</code> checks thumb load
		 */
		private void verifyThumbLoad() {
			FileCache pCache = GalteRoApplication.getInstance().getFileCacheInstance();
			FileCache.CachedFileInfo fi = pCache.checkFile(this.mThumbUrl);
			this.mIsThumbLoad = (fi != null) && (fi.getPersistentCacheFlag());
		}

		/**
		 * <code>getPageImageUrl</code> returns page image url
		 * @return page image url
		 */
		public String getPageImageUrl() {
			return (this.mPageImageUrl);
		}
		
	}

}
