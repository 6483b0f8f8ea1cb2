/*
 * Pays through UnionPayActivity for a result, using the same static isPaying guard and result
 * handling as the other launched payment fragments. The subType field, set only by
 * newInstanceWithSubType, picks the button label and the pay type recorded after success. The
 * bonus calculation uses the fixed pay type regardless of subType.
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
import com.zenlanor.pay.union.UnionPayActivity;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.data.OrderStore;
import com.zenlanor.sdk.dialog.PayResultDialog;
import com.zenlanor.sdk.util.ResourceIds;
import com.zenlanor.sdk.util.ToastUtil;

public class UnionPayFragment extends BasePayFragment {

	private final int requestCode = 0x10;
	/**
	 * A value of 1 selects the alternate label and recorded type; any other value uses the default
	 * ones.
	 */
	private int subType;

	/**
	 * Builds the arguments like the other payment fragments and assigns subType directly on the
	 * new instance.
	 */
	public static UnionPayFragment newInstanceWithSubType(int money,
			int payTarget, int subType) {
		Bundle bundle = new Bundle();
		bundle.putInt("key_input_money", money);
		bundle.putInt("key_pay_target", payTarget);
		bundle.putInt("key_pay_type", 1);
		UnionPayFragment fragment = new UnionPayFragment();
		fragment.subType = subType;
		fragment.setArguments(bundle);
		return fragment;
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
	protected void startPayment(int money, int payTarget, int payType) {
		if (UnionPayActivity.isPaying) {
			ToastUtil.show(ResourceIds.string.payInProgress);
		} else {
			// Set before the launch so that a second tap gets the in-progress toast.
			UnionPayActivity.isPaying = true;
			Intent intent = new Intent(activity, UnionPayActivity.class);
			intent.putExtra("key_pay_target", payTarget);
			intent.putExtra("key_input_money", money);
			startActivityForResult(intent, requestCode);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK with data is processed.
		if (resultCode == Activity.RESULT_OK && data != null) {
			// 响应支付请求结果
			switch (requestCode) {
			case 0x10:
				// The -1 default sends a reply without pay_result to the default case.
				int res = data.getExtras().getInt("pay_result", -1);
				String resMsg = data.getExtras().getString("pay_msg");
				String outOrderId = data.getExtras().getString("pay_outorderid");
				int payTarget = data.getExtras().getInt("pay_target");
				int payMoney = data.getExtras().getInt("pay_money");
				final int coinNum = data.getExtras().getInt("pay_coin_num");
				switch (res) {
				case 1:
					int addCoinNum = 0;
					// When a balance comes back, the delta is the new balance minus the cached
					// one, for example 200 over 150 gives 50; with -1 the delta stays 0.
					if(coinNum != -1){
						int oldCoinNum = UserSession.getCoinNum();
						addCoinNum = coinNum - oldCoinNum;
						UserSession.getUserInfo().setCoinNum(coinNum);
					}
					
					// The bonus uses the fixed pay type whatever the subType.
					int coinPresent = CoinPresentCalculator.calculate(1, payMoney);
					if (payTarget == 1) {
						PayResultDialog dialog = new PayResultDialog(activity);
						dialog.setCoinPresent(coinPresent);
						dialog.setOrderId(outOrderId);
						dialog.show();
					} else {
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
					// subType 1 records one pay type and every other value records another; this
					// runs for both targets.
					if (subType == 1) {
						OrderStore.getInstance().recordPayType(2);
					} else {
						OrderStore.getInstance().recordPayType(3);
					}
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

	@Override
	protected void setButtonText(Button btn) {
		// The label follows the same subType test as the recorded pay type.
		if (subType == 1) {
			btn.setText(getString(ResourceIds.string.unionPayButtonAlt));
		} else {
			btn.setText(getString(ResourceIds.string.unionPayButton));
		}
	}

}
