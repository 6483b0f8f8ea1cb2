/*
 * Lets the user type an account and password and logs in on a background thread. A success ends
 * the flow with that user, and finishing the screen any other way ends it as cancelled. The static
 * helpers are shared with AutoLoginActivity: login sends the request and does the follow-up work
 * after a success, endLogin reports the result to the game, and applyOrientation locks the screen
 * to the configured orientation. The ended flag keeps endLogin to one call per screen.
 */
package com.zenlanor.sdk.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenlanor.account.UserCache;
import com.zenlanor.account.UserSession;
import com.zenlanor.sdk.api.User;
import com.zenlanor.sdk.core.ResultReporter;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.core.SdkSwitches;
import com.zenlanor.sdk.request.LoginRequest;
import com.zenlanor.sdk.request.SwitchRequest;
import com.zenlanor.sdk.util.CertificateFailureReporter;
import com.zenlanor.sdk.util.ResourceIds;
import com.zenlanor.sdk.util.ToastUtil;

/**
 * 登录界面: 账号、密码、登录按钮. 离开界面即取消登录
 */
public class LoginActivity extends Activity {

	private EditText accountView;
	private EditText passwordView;
	private Button loginButton;
	/** 登录流程已经结束(成功或取消) */
	private boolean ended = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyOrientation(this);
		setContentView(ResourceIds.layout.zl_activity_login);
		accountView = (EditText) findViewById(ResourceIds.id.loginAccount);
		passwordView = (EditText) findViewById(ResourceIds.id.loginPassword);
		loginButton = (Button) findViewById(ResourceIds.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLogin();
			}
		});
	}

	/**
	 * The account is trimmed and the password is used as typed. If either is empty, a toast is
	 * shown and nothing is sent.
	 */
	private void startLogin() {
		final String userName = accountView.getText().toString().trim();
		final String password = passwordView.getText().toString();
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
			ToastUtil.show(ResourceIds.string.loginFieldEmpty);
			return;
		}
		// Disabling the button keeps this to one request at a time; only a failed result enables
		// it again.
		loginButton.setEnabled(false);
		new Thread() {
			public void run() {
				final LoginRequest.LoginResponse resp = login(userName, password, SdkContext.getAppId());
				ResultReporter.post(new Runnable() {
					@Override
					public void run() {
						// A result that arrives after the screen was left is dropped, because
						// onPause has already reported cancel.
						if (ended) {
							return;
						}
						if (resp.isSuccess()) {
							ended = true;
							endLogin(LoginActivity.this, resp.getUser());
							finish();
						} else {
							loginButton.setEnabled(true);
							ToastUtil.show(resp.getMessage());
						}
					}
				});
			}
		}.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 离开登录界面即取消登录
		if (isFinishing() && !ended) {
			// This is set before endLogin so that a late login result, checked at the top of the
			// posted runnable, is ignored.
			ended = true;
			endLogin(this, null);
		}
	}

	/**
	 * 登录请求, 在后台线程调用. 成功时读取开关, 重发保存的凭证
	 */
	public static LoginRequest.LoginResponse login(String userName, String password, long appId) {
		LoginRequest.LoginResponse resp = new LoginRequest().login(userName, password, appId);
		if (resp.isSuccess()) {
			User user = resp.getUser();
			// The user returned on success carries the password it logged in with.
			user.setPasswordInternal(password);
			// A negative coin count is not copied onto the user, so the user keeps its own value.
			// For example, -1 leaves it unchanged and 0 sets it to 0.
			if (resp.getCoinNum() >= 0) {
				user.setCoinNum(resp.getCoinNum());
			}
			// This runs only after a success and on the caller's thread, so the switch query and
			// the resend of saved certificate failures both add to the wait before the response is
			// returned.
			SdkSwitches.apply(new SwitchRequest().query());
			CertificateFailureReporter.resendSaved();
		}
		return resp;
	}

	/**
	 * 结束登录流程: user不为null时把它设为当前用户和缓存用户并报告登录成功(1), 否则报告登录取消(2)
	 */
	static void endLogin(Activity activity, User user) {
		// This is cleared on both paths, success and cancel.
		SdkContext.isLoggingIn = false;
		Bundle data = new Bundle();
		if (user != null) {
			UserSession.setUser(user);
			UserCache.save(user);
			SdkContext.loginName = user.getUserName();
			SdkContext.loginToken = user.getToken();
			data.putString("user", user.copySimpleUser().toString());
			data.putString("userid", user.getUserId());
			data.putString("username", user.getUserName());
			data.putString("token", user.getToken());
			data.putString("logintime", TextUtils.isEmpty(user.getUnixTime())
					? String.valueOf(System.currentTimeMillis() / 1000) : user.getUnixTime());
			ResultReporter.report(1, data);
		} else {
			data.putString("extra_error_message", activity.getString(ResourceIds.string.loginCancelled));
			ResultReporter.report(2, data);
		}
	}

	static void applyOrientation(Activity activity) {
		if (SdkContext.getSdkConfig() != null) {
			// Orientation 0 locks the screen to landscape in either direction, and any other value
			// locks it to portrait. With no SDK config, the orientation is left as it is.
			activity.setRequestedOrientation(SdkContext.getSdkConfig().getOrientation() == 0
					? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}
}
