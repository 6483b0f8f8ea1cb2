/*
 * Runs one MyCard payment from order creation to coin refresh, passing work between a background
 * thread for network calls and the UI thread for dialogs and screens through message codes.
 * onCreate schedules msgStartPay; the background creates the order, and the UI opens
 * MyCardWebActivity with the returned URL. When the user comes back, onResume schedules an order
 * query, and a confirmed order triggers a login that fetches the new coin balance. The outcomes
 * the handlers reach go through finishWithResult, which either shows the result here or returns it
 * to the calling activity, depending on the resultMode chosen in onCreate.
 */
package com.zenlanor.pay.mycard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.zenlanor.account.UserSession;
import com.zenlanor.framework.base.LogUtil;
import com.zenlanor.pay.CoinPresentCalculator;
import com.zenlanor.sdk.api.PayInfo;
import com.zenlanor.sdk.base.BaseSDKWorkerFragmentActivity;
import com.zenlanor.sdk.core.ResultReporter;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.core.SdkSwitches;
import com.zenlanor.sdk.data.OrderStore;
import com.zenlanor.sdk.request.LoginRequest;
import com.zenlanor.sdk.request.OrderQueryRequest;
import com.zenlanor.sdk.request.OrderRequest;
import com.zenlanor.sdk.stats.ErrorLogPackage13;
import com.zenlanor.sdk.stats.ErrorLogPackage14;
import com.zenlanor.sdk.stats.StatsTaskRunner;
import com.zenlanor.sdk.util.SdkDispatcher;
import com.zenlanor.sdk.util.ResourceIds;
import com.zenlanor.sdk.util.ToastUtil;

import java.util.UUID;

import org.json.JSONObject;

public class MyCardWebBridgeActivity extends BaseSDKWorkerFragmentActivity {
	/**
	 * Raised by createIntent and cleared in finish.
	 */
	public static boolean isPaying;
	private Activity activity;
	
    /**
     * Codes 16 to 18 are sent with the background senders and handled in handleBackgroundMessage;
     * codes 32 to 37 go to the UI thread and are handled in handleUiMessage.
     */
    private final int msgStartPay = 16;
    private final int msgLogin = 17;
    private final int msgQueryOrder = 18;
    
    
    private final int msgShowProgress = 32;
    private final int msgHideProgress = 33;
    private final int msgPayUrl = 34;
    private final int msgPayError = 35;
    private final int msgCoinResult = 36;
    private final int msgQueryResult = 37;
    
    private ProgressDialog progressDialog; 
    
    /**
     * Copied from the intent extras in onCreate; -1 in payTarget or inputMoney means the extra was
     * absent.
     */
    private int payType;
    private int payTarget;
    private int inputMoney;
    /**
     * Trade number of the created order, used later by msgQueryOrder.
     */
    private String queryId;
	/**
	 * Empty until msgStartPay runs; saved to OrderStore on result 1 and returned to the caller in
	 * setResultAndFinish.
	 */
	private String outOrderId;
	/**
	 * A value of 2 makes showResultAndFinish handle the result here; any other value hands it back
	 * through setResult.
	 */
	private int resultMode;
	/**
	 * Set once the payment page has been launched; from then on every onResume schedules an order
	 * query.
	 */
	private boolean waitingForResult;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.activity = this;
		
		Intent intent = getIntent();
		payType = intent.getIntExtra("key_pay_type", 106);
		payTarget = intent.getIntExtra("key_pay_target", -1);
		inputMoney = intent.getIntExtra("key_input_money", -1);
		// Started without a caller (the only-MyCard route) there is no one to hand a result to.
		resultMode = getCallingActivity() == null ? 2 : SdkSwitches.payResultMode;
		
		// A -1 in either field means the extra was missing, so the screen ends with result 2
		// before the dialog or any message exists.
		if(payTarget == -1 || inputMoney == -1){
			finishWithResult(2, "payTarget or money is wrong.", -1);
			return ;
		}
		
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// setFinishOnTouchOutside needs API 11.
		if(SdkDispatcher.getSdkInt() >= 11){
			setFinishOnTouchOutside(false); //解决WebActivity取消时PayActivity也要关闭的问题
		}
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(ResourceIds.string.loading));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		// Starts the chain on the background thread after 200 ms; every later step is driven by
		// messages.
		sendEmptyBackgroundMessageDelayed(msgStartPay, 200);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
	}
	
    @SuppressLint("NewApi")
    @Override
    public void handleUiMessage(Message msg) {
        super.handleUiMessage(msg);
        // Messages that arrive after the screen began closing or was destroyed are dropped, and
        // isDestroyed exists only from API 17, hence the version guard.
        if(isFinishing()){
        	finish();
        }else if(SdkDispatcher.getSdkInt() >= 17 && isDestroyed()){
        	finish();
        }else{
        	
	        switch (msg.what) {
	            case msgShowProgress: {
	                if(progressDialog != null && !progressDialog.isShowing()){
	                	progressDialog.show();
	                }
	                break;
	            }
	            case msgHideProgress: {
	                if(progressDialog != null && progressDialog.isShowing()){
	                	progressDialog.dismiss();
	                }
	                break;
	            }
	            case msgPayUrl:{
	                if (msg.obj != null && msg.obj instanceof String) {
	                    String paydata = (String) msg.obj;
	                    try {
	                        JSONObject obj = new JSONObject(paydata);
	                        // If paydata is not valid JSON, control falls to the catch and the
	                        // payment ends with result 2.
	                        String url = obj.optString("url");
	                        
							startActivity(MyCardWebActivity.createIntent(this, url));
	                        // Set only after the launch, so the query in onResume runs when the
	                        // user returns from the web page.
	                        waitingForResult = true;
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                        
	                        finishWithResult(2, getString(ResourceIds.string.pay_request_failed), -1);
	                    }
	                }else{
	                	finishWithResult(2, getString(ResourceIds.string.pay_request_failed), -1);
	                }
	                break;
	            }
	            case msgPayError:{
	            	String errMsg = getString(ResourceIds.string.pay_request_failed);
	            	// The server message replaces the generic text only when it is a String.
	            	if (msg.obj != null && msg.obj instanceof String) {
	            		errMsg = (String) msg.obj;
	                }
	            	finishWithResult(2, errMsg, -1);
	                break;
	        	}
	            case msgCoinResult: {
	            	if(progressDialog != null && progressDialog.isShowing()){
	                	progressDialog.dismiss();
	                }
	                if (msg.obj != null && msg.obj instanceof LoginRequest.LoginResponse) {
	                    LoginRequest.LoginResponse resp = (LoginRequest.LoginResponse) msg.obj;
	                    // On a successful login the fresh coin total goes to finishWithResult; on
	                    // failure the result is still 1 but the coin number is -1, so no balance
	                    // update happens.
	                    if (resp.isSuccess()) {
	                        int coinNum = resp.getCoinNum();
							String text = getString(ResourceIds.string.pay_success);
							finishWithResult(1, text, coinNum);
	                    } else {
	                    	String errorMsg = getString(ResourceIds.string.coin_query_failed) + "(unknow)";
	                        
	                        finishWithResult(1, errorMsg, -1);
	                    }
	                } else {
	                	String errorMsg = getString(ResourceIds.string.coin_query_failed) + "(network_error)";
	                	finishWithResult(1, errorMsg, -1);
	                }
	                break;
	            }
	            case msgQueryResult: {
	            	int result = msg.arg1;
	            	// Only a confirmed trade goes on to the login that reads the new coin balance;
	            	// otherwise msg.obj, which may be null, becomes the error text, and
	            	// finishWithResult turns null into unknown msg.
	            	if(result == 1){
	            		//确认成功后再登录获取金币
	            		sendEmptyBackgroundMessage(msgLogin);
	            	}else{
	            		finishWithResult(2, (String)msg.obj, -1);
	            	}
	            	break;
	            }
	        }
        }
    }
	
	

	@SuppressLint("NewApi")
	@Override
	public void handleBackgroundMessage(Message msg) {
		 super.handleBackgroundMessage(msg);
		 if(isFinishing()){
        	finish();
         }else if(SdkDispatcher.getSdkInt() >= 17 && isDestroyed()){
        	finish();
         }else{
			 switch (msg.what) {
	            case msgStartPay:{
	                sendEmptyUiMessage(msgShowProgress);
	                
	                // 生成订单
	                int paytype = payType;
	                String username = UserSession.getUserName();
	                long appid = SdkContext.getAppId();
	                int target = payTarget;
	                // The amount sent is inputMoney times 100, so 30 becomes 3000.
	                int money = inputMoney*100;
	                outOrderId = "";                               // 外部订单id
	                String serverid = "";               // 游戏服id
	                String roleId = "";                 // 角色id
	                String ext1 = "";                 // 扩展字段
	                String ext2 = "";                  // 扩展字段
	                String userid = UserSession.getUserId();

	                String servername = "";            // 服务器名称
	                String roleName = "";              // 角色名称
	                String rolelevel = "";             // 游戏等级
	                
	                PayInfo pi = SdkContext.getPayInfo();
	                if(pi != null){
                    serverid = pi.getServerId();
                    roleId = pi.getRoleId();
                    ext1 = pi.getExt1();
                    ext2 = pi.getExt2();
                    servername = pi.getServerName();
                    roleName = pi.getRoleName();
                    rolelevel = pi.getRoleLevel();
	                }

					// Target 1, the value createIntent puts in the intent, reuses the order id
					// from PayInfo; other targets get a random UUID.
					if (target == 1) {
						if (pi != null) {
							outOrderId = pi.getOrderId();
						}
					} else {
						outOrderId = UUID.randomUUID().toString();
					}


	                OrderRequest task = new OrderRequest();
	                OrderRequest.OrderResponse response = task.createOrder(paytype, username, appid, target, money,
	                        outOrderId, serverid, roleId, ext1, ext2, userid,
	                        servername, rolelevel, roleName);

	                // A null response and a server-side failure both end as msgPayError and differ
	                // only in the message text.
	                if (response != null) {
	                    if (response.isSuccess()) {
	                        String paydata = response.getPayData();
	                        // Kept for msgQueryOrder after the user returns from the web page.
	                        queryId = response.getTradeNo();
	                        Message respMsg = obtainUiMessage();
	                        respMsg.what = msgPayUrl;
	                        respMsg.obj = paydata;
	                        respMsg.sendToTarget();
	                    } else {
	                        String errMsg = response.getMessage();
	                        Message respMsg = obtainUiMessage();
	                        respMsg.what = msgPayError;
	                        respMsg.obj = errMsg;
	                        respMsg.sendToTarget();
	                    }
	                } else {
	                    String errMsg = getString(ResourceIds.string.pay_request_failed);
	                    Message respMsg = obtainUiMessage();
	                    respMsg.what = msgPayError;
	                    respMsg.obj = errMsg;
	                    respMsg.sendToTarget();
	                }
	                break;
	            }
	            case msgLogin: {
	                sendEmptyUiMessage(msgShowProgress);
	                String userName = UserSession.getUserName();
	                // Logging in again with the stored credentials is how the updated coin total
	                // is fetched.
	                String password = UserSession.getPassword();
	                LoginRequest loginRequest = new LoginRequest();
	                LoginRequest.LoginResponse resp = loginRequest.login(userName, password);
	                Message newMsg = obtainUiMessage();
	                newMsg.what = msgCoinResult;
	                newMsg.obj = resp;
	                newMsg.sendToTarget();
	                break;
	            }
	            case msgQueryOrder:{
	                OrderQueryRequest queryRequest = new OrderQueryRequest();
	                OrderQueryRequest.QueryResponse queryResponse = queryRequest.query(queryId);
	                
	                Message respMsg = obtainUiMessage();
	                respMsg.what = msgQueryResult;
	                // arg1 carries the outcome, 1 for confirmed and 0 otherwise, and obj carries
	                // the server message, which is null when no response came back.
	                respMsg.obj = queryResponse != null ? queryResponse.getMessage() : null;//reason
	                    if (queryResponse != null && queryResponse.isSuccess()) {
	                        respMsg.arg1 = 1;//交易成功
	                    } else {
	                        respMsg.arg1 = 0;//交易失败
	                    }
	                respMsg.sendToTarget();
	                break;
	            }
        	}
         }
	}
	
	
	/**
	 * Result 1 stores outOrderId in OrderStore, while 2 and 3 submit different error-log packages.
	 * An empty message becomes unknown msg before the result is routed by resultMode.
	 */
	private void finishWithResult(int resultCode, String msg, int coinNum) {
		if(resultCode == 1){
			OrderStore.getInstance().saveOrderId(outOrderId);
		}
		
		if(resultCode == 2){
			StatsTaskRunner.submit(new ErrorLogPackage14());
		}else if(resultCode == 3){
			StatsTaskRunner.submit(new ErrorLogPackage13());
		}
		
		if(TextUtils.isEmpty(msg)){
			msg = "unknown msg";
		}
		if(resultMode == 2){
			//内部请求方式SDK处理
			showResultAndFinish(resultCode, msg, coinNum);
		}else{
			//外部请求返回给调用者处理
			setResultAndFinish(resultCode, msg, coinNum);
		}
	}
	
	
	@Override
	public void finish() {
		// Clearing isPaying here covers every exit, including the early return in onCreate.
		isPaying = false;
		LogUtil.d("cysdk", "alipay web finish");
		super.finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Pending queries are removed first, so repeated resumes leave a single query that runs 3
		// seconds after the latest resume.
		if(waitingForResult){
			LogUtil.d("cysdk", "alipay web result query...");
			removeBackgroundMessages(msgQueryOrder);
			sendEmptyBackgroundMessageDelayed(msgQueryOrder, 3000);
		}
	}
	
	
	/**
	 * Handles the result inside the SDK. Result 1 updates the stored coin balance, then reports
	 * through ResultReporter for target 1, or shows a toast and broadcasts the user-info change
	 * for other targets. Result 2 reports the error message, and result 3 reports without data.
	 */
	private void showResultAndFinish(int resultCode, String msg, int coinNum) {
    	switch(resultCode){
    		case 1: {
				int addCoinNum = 0;
				if (coinNum != -1){
					//update to new coinNum
					int oldCoinNum = UserSession.getCoinNum();
					addCoinNum = coinNum - oldCoinNum;
					UserSession.getUserInfo().setCoinNum(coinNum);
				}

    			// The bonus depends on the pay type and the entered amount, and it decides which
    			// toast is shown.
    			int coinPresent = CoinPresentCalculator.calculate(payType, inputMoney);

    			if(payTarget == 1){
    				Bundle data = new Bundle();
    				data.putString("extra_out_order_id", outOrderId);
    				ResultReporter.report(3, data);
    			}else{
					if(coinPresent > 0){
						Spanned title1 = Html.fromHtml(getString(ResourceIds.string.pay_success_title));
						Spanned title2 = Html.fromHtml(getString(ResourceIds.string.coin_present_message, coinPresent, addCoinNum));
						ToastUtil.show(title1, title2);
					}else{
						ToastUtil.show(getString(ResourceIds.string.pay_success_title));
					}

					//Send broadcast
					activity.sendBroadcast(new Intent("com.zenlanor.sdk.action_user_info_change"));

					//finish parent
					activity.finish();
    			}

    			break;
    		}
    		case 2: {
				Bundle data1 = new Bundle();
				data1.putString("extra_error_message", msg);
				ResultReporter.report(4, data1);
    			break;
    		}
    		case 3:
				ResultReporter.report(5, null);
    			break;
    	}
    	finish();
	}
	
    /**
     * Packs the result, order id, target, amount and coin number into the returned intent.
     * RESULT_OK is used for every outcome, so callers read pay_result to tell success from
     * failure.
     */
    private void setResultAndFinish(int resultCode, String msg, int coinNum) {
    	Intent intent = new Intent();
    	intent.putExtra("pay_result", resultCode);
    	intent.putExtra("pay_msg", msg);
    	intent.putExtra("pay_outorderid", outOrderId);
    	intent.putExtra("pay_target", payTarget);
    	intent.putExtra("pay_money", inputMoney);
    	intent.putExtra("pay_coin_num", coinNum);
    	setResult(RESULT_OK, intent);
    	finish();
    }
    

	
	/**
	 * 
	 * @param context  调用者
	 * @param payInfo  payInfo 附带的支付信息
	 * @param payType  支付类型
	 * @return
	 */
	public static Intent createIntent(Context context, PayInfo payInfo, int payType) {
		
		// PayInfo is stored in SdkContext so msgStartPay can read the server, role and order id
		// from there.
		SdkContext.setPayInfo(payInfo);
		
		isPaying = true;
		Intent intent = new Intent(context, MyCardWebBridgeActivity.class);
		// The amount comes from PayInfo and the target is fixed at 1, so onCreate's -1 checks pass
		// unless getMoney returns -1.
		intent.putExtra("key_input_money", payInfo.getMoney());
		intent.putExtra("key_pay_target", 1);
		intent.putExtra("key_pay_type", payType);
		return intent;
	}

}
