package com.meltalix.ebook.arbaeen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the list of the book's root category and closes.
 */
public class Start extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The root category id, which SETTING may override. It is passed as both ofId and onId.
		int root = Settings.getInt(this, R.integer.rootCategory);
		Intent intent = new Intent(this, PostCategory.class);
		intent.putExtra("title", getString(R.string.app_name));
		intent.putExtra("img", "");
		intent.putExtra("ofId", root);
		intent.putExtra("onId", root);
		startActivity(intent);
		// Finishing means Back from the list leaves the app instead of returning here.
		finish();
	}
}
