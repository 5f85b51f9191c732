/*
 * Holds process-wide state. onCreate records the instance and sets up preferences and storage
 * folders; after that, static getters hand out the folders, singletons and shared tables. Screens
 * register in a list that works as a stack for finding the top screen or the topmost PageActivity,
 * or for finishing all. The database and downloaders are created lazily and torn down by their
 * shutdown methods. The cookie string holds either a coupon or a reader id, never both.
 */
package com.galtero;

import java.io.File;
import java.util.ArrayList;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galtero.db.DatabaseHelper;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.IssuesListTimerDownloader;
import com.galtero.helper.GalleryBitmapTable;
import com.galtero.helper.InterstitialTable;
import com.galtero.helper.SoftBitmapCache;
import com.galtero.origin.FileCache;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.StatsCollector;

/**
 * The application: shared downloaders, database, storage folders, the stack of open screens and
 * the reader's cookie.
 */
public class GalteRoApplication extends Application {

	/**
	 * Set in onCreate; null until the application has been created.
	 */
	private static GalteRoApplication instance;
	private static File externalCache;
	private static File externalFiles;
	private static GalleryBitmapTable galleryBitmapTable;

	/**
	 * Open screens in the order they were added, with the last entry as the top. Guarded by its
	 * own lock, not the instance lock.
	 */
	private final ArrayList<Activity> activities = new ArrayList<Activity>();
	private DatabaseHelper databaseHelper;
	private IssuesListTimerDownloader issuesListLoader;
	private SoftBitmapCache bitmapCache = new SoftBitmapCache();
	private InterstitialTable interstitialTable;
	private String cookieString;

	public static GalteRoApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Preferences are initialised first because createCacheAndFilesDirectories reads the SD
		// card choice from them.
		LocalPreferences.getInstance().init(this);
		createCacheAndFilesDirectories();
	}

	/**
	 * Points the cache and files folders at the SD card or the internal storage, as chosen, and
	 * creates them.
	 */
	public void createCacheAndFilesDirectories() {
		boolean sd = LocalPreferences.getInstance().isSDCardUsed();
		File cache = sd ? getExternalCacheDir() : null;
		File files = sd ? getExternalFilesDir(null) : null;
		// getExternalCacheDir and getExternalFilesDir return null when external storage is not
		// available, and then the internal folders are used. With sd false, the internal ones are
		// always used.
		externalCache = cache != null ? cache : getCacheDir();
		externalFiles = files != null ? files : getFilesDir();
		// mkdirs does nothing when the folder exists, so repeated calls only re-point the folders.
		externalCache.mkdirs();
		externalFiles.mkdirs();
	}

	public static File getExternalCache() {
		return externalCache;
	}

	public static File getExternalFiles() {
		return externalFiles;
	}

	public synchronized void createDatabase() {
		if (databaseHelper == null)
			databaseHelper = new DatabaseHelper(this);
	}

	public synchronized DatabaseHelper getDatabaseHelper() {
		createDatabase();
		return databaseHelper;
	}

	public synchronized void shutdownDatabase() {
		if (databaseHelper != null)
			databaseHelper.close();
		// Cleared so the next getDatabaseHelper creates a new helper.
		databaseHelper = null;
	}

	/**
	 * Creates, on the main thread, the file cache, the parallel downloader and the issue-list
	 * loader; the ones that exist are kept.
	 */
	public void createDownloaders() {
		// Folders are chosen again first, since the SD setting may have changed since onCreate.
		createCacheAndFilesDirectories();
		FileCache.getInstance();
		ParallelDownloader.getInstance();
		// An existing issue-list loader is kept; only shutdownDownloaders clears it.
		if (issuesListLoader == null)
			issuesListLoader = new IssuesListTimerDownloader();
		// covers are scaled for the current orientation
		bitmapCache = new SoftBitmapCache();
	}

	public void shutdownDownloaders() {
		if (issuesListLoader != null)
			issuesListLoader.stop();
		// Nulled so the next getIssuesListLoader rebuilds everything through createDownloaders.
		issuesListLoader = null;
		ParallelDownloader.getInstance().shutdown();
		FileCache.getInstance().shutdown();
	}

	public IssuesListTimerDownloader getIssuesListLoader() {
		// A missing loader triggers the full createDownloaders, which also replaces the bitmap
		// cache.
		if (issuesListLoader == null)
			createDownloaders();
		return issuesListLoader;
	}

	public FileCache getFileCacheInstance() {
		return FileCache.getInstance();
	}

	public SoftBitmapCache getBitmapCache() {
		return bitmapCache;
	}

	public static StatsCollector getStatsCollectorInstance() {
		return StatsCollector.getInstance();
	}

	public static ParallelDownloader getParallelDownloaderInstance() {
		return ParallelDownloader.getInstance();
	}

	public static synchronized GalleryBitmapTable getGalleryBitmapTable() {
		if (galleryBitmapTable == null)
			galleryBitmapTable = new GalleryBitmapTable();
		return galleryBitmapTable;
	}

	/**
	 * @return the table of the issue being read; a new one when none is open
	 */
	public InterstitialTable openInterstitialTable(com.galtero.origin.Issue issue) {
		// Whatever issue is passed, an open table is returned as it is. Only after
		// closeInterstitialTable does the next call make a fresh one.
		if (interstitialTable == null)
			interstitialTable = new InterstitialTable();
		return interstitialTable;
	}

	/**
	 * @return the open table, or null
	 */
	public InterstitialTable openInterstitialTable() {
		return interstitialTable;
	}

	public void closeInterstitialTable() {
		interstitialTable = null;
	}

	public void addActivity(Activity activity) {
		synchronized (activities) {
			activities.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		synchronized (activities) {
			activities.remove(activity);
		}
	}

	public Activity getLastActivityOnStack() {
		synchronized (activities) {
			// Null when no screen is registered.
			return activities.isEmpty() ? null : activities.get(activities.size() - 1);
		}
	}

	/**
	 * @return the topmost page gallery on the stack, or null
	 */
	public PageActivity getGalleryActivity() {
		synchronized (activities) {
			// Walks from the top down, so the most recent gallery is found first.
			for (int i = activities.size() - 1; i >= 0; i--) {
				if (activities.get(i) instanceof PageActivity)
					return (PageActivity) activities.get(i);
			}
		}
		return null;
	}

	/**
	 * Finishes every screen above the topmost page gallery.
	 */
	public void unrollParentActivitiesToPageGallery() {
		synchronized (activities) {
			// Stops at the first PageActivity from the top. If none is on the stack, every
			// registered screen is finished.
			for (int i = activities.size() - 1; i >= 0 && !(activities.get(i) instanceof PageActivity); i--) {
				activities.get(i).finish();
			}
		}
	}

	/**
	 * Finishes every screen, on the main thread, after showing the message unless it is -1.
	 */
	public void finishAll(final int messageResId) {
		// Posted to the main looper so it can be called from any thread, while the Toast and
		// finish calls run on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (messageResId != -1)
					Toast.makeText(GalteRoApplication.this, messageResId, Toast.LENGTH_LONG).show();
				Activity[] all;
				synchronized (activities) {
					// A copy is taken under the lock and finished outside it, so the loop neither
					// holds the lock nor walks the live list while screens finish.
					all = activities.toArray(new Activity[activities.size()]);
				}
				for (Activity a : all) {
					a.finish();
				}
			}
		});
	}

	public synchronized String getCookieString() {
		return cookieString;
	}

	public synchronized void resetCookieString() {
		cookieString = null;
	}

	/**
	 * Replaces any reader id cookie; e.g. coupon "X1" gives "coupon=X1".
	 */
	public synchronized void setCouponCookieString(String couponId) {
		cookieString = "coupon=" + couponId;
	}

	public synchronized void setReaderIdCookieString(String readerId) {
		cookieString = "reader_id=" + readerId;
	}
}
