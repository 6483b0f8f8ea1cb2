/*
 * Builds each endpoint by appending a fixed relative path to the configured server address, read
 * fresh on every call.
 */
package com.zenlanor.sdk.core;

import com.zenlanor.sdk.api.AbsSDKConfig;

/**
 * The SDK server's endpoints, all below the server address of the SDK config (which ends with /).
 */
public class UrlConfig {

	/**
	 * Plain concatenation adds no slash, so "user/login" after an address ending in "/" gives a
	 * single separator; before init there is no config and every endpoint is the empty string.
	 */
	private static String url(String path) {
		AbsSDKConfig config = SdkContext.getSdkConfig();
		return config == null ? "" : config.getServerUrl() + path;
	}

	public static String getStatsUrl() {
		return url("stats");
	}

	public static String getLoginUrl() {
		return url("user/login");
	}

	public static String getIdentityUrl() {
		return url("user/identity");
	}

	public static String getBindPhoneUrl() {
		return url("user/bindphone");
	}

	public static String getRoleInfoUrl() {
		return url("role/submit");
	}

	public static String getSwitchUrl() {
		return url("switch");
	}

	public static String getPayConfigUrl() {
		return url("pay/config");
	}

	public static String getOrderUrl() {
		return url("order/create");
	}

	public static String getOrderQueryUrl() {
		return url("order/query");
	}

	public static String getCoinPayUrl() {
		return url("coin/pay");
	}

	public static String getPhoneCardPayUrl() {
		return url("card/pay");
	}

	public static String getCertificateReportUrl() {
		return url("certificate/report");
	}
}
