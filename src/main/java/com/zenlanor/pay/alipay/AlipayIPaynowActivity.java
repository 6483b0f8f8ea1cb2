/*
 * Pays through Alipay by opening a payment URL in another activity instead of an embedded page. A
 * background step creates the order and posts the response to the UI handler, which takes the
 * "url" field from the pay data and starts it with ACTION_VIEW for a result. onActivityResult
 * reads the "resultCode" extra, and on success a background login fetches the coin balance before
 * finishing. Every exit goes through finishWithResult and finish, and finish dismisses the dialog
 * and clears isPaying.
 */
package com.zenlanor.pay.alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.zenlanor.account.UserSession;
import com.zenlanor.framework.base.LogUtil;
import com.zenlanor.sdk.api.PayInfo;
import com.zenlanor.sdk.base.BaseSDKWorkerFragmentActivity;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.data.OrderStore;
import com.zenlanor.sdk.request.LoginRequest;
import com.zenlanor.sdk.request.OrderRequest;
import com.zenlanor.sdk.stats.ErrorLogPackage7;
import com.zenlanor.sdk.stats.ErrorLogPackage8;
import com.zenlanor.sdk.stats.StatsTaskRunner;
import com.zenlanor.sdk.util.ResourceIds;
import com.zenlanor.sdk.util.SdkDispatcher;

import java.util.UUID;

import org.json.JSONObject;

/**
 * 阿里IPaynow直连
 */
public class AlipayIPaynowActivity extends BaseSDKWorkerFragmentActivity {

	/**
	 * Unlike its name suggests, MSG_DISMISS_PROGRESS also carries the order response and launches
	 * the payment URL.
	 */
	private final int MSG_SHOW_PROGRESS = 32;
	private final int MSG_DISMISS_PROGRESS = 33;
	private final int MSG_QUERY_RESULT = 34;
	
	private final int BG_PAY = 16;
	private final int BG_LOGIN = 17;
	
	private Activity activity;
	private ProgressDialog progressDialog;
	
	private String outOrderId;
	private int payTarget;
	private int money;
	
	/**
	 * Shared across instances and cleared in finish on every exit.
	 */
	public static boolean isPaying = false;
	
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity = this;
        
        payTarget = getIntent().getIntExtra("key_pay_target", -1);
        money = getIntent().getIntExtra("key_input_money", -1);
        // A value of -1 marks a missing extra, and the activity ends with code 2 before the dialog
        // is built.
        if(payTarget == -1 || money == -1) {
        	finishWithResult(2, "payTarget or money is wrong.", -1);
        	return;
        }
        getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		if (SdkDispatcher.getSdkInt() >= 11) {
			setFinishOnTouchOutside(false);
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(ResourceIds.string.loadingMessage));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
        sendEmptyBackgroundMessageDelayed(BG_PAY, 300);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		if(isFinishing()){
			finish();
		}else if (SdkDispatcher.getSdkInt() >= 17 && isDestroyed()) {
			finish();
		}else{
			switch (msg.what) {
			case MSG_SHOW_PROGRESS:
				// Errors from showing the dialog are only logged, so the payment flow goes on
				// without it.
				try {
					if (progressDialog != null && !progressDialog.isShowing()) {
						progressDialog.show();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case MSG_DISMISS_PROGRESS:
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// obj is null when createOrder returned nothing, and that ends with the generic
				// error.
				if(msg.obj != null && msg.obj instanceof OrderRequest.OrderResponse) {
					OrderRequest.OrderResponse resp = (OrderRequest.OrderResponse)msg.obj;
					if(resp.isSuccess()) {
						try {
							// getString throws when the "url" key is absent and JSON parsing fails
							// on bad data; both are caught and end with code 2. onActivityResult
							// does not check request code 0.
							startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(new JSONObject(resp.getPayData()).getString("url"))), 0);
						} catch (Exception ex) {
							this.finishWithResult(2, this.getString(ResourceIds.string.errorMessage), -1);
						}
					}else{
						this.finishWithResult(2, resp.getMessage(), -1);
					}
				}else{
					this.finishWithResult(2, this.getString(ResourceIds.string.errorMessage), -1);
				}
				break;
			case MSG_QUERY_RESULT:
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if(msg.obj != null && msg.obj instanceof LoginRequest.LoginResponse) {
					LoginRequest.LoginResponse resp = (LoginRequest.LoginResponse)msg.obj;
					if(resp.isSuccess()){
						int coinNum = resp.getCoinNum();
						finishWithResult(1, this.getString(ResourceIds.string.paySuccess), coinNum);
					}else{
						finishWithResult(1, this.getString(ResourceIds.string.payFailed) + "(unknow)", -1);
					}
				}else{
					finishWithResult(1, this.getString(ResourceIds.string.payFailed) + "(network_error)", -1);
				}
				break;
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		if(isFinishing()){
			finish();
		}else if (SdkDispatcher.getSdkInt() >= 17 && isDestroyed()) {
			finish();
		}else{
			switch (msg.what) {
			case BG_PAY:
				sendEmptyUiMessage(MSG_SHOW_PROGRESS);
				// Fixed pay type for this channel. The amount is in hundredths, so money 10
				// becomes 1000.
				int payType = 12;
				String username = UserSession.getUserName();
				long appid = SdkContext.getAppId();
				int target = this.payTarget;
				int amount = this.money * 100;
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
				if(pi != null) {
					serverid = pi.getServerId();
					roleId = pi.getRoleId();
					ext1 = pi.getExt1();
					ext2 = pi.getExt2();
					servername = pi.getServerName();
					roleName = pi.getRoleName();
					rolelevel = pi.getRoleLevel();
				}
				// Target 1 takes the order id from PayInfo, which stays "" if there is none. Other
				// targets use a random UUID.
				if(target == 1) {
					if(pi != null) {
						outOrderId = pi.getOrderId();
					}
				}else{
					outOrderId = UUID.randomUUID().toString();
				}
				OrderRequest task = new OrderRequest();
				OrderRequest.OrderResponse response = task.createOrder(payType, username, appid, target, amount, 
						outOrderId, serverid, roleId, ext1, ext2, userid, servername, rolelevel, roleName);
				// The response is forwarded as is, even when null; the UI handler decides between
				// launch and error.
				Message respMsg = this.obtainUiMessage();
				respMsg.what = MSG_DISMISS_PROGRESS;
				respMsg.obj = response;
				respMsg.sendToTarget();
				break;
			case BG_LOGIN:
				sendEmptyUiMessage(MSG_SHOW_PROGRESS);
				String userName = UserSession.getUserName();
				String password = UserSession.getPassword();
				LoginRequest loginRequest = new LoginRequest();
				LoginRequest.LoginResponse resp = loginRequest.login(userName, password);
				Message newMsg = this.obtainUiMessage();
				newMsg.what = MSG_QUERY_RESULT;
				newMsg.obj = resp;
				newMsg.sendToTarget();
				break;
			}
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a "resultCode" of "success", in any letter case, goes on to the login. A missing
		// intent or any other value ends with code 2.
		String respCode = data == null ? null : data.getStringExtra("resultCode");
		if (!TextUtils.isEmpty(respCode) && respCode.equalsIgnoreCase("success")) {
			sendEmptyBackgroundMessage(BG_LOGIN);
		} else {
			finishWithResult(2, getString(ResourceIds.string.payFailed), -1);
		}
	}

    private void finishWithResult(int resultCode, String msg, int coinNum) {
    	// Code 1 stores the order id, and codes 2 and 3 submit different error log packages.
    	if(resultCode == 1) {
    		OrderStore.getInstance().saveOrderId(outOrderId);
    	}
    	if(resultCode == 2) {
    		StatsTaskRunner.submit(new ErrorLogPackage8());
    	}else if(resultCode == 3) {
    		StatsTaskRunner.submit(new ErrorLogPackage7());
    	}
    	// A null or empty message becomes "unknown msg".
    	String displayMsg = TextUtils.isEmpty(msg) ? "unknown msg" : msg;
        Intent intent = new Intent();
        intent.putExtra("pay_result", resultCode);
        intent.putExtra("pay_msg", displayMsg);
        intent.putExtra("pay_outorderid", outOrderId);
        intent.putExtra("pay_target", this.payTarget);
        intent.putExtra("pay_money", this.money);
        intent.putExtra("pay_coin_num", coinNum);
        // Always RESULT_OK; the outcome is in the "pay_result" extra.
        setResult(RESULT_OK, intent);
        finish();
    }
    
    @Override
	public void finish() {
    	isPaying = false;
		LogUtil.d("cysdk", "alipayipaynow finish");
    	// The dialog is also dismissed here because some exits, such as onActivityResult failures,
    	// never reach the UI handler's dismiss code. Errors are only logged so that finishing
    	// still happens.
    	try{
	    	if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
		super.finish();
	}

}
