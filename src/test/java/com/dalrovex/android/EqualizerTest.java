/*
 * Robolectric tests, run against a stub station server and a shadowed equalizer, that check a
 * preset chosen on the equalizer screen. The preset must be saved, named on the main screen's
 * button and applied by PlayService. The server starts once for the class and stops after it.
 * choosePreset drives one full round trip through the screen, including a stop and restart, and
 * feeds the result back to the main activity. The test calls it first while nothing plays and then
 * while a station plays, so the screen works once on its own equalizer and then on the service's.
 */
package com.dalrovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.dalrovex.internetradio.R;
import com.dalrovex.internetradio.RadioStationsActivity;
import com.dalrovex.internetradio.RecordingTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import stubhost.HostEqualizer;
import stubhost.StartApp;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostEqualizer.class)
public class EqualizerTest {
	static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once for every test of the class; stopServer ends it.
		server = StubServer.start(0, "stubs/server/stations.json");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Taps the main screen's equalizer button, leaves the screen it opens and comes back, picks the preset there and closes it once its seek bars show the levels. */
	static void choosePreset(RadioStationsActivity main, int position, String levels) throws Exception {
		main.findViewById(R.id.showEqualizer).performClick();
		// The button starts the screen for a result; the same intent builds the screen here and
		// later carries the result back.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<EquilizerActivity> controller = Robolectric.buildActivity(EquilizerActivity.class, intent).setup();
		EquilizerActivity screen = controller.get();
		LinearLayout rows = screen.findViewById(R.id.linearLayoutEqual);
		// The screen adds one row per band, and not at once, so the test waits for all five.
		assertTrue(StartApp.waitUntil(() -> rows.getChildCount() == 5));
		View lastRow = rows.getChildAt(4);
		// Cycling through stop and restart makes the screen rebuild. The test then expects a new
		// last row and still exactly five, so rows must be replaced, not appended.
		controller.pause().stop().restart().start().resume();
		assertTrue(StartApp.waitUntil(() -> rows.getChildAt(rows.getChildCount() - 1) != lastRow));
		assertEquals(5, rows.getChildCount());
		Spinner presets = screen.findViewById(R.id.spinner);
		List<Object> names = new ArrayList<>();
		for (int i = 0; i < presets.getCount(); i++) names.add(presets.getItemAtPosition(i));
		// Custom sits at position 0 ahead of the equalizer's presets, so each preset's spinner
		// position is its preset index plus one.
		assertEquals(List.of("Custom", "Normal", "Classical", "Rock"), names);
		presets.setSelection(position);
		List<Integer> shown = new ArrayList<>();
		StartApp.waitUntil(() -> {
			shown.clear();
			// Seek bars have view ids 0 to 4, and each progress is offset by 1500, so a progress
			// of 2000 reads as level 500.
			for (int band = 0; band < 5; band++) shown.add(((SeekBar) screen.findViewById(band)).getProgress() - 1500);
			return shown.toString().equals(levels);
		});
		// The wait's result is ignored so that, if the levels never match, this assertion reports
		// the levels actually shown.
		assertEquals(levels, shown.toString());
		screen.findViewById(R.id.closeBtn).performClick();
		// Hands the screen's result code to the main activity for the same intent, closing the
		// round trip.
		shadowOf(main).receiveResult(intent, shadowOf(screen).getResultCode(), null);
	}

	@Test
	public void presetChosenOnTheEqualizerScreenIsAppliedByTheService() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // a device plays any file
		RadioStationsActivity main = RecordingTest.start(server).get();
		PlayService service = RecordingTest.service;
		SharedPreferences prefs = main.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, 0);
		Button equalizerButton = main.findViewById(R.id.showEqualizer);
		main.findViewById(R.id.menu_settings).performClick();
		// Enabling the equalizer in settings is what makes its button visible.
		main.findViewById(R.id.equalizerEnabled).performClick();
		assertEquals(android.view.View.VISIBLE, equalizerButton.getVisibility());

		// while nothing plays the screen shows an equalizer of its own; "Rock" is saved, and named on the button,
		// and the custom levels stay saved for the Custom entry
		prefs.edit().putString("equalizerBands", "[1500,1600,1700,1800,1900]").commit();
		choosePreset(main, 3, "[500, 300, -100, 300, 500]");
		assertEquals(3, prefs.getInt("equalizerPresetPosition", 0));
		assertEquals("[1500,1600,1700,1800,1900]", prefs.getString("equalizerBands", null));
		assertEquals("Rock", equalizerButton.getText().toString());

		// playing applies the saved preset
		main.findViewById(R.id.menu_all_stations).performClick();
		RecordingTest.play(main, "Maple Latin Beat");
		// Rock is at spinner position 3, so the service must apply equalizer preset 2.
		assertTrue(StartApp.waitUntil(() -> service.mEqualizer != null && service.mEqualizer.getCurrentPreset() == 2));

		// now the screen shows the service's equalizer, and the service applies the preset chosen there
		choosePreset(main, 2, "[500, 300, -200, 400, 400]");
		// Classical, spinner position 2, is equalizer preset 1, and every band must match that
		// preset's levels.
		assertEquals(1, service.mEqualizer.getCurrentPreset());
		for (short band = 0; band < 5; band++) assertEquals(HostEqualizer.LEVELS[1][band], service.mEqualizer.getBandLevel(band));
		assertEquals("Classical", prefs.getString("equalizerPresetName", null));
		assertEquals("Classical", equalizerButton.getText().toString());

		// back to Custom: the service applies the saved custom levels
		choosePreset(main, 0, "[0, 100, 200, 300, 400]");
		// The saved custom progresses 1500 to 1900 minus the 1500 offset give 0, 100, 200, 300,
		// 400, so band b must read b times 100.
		for (short band = 0; band < 5; band++) assertEquals(band * 100, service.mEqualizer.getBandLevel(band));
	}
}
