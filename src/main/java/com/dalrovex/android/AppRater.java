/*
 * Shows a title-less rating prompt and opens the app's store listing. showRateDialog inflates
 * dialog_rate, wires the rate button to dismiss the dialog and then call openStorePage, wires the
 * later button to dismiss only, then shows the dialog and returns it. openStorePage picks the
 * store by BuildConfig.FLAVOR and uses the package name as the listing id.
 */
package com.dalrovex.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import com.dalrovex.internetradio.BuildConfig;
import com.dalrovex.internetradio.InternetRadio;
import com.dalrovex.internetradio.R;

public class AppRater {

	public static Dialog showRateDialog(final Activity activity) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_rate);
		dialog.findViewById(R.id.dialogRateBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the store is opened, so it is not left showing
				// when the user returns.
				dialog.dismiss();
				openStorePage(activity);
			}
		});
		dialog.findViewById(R.id.dialogLaterBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		return dialog;
	}

	// Store links follow the ads in RadioStationsActivity: RuStore's web page for the rustore
	// flavor, else market:// with the Play web page when no store app answers.
	static void openStorePage(Activity activity) {
		String id = activity.getPackageName();
		try {
			if (InternetRadio.Flavors.rustore.toString().equals(BuildConfig.FLAVOR)) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.rustore.ru/catalog/app/" + id)));
				return;
			}
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
			} catch (ActivityNotFoundException anfe) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
			}
		} catch (Throwable e) {
			// Every failure is caught and logged here. That includes the ActivityNotFoundException
			// that the web fallback or the rustore branch throws when no app can open the address,
			// so the button never crashes the activity.
			LogWrapper.e("===", "try-catch", e);
		}
	}
}
