/*
 * Downloads an issue's keyword XML through the shared parallel downloader and parses each word and
 * its hit rectangles into a KeywordsServerPresentation. It then replaces that issue's rows in
 * tables offline and offline_keywords inside one transaction. The constructor only posts the
 * request to the main thread. Both download callbacks compare the group id returned by the
 * downloader and ignore other downloads. A matching download ends in one call to the listener,
 * completed or failed. loadKeywords reads the stored blob back without the network.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.IOnOfflineSearchDataLoadCompleted;
import com.galtero.origin.KeywordsServerPresentation;
import com.galtero.origin.ParallelDownloader;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Downloads the offline search keywords of an issue and stores them: the whole set in table
 * offline, and each word in table offline_keywords, so that words can be found in downloaded issues.
 */
public class OfflineSearchKeywordsLoader implements IOnDownloadToMemoryCompleteListener {

	private static final String classTag = "OfflineSearchKeywordsLoader";

	private ParallelDownloader pd = ParallelDownloader.getInstance();
	private int issueId;
	/**
	 * Group id of this loader's download; it stays -1 until the posted Runnable has run, and
	 * callbacks whose groupId differs are ignored.
	 */
	private int group = -1;
	private IOnOfflineSearchDataLoadCompleted listener;

	public OfflineSearchKeywordsLoader(int issueId, final String url, Context ctx, IOnOfflineSearchDataLoadCompleted l, final String cookieString) {
		this.issueId = issueId;
		this.listener = l;
		// The request is made on the main thread, where the downloader's listeners are called.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// The listener is added before the download starts, so the completion can't arrive
				// while this loader is not yet listening.
				pd.addMemoryDownloadListener(OfflineSearchKeywordsLoader.this);
				group = pd.downloadToMemoryWithCookies(url, null, cookieString);
			}
		});
	}

	/**
	 * Returns the keywords that the completion callback stored for the issue, or null when there
	 * is no row or the blob can't be decoded. Only the first row is read; this class deletes the
	 * issue's old row before inserting a new one.
	 */
	public static KeywordsServerPresentation loadKeywords(int issueId) {
		KeywordsServerPresentation ret = null;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("offline", new String[] { "value" }, "id=?", new String[] { String.valueOf(issueId) }, null, null, null);
		if (cc.moveToFirst()) {
			ret = new KeywordsServerPresentation(issueId);
			try {
				ret.fromByteArray(cc.getBlob(0));
			} catch (IOException ex) {
				Log.v(classTag, "Exception in fromByteArray()", ex);
				ret = null;
			}
		}
		cc.close();
		return ret;
	}

	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		// Reacts only to its own download, and unregisters so the shared downloader stops calling
		// it.
		if (group == dmi.groupId) {
			pd.removeMemoryDownloadListener(this);
			listener.onOfflineSearchDataLoadFailed(issueId);
		}
	}

	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (group == dmi.groupId) {
			pd.removeMemoryDownloadListener(this);
			SQLiteDatabase db = null;
			KeywordsServerPresentation res = new KeywordsServerPresentation(issueId);
			try {
				// The bytes are decoded as UTF-8. A parse error, a non-numeric hit attribute or a
				// database error all end in the catch below and the failed callback.
				Xml.parse(new String(dmi.data, "UTF-8"), new KeywordsXMLHandler(res));
				String[] id = new String[] { String.valueOf(issueId) };
				ContentValues cv = new ContentValues();
				db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
				// Deletes and inserts share one transaction. If a step fails, endTransaction runs
				// without setTransactionSuccessful and rolls back, so the issue keeps its previous
				// keywords.
				db.beginTransaction();
				db.delete("offline", "id=?", id);
				db.delete("offline_keywords", "id=?", id);
				cv.put("id", issueId);
				// The whole presentation is stored as one blob, which loadKeywords decodes with
				// fromByteArray.
				cv.put("value", res.asByteArray());
				db.insert("offline", null, cv);
				// One row per word that getWords() returns, all under the issue id, so words can
				// be matched by a database query.
				for (String word : res.getWords()) {
					cv = new ContentValues();
					cv.put("id", issueId);
					cv.put("word", word);
					db.insert("offline_keywords", null, cv);
				}
				db.setTransactionSuccessful();
			} catch (Exception ex) {
				Log.e(classTag, "Can't store keywords of issue " + issueId, ex);
				res = null;
			} finally {
				// db is still null when parsing failed before the transaction began, so there is
				// then nothing to end.
				if (db != null) db.endTransaction();
			}
			// The listener is called after endTransaction, so on success the rows are already
			// committed.
			if (res != null) {
				listener.onOfflineSearchDataLoadCompleted(res);
			} else {
				listener.onOfflineSearchDataLoadFailed(issueId);
			}
		}
	}

	/**
	 * Handles elements like <word text="..."> followed by <hit page x1 y1 x2 y2>; each hit is
	 * added under the most recent word.
	 */
	private static class KeywordsXMLHandler extends DefaultHandler {

		private KeywordsServerPresentation mResult;
		private String mWord;

		public KeywordsXMLHandler(KeywordsServerPresentation result) {
			mResult = result;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (localName.equals("word")) {
				// Reset first, so that a word without a text attribute makes its hits be skipped
				// instead of joining the previous word.
				mWord = null;
				for (int i = 0; i < attributes.getLength(); i++) {
					if (attributes.getLocalName(i).equals("text")) mWord = attributes.getValue(i);
				}
			} else if (localName.equals("hit") && mWord != null) {
				// A missing attribute leaves its value 0. For example, <hit page="3" x1="10"
				// y1="20" x2="50" y2="30"/> gives Hit(3, 10, 20, 50, 30).
				int page = 0, x1 = 0, y1 = 0, x2 = 0, y2 = 0;
				int j = attributes.getLength();
				for (int i = 0; i < j; i++) {
					String attrName = attributes.getLocalName(i);
					// Every attribute of a hit, known or not, is parsed as an int. A non-number
					// throws NumberFormatException, which aborts the whole parse.
					int attrValue = Integer.parseInt(attributes.getValue(i));
					if (attrName.equals("page")) {
						page = attrValue;
					} else if (attrName.equals("x1")) {
						x1 = attrValue;
					} else if (attrName.equals("y1")) {
						y1 = attrValue;
					} else if (attrName.equals("x2")) {
						x2 = attrValue;
					} else if (attrName.equals("y2")) {
						y2 = attrValue;
					}
				}
				mResult.addHit(mWord, mResult.new Hit(page, x1, y1, x2, y2));
			}
		}
	}
}
