package com.zenlanor.sdk.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlanor.sdk.core.SdkContext;

/**
 * Keeps the last paid order id and the pay method used last, in SharedPreferences.
 */
public class OrderStore {

	private final SharedPreferences prefs;

	private OrderStore(Context context) {
		prefs = context.getSharedPreferences("zenlanor_orders", Context.MODE_PRIVATE);
	}

	/** A view of the store through the SDK's current context (the preferences are shared). */
	public static OrderStore getInstance() {
		// Each call makes a new object, but all of them use the same preferences file. It needs
		// SdkContext to be initialised first.
		return new OrderStore(SdkContext.getContext());
	}

	public void saveOrderId(String orderId) {
		// apply() writes to disk in the background; a read right after it already sees the new
		// value.
		prefs.edit().putString("last_order_id", orderId).apply();
	}

	public String getLastOrderId() {
		return prefs.getString("last_order_id", null);
	}

	public void recordPayType(int payType) {
		prefs.edit().putInt("last_pay_type", payType).apply();
	}

	public int getLastPayType() {
		// Returns -1 when no pay type has been recorded yet.
		return prefs.getInt("last_pay_type", -1);
	}
}
