/*
 * load() reads the stored list, starts the list download and reschedules itself. The completion
 * handler rewrites both tables for the magazine in one transaction, reads them back through
 * IssueList, reports step 0 and queues one persistent cover download per item. Each cover's
 * completion or failure removes its group from coverGroups and reports the next step, so a list of
 * n items yields steps 0 through n. A failed list download reports the stored list instead.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import com.calretra.calretra.R;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.IssueList;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.News;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads the magazine's issue list (ARCHIVE_URL?id_magazine=M) into the issuelistheader and
 * issuelist tables and its 320-px covers into the persistent file cache, and tells the listeners:
 * the stored list first, then the server's list once per cover. Reloads every
 * ISSUESLISTUPDATETIME minutes. Callbacks run on the main thread.
 */
public class IssuesListTimerDownloader implements IOnDownloadToMemoryCompleteListener, IOnDownloadCompleteListener {

	public interface IOnIssuesListDownloadCompleteListener {
		/**
		 * @param currentStep the covers done so far; 0 with a null list when no list can be had
		 */
		public void onLoadIssueListCompleted(boolean isIssuesListFromServer, IssueList issueList, int currentStep);
	}

	private static final String classTag = "IssuesListTimerDownloader";
	/** The columns of the two tables, which are also the attribute names of the list XML. */
	private static final String[] HEADER_COLUMNS = { "name", "iphone_url", "ipad_url", "rightToLeft", "iphone_apple_identifier",
		"ipad_apple_identifier", "printerid", "publisherid", "reportGeo", "news_icon", "news_url", "news" };
	private static final String[] ITEM_COLUMNS = { "issue_name", "img", "img_320", "url", "issue_id", "order_index", "deleted",
		"active", "rightToLeft", "pub_url", "email", "description", "issue_code", "pIssueId", "altIssueId" };

	private ArrayList<IOnIssuesListDownloadCompleteListener> listeners = new ArrayList<IOnIssuesListDownloadCompleteListener>();
	private ParallelDownloader pd = ParallelDownloader.getInstance();
	private Handler handler = new Handler(Looper.getMainLooper());
	private int magazineId;
	private long period;
	/**
	 * Only the latest list download is recognised; a reply for an earlier group is ignored.
	 */
	private int listGroup = -1;
	/**
	 * Groups of the covers still outstanding for serverList. It is cleared when a new list
	 * arrives, so later callbacks for an earlier list's covers no longer count.
	 */
	private final Set<Integer> coverGroups = new HashSet<Integer>();
	/**
	 * Whether a stored list existed when load() ran; it decides whether an empty result after
	 * parsing must still be reported.
	 */
	private boolean hasList;
	private IssueList serverList;
	private int step;

	private Runnable reload = new Runnable() {
		public void run() {
			load();
		}
	};

	public IssuesListTimerDownloader() {
		GalteRoApplication app = GalteRoApplication.getInstance();
		magazineId = Integer.parseInt(app.getString(R.string.magazine_id));
		// The resource holds minutes, and multiplying by 60000L keeps the product a long; for
		// example, 15 gives 900000 ms.
		period = Integer.parseInt(app.getString(R.string.ISSUESLISTUPDATETIME)) * 60000L;
		pd.addMemoryDownloadListener(this);
		pd.addListener(this);
	}

	public void addListener(IOnIssuesListDownloadCompleteListener l) {
		listeners.add(l);
	}

	public void removeListener(IOnIssuesListDownloadCompleteListener l) {
		listeners.remove(l);
	}

	/**
	 * Asks the server; the stored list, if any, is reported when the server can't be reached (offline
	 * that may be before the list screen is laid out). The next reload is timed from now.
	 */
	public void load() {
		// Removing any pending reload first keeps a single timer queued, however often load() is
		// called.
		handler.removeCallbacks(reload);
		IssueList cached = IssueList.loadFromTable(magazineId);
		hasList = cached != null;
		if (hasList) {
			News.getInstance().setMagazineNewsUrl(cached.mNewsUrl);
		}
		listGroup = pd.downloadToMemory(GalteRoApplication.getInstance().getString(R.string.ARCHIVE_URL) + "?id_magazine=" + magazineId, null);
		handler.postDelayed(reload, period);
	}

	public void stop() {
		handler.removeCallbacks(reload);
		pd.removeMemoryDownloadListener(this);
		pd.removeListener(this);
		listeners.clear();
	}

	private void callListeners(boolean fromServer, IssueList list, int currentStep) {
		// Iterates over a copy, so a listener may remove itself during its callback without
		// disturbing the loop.
		for (IOnIssuesListDownloadCompleteListener l : new ArrayList<IOnIssuesListDownloadCompleteListener>(listeners)) {
			l.onLoadIssueListCompleted(fromServer, list, currentStep);
		}
	}

	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (dmi.groupId != listGroup) {
			return;
		}
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		String[] mid = new String[] { String.valueOf(magazineId) };
		db.beginTransaction();
		try {
			db.delete("issuelistheader", "mid=?", mid);
			db.delete("issuelist", "mid=?", mid);
			final SQLiteDatabase tdb = db;
			// Each magazine element gives one header row and each issue element one list row;
			// other elements are skipped.
			Xml.parse(new String(dmi.data), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					if (localName.equals("magazine")) {
						tdb.insert("issuelistheader", null, row(HEADER_COLUMNS, attributes));
					} else if (localName.equals("issue")) {
						tdb.insert("issuelist", null, row(ITEM_COLUMNS, attributes));
					}
				}
			});
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			// The transaction is rolled back, so the previous list stays in both tables and is
			// read back below.
			Log.v(classTag, "Exception when parsing issues list from server", ex);
		} finally {
			db.endTransaction();
		}
		IssueList list = IssueList.loadFromTable(magazineId);
		if (list == null) {
			// The null report goes out only when no stored list existed at load(); otherwise
			// nothing is reported.
			if (!hasList) {
				callListeners(false, null, 0);
			}
			return;
		}
		News.getInstance().setMagazineNewsUrl(list.mNewsUrl);
		serverList = list;
		step = 0;
		// The server list is reported, with step 0, before any cover is requested.
		callListeners(true, list, 0);
		coverGroups.clear();
		for (IssueList.IssueListItem item : list.mItems) {
			coverGroups.add(pd.downloadPersistently(item.mImg320, item.mIssueId, null));
		}
	}

	/**
	 * Copies only the attributes that match the given columns, plus mid; an absent attribute
	 * leaves its column out of the row.
	 */
	private ContentValues row(String[] columns, Attributes attributes) {
		ContentValues cv = new ContentValues();
		cv.put("mid", magazineId);
		for (String column : columns) {
			String value = attributes.getValue(column);
			if (value != null) {
				cv.put(column, value);
			}
		}
		return cv;
	}

	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (dmi.groupId == listGroup) {
			IssueList cached = IssueList.loadFromTable(magazineId);
			// With a stored list the step equals its item count, so every cover counts as done;
			// without one, listeners get null and 0.
			callListeners(false, cached, cached == null ? 0 : cached.mItems.length);
		}
	}

	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// A finished cover is counted in the same way as a failed one.
		onErrorDownloadListener(dsi);
	}

	/** A cover that can't be had still counts as a step: the list then leaves its issue out. */
	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// remove() returns false for groups that are not in the set, so unrelated downloads and
		// repeated callbacks are ignored.
		if (coverGroups.remove(dsi.groupId)) {
			callListeners(true, serverList, ++step);
		}
	}

	@Override
	public void onNoSDCardListener() {
	}
}
