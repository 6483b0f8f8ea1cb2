/*
 * Drives an app-based payment that the user can cancel with a double back press. onCreate checks
 * the target and amount extras, then schedules both the progress dialog and the order step 300 ms
 * later. The background handler creates an order of pay type 3 and passes the response to the UI
 * handler, which launches the returned "url" for a result. onActivityResult turns a "success" code
 * into a balance check done by logging in again. Every path ends in finishWithResult, which writes
 * the result Intent and finishes, while finish closes the dialog.
 */
package com.zenlanor.pay.weixin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.zenlanor.account.UserSession;
import com.zenlanor.framework.base.LogUtil;
import com.zenlanor.sdk.api.PayInfo;
import com.zenlanor.sdk.base.BaseSDKWorkerFragmentActivity;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.data.OrderStore;
import com.zenlanor.sdk.request.OrderRequest;
import com.zenlanor.sdk.request.LoginRequest;
import com.zenlanor.sdk.stats.ErrorLogPackage7;
import com.zenlanor.sdk.stats.ErrorLogPackage8;
import com.zenlanor.sdk.stats.StatsTaskRunner;
import com.zenlanor.sdk.util.SdkDispatcher;
import com.zenlanor.sdk.util.ResourceIds;

import java.util.UUID;

import org.json.JSONObject;

public class WeixinPayActivity extends BaseSDKWorkerFragmentActivity{

	/**
	 * A static flag shared by all instances; finish() clears it on every exit.
	 */
	public static boolean payInProgress = false;//是否是进行中

	private Activity hostActivity;
	private int payTarget;
	private int inputMoney;
	/**
	 * Chosen on the background thread just before the order request and returned as
	 * pay_outorderid; it is null if the activity exits from onCreate.
	 */
	private String outOrderId;//外部订单id
	private ProgressDialog progressDialog;

	//消息定义
	private final int msgShowDialog = 32;
	/**
	 * Carries the OrderResponse, or null, from the order step to the UI thread.
	 */
	private final int msgPayResult = 33;
	private final int msgQueryCoins = 34;

	private final int msgStartPay =0x10;
	private final int msgCheckCoins = 0x11;
	
	//上次按下返回键的时间，连按两次返回才结束
	private long lastBackPressTime = 0L;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);		
		hostActivity = this;
		payTarget = getIntent().getIntExtra("key_pay_target",-1);
		inputMoney = getIntent().getIntExtra("key_input_money", -1);
		if(payTarget!=-1 && inputMoney!=-1){
			getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			if(SdkDispatcher.getSdkInt()>=Build.VERSION_CODES.HONEYCOMB){
				setFinishOnTouchOutside(false);
			}
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(ResourceIds.string.pay_loading));
			progressDialog.setCanceledOnTouchOutside(false);
			// Cancelable is true, but the key listener below consumes the back key, so a single
			// press does not close the dialog; outside taps are still ignored.
			progressDialog.setCancelable(true);
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
					// Only ACTION_DOWN events count, so one press and release is counted once.
					// Other keys return false and keep their default handling.
					if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
						// Because the mark starts at 0, the first press only records the time. For
						// example, presses at 5000 and 5600 ms cancel the payment, while presses
						// at 5000 and 6700 ms just move the mark to 6700.
						if(System.currentTimeMillis()-lastBackPressTime>1000){
							lastBackPressTime = System.currentTimeMillis();
						}else{
							finishWithResult(2, getString(ResourceIds.string.pay_cancel),-1);
						}
						return true;
					}else{
						return false;
					}
				}
			});
			// The dialog message goes to the UI handler and the order step to the background one,
			// both 300 ms after onCreate.
			sendEmptyUiMessageDelayed(msgShowDialog,300);
			sendEmptyBackgroundMessageDelayed(msgStartPay,300);
		}else{
			finishWithResult(2, "payTarget or money is wrong.",-1);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		// Messages that arrive after finish() are dropped. isDestroyed is checked only from API
		// 17, where it exists.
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
			// A failed show, for example on a window that is no longer attached, is printed and
			// ignored.
			try {
				if(progressDialog!=null && !progressDialog.isShowing()){
					progressDialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case msgPayResult:
			// A null response or a refused order ends as result 2, with the server message when
			// there is one; only success opens the payment app, using request code 0.
			if(msg.obj!=null && msg.obj instanceof  OrderRequest.OrderResponse){
				OrderRequest.OrderResponse resp = (OrderRequest.OrderResponse) msg.obj;
				if(resp.isSuccess()){
					try {
						// A JSON parse error, a missing "url" key or no app to handle the Intent
						// all fall into the catch.
						startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(new JSONObject(resp.getPayData()).getString("url"))), 0);
					} catch (Exception e) {
						finishWithResult(2, getString(ResourceIds.string.pay_order_failed),-1);
					}
				}else{
					finishWithResult(2, resp.getMessage(),-1);//returned but no success status
				}
			}else{
				finishWithResult(2, getString(ResourceIds.string.pay_order_failed),-1);
			}
			break;
		case msgQueryCoins:
			// Both unknown outcomes still finish with code 1 and so save the order id; only a
			// successful login supplies the coin count, otherwise it is -1.
			if(msg.obj!=null && msg.obj instanceof LoginRequest.LoginResponse){
				LoginRequest.LoginResponse resp = (LoginRequest.LoginResponse) msg.obj;
				if(resp.isSuccess()){
					int coinNum = resp.getCoinNum();
					finishWithResult(1, getString(ResourceIds.string.pay_success),coinNum);
				}else{
					finishWithResult(1, getString(ResourceIds.string.pay_result_unknown)+"(unknow)",-1);//returned but no success status
				}
			}else{
				finishWithResult(1, getString(ResourceIds.string.pay_result_unknown)+"(network_error)",-1);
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
			// Unlike the balance step, this step posts no dialog message, because onCreate already
			// scheduled one.
			int paytype = 3;
			String username = UserSession.getUserName();
			long appid = SdkContext.getAppId();
			int target = payTarget;
			// For example, an input of 6 becomes 600; the int product wraps for inputs above
			// 21474836.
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
			// Target 1 reuses the caller's order id (or "" when there is no PayInfo); other
			// targets get a random UUID.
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
					serverid, roleId, ext1, ext2, userid,servername, rolelevel, roleName);
			// The response is forwarded as it is, null included, so the UI handler decides the
			// outcome.
			Message message = obtainUiMessage();
			message.what = msgPayResult;
			message.obj = response;
			message.sendToTarget();
			break;
		case msgCheckCoins:
			// Shows the dialog again if it is no longer showing, then reads the balance through a
			// fresh login with the session credentials.
			sendEmptyUiMessage(msgShowDialog);
			String userName = UserSession.getUserName();
			String password = UserSession.getPassword();
			LoginRequest loginRequest = new LoginRequest();
			LoginRequest.LoginResponse resp = loginRequest.login(userName,password);
			Message newMsg = obtainUiMessage();
			newMsg.what = msgQueryCoins;
			newMsg.obj = resp;
			newMsg.sendToTarget();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null Intent means the payment app sent back no data, and it is treated as a failure.
		if (data == null){
			finishWithResult(2, getString(ResourceIds.string.weixin_pay_failed),-1);
			return;
		}
		String respCode = data.getStringExtra("resultCode");
		if (!TextUtils.isEmpty(respCode) && respCode.equalsIgnoreCase("success")) {
			//支付成功后再次查询服务端结果
			sendEmptyBackgroundMessage(msgCheckCoins);
		} else {
			//支付组件给出失败结果，直接返回
			finishWithResult(2, getString(ResourceIds.string.weixin_pay_failed),-1);
		}
	}

	/**
	 * Every path returns RESULT_OK, with the outcome in pay_result: 1 for success or an unknown
	 * result, 2 for failure (cancel included), 3 for an alert. Only code 1 saves outOrderId.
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
		// A null or empty message becomes "unknown msg", so pay_msg always has text.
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
		payInProgress = false;
		LogUtil.d("cysdk", "weixinpay finish");
		// Dismissing here keeps a showing dialog from outliving the window; exceptions are
		// swallowed so super.finish() still runs.
		try {
			if(progressDialog!=null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.finish();
	}

}
