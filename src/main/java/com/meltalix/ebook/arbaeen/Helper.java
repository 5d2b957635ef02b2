package com.meltalix.ebook.arbaeen;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Helper {
	/** Sets the typeface, or the app's font when it is null, on a text view or on every text view inside a group. */
	public static void changeFont(Context context, View view, Typeface font) {
		// A null font means the app's font. The recursion passes the resolved font on, so it is
		// looked up once.
		if (font == null)
			font = getFont(context);
		if (view instanceof TextView) {
			((TextView) view).setTypeface(font);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Buttons and edit fields are TextViews too, so they change as well. Other views keep
			// their typeface.
			for (int i = 0; i < group.getChildCount(); i++)
				changeFont(context, group.getChildAt(i), font);
		}
	}

	/** The font family named by the string setting font. */
	public static Typeface getFont(Context context) {
		// A family name the system lacks falls back to the default family.
		return Typeface.create(context.getString(R.string.font), Typeface.NORMAL);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// There is no active network info when no network is up. A connection is no proof that the
		// internet is reachable.
		return info != null && info.isConnected();
	}

	/** The content server's address (the string setting serverUrl) joined with the query, or the query alone when onServer is false. */
	public static String getValidUrl(Context context, String query, boolean onServer) {
		// The two are joined as they are, with no slash added between them.
		return onServer ? context.getString(R.string.serverUrl) + query : query;
	}

	public static boolean showAds(Context context) {
		// Any non-zero value turns ads on, and the SETTING preferences may override it.
		return Settings.getInt(context, R.integer.showAds) != 0;
	}

	public static String getDeviceId(Context context) {
		return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	}

	/** XORs the input with the repeated key and returns the result in Base64. */
	public static String xorEncrypt(String input, String key) {
		// getBytes uses the platform charset, which is UTF-8 on Android.
		byte[] in = input.getBytes();
		byte[] k = key.getBytes();
		byte[] out = new byte[in.length];
		// The key repeats over the input. With a 3-byte key, input index 3 uses key index 0. An
		// empty key throws ArithmeticException.
		for (int i = 0; i < in.length; i++)
			out[i] = (byte) (in[i] ^ k[i % k.length]);
		// NO_WRAP gives one line with no line breaks.
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static boolean hasPermission(Context context, String permission) {
		// Inside an IPC call this checks the caller. Otherwise it checks this app.
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
