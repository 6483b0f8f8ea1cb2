/*
 * Runs one payment as a transparent full-screen activity. It reads the target and amount from the
 * launching intent and creates an order on the background handler. It then opens the returned pay
 * link with an ACTION_VIEW intent, and when that app reports success it logs in again on the
 * background handler to read the coin balance. Each background step posts its result to the UI
 * handler by message code. Outcomes end in finishWithResult, which packs the order id, target,
 * money and coin count into the result intent, while the overridden finish dismisses the dialog
 * and clears payInProgress.
 */
package com.zenlanor.pay.weixin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.zenlanor.framework.base.LogUtil;
import com.zenlanor.sdk.api.PayInfo;
import com.zenlanor.sdk.base.BaseSDKWorkerFragmentActivity;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.request.LoginRequest;
import com.zenlanor.sdk.request.LoginRequest.LoginResponse;
import com.zenlanor.sdk.request.OrderRequest;
import com.zenlanor.sdk.request.OrderRequest.OrderResponse;
import com.zenlanor.sdk.util.ResourceIds;
import com.zenlanor.sdk.util.SdkDispatcher;
import com.zenlanor.sdk.stats.ErrorLogPackage7;
import com.zenlanor.sdk.stats.ErrorLogPackage8;
import com.zenlanor.sdk.stats.StatsTaskRunner;

import java.net.URLDecoder;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 【微信支付 - SYF】
 */
public class WeixinPaySYFActivity extends BaseSDKWorkerFragmentActivity {
    /**
     * Static, so it is shared by every instance; finish resets it to false.
     */
    public static boolean payInProgress=false;
    
    
    private Activity activity;
    private ProgressDialog progressDialog;
    /**
     * Both payTarget and money stay -1 when the intent lacks the extra, which onCreate treats as
     * invalid input.
     */
    private int payTarget;
    private int money; 
    /**
     * Set while the order request is built, and returned to the caller as pay_outorderid.
     */
    private String outOrderId;
    /**
     * Starts at 0, so the first back press only arms the double-press window.
     */
    private long lastBackPressTime = 0;
    
    //ui thread
    private final int msgShowProgress = 32;
    /**
     * Carries the OrderResponse from the order request in msg.obj.
     */
    private final int msgOrderResult = 33;
    /**
     * Carries the LoginResponse from the balance query in msg.obj.
     */
    private final int msgCoinResult = 34;
    
    // background thread
    private final int msgCreateOrder = 16;
    /**
     * Reads the coin balance once onActivityResult has seen a success code.
     */
    private final int msgQueryCoins = 17;
    
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity = this;
        // Both extras must be present; -1 from either sends the activity straight to a failure
        // result.
        payTarget=getIntent().getIntExtra("key_pay_target", -1);
        money=getIntent().getIntExtra("key_input_money", -1);
        if (payTarget!=-1 && money!=-1) {
        	getWindow().setBackgroundDrawableResource(android.R.color.transparent); 
            if(SdkDispatcher.getSdkInt() >= 11){
                // setFinishOnTouchOutside exists from API 11, hence the version check; it keeps
                // outside taps from closing the activity while the payment runs.
                setFinishOnTouchOutside(false);
            }
        	progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(ResourceIds.string.payLoading));
            progressDialog.setCanceledOnTouchOutside(false);
            // Cancelable, yet the key listener consumes back, so a single press does not close the
            // dialog.
            progressDialog.setCancelable(true);
            progressDialog.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean consumed = false;
                    // Only the ACTION_DOWN of back counts, so one press is not seen twice.
                    // Example: a press at 5000 ms stores 5000; another at 5700 ms gives a gap of
                    // 700, not over 1000, and cancels with result 2; a gap of 1200 instead
                    // restarts the window.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                            && event.getAction()==KeyEvent.ACTION_DOWN) {
                        // a second back press within one second aborts the payment
                        if(System.currentTimeMillis()-lastBackPressTime>1000){
                            lastBackPressTime = System.currentTimeMillis();
                        }else{
                            finishWithResult(2, getString(ResourceIds.string.payCancelledByUser), -1);
                        }
                        // Back-down is consumed in both branches, so neither the dialog nor the
                        // activity acts on it.
                        consumed = true;
                    }
                    return consumed;
				}
            });
            // Both first steps wait 300 ms: the dialog is shown on the UI handler while the order
            // is created on the background handler.
            sendEmptyUiMessageDelayed(msgShowProgress, 300);
            //获取订单号
            sendEmptyBackgroundMessageDelayed(msgCreateOrder, 300);
		}else{
        	 // Fails before any order exists, so outOrderId is still null in the result.
        	 finishWithResult(2, "payTarget or money is wrong.", -1);
        }
    }
    
    @SuppressLint("NewApi")
    @Override
    public void handleUiMessage(Message msg) {
        super.handleUiMessage(msg);
        // Messages that arrive after finishing only call finish again, so nothing is shown on a
        // closing window.
        if (isFinishing()) {
            finish();
            return;
        }
        // isDestroyed exists from API 17, hence the version check.
        if(SdkDispatcher.getSdkInt() >= 17){
            if(isDestroyed()){
                finish();
                return;
            }
        }
        switch (msg.what) {
	        case msgShowProgress:
	        	try {
					if (progressDialog!=null && !progressDialog.isShowing()) {
						progressDialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	        	break;
	        case msgOrderResult:
	    		if (msg.obj != null && msg.obj instanceof OrderResponse) {
		            OrderResponse resp = (OrderResponse) msg.obj;
		            if (resp.isSuccess()) {
		                // The pay data is JSON whose data field holds a URL-encoded link. It is
		                // decoded and opened by whatever app handles ACTION_VIEW, with request
		                // code 0, so the outcome arrives in onActivityResult.
		                String payDataJson = resp.getPayData();
		            	try {
		            		// 解析数据
		            		JSONObject jsonObject = new JSONObject(payDataJson);
		                	String payData = jsonObject.optString("data", "");
		                	
		                	payData = URLDecoder.decode(payData, "utf-8");
		                	startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(payData)), 0);
                		} catch (Exception e) {
                            // Malformed JSON, a bad encoding or no app able to open the link all
                            // end here as an order failure.
                            finishWithResult(2, getString(ResourceIds.string.orderCreateFailed), -1);
                		}
		            } else {
		                // The server message is passed on; finishWithResult replaces an empty one
		                // with "unknown msg".
		                finishWithResult(2, resp.getMessage(), -1);
		            }
	    		} else {
	    			finishWithResult(2, getString(ResourceIds.string.orderCreateFailed), -1);
	    		}
	        	break;
	        case msgCoinResult:
	            if (msg.obj != null && msg.obj instanceof LoginResponse) {
	                LoginResponse response = (LoginResponse) msg.obj;
	                if (response.isSuccess()) {
	                    int coinNum = response.getCoinNum();
	                    // Result 1 stores the order id, and the coin count goes back to the
	                    // caller.
	                    finishWithResult(1, getString(ResourceIds.string.paySuccess), coinNum);
	                } else {
	                	// Result 1 is kept here too, with coinNum -1 and a suffix that tells an
	                	// unsuccessful reply from a missing one.
	                	finishWithResult(1, getString(ResourceIds.string.payQueryFailed)+"(unknow)", -1);
	                }
	            } else {
	            	finishWithResult(1, getString(ResourceIds.string.payQueryFailed)+"(network_error)", -1);
	            }
	            break;
        }
    }
    
    @SuppressLint("NewApi")
    @Override
    public void handleBackgroundMessage(Message msg) {
        super.handleBackgroundMessage(msg);
        if (isFinishing()) {
            finish();
            return;
        }
        if(SdkDispatcher.getSdkInt() >= 17){
            if(isDestroyed()){
                finish();
                return;
            }
        }
        switch (msg.what) {
	        case msgCreateOrder:
	        {
            	// The pay type is fixed at 8 in this flow. The amount is money times 100, so 6
            	// becomes 600.
            	int paytype=8;
            	String username=com.zenlanor.account.UserSession.getUserName();
            	long appid=SdkContext.getAppId();
            	int target=payTarget;
            	int amount=money*100;
            	
            	// These stay empty strings when SdkContext has no PayInfo.
            	String serverid="";
            	String roleId="";
            	String roleName="";
            	String servername="";
            	String rolelevel="";
            	
            	String ext1="";
            	String ext2="";
            	String userid =com.zenlanor.account.UserSession.getUserId();
            	//获取orderId
            	this.outOrderId="";
	        	PayInfo pi=SdkContext.getPayInfo();
                if (pi != null) {
                	serverid = pi.getServerId();
                	roleId = pi.getRoleId();
                	ext1 = pi.getExt1();	
                	ext2 = pi.getExt2();	
                	servername = pi.getServerName();
                	roleName = pi.getRoleName();
                	rolelevel = pi.getRoleLevel();	
                }
                
            	// Target 1 reuses the caller's order id from PayInfo, staying empty when PayInfo
            	// is absent; any other target gets a fresh random UUID.
            	if(target==1){
                    if (pi != null) {
                        outOrderId = pi.getOrderId();	
                    }
                }else{
                	 outOrderId = UUID.randomUUID().toString();
                }
            	OrderRequest task = new OrderRequest();
                // A blocking network call, hence the background handler; a null response is turned
                // into an order failure on the UI side.
                OrderResponse response = task.createOrder(paytype,username,appid,target,amount,outOrderId,serverid,roleId,
                		ext1,ext2,userid,servername,rolelevel,roleName);
                Message message = obtainUiMessage();
                message.what = msgOrderResult;
                message.obj = response;
                message.sendToTarget();
                
                break;
	        }
	        case msgQueryCoins:
	        {
                // Shows the dialog again while the balance is read.
                sendEmptyUiMessage(msgShowProgress);
                String userName = com.zenlanor.account.UserSession.getUserName();
                String password = com.zenlanor.account.UserSession.getPassword();
                
                LoginRequest task = new LoginRequest();
                // The stored user name and password are sent to login again; its response carries
                // the coin count.
                LoginResponse response = task.login(userName, password);
                Message message = obtainUiMessage();
                message.what = msgCoinResult;
                message.obj = response;
                message.sendToTarget();
	            break;
	        }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is accepted. Only a resultCode extra equal to "success", ignoring case,
        // counts; a null intent or a missing extra is a failure.
        String respCode = data == null ? null : data.getStringExtra("resultCode");
        if (!TextUtils.isEmpty(respCode) && respCode.equalsIgnoreCase("success")) {
            sendEmptyBackgroundMessage(msgQueryCoins);
        } else {
            finishWithResult(2, getString(ResourceIds.string.payFailed), -1);
        }
    }

    /**
     * 完成支付
     * @param resultCode 支付结果
     * @param msg 提示信息
     */
    private void finishWithResult(int resultCode, String msg, int coinNum) {
    	// Only a successful result stores the order id.
    	if (resultCode==1) {
            com.zenlanor.sdk.data.OrderStore.getInstance().saveOrderId(outOrderId);
    	}
    	
    	// 统计代码
        if(resultCode == 2){
            StatsTaskRunner.submit(new ErrorLogPackage8());
        } else if(resultCode == 3){
            StatsTaskRunner.submit(new ErrorLogPackage7());
        }
        
        if (TextUtils.isEmpty(msg)) {
        	msg = "unknown msg";
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra("pay_result", resultCode);
        resultIntent.putExtra("pay_msg", msg);
        resultIntent.putExtra("pay_outorderid", outOrderId);
        resultIntent.putExtra("pay_target", payTarget);
        resultIntent.putExtra("pay_money", money);
        resultIntent.putExtra("pay_coin_num", coinNum);
        // RESULT_OK is used for every outcome, so callers must read pay_result to tell them apart.
        setResult(RESULT_OK, resultIntent);
        finish();
    }
    
    @Override
    public void finish() {
    	// Every exit passes through this override, including the stale-message guards, so the flag
    	// is cleared and the dialog is dismissed before the window goes away.
    	payInProgress = false;
    	LogUtil.d("cysdk", "weixinpay-syf finish");
        try {
            if (progressDialog!=null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.finish();
    }
    
}
