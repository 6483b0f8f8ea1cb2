package com.zenlanor.download;

/**
 * Hears how a download ends; called on the main thread.
 */
public interface IProgressListener {

	/** state is DownloadManager.STATE_DONE (5) once the whole file is written. */
	void onProgressChanged(DownloadFile df, int state);

	/** errorCode is the server's HTTP status, or -1 when the connection or the file failed. */
	void onError(DownloadFile df, int errorCode);
}
