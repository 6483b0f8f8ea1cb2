/*
 * Runs a payment through a separately installed plug-in app. After an order is created on the
 * background handler, it reads the plug-in's package, download URL and version from the order's
 * pay data. When that version is not installed, the plug-in is downloaded and loaded first, and
 * onResume starts it once the install check passes; otherwise the plug-in's PayActivity is started
 * at once with the pay data. The plug-in reports back by broadcast to the nested ResultReceiver,
 * which reaches the live activity through the static instance field set in onCreate and cleared in
 * finish. A reported success triggers a balance query on the background handler, and outcomes end
 * in finishWithResult.
 */
package com.zenlanor.pay.weixin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zenlanor.download.DownloadFile;
import com.zenlanor.download.DownloadManager;
import com.zenlanor.download.IProgressListener;
import com.zenlanor.framework.base.LogUtil;
import com.zenlanor.sdk.api.PayInfo;
import com.zenlanor.sdk.base.BaseSDKWorkerFragmentActivity;
import com.zenlanor.sdk.core.CoreConstants;
import com.zenlanor.sdk.core.PluginManager;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.request.LoginRequest;
import com.zenlanor.sdk.request.LoginRequest.LoginResponse;
import com.zenlanor.sdk.request.OrderRequest;
import com.zenlanor.sdk.request.OrderRequest.OrderResponse;
import com.zenlanor.sdk.util.FileUtil;
import com.zenlanor.sdk.util.ResourceIds;
import com.zenlanor.sdk.util.SdkDispatcher;
import com.zenlanor.sdk.stats.ErrorLogPackage7;
import com.zenlanor.sdk.stats.ErrorLogPackage8;
import com.zenlanor.sdk.stats.StatsTaskRunner;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 【微信支付 - Plugin】
 * 
 */
public class WeixinPluginActivity extends BaseSDKWorkerFragmentActivity {
    public static boolean payInProgress=false;
    /**
     * The receiver ignores broadcasts while this is null, so a result that arrives after finish
     * has no effect.
     */
    private static WeixinPluginActivity instance=null;
    
    /**
     * Action strings sent to the plug-in, and the extra key under which the pay data travels.
     */
    public static class PluginConstants {
    	public static String EXTRA_PAY_INFO= "payinfo";
    	public static String ACTION_WEIXIN_PAY= "paytype.wx";
    	public static String ACTION_MINIPROGRAM_PAY= "paytype.wx.ipaynow.miniprogram";
    }
    
    /**
     * Handles two broadcast actions: one carries an int resultCode, the other carries string
     * respCode, errorCode and errorMsg.
     */
    public static class ResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            if (instance != null) {
                String action = intent.getAction();
                if (TextUtils.equals(action, "pay.weixin.plugin.payresult")) {
	            	// The value defaults to -3 when the extra is missing, which lands in the
	            	// failure branch.
	            	int resultCode = intent.getIntExtra("resultCode", -3);
	            	String resultMsg = intent.getStringExtra("resultMsg");
	            	
	        		LogUtil.d("cysdk", "weixin plugin pay onReceive resultCode="+resultCode+" resultMsg="+resultMsg);
	            	
	                // 0 queries the balance through background code 17, -2 finishes with result 3,
	                // and any other value finishes with result 2.
	                if (resultCode == 0) {
	                	// 支付成功，查询余额
	                	instance.sendEmptyBackgroundMessage(17);
	                } else if (resultCode == -2) {
	                	//用户放弃支付
	                	instance.finishWithResult(3, context.getString(ResourceIds.string.payCancelled), -1);
	                } else {	
	                	//支付出错
	                	instance.finishWithResult(2, context.getString(ResourceIds.string.payFailed), -1);
	                }
                }else if (TextUtils.equals(action, "pay.weixin.ipaynow.miniprogram.plugin.payresult")) {
                	final String respCode = intent.getStringExtra("respCode");
                	final String errorCode = intent.getStringExtra("errorCode");
                	String errorMsg = intent.getStringExtra("errorMsg");
	
	        		LogUtil.d("cysdk", "weixin miniprogram pay onReceive respCode="+respCode+" errorCode="+errorCode+" errorMsg="+errorMsg);
	        		// Plug-in state is cleared at once, and the outcome is acted on 500 ms later
	        		// on a Handler bound to the main looper, where onReceive runs.
	        		SdkDispatcher.clearPluginState(WeixinPluginActivity.instance);
                	
                	new Handler().postDelayed(new Runnable()
	    			{
	    				@Override
	    				public void run()
	    				{
	    					// instance is read again after the delay, since the activity may have
	    					// finished in the meantime.
	    					if (instance == null) {
	    						return;
	    					}
	    	                // TextUtils.equals accepts a null respCode, which counts as failure.
	    	                // "00" queries the balance, "02" finishes with result 3, and any other
	    	                // code finishes with result 2.
	    	                if (TextUtils.equals(respCode, "00")) {
	    	                	// 支付成功，查询余额
	    	                	instance.sendEmptyBackgroundMessage(17);
	    	                } else if (TextUtils.equals(respCode, "02")) {
	    	                	//用户放弃支付
	    	                	instance.finishWithResult(3, context.getString(ResourceIds.string.payCancelled), -1);
	    	                } else {	
	    	                	//支付出错
	    	                	instance.finishWithResult(2, context.getString(ResourceIds.string.payFailed), -1);
	    	                }
	    				}
	    			}, 500);
                }
            }
		}
	}
    
    //ui thread
    private final int msgShowProgress = 32;
    /**
     * The background codes 16 (create order) and 17 (query coins) are written as literals,
     * including in ResultReceiver.
     */
    private final int msgDismissProgress = 33;
    private final int msgPayResult = 34;
    private final int msgCoinResult = 35;
    
    private Activity activity;
    private ProgressDialog progressDialog;
    private int payTarget;
    private int money; 
    private String outOrderId;
    /**
     * Read from key_pay_type with a default of 20. It is sent as the order's pay type and used by
     * launchPlugin to pick the action.
     */
    private int payType;
    /** The downloaded plug-in waiting for the installer, launched with pendingPayData once installed. */
    private String pendingPluginPackage;
    private int pendingPluginVersion;
    /**
     * Non-null only between a finished download and the launch in onResume, which resets it so the
     * plug-in starts once.
     */
    private String pendingPayData;
    
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		instance = this;
        
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity = this;
        payTarget=getIntent().getIntExtra("key_pay_target", -1);
        money=getIntent().getIntExtra("key_input_money", -1);
        payType=getIntent().getIntExtra("key_pay_type", 20);
        if (payTarget!=-1 && money!=-1) {
        	getWindow().setBackgroundDrawableResource(android.R.color.transparent); 
            if(SdkDispatcher.getSdkInt() >= 11){
                setFinishOnTouchOutside(false);
            }
        	progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(ResourceIds.string.payLoading));
            progressDialog.setCanceledOnTouchOutside(false);
            // Back and outside taps cannot close this dialog; only msgDismissProgress or finish
            // dismisses it.
            progressDialog.setCancelable(false);
            //获取订单号
            sendEmptyBackgroundMessageDelayed(16, 300);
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
	        case msgDismissProgress:
	        	try {
					if (progressDialog!=null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	        	break;
	        case msgPayResult:
	        	// The dialog shown during order creation is closed first; it is shown again only
	        	// if a download starts.
	        	sendEmptyUiMessage(msgDismissProgress);
	    		if (msg.obj != null && msg.obj instanceof OrderResponse) {
		            OrderResponse resp = (OrderResponse) msg.obj;
		            if (resp.isSuccess()) {
		                String payData = resp.getPayData();
		            	
		        		LogUtil.d("cysdk", "weixin plugin pay payData="+payData);
		            	
		                try {
		                	JSONObject jsonObject = new JSONObject(payData);
		                	// optString gives an empty string and optInt gives 0 for a missing
		                	// key, and these values go unchanged to the install check.
		                	String pluginPackageName = jsonObject.optString("plugpackage");
		                	String pluginDownloadUrl = jsonObject.optString("plugurl");
		                	int pluginVersionCode = jsonObject.optInt("plugcode");
		                    // If the plug-in is present at the required version it is launched
		                    // now; otherwise it is downloaded when a URL is given.
		                    boolean pluginInstalled = SdkDispatcher.isPluginInstalled(activity, pluginPackageName, pluginVersionCode);
		                    if (!pluginInstalled) {
		                    	if (!TextUtils.isEmpty(pluginDownloadUrl)) {
		                    		sendEmptyUiMessage(msgShowProgress);
		            	    		// The file keeps the name taken from the URL inside the
		            	    		// plug-in directory, and the same path is used for loading.
		            	    		String fileName = FileUtil.getFileName(pluginDownloadUrl);
		            	            DownloadManager.download(pluginDownloadUrl, CoreConstants.pluginDir+fileName, new IProgressListener(){
		            	                @Override
		            	                public void onProgressChanged(DownloadFile df,int state) {
		            	                	// Only state 5 is acted on here. The file is loaded,
		            	                	// and the package, version and pay data are kept for
		            	                	// onResume.
		            	                	if (state==5) {
		                    	        		sendEmptyUiMessage(msgDismissProgress);
												PluginManager.getInstance().loadPlugin(CoreConstants.pluginDir+fileName);
												pendingPluginPackage = pluginPackageName;
												pendingPluginVersion = pluginVersionCode;
												pendingPayData = payData;
						                    }
		            	                }

										@Override
										public void onError(DownloadFile df, int errorCode) {
		                                    // A download error ends the payment with result 2.
		                                    sendEmptyUiMessage(msgDismissProgress);
		                                    finishWithResult(2, getString(ResourceIds.string.payFailed), -1);
										}
		            	            });
		                    	}
		                    } else {
		                    	launchPlugin(pluginPackageName, payData);
		                    }
		                } catch (JSONException e) {
							// Pay data that is not valid JSON ends the payment with result 2.
							e.printStackTrace();
							finishWithResult(2, getString(ResourceIds.string.payFailed), -1);
						}
		            } else {
		                finishWithResult(2, resp.getMessage(), -1);
		            }
	    		} else {
	    			finishWithResult(2, getString(ResourceIds.string.orderCreateFailed), -1);
	    		}
	        	break;
	        case msgCoinResult:
	        	// Closes the dialog shown for the balance query before the result is reported.
	        	sendEmptyUiMessage(msgDismissProgress);
	            if (msg.obj != null && msg.obj instanceof LoginResponse) {
	                LoginResponse response = (LoginResponse) msg.obj;
	                if (response.isSuccess()) {
	                    int coinNum = response.getCoinNum();
	                    // Result 1 stores the order id; the balance query failures below keep
	                    // result 1 but pass coinNum -1.
	                    finishWithResult(1, getString(ResourceIds.string.paySuccess), coinNum);
	                } else {
	                	finishWithResult(1, getString(ResourceIds.string.payQueryFailed)+"(unknow)", -1);
	                }
	            } else {
	            	finishWithResult(1, getString(ResourceIds.string.payQueryFailed)+"(network_error)", -1);
	            }
	            break;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The installer asks the user first: the downloaded plug-in is launched once it is on the device.
        if (pendingPayData != null && SdkDispatcher.isPluginInstalled(activity, pendingPluginPackage, pendingPluginVersion)) {
            // Checked on each resume; pendingPayData is cleared after the launch so a later resume
            // does not start the plug-in twice.
            launchPlugin(pendingPluginPackage, pendingPayData);
            pendingPayData = null;
        }
    }

    private void launchPlugin(String pluginPackageName, String payinfo) {
    	// Starts as the mini-program action. payType 16 picks the plain action and 20 the
    	// mini-program one, so any other value also gets the mini-program action.
    	String actionName = PluginConstants.ACTION_MINIPROGRAM_PAY;
    	if (payType == 16) {
    		actionName = PluginConstants.ACTION_WEIXIN_PAY;
    	} else if (payType == 20) {
    		actionName = PluginConstants.ACTION_MINIPROGRAM_PAY;
    	}
   	 	// An explicit component built from the plug-in package plus ".PayActivity": package a.b
   	 	// gives a.b.PayActivity.
   	 	ComponentName componentName = new ComponentName(pluginPackageName, pluginPackageName+".PayActivity");
        Intent intent = new Intent();
        intent.setAction(actionName);
        intent.putExtra(PluginConstants.EXTRA_PAY_INFO, payinfo);
        intent.setPackage(this.getPackageName());
        intent.setComponent(componentName);
        // Started without a result request, so the outcome comes back only through ResultReceiver.
        this.startActivity(intent);
        
		LogUtil.d("cysdk", "weixin plugin pay called plugin");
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
	        case 16: // create order
	        {
	    		// Shows the dialog while the order request blocks.
	    		sendEmptyUiMessage(msgShowProgress);
            	String userName = com.zenlanor.account.UserSession.getUserName();
            	long appid = SdkContext.getAppId();
            	int target = payTarget;
            	// Amount is money times 100, so 6 becomes 600.
            	int amount = money*100;
            	
            	outOrderId="";
            	// These stay empty strings when SdkContext has no PayInfo.
            	String serverid = "";
            	String roleId = "";
            	String ext1 = "";
            	String ext2 = "";
            	String userid = com.zenlanor.account.UserSession.getUserId();
            	String servername = "";
            	String rolename = "";
            	String rolelevel = "";
            	PayInfo pi = SdkContext.getPayInfo();
                if (pi != null) {
                    serverid = pi.getServerId();
                	roleId = pi.getRoleId();
                	ext1 = pi.getExt1();	
                	ext2 = pi.getExt2();	
                	servername = pi.getServerName();
                	rolename = pi.getRoleName();
                	rolelevel = pi.getRoleLevel();	
                }
            	// Target 1 reuses the caller's order id from PayInfo, staying empty when PayInfo
            	// is absent; any other target gets a fresh random UUID.
            	if(target==1){
                    if (pi != null) {
                        outOrderId = pi.getOrderId();	
                    }
                } else {
                	 outOrderId = UUID.randomUUID().toString();
                }
            	OrderRequest task = new OrderRequest();
                // The intent's payType is sent as the order's pay type. The call blocks, hence the
                // background handler, and a null response becomes an order failure on the UI side.
                OrderResponse response = task.createOrder(payType,userName,appid,target,amount,outOrderId,serverid,roleId,ext1,ext2,userid,servername,rolelevel,rolename);
                Message message = obtainUiMessage();
                message.what = msgPayResult;
                message.obj = response;
                message.sendToTarget();
                
                break;
	        }
	        case 17: // query coins
	        {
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
        }else if(resultCode == 3){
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
    	payInProgress = false;
    	// Clearing instance here makes ResultReceiver, including its delayed runnable, ignore any
    	// result that arrives after this point.
    	instance = null;
    	LogUtil.d("cysdk", "weixini plugin pay finish");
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
