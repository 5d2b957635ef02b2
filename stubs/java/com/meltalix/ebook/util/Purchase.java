// Stand-in for the store's in-app billing helper (see IabHelper): one purchase of a product.
package com.meltalix.ebook.util;

public class Purchase {
	final String sku;
	final String developerPayload;

	public Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
