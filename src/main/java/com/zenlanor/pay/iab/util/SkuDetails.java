package com.zenlanor.pay.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's listing of one product, parsed from the JSON of getSkuDetails (DETAILS_LIST).
 */
public class SkuDetails {
	String sku;
	String json;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		json = jsonSkuDetails;
		sku = new JSONObject(json).optString("productId");
	}

	public String getSku() {
		return sku;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + json;
	}
}
