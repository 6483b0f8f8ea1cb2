package com.zenlanor.sdk.request;

import com.zenlanor.framework.http.MyHttpClient;
import com.zenlanor.framework.http.RequestPackage;
import com.zenlanor.framework.http.ResponsePackage;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.pay.BaseResult;
import com.zenlanor.sdk.util.SignUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * One form POST to the SDK server: the fields plus appid and channelid, signed with the MD5 of the
 * values in field-name order followed by the app key; the answer is JSON {code, msg, data}, code 0
 * meaning success. Blocking.
 */
public final class ServerCall implements RequestPackage, ResponsePackage {
	private final String url;
	private final ArrayList<BasicNameValuePair> fields = new ArrayList<BasicNameValuePair>();
	private byte[] body;

	private ServerCall(String url) {
		this.url = url;
	}

	/**
	 * @param keyValues field names and values in turn (null is sent as "")
	 * @return the server's JSON answer, or null when there was none
	 */
	public static JSONObject post(String url, Object... keyValues) {
		// A TreeMap keeps the fields sorted by name, and the sign depends on that order. A caller
		// key equal to "appid" or "channelid" replaces the SdkContext value.
		TreeMap<String, String> values = new TreeMap<String, String>();
		values.put("appid", String.valueOf(SdkContext.getAppId()));
		values.put("channelid", String.valueOf(SdkContext.getChannelId()));
		// Pairs are read two at a time; a trailing key with no value is dropped.
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			values.put((String) keyValues[i], keyValues[i + 1] == null ? "" : String.valueOf(keyValues[i + 1]));
		}
		ServerCall call = new ServerCall(url);
		// Example: fields appid=5, channelid=7, username=a are signed as MD5("57a" + app key). The
		// names are not part of the signed text.
		StringBuilder signText = new StringBuilder();
		for (Map.Entry<String, String> e : values.entrySet()) {
			signText.append(e.getValue());
			call.fields.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		// "sign" is added after the loop, so it is sent but never signed itself.
		call.fields.add(new BasicNameValuePair("sign", SignUtil.sign(signText + SdkContext.getAppKey())));
		MyHttpClient.request(call, call);
		try {
			// With no answer the body is null, and new String throws. That, like text that is not
			// JSON, ends in null.
			return new JSONObject(new String(call.body, "utf-8"));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sets success (code 0) and the server's message; without an answer the result fails with
	 * BaseResult's default message.
	 */
	public static <T extends BaseResult> T fill(JSONObject answer, T result) {
		// A missing "code" reads as -1, so an answer without it fails.
		result.setSuccess(answer != null && answer.optInt("code", -1) == 0);
		if (answer != null) {
			result.setMessage(answer.optString("msg"));
		}
		return result;
	}

	/** @return the answer's data object, empty when there is none */
	public static JSONObject data(JSONObject answer) {
		// Callers chain optX calls on this result without null checks, so an empty object stands
		// in for a missing one.
		JSONObject data = answer == null ? null : answer.optJSONObject("data");
		return data == null ? new JSONObject() : data;
	}

	/** A result with no more than success and message. */
	static class Result extends BaseResult {
	}

	public String getUrl() {
		return url;
	}

	public int getRequestType() {
		// The form built in getPostRequestEntity is sent only because of this type, so it must
		// stay the POST type.
		return 1;
	}

	public String getGetRequestParams() {
		return null;
	}

	public HttpEntity getPostRequestEntity() {
		try {
			return new UrlEncodedFormEntity(fields, "utf-8");
		} catch (Exception e) {
			return null;
		}
	}

	public Hashtable<String, String> getRequestHeaders() {
		return null;
	}

	public void setContext(byte[] data) {
		body = data;
	}
}
