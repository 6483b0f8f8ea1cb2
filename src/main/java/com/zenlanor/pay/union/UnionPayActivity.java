package com.zenlanor.pay.union;

import com.zenlanor.pay.UrlOrderPayActivity;

/**
 * UnionPay (pay type 1) through the payment page of its order.
 */
public class UnionPayActivity extends UrlOrderPayActivity {

	/** Set by UnionPayFragment on launch, cleared when this screen closes. */
	public static boolean isPaying;

	@Override
	protected int getPayType() {
		return 1;
	}

	@Override
	public void finish() {
		// Every path through finish() clears the flag UnionPayFragment set on launch.
		isPaying = false;
		super.finish();
	}
}
