// Stand-in for the store's in-app billing helper, whose store app and billing service are not
// here. It answers unpaid: setup succeeds, the inventory holds no purchase, and every purchase
// flow ends in a failure result, as the store that would take the payment is not there.
package com.meltalix.ebook.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public final Inventory inventory = new Inventory();
	int requestCode = -1;
	boolean disposed;

	/** The store's public key would check the signature of its replies; no reply comes here. */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
	}

	/**
	 * This stub calls the listener before returning, unlike the sample helper, which queries on a
	 * background thread and answers later.
	 */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
		this.requestCode = requestCode;
		listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_UNAVAILABLE, "No store to pay " + sku + " through."), null);
	}

	/** True for the request code of this helper's own purchase flow. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return !disposed && requestCode == this.requestCode;
	}

	public void dispose() {
		disposed = true;
	}
}
