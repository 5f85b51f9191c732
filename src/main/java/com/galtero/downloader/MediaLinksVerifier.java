/*
 * Checks a media link with an HTTP HEAD request on a worker thread, then reports the result on the
 * main thread. The constructor stores the issue id, link and listener and starts the thread at
 * once. run() builds the absolute URL from both ids, sends the stored cookie if there is one, and
 * posts one success or fail callback to the main looper.
 */
package com.galtero.downloader;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.structure.links.Link;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks on its own thread that the media file of a link answers, without downloading it, and
 * tells the listener on the main thread.
 */
public class MediaLinksVerifier extends Thread {

	private int issueId;
	private Link link;
	private OnMediaLinkVerifyCompleteListener listener;

	public MediaLinksVerifier(int issueId, Link link, OnMediaLinkVerifyCompleteListener l) {
		super("MediaLinksVerifier");
		this.issueId = issueId;
		this.link = link;
		this.listener = l;
		// The three fields are assigned before start(), so run() always sees them set.
		start();
	}

	@Override
	public void run() {
		boolean ok = false;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(Config.formAbsoluteUrl(issueId, link.getUrl())).openConnection();
			conn.setRequestMethod("HEAD");
			conn.setConnectTimeout(10000);
			String cookie = GalteRoApplication.getInstance().getCookieString();
			if (cookie != null) conn.setRequestProperty("Cookie", cookie);
			// Only status 200 counts as verified; any other code gives the fail callback.
			ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
			conn.disconnect();
		} catch (Exception ex) {
			Log.e("MediaLinksVerifier", "Can't verify " + link.getUrl() + ": " + ex.getMessage());
		}
		final boolean verified = ok;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (verified) {
					listener.onMediaLinkVerifySuccess(link);
				} else {
					listener.onMediaLinkVerifyFail(link);
				}
			}
		});
	}
}
