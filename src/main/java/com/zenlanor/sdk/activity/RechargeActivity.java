/*
 * Builds the pay center from the server's pay configs. onCreate posts msgLoadConfigs to the worker
 * thread, handleBackgroundMessage runs PayConfigRequest there and sends the response back as
 * msgConfigs, and handleUiMessage turns that response into tabs. Three switches map each pay type:
 * tabId to a view id, tabLabel to a label and createFragment to a content fragment. A new pay type
 * therefore needs a tabId case and, where the defaults don't fit, cases in the other two. Choosing
 * a tab marks it and swaps in a fresh fragment that is given money and payTarget.
 */
package com.zenlanor.sdk.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlanor.pay.CoinPresentCalculator;
import com.zenlanor.sdk.api.PayInfo;
import com.zenlanor.sdk.base.BaseCommonTitleFragmentActivity;
import com.zenlanor.sdk.core.ResultReporter;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.data.OrderStore;
import com.zenlanor.sdk.pay.PayConfig;
import com.zenlanor.sdk.pay2.ChannelPayFragment;
import com.zenlanor.sdk.pay2.CoinPayFragment;
import com.zenlanor.sdk.pay2.MyCardPayFragment;
import com.zenlanor.sdk.pay2.MyCardRechargeFragment;
import com.zenlanor.sdk.pay2.PaypalPayFragment;
import com.zenlanor.sdk.pay2.UnionPayFragment;
import com.zenlanor.sdk.request.PayConfigRequest;
import com.zenlanor.sdk.util.ResourceIds;
import com.zenlanor.sdk.util.ToastUtil;

import java.util.ArrayList;

/**
 * The pay center: one tab per pay config from the server. key_pay_target 1 pays the game's order
 * (the PayInfo's money, fixed); any other target recharges coins with money the user enters. Opens
 * on the tab of extra tabResId, else on the pay method recorded last. Leaving it without the
 * game's order paid reports pay cancel.
 */
public class RechargeActivity extends BaseCommonTitleFragmentActivity {

	/**
	 * The what codes of the two messages: msgLoadConfigs is handled on the worker thread and
	 * msgConfigs on the UI thread.
	 */
	private final int msgLoadConfigs = 16;
	private final int msgConfigs = 32;

	private int payTarget;
	/**
	 * This is the PayInfo's money only when payTarget is 1. For any other target it stays 0, and
	 * the fragments are given 0.
	 */
	private int money;
	private ViewGroup tabBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.layout.recharge_activity);
		tabBar = (ViewGroup) findViewById(ResourceIds.id.rechargeTabs);
		// If the extra is missing, the default is 2, which is treated as a recharge.
		payTarget = getIntent().getIntExtra("key_pay_target", 2);
		setTitleText(getString(payTarget == 1 ? ResourceIds.string.payCenterTitle
				: ResourceIds.string.rechargeCenterTitle));
		findViewById(ResourceIds.id.rechargeClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (payTarget == 1) {
			money = SdkContext.getPayInfo().getMoney();
		}
		// The config request is handled on the worker thread, and the tabs are built only when its
		// reply comes back to handleUiMessage.
		sendEmptyBackgroundMessage(msgLoadConfigs);
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		if (msg.what == msgLoadConfigs) {
			Message newMsg = obtainUiMessage();
			newMsg.what = msgConfigs;
			newMsg.obj = new PayConfigRequest().query();
			newMsg.sendToTarget();
		}
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		// A reply that arrives after the screen started finishing is dropped, so no tabs or
		// fragments are added to a closing screen.
		if (msg.what != msgConfigs || isFinishing()) {
			return;
		}
		PayConfigRequest.PayConfigResponse resp = (PayConfigRequest.PayConfigResponse) msg.obj;
		if (!resp.isSuccess()) {
			ToastUtil.show(resp.getMessage());
			finish();
			return;
		}
		ArrayList<PayConfig> configs = resp.getPayConfigs();
		// The full list goes to CoinPresentCalculator, including configs that get no tab.
		CoinPresentCalculator.setPayConfigs(configs);
		int wantedTab = getIntent().getIntExtra("tabResId", 0);
		// The recorded value is turned first into a pay type and then into a tab id. For example,
		// recorded 1003 gives pay type 3 and weixinPayTab3, while recorded 2 gives pay type 1 and
		// unionPayTab.
		int lastTab = tabId(recordedPayType(OrderStore.getInstance().getLastPayType()));
		View first = null;
		View wanted = null;
		View last = null;
		for (PayConfig config : configs) {
			final int payType = config.getPayType();
			// A type with no tab id is skipped. So is a later config whose type maps to a tab
			// already in the bar (findViewById finds it), so each tab is added at most once.
			int id = tabId(payType);
			// Coins can't buy coins: a recharge shows no Coins tab.
			if (id == 0 || tabBar.findViewById(id) != null || (payType == 99999 && payTarget != 1)) {
				continue;
			}
			TextView tab = (TextView) getLayoutInflater().inflate(ResourceIds.layout.recharge_tab,
					tabBar, false);
			tab.setId(id);
			tab.setText(tabLabel(payType));
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(v, payType);
				}
			});
			tabBar.addView(tab);
			// first is the first tab added, wanted is the tab whose id equals extra tabResId, and
			// last is the tab of the recorded pay type. With tabResId missing (0), wanted stays
			// null, because any tab added has a non-zero id.
			first = first == null ? tab : first;
			wanted = id == wantedTab ? tab : wanted;
			last = id == lastTab ? tab : last;
		}
		// The order of preference is wanted, then last, then first. For example, with no tabResId
		// and a recorded 6 whose tab is shown, the PayPal tab opens.
		View open = wanted != null ? wanted : (last != null ? last : first);
		// If no config gave a tab, the bar is empty and the screen closes with a toast. finish
		// still applies its pay-cancel check.
		if (open == null) {
			ToastUtil.show(ResourceIds.string.noPayMethod);
			finish();
		} else {
			// performClick runs the tab's listener, so opening a tab goes through selectTab just
			// as a tap does.
			open.performClick();
		}
	}

	private void selectTab(View tab, int payType) {
		// Only the given tab is marked selected, and every other child is unmarked.
		for (int i = 0; i < tabBar.getChildCount(); i++) {
			tabBar.getChildAt(i).setSelected(tabBar.getChildAt(i) == tab);
		}
		// A new fragment is made on every selection, including a tap on the tab that is already
		// open, and it replaces whatever is in rechargeContent.
		getFragmentManager().beginTransaction()
				.replace(ResourceIds.id.rechargeContent, createFragment(payType)).commit();
	}

	private Fragment createFragment(int payType) {
		switch (payType) {
		case 99999:
			return CoinPayFragment.newInstance(money, payTarget);
		case 1:
			return UnionPayFragment.newInstanceWithSubType(money, payTarget, 0);
		case 106:
			return MyCardPayFragment.newInstance(money, payTarget);
		case 107:
			return MyCardRechargeFragment.newInstance(money, payTarget);
		case 6:
			return PaypalPayFragment.newInstance(money, payTarget);
		// Types without their own case, such as 3, 12 or 30, open ChannelPayFragment, and the pay
		// type is passed on.
		default:
			return ChannelPayFragment.newInstance(money, payTarget, payType);
		}
	}

	/** The pay type of a value the fragments record in OrderStore. */
	private static int recordedPayType(int recorded) {
		// Recorded 0 becomes 99999; 2 and 3 become 1; 8 and 9 become 106 and 107; 1003 and 1008
		// lose 1000 to become 3 and 8. Any other value passes through unchanged. So recorded 3
		// means UnionPay, not type 3, and a value with no tab gives lastTab 0, which matches no
		// tab.
		switch (recorded) {
		case 0:
			return 99999;
		case 2:
		case 3:
			return 1;
		case 8:
			return 106;
		case 9:
			return 107;
		case 1003:
		case 1008:
			return recorded - 1000;
		default:
			return recorded;
		}
	}

	/** The tab's view id of a pay type, 0 for a type the pay center has no tab for. */
	private static int tabId(int payType) {
		switch (payType) {
		case 99999: return ResourceIds.id.coinPayTab;
		case 1: return ResourceIds.id.unionPayTab;
		case 106: return ResourceIds.id.myCardPayTab;
		case 107: return ResourceIds.id.myCardRechargeTab;
		case 6: return ResourceIds.id.paypalPayTab;
		case 3: return ResourceIds.id.weixinPayTab3;
		case 13: return ResourceIds.id.weixinPayTab13;
		case 8: return ResourceIds.id.weixinPayTab8;
		case 202: return ResourceIds.id.weixinPayTab202;
		case 16: return ResourceIds.id.weixinPayTab16;
		case 20: return ResourceIds.id.weixinPayTab20;
		case 201: return ResourceIds.id.alipayTab201;
		case 12: return ResourceIds.id.alipayTab12;
		case 30: return ResourceIds.id.phoneCardTab;
		default: return 0;
		}
	}

	private static int tabLabel(int payType) {
		// 201 and 12 read as Alipay. Every other type not listed, including 3, 8, 13, 16, 20 and
		// 202, gets the Weixin label.
		switch (payType) {
		case 99999: return ResourceIds.string.tabCoin;
		case 1: return ResourceIds.string.tabUnion;
		case 106: return ResourceIds.string.tabMyCard;
		case 107: return ResourceIds.string.tabMyCardRecharge;
		case 6: return ResourceIds.string.tabPaypal;
		case 201:
		case 12: return ResourceIds.string.tabAlipay;
		case 30: return ResourceIds.string.tabPhoneCard;
		default: return ResourceIds.string.tabWeixin;
		}
	}

	@Override
	public void finish() {
		// After the first finish call isFinishing() is true, so a second call, such as a double
		// tap on close, reports nothing more. A recharge never reports a cancel.
		if (payTarget == 1 && !isFinishing()) {
			PayInfo payInfo = SdkContext.getPayInfo();
			String paidId = OrderStore.getInstance().getLastOrderId();
			// Cancel (5) is reported unless OrderStore's last order id equals the PayInfo's order
			// id. A missing PayInfo or no recorded order counts as not paid.
			if (payInfo == null || paidId == null || !paidId.equals(payInfo.getOrderId())) {
				ResultReporter.report(5, null);
			}
		}
		super.finish();
	}
}
