/*
 * Builds an okDialog, then shows the Cancel button that the parent hides and gives it
 * cancelListener. A click on Cancel only runs that listener; nothing here dismisses the dialog.
 */
package com.meltalix.ebook.arbaeen;

import android.content.Context;
import android.view.View;

/** An okDialog with a Cancel button too. */
public class okCancelDialog extends okDialog {
	public okCancelDialog(Context context, String title, String message, View.OnClickListener okListener, View.OnClickListener cancelListener, boolean cancelable,
			OnCancelListener onCancelListener) {
		super(context, title, message, okListener, cancelable, onCancelListener);
		View cancel = findViewById(R.id.dialogCancel);
		cancel.setVisibility(View.VISIBLE);
		cancel.setOnClickListener(cancelListener);
	}
}
