/*
 * Gives static access to server urls read from string resources, and resolves relative urls
 * against the base url. A lazily created singleton remembers, per issue id, whether help was
 * opened while the process lives.
 */
package com.galtero;

import java.util.HashSet;

import android.content.Context;

import com.calretra.calretra.R;

/**
 * Server addresses from the string settings, and the issues whose help was shown in this session.
 */
public class Config {

	private static Config instance;

	/**
	 * Issue ids for which help has been opened. It is cleared by resetShowHelpTable and guarded by
	 * the instance lock.
	 */
	private final HashSet<Integer> helpShown = new HashSet<Integer>();

	/**
	 * Created on first use; the lock makes every thread get the same instance.
	 */
	public static synchronized Config getInstance() {
		if (instance == null)
			instance = new Config();
		return instance;
	}

	public static String getGlobalUrl(Context ctx) {
		return ctx.getString(R.string.GLOBAL_URL);
	}

	public static String getAdvertisersUrl(Context ctx) {
		return ctx.getString(R.string.ADVERTISERS_URL);
	}

	public static String getBaseUrl(Context ctx) {
		return ctx.getString(R.string.BASE_URL);
	}

	public static String getHardCodedPublicationUrl(Context ctx) {
		return ctx.getString(R.string.PUBLICATION_URL);
	}

	/**
	 * A url with a scheme is kept; a relative one is resolved against BASE_URL. The same url
	 * always gives the same result, since files are cached under it.
	 */
	public static String formAbsoluteUrl(int issueId, String url) {
		// indexOf > 0 needs at least one character before the scheme separator, so "://x" counts
		// as relative. Null is returned as null.
		if (url == null || url.indexOf("://") > 0)
			return url;
		// No slash is added, so BASE_URL needs its own trailing slash. With it, both "/img/a.png"
		// and "img/a.png" become BASE_URL followed by "img/a.png".
		return getBaseUrl(GalteRoApplication.getInstance()) + (url.startsWith("/") ? url.substring(1) : url);
	}

	public synchronized void resetShowHelpTable() {
		helpShown.clear();
	}

	public synchronized boolean isShowHelp(int issueId) {
		return helpShown.contains(issueId);
	}

	public synchronized void setShowHelp(int issueId) {
		helpShown.add(issueId);
	}
}
