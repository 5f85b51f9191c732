/*
 * Receives a loaded issue and its pages and thumbnails, with separate callbacks for a left page.
 */
package com.galtero.downloader;

import com.galtero.origin.Issue;
import com.galtero.structure.Page;

public interface IPageListDownloadListener {
	void onIssueCompleted(Issue issue, boolean isAdjustedForDualView);
	void onPageCompleted(Page page, int direction);
	void onPageLeftCompleted(Page left);
	void onThumbCompleted(Page page, int direction);
	void onThumbLeftCompleted(Page left);
}
