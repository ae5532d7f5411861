// Stand-in for the in-app billing v3 helper's Purchase: one bought SKU.
package com.draroren.corelibrary.billing;

public class Purchase {

	private final String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}

	@Override
	public String toString() {
		return "Purchase: " + mSku;
	}
}
