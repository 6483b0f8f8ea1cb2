package com.zenlanor.sdk.api;

import android.os.Bundle;

/**
 * SDK事件回调: 1 登录成功, 2 登录失败或取消, 3 支付成功(extra_out_order_id),
 * 4 支付失败(extra_error_message), 5 支付取消
 */
public interface ISDKEventHandler {

	/**
	 * For 1, data holds user, userid, username, token and logintime.
	 */
	void onEvent(int code, Bundle data);
}
