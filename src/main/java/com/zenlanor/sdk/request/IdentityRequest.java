/*
 * Sends a user's real name and ID number to the server, and reports only whether the server
 * accepted them and what message it returned.
 */
package com.zenlanor.sdk.request;

import com.zenlanor.sdk.core.UrlConfig;
import com.zenlanor.sdk.pay.BaseResult;

/**
 * 实名认证
 */
public class IdentityRequest {

	public BaseResult submit(String userName, String realName, String idNumber) {
		return ServerCall.fill(ServerCall.post(UrlConfig.getIdentityUrl(), "username", userName, "realname", realName,
				"idnumber", idNumber), new ServerCall.Result());
	}
}
