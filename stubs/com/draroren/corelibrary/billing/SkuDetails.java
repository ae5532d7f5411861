// Stand-in for the in-app billing v3 helper's SkuDetails: one item's details as the store's JSON.
package com.draroren.corelibrary.billing;

public class SkuDetails {

	private final String mJson;

	public SkuDetails(String json) {
		mJson = json;
	}

	public String getJson() {
		return mJson;
	}
}
