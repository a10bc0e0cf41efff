package org.renlalia.util;

import java.util.HashMap;
import java.util.Map;

// What the user owns, by sku
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/**
	 * Null when the sku was not owned.
	 */
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
