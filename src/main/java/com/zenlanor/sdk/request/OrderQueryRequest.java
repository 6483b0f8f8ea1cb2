package com.zenlanor.sdk.request;

import com.zenlanor.sdk.core.UrlConfig;
import com.zenlanor.sdk.pay.BaseResult;

/**
 * 查询订单; 成功表示订单已支付
 */
public class OrderQueryRequest {

	/**
	 * Success (code 0) is the only signal; no data is read.
	 */
	public QueryResponse query(String tradeNo) {
		return ServerCall.fill(ServerCall.post(UrlConfig.getOrderQueryUrl(), "tradeno", tradeNo), new QueryResponse());
	}

	public static class QueryResponse extends BaseResult {
	}
}
