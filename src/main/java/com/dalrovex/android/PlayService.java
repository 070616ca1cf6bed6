/*
 * Runs internet-radio playback as a foreground media browser service. Clients drive it through a
 * MediaSessionCompat whose callback picks a station, resolves its stream address with checkUrls
 * and hands the result to start(), which builds a fresh ExoPlayer after stop() has torn down the
 * previous one. Player events come back through onPlaybackStateChanged, onMetadata and
 * onPlayerError, which call setMediaPlaybackState or showSongTitleInNotif to refresh the session
 * state, the single notification and the home-screen widgets. Handlers posted from start() watch
 * buffering progress and restart stalled streams. A separate thread started by recordMusic copies
 * the stream into a MediaStore audio file. Shared state such as currentPlyingRadio, songTitle and
 * stationList lives in fields and is mirrored into SharedPreferences, so a start from a widget can
 * restore it.
 */
package com.dalrovex.android;

import static com.dalrovex.internetradio.RadioStationsActivity.APP_PREFERENCES;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.dalrovex.internetradio.R;
import com.dalrovex.internetradio.RadioStationsActivity;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class PlayService extends MediaBrowserServiceCompat implements AudioManager.OnAudioFocusChangeListener,
		Player.Listener {
	
	public static String START_PLAY = "START_PLAY";
	/**
	 * Every notify() call and startForeground use this id, so each update replaces the one
	 * status-bar notification.
	 */
	private static int notificationId = 579;

	ExoPlayer player;

	private MediaSessionCompat mMediaSessionCompat;

	private AudioFocusRequest audioFocusRequest;
	/**
	 * Station being played or last chosen. It is set by the skips, onPlayFromMediaId and the
	 * widget restore in onStartCommand, and cleared by finish().
	 */
	private StationValues currentPlyingRadio;

	/**
	 * Last state passed to setMediaPlaybackState. updateWidget and showSongTitleInNotif read it to
	 * choose between a buffering percentage and the song title.
	 */
	private int mCurrentState;
	/**
	 * Latest stream title from onMetadata; start() resets it to null so a new station never shows
	 * the previous song.
	 */
	String songTitle;
	/**
	 * Station order used by skip next and previous, reloaded from the currentStationList
	 * preference as JSON.
	 */
	LinkedList<StationValues> stationList = new LinkedList<>();
	/**
	 * Only stored from onPlayFromMediaId extras and echoed back by the getData command.
	 */
	private int currentStationListNumber;
	/**
	 * uiHandler, uiHandlerForRerun and sendStatisticsToServerHandler live for the whole service.
	 * The two buffering handlers are recreated for each playback and set to null when their
	 * callbacks are removed, so null means that watcher is idle.
	 */
	private Handler uiHandler;
	private Handler uiHandlerForRerun;
	private Handler uiBufferingHandler;
	private Handler uiHandlerForLongBuffering;
	private Handler sendStatisticsToServerHandler;
	Timer timerForRerun;
	/**
	 * Set on the first STATE_BUFFERING of a playback and cleared by stop(); it switches
	 * getPlayerBufferPercent from a 2.5 s reference to a 5 s one.
	 */
	boolean rebuffering;
	/**
	 * Buffered duration in ms at the last stall check, which longBufferingRunnable compares
	 * against to detect a stalled stream.
	 */
	private long bufferSize;
	Equalizer mEqualizer;
	/**
	 * Elapsed-realtime ms at which recorded bytes first reached the file, and 0 before that; it is
	 * read and written from more than one thread.
	 */
	private volatile long recTimeStart;
	private boolean recordException;
	/**
	 * Written by the recording thread and returned in the stopRecord reply.
	 */
	private volatile String recordFilePath;
	/**
	 * Polled by the recording loop between chunks; onDestroy and the stopRecord command raise it.
	 */
	private volatile boolean stopRecord;
	/**
	 * True when focus was lost while a player existed; on regaining focus, onAudioFocusChange uses
	 * it to decide whether to restart.
	 */
	private boolean lostAudioFocus;
	private boolean resumePlayAfterLostFocus;
	/**
	 * urlId of the last stream whose error text mentioned ssl, tls or trust, and 0 until such an
	 * error. start() and recordMusic send only that urlId through getUnsafeOkHttpClient.
	 */
	private long rsuIdWithSslProblems;
	/**
	 * Buffer size in seconds. Values above 3 make start() build a custom load control; otherwise
	 * ExoPlayer defaults are used.
	 */
	private int buffering = 2;
	/**
	 * Indices 0 to 3 of the notification buttons enabled for the compact view, always rebuilt in
	 * ascending order.
	 */
	private List<Integer> shortNotifButtons = new LinkedList<>();

	/**
	 * Reused for every metadata update, so each call overwrites title, album and artist on the
	 * same builder.
	 */
	final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
	final PlaybackStateCompat.Builder playbackstateBuilder = new PlaybackStateCompat.Builder();

	/**
	 * Registered for ACTION_AUDIO_BECOMING_NOISY only while the pauseOnHeadsetDisconnected setting
	 * is on, either in onCreate or through the setpauseOnHeadsetDisconnected command.
	 */
	PlayServiceIntentReceiver headsetPlugReceiver = new PlayServiceIntentReceiver();

	private class PlayServiceIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
				// The player is released first; publishing PAUSED then redraws the notification
				// and widgets with a play action.
				stop();
				setMediaPlaybackState(PlaybackState.STATE_PAUSED);
			}
		}
	}

	/**
	 * Sends the current station and song to the server, then reschedules itself every
	 * sendRadioStatisticsEvery ms while the server setting asks for statistics. start() posts the
	 * first run after sendRadioStatisticsAfter, and stop() removes pending runs.
	 */
	Runnable sendStatRunnable = new Runnable() {
		@Override
		public void run() {
			// send statistics to the server
			if(currentPlyingRadio != null){
				SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
				ServerConnector.getInstance().sendStatisticsToServerAsync(currentPlyingRadio.id, currentPlyingRadio.urlId,
						songTitle, System.currentTimeMillis(), getPackageName(),
						RadioStationsActivity.getAppVersionName(getApplicationContext()),
						preferences.getString("userEmail", null), preferences.getString("APP_INSTALLATION_ID", null));
			}

			if (SettingsFromServer.getInstance().isNeedSendRadioStatistics) {
				sendStatisticsToServerHandler.postDelayed(this, SettingsFromServer.getInstance().sendRadioStatisticsEvery);
			}
		}
	};

	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * True only on Huawei devices running API 21 or 22; those get a plain notification instead of
	 * the media-style one.
	 */
	private boolean isHuawei(){
		return Build.MANUFACTURER.toLowerCase(Locale.getDefault())
				.contains("huawei") && (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP);
	}

	/**
	 * Publishes a playback state to the session, the notification, the session metadata and the
	 * widgets. Playing and buffering offer pause, and every other state offers play. While
	 * buffering, the title becomes e.g. "[Buffering 40%]", built from the buffering string and
	 * getPlayerBufferPercent.
	 */
	private void setMediaPlaybackState(int state) {
		mCurrentState = state;
		if(state == PlaybackState.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING){
			playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
					PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS |
					PlaybackState.ACTION_STOP);
			// While playing, Huawei devices on API 21 or 22 get the plain notification. The media
			// notification in the else branch shows the buffering percentage in place of the song
			// title while buffering.
			if (isHuawei()){
				Notification statusBarNotification = NotificationUtils.getInstance(getApplicationContext()).
						createPlainPlayerNotification(PlayService.this, RadioStationsActivity.class, false,
								(currentPlyingRadio != null) ? currentPlyingRadio.name : null, true);
				NotificationManagerCompat.from(PlayService.this).notify(notificationId, statusBarNotification);
			}else {
				Notification statusBarNotification = NotificationUtils.getInstance(getApplicationContext()).
						createMediaPlayerNotification(PlayService.this, mMediaSessionCompat, true,
								(currentPlyingRadio != null) ? currentPlyingRadio.name : null,mCurrentState == PlaybackStateCompat.STATE_BUFFERING ?
										"[" + getResources().getString(R.string.buffering) + " " +
												getPlayerBufferPercent() + "%]" : songTitle, true, true, shortNotifButtons);
				NotificationManagerCompat.from(PlayService.this).notify(notificationId, statusBarNotification);
			}
		} else {
			playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY |
					PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS |
					PlaybackState.ACTION_STOP);
			// STATE_STOPPED leaves the notification untouched; onStop and the sleep timer follow
			// it with finish(), which removes the foreground notification.
			if (state != PlaybackState.STATE_STOPPED && !isHuawei()) {
				Notification statusBarNotification = NotificationUtils.getInstance(getApplicationContext()).
						createMediaPlayerNotification(PlayService.this, mMediaSessionCompat, false,
								(currentPlyingRadio != null) ? currentPlyingRadio.name : null, songTitle, true, true, shortNotifButtons);
				NotificationManagerCompat.from(PlayService.this).notify(notificationId, statusBarNotification);
			}
		}

		// Position is unknown for a live stream, and the speed is 0 in every state.
		playbackstateBuilder.setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0);
		mMediaSessionCompat.setPlaybackState(playbackstateBuilder.build());

		//Make it so our widget(s) can display status
		MediaMetadataCompat metadata = metadataBuilder.
				putString(MediaMetadataCompat.METADATA_KEY_TITLE, (state == PlaybackStateCompat.STATE_BUFFERING)?
						"[" + getResources().getString(R.string.buffering) + " " + getPlayerBufferPercent() + "%]" : songTitle).
				putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getResources().getString(R.string.app_name)).
				putString(MediaMetadataCompat.METADATA_KEY_ARTIST, (currentPlyingRadio != null)? currentPlyingRadio.name : null).build();
		mMediaSessionCompat.setMetadata(metadata);

		updateWidget();
	}

	/**
	 * Pushes the station name, a status line and a playing flag to every instance of both widget
	 * providers. The status line is the buffering percentage while buffering, the song title while
	 * playing and empty otherwise. The flag is true for playing and buffering.
	 */
	private void updateWidget() {
		int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
				new ComponentName(getApplication(), PlayServiceWidgetProviderBlackFont.class));
		if (ids != null && ids.length > 0) {
			for (int id : ids) {
				PlayServiceWidgetProviderBlackFont.updateAppWidget(getApplication(), AppWidgetManager.getInstance(getApplication()),
						id, (currentPlyingRadio != null) ? currentPlyingRadio.name : null,
						(mCurrentState == PlaybackStateCompat.STATE_BUFFERING) ?
								"[" + getResources().getString(R.string.buffering) + " " +
										getPlayerBufferPercent() + "%]" : ((mCurrentState == PlaybackStateCompat.STATE_PLAYING) ? songTitle : ""),
						mCurrentState == PlaybackStateCompat.STATE_PLAYING || mCurrentState == PlaybackStateCompat.STATE_BUFFERING);
			}
		}

		ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
				new ComponentName(getApplication(), PlayServiceWidgetProviderWhiteFont.class));
		if (ids != null && ids.length > 0) {
			for (int id : ids) {
				PlayServiceWidgetProviderWhiteFont.updateAppWidget(getApplication(), AppWidgetManager.getInstance(getApplication()),
						id, (currentPlyingRadio != null) ? currentPlyingRadio.name : null,
						(mCurrentState == PlaybackStateCompat.STATE_BUFFERING) ?
								"[" + getResources().getString(R.string.buffering) + " " +
										getPlayerBufferPercent() + "%]" : ((mCurrentState == PlaybackStateCompat.STATE_PLAYING) ? songTitle : ""),
						mCurrentState == PlaybackStateCompat.STATE_PLAYING || mCurrentState == PlaybackStateCompat.STATE_BUFFERING);
			}
		}
	}

	/**
	 * Runs on each new stream title. It refreshes the media notification (not on Huawei API 21 or
	 * 22), sends a songChanged session event with the same station, title, buffer and volume keys
	 * that getData returns, and updates metadata and widgets. Unlike setMediaPlaybackState, it
	 * uses empty strings rather than null when no station is set.
	 */
	private void showSongTitleInNotif(){
		if (!isHuawei()) {
			Notification statusBarNotification = NotificationUtils.getInstance(getApplicationContext()).
					createMediaPlayerNotification(PlayService.this, mMediaSessionCompat, true,
							(currentPlyingRadio != null) ? currentPlyingRadio.name : "",
							(mCurrentState == PlaybackStateCompat.STATE_BUFFERING) ?
									"[" + getResources().getString(R.string.buffering) + " " +
											getPlayerBufferPercent() + "%]" : songTitle, true, true, shortNotifButtons);
			NotificationManagerCompat.from(PlayService.this).notify(notificationId, statusBarNotification);
		}
		Bundle bundle = new Bundle();
		if (currentPlyingRadio != null) {
			bundle.putString("currentPlyingRadio", new Gson().toJson(currentPlyingRadio));
		}
		bundle.putString("playSongName", songTitle);
		if (player != null) {
			bundle.putString("getBufferedPercentage", "" + getPlayerBufferPercent());
		}
		bundle.putInt("volume", getVolume());
		mMediaSessionCompat.sendSessionEvent("songChanged", bundle);

		//Make it so our widget(s) can display status
		MediaMetadataCompat metadata = metadataBuilder.
				putString(MediaMetadataCompat.METADATA_KEY_TITLE, songTitle).
				putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getResources().getString(R.string.app_name)).
				putString(MediaMetadataCompat.METADATA_KEY_ARTIST, (currentPlyingRadio != null)? currentPlyingRadio.name : "").build();
		mMediaSessionCompat.setMetadata(metadata);
		updateWidget();
	}

	/**
	 * When a widget exists and the session is idle, the station list, current station and settings
	 * are restored from preferences before the intent's media button is dispatched, so the
	 * callbacks have a station to act on. Preference defaults apply here: buffering 3, resume
	 * after focus loss on, button 1 off and buttons 2 to 4 on.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
				new ComponentName(getApplication(), PlayServiceWidgetProviderBlackFont.class));
		int[] ids2 = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
				new ComponentName(getApplication(), PlayServiceWidgetProviderWhiteFont.class));
		// started from a widget while the session is idle: restore the last station and settings
		if (((ids != null && ids.length > 0) || (ids2 != null && ids2.length > 0)) && !mMediaSessionCompat.isActive()) {
			SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
			// An in-memory list is kept, and only an empty one is reloaded, with an empty JSON
			// array as the fallback.
			if((stationList == null) || (stationList.size() == 0)){
				stationList = new LinkedList<>(Arrays.asList(new Gson().fromJson(
						preferences.getString("currentStationList", "[]"), StationValues[].class)));
			}
			// The saved station wins; otherwise the first listed station is used, and with neither
			// one currentPlyingRadio stays null.
			if((currentPlyingRadio == null) && preferences.contains("currentPlyingRadio")){
				currentPlyingRadio = new Gson().fromJson(preferences.getString("currentPlyingRadio", null), StationValues.class);
			} else if ((currentPlyingRadio == null) && (stationList.size() != 0)){
				currentPlyingRadio = stationList.get(0);
			}
			buffering = preferences.getInt("bufferingSeekBar", 3);
			resumePlayAfterLostFocus = preferences.getBoolean("resumePlayAfterLostFocus", true);
			shortNotifButtons.clear();
			if (preferences.getBoolean("shortNotifButton1Checkbox", false)) {
				shortNotifButtons.add(0);
			}
			if (preferences.getBoolean("shortNotifButton2Checkbox", true)) {
				shortNotifButtons.add(1);
			}
			if (preferences.getBoolean("shortNotifButton3Checkbox", true)) {
				shortNotifButtons.add(2);
			}
			if (preferences.getBoolean("shortNotifButton4Checkbox", true)) {
				shortNotifButtons.add(3);
			}
			songTitle = null;
			mMediaSessionCompat.setActive(true);
			// Publishes the buffering state only; this method starts no stream itself.
			setMediaPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
			startService(new Intent(getApplicationContext(), PlayService.class));
		}

		// Forwards any media button key carried by the intent to mMediaSessionCallback.
		MediaButtonReceiver.handleIntent(mMediaSessionCompat, intent);

		// The system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Tears playback down and ends the service. It clears the station, releases the player through
	 * stop(), cancels the sleep timer, abandons audio focus, removes the foreground notification
	 * and releases the session. Called from onStop, the sleep timer and onDestroy.
	 */
	public void finish(){
		currentPlyingRadio = null;
		PlayService.this.stop();
		if (timerForCancel != null) {
			timerForCancel.cancel();
		}
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			am.abandonAudioFocusRequest(audioFocusRequest);
		} else {
			am.abandonAudioFocus(PlayService.this);
		}
		stopForeground(true);
		stopSelf();
		mMediaSessionCompat.release();
		mMediaSessionCompat.setActive(false);
		mMediaSessionCompat.setMetadata(null);
		mMediaSessionCompat.setMediaButtonReceiver(null);
	}

	/**
	 * Handles transport controls and custom commands from the session. Every play path follows the
	 * same order: stop() the old player, publish BUFFERING, resolve the stream with checkUrls,
	 * then call start() with the resolved address, or with the station's url when none came back.
	 */
	private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
		// Play restarts the current station from scratch rather than continuing a paused player,
		// since pause releases the player.
		@Override
		public void onPlay() {
			super.onPlay();
			Utils.sendActivityEventToAnalytics(mFirebaseAnalytics, "Notification", "play", currentPlyingRadio.name);
			mMediaSessionCompat.setActive(true);
			stop();
			setMediaPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
			checkUrls(currentPlyingRadio.dyncamicScript, new Callback<String>() {
				@Override
				public void callback(String streamUrl) {
					streamUrl = (streamUrl == null) ? currentPlyingRadio.url : streamUrl;
					PlayService.this.start(streamUrl);
				}
			});
		}

		// PAUSED is published before stop(), so the notification is redrawn with a play action;
		// the player is released, not paused.
		@Override
		public void onPause() {
			super.onPause();
			setMediaPlaybackState(PlaybackState.STATE_PAUSED);
			stop();
		}

		// Stop ends the whole service, not only playback.
		@Override
		public void onStop() {
			super.onStop();
			setMediaPlaybackState(PlaybackState.STATE_STOPPED);
			PlayService.this.finish();
		}

		// Moves one station back and wraps around. With 4 stations, position 2 becomes 1, position
		// 0 becomes 3, and a station missing from the list (position -1) also becomes 3. The
		// chosen station is saved to preferences so a widget start resumes it.
		@Override
		public void onSkipToPrevious() {
			super.onSkipToPrevious();
			if(stationList.size() == 0){
				return;
			}
			int currentPlyingRadioPosition = findPlayRadioOrder();
			if (currentPlyingRadioPosition < 0) {
				currentPlyingRadioPosition = stationList.size() -1;
			} else if(currentPlyingRadioPosition > 0){
				currentPlyingRadioPosition = currentPlyingRadioPosition - 1;
			} else {
				currentPlyingRadioPosition = stationList.size() -1;
			}
			currentPlyingRadio = stationList.get(currentPlyingRadioPosition);
			Utils.sendActivityEventToAnalytics(mFirebaseAnalytics, "Notification", "play", currentPlyingRadio.name);

			stop();
			setMediaPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
			checkUrls(currentPlyingRadio.dyncamicScript, new Callback<String>() {
				@Override
				public void callback(String streamUrl) {
					streamUrl = (streamUrl == null) ? currentPlyingRadio.url : streamUrl;
					PlayService.this.start(streamUrl);
				}
			});
			SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("currentPlyingRadio", new Gson().toJson(currentPlyingRadio));
			editor.commit();
		}

		// Returns the index of the last entry whose id equals the current station's id, or -1 when
		// there is no match or no current station.
		private int findPlayRadioOrder(){
			int currentPlyingRadioPosition = -1;
			for (int i = 0 ; i < stationList.size(); i++) {
				if((currentPlyingRadio != null) && stationList.get(i).id == currentPlyingRadio.id){
					currentPlyingRadioPosition = i;
				}
			}
			return currentPlyingRadioPosition;
		}

		// Moves one station forward and wraps around. With 4 stations, position 3 or a missing
		// station goes to 0, and position 1 goes to 2. The choice is saved like in skip previous.
		@Override
		public void onSkipToNext() {
			super.onSkipToNext();
			if(stationList.size() == 0){
				return;
			}
			int currentPlyingRadioPosition = findPlayRadioOrder();
			if((currentPlyingRadioPosition < 0) || (currentPlyingRadioPosition >= stationList.size()-1)){
				currentPlyingRadioPosition = 0;
			} else {
				currentPlyingRadioPosition = currentPlyingRadioPosition + 1;
			}
			currentPlyingRadio = stationList.get(currentPlyingRadioPosition);
			Utils.sendActivityEventToAnalytics(mFirebaseAnalytics, "Notification", "play", currentPlyingRadio.name);

			stop();
			setMediaPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
			checkUrls(currentPlyingRadio.dyncamicScript, new Callback<String>() {
				@Override
				public void callback(String streamUrl) {
					streamUrl = (streamUrl == null) ? currentPlyingRadio.url : streamUrl;
					PlayService.this.start(streamUrl);
				}
			});
			SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("currentPlyingRadio", new Gson().toJson(currentPlyingRadio));
			editor.commit();
		}

		// Dispatches custom commands by name. Each check names a different command, so one call
		// runs at most one branch. Commands that reply send result code 0 with a bundle through
		// cb.
		@Override
		public void onCommand(String command, Bundle extras, final ResultReceiver cb) {
			super.onCommand(command, extras, cb);
			// getData returns what a client needs to redraw: station JSON, title, buffer percent
			// (only when a player exists), volume 0 to 100, recording start time, recording error
			// flag and list number.
			if ("getData".equals(command)) {
				Bundle playBundle = new Bundle();
				if (currentPlyingRadio != null) {
					playBundle.putString("currentPlyingRadio", new Gson().toJson(currentPlyingRadio));
				}
				playBundle.putString("playSongName", songTitle);
				if (player != null) {
					playBundle.putString("getBufferedPercentage", "" + getPlayerBufferPercent());
				}
				playBundle.putInt("volume", getVolume());
				playBundle.putLong("recTimeStart", recTimeStart);
				playBundle.putBoolean("recordException", recordException);
				playBundle.putInt("currentStationListNumber", currentStationListNumber);
				cb.send(0, playBundle);
			}
			// Changes the skip order at once; the playing station is not touched.
			if ("currentStationList".equals(command)) {
				SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
				stationList = new LinkedList<>(Arrays.asList(new Gson().fromJson(
						preferences.getString("currentStationList", "[]"), StationValues[].class)));
			}
			if ("setVolume".equals(command)) { 
				PlayService.this.setVolume(extras.getInt("volume"));
			}
			// Takes effect at the next start(), which reads buffering when it builds the player.
			if ("setBuffering".equals(command)) {
				buffering = extras.getInt("buffering");
			}
			if("setresumePlayAfterLostFocus".equals(command)) {
				resumePlayAfterLostFocus = extras.getBoolean("resumePlayAfterLostFocus");
			}
			// Unregistering a receiver that is not registered throws, so that call is wrapped and
			// the error is only logged.
			if("setpauseOnHeadsetDisconnected".equals(command)) {
				if(extras.getBoolean("pauseOnHeadsetDisconnected")){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						PlayServiceApiHelper.registerReceiverWithFlags(PlayService.this, headsetPlugReceiver,
								new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_EXPORTED);
					} else {
						registerReceiver(headsetPlugReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
					}
				} else {
					try {
						unregisterReceiver(headsetPlugReceiver);
					} catch (Exception e) {
						LogWrapper.e("===","try-catch", e);
					}
				}
			}
			// Rebuilds the compact-view button list; it takes effect at the next notification
			// update.
			if("shortNotifButton".equals(command)) {
				shortNotifButtons.clear();
				if (extras.getBoolean("shortNotifButton1Checkbox")) {
					shortNotifButtons.add(0);
				}
				if (extras.getBoolean("shortNotifButton2Checkbox")) {
					shortNotifButtons.add(1);
				}
				if (extras.getBoolean("shortNotifButton3Checkbox")) {
					shortNotifButtons.add(2);
				}
				if (extras.getBoolean("shortNotifButton4Checkbox")) {
					shortNotifButtons.add(3);
				}
			}
			// Resets the state shared with the recording thread before a new one starts;
			// recTimeStart stays 0 until the first bytes are written.
			if ("startRecord".equals(command)) {
				recTimeStart = 0;
				stopRecord = false;
				recordException = false;
				recordFilePath = null;
				recordMusic(songTitle, PlayService.this.currentPlyingRadio.format,
						PlayService.this.currentPlyingRadio.dyncamicScript,
						PlayService.this.currentPlyingRadio.user_agent);
			}
			// Only raises the flag; the recording thread sees it after its next read and closes
			// the file. The reply carries the path and error flag as they are at that moment,
			// possibly before the thread has finished.
			if ("stopRecord".equals(command)) {
				recTimeStart = 0;
				stopRecord = true;
				Bundle playBundle = new Bundle();
				playBundle.putBoolean("recordException", recordException);
				playBundle.putString("recordFilePath", recordFilePath);
				cb.send(0, playBundle);
			}
			// Sleep timer in minutes. Any earlier timer is cancelled, and a positive value
			// schedules stop and finish, e.g. 30 gives 1,800,000 ms; 0 or less only cancels. The
			// task fires on the Timer thread and posts to uiHandler, so teardown runs on the main
			// thread.
			if ("setTimer".equals(command)) {
				timerMin = extras.getInt("timer");
				if (timerForCancel != null)
					timerForCancel.cancel();
				if (timerMin > 0) {
					TimerTask setTimerTask = new TimerTask() {
						@Override
						public void run() {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									setMediaPlaybackState(PlaybackState.STATE_STOPPED);
									PlayService.this.finish();
								}
							});
						}
					};
					timerForCancel = new Timer();
					timerForCancel.schedule(setTimerTask, timerMin * 60000);
				}
			}
			if ("getTimer".equals(command)) {
				Bundle playBundle = new Bundle();
				playBundle.putInt("timer", timerMin);
				cb.send(0, playBundle);
			}
			// Replies with null when no equalizer exists.
			if ("getEqualizerInfo".equals(command)) {
				cb.send(0, prepareEqualizerInfo());
			}
			// Reapplies saved settings only when the player has a nonzero audio session id, then
			// replies with the current equalizer info.
			if ("equalizerSettingsChanged".equals(command)) {
				if (player != null && player.getAudioSessionId() != 0) {
					setupEqualizer();
				}
				cb.send(0, prepareEqualizerInfo());
			}
			if ("equalizerEnabled".equals(command) && player != null && player.getAudioSessionId() != 0) {
				setupEqualizer();
			}
			if ("equalizerDisabled".equals(command) && mEqualizer != null) {
				mEqualizer.release();
				mEqualizer = null;
			}
		}

		// Packs presets, band center frequencies and levels, and the level range into a bundle
		// with indexed keys such as getPresetName0 or getBandLevel2. Returns null when no
		// equalizer is active.
		private Bundle prepareEqualizerInfo() {
			if (mEqualizer != null) {
				Bundle playBundle = new Bundle();
				playBundle.putInt("getNumberOfPresets", mEqualizer.getNumberOfPresets());
				for (short i = 0; i < mEqualizer.getNumberOfPresets(); i++) {
					playBundle.putString("getPresetName" + i, mEqualizer.getPresetName(i));
				}
				for (short i = 0; i < mEqualizer.getNumberOfBands(); i++) {
					playBundle.putInt("getCenterFreq" + i, mEqualizer.getCenterFreq(i));
					playBundle.putInt("getBandLevel" + i, mEqualizer.getBandLevel(i));
				}
				playBundle.putInt("getNumberOfBands", mEqualizer.getNumberOfBands());
				playBundle.putInt("lowerEqualizerBandLevel", mEqualizer.getBandLevelRange()[0]);
				playBundle.putInt("upperEqualizerBandLevel", mEqualizer.getBandLevelRange()[1]);
				return playBundle;
			}
			return null;
		}

		// Starts a station from the app. The station JSON and every setting come from extras, and
		// the station list from preferences. Missing extras read as 0 or false, so buffering
		// becomes 0 and all buttons are off unless the client supplies them. The station is saved
		// afterwards for widget restores.
		@Override
		public void onPlayFromMediaId(String mediaId, Bundle extras) {
			currentPlyingRadio = new Gson().fromJson(extras.getString("currentPlyingRadio"), StationValues.class);
			String tabName = extras.getString("tabName", null);
			buffering = extras.getInt("buffering");
			resumePlayAfterLostFocus = extras.getBoolean("resumePlayAfterLostFocus");
			shortNotifButtons.clear();
			if (extras.getBoolean("shortNotifButton1Checkbox")) {
				shortNotifButtons.add(0);
			}
			if (extras.getBoolean("shortNotifButton2Checkbox")) {
				shortNotifButtons.add(1);
			}
			if (extras.getBoolean("shortNotifButton3Checkbox")) {
				shortNotifButtons.add(2);
			}
			if (extras.getBoolean("shortNotifButton4Checkbox")) {
				shortNotifButtons.add(3);
			}
			currentStationListNumber = extras.getInt("currentStationListNumber");
			SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
			stationList = new LinkedList<>(Arrays.asList(new Gson().fromJson(
					preferences.getString("currentStationList", "[]"), StationValues[].class)));
			super.onPlayFromMediaId(mediaId, extras);
			songTitle = null;
			mMediaSessionCompat.setActive(true);
			stop();
			setMediaPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
			Utils.sendActivityEventToAnalytics(mFirebaseAnalytics, tabName, "play", currentPlyingRadio.name);
			checkUrls(currentPlyingRadio.dyncamicScript, new Callback<String>() {
				@Override
				public void callback(String streamUrl) {
					streamUrl = (streamUrl == null) ? currentPlyingRadio.url : streamUrl;
					PlayService.this.start(streamUrl);
				}
			});

			startService(new Intent(getApplicationContext(), PlayService.class));
			if (currentPlyingRadio != null) {
				SharedPreferences.Editor editor = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit();
				editor.putString("currentPlyingRadio", new Gson().toJson(currentPlyingRadio));
				editor.commit();
			}
		}
	};

	/**
	 * Sleep timer scheduled by setTimer and cancelled by finish().
	 */
	Timer timerForCancel;
	private int timerMin;
	/**
	 * Stream address resolved for recording; the checkUrls callback writes it and the recording
	 * thread reads it once.
	 */
	private volatile String recordDataSource;

	/**
	 * Records the current station into a new MediaStore audio file named after station, title and
	 * time. The stream is opened separately from the player, on its own thread, and copied in 1 KB
	 * chunks until stopRecord is set or too many connection errors occur.
	 */
	private void recordMusic(final String title, final String format,
							 final DynamicStream dynamicScript, final String userAgent){
		final Runnable runnableRec = new Runnable() {
			@Override
			public void run() {
				// Captured once, so every reconnect uses the same address.
				String dataSource = recordDataSource;
				BufferedOutputStream output = null;
				Uri uri = null;
				try {
					SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
					// With a title the name is station-title-HH:mm:ss.format, otherwise
					// station-HH:mm:ss.format. After the replacements below, station Radio One,
					// title Song: A at 12:30:05 as mp3 becomes Radio_One-Song__A-12_30_05.mp3.
					String fileFullName = (title != null && title.trim().length() > 0) ?
							String.format("%s-%s-%s.%s", currentPlyingRadio.name, title, timeFormat.format(Calendar.getInstance().getTime()), format) :
							String.format("%s-%s.%s", currentPlyingRadio.name, timeFormat.format(Calendar.getInstance().getTime()), format);

					// replace symbols that are invalid in a file name
					fileFullName =  fileFullName.replace("/", "_").replace("\\", "_").replace("?", "_")
							.replace("*", "_").replace(":", "_").replace(">", "_").replace("+", "_")
							.replace("'", "_").replace("\"", "_").replace("[", "_").replace("]", "_").replaceAll("\\s", "_");

					// The MIME type is built from the station format, e.g. mp3 gives audio/mp3.
					ContentValues contentValues = new ContentValues(4);
					contentValues.put(MediaStore.Audio.Media.TITLE, fileFullName);
					contentValues.put(MediaStore.Audio.Media.DISPLAY_NAME, fileFullName);
					contentValues.put(MediaStore.Audio.Media.MIME_TYPE, String.format("audio/%s", format));
					contentValues.put(MediaStore.Audio.Media.IS_MUSIC, true);
					contentValues.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis());
					contentValues.put(MediaStore.Audio.Media.DATE_MODIFIED, System.currentTimeMillis());
					// Before API 29 the absolute path under the public Music folder is stored and
					// the folder created; from API 29 only the relative Music path is given.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
						File path = Environment.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_MUSIC);
						path.mkdirs();
						contentValues.put(MediaStore.Audio.Media.DATA, new File(path, fileFullName).getAbsolutePath());
					} else {
						contentValues.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC);
					}
					// Built from the file name alone, not from the inserted row.
					recordFilePath = "/Music/" + fileFullName;
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
					output = new BufferedOutputStream(getContentResolver().openOutputStream(uri));

					// The counter never resets after a good connection, so four failures in total
					// end the recording; a stream that closes normally reconnects without
					// counting.
					int reconnectionCount = 0;
					Response response = null;
					BufferedInputStream input = null;
					boolean sendRecordStatus = false;
					// reconnect whenever the stream ends until recording is stopped; give up after the 4th failure
					while (!stopRecord && reconnectionCount < 4) {
						try {
							// The urlId flagged by onPlayerError goes through
							// getUnsafeOkHttpClient with a Winamp user agent fallback; other
							// streams use URLConnection with 60 s connect and read timeouts.
							if (rsuIdWithSslProblems > 0 && (rsuIdWithSslProblems == currentPlyingRadio.urlId)) {
								OkHttpClient client = getUnsafeOkHttpClient();
								Request.Builder builder = new Request.Builder()
										.url(dataSource)
										.addHeader("User-Agent", userAgent != null ? userAgent : "Winamp");
								response = client.newCall(builder.build()).execute();
								input = new BufferedInputStream(response.body().byteStream());
							} else {
								URL url = new URL(dataSource);
								URLConnection connection = url.openConnection();
								connection.setRequestProperty("User-Agent", userAgent);
								connection.setConnectTimeout(60000);
								connection.setReadTimeout(60000);
								input = new BufferedInputStream(connection.getInputStream());
							}
							byte[] data = new byte[1024];
							int bytesRead;
							// Ends on end of stream or when stopRecord is raised between chunks.
							while ((bytesRead = input.read(data)) > 0 && !stopRecord) {
								output.write(data, 0, bytesRead);
								// Only the first chunk of the whole recording posts recordStarted,
								// and recTimeStart is set on uiHandler's thread at that moment.
								if (!sendRecordStatus && !stopRecord) {
									sendRecordStatus = true;
									uiHandler.post(() -> {
										Bundle playBundle = new Bundle();
										recTimeStart = SystemClock.elapsedRealtime();
										playBundle.putLong("recTimeStart", recTimeStart);
										mMediaSessionCompat.sendSessionEvent("recordStarted", playBundle);
									});
								}
							}
						} catch (Exception e) {
							// The fourth failure is rethrown to the outer catch; earlier ones wait
							// 1 s and retry.
							if (++reconnectionCount == 4) {
								throw e;
							}
							try {
								Thread.sleep(1000);
							} catch (Exception e2) {
								LogWrapper.e("===","try-catch", e2);
							}
						} finally {
							if (input != null) {
								try {
									input.close();
								} catch (Exception e) {
									LogWrapper.e("===","try-catch", e);
								}
							}
							if (response != null) {
								try {
									response.close();
								} catch (Exception e) {
									LogWrapper.e("===","try-catch", e);
								}
							}
						}
					}

				} catch (Exception e) {
					// Any failure, including the MediaStore insert or opening the output, marks
					// the recording failed and is reported with the source, uri and path.
					LogWrapper.e("===","try-catch", e);
					ErrReporter.reportNonFatal(new Exception("Caught in try-catch. " +
							"Record dataSource=" + dataSource + ", uri="+uri+", " +
							"recordFilePath=" + recordFilePath, e));
					recordException = true;
				} finally {
					if (output != null) {
						try {
							output.close();
						} catch (Exception e) {
							LogWrapper.e("===","try-catch", e);
						}
					}
				}
				// The client learns of the failure through a recordError session event.
				if (recordException) {
					uiHandler.post(() -> {
						mMediaSessionCompat.sendSessionEvent("recordError", null);
					});
				}
				// Leaves the flag cleared for the next recording.
				stopRecord = false;
			}
		};
		// A station with a dynamic script is recorded from the stream that the script finds, as it is played.
		checkUrls(dynamicScript, new Callback<String>() {
			@Override
			public void callback(String streamUrl) {
				// Falls back to the station's fixed url when no address was resolved; the thread
				// starts only after resolution.
				recordDataSource = (streamUrl == null) ? currentPlyingRadio.url : streamUrl;
				new Thread(runnableRec).start();
			}
		});
	}

	/**
	 * Releases everything tied to one playback: pending buffering and rerun callbacks, statistics
	 * runs, the player, the rerun timer and the equalizer bound to the player's audio session.
	 * start() calls it first, so at most one player exists. The two buffering handlers are set to
	 * null so onPlaybackStateChanged can tell they are idle.
	 */
	public void stop() {
		rebuffering = false;
		bufferSize = 0;
		if(uiHandlerForRerun != null){
			uiHandlerForRerun.removeCallbacksAndMessages(null);
		}
		if(uiHandlerForLongBuffering != null){
			uiHandlerForLongBuffering.removeCallbacksAndMessages(null);
			uiHandlerForLongBuffering = null;
		}
		if(uiBufferingHandler != null){
			uiBufferingHandler.removeCallbacksAndMessages(null);
			uiBufferingHandler = null;
		}
		if(sendStatisticsToServerHandler != null){
			sendStatisticsToServerHandler.removeCallbacksAndMessages(null);
		}

		if(player != null){
			player.stop();
			player.release();
			player = null;
		}
		if(timerForRerun != null){
			timerForRerun.cancel();
		}
		if(mEqualizer != null){
			mEqualizer.release();
			mEqualizer = null;
		}
	}

	/**
	 * Resolves the stream address. With a dynamic script, ServerConnector fetches it and calls
	 * back later; without one, the callback runs at once with null. Every caller treats null as a
	 * signal to use the station's url.
	 */
	private void checkUrls(DynamicStream dynamicScript, Callback callback){
		if(dynamicScript != null){
			ServerConnector.getInstance().getUrlsFromSite(getApplicationContext(), dynamicScript, callback);
		} else {
			callback.callback(null);
		}
	}

	/**
	 * Refreshes the buffering percentage in the session, notification and widgets every 500 ms
	 * until STATE_READY or stop() removes it.
	 */
	Runnable bufferingRunnable = new Runnable() {
		@Override
		public void run() {
			setMediaPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
			uiBufferingHandler.postDelayed(this, 500);
		}
	};

	/**
	 * Runs every checkPlayerBufferingEvery ms while buffering. A snapshot of 2000 ms and a current
	 * 2500 ms is 500 of growth, under 1000, so the stream is resolved again and restarted; growth
	 * of 1500 only updates the snapshot and reschedules. The restart path does not reschedule,
	 * because start() posts a new check.
	 */
	Runnable longBufferingRunnable = new Runnable() {
		@Override
		public void run() {
			// the buffer has barely grown since the last check: restart the stream
			if (player.getTotalBufferedDuration() - bufferSize < 1000) {
				checkUrls(currentPlyingRadio.dyncamicScript, new Callback<String>() {
					@Override
					public void callback(String streamUrl) {
						streamUrl = (streamUrl == null) ? currentPlyingRadio.url : streamUrl;
						PlayService.this.start(streamUrl);
					}
				});
			} else {
				bufferSize = player.getTotalBufferedDuration();
				uiHandlerForLongBuffering.postDelayed(this, SettingsFromServer.getInstance().checkPlayerBufferingEvery);
			}
		}
	};

	/**
	 * Sets up long-lived state before any command: handlers, the installation id, the silent
	 * channel and focus request on API 26+, the media session and its token, and the foreground
	 * notification, which is posted at once.
	 */
	@Override
	public void onCreate() {
		// The no-argument Handler binds to the calling thread's looper, the service's main thread
		// here, so work posted through these handlers runs there.
		uiHandler = new Handler();
		uiHandlerForRerun = new Handler();
		sendStatisticsToServerHandler = new Handler();
		super.onCreate();

		try {
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			// When the analytics instance id differs from the stored one, the change is reported
			// to the server if an old id or an email existed. The new id is then stored in both
			// preference files.
			FirebaseAnalytics.getInstance(this).getAppInstanceId().addOnSuccessListener(new OnSuccessListener<String>() {
				@Override
				public void onSuccess(String appInstanceId) {
					SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
					if((!preferences.contains("APP_INSTALLATION_ID")) || appInstanceId == null || !appInstanceId.equals(preferences.getString("APP_INSTALLATION_ID", null))){
						if (preferences.contains("APP_INSTALLATION_ID") || preferences.contains("userEmail")) {
							ServerConnector.getInstance().sendDeviceUniqueIdChanged(appInstanceId,
									preferences.getString("APP_INSTALLATION_ID", null),
									preferences.getString("userEmail", null),
									getPackageName(),
									RadioStationsActivity.getAppVersionName(PlayService.this));
						}
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("APP_INSTALLATION_ID", appInstanceId);
						editor.apply();
						getSharedPreferences("APP_PREFERENCES_ERR_TRACK", Context.MODE_PRIVATE).edit().putString("APP_INSTALLATION_ID", appInstanceId).apply();
					}
				}
			});
		} catch (Throwable t) {
			LogWrapper.e("===", "try-catch", t);
			ErrReporter.reportNonFatal(new Exception("Caught in try-catch", t));
		}
		SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences errTrackPreferences = getSharedPreferences("APP_PREFERENCES_ERR_TRACK", Context.MODE_PRIVATE);
		// Seeds the error-tracking preferences once with the current installation id and with the
		// email passed through Utils.bytesToString from its UTF-8 bytes.
		if(!errTrackPreferences.contains("APP_INSTALLATION_ID")){
			SharedPreferences.Editor editor = errTrackPreferences.edit();
			editor.putString("APP_INSTALLATION_ID", preferences.getString("APP_INSTALLATION_ID", null));
			if (preferences.contains("userEmail")){
				editor.putString("userEmail", Utils.bytesToString(preferences.getString("userEmail", null).getBytes(Charset.forName("UTF-8"))));
			}
			editor.apply();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The user-visible name of the channel.
			CharSequence name = "Default";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;

			// Create the channel object with the unique ID "default"
			NotificationChannel mChannel = PlayServiceApiHelper.createNotificationChannel("default", name, importance);

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// No sound and no badge, so the frequent notification updates during buffering stay
			// quiet.
			mChannel.setSound(null, null);
			mChannel.setShowBadge(false);
			notificationManager.createNotificationChannel(mChannel);

			AudioAttributes playbackAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build();
			// Requests permanent focus for music playback and does not accept a delayed grant.
			audioFocusRequest = PlayServiceApiHelper.newAudioFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN)
					.setOnAudioFocusChangeListener(PlayService.this)
					.setAcceptsDelayedFocusGain(false)
					.setWillPauseWhenDucked(false)
					.setAudioAttributes(playbackAttributes)
					.build();
		}

		ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
		// Media buttons reach the session through MediaButtonReceiver, both by component and by
		// the immutable pending intent set below.
		mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "Tag", mediaButtonReceiver, null);
		mMediaSessionCompat.setCallback(mMediaSessionCallback);
		mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
				MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
		PendingIntent mbrIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
		mMediaSessionCompat.setMediaButtonReceiver(mbrIntent);
		// Lets MediaBrowserCompat clients connect to this session.
		setSessionToken(mMediaSessionCompat.getSessionToken());

		Notification statusBarNotification;
		if (isHuawei()){
			statusBarNotification = NotificationUtils.getInstance(getApplicationContext()).createPlainPlayerNotification(
					PlayService.this, RadioStationsActivity.class, false, getResources().getString(R.string.app_name), true);
		}else {
			statusBarNotification = NotificationUtils.getInstance(getApplicationContext()).
					createMediaPlayerNotification(PlayService.this, mMediaSessionCompat, true,
							getResources().getString(R.string.app_name), "",
							false, false, shortNotifButtons);
		}

		// Foreground starts at creation with the initial notification; API 33 and later pass the
		// media playback type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			PlayServiceApiHelper.startForegroundWithType(PlayService.this, notificationId, statusBarNotification,
					ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
		} else {
			startForeground(notificationId, statusBarNotification);
		}
		if (preferences.getBoolean("pauseOnHeadsetDisconnected", false)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				PlayServiceApiHelper.registerReceiverWithFlags(PlayService.this, headsetPlugReceiver,
						new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_EXPORTED);
			} else {
				registerReceiver(headsetPlugReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
			}
		}
	}

	/**
	 * Only this app's own package gets a root; other callers receive null and cannot connect.
	 */
	@Nullable
	@Override
	public BrowserRoot onGetRoot(@NonNull String callingPackageName, int clientUid, @Nullable Bundle rootHints) {
		if (TextUtils.equals(callingPackageName, getPackageName())) {
			return new BrowserRoot(getString(R.string.app_name), null);
		}
		return null;
	}

	/**
	 * No browsable items are offered.
	 */
	@Override
	public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
		result.sendResult(null);
	}

	/**
	 * Loss and transient loss publish PAUSED and release the player. lostAudioFocus is set only if
	 * a player existed, so regaining focus restarts playback only when something was playing and
	 * resuming is enabled. Regaining focus always restores full volume.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				if (player != null) {
					player.setVolume(1f);
				}
				if (lostAudioFocus) {
					if(resumePlayAfterLostFocus){
						lostAudioFocus = false;
						checkUrls(currentPlyingRadio.dyncamicScript, new Callback<String>() {
							@Override
							public void callback(String streamUrl) {
								streamUrl = (streamUrl == null) ? currentPlyingRadio.url : streamUrl;
								PlayService.this.start(streamUrl);
							}
						});
					}
				}
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
				setMediaPlaybackState(PlaybackState.STATE_PAUSED);
				if (player != null) {
					lostAudioFocus = true;
				}
				PlayService.this.stop();
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				setMediaPlaybackState(PlaybackState.STATE_PAUSED);
				if (player != null) {
					lostAudioFocus = true;
				}
				PlayService.this.stop();
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// the stream plays on at 30% under the other app's sound, until the focus comes back
				if (player != null) {
					player.setVolume(0.3f);
				}
				break;
		}
	}

	/**
	 * Starts a stream from scratch: stop() first, focus requested with the result ignored, a new
	 * player built from the buffering setting, then watchers posted for stalls, buffering display
	 * and statistics. Buffering 6 sets min, max, playback and rebuffer durations all to 6000 ms; 3
	 * or less keeps ExoPlayer's defaults.
	 */
	public void start(String url) {
		stop();
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			am.requestAudioFocus(audioFocusRequest);
		} else {
			am.requestAudioFocus(PlayService.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
		// Cleared so the old station's title is not shown until new metadata arrives.
		songTitle = null;

		if(buffering > 3){
			DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(
					buffering * 1000, buffering * 1000,
					buffering * 1000,
					buffering * 1000)
					.build();
			player = new ExoPlayer.Builder(this).setLoadControl(loadControl).build();
		} else {
			player = new ExoPlayer.Builder(this).build();
		}
		DataSource.Factory clientDataSourceFactory;
		// The urlId flagged by onPlayerError goes through MyOkHttpDataSource. Others use
		// DefaultHttpDataSource, which follows redirects across protocols, such as http to https.
		// Both fall back to a Winamp user agent.
		if (rsuIdWithSslProblems > 0 && (rsuIdWithSslProblems == currentPlyingRadio.urlId)) {
			clientDataSourceFactory = new MyOkHttpDataSource.Factory(getUnsafeOkHttpClient()).setUserAgent(
					(currentPlyingRadio != null && currentPlyingRadio.user_agent != null) ? currentPlyingRadio.user_agent : "Winamp");
		} else {
			clientDataSourceFactory = new DefaultHttpDataSource.Factory()
					.setUserAgent((currentPlyingRadio != null && currentPlyingRadio.user_agent != null) ? currentPlyingRadio.user_agent : "Winamp")
					.setAllowCrossProtocolRedirects(true);

		}
		// Wraps the HTTP factory so non-HTTP uris such as local files can also be opened.
		DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(PlayService.this,
				null, clientDataSourceFactory);
		DefaultMediaSourceFactory defaultMediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);

		player.setMediaSource(defaultMediaSourceFactory.createMediaSource(MediaItem.fromUri(url)));
		player.prepare();
		player.setWakeMode(C.WAKE_MODE_NETWORK);
		player.setPlayWhenReady(true);

		// This service receives onPlaybackStateChanged, onMetadata and onPlayerError.
		player.addListener(PlayService.this);
		// Baseline for the first stall check.
		bufferSize = player.getTotalBufferedDuration();
		uiHandlerForLongBuffering = new Handler();
		uiHandlerForLongBuffering.postDelayed(longBufferingRunnable, SettingsFromServer.getInstance().checkPlayerBufferingEvery);
		uiBufferingHandler = new Handler();
		uiBufferingHandler.postDelayed(bufferingRunnable, 500);
		SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		// The equalizer is attached only when enabled in settings; setupEqualizer retries until
		// the audio session exists.
		if (preferences.getBoolean("useEqualizer", false)) {
			setupEqualizer();
		}

		if (SettingsFromServer.getInstance().isNeedSendRadioStatistics) {
			sendStatisticsToServerHandler.postDelayed(sendStatRunnable, SettingsFromServer.getInstance().sendRadioStatisticsAfter);
		}
	}

	/**
	 * Creates the equalizer on the player's audio session if needed, then applies the saved
	 * settings. If creation throws, it retries every 500 ms through uiHandlerForRerun, whose
	 * callbacks stop() removes. Preset position 0 means custom bands from the equalizerBands JSON;
	 * a position p above 0 selects preset p - 1.
	 */
	private void setupEqualizer() {
		if (mEqualizer == null) {
			try {
				mEqualizer = new Equalizer(1000, player.getAudioSessionId());
			} catch (Exception e) {
				// the audio session may not be ready yet, retry later
				uiHandlerForRerun.postDelayed(() -> setupEqualizer(), 500);
				return;
			}
			mEqualizer.setEnabled(true);
		}
		SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

		int presetPosition = preferences.getInt("equalizerPresetPosition", 0);
		// Stored band values are offsets from the lowest level: with a range starting at -1500
		// millibels, a stored 1200 becomes -300. Bands with no stored value use 1500.
		if (presetPosition == 0) {
			int[] equalizerBands = new Gson().fromJson(
					preferences.getString("equalizerBands", null), int[].class);
			for (short i = 0; i < mEqualizer.getNumberOfBands(); i++) {
				int newLevelForBand;
				if (equalizerBands != null && equalizerBands.length > i) {
					newLevelForBand = equalizerBands[i];
				} else {
					newLevelForBand = 1500;
				}
				short min = mEqualizer.getBandLevelRange()[0];
				if (newLevelForBand != 1500) {
					short maxNewLevelForBand = (short) (newLevelForBand + min);
					mEqualizer.setBandLevel(i, maxNewLevelForBand);
				} else {
					mEqualizer.setBandLevel(i, (short) (newLevelForBand + min));
				}
			}
		} else {
			mEqualizer.usePreset((short)(presetPosition - 1));
		}
	}

	/**
	 * Builds the OkHttp client used for streams flagged in rsuIdWithSslProblems, with the trust
	 * manager and hostname check defined here and redirects followed. If the TLS setup throws, it
	 * reports the error and returns a default client that also follows redirects.
	 */
	private static OkHttpClient getUnsafeOkHttpClient() {
		try {
			// Create a trust manager that does not validate certificate chains
			TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {}
				@Override
				public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {}
				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} };

			// Install the SSL context for the all-trusting trust manager
			final SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, trustAllCerts, new SecureRandom());

			// Create an ssl socket factory with our all-trusting manager
			final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustAllCerts[0]);
			builder.hostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
			builder.followRedirects(true);
			builder.followSslRedirects(true);

			return builder.build();
		} catch (Exception e) {
			ErrReporter.reportNonFatal(new Exception("Caught in try-catch", e));
			return new OkHttpClient.Builder().followRedirects(true).followSslRedirects(true).build();
		}
	}

	/**
	 * Maps a 0 to 100 percentage onto the music stream's index with integer math, e.g. 50% of a
	 * maximum of 15 gives 7. The volume changes only when audio focus is granted, and the request
	 * itself takes focus.
	 */
	public void setVolume(int volume) {//поставить громкость
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		int result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			result = am.requestAudioFocus(audioFocusRequest);
		} else {
			result = am.requestAudioFocus(PlayService.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, (maxVolume * volume / 100), 0);
		}
	}

	/**
	 * Inverse mapping, also truncating: index 7 of 15 gives 46, so a set followed by a get can
	 * differ.
	 */
	public int getVolume() {
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		return am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / maxVolume;
	}

	/**
	 * Signals any recording thread to stop, drops the headset receiver (the exception when it was
	 * never registered is only logged), then tears down through finish().
	 */
	@Override
	public void onDestroy() {
		stopRecord = true;
		try {
			unregisterReceiver(headsetPlugReceiver);
		} catch (Exception e) {
			LogWrapper.e("===","try-catch", e);
		}
		finish();
	}

	/**
	 * Restarts the current station 700 ms after an error or the end of the stream. The Timer
	 * thread posts to uiHandlerForRerun, so resolving and starting run on the main thread; stop()
	 * cancels a pending rerun.
	 */
	private void setTimerForRerun(){
		TimerTask rerunTask = new TimerTask() {
			@Override
			public void run() {
				uiHandlerForRerun.post(new Runnable() {
					@Override
					public void run() {
						checkUrls(currentPlyingRadio.dyncamicScript, new Callback<String>() {
							@Override
							public void callback(String streamUrl) {
								streamUrl = (streamUrl == null) ? currentPlyingRadio.url : streamUrl;
								PlayService.this.start(streamUrl);
							}
						});
					}
				});
			}
		};
		timerForRerun = new Timer();
		timerForRerun.schedule(rerunTask, 700);
	}

	/**
	 * Takes the title of the last IcyInfo entry, or an empty string when there is none. A title
	 * containing a brace and the word title is parsed as JSON, e.g. {"title":"Song A"} becomes
	 * Song A; parse failures keep the raw text. The title is applied on uiHandler's thread.
	 */
	@Override
	public void onMetadata(final Metadata metadata) {
		String dataStr = "";
		try {
			for (int i = 0; i < metadata.length(); i++) {
				Metadata.Entry element = metadata.get(i);
				if (element instanceof IcyInfo) {
					dataStr = ((IcyInfo)metadata.get(i)).title;
				}
			}
		} catch (Exception e) {
			LogWrapper.e("===","try-catch", e);
		}
		try {
			if (dataStr.contains("{") && dataStr.contains("title")) {
				JSONObject json = new JSONObject(dataStr);
				if (json.has("title")) {
					dataStr = json.getString("title");
				}
			}
		} catch (Exception e) {
			LogWrapper.e("===","try-catch", e);
		}

		String finalDataStr = dataStr;
		uiHandler.post(() -> {
			songTitle = finalDataStr;
			showSongTitleInNotif();
		});
	}

	/**
	 * Every error schedules a restart. When the lowercased message plus its cause's message
	 * mention ssl, tls or trust, the station's urlId is stored so the next start() takes the
	 * OkHttp path.
	 */
	@Override
	public void onPlayerError(PlaybackException error) {
		LogWrapper.w("===PLAYSERVICE", error.getMessage());
		if ((error.getMessage() != null) && (currentPlyingRadio != null)) {
			String message = error.getMessage().toLowerCase() + ((error.getCause() != null && error.getCause().getMessage() != null) ?
					error.getCause().getMessage().toLowerCase() : "");
			// remember the stream with certificate problems so it is replayed through the lenient client
			if (message.contains("ssl") || message.contains("tls") || message.contains("trust")) {
				rsuIdWithSslProblems = currentPlyingRadio.urlId;
			}
		}

		setTimerForRerun();
	}

	/**
	 * READY publishes PLAYING and stops both buffering watchers. BUFFERING publishes the state,
	 * takes a buffer snapshot and starts whichever watcher is idle. ENDED restarts the stream
	 * after 700 ms.
	 */
	@Override
	public void onPlaybackStateChanged(int state) {
		if(state == Player.STATE_READY){
			setMediaPlaybackState(PlaybackState.STATE_PLAYING);
			if(uiHandlerForLongBuffering != null) {
				uiHandlerForLongBuffering.removeCallbacksAndMessages(null);
				uiHandlerForLongBuffering = null;
			}
			if(uiBufferingHandler != null) {
				uiBufferingHandler.removeCallbacksAndMessages(null);
				uiBufferingHandler = null;
			}
		} else if(state == Player.STATE_BUFFERING){
			setMediaPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
			if(!rebuffering){
				rebuffering = true;
			}
			bufferSize = player.getTotalBufferedDuration();
			if(uiHandlerForLongBuffering == null) {
				uiHandlerForLongBuffering = new Handler();
				uiHandlerForLongBuffering.postDelayed(longBufferingRunnable, SettingsFromServer.getInstance().checkPlayerBufferingEvery);
			}
			if(uiBufferingHandler == null) {
				uiBufferingHandler = new Handler();
				uiBufferingHandler.postDelayed(bufferingRunnable, 500);
			}
		} else if(state == Player.STATE_ENDED) {
			setTimerForRerun();
		}
	}

	/**
	 * Buffered duration as a percentage of a reference, capped at 100, and 0 without a player. The
	 * reference is the buffering setting in seconds when above 3, 5 s after a rebuffer, otherwise
	 * 2.5 s. Buffering 6 with 3000 ms buffered gives 50, and default settings with 1250 ms
	 * buffered also give 50.
	 */
	private int getPlayerBufferPercent() {
		int result = 0;
		if (player != null) {
			double bufferedPercent;
			if (buffering > 3) {
				bufferedPercent = player.getTotalBufferedDuration() / (buffering * 1000d) * 100d;
			} else if (rebuffering) {
				bufferedPercent = player.getTotalBufferedDuration() / 5000d * 100d;
			} else {
				bufferedPercent = player.getTotalBufferedDuration() / 2500d * 100d;
			}
			result = (int) bufferedPercent;
		}
		result = (result > 100) ? 100 : result;
		return result;
	}

}
