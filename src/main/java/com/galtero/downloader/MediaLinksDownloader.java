/*
 * Works like the contents loader. When rows are stored for the issue, the constructor posts onLoad
 * at once. Otherwise the list is fetched with the app's cookies, the issue's media rows are
 * replaced inside one transaction, and onLoad runs after a success, a download error or a parse
 * error alike. hasAudio and hasVideo only count stored rows and start no download.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import com.calretra.calretra.R;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.MediaData;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Brings the list of an issue's audio (link type 5) and video (type 2) items into the database,
 * unless it is there already, then runs onLoad on the main thread, whether it could be had or not.
 */
public class MediaLinksDownloader implements IOnDownloadToMemoryCompleteListener {

	private static final String classTag = "MediaLinksDownloader";

	private ParallelDownloader pd = ParallelDownloader.getInstance();
	private int issueId;
	/**
	 * Callbacks whose group id differs from this one belong to other jobs and are ignored.
	 */
	private int mediaGroup = -1;
	private Runnable onLoad;

	public MediaLinksDownloader(int issueId, Runnable onLoad) {
		this.issueId = issueId;
		this.onLoad = onLoad;
		// An issue whose last download stored no rows is fetched again, because loadMedia then
		// returns null.
		if (loadMedia(issueId) != null) {
			new Handler(Looper.getMainLooper()).post(onLoad);
		} else {
			StringBuilder url = new StringBuilder(GalteRoApplication.getInstance().getString(R.string.MEDIAPRESENCEDETECT_URL));
			url.append("?id_issue=-").append(issueId);
			pd.addMemoryDownloadListener(this);
			mediaGroup = pd.downloadToMemoryWithCookies(url.toString(), null, GalteRoApplication.getInstance().getCookieString());
		}
	}

	public static boolean hasAudio(int issueId) {
		return count(issueId, 5) > 0;
	}

	public static boolean hasVideo(int issueId) {
		return count(issueId, 2) > 0;
	}

	private static int count(int issueId, int type) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("media", new String[] { "count()" }, "iid=? AND type=?",
				new String[] { String.valueOf(issueId), String.valueOf(type) }, null, null, null);
		// An aggregate query always returns one row, so moveToFirst needs no check; no matching
		// rows gives 0.
		cc.moveToFirst();
		int ret = cc.getInt(0);
		cc.close();
		return ret;
	}

	/**
	 * @return the stored audio and video items of the issue in page order, null when there are none
	 */
	public static List<MediaData> loadMedia(int issueId) {
		ArrayList<MediaData> ret = null;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("media", new String[] { "link_id", "type", "page", "title", "url" }, "iid=?",
				new String[] { String.valueOf(issueId) }, null, null, "page");
		while (cc.moveToNext()) {
			if (ret == null) ret = new ArrayList<MediaData>();
			ret.add(new MediaData(cc.getInt(0), cc.getInt(1), cc.getInt(2), cc.getString(3), cc.getString(4)));
		}
		cc.close();
		return ret;
	}

	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (mediaGroup == dmi.groupId) {
			pd.removeMemoryDownloadListener(this);
			onLoad.run();
		}
	}

	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (mediaGroup == dmi.groupId) {
			pd.removeMemoryDownloadListener(this);
			SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
			db.beginTransaction();
			try {
				// Deleted in the same transaction as the inserts, so a parse error restores the
				// deleted rows as well.
				db.delete("media", "iid=?", new String[] { String.valueOf(issueId) });
				Xml.parse(new String(dmi.data, "UTF-8"), new MediaXMLHandler(db));
				db.setTransactionSuccessful();
			} catch (Exception ex) {
				Log.e(classTag, "Can't store media of issue " + issueId, ex);
			} finally {
				db.endTransaction();
			}
			// Runs whether or not the XML could be stored.
			onLoad.run();
		}
	}

	private class MediaXMLHandler extends DefaultHandler {

		private SQLiteDatabase db;

		public MediaXMLHandler(SQLiteDatabase db) {
			this.db = db;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// One row is inserted per item element, at its start tag, because all of its data is
			// in attributes. A malformed number throws NumberFormatException, which aborts the
			// parse.
			if (localName.equals("item")) {
				ContentValues cv = new ContentValues();
				cv.put("iid", issueId);
				int j = attributes.getLength();
				for (int i = 0; i < j; i++) {
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);
					// Other attributes are ignored; an item without a type attribute leaves type
					// unset in its row, so neither hasAudio nor hasVideo counts it.
					if (attrName.equals("type") || attrName.equals("page") || attrName.equals("link_id")) {
						cv.put(attrName, Integer.parseInt(attrValue));
					} else if (attrName.equals("title") || attrName.equals("url")) {
						cv.put(attrName, attrValue);
					}
				}
				db.insert("media", null, cv);
			}
		}
	}
}
