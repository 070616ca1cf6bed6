/*
 * Wraps platform calls that exist only from API 26 or API 33, so PlayService reaches them solely
 * behind its own SDK_INT checks. Each method passes its arguments straight to the framework.
 */
package com.dalrovex.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.os.Build;

import androidx.annotation.RequiresApi;

final class PlayServiceApiHelper {

	@RequiresApi(Build.VERSION_CODES.O)
	static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
		return new NotificationChannel(id, name, importance);
	}

	/**
	 * Passes receiver export flags, which registerReceiver accepts in this form from API 33.
	 */
	@RequiresApi(Build.VERSION_CODES.TIRAMISU)
	static Intent registerReceiverWithFlags(PlayService context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
		return context.registerReceiver(receiver, filter, flags);
	}

	@RequiresApi(Build.VERSION_CODES.O)
	static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focusGain) {
		return new AudioFocusRequest.Builder(focusGain);
	}

	@RequiresApi(Build.VERSION_CODES.TIRAMISU)
	static void startForegroundWithType(PlayService context, int id, Notification notification, int foregroundServiceType) {
		context.startForeground(id, notification, foregroundServiceType);
	}

}
