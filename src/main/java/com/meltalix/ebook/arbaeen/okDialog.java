/*
 * Shows the dialog layout without a window title, fills in the title and message, and hides
 * Cancel. OK runs the listener given, or dismisses the dialog when none is given, and
 * setOnOkListener can replace it later. Whether the back key cancels follows the cancelable flag,
 * and a cancel is reported to the cancel listener.
 */
package com.meltalix.ebook.arbaeen;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/** A dialog with a title, a message and an OK button; OK dismisses it until a listener is set. */
public class okDialog extends Dialog {
	public okDialog(Context context, String title, String message, boolean cancelable, OnCancelListener cancelListener) {
		this(context, title, message, null, cancelable, cancelListener);
	}

	public okDialog(Context context, String title, String message, View.OnClickListener okListener, boolean cancelable, OnCancelListener cancelListener) {
		super(context);
		// requestWindowFeature has to come before setContentView; Android throws if a window
		// feature is requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog);
		((TextView) findViewById(R.id.dialogTitle)).setText(title);
		((TextView) findViewById(R.id.dialogMessage)).setText(message);
		findViewById(R.id.dialogCancel).setVisibility(View.GONE);
		setCancelable(cancelable);
		setOnCancelListener(cancelListener);
		setOnOkListener(okListener != null ? okListener : new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setOnOkListener(View.OnClickListener okListener) {
		findViewById(R.id.dialogOk).setOnClickListener(okListener);
	}
}
