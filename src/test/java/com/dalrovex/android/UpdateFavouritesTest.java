package com.dalrovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UpdateFavouritesTest {

	/** A station with one stream per id, urls "u" + id, the first stream the current one, as ServerConnector reads it. */
	static StationValues station(long id, long[] streamIds, int... bitrates) {
		StationValues s = new StationValues();
		s.id = id;
		s.name = "s" + id;
		for (int i = 0; i < streamIds.length; i++) {
			s.urls.add("u" + streamIds[i]);
			s.u_ids.add(streamIds[i]);
			s.bitrates.add(bitrates[i]);
			s.formats.add(null);
			s.u_user_agents.add(null);
			s.dynamicScripts.add(null);
		}
		s.streamIds = s.u_ids;
		StationValues.changeBitrate(s, 0);
		return s;
	}

	static StationValues favourite(long id, long urlId, int bitrate, int order, boolean isMy) {
		StationValues s = station(id, new long[] {urlId}, bitrate);
		s.favouriteOrder = order;
		s.isMy = isMy;
		return s;
	}

	static HashMap<Long, StationValues> merge(StationValues[] server, StationValues... favourites) {
		HashMap<Long, StationValues> map = new HashMap<>();
		for (StationValues f : favourites) map.put(f.id, f);
		ServerConnector.getInstance().updateFavourites(map, server);
		return map;
	}

	@Test
	public void serverStationsReplaceFavouritesKeepingOrderAndStream() {
		// 902 is an old id of 2: station 2 takes its place, its order and its stream (by stream id)
		StationValues two = station(2, new long[] {60, 50}, 64, 128);
		two.oldIds = new ArrayList<>(List.of(902L));
		// no stream id matches: a bitrate within 7 wins over an earlier one within 20; within 20; else the first
		StationValues three = station(3, new long[] {31, 32}, 112, 125);
		StationValues four = station(4, new long[] {41, 42}, 32, 120);
		StationValues five = station(5, new long[] {51, 52}, 250, 300);
		HashMap<Long, StationValues> m = merge(new StationValues[] {two, three, four, five},
				favourite(902, 50, 0, 4, false), favourite(3, 99, 128, 1, false), favourite(4, 99, 128, 2, false),
				favourite(5, 99, 128, 3, false), favourite(6, 61, 64, 0, false));
		// 6, which the server no longer has, is dropped
		assertEquals(Set.of(2L, 3L, 4L, 5L), m.keySet());
		assertSame(two, m.get(2L));
		assertEquals(4, two.favouriteOrder);
		assertEquals(List.of(50L, 32L, 42L, 51L), List.of(two.urlId, three.urlId, four.urlId, five.urlId));
		assertEquals("u50 128", two.url + " " + two.bitrate);
		assertEquals(List.of(1, 2, 3), List.of(three.favouriteOrder, four.favouriteOrder, five.favouriteOrder));
	}

	@Test
	public void ownStationsAreKept() {
		// the own station the server returns keeps its own object and urls, and takes the server's stream data
		StationValues own = favourite(100, 1, 0, 0, true);
		own.urls.add("u2");
		own.streamIds.add(2L);
		own.bitrates.add(0);
		own.formats.add(null);
		own.u_user_agents.add(null);
		StationValues.changeBitrate(own, 1);
		StationValues fromServer = station(100, new long[] {20, 10}, 128, 64);
		fromServer.urls.set(0, "u2");
		fromServer.urls.set(1, "u1");
		// an own station the server does not return stays; a server station that took over an own station's id is not added
		StationValues kept = favourite(555, 5, 0, 1, true);
		StationValues merged = station(7, new long[] {70}, 64);
		merged.oldIds = new ArrayList<>(List.of(555L));
		HashMap<Long, StationValues> m = merge(new StationValues[] {fromServer, merged}, own, kept);

		assertEquals(Set.of(100L, 555L), m.keySet());
		assertSame(own, m.get(100L));
		assertSame(kept, m.get(555L));
		assertEquals(List.of("u1", "u2"), own.urls);
		assertEquals(List.of(10L, 20L), own.streamIds);
		assertEquals(List.of(64, 128), own.bitrates);
		assertEquals("u2 20 128", own.url + " " + own.urlId + " " + own.bitrate);
	}
}
