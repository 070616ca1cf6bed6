/*
 * Tests three things: the order of a station's streams, the order of the country spinner, and how
 * ServerConnector joins and caches requests. Robolectric supplies the Android context and
 * resources, and a local StubServer answers HTTP. The stream test tags each stream's values with a
 * letter, so assertStreams can tell from the url order alone whether every parallel list moved
 * together. The request test uses one singleton connector and its settings for all its steps, so
 * each step's server request count builds on the steps before it.
 */
package com.dalrovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalrovex.internetradio.R;
import com.dalrovex.internetradio.RadioStationsActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import stubhost.StartApp;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StationRulesTest {

	/** Streams a, b, c with these bitrates and per-stream values named after them; stream ids 1, 2, 3. */
	static StationValues station(boolean sharedIds, int... rates) {
		StationValues s = new StationValues();
		for (int i = 0; i < rates.length; i++) {
			// Stream i is named by letter. For i = 0 that gives "a", so its format is "fa", its
			// agent "uaa", its id 1 and its fail count 0.
			String n = "" + (char) ('a' + i);
			s.urls.add(n);
			s.formats.add("f" + n);
			s.u_user_agents.add("ua" + n);
			s.bitrates.add(rates[i]);
			s.u_count_last_fail_checks.add(i);
			s.dynamicScripts.add(null);
			s.u_ids.add(i + 1L);
			if (!sharedIds) s.streamIds.add(i + 1L);
		}
		// ServerConnector makes streamIds the u_ids list itself; preferences give two lists
		if (sharedIds) s.streamIds = s.u_ids;
		// Makes stream a, the first one, the current stream before any sort.
		StationValues.changeBitrate(s, 0);
		return s;
	}

	static void assertStreams(StationValues s, String urls, Integer... rates) {
		assertEquals(urls, String.join("", s.urls));
		assertEquals(Arrays.asList(rates), s.bitrates);
		List<Long> ids = new ArrayList<>();
		List<Integer> fails = new ArrayList<>();
		// ids.size() serves as the loop index, so the format and agent at each position must
		// belong to the url there. For "bca" the expected ids are [2, 3, 1] and the fail counts
		// [1, 2, 0].
		for (String u : s.urls) {
			assertEquals("f" + u, s.formats.get(ids.size()));
			assertEquals("ua" + u, s.u_user_agents.get(ids.size()));
			ids.add(u.charAt(0) - 'a' + 1L);
			fails.add(u.charAt(0) - 'a');
		}
		assertEquals(ids, s.streamIds);
		assertEquals(ids, s.u_ids);
		assertEquals(fails, s.u_count_last_fail_checks);
	}

	@Test
	public void sortBitratesMovesAlignedListsAndChangeBitrateTakesTheStream() {
		// Streams a, b, c have bitrates 128, 32, 64. Low orders them b32, c64, a128 and High
		// orders them a128, c64, b32. Both id layouts must give the same result.
		StationValues shared = station(true, 128, 32, 64), apart = station(false, 128, 32, 64);
		for (StationValues s : List.of(shared, apart)) {
			StationValues.sortBitrates(List.of(s), R.id.radioButtonLow);
			assertStreams(s, "bca", 32, 64, 128);
			// After a Low sort the current stream is the lowest, b: url b, bitrate 32, format fb,
			// agent uab, id 2.
			assertEquals("b" + 32 + "fb" + "uab" + 2, s.url + s.bitrate + s.format + s.user_agent + s.urlId);
			StationValues.sortBitrates(List.of(s), R.id.radioButtonHigh);
			assertStreams(s, "acb", 128, 64, 32);
			assertEquals("a128", s.url + s.bitrate);
			// a chosen stream stays chosen under Custom, which sorts nothing
			StationValues.changeBitrate(s, 1);
			assertEquals("c" + 64 + "fc" + "uac" + 3, s.url + s.bitrate + s.format + s.user_agent + s.urlId);
			StationValues.sortBitrates(List.of(s), R.id.radioButtonCustom);
			assertStreams(s, "acb", 128, 64, 32);
			assertEquals("c64", s.url + s.bitrate);
		}
	}

	@Test
	public void countriesForSpinnerPutAllFirstThenSortedNames() {
		Context ctx = RuntimeEnvironment.getApplication();
		int n = Countries.countries.length;
		HashMap<Integer, Integer> rows = new HashMap<>();
		String[] names = new String[n];
		// Returns the spinner position of country 13 and fills the rows and names that the
		// following checks read.
		int pos = Countries.sortCountriesForSpinner(13, ctx, rows, names, "All");
		assertEquals("All", names[0]);
		// The All row at position 0 stands for country index 174.
		assertEquals(174, (int) rows.get(0));
		assertEquals(13, (int) rows.get(pos));
		assertEquals(ctx.getString(Countries.countries[13][0]), names[pos]);
		// The rows hold n distinct country indexes, so no country appears twice.
		assertEquals(n, new HashSet<>(rows.values()).size());
		Collator collator = Collator.getInstance(ctx.getResources().getConfiguration().locale);
		for (int i = 2; i < n; i++) assertEquals(names[i], ctx.getString(Countries.countries[rows.get(i)][0]));
		// From position 1 on, each name sorts no later than the next under the collator of the
		// current locale.
		for (int i = 2; i < n; i++) assertEquals(names[i - 1] + " < " + names[i], true, collator.compare(names[i - 1], names[i]) <= 0);
		assertEquals(0, Countries.sortCountriesForSpinner(174, ctx, rows, names, "All"));
	}

	@Test
	public void getStationsJoinsIdenticalRequestsAndAnswersFromItsCache() throws Exception {
		StubServer server = StubServer.start(0, "stubs/server/stations.json");
		try {
			// Both service addresses point at the local stub server.
			RadioStationsActivity.serviceUrl = RadioStationsActivity.serviceUrl1 = "http://127.0.0.1:" + server.port();
			// A cache time of 600000 ms keeps a response fresh until the test sets the cache time
			// to 0 further down.
			SettingsFromServer.updateSettings(new Gson().fromJson("{'serverConnectorRequestCacheTime':600000}", SettingsFromServer.class),
					RuntimeEnvironment.getApplication());
			// The device id is new to this run, so no request made earlier in the process is
			// identical to these.
			String did = "device" + System.nanoTime();
			List<ServerResponse> got = new ArrayList<>();
			Callback<ServerResponse> first = r -> got.add(r), second = r -> got.add(r);
			Runnable ask = () -> ServerConnector.getInstance().getStations(174, 1, 0, "jazz", "pn", "1", null, did, first);
			// two identical requests while one is in flight: one request, both answered with its response
			ask.run();
			ServerConnector.getInstance().getStations(174, 1, 0, "jazz", "pn", "1", null, did, second);
			StartApp.waitUntil(() -> got.size() == 2);
			// The two waiters are different objects, so two answers mean both callbacks were
			// called.
			assertNotSame(first, second);
			assertEquals(1, server.received("/m/s").size());
			assertSame(got.get(0), got.get(1));
			assertEquals(3, got.get(0).stations.length);
			// within the cache time: the same response, no request, and only after getStations returned
			ask.run();
			assertEquals(2, got.size());
			StartApp.waitUntil(() -> got.size() == 3);
			assertSame(got.get(0), got.get(2));
			assertEquals(1, server.received("/m/s").size());
			// past it: asked again
			SettingsFromServer.getInstance().serverConnectorRequestCacheTime = 0;
			ask.run();
			StartApp.waitUntil(() -> got.size() == 4);
			assertEquals(2, server.received("/m/s").size());
			// by ids: a request that nobody waits for still ends, so an identical one asked with a callback is answered
			List<ServerResponse> byIds = new ArrayList<>();
			Callback<ServerResponse> waiting = r -> byIds.add(r);
			ServerConnector.getInstance().getStationsByIds(false, List.of(5L), "pn", "1", null, did, null);
			ServerConnector.getInstance().getStationsByIds(false, List.of(5L), "pn", "1", null, did, waiting);
			assertTrue(StartApp.waitUntil(() -> byIds.size() == 1));
			assertEquals(5, byIds.get(0).stations[0].id);
		} finally {
			// The stub is stopped in finally, so its port is freed even when an assertion fails.
			server.stop();
		}
	}
}
