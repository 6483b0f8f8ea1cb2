package com.zenlanor.sdk.api;

/**
 * SDK配置, 由游戏提供
 */
public abstract class AbsSDKConfig {

	/** 横屏 */
	public static final int ORIENTATION_LANDSCAPE = 0;
	/** 竖屏 */
	public static final int ORIENTATION_PORTRAIT = 1;

	public abstract long getAppId();

	public abstract String getAppKey();

	public abstract String getChannelId();

	/**
	 * @return ORIENTATION_LANDSCAPE 或 ORIENTATION_PORTRAIT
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
