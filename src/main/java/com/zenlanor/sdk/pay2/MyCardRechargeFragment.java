/*
 * Runs the same MyCard flow as the pay fragment and shares the bridge activity's static isPaying
 * flag. It sends its own pay type, uses that type for the bonus calculation and records a
 * different pay type on success. When the inherited rechargeEnabled flag is set, onViewCreated
 * also shows a container whose button opens RechargeActivity on the MyCard recharge tab. In that
 * case setButtonText switches the label to the recharge wording.
 */
package com.zenlanor.sdk.pay2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenlanor.account.UserSession;
import com.zenlanor.pay.CoinPresentCalculator;
import com.zenlanor.pay.mycard.MyCardWebBridgeActivity;
import com.zenlanor.sdk.activity.RechargeActivity;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.data.OrderStore;
import com.zenlanor.sdk.dialog.PayResultDialog;
import com.zenlanor.sdk.util.ResourceIds;
import com.zenlanor.sdk.util.ToastUtil;

public class MyCardRechargeFragment extends BasePayFragment {

	/**
	 * Must stay equal to the 0x10 case in onActivityResult.
	 */
	private final int requestCode = 0x10;
	private LinearLayout container;
	private Button rechargeButton;
	private View hintView;

	public static MyCardRechargeFragment newInstance(int money, int payTarget) {
		Bundle bundle = new Bundle();
		bundle.putInt("key_input_money", money);
		bundle.putInt("key_pay_target", payTarget);
		bundle.putInt("key_pay_type", 107);
		MyCardRechargeFragment fragment = new MyCardRechargeFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// These ids must exist in whichever layout getLayoutId returns, including the simple one,
		// because findViewById returns null for a missing id and the calls below would then fail.
		container = (LinearLayout) view.findViewById(ResourceIds.id.rechargeContainer);
		rechargeButton = (Button) view.findViewById(ResourceIds.id.rechargeButton);
		hintView = view.findViewById(ResourceIds.id.payTipView);

		// The pay tip is hidden on this screen in every case.
		hintView.setVisibility(View.GONE);

		// The container shows only when recharge is enabled, and the click listener is attached
		// under the same condition, so a hidden button never gets one.
		if (rechargeEnabled) {
			container.setVisibility(View.VISIBLE);
		} else {
			container.setVisibility(View.GONE);
		}

		if (rechargeEnabled) {
			rechargeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the separate recharge screen with a plain start rather than for a
					// result, so this fragment gets nothing back from it.
					Intent intent = new Intent(activity,
							RechargeActivity.class);
					intent.putExtra("tabResId",
							ResourceIds.id.myCardRechargeTab);
					startActivity(intent);
				}
			});
		}

	}

	@Override
	protected void startPayment(int money, int payTarget, int payType) {
		// Shares the static flag with MyCardPayFragment, so only one MyCard flow runs at a time
		// across both fragments.
		if (MyCardWebBridgeActivity.isPaying) {
			ToastUtil.show(ResourceIds.string.payInProgress);
		} else {
			MyCardWebBridgeActivity.isPaying = true;
			Intent intent = new Intent(activity, MyCardWebBridgeActivity.class);
			intent.putExtra("key_pay_target", payTarget);
			intent.putExtra("key_input_money", money);
			intent.putExtra("key_pay_type", payType);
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
		// The label follows rechargeEnabled, matching whether the recharge container is shown.
		if (rechargeEnabled) {
			btn.setText(getString(ResourceIds.string.myCardRechargeButton));
		} else {
			btn.setText(getString(ResourceIds.string.myCardPayButton));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Requires RESULT_OK with data; anything else is dropped without a message.
		if (resultCode == Activity.RESULT_OK && data != null) {
			// 响应支付请求结果
			switch (requestCode) {
			case 0x10:
				// A missing pay_result becomes -1 and reaches the default case, which does
				// nothing.
				int res = data.getExtras().getInt("pay_result", -1);
				String resMsg = data.getExtras().getString("pay_msg");
				String outOrderId = data.getExtras().getString("pay_outorderid");
				int payTarget = data.getExtras().getInt("pay_target");
				int payMoney = data.getExtras().getInt("pay_money");
				final int coinNum = data.getExtras().getInt("pay_coin_num");

				switch (res) {
				case 1:
					int addCoinNum = 0;
					// Skips the balance update when the bridge returned -1; otherwise the delta is
					// the new balance minus the cached one, for example 130 over 100 gives 30.
					if (coinNum != -1) {
						int oldCoinNum = UserSession.getCoinNum();
						addCoinNum = coinNum - oldCoinNum;
						UserSession.getUserInfo().setCoinNum(coinNum);
					}

					// The bonus is computed with this fragment's pay type rather than the plain
					// MyCard one.
					int coinPresent = CoinPresentCalculator.calculate(107, payMoney);
					// Only target 1 keeps the activity open and shows the dialog; every other
					// target shows a toast, broadcasts the change and finishes the activity.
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
					// Recorded after either branch, so it runs even when the activity is already
					// finishing.
					OrderStore.getInstance().recordPayType(9); // MyCard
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
