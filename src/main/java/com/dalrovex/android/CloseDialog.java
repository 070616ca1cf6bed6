/*
 * Builds a title-less dialog from dialog_close whose one button dismisses the dialog and then runs
 * an optional callback with null. Two of the constructors funnel into the String one. A null
 * message leaves the layout's own text in place.
 */
package com.dalrovex.android;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalrovex.internetradio.R;

/**
 * Message dialog with one close button. Without a message it tells of a failed server request.
 */
public class CloseDialog extends Dialog {

	public CloseDialog(Context context, Callback<Void> callback) {
		this(context, (String) null, callback);
	}

	public CloseDialog(Context context, int messageRes, Callback<Void> callback) {
		this(context, context.getString(messageRes), callback);
	}

	public CloseDialog(Context context, String message, final Callback<Void> callback) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_close);
		if (message != null) {
			((TextView) findViewById(R.id.dialogMessage)).setText(message);
		}
		findViewById(R.id.dialogCloseBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// The callback may be null. When given, it runs only after dismiss, so it sees the
				// dialog already closed.
				if (callback != null) {
					callback.callback(null);
				}
			}
		});
	}

	/**
	 * Works only after the constructor has run setContentView. It returns this so it can be
	 * chained onto the constructor.
	 */
	public CloseDialog hideTitle() {
		findViewById(R.id.dialogTitle).setVisibility(View.GONE);
		return this;
	}
}
