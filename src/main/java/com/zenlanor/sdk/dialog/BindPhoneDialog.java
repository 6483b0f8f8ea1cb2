/*
 * Takes the phone number from the input and, on submit, sends a background message whose handler
 * calls BindPhoneRequest and returns the result as a UI message. A failed result is shown as a
 * toast and the form stays open for another try; a successful one stores the number on the cached
 * user info and dispatches the held payment. finish() runs on both ways out and uses carriedOn to
 * tell them apart.
 */
package com.zenlanor.sdk.dialog;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zenlanor.account.UserSession;
import com.zenlanor.sdk.api.PayInfo;
import com.zenlanor.sdk.base.BaseSDKWorkerFragmentActivity;
import com.zenlanor.sdk.core.ResultReporter;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.pay.BaseResult;
import com.zenlanor.sdk.request.BindPhoneRequest;
import com.zenlanor.sdk.util.ResourceIds;
import com.zenlanor.sdk.util.SdkDispatcher;
import com.zenlanor.sdk.util.ToastUtil;

/**
 * Binds a phone number before a payment: sends it to the server and, once accepted, carries
 * pendingPayInfo on to the payment. Leaving it reports pay cancel.
 */
public class BindPhoneDialog extends BaseSDKWorkerFragmentActivity {

	/**
	 * Set by the starter before launching, as IdentityBeforePayActivity does; cleared once passed
	 * on or when the screen is left.
	 */
	public static PayInfo pendingPayInfo;

	private final int msgSubmit = 16;
	private final int msgResult = 32;

	private EditText phoneInput;
	private String phone;
	private boolean requesting;
	private boolean carriedOn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.layout.bind_phone_dialog);
		phoneInput = (EditText) findViewById(ResourceIds.id.phoneInput);
		findViewById(ResourceIds.id.bindPhoneSubmit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(phoneInput.getText())) {
					ToastUtil.show(ResourceIds.string.phoneMissing);
				} else if (!requesting) {
					// Blocks a second submit while a request is in flight; cleared when its result
					// arrives, success or not.
					requesting = true;
					phone = phoneInput.getText().toString().trim();
					sendEmptyBackgroundMessage(msgSubmit);
				}
			}
		});
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		if (msg.what == msgSubmit) {
			BaseResult resp = new BindPhoneRequest().bind(UserSession.getUserName(), phone);
			Message newMsg = obtainUiMessage();
			newMsg.what = msgResult;
			newMsg.obj = resp;
			newMsg.sendToTarget();
		}
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		if (msg.what != msgResult) {
			return;
		}
		requesting = false;
		BaseResult resp = (BaseResult) msg.obj;
		if (!resp.isSuccess()) {
			ToastUtil.show(resp.getMessage());
			return;
		}
		if (UserSession.getUserInfo() != null) {
			UserSession.getUserInfo().setBindPhoneNum(phone);
		}
		// Taken and cleared before dispatch, and carriedOn set before finish(), so the finish
		// below reports no cancel.
		PayInfo payInfo = pendingPayInfo;
		pendingPayInfo = null;
		carriedOn = true;
		SdkDispatcher.pay(SdkContext.getActivity(), payInfo);
		finish();
	}

	@Override
	public void finish() {
		if (!carriedOn) {
			pendingPayInfo = null;
			ResultReporter.report(5, null);
		}
		super.finish();
	}
}
