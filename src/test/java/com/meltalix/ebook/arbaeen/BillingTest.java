/*
 * Tests the post screen for paid posts under Robolectric, against a local ContentServer that
 * answers at the app's serverUrl. Each test opens a post through OnlineTest.post, waits with
 * Host.until for the dialog it expects, clicks its buttons, and checks that the screen finishes
 * without a webView. Once the product's flag is set in the appBilling preferences, the test
 * instead checks that the page is shown. Without the payment permission a dialog says so; with the
 * permission a purchase dialog is offered.
 */
package com.meltalix.ebook.arbaeen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.meltalix.ebook.stubs.ContentServer;
import com.meltalix.ebook.stubs.Host;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Paid posts: nothing shows one that was not bought; the stand-ins of the store and the server's check refuse. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * The permission the post screen needs before it offers a purchase; tests grant it through the
	 * shadow application.
	 */
	static final String PAY = "com.farsitel.bazaar.permission.PAY_THROUGH_BAZAAR";
	Application app = RuntimeEnvironment.getApplication();
	ContentServer server;

	@Before
	public void start() throws Exception {
		// Each test gets a fresh server at the address the app builds its URLs from, and stop
		// shuts it down.
		server = new ContentServer(app.getString(R.string.serverUrl));
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The dialog showing now, once its title or message is the given string. */
	Dialog dialog(final int text) throws Exception {
		// Polls until the latest dialog is showing and either its message or its title matches.
		// Checking both lets one helper wait for a plain message dialog and for one whose text
		// sits in its title.
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(R.id.dialogMessage) != null
						&& (app.getString(text).equals(((TextView) d.findViewById(R.id.dialogMessage)).getText().toString())
								|| app.getString(text).equals(((TextView) d.findViewById(R.id.dialogTitle)).getText().toString()));
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	Dialog purchaseDialog(String title) throws Exception {
		// Running the main looper's pending tasks first lets a dialog posted by the activity
		// appear before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// Only an okCancelDialog is accepted here, as the purchase dialog is the one with a Cancel
		// button.
		assertTrue(d instanceof okCancelDialog && d.isShowing());
		assertEquals(title, ((TextView) d.findViewById(R.id.dialogTitle)).getText().toString());
		return d;
	}

	@Test
	public void paidPostWithoutTheStorePermissionTellsAndCloses() throws Exception {
		// Post 99 is paid and the permission is not granted, so the screen shows only the
		// no-permission dialog, and its OK closes the screen.
		showContent post = OnlineTest.post(99);
		dialog(R.string.s_billing_hasnt_premission).findViewById(R.id.dialogOk).performClick();
		assertTrue(post.isFinishing());
		assertNull(post.webView);
	}

	@Test
	public void purchaseFailsAtTheStoreAndTheServerRefusesItsCheck() throws Exception {
		shadowOf(app).grantPermissions(PAY);
		showContent post = OnlineTest.post(99);
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null;
			}
		});
		// The title and message of the purchase offer come from the server's reply for post 99.
		Dialog purchase = purchaseDialog("On the second hadith");
		assertEquals("The explanation of the second hadith.", ((TextView) purchase.findViewById(R.id.dialogMessage)).getText().toString());
		// OK starts the payment, which fails; after the problem dialog is closed, the same
		// purchase dialog is still the latest one.
		purchase.findViewById(R.id.dialogOk).performClick();
		dialog(R.string.s_billing_problemToPay).findViewById(R.id.dialogOk).performClick();
		assertTrue(purchaseDialog("On the second hadith") == purchase);

		// Hands the screen a store result with product explanation_2 and a signature that the
		// server's check refuses, so the product flag must stay unset.
		Intent store = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"explanation_2\"}").putExtra("INAPP_DATA_SIGNATURE", "signed");
		post.onActivityResult(showContent.RC_REQUEST, Activity.RESULT_OK, store);
		dialog(R.string.s_billing_existProblem);
		assertTrue(!app.getSharedPreferences("appBilling", 0).getBoolean("explanation_2", false));

		// Cancelling the purchase finishes the screen without its webView ever being built.
		purchase.findViewById(R.id.dialogCancel).performClick();
		assertTrue(post.isFinishing());
		assertNull(post.webView);
	}

	@Test
	public void localPaidPostShowsOnlyOnceBought() throws Exception {
		// With no active network, post 4 is read from the local database. That database gets a key
		// row for the billing check and a hadith_3 row tied to post 4 through foreignKey.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SQLiteDatabase db = new DbHelper(app).open();
		ContentValues values = new ContentValues();
		values.put("refrence", "appBilling");
		values.put("key", "rsa_bazaar");
		values.put("value", "public key");
		db.insert("tbl_params", null, values);
		// The same ContentValues is reused, so the second row keeps refrence appBilling and gains
		// key, title, value and foreignKey.
		values.put("key", "hadith_3");
		values.put("title", "Hadith 3");
		values.put("value", "The third hadith.");
		values.put("foreignKey", 4);
		db.insert("tbl_params", null, values);

		showContent post = OnlineTest.post(4);
		dialog(R.string.s_billing_hasnt_premission);
		assertNull(post.webView);
		shadowOf(app).grantPermissions(PAY);
		post = OnlineTest.post(4);
		purchaseDialog("Hadith 3").findViewById(R.id.dialogCancel).performClick();
		assertTrue(post.isFinishing());
		assertNull(post.webView);

		// Marks hadith_3 as bought; commit writes the flag before post 4 is opened again, so its
		// page is shown.
		app.getSharedPreferences("appBilling", 0).edit().putBoolean("hadith_3", true).commit();
		assertTrue(OnlineTest.page(OnlineTest.shown(OnlineTest.post(4))).contains("hadith 3"));
	}
}
