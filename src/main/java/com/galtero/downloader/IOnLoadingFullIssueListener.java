/*
 * Receives a full issue load's start with its page count, each page, and completion.
 */
package com.galtero.downloader;

public interface IOnLoadingFullIssueListener {
	void onIssueLoadingStart(int issueId, int numPages);
	void onIssuePageLoad(int issueId, int pageIndex);
	void onIssueLoadingComplete(int issueId);
}
