/*
 * Logs a user in with name and password. If no app id is given, the SDK's own is used. On success
 * the answer's data is parsed into a User and a coin balance.
 */
package com.zenlanor.sdk.request;

import com.zenlanor.sdk.api.User;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.core.UrlConfig;
import com.zenlanor.sdk.pay.BaseResult;

import org.json.JSONObject;

/**
 * 登录; 应答带有用户信息和金币余额
 */
public class LoginRequest {

	public LoginResponse login(String userName, String password) {
		return login(userName, password, SdkContext.getAppId());
	}

	public LoginResponse login(String userName, String password, long appId) {
		// The appid given here replaces the SDK's default one in ServerCall.post, because the
		// caller's fields are put into the map after the defaults.
		JSONObject answer = ServerCall.post(UrlConfig.getLoginUrl(), "username", userName, "password", password,
				"appid", appId);
		LoginResponse resp = ServerCall.fill(answer, new LoginResponse());
		// User and coin are read only on success, so a failed login leaves user null and coinNum
		// at -1.
		if (resp.isSuccess()) {
			JSONObject data = ServerCall.data(answer);
			resp.user = User.parseNetJson(data.toString());
			// A data object with no coin field keeps -1. ServerCall.data never returns null, so
			// this line needs no null check.
			resp.coinNum = data.optInt("coin", -1);
		}
		return resp;
	}

	public static class LoginResponse extends BaseResult {
		private User user;
		private int coinNum = -1;

		/** @return the user, null when the login failed */
		public User getUser() {
			return user;
		}

		/** @return the coin balance, -1 when unknown */
		public int getCoinNum() {
			return coinNum;
		}
	}
}
