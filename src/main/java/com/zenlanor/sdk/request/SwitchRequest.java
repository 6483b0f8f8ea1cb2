/*
 * Reads three integer switches from the server: identity check, phone binding and pay-result mode.
 */
package com.zenlanor.sdk.request;

import com.zenlanor.sdk.core.UrlConfig;
import com.zenlanor.sdk.pay.BaseResult;

import org.json.JSONObject;

/**
 * 获取服务器开关
 */
public class SwitchRequest {

	public SwitchResponse query() {
		JSONObject answer = ServerCall.post(UrlConfig.getSwitchUrl());
		SwitchResponse resp = ServerCall.fill(answer, new SwitchResponse());
		JSONObject data = ServerCall.data(answer);
		// optInt gives 0 for a missing key, and ServerCall.data gives an empty object when the
		// request fails. A failure therefore reads exactly like every switch being set to 0.
		resp.identityCheck = data.optInt("identitycheck");
		resp.bindPhone = data.optInt("bindphone");
		resp.payResultMode = data.optInt("payresultmode");
		return resp;
	}

	public static class SwitchResponse extends BaseResult {
		private int identityCheck;
		private int bindPhone;
		private int payResultMode;

		public int getIdentityCheck() {
			return identityCheck;
		}

		public int getBindPhone() {
			return bindPhone;
		}

		public int getPayResultMode() {
			return payResultMode;
		}
	}
}
