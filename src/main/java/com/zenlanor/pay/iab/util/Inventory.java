package com.zenlanor.pay.iab.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * Represents a block of information about in-app items.
 */
public class Inventory {
	/**
	 * Keyed by SKU, so adding details for a SKU already present replaces the earlier entry.
	 */
	Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	/** Returns the purchase of an in-app product, or null if there is none. */
	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	/** Returns a list of all owned product IDs of the given item type. */
	List<String> getSkusByType(String itemType) {
		List<String> result = new ArrayList<String>();
		for (Purchase p : purchaseMap.values()) {
			// Throws if a stored purchase has a null item type; an empty list is returned when
			// nothing matches.
			if (p.getItemType().equals(itemType)) {
				result.add(p.getSku());
			}
		}
		return result;
	}

	/** Adds the listing details of a product. */
	void addSkuDetails(SkuDetails d) {
		skuDetailsMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		// A second purchase with the same SKU overwrites the first, so only one purchase per SKU
		// is kept.
		purchaseMap.put(p.getSku(), p);
	}
}
