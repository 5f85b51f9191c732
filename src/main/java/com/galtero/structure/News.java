/*
 * Process-wide holder of the magazine news URL and of the open issue's news text, URL, icon URL
 * and icon. resetNews drops the instance, so the next getInstance starts with every field null,
 * while callers still holding the old reference keep its values.
 */
package com.galtero.structure;

import android.graphics.Bitmap;

/**
 * The news of the magazine (from the issue list) and of the open issue, shared by the process.
 */
public class News {
	private static News instance;

	/**
	 * The fields are volatile, so a value set on one thread is seen by readers on other threads
	 * without locking.
	 */
	private volatile String magazineNewsUrl;
	private volatile String issueNewsText;
	private volatile String issueNewsUrl;
	private volatile String issueNewsIconUrl;
	private volatile Bitmap issueNewsIcon;

	public static synchronized News getInstance() {
		if (instance == null)
			instance = new News();
		return instance;
	}

	public static synchronized void resetNews() {
		// Callers must call getInstance again after a reset to see the new, empty object.
		instance = null;
	}

	public String getMagazineNewsUrl() {
		return magazineNewsUrl;
	}

	public void setMagazineNewsUrl(String url) {
		this.magazineNewsUrl = url;
	}

	public String getIssueNewsText() {
		return issueNewsText;
	}

	public void setIssueNewsText(String text) {
		this.issueNewsText = text;
	}

	public String getIssueNewsUrl() {
		return issueNewsUrl;
	}

	public void setIssueNewsUrl(String url) {
		this.issueNewsUrl = url;
	}

	public void setIssueNewsIconUrl(String url) {
		this.issueNewsIconUrl = url;
	}

	public Bitmap getIssueNewsIcon() {
		return issueNewsIcon;
	}

	public void setIssueNewsIcon(Bitmap icon) {
		this.issueNewsIcon = icon;
	}
}
