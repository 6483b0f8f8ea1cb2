/*
 * Logs in with the cached user without asking for input. With no cached user it goes straight to
 * LoginActivity. Otherwise it shows a message with the user name and runs LoginActivity.login on a
 * new thread, then passes the outcome to ResultReporter.post. A success ends the flow through
 * LoginActivity.endLogin, and a refusal shows the server's message and opens LoginActivity. The
 * ended flag is checked or set by the posted result, openLoginScreen and onPause, so only one of
 * them ends the flow.
 */
package com.zenlanor.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zenlanor.account.UserCache;
import com.zenlanor.sdk.api.User;
import com.zenlanor.sdk.core.ResultReporter;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.request.LoginRequest;
import com.zenlanor.sdk.util.ResourceIds;
import com.zenlanor.sdk.util.ToastUtil;

/**
 * 自动登录: 用缓存的用户登录, 不需要输入; 服务器拒绝时打开登录界面
 */
public class AutoLoginActivity extends Activity {

	/** 登录流程已经结束, 或已交给登录界面 */
	private boolean ended = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoginActivity.applyOrientation(this);
		setContentView(ResourceIds.layout.zl_activity_auto_login);
		final User cacheUser = UserCache.getCachedUser();
		// With nothing to send, the flow goes to LoginActivity, and openLoginScreen sets ended so
		// onPause does not also report a cancel.
		if (cacheUser == null) {
			openLoginScreen();
			return;
		}
		((TextView) findViewById(ResourceIds.id.autoLoginText))
				.setText(getString(ResourceIds.string.autoLoginMessage, cacheUser.getUserName()));
		new Thread() {
			public void run() {
				final LoginRequest.LoginResponse resp = LoginActivity.login(cacheUser.getUserName(),
						cacheUser.getPassword(), SdkContext.getAppId());
				ResultReporter.post(new Runnable() {
					@Override
					public void run() {
						// The screen may have finished while the request ran; in that case onPause
						// has already reported the cancel and the result is dropped.
						if (ended) {
							return;
						}
						if (resp.isSuccess()) {
							ended = true;
							LoginActivity.endLogin(AutoLoginActivity.this, resp.getUser());
							finish();
						} else {
							ToastUtil.show(resp.getMessage());
							openLoginScreen();
						}
					}
				});
			}
		}.start();
	}

	private void openLoginScreen() {
		ended = true;
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing by any other way, for example Back while the request runs, reports login
		// cancel (2). Success and openLoginScreen set ended first, so they report nothing here.
		if (isFinishing() && !ended) {
			ended = true;
			LoginActivity.endLogin(this, null);
		}
	}
}
