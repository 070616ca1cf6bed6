/*
 * Builds the player notifications for PlayService. getInstance returns the one shared instance
 * and, on Android O and newer, first creates the default channel if it is absent, with no sound
 * and no badge. A notification posted to a missing channel is not shown, so getInstance has to run
 * before the first notify. A private builder sets the icon, title, public lock-screen visibility
 * and a tap intent. The media variant adds a MediaStyle bound to the session and transport buttons
 * that send media-button broadcasts.
 */
package com.dalrovex.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.dalrovex.internetradio.R;

import java.util.List;

public class NotificationUtils {

	static final String CHANNEL_ID = "default";

	private static final NotificationUtils instance = new NotificationUtils();

	private NotificationUtils() {
	}

	public static NotificationUtils getInstance(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel is created only when absent, so later calls skip straight to returning
			// the instance.
			if (manager.getNotificationChannel(CHANNEL_ID) == null) {
				NotificationChannel channel = PlayServiceApiHelper.createNotificationChannel(CHANNEL_ID,
						context.getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
				// A null sound keeps the channel silent, so repeated notification updates while
				// playing never make a noise.
				channel.setSound(null, null);
				channel.setShowBadge(false);
				manager.createNotificationChannel(channel);
			}
		}
		return instance;
	}

	// plain notification without media style (old Huawei firmwares)
	public Notification createPlainPlayerNotification(PlayService service, Class<?> activityClass, boolean autoCancel,
			String title, boolean ongoing) {
		// Tapping this plain variant opens activityClass.
		return builder(service, new Intent(service, activityClass), title)
				.setAutoCancel(autoCancel)
				.setOngoing(ongoing)
				.build();
	}

	// media notification: actions 0 stop, 1 previous, 2 play/pause, 3 next; shortNotifButtons are the
	// indexes of the actions of the compact view. update: replaces the shown notification without alerting again
	public Notification createMediaPlayerNotification(PlayService service, MediaSessionCompat mediaSession, boolean playing,
			String title, String text, boolean withActions, boolean update, List<Integer> shortNotifButtons) {
		// getLaunchIntentForPackage can return null. builder then attaches no tap intent.
		NotificationCompat.Builder builder = builder(service,
				service.getPackageManager().getLaunchIntentForPackage(service.getPackageName()), title)
				.setContentText(text)
				.setOnlyAlertOnce(update);
		androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle()
				.setMediaSession(mediaSession.getSessionToken());
		if (withActions) {
			addAction(builder, service, android.R.drawable.ic_menu_close_clear_cancel, R.string.notif_stop,
					PlaybackStateCompat.ACTION_STOP);
			addAction(builder, service, android.R.drawable.ic_media_previous, R.string.notif_previous,
					PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
			if (playing) {
				addAction(builder, service, android.R.drawable.ic_media_pause, R.string.notif_pause,
						PlaybackStateCompat.ACTION_PAUSE);
			} else {
				addAction(builder, service, android.R.drawable.ic_media_play, R.string.notif_play,
						PlaybackStateCompat.ACTION_PLAY);
			}
			addAction(builder, service, android.R.drawable.ic_media_next, R.string.notif_next,
					PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
			// The compact view holds at most three actions, so extra indexes are dropped. Example:
			// [2, 3, 1, 0] becomes [2, 3, 1]. Each index must be below 4, the number of actions
			// added above.
			int count = Math.min(shortNotifButtons.size(), 3);
			int[] compact = new int[count];
			for (int i = 0; i < count; i++) {
				compact[i] = shortNotifButtons.get(i);
			}
			// Runs only when actions were added, so the compact view never points at buttons that
			// do not exist.
			style.setShowActionsInCompactView(compact);
		}
		return builder.setStyle(style).build();
	}

	private static NotificationCompat.Builder builder(Context context, Intent activityIntent, String title) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_launcher_new)
				.setContentTitle(title)
				.setShowWhen(false)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		if (activityIntent != null) {
			// SINGLE_TOP reuses an activity already on top instead of stacking a copy. NEW_TASK is
			// needed because the intent starts from outside an activity.
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse and refresh one
			// PendingIntent per target. FLAG_IMMUTABLE is required on Android 12 and newer.
			builder.setContentIntent(PendingIntent.getActivity(context, 0, activityIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder;
	}

	private static void addAction(NotificationCompat.Builder builder, Context context, int icon, int titleRes, long action) {
		// The pending intent broadcasts ACTION_MEDIA_BUTTON carrying the key for the given action
		// to the app's media button receiver.
		builder.addAction(icon, context.getString(titleRes), MediaButtonReceiver.buildMediaButtonPendingIntent(context, action));
	}
}
