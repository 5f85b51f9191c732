/*
 * Keeps the authorization preferences of each issue for the life of the process, in a SparseArray
 * behind a lazily created singleton. Both accessors map the id through
 * IssueOrientationDB.getMainIssueId. All ids with the same main id therefore share one entry, and
 * a later set replaces the earlier one. The methods are synchronized, so threads can share the
 * store.
 */
package com.galtero.helper;

import android.util.SparseArray;

import com.galtero.downloader.AuthorizationProcessor.AuthorizationPreferences;
import com.galtero.downloader.IssueOrientationDB;

/**
 * The authorization answer of each issue opened in this run, under the issue's main id.
 */
public class AuthorizationPreferencesStore {

	private static AuthorizationPreferencesStore instance;

	private final SparseArray<AuthorizationPreferences> prefs = new SparseArray<AuthorizationPreferences>();

	public static synchronized AuthorizationPreferencesStore getInstance() {
		if (instance == null)
			instance = new AuthorizationPreferencesStore();
		return instance;
	}

	public synchronized void setCurrentAuthorizationPreferences(int issueId, AuthorizationPreferences pref) {
		prefs.put(IssueOrientationDB.getMainIssueId(issueId), pref);
	}

	/**
	 * @return the preferences, or null when the issue was not authorized in this run
	 */
	public synchronized AuthorizationPreferences getCurrentAuthorizationPreferences(int issueId) {
		return prefs.get(IssueOrientationDB.getMainIssueId(issueId));
	}
}
