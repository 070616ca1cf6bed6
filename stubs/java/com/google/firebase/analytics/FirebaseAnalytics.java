// Stand-in for Firebase Analytics, which no registry serves: logs what it gets and keeps one instance id per install.
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseAnalytics {
	private static final String TAG = "FirebaseAnalytics";

	private final Context context;

	private FirebaseAnalytics(Context context) {
		this.context = context;
	}

	// A fresh instance each time, so none outlives the application (or test) whose context it holds.
	public static FirebaseAnalytics getInstance(Context context) {
		return new FirebaseAnalytics(context.getApplicationContext());
	}

	public void setUserProperty(String name, String value) {
		Log.i(TAG, "user property " + name + "=" + value);
	}

	public void logEvent(String name, Bundle params) {
		Log.i(TAG, "event " + name + " " + params);
	}

	public Task<String> getAppInstanceId() {
		SharedPreferences prefs = context.getSharedPreferences("firebase_analytics_stand_in", Context.MODE_PRIVATE);
		String id;
		synchronized (FirebaseAnalytics.class) {
			id = prefs.getString("app_instance_id", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				prefs.edit().putString("app_instance_id", id).apply();
			}
		}
		return Tasks.forResult(id);
	}
}
