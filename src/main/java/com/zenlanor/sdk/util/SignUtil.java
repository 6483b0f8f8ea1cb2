package com.zenlanor.sdk.util;

import java.security.MessageDigest;

public class SignUtil {

	/**
	 * @return the lowercase hex MD5 of the text's UTF-8 bytes, the sign the server checks
	 */
	public static String sign(String text) {
		try {
			// Any failure gives "", which the server will not accept as a sign.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The & 0xff keeps negative bytes from sign-extending. -1 gives "ff" and 10 gives
				// "0a", always two digits, so 32 characters in all.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
