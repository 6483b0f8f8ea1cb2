/*
 * Pays with the user's coins, sending the password along with the order and role details. It
 * returns the coin balance the server reports afterwards.
 */
package com.zenlanor.sdk.task;

import com.zenlanor.sdk.core.UrlConfig;
import com.zenlanor.sdk.pay.BaseResult;
import com.zenlanor.sdk.request.ServerCall;

import org.json.JSONObject;

/**
 * 金币支付; amount 以金币计
 */
public class CoinPayTask {

	public Response request(String userName, String password, long appId, int payTarget, int amount, String orderId,
			String serverId, String roleId, String ext1, String ext2, String userId, String serverName,
			String roleLevel, String roleName) {
		// amount is sent in the money field. The appid argument replaces the SDK's default one
		// because it is put after the defaults.
		JSONObject answer = ServerCall.post(UrlConfig.getCoinPayUrl(), "username", userName, "password", password,
				"appid", appId, "target", payTarget, "money", amount, "outorderid", orderId, "serverid", serverId,
				"roleid", roleId, "ext1", ext1, "ext2", ext2, "userid", userId, "servername", serverName,
				"rolelevel", roleLevel, "rolename", roleName);
		Response resp = ServerCall.fill(answer, new Response());
		// Read even on failure. It stays -1 when the answer has no coin field or no data at all.
		resp.coinNum = ServerCall.data(answer).optInt("coin", -1);
		return resp;
	}

	public static class Response extends BaseResult {
		private int coinNum = -1;

		/** @return the balance left, -1 when unknown */
		public int getCoinNum() {
			return coinNum;
		}
	}
}
