/*
 * Records a playing station to a file and checks where the file goes, what it is called and that
 * it begins with the station's stream bytes. HostMediaStore is installed before the app starts, so
 * files the app saves through the media store show up in its files list. start() stores country 40
 * in the preferences so the list holds only that country's 12 stations, keeps the bound
 * PlayService in the static service field, and waits for both the controller and the 13 rows.
 * position() and play() find a row by the station name it shows, so tests do not depend on row
 * order.
 */
package com.dalrovex.internetradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import com.dalrovex.android.PlayService;

import stubhost.HostMediaStore;
import stubhost.StartApp;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	static StubServer server;
	/** The service that the last start bound. */
	public static PlayService service;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(0, "stubs/server/stations.json");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Starts the app on the 12 stations of country 40 and waits until it lists them and reaches PlayService. */
	public static ActivityController<RadioStationsActivity> start(StubServer server) throws Exception {
		StartApp.pointAppAt("http://127.0.0.1:" + server.port());
		// Written before the activity is built, so it loads only country 40's stations.
		RuntimeEnvironment.getApplication().getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, 0).edit()
				.putInt("countryNumber", 40).commit();
		service = StartApp.bindPlayService();
		ActivityController<RadioStationsActivity> controller = Robolectric.buildActivity(RadioStationsActivity.class).setup();
		RadioStationsActivity activity = controller.get();
		// 13 rows: the ad row plus 12 stations.
		assertTrue(StartApp.waitUntil(() -> activity.mMediaControllerCompat != null && activity.getListView().getAdapter().getCount() == 13));
		return controller;
	}

	/** The station's position in the list. */
	public static int position(RadioStationsActivity activity, String station) {
		ListView list = activity.getListView();
		// Starts at 1 to skip the ad row; returns -1 when no row shows that name.
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.stationName)).getText().toString().equals(station))
				return i;
		return -1;
	}

	/** Taps the station's row, which plays it. */
	public static void play(RadioStationsActivity activity, String station) {
		ListView list = activity.getListView();
		int position = position(activity, station);
		// The position is also passed as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void recordingWritesTheStreamToTheMusicFolder() throws Exception {
		// Installed before the app starts, so the app's saved files go into store.files.
		HostMediaStore store = HostMediaStore.install();
		RadioStationsActivity activity = start(server).get();
		play(activity, "Maple MP3 Classic");
		View rec = activity.findViewById(R.id.recButton);
		assertEquals(View.VISIBLE, rec.getVisibility());

		// the first tap starts recording; the chronometer runs once the stream's data arrives
		rec.performClick();
		assertTrue(StartApp.waitUntil(() -> activity.findViewById(R.id.recordTime).getVisibility() == View.VISIBLE));
		// Waits until at least 16384 bytes have been written, so the comparison below covers a
		// full n bytes.
		int n = 16384;
		assertTrue(StartApp.waitUntil(() -> store.files.size() == 1 && store.files.get(0).length() >= n));

		// the second tap stops it and tells where the file is: in Music, named after the station
		rec.performClick();
		// Stopping shows a dialog that names the saved file.
		assertTrue(StartApp.waitUntil(() -> ShadowDialog.getLatestDialog() != null));
		File file = store.files.get(0);
		assertEquals("Music", file.getParentFile().getName());
		// The name is the station's name with spaces as underscores, a dash, three two-digit
		// groups and .mp3.
		assertTrue(file.getName(), file.getName().matches("Maple_MP3_Classic-\\d\\d_\\d\\d_\\d\\d\\.mp3"));
		assertTrue(StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("/Music/" + file.getName()));
		assertEquals(View.GONE, activity.findViewById(R.id.recordTime).getVisibility());

		// the file starts with the bytes the station streams
		byte[] expected;
		// Reads the first n bytes straight from the station's stream on the server.
		try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/stream/6").openStream()) {
			expected = in.readNBytes(n);
		}
		// Only the first n bytes of the file are compared, because recording went on past n.
		assertArrayEquals(expected, Arrays.copyOf(Files.readAllBytes(file.toPath()), n));
	}
}
