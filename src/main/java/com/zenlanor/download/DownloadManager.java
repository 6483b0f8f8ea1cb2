/*
 * Fetches one url into a file on a new thread named "download" and reports on the main thread. It
 * calls onProgressChanged with STATE_DONE once the file is complete, and otherwise onError with
 * the code from fetch. Each call builds its own DownloadFile, and nothing is reported while the
 * transfer is still running.
 */
package com.zenlanor.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a url into a file on its own thread and tells the listener on the main thread.
 */
public class DownloadManager {

	public static final int STATE_DONE = 5;

	public static void download(String url, String path, final IProgressListener listener) {
		final DownloadFile df = new DownloadFile(url, path);
		// Created on the calling thread but bound to the main looper, so the listener runs on the
		// main thread whichever thread called download.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int errorCode = fetch(df);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (errorCode == 0) {
							listener.onProgressChanged(df, df.state);
						} else {
							listener.onError(df, errorCode);
						}
					}
				});
			}
		}, "download").start();
	}

	/** 0 when the file is complete, else the HTTP status or -1; a partial file is removed. */
	private static int fetch(DownloadFile df) {
		File file = new File(df.path);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(df.url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			int code = conn.getResponseCode();
			// Any status other than 200 is returned as the error, and the file is not touched.
			if (code != HttpURLConnection.HTTP_OK) {
				return code;
			}
			File dir = file.getParentFile();
			// The mkdirs result is not checked. A folder that could not be made surfaces as an
			// IOException when the file is opened.
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			// Set only after both streams closed without error.
			df.state = STATE_DONE;
			return 0;
		} catch (IOException e) {
			// Any IO error, including a failed connect, deletes the file, so a half-written
			// download does not remain, and the result is -1.
			file.delete();
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
