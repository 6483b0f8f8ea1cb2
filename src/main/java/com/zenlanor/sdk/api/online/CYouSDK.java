/*
 * Public face of the SDK, built on AbsPlatform. init hands the context, config, listener and this
 * class's version code and name to SdkContext. invokeLogin opens the login screen when no cached
 * user exists; otherwise it posts a start of AutoLoginActivity through ResultReporter.
 * SdkContext.isLoggingIn stops repeated taps: it is set here, and until it is false again, further
 * calls only show a toast.
 */
package com.zenlanor.sdk.api.online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenlanor.account.UserCache;
import com.zenlanor.sdk.activity.AutoLoginActivity;
import com.zenlanor.sdk.api.AbsPlatform;
import com.zenlanor.sdk.api.AbsSDKConfig;
import com.zenlanor.sdk.api.ISDKEventHandler;
import com.zenlanor.sdk.api.RoleInfo;
import com.zenlanor.sdk.api.User;
import com.zenlanor.sdk.core.CrashReporter;
import com.zenlanor.sdk.core.ResultReporter;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.util.SdkDispatcher;
import com.zenlanor.sdk.util.NetworkChecker;
import com.zenlanor.sdk.util.ResourceIds;
import com.zenlanor.sdk.util.ToastUtil;

public class CYouSDK extends AbsPlatform{
    
    private static final int SDK_VERSION_CODE = 166;
    private static final String SDK_VERSION_NAME = "1.6.6";
    
    private static boolean isSetExceptionHandler=false;

    /**
     * 初始化SDK,必须首先调用
     * @param context Application context
     * @param sdkConfig SDK配置内容
     * @param eventListener 监听事件
     */
    public static void init(Context context, AbsSDKConfig sdkConfig, ISDKEventHandler eventListener) {

    	SdkContext.init(context, sdkConfig,SDK_VERSION_CODE ,SDK_VERSION_NAME,eventListener);
    	
    }
    
    
    /**
     * Synchronized on the class, so the isLoggingIn check-and-set and the one-time handler install
     * cannot interleave across threads.
     */
    public static synchronized void invokeLogin(final Activity activity) {
    	checkInit();
		SdkContext.setActivity(activity);
		// Runs before the network check, so it happens even when the call then stops for lack of a
		// network.
		SdkDispatcher.prepareLogin();
        if(!NetworkChecker.isNetworkAvailable(activity)){
        	ToastUtil.show(activity.getString(ResourceIds.string.networkUnavailable));
        	return;
        }
        // Installs CrashReporter as the process-wide default uncaught-exception handler once. The
        // flag is set only after the network check passes, so an offline first call installs
        // nothing.
        if(!isSetExceptionHandler){
    	    isSetExceptionHandler=true;
    	    Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());
        }
        if(activity==null||activity.isFinishing()){
        	return;
        }
        if(SdkContext.isLoggingIn){
        	ToastUtil.show(activity.getString(ResourceIds.string.loginInProgress));
        	return;//正在登陆就不要点了
        }
        // Set before a path is chosen, and both branches leave it true. loginName and loginToken
        // are emptied so no value from an earlier login remains.
        SdkContext.isLoggingIn=true;
        SdkContext.loginName="";
        SdkContext.loginToken="";
        final User cacheUser= UserCache.getCachedUser();
    	if(cacheUser==null){//数据为空
    		SdkDispatcher.showLogin(activity);
        }else{//数据不为空->自动登录
        	ResultReporter.post(new Runnable() {
				@Override
				public void run() {
					activity.startActivity(new Intent(activity,AutoLoginActivity.class));
				}
			});
        }

    }
    
    /**
     * 提交角色信息
     * @param roleInfo
     */
    public static void submitRoleInfo(RoleInfo roleInfo){
    	SdkDispatcher.submitRoleInfo(roleInfo);
    }

}
