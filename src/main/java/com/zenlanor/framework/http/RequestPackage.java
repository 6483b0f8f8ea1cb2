package com.zenlanor.framework.http;

import java.util.Hashtable;

import org.apache.http.HttpEntity;

/**
 * What MyHttpClient sends: request type 1 posts getPostRequestEntity() to getUrl(), any other type
 * gets getUrl() with getGetRequestParams() as its query.
 */
public interface RequestPackage {

	String getUrl();

	int getRequestType();

	/**
	 * Appended to the URL as-is after "?", so it must already be encoded; empty means no query.
	 */
	String getGetRequestParams();

	HttpEntity getPostRequestEntity();

	/** @return extra headers, or null */
	Hashtable<String, String> getRequestHeaders();
}
