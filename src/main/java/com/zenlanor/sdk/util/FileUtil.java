package com.zenlanor.sdk.util;

/**
 * File helpers.
 */
public class FileUtil {

	/** The last path segment of a url, without its query or fragment: ".../wxpay_v3.apk?x=1" gives "wxpay_v3.apk". */
	public static String getFileName(String url) {
		// The query is cut before the fragment. Example: "a/b.apk?x=1#y" gives "a/b.apk", then
		// "b.apk". A string with no '/' comes back whole.
		String path = url;
		int end = path.indexOf('?');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		end = path.indexOf('#');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
