// Stands in for the app's radio directory server (RadioStationsActivity.serviceUrl), which cannot be reached here.
// It answers the calls of ServerConnector, UrlConnectionTask and ImageCache from the stations of a data file, keeps
// what clients send in memory while it runs, and serves generated streams, stream pages and station images itself.
// Streams are served on a second port, chosen when it starts (see Media.listen); /stream/... on the main port
// redirects there, and the stream urls it hands out point there directly.
// Run: java stubserver.StubServer PORT [DATA_FILE]   (PORT 0 = any free port; DATA_FILE default stubs/server/stations.json)
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
	static final int ALL_COUNTRIES = 174, ALL_GENRES = 1, NEWEST_COUNT = 6;
	// Keys of a stored station that only the server uses: genre id and the adding user.
	static final String GENRE_ID = "g", OWNER = "owner";
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final HttpServer http;
	private final ExecutorService pool;
	private final ServerSocket streams;
	private final JsonObject settings;
	private final List<String> genreNames = new ArrayList<>();
	private final Map<Long, JsonObject> stations = new LinkedHashMap<>(); // data stations, then added ones
	private final Set<Long> added = new LinkedHashSet<>();
	private final Map<String, LinkedHashSet<Long>> favourites = new HashMap<>();
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, List<String>> received = new HashMap<>();
	private final Map<Integer, Integer> checkTurn = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private long nextStationId = 100000, nextStreamId = 10000000;
	volatile boolean running = true;

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : "stubs/server/stations.json");
		System.out.println("stub server listening at http://127.0.0.1:" + s.port() + ", streams at " + s.streamBase());
	}

	public static StubServer start(int port, String dataFile) throws IOException {
		return new StubServer(port, dataFile);
	}

	private StubServer(int port, String dataFile) throws IOException {
		JsonObject data = JsonParser.parseString(Files.readString(Path.of(dataFile))).getAsJsonObject();
		settings = data.has("settings") ? data.getAsJsonObject("settings") : new JsonObject();
		data.getAsJsonArray("genres").forEach(g -> genreNames.add(g.getAsString()));
		for (JsonElement e : data.getAsJsonArray("stations")) {
			JsonObject s = e.getAsJsonObject();
			complete(s);
			stations.put(s.get("id").getAsLong(), s);
		}
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		streams = Media.listen(this, pool);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	String streamBase() {
		return "http://127.0.0.1:" + streams.getLocalPort();
	}

	public void stop() {
		running = false;
		http.stop(0);
		try {
			streams.close();
		} catch (IOException ignored) {
		}
		pool.shutdownNow();
	}

	/** The code /se made for user u, given either as the app sends it (byte numbers) or as plain text. */
	public synchronized String lastVerificationCode(String user) {
		String c = codes.get(user);
		return c != null ? c : codes.get(encodeUser(user));
	}

	/** What clients sent to a path ("/addstat", "/addstation" ...): query strings of GETs, bodies of POSTs, in order. */
	public synchronized List<String> received(String path) {
		return new ArrayList<>(received.getOrDefault(path, List.of()));
	}

	// Fills the per-stream lists so that all of them follow urls, as the app indexes them together.
	private void complete(JsonObject s) {
		JsonArray urls = s.getAsJsonArray("urls");
		long id = s.get("id").getAsLong();
		fill(s, "u_ids", urls.size(), i -> new JsonPrimitive(id * 100 + i));
		fill(s, "bitrates", urls.size(), i -> new JsonPrimitive(0));
		fill(s, "formats", urls.size(), i -> JsonNull.INSTANCE);
		fill(s, "u_user_agents", urls.size(), i -> JsonNull.INSTANCE);
		fill(s, "dynamicScripts", urls.size(), i -> JsonNull.INSTANCE);
		fill(s, "u_count_last_fail_checks", urls.size(), i -> new JsonPrimitive(0));
		int g = s.has(GENRE_ID) ? s.get(GENRE_ID).getAsInt() : 1;
		s.addProperty("genre", g >= 1 && g <= genreNames.size() ? genreNames.get(g - 1) : "-");
		for (String k : new String[] {"rating", "country_id", "favouriteOrder"})
			if (!s.has(k)) s.addProperty(k, k.equals("country_id") ? ALL_COUNTRIES : 0);
	}

	private static void fill(JsonObject s, String key, int n, IntFunction<JsonElement> def) {
		JsonArray a = s.has(key) ? s.getAsJsonArray(key) : new JsonArray();
		for (int i = a.size(); i < n; i++) a.add(def.apply(i));
		s.add(key, a);
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			String body = "POST".equals(method) ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : null;
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String base = "http://" + (ex.getRequestHeaders().getFirst("Host") != null ? ex.getRequestHeaders().getFirst("Host") : "127.0.0.1:" + port());
			Matcher m;
			if (path.startsWith("/stream/")) {
				ex.getResponseHeaders().set("Location", streamBase() + ex.getRequestURI().getRawPath()
						+ (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : ""));
				send(ex, 302, "text/plain", new byte[0]);
			} else if ((m = Pattern.compile("/dynpage/(\\d+)").matcher(path)).matches()) {
				send(ex, 200, "text/html; charset=utf-8", Media.dynamicPage(streamBase(), Integer.parseInt(m.group(1)), random).getBytes(StandardCharsets.UTF_8));
			} else if ((m = Pattern.compile("/images/i(\\d+)\\.png").matcher(path)).matches()) {
				JsonObject s = station(Long.parseLong(m.group(1)));
				if (s == null || !s.has("image") || s.get("image").isJsonNull()) send(ex, 404, "text/plain", "no image".getBytes());
				else send(ex, 200, "image/png", Media.png(Long.parseLong(m.group(1))));
			} else {
				String answer = api(path, q, body, base, ex.getRequestURI().getRawQuery());
				if (answer == null) send(ex, 404, "text/plain", "not found".getBytes());
				// The app passes every answer through URLDecoder.decode, so '%' and '+' go out encoded.
				else send(ex, 200, "application/json; charset=utf-8",
						answer.replace("%", "%25").replace("+", "%2B").getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// the client went away
		} catch (RuntimeException e) {
			System.out.println("[stub] error on " + ex.getRequestURI() + ": " + e);
			try {
				send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
			}
		}
	}

	private synchronized String api(String path, Map<String, String> q, String body, String base, String rawQuery) {
		JsonObject b = body != null && !body.isBlank() ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
		received.computeIfAbsent(path, k -> new ArrayList<>()).add(body != null ? body : String.valueOf(rawQuery));
		switch (path) {
			case "/m/s": {
				int c = intParam(q, "c", ALL_COUNTRIES), g = intParam(q, "g", ALL_GENRES);
				int offset = intParam(q, "o", 0), count = intParam(q, "co", 40);
				String n = q.getOrDefault("n", "").trim().toLowerCase(Locale.ROOT);
				List<JsonObject> found = new ArrayList<>();
				for (JsonObject s : stations.values()) {
					if (added.contains(s.get("id").getAsLong())) continue; // added stations await moderation
					if (c != ALL_COUNTRIES && s.get("country_id").getAsInt() != c) continue;
					if (g != ALL_GENRES && (!s.has(GENRE_ID) || s.get(GENRE_ID).getAsInt() != g)) continue;
					if (!n.isEmpty() && !s.get("name").getAsString().toLowerCase(Locale.ROOT).contains(n)) continue;
					found.add(s);
				}
				found.sort(Comparator.comparingInt((JsonObject s) -> -s.get("rating").getAsInt()).thenComparingLong(s -> s.get("id").getAsLong()));
				JsonArray page = new JsonArray();
				for (int i = Math.max(0, offset); i < Math.min(found.size(), offset + count); i++) page.add(answer(found.get(i), base, null));
				JsonArray newest = new JsonArray();
				stations.keySet().stream().filter(id -> !added.contains(id)).sorted(Comparator.reverseOrder()).limit(NEWEST_COUNT).forEach(newest::add);
				JsonObject r = response(page, base);
				r.add("newStationsIds", newest);
				return GSON.toJson(r);
			}
			case "/getStationsByIds": {
				JsonArray list = new JsonArray();
				Set<Long> seen = new LinkedHashSet<>();
				String u = str(b, "u");
				for (JsonElement id : b.has("ids") ? b.getAsJsonArray("ids") : new JsonArray()) {
					JsonObject s = station(id.getAsLong());
					if (s != null && seen.add(s.get("id").getAsLong())) list.add(answer(s, base, u));
				}
				return GSON.toJson(response(list, base));
			}
			case "/settingsFromServer":
				return GSON.toJson(response(null, base));
			case "/addstation":
				return addStation(b, base);
			case "/addFavouritesForUser": {
				String u = str(b, "u");
				JsonArray ids = b.getAsJsonArray("ids"), order = b.has("order") ? b.getAsJsonArray("order") : new JsonArray();
				List<Integer> idx = new ArrayList<>();
				for (int i = 0; i < ids.size(); i++) idx.add(i);
				idx.sort(Comparator.comparingInt(i -> i < order.size() ? order.get(i).getAsInt() : Integer.MAX_VALUE));
				LinkedHashSet<Long> kept = new LinkedHashSet<>();
				for (int i : idx) {
					JsonObject s = station(ids.get(i).getAsLong());
					kept.add(s != null ? s.get("id").getAsLong() : ids.get(i).getAsLong());
				}
				kept.addAll(favourites.getOrDefault(u, new LinkedHashSet<>()));
				favourites.put(u, kept);
				print("favourites of " + user(u) + ": " + kept);
				return GSON.toJson(kept);
			}
			case "/deleteFavouriteForUser": {
				String u = str(b, "u");
				Set<Long> f = favourites.getOrDefault(u, new LinkedHashSet<>());
				f.remove(b.get("id").getAsLong());
				print("favourites of " + user(u) + " after delete: " + f);
				return GSON.toJson(f);
			}
			case "/se": {
				String code = String.format("%06d", random.nextInt(1000000));
				codes.put(q.get("u"), code);
				print("verification code for " + user(q.get("u")) + ": " + code);
				return "1";
			}
			case "/ve":
				return q.get("vercode") != null && q.get("vercode").equals(codes.get(q.get("u"))) ? "1" : "0";
			case "/addstat": case "/incrementtoplistener": case "/dui_changed":
				print(path.substring(1) + " " + q + (q.containsKey("u") ? " user " + user(q.get("u")) : ""));
				return "1";
			case "/updatelocalradiostate":
				updateFailCount(b);
				return "1";
			case "/getlocalradioforcheck":
				return GSON.toJson(localRadioForCheck(intParam(q, "countryId", ALL_COUNTRIES), base));
			default:
				return null;
		}
	}

	private String addStation(JsonObject b, String base) {
		long sentId = b.has("id") ? b.get("id").getAsLong() : 0;
		JsonObject old = added.contains(sentId) ? stations.get(sentId) : null;
		long id = old != null ? sentId : nextStationId++;
		JsonObject s = new JsonObject();
		s.addProperty("id", id);
		s.addProperty("name", str(b, "title"));
		s.addProperty("desc", str(b, "desc"));
		s.addProperty(GENRE_ID, b.has("genre") ? b.get("genre").getAsInt() : 1);
		s.addProperty("site", str(b, "site"));
		s.addProperty("image", str(b, "img"));
		s.addProperty("country_id", b.has("country") ? b.get("country").getAsInt() : ALL_COUNTRIES);
		s.addProperty(OWNER, str(b, "u"));
		JsonArray urls = b.has("urls") ? b.getAsJsonArray("urls") : new JsonArray(), uIds = new JsonArray();
		JsonObject urlIds = new JsonObject();
		for (JsonElement url : urls) {
			long streamId = 0;
			if (old != null)
				for (int i = 0; i < old.getAsJsonArray("urls").size(); i++)
					if (old.getAsJsonArray("urls").get(i).equals(url)) streamId = old.getAsJsonArray("u_ids").get(i).getAsLong();
			if (streamId == 0) streamId = nextStreamId++;
			uIds.add(streamId);
			urlIds.addProperty(url.getAsString(), streamId);
		}
		s.add("urls", urls);
		s.add("u_ids", uIds);
		complete(s);
		stations.put(id, s);
		added.add(id);
		print((old != null ? "updated" : "added") + " station " + id + ": " + GSON.toJson(s));
		JsonObject r = new JsonObject();
		r.addProperty("id", id);
		r.add("urlIds", urlIds);
		return GSON.toJson(r);
	}

	// One stream of the country's stations in turn, for the app to check and report through /updatelocalradiostate.
	private JsonObject localRadioForCheck(int country, String base) {
		List<JsonObject> streams = new ArrayList<>();
		for (JsonObject s : stations.values()) {
			if (s.get("country_id").getAsInt() != country) continue;
			for (int i = 0; i < s.getAsJsonArray("urls").size(); i++) {
				JsonObject r = new JsonObject();
				r.add("id", s.getAsJsonArray("u_ids").get(i));
				r.addProperty("url", absolute(base, s.getAsJsonArray("urls").get(i).getAsString()));
				r.add("format", s.getAsJsonArray("formats").get(i));
				r.add("bitrate", s.getAsJsonArray("bitrates").get(i));
				r.add("countlastfailchecks", s.getAsJsonArray("u_count_last_fail_checks").get(i));
				streams.add(r);
			}
		}
		if (streams.isEmpty()) return new JsonObject();
		int turn = checkTurn.merge(country, 1, Integer::sum) - 1;
		return streams.get(turn % streams.size());
	}

	private void updateFailCount(JsonObject b) {
		long streamId = b.has("id") && !b.get("id").isJsonNull() ? b.get("id").getAsLong() : -1;
		boolean works = b.has("iswork") && b.get("iswork").getAsBoolean();
		for (JsonObject s : stations.values()) {
			JsonArray ids = s.getAsJsonArray("u_ids"), fails = s.getAsJsonArray("u_count_last_fail_checks");
			for (int i = 0; i < ids.size(); i++)
				if (!ids.get(i).isJsonNull() && ids.get(i).getAsLong() == streamId)
					fails.set(i, new JsonPrimitive(works ? 0 : fails.get(i).getAsInt() + 1));
		}
		print("local radio state " + b + (works ? " (works)" : " (fails)"));
	}

	private JsonObject response(JsonArray stationList, String base) {
		JsonObject r = new JsonObject();
		if (stationList != null) r.add("stations", stationList);
		JsonObject set = settings.deepCopy();
		if (!set.has("isReleaseBuild")) set.addProperty("isReleaseBuild", false);
		if (!set.has("urlForRadioStatistics")) set.addProperty("urlForRadioStatistics", base);
		r.add("settingsFromServer", set);
		return r;
	}

	// A station as the app reads it: absolute urls, stream 0 as the current one, isMy for the user who added it.
	private JsonObject answer(JsonObject stored, String base, String user) {
		JsonObject s = stored.deepCopy();
		s.addProperty("isMy", user != null && user.equals(str(stored, OWNER)));
		s.remove(GENRE_ID);
		s.remove(OWNER);
		JsonArray urls = s.getAsJsonArray("urls");
		for (int i = 0; i < urls.size(); i++) urls.set(i, new JsonPrimitive(absolute(base, urls.get(i).getAsString())));
		for (JsonElement d : s.getAsJsonArray("dynamicScripts"))
			if (d.isJsonObject()) d.getAsJsonObject().addProperty("site", absolute(base, d.getAsJsonObject().get("site").getAsString()));
		if (urls.size() > 0) {
			s.add("url", urls.get(0));
			s.add("urlId", s.getAsJsonArray("u_ids").get(0));
			s.add("bitrate", s.getAsJsonArray("bitrates").get(0));
			s.add("format", s.getAsJsonArray("formats").get(0));
			s.add("user_agent", s.getAsJsonArray("u_user_agents").get(0));
			s.add("dyncamicScript", s.getAsJsonArray("dynamicScripts").get(0));
		}
		return s;
	}

	// By id, or by an id the station had before (oldIds).
	private JsonObject station(long id) {
		JsonObject s = stations.get(id);
		if (s != null) return s;
		for (JsonObject o : stations.values())
			if (o.has("oldIds")) for (JsonElement old : o.getAsJsonArray("oldIds")) if (old.getAsLong() == id) return o;
		return null;
	}

	private String absolute(String base, String url) {
		return url.startsWith("/stream/") ? streamBase() + url : url.startsWith("/") ? base + url : url;
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private static int intParam(Map<String, String> q, String key, int def) {
		try {
			return Integer.parseInt(q.get(key));
		} catch (RuntimeException e) {
			return def;
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	// The app sends users as their UTF-8 bytes written as signed numbers joined by '-' (Utils.bytesToString).
	static String encodeUser(String user) {
		StringBuilder sb = new StringBuilder();
		for (byte b : user.getBytes(StandardCharsets.UTF_8)) sb.append(sb.length() > 0 ? "-" : "").append(b);
		return sb.toString();
	}

	static String user(String u) {
		if (u == null) return "(none)";
		Matcher m = Pattern.compile("(?:^|-)(-?\\d+)").matcher(u);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (m.find()) out.write(Integer.parseInt(m.group(1)));
		return out.toString(StandardCharsets.UTF_8);
	}

	static void print(String s) {
		System.out.println("[stub] " + s);
	}

	static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}
}
