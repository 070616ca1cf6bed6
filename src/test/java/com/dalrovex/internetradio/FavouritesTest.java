/*
 * Drives the station list screen through its favourites features against a StubServer that serves
 * a station data file and records the request bodies it gets for each path. Checks are made both
 * on the screen's rows and on what the app sent. Each test gets its own server from @Before and
 * stops it in @After. start() points the app at that server, binds PlayService and waits for the
 * first page, and restart() destroys the activity and starts a new one, which is how persistence
 * across launches is checked. Row helpers build views straight from the adapter, with position 0
 * always the ad row. openEditor() and save() pass the editor activity's result back by hand.
 */
package com.dalrovex.internetradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrovex.android.PlayService;
import com.dalrovex.android.StationValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubhost.StartApp;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
	/**
	 * Created per test rather than per class, so server.received() lists hold only this test's
	 * requests and indexes such as get(0) refer to this test's first call.
	 */
	StubServer server;
	/**
	 * The PlayService bound by the latest start(); serviceStations() reads its private station
	 * list through reflection.
	 */
	PlayService service;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0, "stubs/server/stations.json");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * The app's private preferences; tests write keys here before start() so the activity finds
	 * them when it is created.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * The base URL must be set before setup(), because the activity loads its first page while
	 * being created; returns only once 41 rows (the ad row plus 40 stations) are present.
	 */
	ActivityController<RadioStationsActivity> start() throws Exception {
		StartApp.pointAppAt("http://127.0.0.1:" + server.port());
		service = StartApp.bindPlayService();
		ActivityController<RadioStationsActivity> c = Robolectric.buildActivity(RadioStationsActivity.class).setup();
		BrowseStationsTest.waitForRows(c.get(), 41);
		return c;
	}

	/**
	 * Takes the old activity through pause, stop and destroy before building a new one, so
	 * anything the new instance shows must come from what was saved or from the server.
	 */
	ActivityController<RadioStationsActivity> restart(ActivityController<RadioStationsActivity> c) throws Exception {
		c.pause().stop().destroy();
		return start();
	}

	/** The row view at a list position (the ad row is 0). */
	static View row(RadioStationsActivity a, int position) {
		ListView list = a.getListView();
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Clicks a button in a newly built row view rather than in an on-screen child, so any position
	 * can be used, even one that is not laid out.
	 */
	static void click(RadioStationsActivity a, int position, int button) {
		row(a, position).findViewById(button).performClick();
	}

	/** Opens the Favourites tab and waits until its refresh is over and it lists this many stations. */
	static List<String> openFavourites(RadioStationsActivity a, int count) throws Exception {
		a.findViewById(R.id.menu_favourite).performClick();
		// count + 1 because the favourites tab keeps the ad row at position 0 too.
		BrowseStationsTest.waitForRows(a, count + 1);
		return BrowseStationsTest.stationNames(a);
	}

	/** The order numbers the rows show in reorganize mode. */
	static List<String> numbers(RadioStationsActivity a) {
		List<String> out = new ArrayList<>();
		// Starts at 1 to skip the ad row, so two favourites give ["0", "1"].
		for (int i = 1; i < a.getListView().getAdapter().getCount(); i++)
			out.add(((TextView) row(a, i).findViewById(R.id.stationNumber)).getText().toString());
		return out;
	}

	@Test
	public void addFavouritesAndSeeThemAfterRestart() throws Exception {
		ActivityController<RadioStationsActivity> c = start();
		List<String> all = BrowseStationsTest.stationNames(c.get());
		// Row 3 is added before row 1, so the expected order is all.get(2) and then all.get(0),
		// i.e. the order of adding rather than list order.
		click(c.get(), 3, R.id.addFavourite);
		click(c.get(), 1, R.id.addFavourite);
		// the tab refreshes the favourites from the server once, then lists them in the order they were added
		assertEquals(List.of(all.get(2), all.get(0)), openFavourites(c.get(), 2));
		// The single refresh sends the ids in the order they were added: 8 for the station at row
		// 3, then 27 for the top row.
		assertTrue(server.received("/getStationsByIds").get(0).contains("\"ids\":[8,27]"));
		// The reorganize button only shows once favourites are listed.
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.reorganizeStationList).getVisibility());

		// The same two names in the same order after a fresh launch show that both the favourites
		// and their order were saved.
		c = restart(c);
		assertEquals(List.of(all.get(2), all.get(0)), openFavourites(c.get(), 2));
	}

	@Test
	public void removeFavouriteOnYes() throws Exception {
		// with an account the server keeps the user's favourites too
		prefs().edit().putString("userEmail", "fan@example.com").commit();
		ActivityController<RadioStationsActivity> c = start();
		RadioStationsActivity a = c.get();
		for (int i = 1; i <= 3; i++) click(a, i, R.id.addFavourite);
		List<String> favs = openFavourites(a, 3);
		// With a userEmail set, each added favourite sends its own request, three in all;
		// waitUntil is needed because they arrive after the clicks have returned.
		assertTrue(StartApp.waitUntil(() -> server.received("/addFavouritesForUser").size() == 3));

		// In the favourites tab the same button asks before removing, and No leaves all three rows
		// as they were.
		click(a, 2, R.id.addFavourite);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogNoBtn).performClick();
		assertEquals(favs, BrowseStationsTest.stationNames(a));
		click(a, 2, R.id.addFavourite);
		// Yes removes row 2, i.e. favs.get(1), so the first and third stay in their order.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogYesBtn).performClick();
		assertEquals(List.of(favs.get(0), favs.get(2)), BrowseStationsTest.stationNames(a));
		// Exactly one deletion request, for the one station removed.
		assertTrue(StartApp.waitUntil(() -> server.received("/deleteFavouriteForUser").size() == 1));

		// the others are renumbered 0, 1
		a.findViewById(R.id.reorganizeStationList).performClick();
		assertEquals(List.of("0", "1"), numbers(a));

		c = restart(c);
		// The removal outlasts a new launch as well.
		assertEquals(List.of(favs.get(0), favs.get(2)), openFavourites(c.get(), 2));
	}

	@Test
	public void reorderFavourites() throws Exception {
		ActivityController<RadioStationsActivity> c = start();
		RadioStationsActivity a = c.get();
		// Adds the stations at rows 4 to 6, so f lists their names in that order.
		for (int i = 4; i <= 6; i++) click(a, i, R.id.addFavourite);
		List<String> f = openFavourites(a, 3);
		// the service plays from the favourites
		assertTrue(StartApp.waitUntil(() -> a.mMediaControllerCompat != null));
		// The click needs the media controller; playing a favourites row gives the service the
		// whole favourites list, which serviceStations() then matches with f.
		a.getListView().performItemClick(row(a, 1), 1, 0);
		assertTrue(StartApp.waitUntil(() -> f.equals(serviceStations())));

		a.findViewById(R.id.reorganizeStationList).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.closeReorgBtn).getVisibility());
		// up on the first row and down on the last stay put
		click(a, 1, R.id.upFavourite);
		click(a, 3, R.id.bottomFavourite);
		assertEquals(f, BrowseStationsTest.stationNames(a));
		// Down on row 1 gives f1, f0, f2, and up on row 3 then gives f1, f2, f0.
		click(a, 1, R.id.bottomFavourite);
		click(a, 3, R.id.upFavourite);
		assertEquals(List.of(f.get(1), f.get(2), f.get(0)), BrowseStationsTest.stationNames(a));
		click(a, 1, R.id.editNumberButton);
		EditText number = ShadowDialog.getLatestDialog().findViewById(R.id.dialogValue);
		// The dialog starts from the row's current position, 0 for the first row.
		assertEquals("0", number.getText().toString());
		// a position past the end means the last
		number.setText("9");
		// Saving 9 for f1 in a list of three moves it to the end: f2, f0, f1.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogSaveBtn).performClick();
		List<String> order = List.of(f.get(2), f.get(0), f.get(1));
		assertEquals(order, BrowseStationsTest.stationNames(a));
		// After the move the rows are renumbered from 0 with no gaps.
		assertEquals(List.of("0", "1", "2"), numbers(a));
		// The service's station list follows the reordering.
		StartApp.waitUntil(() -> order.equals(serviceStations()));
		assertEquals(order, serviceStations());

		a.findViewById(R.id.closeReorgBtn).performClick();
		// Leaving reorganize mode hides the move buttons and shows the favourite button again.
		assertEquals(View.GONE, row(a, 1).findViewById(R.id.upFavourite).getVisibility());
		assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.addFavourite).getVisibility());
		// The new order outlasts a new launch.
		c = restart(c);
		assertEquals(order, openFavourites(c.get(), 3));
	}

	List<String> serviceStations() {
		List<String> names = new ArrayList<>();
		// Unchecked cast of PlayService's private stationList field, read by reflection; only
		// names are compared.
		for (StationValues s : (List<StationValues>) ReflectionHelpers.getField(service, "stationList")) names.add(s.name);
		return names;
	}

	@Test
	public void newStationsTabAndBadge() throws Exception {
		// Marks ids 60 and 59 as already viewed before the app starts.
		prefs().edit().putString("viewedNewStationsIds", "[60,59]").commit();
		ActivityController<RadioStationsActivity> c = start();
		RadioStationsActivity a = c.get();
		TextView badge = a.findViewById(R.id.countNewStations);
		assertEquals("4", badge.getText().toString());
		// the new ids outlast a pause
		c.pause().resume();

		a.findViewById(R.id.menu_new).performClick();
		BrowseStationsTest.waitForRows(a, 7);
		// The New tab asks for all six new ids in one request, highest id first.
		assertTrue(server.received("/getStationsByIds").get(0).contains("\"ids\":[60,59,58,57,56,55]"));
		// not yet viewed first
		assertEquals(List.of("Balkan Hip Hop Sound", "Balkan Pop Nights", "Balkan Classical Echo", "Andes Trance Classic",
				"Balkan Dance Wave", "Balkan Folk Spirit"), BrowseStationsTest.stationNames(a));
		// the rows on screen count as viewed; binding the rest clears the badge
		for (int i = 1; i <= 6; i++) row(a, i);
		// Once every new station has been bound, none is left unviewed and the badge is hidden
		// rather than showing 0.
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void olderPerKeyFavouritesAreReadAndMergedThroughOldIds() throws Exception {
		String stream = "http://127.0.0.1:" + server.port() + "/stream/2";
		// Favourites in the older per-key layout: a count, then name, url, id and order keys
		// suffixed with the index, with stream entries under the bitrates keys; index 1 is marked
		// isMy and has order 0, so it comes first.
		prefs().edit().putInt("favourites_count", 2)
				.putString("name0", "Folk (old name)").putString("url0", stream).putLong("id0", 902).putInt("favouriteOrder0", 1)
				.putInt("bitrates_count0", 1).putString("0bitrate_url0", stream).putLong("0url_id0", 200).putInt("0bitrate_int0", 64)
				.putString("name1", "My Own").putString("url1", "http://own.example/live").putLong("id1", 555)
				.putBoolean("isMy1", true).putInt("favouriteOrder1", 0).commit();
		ActivityController<RadioStationsActivity> c = start();
		// 902 is an old id of station 2: the server's station takes its place; the own station stays
		assertEquals(List.of("My Own", "Maple Folk Hits"), openFavourites(c.get(), 2));
		// The old id is sent to the server as it stands, and the server's answer decides which
		// station replaces it.
		assertTrue(server.received("/getStationsByIds").get(0).contains("902"));
	}

	/**
	 * The intent of the last editor start, kept so save() can hand the result back for that very
	 * request.
	 */
	Intent editorRequest;

	/** Taps the button that opens the station editor and lets the system start it; answers the started editor. */
	ActivityController<AddRadioStationActivity> openEditor(ActivityController<RadioStationsActivity> c, View button) throws Exception {
		button.performClick();
		ShadowActivity.IntentForResult started = shadowOf(c.get()).getNextStartedActivityForResult();
		// The button must start the editor for result with the ADD_RADIO_STATION request code, or
		// the list screen would not take its answer.
		assertEquals(RadioStationsActivity.ADD_RADIO_STATION, started.requestCode);
		// The list screen is paused and stopped as it would be under the editor, and the editor is
		// built from the intent the list screen asked to start, so it gets the same extras.
		c.pause().stop();
		editorRequest = started.intent;
		return Robolectric.buildActivity(AddRadioStationActivity.class, started.intent).setup();
	}

	/** Saves in the editor and hands its result back to the list screen, as the system does on the way back. */
	void save(ActivityController<RadioStationsActivity> c, ActivityController<AddRadioStationActivity> e) {
		e.get().findViewById(R.id.saveBtn).performClick();
		// Saving must finish the editor; the result is read from the finished activity's shadow.
		assertTrue(e.get().isFinishing());
		e.pause().stop().destroy();
		c.restart();
		// Restart, then the result, then resume: the order in which a screen returns from an
		// activity started for result.
		shadowOf(c.get()).receiveResult(editorRequest, shadowOf(e.get()).getResultCode(), shadowOf(e.get()).getResultIntent());
		c.resume();
	}

	/** The extras the edit button of the own station in favourites row 1 hands to the editor. */
	static Bundle editExtras(RadioStationsActivity a) {
		click(a, 1, R.id.editButton1);
		// The edit button starts the editor for result, so the intent's extras show which ids the
		// row holds.
		return shadowOf(a).getNextStartedActivityForResult().intent.getExtras();
	}

	static void setText(ActivityController<AddRadioStationActivity> e, int field, String text) {
		((EditText) e.get().findViewById(field)).setText(text);
	}

	ActivityController<RadioStationsActivity> addOwnStation(String name, String url) throws Exception {
		// Adds one own station through the editor on a fresh launch and checks that it is the only
		// favourite.
		ActivityController<RadioStationsActivity> c = start();
		ActivityController<AddRadioStationActivity> e = openEditor(c, c.get().findViewById(R.id.addStationBtn));
		setText(e, R.id.stationNameEditText, name);
		setText(e, R.id.stationURLEditText1, url);
		save(c, e);
		assertEquals(List.of(name), openFavourites(c.get(), 1));
		return c;
	}

	@Test
	public void addOwnStationAndSeeItWithTheServersIds() throws Exception {
		ActivityController<RadioStationsActivity> c = start();
		ActivityController<AddRadioStationActivity> e = openEditor(c, c.get().findViewById(R.id.addStationBtn));
		AddRadioStationActivity add = e.get();
		setText(e, R.id.stationNameEditText, "My Own Radio");
		setText(e, R.id.stationURLEditText1, "http://own.example/a");
		// addUrl adds a second url row, so the station is saved with two urls.
		add.findViewById(R.id.addUrl).performClick();
		setText(e, R.id.stationURLEditText2, "http://own.example/b");
		// a row's test button plays its url through PlayService, with the editor's own play bar
		assertTrue(StartApp.waitUntil(() -> add.mMediaControllerCompat != null));
		add.findViewById(R.id.testPlay2).performClick();
		// Waits for PlayService's currentPlyingRadio field to be set, read by reflection.
		assertTrue(StartApp.waitUntil(() -> ReflectionHelpers.getField(service, "currentPlyingRadio") != null));
		assertEquals("http://own.example/b", ((StationValues) ReflectionHelpers.getField(service, "currentPlyingRadio")).url);
		assertEquals(View.VISIBLE, add.findViewById(R.id.playBlock).getVisibility());
		assertEquals("My Own Radio", ((TextView) add.findViewById(R.id.musicCaption)).getText().toString());

		save(c, e);
		// The editor's save sends the station to the server exactly once.
		assertTrue(StartApp.waitUntil(() -> server.received("/addstation").size() == 1));
		String sent = server.received("/addstation").get(0);
		// Both urls are sent in the order entered, with slashes written as \/ in the JSON body.
		assertTrue(sent, sent.contains("\"title\":\"My Own Radio\"") && sent.contains("\"urls\":[\"http:\\/\\/own.example\\/a\",\"http:\\/\\/own.example\\/b\"]"));
		// it shows in Favourites as the user's own, under the ids the server gave it and its streams
		RadioStationsActivity a = c.get();
		// Two rows: the ad row and the new own station.
		BrowseStationsTest.waitForRows(a, 2);
		assertEquals(List.of("My Own Radio"), BrowseStationsTest.stationNames(a));
		assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.editButton1).getVisibility());
		Bundle ids = editExtras(a);
		// The station id and the two stream ids are those the server answered with, passed to the
		// editor as id, urlid0 and urlid1.
		assertEquals(100000L, ids.getLong("id"));
		assertEquals(List.of(10000000L, 10000001L), List.of(ids.getLong("urlid0"), ids.getLong("urlid1")));
	}

	@Test
	public void editOwnStation() throws Exception {
		ActivityController<RadioStationsActivity> c = addOwnStation("Home Radio", "http://own.example/a");
		// The editor opened from the row's edit button is filled from the saved station.
		ActivityController<AddRadioStationActivity> e = openEditor(c, row(c.get(), 1).findViewById(R.id.editButton1));
		EditText name = e.get().findViewById(R.id.stationNameEditText);
		assertEquals("Home Radio", name.getText().toString());
		assertEquals("http://own.example/a", ((EditText) e.get().findViewById(R.id.stationURLEditText1)).getText().toString());
		name.setText("Home Radio 2");
		e.get().findViewById(R.id.addUrl).performClick();
		setText(e, R.id.stationURLEditText2, "http://own.example/b");
		save(c, e);

		// the same station, updated in place: one favourite, the server's id and the first stream's id kept
		RadioStationsActivity a = c.get();
		// The name changes after the result is processed, so the test waits for it.
		StartApp.waitUntil(() -> List.of("Home Radio 2").equals(BrowseStationsTest.stationNames(a)));
		assertEquals(List.of("Home Radio 2"), BrowseStationsTest.stationNames(a));
		// The second addstation request carries id 100000, so the server updates the station it
		// created before instead of adding a new one.
		assertTrue(server.received("/addstation").get(1).contains("\"id\":100000"));
		Bundle ids = editExtras(a);
		assertEquals(100000L, ids.getLong("id"));
		// The first stream keeps its id and the added stream gets the next one.
		assertEquals(List.of(10000000L, 10000001L), List.of(ids.getLong("urlid0"), ids.getLong("urlid1")));
	}
}
