/*
 * Pays through PayPal by launching PaypalActivity for a result. The launch is guarded by that
 * activity's static isPaying flag, so a second tap while a payment is open only shows a toast.
 * onActivityResult turns the returned extras into UI. On code 1 it refreshes the cached coin
 * balance, computes bonus coins with this fragment's pay type, and then either shows the result
 * dialog or shows a toast and closes the host activity. Codes 2 and 3 show the returned message.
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
import com.zenlanor.pay.paypal.PaypalActivity;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.data.OrderStore;
import com.zenlanor.sdk.dialog.PayResultDialog;
import com.zenlanor.sdk.util.ResourceIds;
import com.zenlanor.sdk.util.ToastUtil;

public class PaypalPayFragment extends BasePayFragment {

	/**
	 * Matched by the 0x10 case in onActivityResult.
	 */
	private final int requestCode = 0x10;

	public static PaypalPayFragment newInstance(int money, int payTarget) {
		Bundle bundle = new Bundle();
		bundle.putInt("key_input_money", money);
		bundle.putInt("key_pay_target", payTarget);
		bundle.putInt("key_pay_type", 6);
		PaypalPayFragment fragment = new PaypalPayFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected void startPayment(int money, int payTarget, int payType) {
		if (PaypalActivity.isPaying) {
			ToastUtil.show(ResourceIds.string.payInProgress);
		} else {
			// Set before the launch so that a fast second tap sees it and gets the in-progress
			// toast.
			PaypalActivity.isPaying = true;
			Intent intent = new Intent(activity, PaypalActivity.class);
			// Only target and amount are passed; the pay type stays in the fragment arguments.
			intent.putExtra("key_pay_target", payTarget);
			intent.putExtra("key_input_money", money);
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
		btn.setText(getString(ResourceIds.string.paypalPayButton));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or empty results are ignored without any message.
		if (resultCode == Activity.RESULT_OK && data != null) {
			// 响应支付请求结果
			switch (requestCode) {
			case 0x10:
				// An absent pay_result becomes -1 and falls to the default case.
				int res = data.getExtras().getInt("pay_result", -1);
				String resMsg = data.getExtras().getString("pay_msg");
				String outOrderId = data.getExtras().getString("pay_outorderid");
				int payTarget = data.getExtras().getInt("pay_target");
				int payMoney = data.getExtras().getInt("pay_money");
				final int coinNum = data.getExtras().getInt("pay_coin_num");
				switch (res) {
				case 1:
					int addCoinNum = 0;
					// A balance of -1 means none was returned; otherwise the delta is the new
					// balance minus the cached one, for example 80 over 50 gives 30.
					if(coinNum != -1){
						int oldCoinNum = UserSession.getCoinNum();
						addCoinNum = coinNum - oldCoinNum;
						UserSession.getUserInfo().setCoinNum(coinNum);
					}
					
					int coinPresent = CoinPresentCalculator.calculate(6, payMoney);
					// Target 1 shows the dialog with the order id from the reply; other targets
					// show a toast, broadcast the change and finish the host activity.
					if (payTarget == 1) {
						PayResultDialog dialog = new PayResultDialog(activity);
						dialog.setCoinPresent(coinPresent);
						dialog.setOrderId(outOrderId);
						dialog.show();
					} else {
						// The two-line toast is used only when bonus coins were granted.
						if(coinPresent > 0){
							Spanned line1=Html.fromHtml(getString(ResourceIds.string.paySuccess));
							Spanned line2=Html.fromHtml(
									getString(ResourceIds.string.coinPresentMessage, coinPresent, addCoinNum));
							ToastUtil.show(line1, line2);
							
						}else{
							ToastUtil.show(getString(ResourceIds.string.paySuccess));
						}
						//重导UI界面
						activity.sendBroadcast(new Intent(
								"com.zenlanor.sdk.action_user_info_change"));
						//关闭当前页
						activity.finish();
					}
					OrderStore.getInstance().recordPayType(6);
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
