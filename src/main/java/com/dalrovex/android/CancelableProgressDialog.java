package com.dalrovex.android;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.dalrovex.internetradio.R;

/**
 * One shared, cancelable progress dialog: a new showProgress replaces the one shown.
 */
public class CancelableProgressDialog {

	private static Dialog dialog;

	public static void showProgress(Context context) {
		hideProgress();
		try {
			dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_progress);
			dialog.setCancelable(true);
			dialog.show();
		} catch (Throwable e) {
			// A context with no window (finishing activity, application) cannot show it.
			LogWrapper.e("===", "try-catch", e);
			dialog = null;
		}
	}

	public static void hideProgress() {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Throwable e) {
				LogWrapper.e("===", "try-catch", e);
			}
			dialog = null;
		}
	}
}
