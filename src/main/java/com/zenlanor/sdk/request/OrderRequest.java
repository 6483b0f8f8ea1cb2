/*
 * Creates a server order for one payment with the buyer, app, amount and role details. It returns
 * the pay channel's data and the server's trade number, which OrderQueryRequest takes later.
 */
package com.zenlanor.sdk.request;

import com.zenlanor.sdk.core.UrlConfig;
import com.zenlanor.sdk.pay.BaseResult;

import org.json.JSONObject;

/**
 * 下单; money 以分计
 */
public class OrderRequest {

	public OrderResponse createOrder(int payType, String userName, long appId, int payTarget, int money,
			String outOrderId, String serverId, String roleId, String ext1, String ext2, String userId,
			String serverName, String roleLevel, String roleName) {
		// The appid argument replaces the SDK's default one, since ServerCall.post puts the
		// caller's fields after its own.
		JSONObject answer = ServerCall.post(UrlConfig.getOrderUrl(), "paytype", payType, "username", userName,
				"appid", appId, "target", payTarget, "money", money, "outorderid", outOrderId, "serverid", serverId,
				"roleid", roleId, "ext1", ext1, "ext2", ext2, "userid", userId, "servername", serverName,
				"rolelevel", roleLevel, "rolename", roleName);
		OrderResponse resp = ServerCall.fill(answer, new OrderResponse());
		// These fields are read even when the request failed. A missing data object or field gives
		// empty strings rather than null.
		JSONObject data = ServerCall.data(answer);
		resp.payData = data.optString("paydata");
		resp.tradeNo = data.optString("tradeno");
		return resp;
	}

	public static class OrderResponse extends BaseResult {
		private String payData;
		private String tradeNo;

		/** @return the pay channel's data (JSON text) */
		public String getPayData() {
			return payData;
		}

		/** @return the server's order number, used to query the order */
		public String getTradeNo() {
			return tradeNo;
		}
	}
}
