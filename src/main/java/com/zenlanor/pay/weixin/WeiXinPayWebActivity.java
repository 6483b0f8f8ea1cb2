/*
 * Runs a browser-style payment: onCreate checks the target and amount extras and posts the order
 * step; the background handler creates an order of pay type 202; the UI handler opens the returned
 * "url" in an external viewer. When the activity comes back to the foreground, onResume schedules
 * a query of the order by its trade number. A paid order leads to a fresh login that reads the
 * coin balance. The two handlers pass work and responses to each other as numbered messages, using
 * Message.obj and arg1. Every outcome leaves through finishWithResult, which fills the result
 * Intent and finishes.
 */
package com.zenlanor.pay.weixin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.zenlanor.account.UserSession;
import com.zenlanor.framework.base.LogUtil;
import com.zenlanor.sdk.api.PayInfo;
import com.zenlanor.sdk.base.BaseSDKWorkerFragmentActivity;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.data.OrderStore;
import com.zenlanor.sdk.request.OrderRequest;
import com.zenlanor.sdk.request.OrderQueryRequest;
import com.zenlanor.sdk.request.LoginRequest;
import com.zenlanor.sdk.stats.ErrorLogPackage7;
import com.zenlanor.sdk.stats.ErrorLogPackage8;
import com.zenlanor.sdk.stats.StatsTaskRunner;
import com.zenlanor.sdk.util.SdkDispatcher;
import com.zenlanor.sdk.util.ResourceIds;

import java.util.UUID;

import org.json.JSONObject;

public class WeiXinPayWebActivity extends BaseSDKWorkerFragmentActivity{

	/**
	 * Static, so it is shared by every instance; finish() resets it to false on each exit path.
	 */
	public static boolean payInProgress = false;//是否是进行中

	private Activity hostActivity;
	private int payTarget;
	private int inputMoney;
	/**
	 * Set on the background thread just before the order request and returned to the caller as
	 * pay_outorderid; it is still null if onCreate rejects the extras.
	 */
	private String outOrderId;//外部订单id
	/**
	 * Taken from a successful order response and used later by the msgPollOrder query; it stays
	 * null when order creation fails.
	 */
	private String tradeNo;//支付平台订单id
	private ProgressDialog progressDialog;
	/**
	 * Nothing here clears it, so every resume after the url has opened schedules another poll.
	 */
	private boolean resultPending;//标记微信支付结果是否待确认，如果是，再次可见时将触发查询

	//消息定义
	private final int msgShowDialog = 32;
	private final int msgDismissDialog = 33;
	private final int msgOpenUrl = 34;
	private final int msgPayError = 35;

	/**
	 * These carry results back to the UI thread: 36 carries a LoginResponse or null, and 37
	 * carries the query's message with arg1 set to 1 for a paid order.
	 */
	private final int msgQueryResult = 36;
	private final int msgCheckResult = 37;

	/**
	 * Consumed only by handleBackgroundMessage, where the order, poll and login requests are made
	 * and waited on.
	 */
	private final int msgStartPay =0x10;
	private final int msgQueryCoins = 0x11;
	private final int msgPollOrder = 0x12;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);		
		hostActivity = this;
		// Both extras default to -1, which also marks them invalid, so a missing key sends the
		// activity straight to a result-2 finish.
		payTarget = getIntent().getIntExtra("key_pay_target",-1);
		inputMoney = getIntent().getIntExtra("key_input_money", -1);
		if(payTarget!=-1 && inputMoney!=-1){
			// With a transparent window and outside taps ignored, the progress dialog is the only
			// visible part of this screen.
			getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			if(SdkDispatcher.getSdkInt()>=Build.VERSION_CODES.HONEYCOMB){
				setFinishOnTouchOutside(false);
			}
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(ResourceIds.string.pay_loading));
			progressDialog.setCanceledOnTouchOutside(false);
			// Not cancellable, so the user cannot dismiss the dialog while the order request runs.
			progressDialog.setCancelable(false);
			// Order creation starts 200 ms after onCreate rather than inline.
			sendEmptyBackgroundMessageDelayed(msgStartPay,200);
		}else{
			finishWithResult(2, "payTarget or money is wrong.",-1);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(progressDialog!=null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		// A message posted before finish() can still be delivered; these checks drop it instead of
		// touching a closing window. isDestroyed exists only from API 17, hence the version gate.
		if(isFinishing()){
			finish();
			return;
		}
		if(SdkDispatcher.getSdkInt()>=Build.VERSION_CODES.JELLY_BEAN_MR1){
			if(isDestroyed()){
				finish();
				return;
			}
		}
		switch(msg.what){
		case msgShowDialog:
			if(progressDialog!=null && !progressDialog.isShowing()){
				progressDialog.show();
			}
			break;
		case msgDismissDialog:
			if(progressDialog!=null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			break;
		case msgOpenUrl:
			// The pay data must be a JSON object string. A parse error, or an exception thrown by
			// startActivity, ends in the catch as result 2.
			if(msg.obj!=null && msg.obj instanceof String){
				String paydata = (String) msg.obj;
				try {
					JSONObject json = new JSONObject(paydata);
					String url = json.optString("url");
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					// Set only after startActivity returns, so a failed launch never triggers
					// polling in onResume.
					resultPending = true;
				} catch (Exception e) {
					e.printStackTrace();
					finishWithResult(2,getString(ResourceIds.string.pay_order_failed),-1);
				}
			}else{
				finishWithResult(2,getString(ResourceIds.string.pay_order_failed),-1);
			}
			break;
		case msgPayError:
			String errMsg;
			// A refused order forwards the server's text; a null or non-string obj falls back to
			// the generic failure message.
			if(msg.obj!=null && msg.obj instanceof String){
				errMsg = (String) msg.obj;
			}else{
				errMsg = getString(ResourceIds.string.pay_order_failed);
			}
			finishWithResult(2, errMsg, -1);
			break;
		case msgQueryResult:
			if(progressDialog!=null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			// Every branch, including the two unknown outcomes, finishes with code 1, so
			// finishWithResult also saves outOrderId; only a successful login supplies the real
			// coin count.
			if(msg.obj!=null && msg.obj instanceof LoginRequest.LoginResponse){
				LoginRequest.LoginResponse resp = (LoginRequest.LoginResponse) msg.obj;
				if(resp.isSuccess()){
					int coinNum = resp.getCoinNum();
					finishWithResult(1, getString(ResourceIds.string.pay_success),coinNum);
				}else{
					finishWithResult(1,getString(ResourceIds.string.pay_result_unknown)+"(unknow)",-1);//returned but no success status
				}
			}else{
				finishWithResult(1,getString(ResourceIds.string.pay_result_unknown)+"(network_error)",-1);
			}
			break;
		case msgCheckResult:
			// arg1 is 1 only when the query response was non-null and successful. Any other case
			// finishes with code 2 and the query's message, which becomes "unknown msg" when it is
			// null.
			int result = msg.arg1;
			if(result==1){
				sendEmptyBackgroundMessage(msgQueryCoins);
			}else{
				finishWithResult(2,(String) msg.obj,-1);
			}
			break;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		if(isFinishing()){
			finish();
			return;
		}
		if(SdkDispatcher.getSdkInt()>=Build.VERSION_CODES.JELLY_BEAN_MR1){
			if(isDestroyed()){
				finish();
				return;
			}
		}
		switch(msg.what){
		case msgStartPay:
			// The dialog is shown by posting to the UI handler because this handler goes on to
			// wait for createOrder.
			sendEmptyUiMessage(msgShowDialog);
			//获取数据参数，发起订单请求
			int paytype = 202;
			String username = UserSession.getUserName();
			long appid = SdkContext.getAppId();
			int target = payTarget;
			// For example, an input of 6 becomes 600. The product is an int, so inputs above
			// 21474836 wrap around.
			int money = inputMoney*100;//乘以100换算为分
			outOrderId = "";
			String serverid = "";
			String roleId = "";
			String ext1 = "";
			String ext2 = "";
			String userid = UserSession.getUserId();
			String servername = "";
			String roleName = "";
			String rolelevel = "";
			PayInfo pi = SdkContext.getPayInfo();
			if(pi!=null){
				serverid = pi.getServerId();
				roleId = pi.getRoleId();
				ext1 = pi.getExt1();
				ext2 = pi.getExt2();
				servername = pi.getServerName();
				roleName = pi.getRoleName();
				rolelevel = pi.getRoleLevel();
			}
			// Target 1 reuses the caller's order id (left as "" when there is no PayInfo); any
			// other target gets a random UUID.
			if(target==1){
				if(pi!=null){
					outOrderId = pi.getOrderId();
				}
			}else{
				outOrderId = UUID.randomUUID().toString();
			}
			OrderRequest task = new OrderRequest();
			OrderRequest.OrderResponse response = task.createOrder(
					paytype,username, appid, target, money, outOrderId, 
					serverid, roleId, ext1, ext2, userid, servername, rolelevel, roleName);
			// Three outcomes: success hands the pay data to msgOpenUrl, a refused order passes on
			// the server message, and a null response sends the generic failure text.
			if(response!=null){
				if(response.isSuccess()){
					String paydata = response.getPayData();
					tradeNo = response.getTradeNo();
					Message message = obtainUiMessage();
					message.what = msgOpenUrl;
					message.obj = paydata;
					message.sendToTarget();
				}else{
					Message message = obtainUiMessage();
					message.what = msgPayError;
					message.obj = response.getMessage();
					message.sendToTarget();
				}
			}else{
				Message message = obtainUiMessage();
				message.what = msgPayError;
				message.obj = getString(ResourceIds.string.pay_order_failed);
				message.sendToTarget();
			}
			break;
		case msgQueryCoins:
			sendEmptyUiMessage(msgShowDialog);
			String userName = UserSession.getUserName();
			String password = UserSession.getPassword();
			LoginRequest loginRequest = new LoginRequest();
			// The balance is read by logging in again with the session credentials; the response,
			// or null, goes back under msgQueryResult.
			LoginRequest.LoginResponse resp = loginRequest.login(userName, password);
			Message newMsg = obtainUiMessage();
			newMsg.what = msgQueryResult;
			newMsg.obj = resp;
			newMsg.sendToTarget();
			break;
		case msgPollOrder:
			OrderQueryRequest queryRequest = new OrderQueryRequest();
			// Queried by the platform trade number from the order response, not by outOrderId.
			OrderQueryRequest.QueryResponse queryResponse = queryRequest.query(tradeNo);
			Message respMsg = obtainUiMessage();
			respMsg.what = msgCheckResult;
			respMsg.obj = queryResponse!=null ? queryResponse.getMessage() : null;
			if(queryResponse!=null && queryResponse.isSuccess()){
				respMsg.arg1 = 1;
			}else{
				respMsg.arg1 = 0;
			}
			respMsg.sendToTarget();
			break;
		}
	}

	/**
	 * Code 1 stores outOrderId in OrderStore, and codes 2 and 3 submit stats packages. Every code
	 * then returns RESULT_OK with the outcome in the extras, so callers must read pay_result
	 * rather than the activity result code.
	 */
	private void finishWithResult(int resultCode,String msg,int coinNum){
		if(resultCode==1){
			//success
			OrderStore.getInstance().saveOrderId(outOrderId);
		}
		if(resultCode==2){
			//failed/error
			StatsTaskRunner.submit(new ErrorLogPackage8());
		}else if(resultCode==3){
			//alert
			StatsTaskRunner.submit(new ErrorLogPackage7());
		}
		// A null or empty message is replaced, so pay_msg is never empty.
		String displayMsg = TextUtils.isEmpty(msg)?"unknown msg":msg;
		Intent intent = new Intent();
		intent.putExtra("pay_result", resultCode);
		intent.putExtra("pay_msg", displayMsg);
		intent.putExtra("pay_outorderid", outOrderId);
		intent.putExtra("pay_target", payTarget);
		intent.putExtra("pay_money", inputMoney);
		intent.putExtra("pay_coin_num", coinNum);
		setResult(RESULT_OK,intent);	
		finish();
	}

	@Override
	public void finish() {
		// Cleared here so every exit clears the flag, including the early finish() calls in the
		// handlers.
		payInProgress = false;
		LogUtil.d("cysdk", "weixin pay web finish");
		super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(resultPending){
			LogUtil.d("cysdk", "weixin pay web result query...");
			// Removing any queued poll first means several quick resumes still leave only one
			// query pending, timed from the last resume.
			removeBackgroundMessages(msgPollOrder);
			sendEmptyBackgroundMessageDelayed(msgPollOrder, 1500);//1.5秒后查询一次
		}
	}

}
