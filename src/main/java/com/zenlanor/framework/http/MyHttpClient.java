/*
 * Performs one request as a RequestPackage describes it and reads a 200 response body fully into
 * memory for the ResponsePackage. Request type 1 posts the entity, and any other type is a GET
 * with the query parameters appended. The connect and read timeouts are both 10 seconds.
 */
package com.zenlanor.framework.http;

import android.text.TextUtils;

import com.zenlanor.framework.base.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * Blocking HTTP client: call it off the main thread.
 */
public class MyHttpClient {

	private static final int TIMEOUT = 10000;

	/**
	 * Sends the request and hands the body of a 200 answer to response.setContext; any failure
	 * (no connection, timeout, other status) hands it null instead of throwing.
	 */
	public static void request(RequestPackage request, ResponsePackage response) {
		byte[] body = null;
		HttpURLConnection conn = null;
		try {
			String url = request.getUrl();
			// For example, url "/a" with params "x=1" becomes "/a?x=1"; empty params add no "?".
			if (request.getRequestType() != 1 && !TextUtils.isEmpty(request.getGetRequestParams())) {
				url = url + "?" + request.getGetRequestParams();
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			Hashtable<String, String> headers = request.getRequestHeaders();
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			// The entity's content type is set after the custom headers, so it overrides a
			// Content-Type given there. A null entity sends an empty body.
			if (request.getRequestType() == 1) {
				HttpEntity entity = request.getPostRequestEntity();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				if (entity != null && entity.getContentType() != null) {
					conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
				}
				OutputStream out = conn.getOutputStream();
				if (entity != null) {
					entity.writeTo(out);
				}
				out.close();
			}
			int status = conn.getResponseCode();
			// Only exactly 200 counts: 201 or 204 also give a null body.
			if (status == 200) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					bytes.write(buffer, 0, n);
				}
				in.close();
				body = bytes.toByteArray();
			} else {
				LogUtil.d("http", url + " -> " + status);
			}
		} catch (Exception e) {
			// Failures are logged with the base url, without the query string.
			LogUtil.d("http", request.getUrl() + " -> " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Reached after every path, so the response is told exactly once, with null after any
		// failure.
		response.setContext(body);
	}
}
