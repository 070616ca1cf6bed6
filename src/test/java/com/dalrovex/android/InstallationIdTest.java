package com.dalrovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.dalrovex.internetradio.RadioStationsActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubhost.StartApp;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InstallationIdTest {
	@Test
	public void installationIdKeptAndSent() throws Exception {
		StubServer server = StubServer.start(0, "stubs/server/stations.json");
		try {
			Application app = RuntimeEnvironment.getApplication();
			StartApp.pointAppAt("http://127.0.0.1:" + server.port());
			SharedPreferences prefs = app.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences errTrack = app.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES_ERR_TRACK, Context.MODE_PRIVATE);
			String id = FirebaseAnalytics.getInstance(app).getAppInstanceId().getResult();
			// a first start (the screen binds the service after its onCreate) keeps the analytics id in both files,
			// with no change to report
			ActivityController<RadioStationsActivity> c = Robolectric.buildActivity(RadioStationsActivity.class).create();
			StartApp.bindPlayService();
			c.start().postCreate(null).resume().visible();
			StartApp.waitUntil(() -> id.equals(errTrack.getString("APP_INSTALLATION_ID", null)));
			assertEquals(id, prefs.getString("APP_INSTALLATION_ID", null));
			// a crash report carries the flavor and the kept id
			Exception reported = new Exception("reported");
			ErrReporter.reportNonFatal(reported);
			String report = ShadowLog.getLogsForTag("Tracer").stream().filter(l -> l.throwable == reported).findFirst().get().msg;
			assertTrue(report, report.contains("flav=rustore") && report.contains("APP_INSTALLATION_ID=" + id));

			// a different kept id: the change goes to the server
			prefs.edit().putString("APP_INSTALLATION_ID", "old-id").commit();
			StartApp.bindPlayService();
			StartApp.waitUntil(() -> !server.received("/dui_changed").isEmpty());
			assertEquals(id, prefs.getString("APP_INSTALLATION_ID", null));
			assertEquals("n=" + id + "&o=old-id&pn=com.dalrovex.internetradio&v=10.2", server.received("/dui_changed").get(0));
			// the same id again: nothing more is sent
			StartApp.bindPlayService();
			// requests carry it as did, e.g. a station's play count
			for (int i = 0; i < 16; i++) Utils.incrementPlayCounter(app, 7);
			StartApp.waitUntil(() -> !server.received("/incrementtoplistener").isEmpty());
			assertEquals("radio_id=7&did=" + id, server.received("/incrementtoplistener").get(0));
			assertEquals(1, server.received("/dui_changed").size());
		} finally {
			server.stop();
		}
	}
}
