/*
 * Result of OfflineSearchKeywordsLoader: the parsed keywords, or the id of the issue that failed.
 */
package com.galtero.origin;

public interface IOnOfflineSearchDataLoadCompleted {
	void onOfflineSearchDataLoadCompleted(KeywordsServerPresentation data);
	void onOfflineSearchDataLoadFailed(int issueId);
}
