/*
 * Holds one in-app purchase: it keeps the raw purchase JSON, the item type and the signature
 * exactly as given. It parses the product id, developer payload and purchase token out of that
 * JSON once, in the constructor, and the getters return these stored values.
 */
package com.zenlanor.pay.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the store reports it: its JSON (INAPP_PURCHASE_DATA) and the store's
 * signature of that JSON (INAPP_DATA_SIGNATURE).
 */
public class Purchase {
	String itemType;
	String sku;
	String developerPayload;
	String token;
	String originalJson;
	String signature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		// If the text is not valid JSON, this throws JSONException after itemType and originalJson
		// are set but before any parsed field is set.
		JSONObject o = new JSONObject(originalJson);
		// optString returns an empty string, not null, when a key is absent, so sku,
		// developerPayload and token are never null after a successful parse.
		sku = o.optString("productId");
		developerPayload = o.optString("developerPayload");
		token = o.optString("purchaseToken");
		this.signature = signature;
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
