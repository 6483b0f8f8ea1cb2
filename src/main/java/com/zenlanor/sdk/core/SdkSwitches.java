/*
 * Holds switches sent by the server; apply copies them only from a successful response and
 * otherwise keeps the earlier values, which are 0 until the first successful apply.
 */
package com.zenlanor.sdk.core;

import com.zenlanor.sdk.request.SwitchRequest;

/**
 * 服务器下发的开关
 */
public class SdkSwitches {

	/** 支付前实名认证 */
	public static int identityCheckEnabled;
	/** 支付前绑定手机 */
	public static int bindPhoneEnabled;
	/** 支付结果展示方式 */
	public static int payResultMode;

	public static void apply(SwitchRequest.SwitchResponse response) {
		if (response != null && response.isSuccess()) {
			identityCheckEnabled = response.getIdentityCheck();
			bindPhoneEnabled = response.getBindPhone();
			payResultMode = response.getPayResultMode();
		}
	}
}
