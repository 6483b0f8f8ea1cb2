/*
 * Pays through MyCard by starting MyCardWebBridgeActivity for a result and handling its reply.
 * startPayment checks the bridge activity's static isPaying flag so that only one payment runs at
 * a time. onActivityResult reads the result extras. Code 1 updates the cached coin balance, works
 * out the bonus coins, and then either shows the result dialog or shows a toast and closes the
 * host activity. Codes 2 and 3 only show the returned message.
 */
package com.zenlanor.sdk.pay2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.Button;

import com.zenlanor.account.UserSession;
import com.zenlanor.pay.CoinPresentCalculator;
import com.zenlanor.pay.mycard.MyCardWebBridgeActivity;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.data.OrderStore;
import com.zenlanor.sdk.dialog.PayResultDialog;
import com.zenlanor.sdk.util.ResourceIds;
import com.zenlanor.sdk.util.ToastUtil;

public class MyCardPayFragment extends BasePayFragment {

	/**
	 * Request code matched by the 0x10 case in onActivityResult; the two must change together.
	 */
	private final int requestCode = 0x10;

	public static MyCardPayFragment newInstance(int money, int payTarget) {
		Bundle bundle = new Bundle();
		bundle.putInt("key_input_money", money);
		bundle.putInt("key_pay_target", payTarget);
		bundle.putInt("key_pay_type", 106);
		MyCardPayFragment fragment = new MyCardPayFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected void startPayment(int money, int payTarget, int payType) {
		// The flag is static on the bridge activity, so it also blocks a payment started from
		// MyCardRechargeFragment, which uses the same activity.
		if (MyCardWebBridgeActivity.isPaying) {
			ToastUtil.show(ResourceIds.string.payInProgress);
		} else {
			MyCardWebBridgeActivity.isPaying = true;
			Intent intent = new Intent(activity, MyCardWebBridgeActivity.class);
			intent.putExtra("key_pay_target", payTarget);
			intent.putExtra("key_input_money", money);
			intent.putExtra("key_pay_type", payType);
			// Sends the pay type to the bridge activity as well, unlike the PayPal and UnionPay
			// fragments, which send only target and amount.
			startActivityForResult(intent, requestCode);
		}
	}

	@Override
	protected int getLayoutId() {
		int layoutId = ResourceIds.layout.payLayout;
		if (SdkContext.getPayMode() == 0) {
			layoutId = ResourceIds.layout.payLayoutSimple;
		}
		return layoutId;
	}

	@Override
	protected void setButtonText(Button btn) {
		btn.setText(getString(ResourceIds.string.myCardPayButton));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results and missing data are ignored entirely, so no message is shown for
		// them.
		if (resultCode == Activity.RESULT_OK && data != null) {
			// 响应支付请求结果
			switch (requestCode) {
			case 0x10:
				// A reply without pay_result defaults to -1 and falls to the default case, which
				// does nothing.
				int res = data.getExtras().getInt("pay_result", -1);
				String resMsg = data.getExtras().getString("pay_msg");
				String outOrderId = data.getExtras().getString("pay_outorderid");
				int payTarget = data.getExtras().getInt("pay_target");
				int payMoney = data.getExtras().getInt("pay_money");
				final int coinNum = data.getExtras().getInt("pay_coin_num");

				switch (res) {
				case 1:
					int addCoinNum = 0;
					// A value of -1 means no new balance was returned, so the balance is left
					// alone and the delta stays 0; for example, 120 returned over a cached 100
					// gives a delta of 20 for the bonus message.
					if (coinNum != -1) {
						int oldCoinNum = UserSession.getCoinNum();
						addCoinNum = coinNum - oldCoinNum;
						UserSession.getUserInfo().setCoinNum(coinNum);
					}

					int coinPresent = CoinPresentCalculator.calculate(106, payMoney);
					// Target 1 shows the result dialog and keeps the activity open; other targets
					// show a toast, broadcast the user-info change and finish the activity.
					if (payTarget == 1) {
						PayResultDialog dialog = new PayResultDialog(activity);
						dialog.setCoinPresent(coinPresent);
						dialog.setOrderId(outOrderId);
						dialog.show();
					} else {
						if (coinPresent > 0) {
							Spanned line1 = Html
									.fromHtml(getString(ResourceIds.string.paySuccess));
							Spanned line2 = Html.fromHtml(getString(
									ResourceIds.string.coinPresentMessage, coinPresent,
									addCoinNum));
							ToastUtil.show(line1, line2);

						} else {
							ToastUtil.show(getString(ResourceIds.string.paySuccess));
						}
						// 重导UI界面
						activity.sendBroadcast(new Intent(
								"com.zenlanor.sdk.action_user_info_change"));
						// 关闭当前页
						activity.finish();
					}
					OrderStore.getInstance().recordPayType(8); // MyCard
					break;
				case 2:
					if (!TextUtils.isEmpty(resMsg))
						ToastUtil.show(resMsg);
					break;
				case 3:
					if (!TextUtils.isEmpty(resMsg))
						ToastUtil.show(resMsg);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}

}
