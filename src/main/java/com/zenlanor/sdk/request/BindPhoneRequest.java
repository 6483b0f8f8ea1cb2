/*
 * Posts the user name and phone number to the bind-phone endpoint and fills a ServerCall.Result
 * from the reply.
 */
package com.zenlanor.sdk.request;

import com.zenlanor.sdk.core.UrlConfig;
import com.zenlanor.sdk.pay.BaseResult;

/**
 * 绑定手机
 */
public class BindPhoneRequest {

	public BaseResult bind(String userName, String phone) {
		return ServerCall.fill(ServerCall.post(UrlConfig.getBindPhoneUrl(), "username", userName, "phone", phone),
				new ServerCall.Result());
	}
}
