/*
 * Shows a title-less confirmation dialog with two buttons. Each button first dismisses it, then
 * calls its own callback if one was given, so a caller may pass null for a side it ignores.
 */
package com.dalrovex.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.dalrovex.internetradio.R;

/**
 * "Are you sure?" confirmation; each button dismisses and calls its callback when one is given.
 */
public class YesNoDialog extends Dialog {

	public YesNoDialog(Activity activity, final Callback<String> onYes, final Callback<String> onNo) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_yes_no);
		findViewById(R.id.dialogYesBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (onYes != null) {
					// The String argument carries nothing; both callbacks always get null.
					onYes.callback(null);
				}
			}
		});
		findViewById(R.id.dialogNoBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (onNo != null) {
					onNo.callback(null);
				}
			}
		});
	}
}
