package com.zenlanor.pay.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's listing of one product, parsed from the JSON of getSkuDetails (DETAILS_LIST).
 */
public class SkuDetails {
	String sku;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		// A listing without productId yields an empty sku, not an exception.
		sku = new JSONObject(jsonSkuDetails).optString("productId");
	}

	public String getSku() {
		return sku;
	}
}
