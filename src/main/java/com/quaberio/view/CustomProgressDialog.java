/*
 * Builds a centered loading dialog from a fixed style and layout. Use createDialog, because
 * setMessage looks up a text view that exists only after setContentView.
 */
package com.quaberio.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.quaberio.alarm.R;

/**
 * A small loading dialog: a spinner and a message (layout progressdialog).
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.progressdialog);
		// Gravity on the window's attributes centers the dialog on screen.
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}

	public void setMessage(String message) {
		((TextView) findViewById(R.id.id_tv_loadingmsg)).setText(message);
	}
}
