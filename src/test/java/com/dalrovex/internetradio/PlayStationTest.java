/*
 * Plays a station from the list and checks the media session, the play bar and PlayService's side
 * effects: statistics requests to the server, the sleep timer, the volume and stopping. A
 * StubServer shared by the whole class serves the station data and streams. startAndTapFirstRow()
 * points the app at it, binds PlayService, waits for the first page and for the activity's media
 * controller, then taps row 1. Session states are read through the activity's
 * MediaControllerCompat, and icons are checked by comparing the resource each view's background
 * came from with the resource the current theme gives an attribute.
 */
package com.dalrovex.internetradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalrovex.android.PlayService;
import com.dalrovex.android.SetTimerDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubhost.StartApp;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlayStationTest {
	/**
	 * SONG is the caption the play bar is expected to settle on: the station's name, then artist
	 * and title.
	 */
	static final String STATION = "Outback Alternative Pulse", SONG = STATION + " - Artist 27 - Song 1";
	static StubServer server;
	PlayService service;
	RadioStationsActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(0, "stubs/server/stations.json");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Starts the app and taps the first station row (the top-rated station, 27). */
	void startAndTapFirstRow() throws Exception {
		StartApp.pointAppAt("http://127.0.0.1:" + server.port());
		service = StartApp.bindPlayService();
		activity = Robolectric.buildActivity(RadioStationsActivity.class).setup().get();
		BrowseStationsTest.waitForRows(activity, 41);
		// sessionIs() and the row tap both go through the media controller, so it has to be
		// connected first.
		assertTrue(StartApp.waitUntil(() -> activity.mMediaControllerCompat != null));
		tapFirstRow();
	}

	void tapFirstRow() {
		ListView list = activity.getListView();
		// Position 1 is the first station, since the ad row holds position 0.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
	}

	boolean sessionIs(int state) throws Exception {
		// Polls until the session reports the given state; callers assert the boolean result.
		return StartApp.runUntil(() -> activity.mMediaControllerCompat.getPlaybackState().getState() == state);
	}

	int drawable(View v) {
		// The shadow records the resource id the background drawable was created from.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	int themed(int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true the attribute resolves to the drawable resource the theme assigns,
		// which drawable() can then be compared with.
		activity.getTheme().resolveAttribute(attr, value, true);
		return value.resourceId;
	}

	@Test
	public void tapRowPlaysStationAndSongThenPausesAndResumes() throws Exception {
		List<String> shown = new ArrayList<>();
		startAndTapFirstRow();
		TextView bar = activity.findViewById(R.id.musicCaption);
		// Records every caption, so the first one can be checked after the song title has replaced
		// it.
		bar.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		assertTrue(sessionIs(PlaybackStateCompat.STATE_PLAYING));
		assertTrue(StartApp.runUntil(() -> bar.getText().toString().equals(SONG)));
		// The first caption is "[Buffering N%] " followed by the station name.
		assertTrue(shown.get(0), shown.get(0).matches("\\[Buffering \\d+%] " + STATION + ".*"));
		View play = activity.findViewById(R.id.playButton);
		assertEquals(themed(R.attr.icMediaPauseDrawable), drawable(play));

		// The same button toggles between pause and play, and its icon shows the action it will
		// take next.
		play.performClick();
		assertTrue(sessionIs(PlaybackStateCompat.STATE_PAUSED));
		assertEquals(themed(R.attr.icMediaPlayDrawable), drawable(play));
		play.performClick();
		assertTrue(sessionIs(PlaybackStateCompat.STATE_PLAYING));
		assertEquals(themed(R.attr.icMediaPauseDrawable), drawable(play));

		// exit stops playback and the service, and closes the screen
		assertFalse(shadowOf(service).isStoppedBySelf());
		activity.findViewById(R.id.exitBtn).performClick();
		// Stopping happens after the click returns, so the test waits for both the service and the
		// activity.
		assertTrue(StartApp.waitUntil(() -> shadowOf(service).isStoppedBySelf() && activity.isFinishing()));
	}

	@Test
	public void statisticsTimerVolumeAndStopFromNotification() throws Exception {
		// the 16th play of a station tells the server once
		RuntimeEnvironment.getApplication().getSharedPreferences(RadioStationsActivity.APP_PREFERENCES_PERSISTENT_STATISTIC,
				Context.MODE_PRIVATE).edit().putInt("count27", 14).commit();
		// With 14 stored plays of station 27, this first tap is the 15th play and sends nothing.
		startAndTapFirstRow();
		assertTrue(sessionIs(PlaybackStateCompat.STATE_PLAYING));
		assertEquals(0, server.received("/incrementtoplistener").size());
		assertEquals(0, server.received("/addstat").size());
		// The second tap is the 16th play and sends one incrementtoplistener request.
		tapFirstRow();
		assertTrue(StartApp.runUntil(() -> server.received("/incrementtoplistener").size() == 1));
		// The body holds the station id and the installation id kept in the app's preferences.
		assertEquals("radio_id=27&did=" + activity.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE)
				.getString("APP_INSTALLATION_ID", null), server.received("/incrementtoplistener").get(0));
		// the play statistics follow sendRadioStatisticsAfter (7 s) on the device's clock
		assertTrue(StartApp.runUntil(() -> server.received("/addstat").size() == 1));
		// The statistics body begins with station 27's ids and the artist's name, URL-encoded.
		assertTrue(server.received("/addstat").get(0).startsWith("rid=27&ruid=2700&s=Artist+27"));
		// A third tap, the 17th play, sends no second request.
		tapFirstRow();
		assertTrue(sessionIs(PlaybackStateCompat.STATE_PLAYING));
		assertEquals(1, server.received("/incrementtoplistener").size());

		// sleep timer: saved minutes reach the service and turn the icon on; cancel sends 0
		View timer = activity.findViewById(R.id.timerBtn);
		timer.performClick();
		SetTimerDialog dialog = (SetTimerDialog) ShadowDialog.getLatestDialog();
		dialog.timerValue.setText("25");
		// Saving 25 minutes reaches the service, as read back with the getTimer command.
		dialog.saveBtn.performClick();
		assertEquals(25, serviceTimer());
		assertEquals(themed(R.attr.icTimerDrawable), drawable(timer));
		timer.performClick();
		dialog = (SetTimerDialog) ShadowDialog.getLatestDialog();
		// Reopening the dialog shows the running value.
		assertEquals("25", dialog.timerValue.getText().toString());
		dialog.cancelBtn.performClick();
		assertEquals(0, serviceTimer());
		// Cancel sends 0 and puts back the plain ic_timer_d icon, a fixed resource rather than a
		// themed attribute.
		assertEquals(R.drawable.ic_timer_d, drawable(timer));

		// the volume bar (when the settings show it) and the volume keys set the service's volume
		activity.findViewById(R.id.show_audio_bar).performClick();
		SeekBar volume = activity.findViewById(R.id.seekBar1);
		assertEquals(View.VISIBLE, volume.getVisibility());
		volume.setProgress(60);
		// DPAD_RIGHT moves the bar further after setProgress, and only then is the service's value
		// checked.
		volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertTrue(StartApp.waitUntil(() -> service.getVolume() == 60)); // 65% of 15 steps, in whole steps
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// One press of volume up raises the service's volume from 60 to 66.
		assertEquals(66, service.getVolume());

		// a session stopped elsewhere (the notification's stop) closes the screen
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Finds the Stop action in the first posted notification and fires its PendingIntent.
		for (Notification.Action a : shadowOf(nm).getAllNotifications().get(0).actions)
			if (a.title.equals("Stop")) a.actionIntent.send();
		// Hands the queued start intents to the service, since nothing else delivers them here.
		StartApp.deliverStarts(service);
		assertTrue(StartApp.waitUntil(() -> activity.isFinishing() && shadowOf(service).isStoppedBySelf()));
	}

	int serviceTimer() throws Exception {
		int[] timer = {-1};
		// Asks the session for the timer through a custom command; the answer arrives in the
		// receiver later.
		activity.mMediaControllerCompat.sendCommand("getTimer", null, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				// Written into an array because the anonymous class can only use effectively final
				// locals; -1 means no answer yet.
				timer[0] = resultData.getInt("timer");
			}
		});
		StartApp.waitUntil(() -> timer[0] >= 0);
		return timer[0];
	}
}
