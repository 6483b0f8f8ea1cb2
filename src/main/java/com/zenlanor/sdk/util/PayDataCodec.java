package com.zenlanor.sdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The transport encoding of pay data sent to the server (the Google Play receipt): Base64 of the
 * UTF-8 text.
 */
public class PayDataCodec {

	public static String encode(String data) {
		// NO_WRAP keeps line breaks out of the form value. A null data throws.
		return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
