package com.zenlanor.framework.utils;

import java.net.URLEncoder;

public class UrlEncodeUtil {

	/**
	 * @return value encoded as UTF-8 for a URL query; "" for null
	 */
	public static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			// Spaces become "+": "a b&c" encodes to "a+b%26c".
			return URLEncoder.encode(value, "utf-8");
		} catch (Exception e) {
			return value;
		}
	}
}
