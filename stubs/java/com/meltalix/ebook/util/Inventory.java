// Stand-in for the store's in-app billing helper (see IabHelper): the purchases the store knows.
// It starts empty; only a test's own call to addPurchase puts one in.
package com.meltalix.ebook.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
