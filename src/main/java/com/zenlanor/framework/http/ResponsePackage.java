package com.zenlanor.framework.http;

/**
 * Receives what MyHttpClient got back.
 */
public interface ResponsePackage {

	/**
	 * @param data the response body, or null when the request failed
	 */
	void setContext(byte[] data);
}
