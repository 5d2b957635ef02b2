package com.meltalix.ebook.arbaeen;

import android.content.Context;

/** The object a post's page reaches as "android": it knows the app and the local id of the post shown. */
public class JavaScriptInterface {
	Context context;
	int postId;

	public JavaScriptInterface(Context context, int postId) {
		this.context = context;
		this.postId = postId;
	}
}
