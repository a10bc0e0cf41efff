// Stand-in for the Play Store's billing service (v3, "inapp"): it keeps what is owned in memory,
// holds no signing key and answers unpaid (canceled) until setPaid(true).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
	Context mContext;
	boolean mPaid;
	int mOrders;
	// sku -> {purchase JSON, purchase token}
	Map<String, String[]> mOwned = new LinkedHashMap<>();

	public InAppBillingService(Context context) {
		mContext = context;
	}

	public void setPaid(boolean paid) {
		mPaid = paid;
	}

	/**
	 * Play returns a Base64 RSA signature of the JSON; here it is only the hex of its hashCode.
	 */
	static String sign(String json) {
		return Integer.toHexString(json.hashCode());
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle buy = new Bundle();
		buy.putInt("RESPONSE_CODE", mOwned.containsKey(sku) ? 7 : 0); // 7: already owned
		if (mOwned.containsKey(sku)) return buy;
		// the purchase screen's answer
		Intent answer = new Intent().putExtra("RESPONSE_CODE", mPaid ? 0 : 1);
		if (mPaid) {
			String token = "token." + ++mOrders;
			String json = new JSONObject(Map.of("orderId", "order." + mOrders, "packageName", packageName, "productId", sku,
				"purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
				"developerPayload", developerPayload == null ? "" : developerPayload, "purchaseToken", token)).toString();
			// Owned as soon as the buy intent is made, unlike Play, which records it only once the
			// user completes the purchase.
			mOwned.put(sku, new String[] {json, token});
			answer.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", sign(json));
		}
		buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, answer, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return buy;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
		for (Map.Entry<String, String[]> e : mOwned.entrySet()) {
			skus.add(e.getKey());
			data.add(e.getValue()[0]);
			signatures.add(sign(e.getValue()[0]));
		}
		Bundle owned = new Bundle();
		owned.putInt("RESPONSE_CODE", 0);
		owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return owned;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.values().removeIf(p -> p[1].equals(purchaseToken)) ? 0 : 8; // 8: not owned
	}
}
