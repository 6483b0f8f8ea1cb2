/*
 * Static entry points shared by the SDK front class. Every public call except isLogin and initLE
 * first runs checkInit, then delegates to SdkContext, UserSession or SdkDispatcher.
 * invokePayActivity records the activity and clears any payment left waiting in the identity and
 * phone-binding screens. It then posts a task to ResultReporter that routes the payment to
 * identity verification, phone binding or direct payment.
 */
package com.zenlanor.sdk.api;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.zenlanor.account.UserSession;
import com.zenlanor.framework.base.LogUtil;
import com.zenlanor.sdk.core.ResultReporter;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.core.SdkSwitches;
import com.zenlanor.sdk.dialog.BindPhoneDialog;
import com.zenlanor.sdk.dialog.IdentityBeforePayActivity;
import com.zenlanor.sdk.util.SdkDispatcher;
import com.zenlanor.sdk.util.ResourceIds;
import com.zenlanor.sdk.util.ToastUtil;

/**
 * CYouSDK类的基类
 * 
 */
public abstract class AbsPlatform {
	
	/**
	 * Throws an unchecked RuntimeException when SdkContext is not initialized, so a caller fails
	 * before any SDK state is read or changed.
	 */
	protected static void checkInit(){
		if (!SdkContext.isInitialized()) {
			throw new RuntimeException("sdk还没有初始化.");
		}
	}

    /**
     * 获取当前用户
     *
     * @return 当前用户，如果为null则表示没有当前用户
     */
    public static User getCurrentUser() {
    	checkInit();
        return UserSession.getCurrentUser();
    }
    
    public static String getVersionName(){
    	checkInit();
    	return SdkContext.getSdkVersionName();
    }
    
    public static void release(boolean killProcess){
    	checkInit();
    	SdkContext.release(killProcess);
    }
    
    public static AbsSDKConfig getSDKConfig(){
    	checkInit();
    	return SdkContext.getSdkConfig();
    }

	/**
     * 唤起SDK支付界面或支付处理流程
     * 
     * @param activity 当前Activity
     * @param payInfo 支付信息
     */
    public static void invokePayActivity(final Activity activity,final PayInfo payInfo){
    	checkInit();
		SdkContext.setActivity(activity);
    	// A null payInfo only shows a toast, and nothing is posted.
    	if(payInfo==null){
			ToastUtil.show(activity.getString(ResourceIds.string.payInfoMissing));
		}else{
			LogUtil.d("cysdk", payInfo.toString());
			// Both pending slots are cleared first so that a payment abandoned earlier in either
			// screen cannot carry over; the posted task then fills only the slot for the screen it
			// opens.
			IdentityBeforePayActivity.pendingPayInfo=null;
			BindPhoneDialog.pendingPayInfo=null;
			ResultReporter.post(new Runnable() {
				
				// Identity is checked first. With both switches non-zero and realNameState not 1,
				// the user sees identity verification, and phone binding is not reached in this
				// call. A switch value of 0 turns its step off.
				@Override
				public void run() {
					// 支付前按开关依次要求实名认证、绑定手机，否则直接支付
					if(SdkSwitches.identityCheckEnabled!=0&&UserSession.getRealNameState()!=1){
						IdentityBeforePayActivity.pendingPayInfo=payInfo;
						Intent intent=new Intent(activity, IdentityBeforePayActivity.class);
						activity.startActivity(intent);
					}else if(SdkSwitches.bindPhoneEnabled!=0&&TextUtils.isEmpty(UserSession.getBindPhoneNum())){
						BindPhoneDialog.pendingPayInfo=payInfo;
						activity.startActivity(new Intent(activity, BindPhoneDialog.class));
					}else{
						// Reached when both switches are 0, or when realNameState is 1 and the
						// bound phone is non-empty.
						SdkDispatcher.pay(activity, payInfo);
					}
				}
			});
			
		}
    }
    
    /**
     * 返回是否已经登陆
     */
    public static boolean isLogin(){
    	return UserSession.isLogin();
    }
    
	public static boolean initLE(String userName,String password,long appid) {
		return SdkDispatcher.initLE(userName, password, appid);
	}

}
