/*
 * Shows an issue's pages in a one-page gallery and keeps the images near the current page loaded.
 * onCreate works out the orientation and the issue, then starts a PageListDownloader, unless a
 * help screen is shown first, in which case loading starts when help returns. The downloader calls
 * back into onIssueCompleted, which sizes the page array and adapter by orientation and addons,
 * selects the start position and releases pageListLatch. Each gallery selection runs reload, which
 * trims distant pages and requests near ones; completed pages are decoded off the UI thread into
 * the application-wide GalleryBitmapTable. Activity results wait on the latch on a worker thread
 * before they touch the adapter.
 */
package com.galtero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.calretra.calretra.R;
import com.galtero.db.CurrentPageHelper;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.AdvertisersDownloader;
import com.galtero.downloader.AuthorizationProcessor;
import com.galtero.downloader.ContentsDownloader;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.IPageListDownloadListener;
import com.galtero.downloader.InterstitialPageLoader;
import com.galtero.downloader.IssueCache;
import com.galtero.downloader.IssueOrientationDB;
import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.downloader.PageListDownloader;
import com.galtero.helper.AuthorizationPreferencesStore;
import com.galtero.helper.DisplayHelper;
import com.galtero.helper.GalleryBitmapTable;
import com.galtero.helper.InterstitialTable;
import com.galtero.origin.ConnectivityMon;
import com.galtero.origin.Issue;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.News;
import com.galtero.structure.Page;
import com.galtero.ui.OnePageGallery;
import com.galtero.ui.OptionMenuAction;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.action.WebAction;
import com.galtero.ui.adapter.LandscapePageAdapter;
import com.galtero.ui.adapter.PageAdapter;
import com.galtero.ui.adapter.PortraitPageAdapter;
import com.galtero.ui.mediadeck.MediaDeck;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class PageActivity extends ManagedActivity
    implements IPageListDownloadListener,
    		   IMediaDeckContainer {
    /**
     * Key for the issue id in intent extras, saved state and the page navigator's state.
     */
    public static final String ISSUEID_KEY = "issueId";
    /**
     * Key for a page's index in the issue; in this class -1 stands for the left addon and -2 for
     * the right addon.
     */
    public static final String PAGENUM_KEY = "pageNum";
    public static final String PAGEID_KEY = "pageId";
    /**
     * Boolean extra; when true, onIssueCompleted reports a page link click for the start page,
     * using the source read from PAGE_JUMP_SOURCE_KEY.
     */
    public static final String REPORT_PAGE_JUMP_KEY = "isPageJumpReportSent";
    public static final String PAGE_JUMP_SOURCE_KEY = "PageJumpSource";
    
    /**
     * Navigator state flag, set in onIssueCompleted to whether the issue has a non-empty contents
     * list.
     */
    public static final String IS_CONTENTS_PRESENT = "isContentsPresent";
    
    /**
     * Navigator state flag, set in onIssueCompleted to whether the issue has at least one
     * advertiser.
     */
    public static final String IS_ADVERTISERS_PRESENT = "isAdvertisersPresent";

    protected static final String TAG = "PageActivity";
    protected static final long WAIT_HIDE_MENUBAR = 2000;
    protected static final long WAIT_UPDATE_TIME = 500;
    
    /**
     * Request codes for startActivityForResult; onActivityResult handles REQUESTHELP_CODE itself
     * and passes every other code to OnActivityResultProcessor.
     */
    public static final int REQUESTPAGE_CODE = 100;
    public static final int REQUESTISSUE_CODE = 101;
    public static final int RESUESTSEARCH_CODE = 102;
    public static final int REQUESTHELP_CODE = 103;
    public static final int REQUESTINTERSTITIAL_CODE = 104;
    
    /**
     * reload clears adapter pages more than DEPTH away from the current index, while
     * onPageCompleted only requests offsets 1 to DEPTH-1 ahead of a completed current page.
     */
    public static final int DEPTH = 4; // count of pages to pre-load left *and* right
    
    /**
     * Dialog ids for showDialog; each is built in onCreateDialog and dropped with removeDialog, so
     * it is rebuilt on the next show.
     */
    public static final int DIALOG_ADD_FAVORITE = 1024;
    public static final int DIALOG_PAGE_LOCATOR = 1025;
    public static final int DIALOG_NOCONNECTION_WARN=1026;

    
    /**
     * issueId is mapped to the main issue in onCreate and replaced by the loaded issue's own id in
     * onIssueCompleted; startPageInIssue is an issue index where -1 and -2 mean the addons.
     */
    private int issueId, startPageInIssue, magazineId;
    private Dialog addFavoriteDlg;
    private EditText addFavoriteNote;
    /**
     * Issue index passed to favoriteActionOnPage, read later by the add-favorite dialog's done
     * button.
     */
    private int addFavoritePageNumber;
    
    private OnePageGallery gallery;
    /**
     * Pages in the issue plus slots for addons; a landscape issue of 10 pages gets 12 slots.
     */
    private int countPage;
    /**
     * Array shared with the adapter; onPageLeftCompleted writes the left addon straight into its
     * first or last slot.
     */
    private Page[] pages;
    /**
     * Gallery position, not an issue index; adapter.getIssueIndex and adapter.getPosition convert
     * between the two.
     */
    private int position;
    /**
     * Fixed once in onCreate from the display's width and height.
     */
    private int orientation;
    private PageAdapter adapter;
    /**
     * Replaced when another issue is opened; the old one is detached from listeners and stopped
     * first so its callbacks no longer reach this activity.
     */
    private PageListDownloader downloader;
    private PageNavigator pageNavigator;
    /**
     * Set by the page locator dialog before it jumps and read by backToPage; -1 means nothing to
     * go back to.
     */
    private int oldPageIndex; // 'jumpto' swapping support

    /**
     * When true, the issue is shown page by page with the portrait adapter even in landscape, and
     * the landscape spread logic is skipped.
     */
    private boolean isAdjustedForDualView;
    
    /**
     * Refreshed whenever issueId changes; if present but with neither coupon nor reader,
     * onIssueCompleted limits the issue to a preview range.
     */
    private AuthorizationProcessor.AuthorizationPreferences mAuthPrefs;
    
    /**
     * Stored by setAudioVideoLinkData and saved to preferences in onPause so onResume can report a
     * pause.
     */
    private int mAudioVideoLinkId;
    private int mAudioVideoLinkType;
    private int mAudioVideoLinkPageId;

    // time of the previous gallery click, used to detect double clicks
    private long lastTouchTime = -1;
    
    /**
     * Both slots are reset to null, and their indexes to -1, on each gallery selection.
     */
    private Page[] currentPages = new Page[2]; // single Page display
    // we store corresponding page indexes for the above pages (or -1 if page instance is undefined...)
    private int[] currentPageIndexes = new int[2];
    
    /**
     * Set by setAudioVideoLinkData; the next onPause saves the link, reports a play and clears
     * this flag.
     */
    private boolean mExternalProgramStarted = false;
    
    private MediaDeck deck;
    /**
     * Set by setAddFavoriteParameters and reported by the add-favorite dialog only when a note is
     * entered.
     */
    private int mFavoritePageId, mFavoriteClickX, mFavoriteClickY;
    
    private boolean mAddFavoriteFlag = false;
    
    private ConnectivityMon connectivityMonitor;
    
    /**
     * When true, onIssueCompleted reports the start page as a link jump with pageJumpSource as its
     * source.
     */
    private boolean isPageJumpReportSent;
    private String pageJumpSource;
    
    // released when the page list of the issue is loaded
    private CountDownLatch pageListLatch;
    
    /**
     * Pending result thread; cleared on the UI thread when its posted work runs, interrupted in
     * onDestroy.
     */
    private OnActivityResultProcessor asyncActivityResultThread;
    
    /**
     * Opened per issue in onIssueCompleted; records which page indexes have had their interstitial
     * viewed.
     */
    private InterstitialTable interstitialTable;

	/**
	 * True while the cover's interstitial activity is open; smartGalleryUpdate launches no other
	 * interstitial until the REQUESTINTERSTITIAL_CODE result clears it.
	 */
	private boolean coverInterstitialShown;
    
    /**
     * Decodes a page's large image file off the UI thread. The constructor either reuses a bitmap
     * already in the shared table at once or starts the thread; the result is handled by
     * PostDecodeProcessor on the thread that built the decoder, here the UI thread. No reference
     * to an instance is kept after construction.
     */
    private class BitmapAsyncDecoder extends Thread {
        private Handler resultHandler;
        private Bitmap result;
        private Page page;
        private int pos;
        private OnePageGallery gallery;
        /**
         * Runs on the decoder's creating thread and caches the bitmap only if its gallery position
         * is still visible.
         */
        private class PostDecodeProcessor implements Runnable {
            @Override
            public void run() {
                // The visible range is read when the result arrives, since the gallery may have
                // scrolled while the file was decoding.
                int currentGStart = gallery.getFirstVisiblePosition();
                int currentGEnd = gallery.getLastVisiblePosition();
                if (result != null) {
                    if (pos >= currentGStart && pos <= currentGEnd) {
                        GalleryBitmapTable gbtInst = GalteRoApplication.getGalleryBitmapTable();
                        // The table is purged against the current visible range before this bitmap
                        // is added under its position and file name.
                        gbtInst.purgeUnusedBitmaps(currentGStart, currentGEnd);
                        gbtInst.addBitmap(pos, page.getLargeFileName(), result);
                        // should trigger update
                        adapter.notifyDataSetChanged();
                        Log.v("BitmapAsyncDecoder", "Complete decoding file for\n["+pos+",'"+page.getLargeFileName()+"']");
                        // Page view stats are reported only once the image is in place, on both
                        // the cached and the decoded path.
                        pageViewReporting(page);
                    } else {
                        // need only to clean
                        Log.v("BitmapAsyncDecoder", "Decoding file for page which not diplays\n["+pos+",'"+page.getLargeFileName()+"']");
                        // A bitmap for a position no longer visible is recycled rather than
                        // cached.
                        result.recycle();
                    }
                } else {
                    // A null result means decodeFile failed; nothing is cached or reported.
                    Log.v("BitmapAsyncDecoder", "Fail when decoding file for\n["+pos+",'"+page.getLargeFileName()+"']");
                }
            }
        }
        public BitmapAsyncDecoder(OnePageGallery pageViewGallery, Page pageToView, int position) {
            // The Handler binds to the looper of the constructing thread, so results are posted
            // back there.
            resultHandler = new Handler();
            pos = position;
            gallery = pageViewGallery;
            page = pageToView;
            String name = page.getLargeFileName();
            // Without a file name there is nothing to decode and no thread is started.
            if (name == null) {
                Log.v("BitmapAsyncDecoder", "Page without loaded image file at position "+position);
            } else {
                result = GalteRoApplication.getGalleryBitmapTable().getBitmap(name);
                if (result != null) {
                    (new PostDecodeProcessor()).run();
                    Log.v("BitmapAsyncDecoder", "Bitmap already decoder for\n["+pos+",'"+name+"']");
                } else {
                    start();
                }
            }
        }
        @Override
        public void run() {
            String name = page.getLargeFileName();
            // BitmapFactory.decodeFile returns null on failure, which PostDecodeProcessor handles.
            result = BitmapFactory.decodeFile(name);
            resultHandler.post(new PostDecodeProcessor());
        }
    }
    /**
     * Handles activity results only after the page list has loaded: it blocks on pageListLatch
     * until onIssueCompleted has set up the adapter and gallery, then posts the work to the UI
     * thread.
     */
    private class OnActivityResultProcessor extends Thread {
        private Handler postHandler;
        private int requestCode, resultCode;
        private Intent data;
        
        public OnActivityResultProcessor(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
            // Created in the constructor, which runs on the UI thread from onActivityResult, so
            // posted work runs there too.
            postHandler = new Handler();
        }
        
        @Override
        public void run() {
            try {
                // Waits until onIssueCompleted counts the latch down; returns at once if that
                // already happened.
                pageListLatch.await();
            } catch (InterruptedException e) {
                // onDestroy interrupts the wait, and the result is then dropped.
                return;
            }
            postHandler.post(new Runnable() {
                public void run() {
                    // Cleared first so onDestroy has no finished thread to interrupt.
                    asyncActivityResultThread = null;
                    if (requestCode == REQUESTPAGE_CODE) {
                        if (resultCode == RESULT_CANCELED) {
                            Log.e(getClass().getName(), "Can't receive result!");
                        } else if (data != null) {
                            Bundle extras = data.getExtras();
                            issueId = extras.getInt(ISSUEID_KEY);
                            // PAGENUM_KEY holds an issue index, converted here to a gallery
                            // position before selecting.
                            position = adapter.getPosition(extras.getInt(PAGENUM_KEY));
                            // we are getting '-2..count' range here, so we just need distinct
                            
                            System.gc();
                            gallery.setSelection(position);
                        }
                    } else if (requestCode == REQUESTISSUE_CODE ) {
                        if (resultCode == RESULT_CANCELED) {
                            Log.e(getClass().getName(), "Can't receive result!");
                        } else if (data != null) {
                            System.gc();
                            Bundle extras = data.getExtras();
                            int newIssueId = extras.getInt(ISSUEID_KEY);
                            // On a change of issue the old interstitial table is closed so
                            // onIssueCompleted opens one for the new issue.
                            if (newIssueId != issueId) {
                            	// ugly workaround...
                            	interstitialTable = null;
                            	GalteRoApplication.getInstance().closeInterstitialTable();
                            }
                            issueId = newIssueId;
                            startPageInIssue = extras.getInt(PAGENUM_KEY);
                            mAuthPrefs = AuthorizationPreferencesStore.getInstance().getCurrentAuthorizationPreferences(issueId);
                            //reset the content of View with custom 
                            if (downloader != null) {
                                // The old downloader is detached and stopped before the new one
                                // starts; the new one calls onIssueCompleted again, which rebuilds
                                // the adapter.
                                downloader.removeFromDownloadListeners();
                                downloader.stopPagesLoad();
                            }
                            downloader = new PageListDownloader(PageActivity.this);
                            downloader.addListener(PageActivity.this);
                            downloader.start(issueId, orientation);
                        } 
                    } else if (RESUESTSEARCH_CODE == requestCode) {
                        if (resultCode == RESULT_OK) {
                            // Both extras default to -1 when missing.
                            issueId = data.getIntExtra(SearchActivity.RESULT_KEY_ISSUEID, -1);
                            int pageIdx = data.getIntExtra(SearchActivity.RESULT_KEY_PAGEINDEX, -1);
                            mAuthPrefs = AuthorizationPreferencesStore.getInstance().getCurrentAuthorizationPreferences(issueId);
                            Log.i(getClass().getName(), "Search result selected "+issueId+"/"+pageIdx);
                            System.gc();
                            startPageInIssue = pageIdx;
                            //reset the content of View with custom 
                            if (downloader != null) {
                                downloader.removeFromDownloadListeners();
                                downloader.stopPagesLoad();
                            }
                            downloader = new PageListDownloader(PageActivity.this);
                            downloader.addListener(PageActivity.this);
                            downloader.start(issueId, orientation);
                            // The next onIssueCompleted reports the opened page as a jump from the
                            // menu.
                            isPageJumpReportSent = true;
                            pageJumpSource = "menu";
                        }
                    } else if (REQUESTINTERSTITIAL_CODE == requestCode) {
                    	if (resultCode == RESULT_OK) {
	                    	// Index of the page whose interstitial was closed; 0, the cover, when
	                    	// missing.
	                    	int pageIndex = data.getIntExtra("InterstitialActivity_key_pageIndex", 0);
	                    	InterstitialTable openedTable = GalteRoApplication.getInstance().openInterstitialTable();
	                    	if (openedTable != null) {
	                    		// Marks that page's interstitial as viewed so smartGalleryUpdate
	                    		// does not launch it again.
	                    		openedTable.setInterstitialViews(pageIndex);
	                    	}
                    	}
                    	// Cleared on any interstitial result, OK or not, so other interstitials
                    	// may open again.
                    	if (coverInterstitialShown) {
                            coverInterstitialShown = false;
                    	}
                    }
                }
            });
        }
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pages);
        // OK is the default result until something sets another.
        setResult(RESULT_OK);
        StatsCollector scr = GalteRoApplication.getStatsCollectorInstance();
        // The collector's issue and page ids are reset before this activity reports any page.
        scr.resetIssueId();
        scr.resetCurrentPageId();
        
        DisplayHelper.getInstance().init(this);
        final DisplayMetrics dm = DisplayHelper.getInstance().getDisplayMetrics();
        // A taller than wide display is portrait, anything else landscape: 800 wide by 1280 high
        // is portrait, and a square display counts as landscape.
        orientation = dm.heightPixels > dm.widthPixels ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        
        connectivityMonitor = ConnectivityMon.getInstance();
        gallery = (OnePageGallery)findViewById(R.id.page_gallery);
        // Each selection stores the new position, forgets the current pages and calls reload to
        // trim and request pages around it.
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View v, int position, long id) {
                PageActivity.this.position = position;
                currentPages[0] = currentPages[1] = null;
                currentPageIndexes[0] = currentPageIndexes[1] = -1;
                reload(PageActivity.this.position);
            }
            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });
        // Two clicks within 250 ms open the large image view; a single click only records its
        // time.
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
                long thisTime = (new java.util.Date()).getTime();
                // For example, a click at 1000 ms stores 1000; one at 1200 ms gives 200, below
                // 250, and counts as a double click.
                if ((thisTime - lastTouchTime) < 250) {
                    // creation of Image Activity must be synchronous with page set
                    PageActivity.this.position = position;
                    PageAdapter adapter = (PageAdapter)(parent.getAdapter());
                    int pageId1 = -1, pageId2 = -1;
                    Issue issue = downloader.getIssue();
                    // Zoom-in stats are sent only when the adapter recorded a click with
                    // coordinates.
                    if (adapter.isClickOccured()) {
                    	// An issue index of -1 or -2 maps to the left or right addon instead of a
                    	// numbered page.
                    	int issueIndex = adapter.getIssueIndex(PageActivity.this.position);
                    	Issue.Page page = null;
                    	if (issueIndex >= 0) {
                    		page = issue.getPageAt(issueIndex);
                    	} else if (issueIndex == -1 && issue.getLeftAddon() != null) {
                    		page = issue.getLeftAddon();
                    	} else if (issueIndex == -2 && issue.getRightAddon() != null) {
                    		page = issue.getRightAddon();
                    	}
                        pageId1 = page.getId();
	                    // A landscape spread shows two pages, so the facing page (issueIndex + 1) is
	                    // reported as well. The outer positions hold a single page and are
	                    // excluded.
	                    if (Configuration.ORIENTATION_LANDSCAPE == orientation && !isAdjustedForDualView) {
			                if (! downloader.isLeft()) {
			                    // in dual-page mode, we have dual clicks
			                    if (PageActivity.this.position != 0 && PageActivity.this.position != adapter.getCount()-1) {
			                    	Issue.Page page2 = issue.getPageAt(issueIndex+1);
			                    	if (page2 != null) {
			                    		pageId2 = page2.getId();
			                    	}
			                    }
			                } else if (!downloader.isRightToLeft()) {
			                    if (PageActivity.this.position != adapter.getCount()-1) {
			                        pageId2 = issue.getPageAt(issueIndex+1).getId();
			                    }
			                }
	                    }
                        int clx = adapter.getClickX(), cly = adapter.getClickY();
                        // Both pages of a spread are reported with the same click coordinates.
                        StatsCollector.getInstance().reportZoomIn(pageId1, clx, cly);
                        if (pageId2 != -1) {
                            StatsCollector.getInstance().reportZoomIn(pageId2, clx, cly);
                        }
                    }
                    // createLargeImageActivity also finishes this activity, so the large view
                    // replaces it.
                    createLargeImageActivity(PageActivity.this.adapter.getIssueIndex(position));
                } else {
                    lastTouchTime = thisTime;
                }
            }
        });

        Bundle extras = getIntent().getExtras();
        // Saved state takes precedence over the intent extras for both the issue and the start
        // page.
        if (savedInstanceState != null && savedInstanceState.containsKey(ISSUEID_KEY)) {
            issueId = savedInstanceState.getInt(ISSUEID_KEY);
        } else {
            issueId = extras.getInt(ISSUEID_KEY);
        }
        // Maps the id to its main issue before any lookups.
        issueId = IssueOrientationDB.getMainIssueId(issueId);
        isAdjustedForDualView = false;
        
        mAuthPrefs = AuthorizationPreferencesStore.getInstance().getCurrentAuthorizationPreferences(issueId);
        // The cached structure Issue supplies the magazine id; without it the activity finishes.
        com.galtero.structure.Issue issue = IssueCache.getInstance().get(issueId);
        if (issue != null) {
            magazineId = issue.getMagazineId();
            if (savedInstanceState != null && savedInstanceState.containsKey(PAGENUM_KEY)) {
                startPageInIssue = savedInstanceState.getInt(PAGENUM_KEY);
            } else {
                startPageInIssue = extras.getInt(PAGENUM_KEY);
                if (startPageInIssue < 0 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // issue starting with an addon page, so start at the first page in landscape
                    startPageInIssue = 0;
                }
            }
            isPageJumpReportSent = extras.getBoolean(REPORT_PAGE_JUMP_KEY, false);
            if (isPageJumpReportSent) {
                pageJumpSource = extras.getString(PAGE_JUMP_SOURCE_KEY);
            }
            addFavoriteDlg = null;
            pageNavigator = (PageNavigator) findViewById(R.id.pages_buttons);
            // The navigator starts with the issue and start index; reload keeps PAGENUM_KEY
            // current afterwards.
            pageNavigator.getState().set(ISSUEID_KEY, issueId);
            pageNavigator.getState().set(PAGENUM_KEY, startPageInIssue);
            
            deck = (MediaDeck)findViewById(R.id.deck);
            RelativeLayout.LayoutParams deckLayoutParams = null;
            // In landscape the deck takes half the width and full height beside pages_layout; in
            // portrait it takes full width and half the height at the bottom.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            	deckLayoutParams = new RelativeLayout.LayoutParams(DisplayHelper.getInstance().getDisplayWidth() / 2, RelativeLayout.LayoutParams.FILL_PARENT);
            	deck.setBrotherView(findViewById(R.id.pages_layout));
            } else {
            	deckLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
        				DisplayHelper.getInstance().getDisplayHeight() / 2);
            	deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            deck.setLayoutParams(deckLayoutParams);
            
            oldPageIndex = -1;
            // Created before loading starts so a result thread always has a latch to wait on.
            pageListLatch = new CountDownLatch(1);
            // When help is due, loading waits for it: the latch is dropped and onActivityResult
            // for REQUESTHELP_CODE makes a new one and starts the loader.
            if (!Config.getInstance().isShowHelp(issueId) && !LocalPreferences.getInstance().getHelpDontNextShow() && ConnectivityMon.getInstance().isConnected()) {
            	Intent intent = new Intent(this, HelpActivity.class);
            	intent.putExtra("issue_id", issueId);
            	startActivityForResult(intent, REQUESTHELP_CODE);
            	pageListLatch = null;
            } else {
            	startPageListLoader();
            }
        } else {
            finish();
        }
    }
    
    @Override
    public void onBackPressed() {
    	// The deck is closed before the default back handling finishes the activity.
    	if (deck != null) {
    		deck.externalDeckClose();
    	}
    	super.onBackPressed();
    }
    
    @Override
    protected void onDestroy() {
    	WebAction.resetOpenInBrowserDialog();
    	if (asyncActivityResultThread != null) {
    	    try {
    	        // Interrupting makes the thread's await throw, so a queued result is dropped.
    	        asyncActivityResultThread.interrupt();
            } catch (Throwable e) {
                // ignore that
            }
    	}
        // The downloader is detached and stopped so no page callbacks arrive after destruction.
        if (downloader != null) {
            downloader.removeListener(this);
            downloader.removeFromDownloadListeners();
            downloader.stopPagesLoad();
        }
        gallery.setAdapter(null);
        gallery.setOnItemClickListener(null);
        gallery.setOnItemSelectedListener(null);
        // GalleryBitmapTable is application-wide, so this gallery's bitmaps are purged from it
        // here.
        GalteRoApplication.getGalleryBitmapTable().purgeAllBitmaps();
        News nn = News.getInstance();
        nn.setIssueNewsIcon(null);
        nn.setIssueNewsIconUrl(null);
        nn.setIssueNewsText(null);
        nn.setIssueNewsUrl(null);
        System.gc();
        super.onDestroy();
    }
    /**
     * Called by the downloader once the issue's page list is ready, and again after each issue
     * change; it sets the navigator state, builds the page array and adapter, selects the start
     * page and releases pageListLatch.
     */
    @Override
    public void onIssueCompleted(Issue issue, boolean isAdjustedForDualView) {
        Issue.SearchType[] searchTypes = issue.getSearchTypes();
        String[] mSearchURL = null;
        String[] mSearchName = null;
        // Names and URLs go into parallel arrays; both stay null when the issue has no search
        // types.
        if (searchTypes != null) {
            int count = searchTypes.length;
            mSearchName = new String[count];
            mSearchURL = new String[count];
            for(int index = 0; index < count; ++index) {
                Issue.SearchType searchType = searchTypes[index];
                mSearchName[index] = new String(searchType.getName());
                mSearchURL[index] = new String(searchType.getUrl());
            }
        }
        // A preview: preferences exist but hold neither coupon nor reader. The preview begin is
        // lowered by one, so a begin of 3 becomes 2.
        if (mAuthPrefs != null && !mAuthPrefs.isEmpty() && !mAuthPrefs.hasCoupon() && !mAuthPrefs.hasReader()) {
            //we have preview enabled
            issue.setPageLimits(mAuthPrefs.getPreviewBegin() - 1, mAuthPrefs.getPreviewPages());
            // If the limited issue has no left addon, the downloader's left flag is reset so the
            // adapters below reserve no addon slot.
            if (issue.getLeftAddon() == null && downloader.isLeft()) {
                downloader.resetLeftFlag();
            }
        }

        pageNavigator.getState().set(SearchActivity.BUNDLE_KEY_SEARCH_NAMES, mSearchName);
        pageNavigator.getState().set(SearchActivity.BUNDLE_KEY_SEARCH_URLPARTS, mSearchURL);
        pageNavigator.getState().set(IS_CONTENTS_PRESENT, ContentsDownloader.loadContent(issueId) != null
        		&& ContentsDownloader.loadContent(issueId).size() > 0);
        pageNavigator.getState().set(IS_ADVERTISERS_PRESENT, AdvertisersDownloader.loadAdvertisers(issueId) != null
        		&& AdvertisersDownloader.loadAdvertisers(issueId).getAdvertisersSize() > 0);
        pageNavigator.reInitButton();
        
		issueId = issue.getIssueId();
		pageNavigator.getState().set(ISSUEID_KEY, issueId);
		countPage = issue.getPagesSize();
		// Stores the dual-view flag in the field and branches on it in one step.
		if (!(this.isAdjustedForDualView = isAdjustedForDualView)) {
            if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                // +2: for cover/back pages (initially 'null' reference)   
                countPage += 2;
                pages = new Page[countPage];
                adapter = new LandscapePageAdapter(this, issueId, pages, 
                        downloader.isLeft(), downloader.isRightToLeft());
            } else {
                // right-to-left rule for portrait view too
                if (downloader.isLeft()) countPage += 1;
                pages = new Page[countPage];
                adapter = new PortraitPageAdapter(this, issueId, pages,
                        downloader.isLeft(), downloader.isRightToLeft());
            }
		} else {
            // issue adjusted for dual view is shown page by page
		    if (downloader.isLeft()) countPage += 1;
		    pages = new Page[countPage];
		    adapter = new PortraitPageAdapter(this, issueId, pages,
		            downloader.isLeft(), downloader.isRightToLeft());
		}
		gallery.setAdapter(adapter);
        // a page past those shown (as past a preview's pages, or the right addon, index -2, which
        // no gallery holds) opens at the first page shown
        if (startPageInIssue >= issue.getPagesSize() || startPageInIssue == -2) startPageInIssue = 0;
        // Converts the start index to the gallery position that is selected below.
        position = adapter.getPosition(startPageInIssue);

        // The ids gathered here are the pages shown on opening; pageViewReporting marks their
        // first view as entering the issue.
        if (Configuration.ORIENTATION_PORTRAIT == orientation || isAdjustedForDualView) {
	        if (issue.getLeftAddon() != null && startPageInIssue == -1) {
	            addStartPageId(issue.getLeftAddon().getId());
	        } else {
	            addStartPageId(issue.getPageAt(startPageInIssue).getId());
	        }
    	} else {
    		// In landscape the start index becomes the issue index the adapter gives for the
    		// chosen spread.
    		startPageInIssue = adapter.getIssueIndex(position);
    		// Index 0 shares its spread with the left addon, a later index with the next page; the
    		// page at the index itself is added below.
    		if (startPageInIssue == 0 && issue.getLeftAddon() != null) {
    			addStartPageId(issue.getLeftAddon().getId());
    		} else if (startPageInIssue > 0 && startPageInIssue + 1 < issue.getPagesSize()) {
    			addStartPageId(issue.getPageAt(startPageInIssue + 1).getId());
    		}
    		if (startPageInIssue >= 0) {
    			addStartPageId(issue.getPageAt(startPageInIssue).getId());
    		} else if (startPageInIssue == -1 && issue.getLeftAddon() != null) {
    			// At index -1 the left addon and page 0 are shown together, so both ids are added.
    			addStartPageId(issue.getPageAt(0).getId());
    			addStartPageId(issue.getLeftAddon().getId());
    		}
    	}
        gallery.setSelection(position);

        // Reports the opening page as a link jump when the intent asked for it, using the left or
        // right addon for indexes -1 and otherwise.
        if (isPageJumpReportSent) {
        	Issue.Page page = null;
        	if (startPageInIssue >= 0) {
        		page = issue.getPageAt(startPageInIssue);
        	} else if (startPageInIssue == -1) {
        		page = issue.getLeftAddon();
        	} else {
        		page = issue.getRightAddon();
        	}
        	if (page != null) {
                StatsCollector.getInstance().reportPageLinkClick(startPageInIssue, pageJumpSource, page.getId());
        	}
        }

        // Releases any OnActivityResultProcessor waiting for the adapter and gallery set up above.
        pageListLatch.countDown();
        
        // The cover's interstitial is handled only if index 0 is not yet marked as viewed.
        interstitialTable = GalteRoApplication.getInstance().openInterstitialTable(issue);
        if (!interstitialTable.checkThatInterstitialViews(0)) {
        	showCoverInterstitialIfNeed(issue);
        }
    }

    /**
     * Acts only on pages at a visible gallery position. It first launches a page's interstitial if
     * it has not been viewed; the cover's is left to showCoverInterstitialIfNeed, so it opens once.
     * It then starts decoding the page image.
     */
    private void smartGalleryUpdate(Page page) {
        // Page id to issue index to gallery position; the page is only handled if that position is
        // visible.
        int pageIndexByIssueHash = downloader.getIssue().getIndexByPageId(page.getId());
        int galleryStart = gallery.getFirstVisiblePosition(), galleryEnd = gallery.getLastVisiblePosition();
        int galleryPosition = adapter.getPosition(pageIndexByIssueHash);
        if (galleryStart <= galleryPosition && galleryPosition <= galleryEnd) {
        	int pageIndex = downloader.getIssue().getIndexByPageId(page.getId());
            if (page.getInterstitial() != null && pageIndex != 0 && !coverInterstitialShown && !interstitialTable.checkThatInterstitialViews(pageIndex)) {
            	FullIssueDownloadProcessor.FullIssueLoadingInfo loadInfo = FullIssueDownloadProcessor.getInstance().getFullIssueLoadInfo(issueId);
            	// At gallery position 0 the interstitial opens only if the full-issue load info
            	// says the cover one has not been shown.
            	if (galleryPosition != 0 || !loadInfo.isCoverInterstitialShown) {
	            	Intent intent = new Intent(this, InterstitialActivity.class);
	            	intent.putExtra("InterstitialActivity_key_setCoverInterstitialFlagOnExit", false);
	            	intent.putExtra("InterstitialActivity_key_Issue_Id", issueId);
	            	intent.putExtra("InterstitialActivity_key_Interstitial", page.getInterstitial());
	            	intent.putExtra("InterstitialActivity_key_pageIndex", pageIndex);
	            	startActivityForResult(intent, REQUESTINTERSTITIAL_CODE);
	            	// Marked when asked for, as the page may complete again before it is closed.
	            	interstitialTable.setInterstitialViews(pageIndex);
            	}
            } 
            // The table is purged against the visible range before a new decode starts.
            GalteRoApplication.getGalleryBitmapTable().purgeUnusedBitmaps(galleryStart, galleryEnd);
            // The decoder starts itself, or handles a cached bitmap at once, from its constructor.
            new BitmapAsyncDecoder(gallery, page, galleryPosition);
        }
    }

    /**
     * Direction 0 is the current page. A current page with no file while offline shows the warning
     * whose button finishes the activity; otherwise the page is stored and shown, and the current
     * page then requests its next pages. With DEPTH 4 and page number 5, checkPage asks for
     * indexes 6, 7 and 8.
     */
    @Override
    public void onPageCompleted(Page page, int direction) {
        if (page.getLargeFileName() == null && direction == 0 && !connectivityMonitor.isConnected()) {
            showDialog(DIALOG_NOCONNECTION_WARN);
        } else {
            adapter.setPage(page);
            smartGalleryUpdate(page);
            if (direction == 0) {
                int pageNumber = page.getNumber();
                for (int i = 1; i < DEPTH; i++) {
                    checkPage(pageNumber, i);
                }
            }
        }
    }
    /**
     * Stores the left addon in the last slot for right-to-left issues, otherwise the first: with
     * 12 slots, right-to-left uses slot 11.
     */
    @Override
    public void onPageLeftCompleted(Page left) {
        if (left.getLargeFileName() == null && !connectivityMonitor.isConnected()) {
            showDialog(DIALOG_NOCONNECTION_WARN);
        } else {
            int i = downloader.isRightToLeft() ? pages.length - 1 : 0;
            smartGalleryUpdate(left);
            pages[i] = left;
        }
    }
    /**
     * Thumbnail callbacks have no effect in this activity.
     */
    @Override
    public void onThumbCompleted(Page page, int direction) {
    }
    @Override
    public void onThumbLeftCompleted(Page left) {
    }

    /**
     * The help screen's return starts the page list load with a fresh latch; every other result is
     * handled by a thread that waits for that load.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUESTHELP_CODE == requestCode) {
        	pageListLatch = new CountDownLatch(1);
        	startPageListLoader();
        } else {
	        asyncActivityResultThread = new OnActivityResultProcessor(requestCode, resultCode, data);
	        asyncActivityResultThread.start();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.page_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu handling is delegated to OptionMenuAction with this activity.
        return OptionMenuAction.action(this,item);
    }
    
    /**
     * The audio and video items are shown only when the issue has such media.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean rt = super.onPrepareOptionsMenu(menu);
        MenuItem mi = menu.findItem(R.id.mi_audio);
        mi.setVisible(MediaLinksDownloader.hasAudio(issueId));
        mi = menu.findItem(R.id.mi_video);
        mi.setVisible(MediaLinksDownloader.hasVideo(issueId));
        
        return rt;
    }
    
    /**
     * State is saved only once the adapter exists; PAGENUM_KEY holds the issue index, which
     * onCreate reads back as the start page.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (adapter != null) {
            int indexInIssue = adapter.getIssueIndex(position); 
            outState.putInt(ISSUEID_KEY, issueId);
            outState.putInt(PAGENUM_KEY, indexInIssue); 
            super.onSaveInstanceState(outState);
        }
    }
    /**
     * Opens the large view at the given issue index and finishes this activity.
     */
    private void createLargeImageActivity(int issueIndex) {
        Intent intent = new Intent(this, LargePDFActivity.class);
        intent.putExtra("largeViewIssueId", issueId);
        intent.putExtra("largeViewPageNumber", issueIndex);
        startActivity(intent);
        finish();
    }
    
    /**
     * Trims and loads pages around a gallery position. With DEPTH 4, issue index 10 and 30 pages,
     * min is 6 and max 14, so the adapter clears 0 to 6 and 14 to 30. At index -1 min is 0 and max
     * is 3 or the page count if lower.
     */
    private void reload(int position) {
        int issueCount = downloader.getIssue().getPagesSize();
        // issueIndex - as recorded in ordered collection
        int issueIndex = adapter.getIssueIndex(position);
        // min/max -DEPTH/+DEPTH constraints
        int min = Math.max(issueIndex - DEPTH, 0);
        int max = Math.min(issueIndex + DEPTH, issueCount);
        pageNavigator.getState().set(PAGENUM_KEY, issueIndex);
        // At index -1 the left addon stands in for the current page, at -2 the right one.
        pageNavigator.getState().set(PAGEID_KEY, (issueIndex >=0 ? downloader.getIssue().getPageAt(issueIndex).getId() : issueIndex == -1 ? downloader.getIssue().getLeftAddon().getId() : downloader.getIssue().getRightAddon().getId()));
        if (min > 0) {
        	adapter.clear(0, min);
        }
        if (max < issueCount - 1) {
        	adapter.clear(max, issueCount);
        }
    	// Posts the magazine, issue, index and authorization preferences for the page now shown.
    	CurrentPageHelper.getInstance(this).postCurrentPage(magazineId, issueId, issueIndex, mAuthPrefs);
        // Page-by-page display loads the left addon at -1, else only the current page; its next
        // pages are requested from onPageCompleted.
        if (Configuration.ORIENTATION_PORTRAIT == orientation || isAdjustedForDualView) {
            // portrait, check the current page
            if (issueIndex == -1) {
                downloader.loadPageLeft();
            } else {
                checkPage(issueIndex, 0); 
            }
        } else {
        	// A landscape spread at -1 loads the left addon if there is one and, for left-to-right
        	// issues, page 0 beside it.
        	if (issueIndex == -1) {
        		if (downloader.isLeft()) {
        			downloader.loadPageLeft();
        		}
        		if (!downloader.isRightToLeft()) {
            		checkPage(0, 0);
        		}
        	} else {
	            // The spread's other page lies in the reading direction i. For a right-to-left issue
	            // with a left addon, opening index 0 also loads the addon.
	            int i = downloader.isRightToLeft() ? -1 : +1;
	            checkPage(issueIndex, 0);
	            checkPage(issueIndex, i);
	            if (issueIndex == 0 && i == -1 && downloader.isLeft()) {
	            	downloader.loadPageLeft();
	            }
        	}
        }
    }
    /**
     * Requests the page at issueIndex + direct, ignoring targets outside the issue: with 10 pages,
     * index 9 and direction 1 give 10 and return. Landscape always asks the downloader; portrait
     * asks only when the adapter holds no page or its state is 0, and re-shows a held current
     * page.
     */
    private void checkPage(int issueIndex, int direct) {
        int c = issueIndex + direct; 
        if (c < 0 || c >= downloader.getIssue().getPagesSize()) {
            return;
        }
        Page p = adapter.getPage(c);
        if (p == null || p.getState() == 0 || Configuration.ORIENTATION_LANDSCAPE == orientation) {
            downloader.loadPage(issueIndex, direct);
        } else {
            if (direct == 0) {
                smartGalleryUpdate(p);
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch(id) {
        // The no-connection warning's done button finishes the activity.
        case DIALOG_NOCONNECTION_WARN: 
            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setCancelable(true);
            builder2.setIcon(android.R.drawable.ic_dialog_alert);
            builder2.setMessage(R.string.noconnection_alert);
            builder2.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeDialog(DIALOG_NOCONNECTION_WARN);
                    finish();
                }
            });
            dialog = builder2.create();
            break;
        // Built anew for each show, since both buttons call removeDialog.
        case DIALOG_ADD_FAVORITE: 
            addFavoriteDlg = new Dialog(this);
            addFavoriteDlg.setContentView(R.layout.add_favorite_dlg);
            addFavoriteDlg.setTitle(getString(R.string.add_favorite));
            addFavoriteNote = (EditText) addFavoriteDlg.findViewById(R.id.add_favorite_comment);
            Button cancel = (Button) addFavoriteDlg.findViewById(R.id.add_favorite_cencel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeDialog(DIALOG_ADD_FAVORITE); 
                }
            });
            Button done = (Button) addFavoriteDlg.findViewById(R.id.add_favorite_done);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The page and index come from the last favoriteActionOnPage call.
                    Page page = adapter.getPage(addFavoritePageNumber);
                    ContentValues values = new ContentValues();
                    values.put("mid", magazineId);
                    values.put("issueid", issueId);
                    values.put("pagenum", addFavoritePageNumber);
                    values.put("note", addFavoriteNote.getText().toString());
                    values.put("pagename", page.getName());
                    values.put("url", page.getSmallUrl());
                    try {
                        // On a failed insert the page stays not favorite, but the dialog still
                        // closes and the stats report is still sent.
                        GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB().insert("favorites", null, values);
                        page.setFavorite(true);
                        downloader.setFavorite(addFavoritePageNumber, true);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e(getClass().getName(), "Can't add favorite. ERROR: " + e.getMessage());
                    }
                    removeDialog(DIALOG_ADD_FAVORITE);
                    // stats report for 'addPageToFavorites'
                    GalteRoApplication.getStatsCollectorInstance().reportPageAddToFavorites(page.getId());
                    // The note stat is sent only when setAddFavoriteParameters armed it and the
                    // note is not blank; the flag is then cleared.
                    if (mAddFavoriteFlag && !addFavoriteNote.getText().toString().trim().equals("")) {
                        mAddFavoriteFlag = false;
                        GalteRoApplication.getStatsCollectorInstance().reportAddNoteToIssue(mFavoritePageId, mFavoriteClickX, mFavoriteClickY);
                    }
                }
            });
            dialog = addFavoriteDlg;
            break;
        case DIALOG_PAGE_LOCATOR: 
            final Issue issue = downloader.getIssue();
            CharSequence[] items;
            // The portrait adapter lists one item per page.
            if (adapter instanceof PortraitPageAdapter) { 
                final int itemCount = issue.getPagesSize();
                items = new CharSequence[itemCount];
                for (int i = 0; i < itemCount; i++) {
                    items[i]= issue.getPageAt(i).getPageName();
                }
            } else {
                // The landscape locator lists the cover alone, then pairs of pages, then the last
                // page alone when the count is even. For example, 10 pages give 6 items: 0, 1-2,
                // 3-4, 5-6, 7-8, 9; 9 pages give 5 items: 0, 1-2, 3-4, 5-6, 7-8.
                final int itemCount = issue.getPagesSize()/2+1, last = itemCount - 1;
                items = new CharSequence[itemCount];
                for (int i = 0; i < itemCount; i++) {
                    if (i == 0) {
                        items[i] = issue.getPageAt(i).getPageName();
                    } else if (i == last && issue.getPagesSize() % 2 == 0) {
                        items[last] = issue.getPageAt(issue.getPagesSize() - 1).getPageName();
                    } else {
                        items[i] = issue.getPageAt(2 * i - 1).getPageName() + " - " + issue.getPageAt(2 * i).getPageName();
                    }
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (!(adapter instanceof PortraitPageAdapter)) {
                        // Maps a landscape item back to the first page of its entry: item 3
                        // becomes index 5, item 0 stays 0.
                        item = (item == 0) ? 0 : 2 * item - 1;
                    }
                    // remember original page, will be used for 'jumpToPage' command 
                    oldPageIndex = adapter.getIssueIndex(position);
                    position = adapter.getPosition(item);
                    gallery.setSelection(position);
                    removeDialog(DIALOG_PAGE_LOCATOR);
                    StatsCollector.getInstance().reportPageLinkClick(item, "menu", downloader.getIssue().getPageAt(item).getId());
                }
            });
            dialog = builder.create();
            break;
        default: dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    

    /**
     * Registers Audio Video Link data
     * 
     * @param type  the link type (audio or video)
     * @param linkId link element ID.
     * @param pageId the page id which was clicked for run audio/video link.
     */
    public void setAudioVideoLinkData(int type, int linkId, int pageId) {
        mAudioVideoLinkType = type;
        mAudioVideoLinkId = linkId;
        mAudioVideoLinkPageId = pageId;
        // Makes the next onPause save the link and report a play.
        mExternalProgramStarted = true;
    }
    
    
    @Override
    protected void onPause() {
        // save information about last viewing Audio/Video link
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = p.edit();
        // Before the adapter exists nothing is saved.
        if (adapter == null) {
        	super.onPause();
        } else {
	        adapter.getIssueIndex(position);
	        if (mExternalProgramStarted) {
	            mExternalProgramStarted = false;
	            StatsCollector scr = GalteRoApplication.getStatsCollectorInstance();
	            ed.putBoolean("isAudioVideoLinkClicked", true);
	            ed.putInt("linkType", mAudioVideoLinkType);
	            ed.putInt("linkId", mAudioVideoLinkId);
	            ed.putInt("pageId", mAudioVideoLinkPageId);
                // Type 5 reports an audio play and type 2 a video play; other types are saved
                // without a report.
                switch (mAudioVideoLinkType) {
                case 5: // audio
                	scr.reportAudioPlay(mAudioVideoLinkPageId, mAudioVideoLinkId);
                    break;
                case 2: // video
                	scr.reportVideoPlay(mAudioVideoLinkPageId, mAudioVideoLinkId);
                    break;
	            }
	        } else {
	            // Marks that no link was started, so onResume reports nothing.
	            ed.putBoolean("isAudioVideoLinkClicked", false);
	        }
	        ed.commit();
	        super.onPause();
        }
    }
    
    @Override
    protected void onResume() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        // Reports a pause for the link saved by onPause; the default type 1 matches neither case.
        if (p.getBoolean("isAudioVideoLinkClicked", false)) {
            int linkType = p.getInt("linkType", 1);
            int linkId = p.getInt("linkId", -1);
            int pageId = p.getInt("pageId", -1);
            StatsCollector scr = GalteRoApplication.getStatsCollectorInstance();
            switch (linkType) {
            case 5: // audio
                scr.reportAudioPaused(pageId, linkId);
                break;
            case 2: // video
                scr.reportVideoPaused(pageId, linkId);
                break;
            }
            //Clean info about External programm run
            SharedPreferences.Editor ed = p.edit();
            // Clears all of this activity's preferences, so the pause is reported once.
            ed.clear();
            ed.commit();
        }
        super.onResume();
    }
    
    /**
     * Set parameters for Add Favorite event
     * @param pageid Page ID
     * @param x click X coordinate
     * @param y click Y coordinate
     * */
    public void setAddFavoriteParameters(int pageid, int x, int y) {
        // Armed here and cleared by the add-favorite dialog after it reports the note.
        mAddFavoriteFlag = true;
        mFavoritePageId = pageid;
        mFavoriteClickX = x;
        mFavoriteClickY = y;
    }
    
	
    
    /**
     * Handler for favorites action. User could 
     * bookmark current page; 
     * on second click delete that from favorites. 
     */
    public void favoriteActionOnPage(int index) {
        Page page = adapter.getPage(index);
        if (page != null) {
            if (page.isFavorite()) {
                // The clause is built from integers, for example "mid=7 and issueid=12 and pagenum
                // = 3".
                StringBuffer whereClause = new StringBuffer("mid").append('=');
                whereClause.append(String.valueOf(magazineId));
                whereClause.append(" and ");
                whereClause.append("issueid").append('=');
                whereClause.append(String.valueOf(issueId));
                whereClause.append(" and ");
                whereClause.append("pagenum").append(" = ");
                whereClause.append(String.valueOf(index));
                SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
                db.delete("favorites", whereClause.toString(), null);
                page.setFavorite(false);
                adapter.notifyDataSetChanged();
            } else {
                // A page not yet a favorite opens the note dialog, which does the insert.
                addFavoritePageNumber = index;
                showDialog(DIALOG_ADD_FAVORITE);
            }
        }
    }

    /**
     * Creates the list on first use; the same id may be added more than once.
     */
    private void addStartPageId(Integer id) {
    	if (startPageIds == null) {
    		startPageIds = new ArrayList<Integer>();
    	}
    	startPageIds.add(id);
    }
    
    /**
     * Ids of pages shown on opening; null when none are left to report.
     */
    ArrayList<Integer> startPageIds;
    /**
     * Handle page view statistic for single page
     * @param p
     */
    private void  pageViewReporting(Page p) {
        boolean reportEnterPage = false;
        int pageId = p.getId();
        StatsCollector stCollector = StatsCollector.getInstance();
        // Each start page is reported once as entering; its id is then removed, and the list is
        // dropped when empty.
        if (startPageIds != null && startPageIds.contains(pageId)) {
            reportEnterPage = true;
            // Passing an Integer removes by value; remove(int) would remove by position.
            startPageIds.remove(new Integer(pageId));
            if (startPageIds.size() == 0) {
            	startPageIds = null;
            }
        }
        stCollector.reportPageView(p, reportEnterPage);
        // Once no start pages are pending, the gallery-open-from-issue-list flag is cleared.
        if (startPageIds == null) {
        	LocalPreferences.getInstance().setGalleryOpenFromIssueList(false);
        }
    }

    /**
     * 'Load' the target page (by page index) and show it in the gallery.
     * @param current
     * @param n page index to view
     * @param source specifies what action occur that process started
     */
    static public void jumpToPage(PageActivity current, int n, String source) {
        // a page beyond those shown (as past a preview's pages) is not jumped to
        if (current.downloader.getIssue().getPageAt(n) == null) return;
        // The issue index is converted to a gallery position, and the selection listener then
        // reloads around it.
        current.gallery.setSelection(current.adapter.getPosition(n));
        
        // report page link usage
        if (current.downloader != null && current.downloader.getIssue() != null) {
            StatsCollector.getInstance().reportPageLinkClick(n, source, current.downloader.getIssue().getPageAt(n).getId());
        }
    }


	@Override
	public MediaDeck getDeck() {
		return deck;
	}

	@Override
	public void showMediaDeck() {
		// Reuses the deck's layout params and resets them to half the screen in the current
		// orientation.
		RelativeLayout.LayoutParams deckLayoutParams = (RelativeLayout.LayoutParams)deck.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	deckLayoutParams.width = DisplayHelper.getInstance().getDisplayWidth() / 2; 
        	deckLayoutParams.height = RelativeLayout.LayoutParams.FILL_PARENT;
        } else {
        	deckLayoutParams.width = RelativeLayout.LayoutParams.FILL_PARENT;
        	deckLayoutParams.height = DisplayHelper.getInstance().getDisplayHeight() / 2; 
        }
        deck.setLayoutParams(deckLayoutParams);
        deck.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Show MediaDeck with specified screen size
	 * 
	 * @param screenSize fraction of the screen size
	 */
	@Override
	public void showMediaDeck(float screenSize) {
		RelativeLayout.LayoutParams deckLayoutParams;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// The fraction scales the screen side: 0.3 of a 1280 wide display gives 384.
			deckLayoutParams = new RelativeLayout.LayoutParams((int)(DisplayHelper.getInstance().getDisplayWidth() * screenSize), RelativeLayout.LayoutParams.FILL_PARENT);
        } else {
        	deckLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
        			(int)(DisplayHelper.getInstance().getDisplayHeight() * screenSize));
        	deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        deck.setLayoutParams(deckLayoutParams);
        deck.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns to the page saved by the locator; does nothing when none is saved or it is already
	 * shown.
	 */
	public void backToPage() {
		if (oldPageIndex < 0) {
			return;
		}
		if (oldPageIndex != adapter.getIssueIndex(position)) {
	        position = adapter.getPosition(oldPageIndex);
	        gallery.setSelection(position);
		}
	}
	
	private void startPageListLoader() {
        // The new downloader calls onIssueCompleted when the list is ready, which releases
        // pageListLatch.
        downloader = new PageListDownloader(this);
        downloader.addListener(this);
        downloader.start(issueId, orientation);
	}
	
	/**
	 * When the full issue is loaded and its cover interstitial already shown, index 0 is only
	 * marked as viewed; otherwise the cover's interstitial page is loaded and, if found, opened
	 * with coverInterstitialShown set, which holds back other interstitials until its result
	 * returns.
	 */
	private void showCoverInterstitialIfNeed(final Issue issue) {
    	FullIssueDownloadProcessor.FullIssueLoadingInfo loadInfo = FullIssueDownloadProcessor.getInstance().getFullIssueLoadInfo(issueId);
    	
    	final Issue.Page firstPage = issue.getPageAt(0);

        if (loadInfo.isCoverInterstitialShown && loadInfo.isLoad) {
        	interstitialTable.setInterstitialViews(0);
        } else {
        	new InterstitialPageLoader(issueId, firstPage.getId(), issue.isRightToLeft(), 1, firstPage.getInterstitials(), 
        			new InterstitialPageLoader.IOnInterstitialPageLoadListener() {
        		
        		@Override
        		public void onInterstitialPageLoadSuccess(int parentPageId, Page result) {
        			if (result != null) {
	        	    	Intent intent = new Intent(PageActivity.this, InterstitialActivity.class);
	        	    	intent.putExtra("InterstitialActivity_key_setCoverInterstitialFlagOnExit", true);
	        	    	intent.putExtra("InterstitialActivity_key_Issue_Id", issue.getIssueId());
	        	    	intent.putExtra("InterstitialActivity_key_Interstitial", result);
	        	    	intent.putExtra("InterstitialActivity_key_pageIndex", 0);
	        	    	coverInterstitialShown = true;
	        	    	startActivityForResult(intent, REQUESTINTERSTITIAL_CODE);
        			}
        		}
        	});
        }
    }
}
