// Stand-in for the in-app billing v3 helper's Inventory: the SKU details and purchases the store holds.
package com.draroren.corelibrary.billing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

	private final List<SkuDetails> mSkuDetails = new ArrayList<SkuDetails>();
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public Collection<SkuDetails> getAllSkuDetails() {
		return new ArrayList<SkuDetails>(mSkuDetails);
	}

	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}

	/**
	 * For tests only.
	 */
	public void addSkuDetails(SkuDetails details) {
		// Details are listed, so a repeated SKU shows twice; the real Inventory maps details by
		// SKU.
		mSkuDetails.add(details);
	}

	/**
	 * For tests only.
	 */
	public void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}
}
