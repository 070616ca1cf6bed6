/*
 * Builds a title-less dialog from the support layout and reads both links from the
 * SettingsFromServer instance. Each link goes to setLink, which either hides its button or makes a
 * tap dismiss the dialog and open the link in a viewing activity. The close button only dismisses.
 */
package com.dalrovex.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import com.dalrovex.internetradio.R;

/**
 * Offers the support links the server sent (paLink, yaLink); a button shows only for a set link.
 */
public class SupportDialog extends Dialog {

	public SupportDialog(final Activity activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_support);
		// getInstance may give null; then both links count as null, and both buttons are hidden.
		SettingsFromServer settings = SettingsFromServer.getInstance();
		setLink(activity, R.id.dialogPaBtn, settings != null ? settings.paLink : null);
		setLink(activity, R.id.dialogYaBtn, settings != null ? settings.yaLink : null);
		findViewById(R.id.dialogCloseBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * An empty link is treated like null, so the button is gone rather than opening nothing.
	 */
	private void setLink(final Activity activity, int buttonId, final String link) {
		View button = findViewById(buttonId);
		if (link == null || link.length() == 0) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				} catch (ActivityNotFoundException e) {
					LogWrapper.e("===", "try-catch", e);
				}
			}
		});
	}
}
