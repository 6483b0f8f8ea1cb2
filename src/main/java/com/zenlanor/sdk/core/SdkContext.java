/*
 * Holds the SDK's process-wide state in static fields: init stores the application context,
 * config, version and event handler and marks the SDK initialised; release clears the handler,
 * activity, pay info and login flag but keeps context, config and version. Config getters read
 * through to the stored AbsSDKConfig.
 */
package com.zenlanor.sdk.core;

import android.app.Activity;
import android.content.Context;

import com.zenlanor.sdk.api.AbsSDKConfig;
import com.zenlanor.sdk.api.ISDKEventHandler;
import com.zenlanor.sdk.api.PayInfo;

/**
 * SDK的全局状态: 配置、版本、事件回调、当前Activity和当前支付信息
 */
public class SdkContext {

	/** 登录流程进行中; 登录流程在每个结果上清除 */
	public static volatile boolean isLoggingIn = false;
	public static String loginName = "";
	public static String loginToken = "";

	private static Context context;
	private static AbsSDKConfig sdkConfig;
	private static int sdkVersionCode;
	private static String sdkVersionName;
	private static ISDKEventHandler eventHandler;
	private static Activity activity;
	private static PayInfo payInfo;
	private static volatile boolean initialized = false;

	public static void init(Context ctx, AbsSDKConfig config, int versionCode, String versionName,
			ISDKEventHandler handler) {
		// Stores the application context, so no activity passed in is kept alive by it.
		context = ctx.getApplicationContext();
		sdkConfig = config;
		sdkVersionCode = versionCode;
		sdkVersionName = versionName;
		eventHandler = handler;
		// Set last: the volatile write publishes the fields above to any thread that sees
		// isInitialized() return true.
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * 释放SDK; killProcess为true时结束进程
	 */
	public static void release(boolean killProcess) {
		// loginName, loginToken, context and config are left as they were.
		initialized = false;
		isLoggingIn = false;
		eventHandler = null;
		activity = null;
		payInfo = null;
		if (killProcess) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	public static AbsSDKConfig getSdkConfig() {
		return sdkConfig;
	}

	public static void setActivity(Activity act) {
		activity = act;
	}

	public static Activity getActivity() {
		return activity;
	}

	public static Context getContext() {
		return context;
	}

	public static ISDKEventHandler getEventHandler() {
		return eventHandler;
	}

	/**
	 * Needs init first: before it sdkConfig is null and each config getter throws
	 * NullPointerException.
	 */
	public static long getAppId() {
		return sdkConfig.getAppId();
	}

	public static String getAppKey() {
		return sdkConfig.getAppKey();
	}

	public static String getChannelId() {
		return sdkConfig.getChannelId();
	}

	public static int getSdkType() {
		return sdkConfig.getSdkType();
	}

	public static int getSdkVersionCode() {
		return sdkVersionCode;
	}

	public static String getSdkVersionName() {
		return sdkVersionName;
	}

	public static int getRegion() {
		return sdkConfig.getRegion();
	}

	public static int getSdkBrand() {
		return sdkConfig.getSdkBrand();
	}

	public static int getPayMode() {
		return sdkConfig.getPayMode();
	}

	public static PayInfo getPayInfo() {
		return payInfo;
	}

	public static void setPayInfo(PayInfo info) {
		payInfo = info;
	}
}
