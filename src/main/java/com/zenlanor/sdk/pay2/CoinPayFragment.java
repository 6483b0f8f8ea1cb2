/*
 * Pays with the user's coin balance. startPayment checks the balance held in UserSession, then
 * posts a message that the 0x10 case of handleBackgroundMessage uses to build and send a
 * CoinPayTask request. Results come back as UI messages: 0x20 shows the progress dialog, 0x21
 * records the order, updates the cached balance and broadcasts a user-info change, and 0x22 shows
 * a failure toast. The orderId field is written by the background request and read by the 0x21
 * handler. The requesting flag blocks a second request until the first one finishes.
 */
package com.zenlanor.sdk.pay2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.Button;

import com.zenlanor.account.UserSession;
import com.zenlanor.sdk.api.PayInfo;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.data.OrderStore;
import com.zenlanor.sdk.dialog.CoinNotEnoughDialog;
import com.zenlanor.sdk.dialog.PayResultDialog;
import com.zenlanor.sdk.task.CoinPayTask;
import com.zenlanor.sdk.util.ResourceIds;
import com.zenlanor.sdk.util.ToastUtil;

import java.util.UUID;

public class CoinPayFragment extends BasePayFragment {

	/**
	 * Built as non-cancelable in onCreate so the user cannot dismiss it while a request is
	 * pending; only the 0x21 and 0x22 UI cases dismiss it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set before a request is posted and cleared after its result message is sent, so taps in
	 * between are ignored.
	 */
	private boolean requesting;
	/**
	 * Order id of the latest request, kept so the success handler can save it and show it in the
	 * result dialog.
	 */
	private String orderId;

	/**
	 * Stores the amount, the target and a fixed pay type in the argument bundle, so they survive
	 * fragment recreation.
	 */
	public static CoinPayFragment newInstance(int money, int payTarget) {
		Bundle bundle = new Bundle();
		bundle.putInt("key_input_money", money);
		bundle.putInt("key_pay_target", payTarget);
		bundle.putInt("key_pay_type", 99999);
		CoinPayFragment fragment = new CoinPayFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(getString(ResourceIds.string.payLoading));
		progressDialog.setCancelable(false);
	}

	@Override
	protected int getLayoutId() {
		int layoutId = ResourceIds.layout.payLayout;
		// Pay mode 0 selects the simple layout; any other mode keeps the full one.
		if (SdkContext.getPayMode() == 0) {
			layoutId = ResourceIds.layout.payLayoutSimple;
		}
		return layoutId;
	}

	@Override
	protected void startPayment(int money, int payTarget, int payType) {
		// A balance below the price opens the top-up prompt and sends no request; for example, 50
		// coins against a price of 100 stops here.
		if (UserSession.getCoinNum() < money) {
			CoinNotEnoughDialog dialog = new CoinNotEnoughDialog(activity);
			dialog.show();
		} else if (!requesting) {
			requesting = true;
			Message msg = obtainBackgroundMessage();
			msg.what = 0x10;
			// Amount and target travel in arg1 and arg2 and are read back from there in the 0x10
			// case.
			msg.arg1 = money;
			msg.arg2 = payTarget;
			msg.sendToTarget();
		}
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		switch (msg.what) {
		case 0x10:
			// Asks the UI side to show the progress dialog before the blocking request starts.
			sendEmptyUiMessage(0x20);
			String username = UserSession.getUserName();
			String password = UserSession.getPassword();
			long appid = SdkContext.getAppId();
			int amount = msg.arg1;
			int target = msg.arg2;
			// Server and role fields default to empty strings so the request still has values when
			// no PayInfo is set.
			orderId = "";
			String serverId = "";
			String roleId = "";
			String ext1 = "";
			String ext2 = "";
			String userId = UserSession.getUserId();
			String serverName = "";
			String roleName = "";
			String roleLevel = "";
			PayInfo requestParams = SdkContext.getPayInfo();
			if (requestParams != null) {
				serverId = requestParams.getServerId();
				roleId = requestParams.getRoleId();
				ext1 = requestParams.getExt1();
				ext2 = requestParams.getExt2();
				serverName = requestParams.getServerName();
				roleName = requestParams.getRoleName();
				roleLevel = requestParams.getRoleLevel();
			}
			// Target 1 reuses the order id from the caller's PayInfo and stays empty if there is
			// none; every other target gets a fresh random UUID.
			if (target == 1) {
				if (requestParams != null) {
					orderId = requestParams.getOrderId();
				}
			} else {
				orderId = UUID.randomUUID().toString();
			}
			CoinPayTask task = new CoinPayTask();
			// A null response is handled the same way as a failed one.
			CoinPayTask.Response resp = task.request(username, password, appid, target, amount,
					orderId, serverId, roleId, ext1, ext2, userId, serverName,
					roleLevel, roleName);
			Message newMsg = obtainUiMessage();
			if (resp != null && resp.isSuccess()) {
				newMsg.what = 0x21;
				// The new balance from the server travels in arg1; the UI case skips the update
				// when it is -1.
				newMsg.arg1 = resp.getCoinNum();
			} else {
				newMsg.what = 0x22;
			}
			newMsg.sendToTarget();
			// Cleared only after the result message is queued, so a new tap cannot start a request
			// before this result is sent.
			requesting = false;
			break;
		}
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case 0x20:
			if (progressDialog != null && !progressDialog.isShowing())
				progressDialog.show();
			break;
		case 0x21:
			// Saves the order id written by the background request before any other UI work.
			OrderStore.getInstance().saveOrderId(orderId);
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			int coinNum = msg.arg1;
			if (coinNum != -1) {
				UserSession.getUserInfo().setCoinNum(coinNum);
				activity.sendBroadcast(new Intent(
						"com.zenlanor.sdk.action_user_info_change"));
			}

			// Reads the fragment's payTarget field, not the target carried in the background
			// message; only target 1 shows the result dialog.
			if (payTarget == 1) {
				PayResultDialog dialog = new PayResultDialog(activity);
				dialog.setOrderId(orderId);
				dialog.show();
			}

			OrderStore.getInstance().recordPayType(0);
			break;
		case 0x22:
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			ToastUtil.show(getString(ResourceIds.string.payFailed));
			break;
		}
	}

	@Override
	protected void setButtonText(Button btn) {
		btn.setText(getString(ResourceIds.string.coinPayButton));
	}

}
