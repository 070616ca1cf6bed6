package com.dalrovex.internetradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.dalrovex.android.Countries;
import com.dalrovex.android.Genres;

import stubhost.StartApp;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseStationsTest {
	static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(0, "stubs/server/stations.json");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The station names of the list's rows, the ad row and a progress row left out. */
	static List<String> stationNames(RadioStationsActivity activity) {
		ListView list = activity.getListView();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(R.id.listItem).getVisibility() == View.VISIBLE)
				names.add(((TextView) row.findViewById(R.id.stationName)).getText().toString());
		}
		return names;
	}

	/** Waits until the list holds this many rows, the ad row included. */
	static void waitForRows(RadioStationsActivity activity, int rows) throws Exception {
		StartApp.waitUntil(() -> activity.getListView().getAdapter().getCount() == rows);
		assertEquals(rows, activity.getListView().getAdapter().getCount());
	}

	static ActivityController<RadioStationsActivity> start(StubServer at) throws Exception {
		StartApp.pointAppAt("http://127.0.0.1:" + at.port());
		StartApp.bindPlayService();
		return Robolectric.buildActivity(RadioStationsActivity.class).setup();
	}

	@Test
	public void browseAllPagesCountryAndSearch() throws Exception {
		ActivityController<RadioStationsActivity> app = start(server);
		RadioStationsActivity activity = app.get();
		ListView list = activity.getListView();
		// the ad row and the first page of 40 stations of all countries
		waitForRows(activity, 41);
		assertTrue(server.received("/m/s").get(0).contains("o=0&g=1&c=174"));

		// tapping the ad row (a built-in ad: no appAds in the settings) opens the link it shows
		StartApp.waitUntil(() -> list.getChildCount() > 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(activity.findViewById(R.id.adsItem).getTag(), shadowOf(activity).getNextStartedActivity().getDataString());

		// binding the last row of a full page asks for the next page (offset 40), which follows the first;
		// leaving the app while the server has not answered yet and coming back asks for it again
		ServerSocket silent = new ServerSocket(0);
		RadioStationsActivity.serviceUrl = RadioStationsActivity.serviceUrl1 = "http://127.0.0.1:" + silent.getLocalPort();
		list.getAdapter().getView(40, null, list);
		assertEquals(42, list.getAdapter().getCount());
		app.pause().stop();
		RadioStationsActivity.serviceUrl = RadioStationsActivity.serviceUrl1 = "http://127.0.0.1:" + server.port();
		silent.close();
		app.restart().start().resume();
		waitForRows(activity, 61);
		assertTrue(server.received("/m/s").get(1).contains("o=40&g=1&c=174"));
		assertEquals(60, stationNames(activity).size());

		// the country spinner reloads the list for that country: 9 stations of row 13 in the data
		Spinner countries = activity.findViewById(R.id.countries_spinner);
		for (int i = 0; i < countries.getCount(); i++)
			if (((TextView) countries.getAdapter().getView(i, null, countries).findViewById(R.id.country_name)).getText().equals(
					activity.getString(Countries.countries[13][0]))) countries.setSelection(i);
		waitForRows(activity, 10);
		assertTrue(server.received("/m/s").get(2).contains("c=13"));

		// the genre spinner ("all genres" first) narrows it: Blues is genre 13 to the server
		Spinner genres = activity.findViewById(R.id.genre_spinner);
		assertEquals(activity.getString(R.string.all_genres), genres.getItemAtPosition(0));
		genres.setSelection(Arrays.asList(Genres.genres).indexOf("Blues"));
		RadioStationsActivity shown = activity;
		StartApp.waitUntil(() -> stationNames(shown).equals(List.of("Outback Blues Hits")));
		assertEquals(List.of("Outback Blues Hits"), stationNames(activity));
		assertTrue(server.received("/m/s").get(3).contains("g=13&c=13"));

		// after a restart the country is still chosen (the first commit keeps no genre: all genres again)
		app.pause().stop().destroy();
		activity = Robolectric.buildActivity(RadioStationsActivity.class).setup().get();
		waitForRows(activity, 10);
		countries = activity.findViewById(R.id.countries_spinner);
		assertEquals(activity.getString(Countries.countries[13][0]), countries.getSelectedItem());

		// "all countries" again, then search: the find button opens the field, the keyboard's search action loads the matches
		countries.setSelection(0);
		waitForRows(activity, 41);
		activity.findViewById(R.id.findBtn).performClick();
		EditText find = activity.findViewById(R.id.textFindBtn);
		assertEquals(View.VISIBLE, find.getVisibility());
		find.setText("jazz");
		find.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForRows(activity, 4);
		for (String name : stationNames(activity)) assertTrue(name, name.contains("Jazz"));

		// closing the search brings the unfiltered first page back
		activity.findViewById(R.id.closeFindBtn).performClick();
		waitForRows(activity, 41);
		assertEquals(View.GONE, find.getVisibility());
	}
}
