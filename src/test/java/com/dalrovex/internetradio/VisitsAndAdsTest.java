package com.dalrovex.internetradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dalrovex.android.SettingsFromServer;
import com.dalrovex.android.UpgradeAppDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import stubhost.StartApp;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VisitsAndAdsTest {
	static final int PBA = 600_000;
	static StubServer server;

	// The directory's data with server settings of a release build, a newer app version and ad intervals, and
	// station 41 (a stream that fails its check) alone in country 50.
	@BeforeClass
	public static void startServer() throws Exception {
		JsonObject data = JsonParser.parseString(Files.readString(Path.of("stubs/server/stations.json"))).getAsJsonObject();
		JsonObject set = data.getAsJsonObject("settings");
		set.addProperty("lastAppVersion", "10.3");
		set.addProperty("isReleaseBuild", true);
		set.addProperty("pba", PBA);
		set.addProperty("pbay", PBA);
		data.getAsJsonArray("stations").get(40).getAsJsonObject().addProperty("country_id", 50);
		File f = File.createTempFile("stations", ".json");
		f.deleteOnExit();
		Files.writeString(f.toPath(), data.toString());
		server = StubServer.start(0, f.getPath());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
	}

	static ActivityController<RadioStationsActivity> start() {
		StartApp.pointAppAt("http://127.0.0.1:" + server.port());
		StartApp.bindPlayService();
		return Robolectric.buildActivity(RadioStationsActivity.class).setup();
	}

	static <T> T shown(Class<T> type) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && type.isInstance(d)) return type.cast(d);
		return null;
	}

	static Dialog progressDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			View root = ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
			if (root instanceof ViewGroup && ((ViewGroup) root).getChildAt(0) instanceof ProgressBar) return d;
		}
		return null;
	}

	static String nextStarted() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return i == null ? null : i.getDataString();
	}

	@Test
	public void upgradeDialogFromServersVersion() throws Exception {
		prefs().edit().putInt("uc", 2).commit();
		ActivityController<RadioStationsActivity> c = start();
		// the progress dialog shown on resume has closed with the service connection
		Dialog progress = progressDialog();
		StartApp.waitUntil(() -> "10.3".equals(SettingsFromServer.getInstance().lastAppVersion));
		assertFalse(progress.isShowing());
		assertEquals("10.3", SettingsFromServer.getInstance().lastAppVersion);
		assertNull(shown(UpgradeAppDialog.class));
		// the next visit (the third) offers the upgrade, which opens the store page
		c.pause().resume();
		UpgradeAppDialog dialog = shown(UpgradeAppDialog.class);
		dialog.findViewById(R.id.dialogUpdateBtn).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("https://www.rustore.ru/catalog/app/com.dalrovex.internetradio", nextStarted());
	}

	static int logged(String... parts) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
			boolean all = true;
			for (String p : parts) all &= item.msg.contains(p);
			if (all) n++;
		}
		return n;
	}

	/** A new start after the activity ends; stored ad times set back by the given ms when adAgo >= 0. */
	static ActivityController<RadioStationsActivity> restart(ActivityController<RadioStationsActivity> c, long adAgo, long yaAgo) {
		c.pause().stop().destroy();
		long now = System.currentTimeMillis();
		if (adAgo >= 0) prefs().edit().putLong("adLastTime", now - adAgo).putLong("yaAdLastTime", now - yaAgo).commit();
		return Robolectric.buildActivity(RadioStationsActivity.class).setup();
	}

	static void changeTab(ActivityController<RadioStationsActivity> c, String expectEvent) throws Exception {
		int before = logged("ad_sdk", expectEvent);
		c.get().findViewById(R.id.menu_settings).performClick();
		StartApp.waitUntil(() -> logged("ad_sdk", expectEvent) > before);
	}

	@Test
	public void adShownOnlyAfterInterval() throws Exception {
		// the first start has a debug build's settings; the server's answer makes it a release build
		ActivityController<RadioStationsActivity> c = start();
		StartApp.waitUntil(() -> SettingsFromServer.getInstance().isReleaseBuild);
		// the next start loads an interstitial, and a tab change shows it
		c = restart(c, -1, -1);
		changeTab(c, "item_name=ya");
		assertEquals(1, logged("ad_sdk", "item_name=ya"));
		// the ad row opens its link
		ListView list = c.get().getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(c.get().findViewById(R.id.adsItem).getTag(), nextStarted());
		// the show time survives a restart: no ad within pba
		c = restart(c, -1, -1);
		c.get().findViewById(R.id.menu_settings).performClick();
		Thread.sleep(300); // a timer would have fired by now
		StartApp.waitUntil(() -> true);
		assertEquals(0, logged("ad_sdk", "not_loaded"));
		assertEquals(1, logged("ad_sdk", "item_name=ya"));
		// pba passed, pbay not: nothing is loaded
		c = restart(c, PBA + 1000, 1000);
		changeTab(c, "not_loaded");
		assertEquals(1, logged("ad_sdk", "item_name=ya"));
		// both passed: the next ad shows
		c = restart(c, PBA + 1000, PBA + 1000);
		changeTab(c, "item_name=ya");
		assertEquals(2, logged("ad_sdk", "item_name=ya"));
	}

	@Test
	public void localRadioCheckReachesServer() throws Exception {
		wifi();
		prefs().edit().putInt("countryNumber", 50).putInt("uc", 15).commit();
		start();
		StartApp.waitUntil(() -> !server.received("/updatelocalradiostate").isEmpty());
		String id = prefs().getString("APP_INSTALLATION_ID", null);
		assertEquals("countryId=50&v=10.2&did=" + id, server.received("/getlocalradioforcheck").get(0));
		JsonObject report = JsonParser.parseString(server.received("/updatelocalradiostate").get(0)).getAsJsonObject();
		assertEquals(4100, report.get("id").getAsLong());
		assertEquals("wav", report.get("format").getAsString());
		assertEquals(id, report.get("did").getAsString());
		// the stream failed its check
		assertFalse(report.has("iswork"));
	}

	/** A visit with this count: the kind of dialog that showed on resume, closed by its close/later button. */
	static String visit(ActivityController<RadioStationsActivity> c, int uc) {
		c.pause();
		prefs().edit().putInt("uc", uc).commit();
		c.resume();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof UpgradeAppDialog) {
				d.findViewById(R.id.dialogCloseBtn).performClick();
				return "upgrade";
			} else if (d.isShowing() && d.findViewById(R.id.dialogRateBtn) != null) {
				d.findViewById(R.id.dialogLaterBtn).performClick();
				return "rate";
			}
		return "none";
	}

	static void wifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void visitCountRules() throws Exception {
		prefs().edit().putString("favourites", "[{\"id\":1,\"name\":\"Fav\",\"urls\":[\"http://127.0.0.1:1/x\"]}]").commit();
		ActivityController<RadioStationsActivity> c = start();
		StartApp.waitUntil(() -> "10.3".equals(SettingsFromServer.getInstance().lastAppVersion));
		// an older app: the upgrade every third visit, before the rate dialog
		assertEquals("none", visit(c, 4));
		assertEquals("upgrade", visit(c, 6));
		assertEquals("upgrade", visit(c, 39));
		assertEquals("rate", visit(c, 43));
		// the app's own version: the rate dialog after 35 visits, at counts ending in 3 or 9
		SettingsFromServer.updateSettings(new Gson().fromJson("{\"isReleaseBuild\":false,\"lastAppVersion\":\"10.2\",\"paLink\":\"https://pay.example/s\"}",
				SettingsFromServer.class), RuntimeEnvironment.getApplication());
		assertEquals("none", visit(c, 6));
		assertEquals("none", visit(c, 29));
		assertEquals("none", visit(c, 40));
		assertEquals("none", visit(c, 33));
		assertEquals("rate", visit(c, 53));
		visit(c, 39);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogRateBtn).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("https://www.rustore.ru/catalog/app/com.dalrovex.internetradio", nextStarted());

		// the local radio check: only on Wi-Fi, at counts ending in 0 or 5
		int checks = server.received("/getlocalradioforcheck").size();
		visit(c, 25);
		wifi();
		visit(c, 26);
		visit(c, 30);
		StartApp.waitUntil(() -> server.received("/getlocalradioforcheck").size() > checks);
		Thread.sleep(300);
		assertEquals(checks + 1, server.received("/getlocalradioforcheck").size());

		// the support button on the favourites tab after 70 visits, with a support link
		visit(c, 70);
		c.get().findViewById(R.id.menu_favourite).performClick();
		View support = c.get().findViewById(R.id.supBtn);
		assertEquals(View.GONE, support.getVisibility());
		visit(c, 71);
		assertEquals(View.VISIBLE, support.getVisibility());
		support.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.dialogYaBtn).getVisibility());
		dialog.findViewById(R.id.dialogPaBtn).performClick();
		assertEquals("https://pay.example/s", nextStarted());
	}
}
