/*
 * Routes the progress messages that FullIssueDownloadProcessor posts to one static main-thread
 * handler, which finds the listener registered for the issue and calls it. Listeners stay in a
 * static map, keyed by issue id, until the issue's full-load message arrives.
 */
package com.galtero.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;

/**
 * Queues an issue for FullIssueDownloadProcessor and passes its messages on, on the main thread, to
 * the listener registered for the issue.
 */
public class FullIssueDownload {

	private static final HashMap<Integer, IOnLoadingFullIssueListener> listeners = new HashMap<Integer, IOnLoadingFullIssueListener>();

	private static final Handler handler = new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			// MSG_ISSUESTARTED with obj (the issue before a queued one starts) and MSG_ISSUEQUEUED
			// carry nothing for the listener.
			int id = msg.obj instanceof Integer ? ((Integer) msg.obj).intValue() : msg.arg1;
			// A message for a part issue falls back to the listener of its main issue. With main
			// id 10 registered and a message for part 12, the map misses 12 and getMainIssueId(12)
			// gives 10, while the callbacks still receive 12.
			Integer key = listeners.containsKey(id) ? id : IssueOrientationDB.getMainIssueId(id);
			IOnLoadingFullIssueListener l = listeners.get(key);
			if (l == null) return;
			switch (msg.what) {
			case FullIssueDownloadProcessor.MSG_ISSUESTARTED:
				if (msg.obj == null) l.onIssueLoadingStart(id, msg.arg2);
				break;
			case FullIssueDownloadProcessor.MSG_ISSUEPAGELOADED:
				l.onIssuePageLoad(id, msg.arg2);
				break;
			case FullIssueDownloadProcessor.MSG_FULLISSUELOADED:
				l.onIssueLoadingComplete(id);
				// Removes by the key that was found, so the completion of a part removes the main
				// issue's listener.
				listeners.remove(key);
				break;
			}
		}
	};

	public FullIssueDownload(int issueId, boolean withMedia) {
		FullIssueDownloadProcessor.getInstance().fullDownload(issueId, handler, withMedia);
	}

	public void registerListener(int issueId, IOnLoadingFullIssueListener l) {
		listeners.put(issueId, l);
	}

	/**
	 * Resumes the queued downloads, their progress going to the listener.
	 */
	public static void restart(IOnLoadingFullIssueListener l) {
		FullIssueDownloadProcessor fidp = FullIssueDownloadProcessor.getInstance();
		FullIssueDownloadProcessor.IssueQueueInfo[] queued = fidp.getQueuedIssuesInfo();
		if (queued != null) {
			for (FullIssueDownloadProcessor.IssueQueueInfo q : queued) {
				listeners.put(q.id, l);
			}
			fidp.restart(handler);
		}
	}
}
