/*
 * Draws the home-screen player widget in its black-font layout: a station line, a status line, and
 * previous, play/pause and next buttons. onUpdate draws the idle state for every widget id the
 * system passes. updateAppWidget lets other code redraw one widget with the current station,
 * status and play state.
 */
package com.dalrovex.android;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.RemoteViews;

import androidx.media.session.MediaButtonReceiver;

import com.dalrovex.internetradio.R;

public class PlayServiceWidgetProviderBlackFont extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			// The idle state has a null station, so the app name is shown, along with an empty
			// status and the play icon.
			draw(context, appWidgetManager, appWidgetId, layout(), null, "", false);
		}
	}

	/**
	 * Only onUpdate calls this. updateAppWidget is static and names widget_black_font directly, so
	 * a subclass that overrides layout changes only the drawing done by onUpdate.
	 */
	int layout() {
		return R.layout.widget_black_font;
	}

	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
			String station, String status, boolean playing) {
		draw(context, appWidgetManager, appWidgetId, R.layout.widget_black_font, station, status, playing);
	}

	// the buttons send media-button broadcasts; MediaButtonReceiver passes them to PlayService.onStartCommand
	static void draw(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int layout,
			String station, String status, boolean playing) {
		RemoteViews views = new RemoteViews(context.getPackageName(), layout);
		views.setTextViewText(R.id.widget_station, (station != null) ? station : context.getString(R.string.app_name));
		views.setTextViewText(R.id.widget_status, status);
		views.setImageViewResource(R.id.widget_play_pause, playing ? R.drawable.widget_pause : R.drawable.widget_play);
		// play/pause rather than play: an idle service started from the widget is in the buffering state,
		// which allows play/pause but not play
		views.setOnClickPendingIntent(R.id.widget_play_pause, MediaButtonReceiver.buildMediaButtonPendingIntent(context,
				playing ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY_PAUSE));
		views.setOnClickPendingIntent(R.id.widget_prev, MediaButtonReceiver.buildMediaButtonPendingIntent(context,
				PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
		views.setOnClickPendingIntent(R.id.widget_next, MediaButtonReceiver.buildMediaButtonPendingIntent(context,
				PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
		// This replaces the widget's whole RemoteViews, which is why every draw sets both texts,
		// the icon and all three click intents.
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
}
