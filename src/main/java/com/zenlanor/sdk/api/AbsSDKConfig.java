/*
 * Settings the game supplies by subclassing. App id, key, channel, orientation and server URL must
 * be given, while SDK type, region, brand and pay mode default to 0 unless overridden.
 */
package com.zenlanor.sdk.api;

/**
 * SDK配置, 由游戏提供
 */
public abstract class AbsSDKConfig {

	public abstract long getAppId();

	public abstract String getAppKey();

	public abstract String getChannelId();

	/**
	 * @return 0 横屏, 1 竖屏
	 */
	public abstract int getOrientation();

	/**
	 * @return 服务器地址, 以/结尾
	 */
	public abstract String getServerUrl();

	public int getSdkType() {
		return 0;
	}

	public int getRegion() {
		return 0;
	}

	public int getSdkBrand() {
		return 0;
	}

	/**
	 * @return 0 简洁支付界面
	 */
	public int getPayMode() {
		return 0;
	}
}
