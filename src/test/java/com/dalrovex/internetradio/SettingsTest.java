/*
 * Drives RadioStationsActivity's settings screen under Robolectric against one StubServer. It
 * checks that choices reach the playback service, that a fresh activity restores them, and that
 * they change the station list and the theme. The helpers read checkbox and visibility state, read
 * service fields by reflection, and read the first stream a row's bitrate spinner offers. Service
 * fields are polled with StartApp.waitUntil because settings reach the service later than the
 * clicks that make them.
 */
package com.dalrovex.internetradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stubhost.StartApp;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Shared by every test in the class: started once before all of them and stopped after the
	 * last.
	 */
	static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(0, "stubs/server/stations.json");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static boolean checked(RadioStationsActivity activity, int id) {
		return ((CompoundButton) activity.findViewById(id)).isChecked();
	}

	static boolean shown(RadioStationsActivity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** What PlayService holds under that name. */
	static <T> T inService(String field) {
		// The result is an unchecked cast to whatever type the caller expects, so a mismatch
		// surfaces as a ClassCastException at the call site.
		return ReflectionHelpers.getField(RecordingTest.service, field);
	}

	/** The first stream the list offers for the station of three bitrates. */
	static String firstStream(RadioStationsActivity activity) {
		ListView list = activity.getListView();
		// Passing a null convert view makes the adapter build a fresh row for that station's
		// position, so the spinner reflects the current quality setting rather than an old
		// on-screen row.
		Spinner bitrates = list.getAdapter().getView(RecordingTest.position(activity, "Maple Multi Bitrate Hits"), null, list)
				.findViewById(R.id.bitrate_spinner);
		return bitrates.getAdapter().getItem(0).toString();
	}

	@Test
	public void settingsReachTheServiceAndSurviveARestart() throws Exception {
		ActivityController<RadioStationsActivity> controller = RecordingTest.start(server);
		RadioStationsActivity activity = controller.get();
		// Before any setting changes, the lowest bitrate is listed first; once High quality is
		// chosen, the 128kbps stream leads.
		assertEquals("1. 32kbps", firstStream(activity));
		activity.findViewById(R.id.menu_settings).performClick();

		// buffering: off "auto", the seek bar's seconds; resume after focus loss off; pause on unplugging; volume
		// bar; equalizer; high quality
		activity.findViewById(R.id.bufferAuto).performClick();
		assertTrue(shown(activity, R.id.bufferLayout));
		((SeekBar) activity.findViewById(R.id.bufferSeekBar)).setProgress(12);
		// Each click toggles its control from its starting state. Resume after focus loss goes
		// off, as the next assertions show. The other boxes go on and the High button is selected,
		// as the checks after the restart confirm.
		for (int id : new int[] {R.id.resume_after_lost_audio_focus, R.id.pause_on_headset_disconnected, R.id.show_audio_bar,
				R.id.equalizerEnabled, R.id.radioButtonHigh})
			activity.findViewById(id).performClick();
		// Settings reach the service asynchronously, so the buffer seconds are polled rather than
		// read once.
		assertTrue(StartApp.waitUntil(() -> (int) inService("buffering") == 12));
		assertFalse(inService("resumePlayAfterLostFocus"));
		// The noisy-audio broadcast stands for unplugging headphones; with pause on unplugging now
		// on, the controller's playback state must turn to paused.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		assertTrue(StartApp.waitUntil(() -> controller.get().mMediaControllerCompat.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED));
		assertTrue(shown(activity, R.id.seekBar1) && shown(activity, R.id.showEqualizer));
		activity.findViewById(R.id.menu_all_stations).performClick();
		assertEquals("1. 128kbps", firstStream(activity));

		// a restart shows every choice again
		controller.pause().stop().destroy();
		activity = RecordingTest.start(server).get();
		// Both were switched off above, so neither may come back checked.
		assertFalse(checked(activity, R.id.bufferAuto) || checked(activity, R.id.resume_after_lost_audio_focus));
		assertEquals(12, ((SeekBar) activity.findViewById(R.id.bufferSeekBar)).getProgress());
		assertTrue(checked(activity, R.id.pause_on_headset_disconnected) && checked(activity, R.id.show_audio_bar)
				&& checked(activity, R.id.equalizerEnabled) && checked(activity, R.id.radioButtonHigh));
		assertTrue(shown(activity, R.id.bufferLayout) && shown(activity, R.id.seekBar1) && shown(activity, R.id.showEqualizer));
		assertEquals("1. 128kbps", firstStream(activity));

		// custom quality leaves the streams in their order; resume on reaches the service
		activity.findViewById(R.id.menu_settings).performClick();
		// Custom quality must leave the leading stream as it was under High.
		activity.findViewById(R.id.radioButtonCustom).performClick();
		activity.findViewById(R.id.resume_after_lost_audio_focus).performClick();
		activity.findViewById(R.id.menu_all_stations).performClick();
		assertEquals("1. 128kbps", firstStream(activity));
		// Resume after focus loss, switched back on, must also reach the service from the
		// restarted activity.
		assertTrue(StartApp.waitUntil(() -> inService("resumePlayAfterLostFocus")));
	}

	@Test
	public void notificationButtonsAreNeverAllFourOn() throws Exception {
		RadioStationsActivity activity = RecordingTest.start(server).get();
		int[] boxes = {R.id.notif_first_checkbox, R.id.notif_second_checkbox, R.id.notif_third_checkbox, R.id.notif_forth_checkbox};
		// at first the last three are on: the first cannot join them
		activity.findViewById(boxes[0]).performClick();
		assertFalse(checked(activity, boxes[0]));
		// with the second off the first may go on, and then the second may not
		activity.findViewById(boxes[1]).performClick();
		activity.findViewById(boxes[0]).performClick();
		activity.findViewById(boxes[1]).performClick();
		assertTrue(checked(activity, boxes[0]) && !checked(activity, boxes[1]));
		// Trace: the boxes start as {1,2,3}. Clicking 0 is refused. Clicking 1 leaves {2,3}.
		// Clicking 0 gives {0,2,3}. Clicking 1 is refused because it would make four, so the
		// service's list ends as [0, 2, 3].
		assertTrue(StartApp.waitUntil(() -> List.of(0, 2, 3).equals(inService("shortNotifButtons"))));
	}

	@Test
	public void themeChoiceRestartsTheScreenInThatTheme() throws Exception {
		ActivityController<RadioStationsActivity> controller = RecordingTest.start(server);
		RadioStationsActivity activity = controller.get();
		assertEquals(R.style.AppTheme_Light, activity.getThemeResId());
		assertTrue(shown(activity, R.id.radioButtonSystem));

		activity.findViewById(R.id.radioButtonDark).performClick();
		// Picking a theme finishes this activity and starts a new one. Robolectric only records
		// that start, so the test takes the recorded intent and builds the new activity from it.
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(RadioStationsActivity.class, restart).setup();
		assertEquals(R.style.AppTheme, controller.get().getThemeResId());
		assertTrue(checked(controller.get(), R.id.radioButtonDark));

		// "system" follows the night mode
		controller.get().findViewById(R.id.radioButtonSystem).performClick();
		controller.pause().stop().destroy();
		// With System chosen, the theme follows the configuration's night qualifier: a fresh
		// activity gets the dark AppTheme under +night and the light one under +notnight.
		RuntimeEnvironment.setQualifiers("+night");
		assertEquals(R.style.AppTheme, Robolectric.buildActivity(RadioStationsActivity.class).setup().get().getThemeResId());
		RuntimeEnvironment.setQualifiers("+notnight");
		assertEquals(R.style.AppTheme_Light, Robolectric.buildActivity(RadioStationsActivity.class).setup().get().getThemeResId());
	}
}
