/*
 * Static pass-throughs to android.util.Log for error and warning entries.
 */
package com.dalrovex.android;

import android.util.Log;

public class LogWrapper {

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}
