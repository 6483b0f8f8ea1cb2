/*
 * Collects a real name and ID number and, on submit, sends a background message whose handler
 * calls IdentityRequest and returns the result as a UI message. On failure the server's message is
 * toasted and the form stays open; on success the cached user's real-name state is set to 1 and
 * the held payment moves on. finish() reports cancel only when nothing was carried on.
 */
package com.zenlanor.sdk.dialog;

import android.content.Intent;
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
import com.zenlanor.sdk.core.SdkSwitches;
import com.zenlanor.sdk.pay.BaseResult;
import com.zenlanor.sdk.request.IdentityRequest;
import com.zenlanor.sdk.util.ResourceIds;
import com.zenlanor.sdk.util.SdkDispatcher;
import com.zenlanor.sdk.util.ToastUtil;

/**
 * Real-name check before a payment: sends the name and ID number to the server and, once accepted,
 * carries pendingPayInfo on to the bind-phone check or to the payment. Leaving it reports pay
 * cancel.
 */
public class IdentityBeforePayActivity extends BaseSDKWorkerFragmentActivity {

	/**
	 * Filled by the starter before this activity launches, and cleared once used or when the
	 * screen is left.
	 */
	public static PayInfo pendingPayInfo;

	private final int msgSubmit = 16;
	private final int msgResult = 32;

	private EditText nameInput;
	private EditText idInput;
	private String realName;
	private String idNumber;
	private boolean requesting;
	private boolean carriedOn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.layout.identity_before_pay);
		nameInput = (EditText) findViewById(ResourceIds.id.realNameInput);
		idInput = (EditText) findViewById(ResourceIds.id.idNumberInput);
		findViewById(ResourceIds.id.identitySubmit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked before trimming, so input of spaces alone passes and is sent as an empty
				// string.
				if (TextUtils.isEmpty(nameInput.getText()) || TextUtils.isEmpty(idInput.getText())) {
					ToastUtil.show(ResourceIds.string.identityMissing);
				} else if (!requesting) {
					// Only one request at a time: the flag is cleared when the result comes back.
					requesting = true;
					realName = nameInput.getText().toString().trim();
					idNumber = idInput.getText().toString().trim();
					sendEmptyBackgroundMessage(msgSubmit);
				}
			}
		});
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		if (msg.what == msgSubmit) {
			BaseResult resp = new IdentityRequest().submit(UserSession.getUserName(), realName, idNumber);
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
			UserSession.getUserInfo().setRealNameState(1);
		}
		PayInfo payInfo = pendingPayInfo;
		pendingPayInfo = null;
		carriedOn = true;
		// With the bind-phone switch on and no phone bound, the payment waits for BindPhoneDialog,
		// which now owns the cancel report; otherwise it goes straight to SdkDispatcher.pay.
		if (SdkSwitches.bindPhoneEnabled != 0 && TextUtils.isEmpty(UserSession.getBindPhoneNum())) {
			BindPhoneDialog.pendingPayInfo = payInfo;
			startActivity(new Intent(this, BindPhoneDialog.class));
		} else {
			SdkDispatcher.pay(SdkContext.getActivity(), payInfo);
		}
		// Runs after either branch; carriedOn is already true, so no cancel is reported here.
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
