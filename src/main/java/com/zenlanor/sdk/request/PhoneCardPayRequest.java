/*
 * Pays with a phone card in a single call. It posts pay type 30 with the card's type, number and
 * password plus the order and role details, and returns the answer's data as JSON text.
 */
package com.zenlanor.sdk.request;

import com.zenlanor.sdk.core.UrlConfig;
import com.zenlanor.sdk.pay.BaseResult;

import org.json.JSONObject;

/**
 * 话费卡支付(支付方式30); money 以分计
 */
public class PhoneCardPayRequest {

	public PhoneCardPayResponse request(String userName, long appId, int payTarget, int money, String outOrderId,
			String serverId, String roleId, String ext1, String ext2, String cardType, String cardNum,
			String cardPwd, String userId, String serverName, String roleLevel, String roleName) {
		// The pay type is fixed at 30 here, unlike OrderRequest, where the caller chooses it.
		JSONObject answer = ServerCall.post(UrlConfig.getPhoneCardPayUrl(), "paytype", 30, "username", userName,
				"appid", appId, "target", payTarget, "money", money, "outorderid", outOrderId, "serverid", serverId,
				"roleid", roleId, "ext1", ext1, "ext2", ext2, "cardtype", cardType, "cardnum", cardNum, "cardpwd",
				cardPwd, "userid", userId, "servername", serverName, "rolelevel", roleLevel, "rolename", roleName);
		PhoneCardPayResponse resp = ServerCall.fill(answer, new PhoneCardPayResponse());
		// Set on failure too. A missing data object gives "{}", because ServerCall.data returns an
		// empty object in that case.
		resp.resultData = ServerCall.data(answer).toString();
		return resp;
	}

	public static class PhoneCardPayResponse extends BaseResult {
		private String resultData;

		/** @return the server's result (JSON text: tradeno, money in cents, coin balance) */
		public String getResultData() {
			return resultData;
		}
	}
}
