package com.zenlanor.sdk.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenlanor.sdk.api.PayInfo;
import com.zenlanor.sdk.core.ResultReporter;
import com.zenlanor.sdk.core.SdkContext;
import com.zenlanor.sdk.data.OrderStore;
import com.zenlanor.sdk.util.ResourceIds;

/**
 * Shows a paid order (its id and bonus coins, or the phone card's result data). Closing it reports
 * pay success with the order id for a game order (target 1) and ends the pay screen.
 */
public class PayResultDialog extends AlertDialog {

	private final Activity activity;
	private final String resultData;
	private final int payTarget;
	private String orderId;
	private int coinPresent;

	public PayResultDialog(Activity activity) {
		// The game-order form: the order id comes from the current PayInfo unless setOrderId
		// replaces it.
		this(activity, null, 1);
	}

	/** For the phone card: its result data, and the order of the game's PayInfo for target 1. */
	public PayResultDialog(Activity activity, String resultData, int payTarget) {
		super(activity);
		this.activity = activity;
		this.resultData = resultData;
		this.payTarget = payTarget;
		PayInfo payInfo = SdkContext.getPayInfo();
		// Only target 1 takes the order id from PayInfo; for other targets setOrderId supplies it.
		if (payTarget == 1 && payInfo != null) {
			orderId = payInfo.getOrderId();
		}
		// Not cancelable, so close() always runs through the OK button, and back cannot skip the
		// report and the finish.
		setCancelable(false);
		setTitle(activity.getString(ResourceIds.string.pay_success_title));
		setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				close();
			}
		});
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setCoinPresent(int coinPresent) {
		this.coinPresent = coinPresent;
	}

	@Override
	public void show() {
		// The text is built here, so setOrderId and setCoinPresent only take effect when called
		// before show().
		StringBuilder text = new StringBuilder();
		if (resultData != null) {
			text.append(resultData).append('\n');
		}
		text.append(activity.getString(ResourceIds.string.payResultOrder, orderId));
		// The bonus line appears only for a positive coin count.
		if (coinPresent > 0) {
			text.append('\n').append(activity.getString(ResourceIds.string.payResultPresent, coinPresent));
		}
		setMessage(text);
		super.show();
	}

	private void close() {
		dismiss();
		// Only game orders are saved and reported, with code 3 and the order id. The pay screen is
		// finished for every target.
		if (payTarget == 1) {
			OrderStore.getInstance().saveOrderId(orderId);
			Bundle data = new Bundle();
			data.putString("extra_out_order_id", orderId);
			ResultReporter.report(3, data);
		}
		activity.finish();
	}
}
