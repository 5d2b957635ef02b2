package com.meltalix.ebook.arbaeen;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's settings: integer and colour resources, each of which the "SETTING" preferences may
 * override under the resource's name.
 */
public class Settings {
	public static int getInt(Context context, int resId) {
		Resources res = context.getResources();
		// Colour resources are read as colours and the rest as integers. Any other resource type
		// throws.
		int value = res.getResourceTypeName(resId).equals("color") ? res.getColor(resId) : res.getInteger(resId);
		// The override is stored under the resource's entry name. For example, R.integer.showAds
		// is read as "showAds".
		return context.getSharedPreferences("SETTING", 0).getInt(res.getResourceEntryName(resId), value);
	}
}
