/*
 * Callbacks for in-memory downloads; implementers compare dmi.groupId with their own request to
 * skip other downloads.
 */
package com.galtero.origin;

public interface IOnDownloadToMemoryCompleteListener {
	void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi);
	void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi);
}
