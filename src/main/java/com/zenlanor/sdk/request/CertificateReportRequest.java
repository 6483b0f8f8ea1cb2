/*
 * Posts a purchase receipt for a server order, along with the user name and pay type, and gives
 * back a result that holds only success and the server's message.
 */
package com.zenlanor.sdk.request;

import com.zenlanor.sdk.core.UrlConfig;
import com.zenlanor.sdk.pay.BaseResult;

/**
 * 上报支付凭证(Google Play 的购买数据); orderId 为服务器的订单号
 */
public class CertificateReportRequest {

	public CertificateReportResponse request(String userName, int payType, String orderId, String data) {
		// Blocks the calling thread. A missing or unparsable answer gives a failed result.
		return ServerCall.fill(ServerCall.post(UrlConfig.getCertificateReportUrl(), "username", userName, "paytype",
				payType, "orderid", orderId, "data", data), new CertificateReportResponse());
	}

	public static class CertificateReportResponse extends BaseResult {
	}
}
