/*
 * Parses one purchase's JSON into sku, developer payload and token, keeping the raw JSON and
 * signature for server-side checks.
 */
package org.renlalia.util;

import org.json.JSONException;
import org.json.JSONObject;

// One purchase as Play answered it: its JSON and signature
public class Purchase {
	String mSku, mDeveloperPayload, mToken, mOriginalJson, mSignature;

	/**
	 * Throws JSONException when the string is not a JSON object. IabHelper catches it and reports
	 * it as response 6.
	 */
	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// optString gives an empty string, not null, for a missing field.
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getSku() { return mSku; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
	public String toString() { return "PurchaseInfo:" + mOriginalJson; }
}
