package com.zenlanor.pay.paypal;

import com.zenlanor.pay.UrlOrderPayActivity;

/**
 * PayPal (pay type 6) through the payment page of its order.
 */
public class PaypalActivity extends UrlOrderPayActivity {

	/** Set by PaypalPayFragment on launch, cleared when this screen closes. */
	public static boolean isPaying;

	@Override
	protected int getPayType() {
		return 6;
	}

	@Override
	public void finish() {
		// Every path through finish() clears the flag PaypalPayFragment set on launch.
		isPaying = false;
		super.finish();
	}
}
