package com.dalrovex.android;

import com.dalrovex.internetradio.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A station as the server, the preferences and the service store it (Gson: field names are the
 * JSON keys). The u_ and plural lists are index-aligned, one entry per stream; url, bitrate,
 * format, urlId, user_agent and dyncamicScript copy the entry of the stream in use.
 */
public class StationValues {
	public long id;
	public long urlId;
	public String name;
	public String desc;
	public String genre;
	public String site;
	public String image;
	public String url;
	public String format;
	public String user_agent;
	public int country_id;
	public int rating;
	public int favouriteOrder;
	public int bitrate;
	public boolean isMy;
	public boolean notRoundClock;
	public DynamicStream dyncamicScript;
	public ArrayList<String> urls = new ArrayList<>();
	public ArrayList<String> formats = new ArrayList<>();
	public ArrayList<String> u_user_agents = new ArrayList<>();
	public ArrayList<Long> streamIds = new ArrayList<>();
	public ArrayList<Integer> bitrates = new ArrayList<>();
	public ArrayList<Integer> u_count_last_fail_checks = new ArrayList<>();
	public ArrayList<DynamicStream> dynamicScripts = new ArrayList<>();
	// stream ids as the server names them; ServerConnector makes streamIds this same list
	public ArrayList<Long> u_ids = new ArrayList<>();
	// ids this station had before the server merged it with others; null when none
	public ArrayList<Long> oldIds;

	/**
	 * Makes stream index the one in use.
	 */
	public static void changeBitrate(StationValues s, int index) {
		s.url = at(s.urls, index);
		Integer b = at(s.bitrates, index);
		s.bitrate = b == null ? 0 : b;
		s.format = at(s.formats, index);
		Long id = at(s.streamIds, index);
		s.urlId = id == null ? 0 : id;
		s.user_agent = at(s.u_user_agents, index);
		s.dyncamicScript = at(s.dynamicScripts, index);
	}

	/**
	 * For Low (lowest bitrate first) and High (highest first) reorders every station's streams by
	 * bitrate, keeping equal bitrates in their order, and makes the first stream the one in use.
	 * Custom changes nothing: each station keeps the stream chosen for it.
	 */
	public static void sortBitrates(Collection<StationValues> stations, int quality) {
		boolean high = quality == R.id.radioButtonHigh;
		if (!high && quality != R.id.radioButtonLow) {
			return;
		}
		for (StationValues s : stations) {
			int n = s.urls.size();
			if (n == 0 || s.bitrates.size() != n) {
				continue;
			}
			List<Integer> order = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				order.add(i);
			}
			order.sort((a, b) -> {
				int c = Integer.compare(rate(s, a), rate(s, b));
				return high ? -c : c;
			});
			reorder(s.urls, order);
			reorder(s.bitrates, order);
			reorder(s.formats, order);
			reorder(s.u_user_agents, order);
			reorder(s.u_count_last_fail_checks, order);
			reorder(s.dynamicScripts, order);
			reorder(s.streamIds, order);
			// u_ids is often the streamIds list itself (see ServerConnector), already reordered
			if (s.u_ids != s.streamIds) {
				reorder(s.u_ids, order);
			}
			changeBitrate(s, 0);
		}
	}

	private static int rate(StationValues s, int i) {
		Integer b = s.bitrates.get(i);
		return b == null ? 0 : b;
	}

	// Lists not aligned with urls (missing or of another length) are left as they are.
	private static <T> void reorder(List<T> list, List<Integer> order) {
		if (list == null || list.size() != order.size()) {
			return;
		}
		List<T> copy = new ArrayList<>(list);
		for (int i = 0; i < order.size(); i++) {
			list.set(i, copy.get(order.get(i)));
		}
	}

	private static <T> T at(List<T> list, int i) {
		return list != null && i >= 0 && i < list.size() ? list.get(i) : null;
	}
}
