/*
 * Callbacks for download progress and failure, called on whichever thread runs the download.
 */
package net.norrera.httputils;

public interface DownloadListener {
	public void onDownloadUpdate(long fileLength, long currentProgress);
	public void onDownloadError(Exception e);
}
