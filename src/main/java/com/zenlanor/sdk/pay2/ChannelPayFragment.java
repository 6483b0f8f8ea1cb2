/*
 * Turns the base pay tab into one activity-based method: startPayment claims the matching pay
 * activity through its static in-progress flag, puts the amount, target and type, plus the card
 * fields for the phone card, into the intent and starts it for a result. onActivityResult reads
 * the returned extras; on success it updates the cached coin balance and computes bonus coins,
 * then either shows PayResultDialog for a game order or toasts and closes the screen for a coin
 * recharge, and records the pay type used.
 */
package com.zenlanor.sdk.pay2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenlanor.account.UserSession;
import com.zenlanor.pay.CoinPresentCalculator;
import com.zenlanor.pay.alipay.AliPayWebActivity;
import com.zenlanor.pay.alipay.AlipayIPaynowActivity;
import com.zenlanor.pay.card.PhoneCardPayActivity;
import com.zenlanor.pay.weixin.WeiXinPayWebActivity;
import com.zenlanor.pay.weixin.WeixinIPaynowActivity;
import com.zenlanor.pay.weixin.WeixinPayActivity;
import com.zenlanor.pay.weixin.WeixinPaySYFActivity;
import com.zenlanor.pay.weixin.WeixinPluginActivity;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.data.OrderStore;
import com.zenlanor.sdk.dialog.PayResultDialog;
import com.zenlanor.sdk.util.ResourceIds;
import com.zenlanor.sdk.util.ToastUtil;

/**
 * The pay methods that run in an activity of their own: Weixin (3, 13, 8, 202, 16, 20), Alipay
 * (201, 12) and the phone card (30), whose tab also holds card type, number and password.
 */
public class ChannelPayFragment extends BasePayFragment {

	/** Phone recharge card: a pay type of this SDK's own choosing, unused by the other methods. */
	public static final int PAY_TYPE_PHONE_CARD = 30;

	/**
	 * Matches only results of activities this fragment started.
	 */
	private final int requestCode = 0x10;
	/**
	 * The base class keeps its payType private, so this class reads the argument again into its
	 * own field.
	 */
	private int payType;
	private Spinner cardTypeSpinner;
	private EditText cardNumInput;
	private EditText cardPwdInput;

	public static ChannelPayFragment newInstance(int money, int payTarget, int payType) {
		Bundle bundle = new Bundle();
		bundle.putInt("key_input_money", money);
		bundle.putInt("key_pay_target", payTarget);
		bundle.putInt("key_pay_type", payType);
		ChannelPayFragment fragment = new ChannelPayFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read before super.onCreateView, which calls setButtonText, where payType must already be
		// set.
		payType = getArguments().getInt("key_pay_type");
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (payType == PAY_TYPE_PHONE_CARD) {
			// The card fields go just above the pay button.
			View payButton = view.findViewById(ResourceIds.id.payButton);
			ViewGroup parent = (ViewGroup) payButton.getParent();
			View cardFields = inflater.inflate(ResourceIds.layout.chan_phone_card_fields, parent, false);
			// Inserting at the button's index shifts the button down one place.
			parent.addView(cardFields, parent.indexOfChild(payButton));
			cardTypeSpinner = (Spinner) cardFields.findViewById(ResourceIds.id.chanCardType);
			cardNumInput = (EditText) cardFields.findViewById(ResourceIds.id.chanCardNum);
			cardPwdInput = (EditText) cardFields.findViewById(ResourceIds.id.chanCardPwd);
		}
		return view;
	}

	@Override
	protected int getLayoutId() {
		int layoutId = ResourceIds.layout.payLayout;
		// Pay mode 0 uses the simple layout; any other mode uses the full one.
		if (SdkContext.getPayMode() == 0) {
			layoutId = ResourceIds.layout.payLayoutSimple;
		}
		return layoutId;
	}

	@Override
	protected void setButtonText(Button btn) {
		if (payType == PAY_TYPE_PHONE_CARD) {
			btn.setText(getString(ResourceIds.string.chanPhoneCardPayButton));
		} else if (payType == 201 || payType == 12) {
			btn.setText(getString(ResourceIds.string.chanAlipayPayButton));
		} else {
			btn.setText(getString(ResourceIds.string.chanWeixinPayButton));
		}
	}

	@Override
	protected void startPayment(int money, int payTarget, int payType) {
		// Each activity's static flag blocks a second concurrent launch.
		Class<? extends Activity> payActivity = claimPayActivity(payType);
		// null means that activity is still paying from an earlier launch.
		if (payActivity == null) {
			ToastUtil.show(ResourceIds.string.payInProgress);
			return;
		}
		Intent intent = new Intent(activity, payActivity);
		intent.putExtra("key_pay_target", payTarget);
		intent.putExtra("key_input_money", money);
		intent.putExtra("key_pay_type", payType);
		if (payType == PAY_TYPE_PHONE_CARD) {
			// Position 0 is the "choose" prompt, sent as "-1".
			int cardType = cardTypeSpinner.getSelectedItemPosition();
			// E.g. position 2 goes out as "2".
			intent.putExtra("key_card_type", String.valueOf(cardType == 0 ? -1 : cardType));
			intent.putExtra("key_card_num", cardNumInput.getText().toString().trim());
			intent.putExtra("key_card_pwd", cardPwdInput.getText().toString().trim());
		}
		// The reply comes back to onActivityResult with this requestCode.
		startActivityForResult(intent, requestCode);
	}

	/** The activity paying with payType, its in-progress flag now set; null while it is still paying. */
	private static Class<? extends Activity> claimPayActivity(int payType) {
		switch (payType) {
		case 3:
			if (WeixinPayActivity.payInProgress) return null;
			WeixinPayActivity.payInProgress = true;
			return WeixinPayActivity.class;
		case 13:
			if (WeixinIPaynowActivity.payInProgress) return null;
			WeixinIPaynowActivity.payInProgress = true;
			return WeixinIPaynowActivity.class;
		case 8:
			if (WeixinPaySYFActivity.payInProgress) return null;
			WeixinPaySYFActivity.payInProgress = true;
			return WeixinPaySYFActivity.class;
		case 202:
			if (WeiXinPayWebActivity.payInProgress) return null;
			WeiXinPayWebActivity.payInProgress = true;
			return WeiXinPayWebActivity.class;
		case 16:
		case 20:
			if (WeixinPluginActivity.payInProgress) return null;
			WeixinPluginActivity.payInProgress = true;
			return WeixinPluginActivity.class;
		case 201:
			if (AliPayWebActivity.isPaying) return null;
			AliPayWebActivity.isPaying = true;
			return AliPayWebActivity.class;
		case 12:
			if (AlipayIPaynowActivity.isPaying) return null;
			AlipayIPaynowActivity.isPaying = true;
			return AlipayIPaynowActivity.class;
		// Covers 30 and any type not listed, so an unknown type opens the phone card activity.
		default:
			if (PhoneCardPayActivity.payInProgress) return null;
			PhoneCardPayActivity.payInProgress = true;
			return PhoneCardPayActivity.class;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results, empty replies and other request codes are ignored.
		if (resultCode == Activity.RESULT_OK && data != null && requestCode == this.requestCode) {
			// A missing pay_result reads as -1 and falls to the default branch.
			int res = data.getExtras().getInt("pay_result", -1);
			String resMsg = data.getExtras().getString("pay_msg");
			String outOrderId = data.getExtras().getString("pay_outorderid");
			int payTarget = data.getExtras().getInt("pay_target");
			int payMoney = data.getExtras().getInt("pay_money");
			int coinNum = data.getExtras().getInt("pay_coin_num");
			switch (res) {
			case 1:
				int addCoinNum = 0;
				// -1 in pay_coin_num leaves the cached balance alone; otherwise the gain is new
				// minus old, e.g. 150 after 100 gives 50.
				if (coinNum != -1) {
					addCoinNum = coinNum - UserSession.getCoinNum();
					UserSession.getUserInfo().setCoinNum(coinNum);
				}
				// Uses this fragment's payType, not a value from the reply.
				int coinPresent = CoinPresentCalculator.calculate(payType, payMoney);
				// The target from the reply decides: 1 opens the result dialog, which finishes the
				// screen when closed; other targets toast and finish here.
				if (payTarget == 1) {
					PayResultDialog dialog = new PayResultDialog(activity);
					dialog.setCoinPresent(coinPresent);
					dialog.setOrderId(outOrderId);
					dialog.show();
				} else {
					// With bonus coins the toast has two lines: success, then the bonus and the
					// balance gain.
					if (coinPresent > 0) {
						Spanned line1 = Html.fromHtml(getString(ResourceIds.string.paySuccess));
						Spanned line2 = Html.fromHtml(
								getString(ResourceIds.string.coinPresentMessage, coinPresent, addCoinNum));
						ToastUtil.show(line1, line2);
					} else {
						ToastUtil.show(getString(ResourceIds.string.paySuccess));
					}
					// Announces the changed user info with the SDK's broadcast action before
					// closing.
					activity.sendBroadcast(new Intent("com.zenlanor.sdk.action_user_info_change"));
					activity.finish();
				}
				// 3 and 8 are the codes Union and MyCard record already: Weixin's are kept as 1003, 1008.
				OrderStore.getInstance().recordPayType(payType == 3 || payType == 8 ? payType + 1000 : payType);
				break;
			case 2:
			// 2 and 3 show the pay activity's message if it sent one; other codes do nothing.
			case 3:
				if (!TextUtils.isEmpty(resMsg))
					ToastUtil.show(resMsg);
				break;
			default:
				break;
			}
		}
	}
}
