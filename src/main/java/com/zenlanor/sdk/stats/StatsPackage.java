/*
 * Builds a signed stats request from device and SDK fields plus a JSON array of entries that
 * subclasses add through fillParams. send checks the network and canSend, calls fillParams,
 * resolves the URL and hands this object to MyHttpClient as both request and response. Both
 * request builders serialize the same params list and sign appKey, appId, channelId and that JSON.
 * handleResponse, handleFailure and canSend are hooks that by default only log or allow.
 */
package com.zenlanor.sdk.stats;

import android.content.Context;
import android.text.TextUtils;

import com.zenlanor.framework.base.LogUtil;
import com.zenlanor.framework.http.MyHttpClient;
import com.zenlanor.framework.http.RequestPackage;
import com.zenlanor.framework.http.ResponsePackage;
import com.zenlanor.framework.utils.UrlEncodeUtil;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.core.UrlConfig;
import com.zenlanor.sdk.util.NetworkChecker;
import com.zenlanor.sdk.util.SdkDispatcher;
import com.zenlanor.sdk.util.SignUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class StatsPackage implements RequestPackage, ResponsePackage {
	private String url;
	/**
	 * Filled by fillParams during send and read by both request builders; it lives as long as the
	 * instance, so with the subclasses shown each send on the same object appends another entry.
	 */
	private ArrayList<HashMap<String, Object>> params = new ArrayList<HashMap<String, Object>>();

	/**
	 * Subclasses add one HashMap per entry; its keys become JSON fields and its values are put
	 * into the JSONObject as they are.
	 */
	public abstract void fillParams(ArrayList<HashMap<String, Object>> params);

	public String getGetRequestParams() {
		Context context = SdkContext.getContext();
		StringBuilder sb = new StringBuilder();
		sb.append("imei=" + UrlEncodeUtil.encode(SdkDispatcher.getImei(context)));
		sb.append("&imei3=" + UrlEncodeUtil.encode(SdkDispatcher.getImei3(context)));
		sb.append("&model=" + UrlEncodeUtil.encode(SdkDispatcher.getModel()));
		sb.append("&nettype=" + SdkDispatcher.getNetType(context));
		sb.append("&appid=" + SdkContext.getAppId());
		sb.append("&platform=" + 1);
		sb.append("&sdktype=" + SdkContext.getSdkType());
		sb.append("&sdkversioncode=" + SdkContext.getSdkVersionCode());
		sb.append("&sdkversionname=" + SdkContext.getSdkVersionName());
		sb.append("&appversioncode=" + SdkDispatcher.getAppVersionCode(context));
		sb.append("&appversionname=" + UrlEncodeUtil.encode(SdkDispatcher.getAppVersionName(context)));
		sb.append("&channelid=" + SdkContext.getChannelId());
		sb.append("&region=" + SdkContext.getRegion());
		sb.append("&sdkbrand=" + SdkContext.getSdkBrand());
		// 参数打包
		String jsonparam = "";
		// Passes for any non-null list, so an empty list serializes to "[]"; if serialization
		// throws, the stack trace is printed and jsonparam keeps its initial value.
		if (params != null && params.size() >= 0) {
			int len = params.size();
			try {
				JSONArray jsonArray = new JSONArray();
				for (int i = 0; i < len; i++) {
					HashMap<String, Object> map = params.get(i);
					JSONObject jsonObject = new JSONObject();
					Set<String> keys = map.keySet();
					for (String key : keys) {
						jsonObject.put(key, map.get(key));
					}
					jsonArray.put(jsonObject);
				}
				jsonparam = jsonArray.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The numeric and SdkContext fields above are appended as returned, while imei, imei3,
		// model, appversionname and jsonparam go through UrlEncodeUtil.
		sb.append("&jsonparam=" + UrlEncodeUtil.encode(jsonparam));
		// 签名
		String appsign = SdkContext.getAppKey();
		long appid = SdkContext.getAppId();
		String channelid = SdkContext.getChannelId();
		// The signed string is key, appId, channelId and the unencoded jsonparam joined; for appId
		// 123 and channel "c1" it is appKey + "123c1" + jsonparam.
		String temp = appsign + appid + channelid + jsonparam;
		String sign = SignUtil.sign(temp);
		sb.append("&sign=" + sign);
		// 填充
		String requestParam = sb.toString();
		LogUtil.d("cystatic", requestParam);
		return requestParam;
	}

	/**
	 * Same fields as the GET string except region and sdkbrand, with raw values because the form
	 * entity encodes them as UTF-8.
	 */
	public HttpEntity getPostRequestEntity() {
		Context context = SdkContext.getContext();
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair("imei", SdkDispatcher.getImei(context)));
		postParams.add(new BasicNameValuePair("imei3", SdkDispatcher.getImei3(context)));
		postParams.add(new BasicNameValuePair("model", SdkDispatcher.getModel()));
		postParams.add(new BasicNameValuePair("nettype", String.valueOf(SdkDispatcher.getNetType(context))));
		postParams.add(new BasicNameValuePair("appid", String.valueOf(SdkContext.getAppId())));
		postParams.add(new BasicNameValuePair("platform", String.valueOf(1)));
		postParams.add(new BasicNameValuePair("sdktype", String.valueOf(SdkContext.getSdkType())));
		postParams.add(new BasicNameValuePair("sdkversioncode", String.valueOf(SdkContext.getSdkVersionCode())));
		postParams.add(new BasicNameValuePair("sdkversionname", SdkContext.getSdkVersionName()));
		postParams.add(new BasicNameValuePair("appversioncode",
				String.valueOf(SdkDispatcher.getAppVersionCode(context))));
		postParams.add(new BasicNameValuePair("appversionname", SdkDispatcher.getAppVersionName(context)));
		postParams.add(new BasicNameValuePair("channelid", String.valueOf(SdkContext.getChannelId())));
		// 参数打包
		String jsonparam = "";
		if (params != null && params.size() >= 0) {
			int len = params.size();
			try {
				JSONArray jsonArray = new JSONArray();
				for (int i = 0; i < len; i++) {
					HashMap<String, Object> map = params.get(i);
					JSONObject jsonObject = new JSONObject();
					Set<String> keys = map.keySet();
					for (String key : keys) {
						jsonObject.put(key, map.get(key));
					}
					jsonArray.put(jsonObject);
				}
				jsonparam = jsonArray.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		postParams.add(new BasicNameValuePair("jsonparam", jsonparam));
		// 签名
		String appsign = SdkContext.getAppKey();
		long appid = SdkContext.getAppId();
		String channelid = SdkContext.getChannelId();
		// Signs the same concatenation as the GET builder, so both paths give the same sign for
		// the same params.
		String temp = appsign + appid + channelid + jsonparam;
		String sign = SignUtil.sign(temp);
		postParams.add(new BasicNameValuePair("sign", sign));
		// 填充
		UrlEncodedFormEntity req = null;
		try {
			req = new UrlEncodedFormEntity(postParams, "utf-8");
		} catch (Exception e) {
		}
		// Null if the entity constructor threw, since that exception is swallowed.
		return req;
	}

	public void getResponseData(Object contex) {

	}

	public int getRequestType() {
		return 1;
	}

	public Hashtable<String, String> getRequestHeaders() {
		return null;
	}

	/**
	 * Read from UrlConfig on first use and cached; an empty result is not kept, so the next call
	 * asks again.
	 */
	public String getUrl() {
		if (TextUtils.isEmpty(url)) {
			url = UrlConfig.getStatsUrl();
		}
		return url;
	}

	public Hashtable<String, Object> getSettings() {
		return null;
	}

	/**
	 * Entry point for response data: non-null bytes go to handleResponse, null goes to
	 * handleFailure with "server error".
	 */
	public void setContext(byte[] data) {
		if (data != null) {
			handleResponse(data);
		} else {
			handleFailure("server error");
		}
	}

	public void onError(RequestPackage request, String msg) {

	}

	/**
	 * Runs on the calling thread; the checks come first so fillParams is skipped when the network
	 * is down or canSend refuses.
	 */
	public void send() {
		Context context = SdkContext.getContext();
		boolean isNetworkAvailable = NetworkChecker.isNetworkAvailable(context);
		if (!isNetworkAvailable) {
			handleFailure("network error");
			return;
		}
		boolean canSend = canSend();
		if (!canSend) {
			handleFailure("can't send");
			return;
		}
		fillParams(params);
		try {
			String url = getUrl();
			if (TextUtils.isEmpty(url)) {
				handleFailure("url illegal");
				return;
			}
			// Passes this object as both request and response package; an exception thrown here or
			// in getUrl is reported as "server error".
			MyHttpClient.request(this, this);
			LogUtil.d("cystatic", toString());
		} catch (Exception exception) {
			handleFailure("server error");
		}
	}

	/**
	 * Default only logs the body decoded with the platform charset.
	 */
	public void handleResponse(byte[] bytes) {
		LogUtil.d("cystatic", "doWithResult->" + new String(bytes));
	}

	public void handleFailure(String errormsg) {
		LogUtil.d("cystatic", "onFaile->" + errormsg);
	}

	/**
	 * Hook checked before fillParams; returning false ends send with "can't send".
	 */
	public boolean canSend() {
		return true;
	}
}
