/*
 * Mirrors the SDK's generated R class. Each constant copies the id of the string, layout or view
 * resource with the same name, so other code can refer to ResourceIds instead of R. The nested
 * classes keep R's lowercase names, so ResourceIds.string.x reads just like R.string.x. Renaming
 * or deleting a resource breaks the matching line here at compile time, so both places must change
 * together.
 */
package com.zenlanor.sdk.util;

import com.zenlanor.sdk.R;

/**
 * The SDK's resource ids, read from the R that aapt generates for com.zenlanor.sdk.
 */
public final class ResourceIds {

	/**
	 * String resource ids. Each field must name a string that exists in the SDK's resources, and
	 * the field name always equals the R name so a search for one finds the other.
	 */
	public static final class string {
		public static final int payCenterTitle = R.string.payCenterTitle;
		public static final int rechargeCenterTitle = R.string.rechargeCenterTitle;
		public static final int noPayMethod = R.string.noPayMethod;
		public static final int payMoneyFixed = R.string.payMoneyFixed;
		public static final int payMoneyEnter = R.string.payMoneyEnter;
		public static final int payMoneyInvalid = R.string.payMoneyInvalid;
		/**
		 * The tab* strings form one group of labels. A new pay tab label goes here under the same
		 * name as its resource.
		 */
		public static final int tabCoin = R.string.tabCoin;
		public static final int tabUnion = R.string.tabUnion;
		public static final int tabMyCard = R.string.tabMyCard;
		public static final int tabMyCardRecharge = R.string.tabMyCardRecharge;
		public static final int tabPaypal = R.string.tabPaypal;
		public static final int tabWeixin = R.string.tabWeixin;
		public static final int tabAlipay = R.string.tabAlipay;
		public static final int tabPhoneCard = R.string.tabPhoneCard;
		public static final int coinNotEnoughTitle = R.string.coinNotEnoughTitle;
		public static final int coinNotEnoughMessage = R.string.coinNotEnoughMessage;
		public static final int payResultOrder = R.string.payResultOrder;
		public static final int payResultPresent = R.string.payResultPresent;
		public static final int identityMissing = R.string.identityMissing;
		public static final int phoneMissing = R.string.phoneMissing;
		public static final int loadingMessage = R.string.loadingMessage;
		public static final int errorMessage = R.string.errorMessage;
		/**
		 * Strings with the chan prefix sit beside the chan_phone_card_fields layout and the
		 * chanCard* view ids, and all keep the same prefix.
		 */
		public static final int chanWeixinPayButton = R.string.chanWeixinPayButton;
		public static final int chanAlipayPayButton = R.string.chanAlipayPayButton;
		public static final int chanPhoneCardPayButton = R.string.chanPhoneCardPayButton;
		public static final int loginFieldEmpty = R.string.loginFieldEmpty;
		public static final int loginCancelled = R.string.loginCancelled;
		public static final int autoLoginMessage = R.string.autoLoginMessage;
		public static final int loginInProgress = R.string.loginInProgress;
		public static final int networkUnavailable = R.string.networkUnavailable;
		public static final int payInfoMissing = R.string.payInfoMissing;
		public static final int requestFailed = R.string.requestFailed;
		public static final int coinPayButton = R.string.coinPayButton;
		public static final int coinPresentMessage = R.string.coinPresentMessage;
		/**
		 * This is a separate resource from coinPresentMessage, despite the similar name, because
		 * it reads its own R field. Neither can stand in for the other.
		 */
		public static final int coin_present_message = R.string.coin_present_message;
		public static final int coin_query_failed = R.string.coin_query_failed;
		public static final int iab_setup_failed = R.string.iab_setup_failed;
		public static final int loading = R.string.loading;
		public static final int myCardPayButton = R.string.myCardPayButton;
		public static final int myCardRechargeButton = R.string.myCardRechargeButton;
		public static final int orderCreateFailed = R.string.orderCreateFailed;
		public static final int payCancelled = R.string.payCancelled;
		public static final int payCancelledByUser = R.string.payCancelledByUser;
		public static final int payFailed = R.string.payFailed;
		public static final int payInProgress = R.string.payInProgress;
		public static final int payLoading = R.string.payLoading;
		public static final int payQueryFailed = R.string.payQueryFailed;
		public static final int paySuccess = R.string.paySuccess;
		/**
		 * The underscore pay_* fields are distinct ids from the camelCase pay fields above. Each
		 * reads its own R entry, so both spellings must exist as resources.
		 */
		public static final int pay_cancel = R.string.pay_cancel;
		public static final int pay_failed = R.string.pay_failed;
		public static final int pay_loading = R.string.pay_loading;
		public static final int pay_order_failed = R.string.pay_order_failed;
		public static final int pay_progress = R.string.pay_progress;
		public static final int pay_request_failed = R.string.pay_request_failed;
		public static final int pay_result_unknown = R.string.pay_result_unknown;
		public static final int pay_success = R.string.pay_success;
		public static final int pay_success_title = R.string.pay_success_title;
		public static final int paypalPayButton = R.string.paypalPayButton;
		public static final int unionPayButton = R.string.unionPayButton;
		public static final int unionPayButtonAlt = R.string.unionPayButtonAlt;
		public static final int weixin_pay_failed = R.string.weixin_pay_failed;
	}

	/**
	 * Layout resource ids. aapt names each R.layout field after its layout file, so these names
	 * follow the file names.
	 */
	public static final class layout {
		public static final int recharge_activity = R.layout.recharge_activity;
		public static final int recharge_tab = R.layout.recharge_tab;
		public static final int identity_before_pay = R.layout.identity_before_pay;
		public static final int bind_phone_dialog = R.layout.bind_phone_dialog;
		public static final int chan_phone_card_fields = R.layout.chan_phone_card_fields;
		/**
		 * The zl_ prefix is part of the file names and stays as it is.
		 */
		public static final int zl_activity_login = R.layout.zl_activity_login;
		public static final int zl_activity_auto_login = R.layout.zl_activity_auto_login;
		public static final int activity_mycard_web = R.layout.activity_mycard_web;
		public static final int payLayout = R.layout.payLayout;
		public static final int payLayoutSimple = R.layout.payLayoutSimple;
	}

	/**
	 * View ids that the layouts declare. Each field needs a matching id in some layout or values
	 * file, or R has no such field.
	 */
	public static final class id {
		public static final int title_text = R.id.title_text;
		public static final int rechargeTabs = R.id.rechargeTabs;
		public static final int rechargeContent = R.id.rechargeContent;
		public static final int rechargeClose = R.id.rechargeClose;
		public static final int payMoneyText = R.id.payMoneyText;
		public static final int payMoneyInput = R.id.payMoneyInput;
		public static final int payButton = R.id.payButton;
		public static final int realNameInput = R.id.realNameInput;
		public static final int idNumberInput = R.id.idNumberInput;
		public static final int identitySubmit = R.id.identitySubmit;
		public static final int phoneInput = R.id.phoneInput;
		public static final int bindPhoneSubmit = R.id.bindPhoneSubmit;
		public static final int coinPayTab = R.id.coinPayTab;
		public static final int unionPayTab = R.id.unionPayTab;
		public static final int myCardPayTab = R.id.myCardPayTab;
		public static final int paypalPayTab = R.id.paypalPayTab;
		/**
		 * The numeric suffixes on the weixin and alipay tab ids are part of the declared names.
		 * Keep them exactly when adding or moving a tab.
		 */
		public static final int weixinPayTab3 = R.id.weixinPayTab3;
		public static final int weixinPayTab13 = R.id.weixinPayTab13;
		public static final int weixinPayTab8 = R.id.weixinPayTab8;
		public static final int weixinPayTab202 = R.id.weixinPayTab202;
		public static final int weixinPayTab16 = R.id.weixinPayTab16;
		public static final int weixinPayTab20 = R.id.weixinPayTab20;
		public static final int alipayTab201 = R.id.alipayTab201;
		public static final int alipayTab12 = R.id.alipayTab12;
		public static final int phoneCardTab = R.id.phoneCardTab;
		/**
		 * These ids go with the chan_phone_card_fields layout and the chan strings, and share
		 * their prefix.
		 */
		public static final int chanCardType = R.id.chanCardType;
		public static final int chanCardNum = R.id.chanCardNum;
		public static final int chanCardPwd = R.id.chanCardPwd;
		/**
		 * Login view ids. They sit with the zl_activity_login and zl_activity_auto_login layouts
		 * listed above.
		 */
		public static final int loginAccount = R.id.loginAccount;
		public static final int loginPassword = R.id.loginPassword;
		public static final int loginButton = R.id.loginButton;
		public static final int autoLoginText = R.id.autoLoginText;
		public static final int myCardRechargeTab = R.id.myCardRechargeTab;
		public static final int payTipView = R.id.payTipView;
		public static final int progress_bar = R.id.progress_bar;
		public static final int rechargeButton = R.id.rechargeButton;
		public static final int rechargeContainer = R.id.rechargeContainer;
		public static final int web_view = R.id.web_view;
	}
}
