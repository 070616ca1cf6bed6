/*
 * Robolectric tests that drive PlayService the way the activity, the notification and the
 * home-screen widgets do, against a stub stream server started once for the class. Each test
 * stores its station list in the currentStationList preference, binds the service and connects a
 * MediaControllerCompat through a media browser. It then plays a station sent as JSON in the play
 * request's extras. Helpers poll playback state and metadata, send custom commands and wait for
 * their result bundles, or fire notification actions and deliver the service starts they cause.
 */
package com.dalrovex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageView;

import com.dalrovex.internetradio.R;
import com.dalrovex.internetradio.RadioStationsActivity;
import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import stubhost.StartApp;
import stubserver.StubServer;
import stubserver.TlsRelay;

@RunWith(RobolectricTestRunner.class)
public class PlayServiceTest {
	/**
	 * JavaScript that takes the data-stream attribute out of a page, or gives null when there is
	 * none; the test runs it itself and also sets it as the dynamic station's script.
	 */
	static final String FUNC = "function ff(text){var m=/data-stream=\"([^\"]+)\"/.exec(text);return m?m[1]:null;}";
	static StubServer server;
	static String base;
	Context app;
	PlayService service;
	MediaControllerCompat controller;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(0, "stubs/server/stations.json");
		// Stations without their own url build stream urls from this base.
		base = "http://127.0.0.1:" + server.port();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Points the app's server requests at the stub server before each test.
		StartApp.pointAppAt(base);
	}

	/** A station of stream n of the stub server (or the given url). */
	static StationValues station(int n, String name, String url) {
		StationValues s = new StationValues();
		s.id = n;
		// urlId follows the stream number; for example, station 7 gets 700.
		s.urlId = n * 100;
		s.name = name;
		// Without a url the station plays stream n of the stub server; for example, base +
		// /stream/7.
		s.url = url != null ? url : base + "/stream/" + n;
		return s;
	}

	/** Hands the stations over as the activity does (the currentStationList preference) and starts the service. */
	void startService(StationValues... list) throws Exception {
		// commit writes synchronously, so the list is stored before the bind below starts the
		// service.
		app.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString("currentStationList", new Gson().toJson(list)).commit();
		service = StartApp.bindPlayService();
	}

	/** Connects a controller the way the activity does: a media browser, then the session's token. */
	void connect() throws Exception {
		// The one-slot array lets the callback, created before the browser is assigned, still
		// reach it for the session token.
		MediaBrowserCompat[] browser = new MediaBrowserCompat[1];
		browser[0] = new MediaBrowserCompat(app, new ComponentName(app, PlayService.class), new MediaBrowserCompat.ConnectionCallback() {
			@Override
			public void onConnected() {
				controller = new MediaControllerCompat(app, browser[0].getSessionToken());
			}
		}, null);
		browser[0].connect();
		// Polls until onConnected has built the controller.
		assertTrue(StartApp.waitUntil(() -> controller != null));
	}

	void play(StationValues station, Bundle extras) throws Exception {
		// The station travels as JSON under this key; the media id passed is the same for every
		// play.
		extras.putString("currentPlyingRadio", new Gson().toJson(station));
		controller.getTransportControls().playFromMediaId("123", extras);
	}

	boolean playing(String station, String song) throws Exception {
		// True once the session plays and its metadata names the station as artist and, when a
		// song is given, that song as title.
		return StartApp.runUntil(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
				&& station.equals(metadata(MediaMetadataCompat.METADATA_KEY_ARTIST))
				&& (song == null || song.equals(metadata(MediaMetadataCompat.METADATA_KEY_TITLE))));
	}

	String metadata(String key) {
		// The metadata stays null until the service publishes some.
		return controller.getMetadata() == null ? null : controller.getMetadata().getString(key);
	}

	Bundle command(String command, Bundle args) throws Exception {
		Bundle[] result = new Bundle[1];
		// The receiver's handler belongs to the test thread; the one-slot array lets it hand the
		// reply bundle out.
		controller.sendCommand(command, args, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				result[0] = resultData;
			}
		});
		assertTrue(StartApp.waitUntil(() -> result[0] != null));
		return result[0];
	}

	/** The notification's action of that title, tapped: MediaButtonReceiver starts the service with it. */
	void tapNotification(String action) throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Sends each action of the first notification whose title matches; its intent starts the
		// service, and deliverStarts passes those starts to it.
		for (Notification.Action a : shadowOf(nm).getAllNotifications().get(0).actions)
			if (a.title.equals(action)) a.actionIntent.send();
		StartApp.deliverStarts(service);
	}

	@Test
	public void commandsAndSkipWrapAround() throws Exception {
		startService(station(5, "Five", null), station(7, "Seven", null), station(13, "Thirteen", null));
		connect();
		Bundle extras = new Bundle();
		// The number passed (1) is not Thirteen's place in the list (2); getData returns it as
		// given, yet next from Thirteen still gives Five, the first.
		extras.putInt("currentStationListNumber", 1);
		play(station(13, "Thirteen", null), extras);
		assertTrue(playing("Thirteen", "Artist 13 - Song 1"));
		Bundle data = command("getData", null);
		assertEquals("Thirteen", new Gson().fromJson(data.getString("currentPlyingRadio"), StationValues.class).name);
		assertEquals("Artist 13 - Song 1", data.getString("playSongName"));
		assertEquals(1, data.getInt("currentStationListNumber"));
		assertEquals(service.getVolume(), data.getInt("volume"));

		// a navigation prompt that lets others duck: the stream plays on quieter, the system volume stays, and
		// the stream is loud again once the prompt gives the focus back
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(volume, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(0.3f, service.player.getVolume(), 0);
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1f, service.player.getVolume(), 0);

		Bundle timer = new Bundle();
		timer.putInt("timer", 30);
		// setTimer is sent without a result receiver, so getTimer is used to read the value back;
		// after 0 is set, 0 comes back.
		controller.sendCommand("setTimer", timer, null);
		assertEquals(30, command("getTimer", null).getInt("timer"));
		timer.putInt("timer", 0);
		controller.sendCommand("setTimer", timer, null);
		assertEquals(0, command("getTimer", null).getInt("timer"));

		// next after the last station is the first; previous before the first is the last; each is saved
		controller.getTransportControls().skipToNext();
		assertTrue(playing("Five", "Artist 5 - Song 1"));
		controller.getTransportControls().skipToPrevious();
		assertTrue(playing("Thirteen", null));
		controller.getTransportControls().skipToPrevious();
		assertTrue(playing("Seven", null));
		// Only the last played station, Seven with id 7, must end up in the currentPlyingRadio
		// preference.
		assertEquals(7, new Gson().fromJson(app.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE)
				.getString("currentPlyingRadio", null), StationValues.class).id);
	}

	@Test
	public void notificationFollowsButtonSettingsAndItsActionsReachTheService() throws Exception {
		startService(station(5, "Five", null), station(7, "Seven", null));
		Notification first = shadowOf(service).getLastForegroundNotification();
		// The service already runs in the foreground, on the default channel, before anything
		// plays.
		assertEquals("default", first.getChannelId());
		connect();
		Bundle extras = new Bundle();
		// Button settings come with the play extras. Button k maps to action index k - 1, so
		// buttons 1 and 3 give compact actions 0 and 2, Stop and Pause, out of Stop, Previous,
		// Pause, Next.
		extras.putBoolean("shortNotifButton1Checkbox", true);
		extras.putBoolean("shortNotifButton3Checkbox", true);
		play(station(7, "Seven", null), extras);
		assertTrue(playing("Seven", "Artist 7 - Song 1"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Seven", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Artist 7 - Song 1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(List.of("Stop", "Previous", "Pause", "Next"), titles(n));
		assertArrayEquals(new int[] {0, 2}, n.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));

		// the settings' buttons changed: previous, play / pause, next
		Bundle buttons = new Bundle();
		for (int i = 2; i <= 4; i++) buttons.putBoolean("shortNotifButton" + i + "Checkbox", true);
		// Buttons 2 to 4 map to compact actions 1, 2 and 3: Previous, Play or Pause, and Next.
		controller.sendCommand("shortNotifButton", buttons, null);
		tapNotification("Pause");
		assertTrue(StartApp.waitUntil(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED));
		// The notification is read again after the pause; its Pause action has become Play.
		n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(List.of("Stop", "Previous", "Play", "Next"), titles(n));
		assertArrayEquals(new int[] {1, 2, 3}, n.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
		tapNotification("Play");
		assertTrue(playing("Seven", null));
		tapNotification("Next");
		assertTrue(playing("Five", null));
		tapNotification("Previous");
		assertTrue(playing("Seven", null));
		tapNotification("Stop");
		// Stop must make the service stop itself and drop its player.
		assertTrue(StartApp.waitUntil(() -> shadowOf(service).isStoppedBySelf() && service.player == null));
	}

	static List<String> titles(Notification n) {
		List<String> titles = new ArrayList<>();
		for (Notification.Action a : n.actions) titles.add(a.title.toString());
		return titles;
	}

	@Test
	public void widgetsShowStateAndStartTheIdleServiceOnTheLastStation() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// One widget per provider, to check that a single service updates both layouts.
		int black = widgets.createWidget(PlayServiceWidgetProviderBlackFont.class, R.layout.widget_black_font);
		int white = widgets.createWidget(PlayServiceWidgetProviderWhiteFont.class, R.layout.widget_white_font);
		// The last played station is stored before the service starts; it is what play on an idle
		// widget resumes.
		app.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString("currentPlyingRadio", new Gson().toJson(station(7, "Seven", null))).commit();
		startService(station(5, "Five", null), station(7, "Seven", null));
		// While idle, the widget shows only the app's name.
		assertEquals(List.of("Internet Radio"), StartApp.texts(widgets.getViewFor(black)));

		// play on the widget of a service that plays nothing resumes the last station
		widgets.getViewFor(white).findViewById(R.id.widget_play_pause).performClick();
		// The widget's click starts the service with an intent, which deliverStarts hands to it.
		StartApp.deliverStarts(service);
		connect();
		assertTrue(playing("Seven", "Artist 7 - Song 1"));
		for (int id : new int[] {black, white}) {
			assertEquals(List.of("Seven", "Artist 7 - Song 1"), StartApp.texts(widgets.getViewFor(id)));
			// While playing, both widgets show station and song with the pause image.
			assertEquals(R.drawable.widget_pause, playImage(widgets.getViewFor(id)));
		}
		// Next from Seven, the last of two stations, wraps to Five.
		widgets.getViewFor(black).findViewById(R.id.widget_next).performClick();
		StartApp.deliverStarts(service);
		assertTrue(playing("Five", null));
		widgets.getViewFor(black).findViewById(R.id.widget_play_pause).performClick();
		StartApp.deliverStarts(service);
		assertTrue(StartApp.waitUntil(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED));
		for (int id : new int[] {black, white}) {
			// While paused, both widgets show only the station name with the play image.
			assertEquals(List.of("Five"), StartApp.texts(widgets.getViewFor(id)));
			assertEquals(R.drawable.widget_play, playImage(widgets.getViewFor(id)));
		}
	}

	static int playImage(View widget) {
		// Gives the drawable resource the play or pause image was created from.
		return shadowOf(((ImageView) widget.findViewById(R.id.widget_play_pause)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void dynamicStreamFailingStreamAndCertificateProblems() throws Exception {
		// station 41's page holds its current stream url, which its script finds
		String url = Utils.executeJS(app, FUNC, Utils.getText(base + "/dynpage/41"));
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:" + TlsRelay.streamPort(server) + "/stream/41\\?token=[0-9a-f]+"));

		startService(station(41, "Dynamic", null));
		connect();
		// The station's own url is the expired one, so playing its song shows the service used the
		// stream found by the script instead.
		StationValues dynamic = station(41, "Dynamic", base + "/stream/expired/41");
		dynamic.dyncamicScript = new DynamicStream();
		dynamic.dyncamicScript.site = base + "/dynpage/41";
		dynamic.dyncamicScript.func = FUNC;
		play(dynamic, new Bundle());
		assertTrue(playing("Dynamic", "Artist 41 - Song 1"));

		// the expired url fails (404): the service starts it again and again
		play(station(41, "Expired", base + "/stream/expired/41"), new Bundle());
		assertTrue(StartApp.waitUntil(() -> "Expired".equals(metadata(MediaMetadataCompat.METADATA_KEY_ARTIST))));
		// The failing player is remembered; a later different, non-null player shows that the
		// stream was started again.
		Object failing = service.player;
		assertTrue(StartApp.runUntil(() -> service.player != null && service.player != failing));

		// an https stream whose certificate is not trusted plays again through the lenient client
		play(station(5, "Untrusted", "https://127.0.0.1:" + TlsRelay.start(TlsRelay.streamPort(server)) + "/stream/5"), new Bundle());
		assertTrue(playing("Untrusted", "Artist 5 - Song 1"));
	}
}
