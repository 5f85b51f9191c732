/*
 * Callbacks for stream downloads: completion, error, and no SD card available.
 */
package com.galtero.origin;

public interface IOnDownloadCompleteListener {
	void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi);
	void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi);
	void onNoSDCardListener();
}
