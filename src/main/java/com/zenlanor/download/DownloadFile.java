package com.zenlanor.download;

/**
 * One download: where from, where to, and how far it got.
 */
public class DownloadFile {

	public final String url;
	public final String path;
	/**
	 * Written on the download thread and read on the main thread; it is only ever set to
	 * STATE_DONE.
	 */
	public volatile int state;

	public DownloadFile(String url, String path) {
		this.url = url;
		this.path = path;
	}
}
