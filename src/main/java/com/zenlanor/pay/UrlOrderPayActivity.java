/*
 * Splits the work between a background handler for network calls and a UI handler for the dialog,
 * the browser and finishing. msgStartPay creates the order and sends msgOpenUrl or msgPayError.
 * msgOpenUrl opens the url and sets resultPending, and each onResume after that schedules
 * msgPollOrder. msgPollOrder's msgCheckResult either starts msgQueryCoins or fails the payment,
 * and msgQueryResult finishes. The intent must carry key_pay_target and key_input_money, and
 * subclasses only choose the pay type.
 */
package com.zenlanor.pay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.zenlanor.account.UserSession;
import com.zenlanor.sdk.api.PayInfo;
import com.zenlanor.sdk.base.BaseSDKWorkerFragmentActivity;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.data.OrderStore;
import com.zenlanor.sdk.request.LoginRequest;
import com.zenlanor.sdk.request.OrderQueryRequest;
import com.zenlanor.sdk.request.OrderRequest;
import com.zenlanor.sdk.util.ResourceIds;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Places an order of getPayType(), opens the "url" of its pay data in the payment app's page,
 * checks the order each time the user comes back, re-reads the coin balance and returns
 * pay_result 1 (paid) or 2 (failed) with pay_msg, as WeiXinPayWebActivity does.
 */
public abstract class UrlOrderPayActivity extends BaseSDKWorkerFragmentActivity {

	/**
	 * 1 takes the game's order id from PayInfo; any other value uses a fresh random UUID.
	 */
	private int payTarget;
	/**
	 * Sent to the server times 100, so an input of 6 becomes 600.
	 */
	private int inputMoney;
	/**
	 * Returned as pay_outorderid and saved to OrderStore on success. It is "" until msgStartPay
	 * runs.
	 */
	private String outOrderId;
	/**
	 * The server's trade number from the created order; msgPollOrder queries with it.
	 */
	private String tradeNo;
	private ProgressDialog progressDialog;
	/**
	 * Set once the payment page has opened and never reset, so every later resume polls again.
	 */
	private boolean resultPending;

	private final int msgShowDialog = 32;
	private final int msgOpenUrl = 34;
	private final int msgPayError = 35;
	private final int msgQueryResult = 36;
	private final int msgCheckResult = 37;

	/**
	 * Background-handler codes, distinct from the UI codes above.
	 */
	private final int msgStartPay = 0x10;
	private final int msgQueryCoins = 0x11;
	private final int msgPollOrder = 0x12;

	protected abstract int getPayType();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		payTarget = getIntent().getIntExtra("key_pay_target", -1);
		inputMoney = getIntent().getIntExtra("key_input_money", -1);
		// -1 is the default for a missing extra, so a real value of -1 is rejected in the same way
		// and finishes with result 2.
		if (payTarget != -1 && inputMoney != -1) {
			getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			setFinishOnTouchOutside(false);
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(ResourceIds.string.pay_loading));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			// Creating the order is a network call, so it starts on the background handler rather
			// than here.
			sendEmptyBackgroundMessageDelayed(msgStartPay, 200);
		} else {
			finishWithResult(2, "payTarget or money is wrong.", -1);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a shown dialog from outliving the activity's window.
		dismissProgress();
	}

	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		// Messages that arrive after finishing are dropped, so a late answer cannot finish the
		// activity twice.
		if (isFinishing() || isDestroyed()) {
			return;
		}
		switch (msg.what) {
		case msgShowDialog:
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.show();
			}
			break;
		case msgOpenUrl:
			dismissProgress();
			try {
				// The pay data must be JSON with a "url" field. Non-JSON data, or a url no app can
				// open, takes the catch and fails the payment with result 2.
				String url = new JSONObject((String) msg.obj).optString("url");
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				// Set only after startActivity returns, so onResume polls only once the page has
				// really opened.
				resultPending = true;
			} catch (Exception e) {
				e.printStackTrace();
				finishWithResult(2, getString(ResourceIds.string.pay_order_failed), -1);
			}
			break;
		case msgPayError:
			finishWithResult(2, (String) msg.obj, -1);
			break;
		case msgCheckResult:
			// arg1 1 means the order query succeeded. The dialog stays up while the balance is
			// re-read before finishing.
			if (msg.arg1 == 1) {
				sendEmptyBackgroundMessage(msgQueryCoins);
			} else {
				dismissProgress();
				finishWithResult(2, (String) msg.obj, -1);
			}
			break;
		case msgQueryResult:
			dismissProgress();
			LoginRequest.LoginResponse resp = (LoginRequest.LoginResponse) msg.obj;
			// Both branches report a paid order; they differ only in whether the coin balance is
			// known.
			if (resp.isSuccess()) {
				finishWithResult(1, getString(ResourceIds.string.pay_success), resp.getCoinNum());
			} else {
				// The order is paid; only the new balance is unknown.
				finishWithResult(1, getString(ResourceIds.string.coin_query_failed), -1);
			}
			break;
		}
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		if (isFinishing() || isDestroyed()) {
			return;
		}
		switch (msg.what) {
		case msgStartPay: {
			sendEmptyUiMessage(msgShowDialog);
			// Role and ext fields stay "" when SdkContext has no PayInfo.
			outOrderId = "";
			String serverid = "";
			String roleId = "";
			String ext1 = "";
			String ext2 = "";
			String servername = "";
			String roleName = "";
			String rolelevel = "";
			PayInfo pi = SdkContext.getPayInfo();
			if (pi != null) {
				serverid = pi.getServerId();
				roleId = pi.getRoleId();
				ext1 = pi.getExt1();
				ext2 = pi.getExt2();
				servername = pi.getServerName();
				roleName = pi.getRoleName();
				rolelevel = pi.getRoleLevel();
			}
			if (payTarget == 1) {
				if (pi != null) {
					outOrderId = pi.getOrderId();
				}
			} else {
				outOrderId = UUID.randomUUID().toString();
			}
			// The money goes to the server in cents.
			OrderRequest.OrderResponse response = new OrderRequest().createOrder(getPayType(),
					UserSession.getUserName(), SdkContext.getAppId(), payTarget, inputMoney * 100,
					outOrderId, serverid, roleId, ext1, ext2, UserSession.getUserId(), servername,
					rolelevel, roleName);
			Message message = obtainUiMessage();
			if (response.isSuccess()) {
				tradeNo = response.getTradeNo();
				message.what = msgOpenUrl;
				message.obj = response.getPayData();
			} else {
				message.what = msgPayError;
				message.obj = response.getMessage();
			}
			message.sendToTarget();
			break;
		}
		case msgPollOrder: {
			sendEmptyUiMessage(msgShowDialog);
			// Shows the dialog on the UI thread, then queries the order by tradeNo on this thread.
			OrderQueryRequest.QueryResponse resp = new OrderQueryRequest().query(tradeNo);
			Message message = obtainUiMessage();
			message.what = msgCheckResult;
			message.obj = resp.getMessage();
			message.arg1 = resp.isSuccess() ? 1 : 0;
			message.sendToTarget();
			break;
		}
		case msgQueryCoins: {
			// Logs in again with the stored name and password only to read the new coin balance.
			LoginRequest.LoginResponse resp = new LoginRequest().login(UserSession.getUserName(),
					UserSession.getPassword());
			Message message = obtainUiMessage();
			message.what = msgQueryResult;
			message.obj = resp;
			message.sendToTarget();
			break;
		}
		}
	}

	/**
	 * The activity result is always RESULT_OK, and the real outcome is in pay_result. Only result
	 * 1 records outOrderId in OrderStore. A coinNum of -1 marks an unknown balance, and an empty
	 * msg becomes "unknown msg".
	 */
	private void finishWithResult(int resultCode, String msg, int coinNum) {
		if (resultCode == 1) {
			OrderStore.getInstance().saveOrderId(outOrderId);
		}
		Intent intent = new Intent();
		intent.putExtra("pay_result", resultCode);
		intent.putExtra("pay_msg", TextUtils.isEmpty(msg) ? "unknown msg" : msg);
		intent.putExtra("pay_outorderid", outOrderId);
		intent.putExtra("pay_target", payTarget);
		intent.putExtra("pay_money", inputMoney);
		intent.putExtra("pay_coin_num", coinNum);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The user is back from the payment app's page: check the order once.
		if (resultPending) {
			// Removing a queued poll first keeps quick pause and resume cycles to one pending
			// check, made 1.5 s later.
			removeBackgroundMessages(msgPollOrder);
			sendEmptyBackgroundMessageDelayed(msgPollOrder, 1500);
		}
	}
}
