/*
 * Reports the current server and role to the server. User id and name come from UserSession rather
 * than from the caller, so they reflect whoever is logged in at call time.
 */
package com.zenlanor.sdk.request;

import com.zenlanor.account.UserSession;
import com.zenlanor.sdk.api.RoleInfo;
import com.zenlanor.sdk.core.UrlConfig;
import com.zenlanor.sdk.pay.BaseResult;

/**
 * 提交角色信息(当前用户的区服和角色)
 */
public class RoleInfoRequest {

	public BaseResult submit(RoleInfo roleInfo) {
		return ServerCall.fill(ServerCall.post(UrlConfig.getRoleInfoUrl(), "userid", UserSession.getUserId(),
				"username", UserSession.getUserName(), "serverid", roleInfo.getServerId(), "servername",
				roleInfo.getServerName(), "roleid", roleInfo.getRoleId(), "rolename", roleInfo.getRoleName(),
				"rolelevel", roleInfo.getRoleLevel()), new ServerCall.Result());
	}
}
