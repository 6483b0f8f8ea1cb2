package com.zenlanor.sdk.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zenlanor.pay.CoinPresentCalculator;
import com.zenlanor.pay.iab.BillingActivity;
import com.zenlanor.pay.mycard.MyCardWebBridgeActivity;
import com.zenlanor.sdk.activity.RechargeActivity;
import com.zenlanor.sdk.core.ResultReporter;
import com.zenlanor.sdk.pay.PayConfig;
import com.zenlanor.sdk.request.LoginRequest;
import com.zenlanor.sdk.request.PayConfigRequest;
import com.zenlanor.account.UserCache;
import com.zenlanor.account.UserSession;
import com.zenlanor.framework.base.LogUtil;
import com.zenlanor.sdk.activity.LoginActivity;
import com.zenlanor.sdk.api.PayInfo;
import com.zenlanor.sdk.api.RoleInfo;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.pay.BaseResult;
import com.zenlanor.sdk.request.RoleInfoRequest;

import java.util.ArrayList;

/**
 * The SDK's entry points behind CYouSDK: login, pay, role info, plug-in checks and the device facts
 * that stats send.
 */
public class SdkDispatcher {

	/**
	 * 不打开界面, 用给定的账号密码和appid登录. 在调用线程上请求, 服务器接受时为true
	 */
	public static boolean initLE(String userName, String password, long appid) {
		// Returns false before SdkContext is set up, without calling the server.
		if (!SdkContext.isInitialized()) {
			return false;
		}
		// Blocks the calling thread for the whole login request.
		LoginRequest.LoginResponse resp = LoginActivity.login(userName, password, appid);
		if (resp.isSuccess()) {
			// The session and the cache are set only on success; a failed login leaves the
			// previous user in place.
			UserSession.setUser(resp.getUser());
			UserCache.save(resp.getUser());
		}
		return resp.isSuccess();
	}

	public static void prepareLogin() {
		LogUtil.d("cysdk", "login requested, logged in: " + UserSession.isLogin());
	}

	public static void showLogin(Activity activity) {
		activity.startActivity(new Intent(activity, LoginActivity.class));
	}

	/**
	 * Keeps the PayInfo in SdkContext, reads the pay configs off the main thread and opens the pay
	 * center, or the channel itself where the configs offer only Google Play (19) or only MyCard
	 * (106/107).
	 */
	public static void pay(final Activity activity, final PayInfo payInfo) {
		// The PayInfo is stored before the thread starts, so screens opened later can read it.
		SdkContext.setPayInfo(payInfo);
		new Thread(new Runnable() {
			@Override
			public void run() {
				PayConfigRequest.PayConfigResponse resp = new PayConfigRequest().query();
				// A failed request passes null, not an empty list.
				final ArrayList<PayConfig> configs = resp != null && resp.isSuccess() ? resp.getPayConfigs() : null;
				ResultReporter.post(new Runnable() {
					@Override
					public void run() {
						openPayScreen(activity, payInfo, configs);
					}
				});
			}
		}).start();
	}

	private static void openPayScreen(Activity activity, PayInfo payInfo, ArrayList<PayConfig> configs) {
		// Both flags start true only for a non-empty list and are ANDed over every config. Null or
		// empty therefore opens the pay center.
		boolean onlyIab = configs != null && !configs.isEmpty();
		boolean onlyMyCard = onlyIab;
		if (configs != null) {
			// The configs are handed over before any screen is started.
			CoinPresentCalculator.setPayConfigs(configs);
			for (PayConfig config : configs) {
				onlyIab &= config.getPayType() == 19;
				onlyMyCard &= config.getPayType() == 106 || config.getPayType() == 107;
			}
		}
		Intent intent;
		if (onlyIab) {
			intent = new Intent(activity, BillingActivity.class);
		} else if (onlyMyCard) {
			// onlyMyCard implies a non-empty list, so get(0) exists. Example: {106, 107} opens
			// MyCard with 106, {19} opens billing, and {19, 106} opens the pay center.
			intent = MyCardWebBridgeActivity.createIntent(activity, payInfo, configs.get(0).getPayType());
		} else {
			// A failed config request opens the pay center too, which reads them again and says why.
			intent = new Intent(activity, RechargeActivity.class);
			intent.putExtra("key_pay_target", 1);
		}
		activity.startActivity(intent);
	}

	/** Sends the role info of the current user to the server on a background thread. */
	public static void submitRoleInfo(final RoleInfo roleInfo) {
		// A null roleInfo is ignored, because RoleInfoRequest reads its fields.
		if (roleInfo == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				BaseResult result = new RoleInfoRequest().submit(roleInfo);
				LogUtil.d("cysdk", "submitRoleInfo: " + result.isSuccess());
			}
		}).start();
	}

	/** @return the device id, "" where it may not be read (no READ_PHONE_STATE, newer Android) */
	@SuppressWarnings("deprecation")
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static String getImei(Context context) {
		try {
			// Without the permission, or where the call is refused, the exception gives "".
			String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}

	/** @return the id that needs no permission: Settings.Secure.ANDROID_ID, "" when none */
	@SuppressLint("HardwareIds")
	public static String getImei3(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	/** @return 0 no network, 1 wifi, 2 any other (mobile) */
	@SuppressWarnings("deprecation")
	public static int getNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Any connected type other than wifi counts as 2.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	@SuppressWarnings("deprecation")
	public static int getAppVersionCode(Context context) {
		try {
			// A lookup failure gives 0.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getAppVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	public static int getSdkInt() {
		return Build.VERSION.SDK_INT;
	}

	/** True when the plug-in app is installed at versionCode or newer. */
	@SuppressWarnings("deprecation")
	public static boolean isPluginInstalled(Activity activity, String packageName, int versionCode) {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(packageName, 0);
			// The check is inclusive, so an installed version equal to versionCode passes.
			return info.versionCode >= versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Brings the paying activity back to the top of its task, closing the plug-in's screens that were
	 * started above it.
	 */
	public static void clearPluginState(Activity activity) {
		Intent intent = new Intent(activity, activity.getClass());
		// With CLEAR_TOP and SINGLE_TOP the existing instance gets the intent and the activities
		// above it are closed, instead of a new copy being started.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
	}
}
