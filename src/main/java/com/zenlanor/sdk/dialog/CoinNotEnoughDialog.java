/*
 * Builds an alert whose message is formatted with the user's coin count as read when the dialog is
 * built; its single OK button has no listener, so tapping it only dismisses the dialog.
 */
package com.zenlanor.sdk.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenlanor.account.UserSession;
import com.zenlanor.sdk.util.ResourceIds;

/**
 * Tells the user the coin balance is too small for the payment.
 */
public class CoinNotEnoughDialog extends AlertDialog {

	public CoinNotEnoughDialog(Activity activity) {
		super(activity);
		setTitle(activity.getString(ResourceIds.string.coinNotEnoughTitle));
		setMessage(activity.getString(ResourceIds.string.coinNotEnoughMessage, UserSession.getCoinNum()));
		setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
	}
}
