/*
 * Looks up an issue's articles in the contents table. When none are stored, it fetches them once
 * with the app's cookies, rewrites the issue's rows from the XML inside one transaction, and then
 * reports. Every answer goes through done(), which runs onLoad for the static load() path, or else
 * calls the listener with the article the link names. Download callbacks are compared with
 * contentsGroup before anything is done.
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
import com.galtero.structure.Content;
import com.galtero.structure.links.ArticleLink;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Brings the contents (the articles) of an issue into the database, unless they are there already,
 * then answers on the main thread, never from inside the constructor.
 */
public class ContentsDownloader implements IOnDownloadToMemoryCompleteListener {

	public interface IContentsListener {

		/**
		 * @param ct the link's article, null when the contents do not hold it
		 */
		public void onContentLoadCompleted(ArticleLink src, Content ct);

		/**
		 * Called only when the download fails or its XML can't be stored; stored contents always
		 * lead to onContentLoadCompleted.
		 */
		public void onContentLoadFailed(ArticleLink l);
	}

	private static final String classTag = "ContentsDownloader";

	private ParallelDownloader pd = ParallelDownloader.getInstance();
	private int issueId;
	/**
	 * Set only when a download starts; both download callbacks compare it with the finished job's
	 * group id and ignore other jobs.
	 */
	private int contentsGroup = -1;
	private ArticleLink link;
	private IContentsListener listener;
	private Runnable onLoad;

	/**
	 * Loads the contents of the link's issue and answers with the link's article.
	 */
	public ContentsDownloader(ArticleLink link, IContentsListener l) {
		this(link.getIssueId(), link, l, null);
	}

	private ContentsDownloader(int issueId, ArticleLink link, IContentsListener l, Runnable onLoad) {
		this.issueId = issueId;
		this.link = link;
		this.listener = l;
		this.onLoad = onLoad;
		// Any stored row for the issue skips the download. If a download stored no rows, the issue
		// is fetched again next time, because loadContent then returns null.
		if (loadContent(issueId) != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					done(true);
				}
			});
		} else {
			StringBuilder url = new StringBuilder(GalteRoApplication.getInstance().getString(R.string.CONTENTS_URL));
			url.append("?id_issue=-").append(issueId);
			pd.addMemoryDownloadListener(this);
			contentsGroup = pd.downloadToMemoryWithCookies(url.toString(), null, GalteRoApplication.getInstance().getCookieString());
		}
	}

	/**
	 * Loads the contents of an issue; onLoad then runs on the main thread, whether they could be
	 * had or not.
	 */
	public static void load(int issueId, Runnable onLoad) {
		new ContentsDownloader(issueId, null, null, onLoad);
	}

	/**
	 * @return the stored articles of the issue, null when there are none
	 */
	public static List<Content> loadContent(int issueId) {
		return query("iid=?", new String[] { String.valueOf(issueId) });
	}

	/**
	 * @return the stored article, null when it is not stored
	 */
	public static Content loadContent(int issueId, int articleId) {
		List<Content> ret = query("iid=? AND id=?", new String[] { String.valueOf(issueId), String.valueOf(articleId) });
		// Only the first matching row is taken; the result is null when the article is not stored.
		return ret == null ? null : ret.get(0);
	}

	/**
	 * Returns null rather than an empty list when no row matches, and that null is what both
	 * callers test for.
	 */
	private static List<Content> query(String where, String[] args) {
		ArrayList<Content> ret = null;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		// The column order here fixes the cursor indexes below: 0 id, 1 share_url, 2 title, 3
		// author, 4 page, 5 note.
		Cursor cc = db.query("contents", new String[] { "id", "share_url", "title", "author", "page", "note" }, where, args, null, null, null);
		while (cc.moveToNext()) {
			if (ret == null) ret = new ArrayList<Content>();
			// the contents give no page id, only the page index
			ret.add(new Content(-1, cc.getInt(0), cc.getString(1), cc.getString(2), cc.getString(3), cc.getInt(4), cc.getString(5)));
		}
		cc.close();
		return ret;
	}

	/**
	 * With ok true the article is read back from the table that was just written, so the listener
	 * gets null when the XML held no row with the link's article id.
	 */
	private void done(boolean ok) {
		if (onLoad != null) {
			onLoad.run();
		} else if (ok) {
			listener.onContentLoadCompleted(link, loadContent(issueId, link.getArticleId()));
		} else {
			listener.onContentLoadFailed(link);
		}
	}

	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (contentsGroup == dmi.groupId) {
			pd.removeMemoryDownloadListener(this);
			done(false);
		}
	}

	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (contentsGroup == dmi.groupId) {
			pd.removeMemoryDownloadListener(this);
			boolean ok = false;
			SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
			db.beginTransaction();
			try {
				// The old rows are deleted in the same transaction as the inserts, so a failed
				// parse undoes the delete as well and the table keeps its previous rows.
				db.delete("contents", "iid=?", new String[] { String.valueOf(issueId) });
				// A malformed id or page number throws here, which aborts the parse and ends in
				// the catch below, with ok still false.
				Xml.parse(new String(dmi.data, "UTF-8"), new ContentsXMLHandler(db));
				db.setTransactionSuccessful();
				ok = true;
			} catch (Exception ex) {
				Log.e(classTag, "Can't store contents of issue " + issueId, ex);
			} finally {
				db.endTransaction();
			}
			done(ok);
		}
	}

	/**
	 * Stores each content element as a row, its text being the article's note.
	 */
	private class ContentsXMLHandler extends DefaultHandler {

		private SQLiteDatabase db;
		/**
		 * Non-null only between the start and end of a content element, which is how characters()
		 * ignores text outside it.
		 */
		private ContentValues cv;
		/**
		 * Reset at each content start, because characters() may deliver one element's text in
		 * several chunks, which are appended.
		 */
		private StringBuilder note = new StringBuilder();

		public ContentsXMLHandler(SQLiteDatabase db) {
			this.db = db;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (localName.equals("content")) {
				cv = new ContentValues();
				cv.put("iid", issueId);
				note.setLength(0);
				int j = attributes.getLength();
				for (int i = 0; i < j; i++) {
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);
					if (attrName.equals("id")) {
						cv.put("id", Integer.parseInt(attrValue));
					} else if (attrName.equals("page")) {
						cv.put("page", Integer.parseInt(attrValue));
					} else if (attrName.equals("title") || attrName.equals("author") || attrName.equals("share_url")) {
						cv.put(attrName, attrValue);
					}
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (cv != null) note.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (localName.equals("content")) {
				cv.put("note", note.toString());
				// The row is written at the element's end, once its text is complete.
				db.insert("contents", null, cv);
				cv = null;
			}
		}
	}
}
