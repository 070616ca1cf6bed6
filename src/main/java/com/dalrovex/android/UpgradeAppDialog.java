/*
 * Shows a title-less dialog whose update button dismisses it and hands the activity to
 * AppRater.openStorePage, while the close button only dismisses it.
 */
package com.dalrovex.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.dalrovex.internetradio.R;

/**
 * Tells that a newer version exists; "update" opens the app's store page.
 */
public class UpgradeAppDialog extends Dialog {

	public UpgradeAppDialog(final Activity activity) {
		super(activity);
		// Window features must be requested before setContentView adds the content, hence this
		// order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_upgrade_app);
		findViewById(R.id.dialogUpdateBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				AppRater.openStorePage(activity);
			}
		});
		findViewById(R.id.dialogCloseBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
