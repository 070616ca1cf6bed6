package com.dalrovex.internetradio;

import static com.dalrovex.internetradio.BrowseStationsTest.stationNames;
import static com.dalrovex.internetradio.BrowseStationsTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrovex.android.CloseDialog;
import com.dalrovex.android.Countries;
import com.dalrovex.android.SettingsFromServer;
import com.dalrovex.image.UrlImageView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import stubhost.StartApp;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseRulesTest {
	static StubServer server;
	static final String LONG_DESC = "Weak signal, ".repeat(25).trim();

	// Thresholds 1 (warning) and 3 (unavailable), two server ads; stations in id order: no genre and no country,
	// an image and a warning, two streams one of them unavailable, not round the clock with an unavailable stream;
	// the first two have descriptions, the second's longer than a row shows.
	// (Images are cached on disk by href: the ids with an image here have one in stations.json too, and the others not.)
	@BeforeClass
	public static void startServer() throws Exception {
		Path data = Files.createTempFile("rows", ".json");
		Files.writeString(data, "{'settings':{'countLastFailsChecksForWarning':1,'countLastFailsChecksForUnavailable':3,'appAds':["
				+ "{'link':'https://ad.example/1','title':'Ad One'},{'link':'https://ad.example/2','title':'Ad Two'}]},"
				+ "'genres':['-','Pop'],'stations':[{'id':1,'name':'Plain','desc':'Talk and news','g':1,'urls':['/stream/1'],'bitrates':[64]},"
				+ "{'id':3,'name':'Weak','desc':'" + LONG_DESC + "','g':2,'country_id':40,'image':'i','urls':['/stream/3'],'bitrates':[64],'u_count_last_fail_checks':[1]},"
				+ "{'id':4,'name':'Gone','g':2,'urls':['/stream/4?a','/stream/4?b'],'bitrates':[96,48],'u_count_last_fail_checks':[0,3]},"
				+ "{'id':5,'name':'Evening','g':2,'notRoundClock':true,'urls':['/stream/5'],'bitrates':[64],'u_count_last_fail_checks':[3]}]}");
		server = StubServer.start(0, data.toString());
		Files.delete(data);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static int resId(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	static String adName(RadioStationsActivity a) {
		ListView list = a.getListView();
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.adsAppName)).getText().toString();
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void rowsShowTheirMarksAndTheAdRowCyclesTheServerAds() throws Exception {
		RadioStationsActivity a = BrowseStationsTest.start(server).get();
		ListView list = a.getListView();
		waitForRows(a, 5);
		// a tall screen has no collapse button
		assertEquals(View.GONE, a.findViewById(R.id.collapseTopButtonsBtn).getVisibility());

		View[] rows = new View[5];
		for (int i = 1; i < 5; i++) rows[i] = list.getAdapter().getView(i, null, list);
		String weak = a.getString(R.string.wfd_weak_network_toast_message), gone = a.getString(R.string.live_event_cant_replay);
		// genre "-" hidden, no flag for row 174; flag of the country, warning at 1 fail
		assertEquals(List.of("Plain", "64kbps", "Talk and news"), StartApp.texts(rows[1]));
		assertEquals(View.GONE, rows[1].findViewById(R.id.stationCountry).getVisibility());
		// a long description is cut, and its more link shows the whole text
		String more = a.getString(R.string.main_more);
		int cut = com.dalrovex.android.Utils.isBigScreen(a) ? 300 : 120;
		assertEquals(List.of("Weak", "Pop", "64kbps", weak, LONG_DESC.substring(0, cut) + "...", more), StartApp.texts(rows[2]));
		rows[2].findViewById(R.id.moreDesc).performClick();
		assertEquals(LONG_DESC, ((TextView) rows[2].findViewById(R.id.stationDesc)).getText().toString());
		assertEquals(Countries.countries[40][2], resId(rows[2].findViewById(R.id.stationCountry)));
		assertEquals(R.drawable.ic_warning, resId(rows[2].findViewById(R.id.warningLayoutIcon)));
		// unavailable when any stream reaches 3; the spinner lists the streams lowest first (Low quality)
		assertEquals(List.of("Gone", "Pop", gone), StartApp.texts(rows[3]));
		assertEquals(R.drawable.ic_unavailable, resId(rows[3].findViewById(R.id.warningLayoutIcon)));
		Spinner bitrates = rows[3].findViewById(R.id.bitrate_spinner);
		assertEquals(List.of("1. 48kbps", "2. 96kbps"), List.of(bitrates.getItemAtPosition(0), bitrates.getItemAtPosition(1)));
		// not round the clock: its flag, and no warning
		assertEquals(List.of("Evening", "Pop", "64kbps", a.getString(R.string.main_not_round_clock)), StartApp.texts(rows[4]));

		// images: the station's own, or def_radio_img when the server has none
		UrlImageView none = rows[1].findViewById(R.id.stationImg), own = rows[2].findViewById(R.id.stationImg);
		StartApp.waitUntil(() -> none.getImageView().getDrawable() != null && own.getImageView().getDrawable() != null);
		assertEquals(R.drawable.def_radio_img, resId(none.getImageView()));
		assertEquals(-1, resId(own.getImageView()));

		// choosing the second stream in the shown row makes it the station's stream: a new row selects it
		StartApp.waitUntil(() -> list.getChildCount() > 3);
		((Spinner) list.getChildAt(3).findViewById(R.id.bitrate_spinner)).setSelection(1);
		assertTrue(StartApp.waitUntil(() -> ((Spinner) list.getAdapter().getView(3, null, list)
				.findViewById(R.id.bitrate_spinner)).getSelectedItemPosition() == 1));

		// each change (2 s after the last) goes from a built-in ad to the server's ads in turn, then built-in again
		String builtIn = a.getString(R.string.ads_app_name1) + a.getString(R.string.ads_app_name2);
		a.previousAdsItemNum = 1;
		for (String expected : new String[] {"Ad One", "Ad Two", null, "Ad One"}) {
			a.previousAdsTime = 0;
			String name = adName(a);
			assertTrue(name, expected == null ? builtIn.contains(name) : expected.equals(name));
		}
		// within the 2 s the ad stays; tapping it opens its link
		a.previousAdsTime = Long.MAX_VALUE / 2;
		assertEquals("Ad One", adName(a));
		((android.widget.BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		StartApp.waitUntil(() -> "Ad One".equals(((TextView) list.getChildAt(0).findViewById(R.id.adsAppName)).getText().toString()));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("https://ad.example/1", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void progressRowsAndStationPositions() throws Exception {
		RadioStationsActivity a = BrowseStationsTest.start(server).get();
		ListView list = a.getListView();
		waitForRows(a, 5);
		// a search (the find button's second tap) starts from an empty list: the ad row, then the progress row
		a.findViewById(R.id.findBtn).performClick();
		a.findViewById(R.id.findBtn).performClick();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.progressItem).getVisibility());
		waitForRows(a, 5);
		a.findViewById(R.id.menu_new).performClick();
		waitForRows(a, 5);
		List<String> shown = stationNames(a);
		a.findViewById(R.id.menu_all_stations).performClick();
		// a refresh of the new stations puts its progress row under the ad row, the stations one row lower
		SettingsFromServer.getInstance().updateNewStationsEvery = -1;
		a.findViewById(R.id.menu_new).performClick();
		assertEquals(6, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.progressItem).getVisibility());
		assertEquals(shown, stationNames(a));
		assertEquals(shown.get(0), ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.stationName)).getText());
	}

	@Test
	public void unreachableServerShowsCloseDialogAndListStaysUsable() throws Exception {
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		StartApp.pointAppAt("http://127.0.0.1:" + closed);
		StartApp.bindPlayService();
		RadioStationsActivity a = Robolectric.buildActivity(RadioStationsActivity.class).setup().get();
		assertTrue(StartApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CloseDialog));
		assertEquals(1, a.getListView().getAdapter().getCount());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogCloseBtn).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// the server address from the settings field, then a genre: the list loads
		EditText url = a.findViewById(R.id.serverUrl);
		url.setText("http://127.0.0.1:" + server.port());
		url.onEditorAction(EditorInfo.IME_ACTION_DONE);
		((Spinner) a.findViewById(R.id.genre_spinner)).setSelection(1);
		waitForRows(a, 4);
	}

	@Test
	@Config(qualifiers = "w800dp-h400dp-land")
	public void collapseOnSmallLandscapeSurvivesRestart() throws Exception {
		ActivityController<RadioStationsActivity> app = BrowseStationsTest.start(server);
		RadioStationsActivity a = app.get();
		waitForRows(a, 5);
		View top = a.findViewById(R.id.topButtons), main = a.findViewById(R.id.mainButtons);
		assertTrue(StartApp.waitUntil(() -> main.getTop() >= top.getBottom() && top.getBottom() > 0));
		a.findViewById(R.id.collapseTopButtonsBtn).performClick();
		// the tabs shrink to a strip beside the buttons
		assertTrue(StartApp.waitUntil(() -> main.getTop() == top.getTop() && main.getRight() <= top.getLeft()));
		app.pause().stop().destroy();
		RadioStationsActivity b = Robolectric.buildActivity(RadioStationsActivity.class).setup().get();
		View top2 = b.findViewById(R.id.topButtons), main2 = b.findViewById(R.id.mainButtons);
		assertTrue(StartApp.waitUntil(() -> main2.getTop() == top2.getTop() && top2.getWidth() > 0));
		b.findViewById(R.id.collapseTopButtonsBtn).performClick();
		assertTrue(StartApp.waitUntil(() -> main2.getTop() >= top2.getBottom()));
	}
}
