// The host's part of a start, standing in for an Android device: it starts the stub directory server, lets Robolectric
// create the application and RadioStationsActivity as the manifest declares them, and prints what the screen shows.
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;

import com.dalrovex.android.PlayService;
import com.dalrovex.android.ServerConnector;
import com.dalrovex.android.SettingsFromServer;
import com.dalrovex.internetradio.R;
import com.dalrovex.internetradio.RadioStationsActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	public static void main(String[] args) throws Exception {
		StubServer server = StubServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 1 ? args[1] : "stubs/server/stations.json");
		System.setProperty("stub.server", "http://127.0.0.1:" + server.port());
		System.out.println("stub server at " + System.getProperty("stub.server"));
		Result result = JUnitCore.runClasses(StartApp.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Points the app's own settings at the server, as a user of a non-release build would, in a new app process. */
	public static void pointAppAt(String serverUrl) {
		// a new process holds no server answers cached by an earlier start in this JVM
		ReflectionHelpers.setStaticField(ServerConnector.class, "instance", new ServerConnector());
		Context ctx = RuntimeEnvironment.getApplication();
		ctx.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString("serverUrlEditText", serverUrl).commit();
		SettingsFromServer settings = new Gson().fromJson(
				"{\"isReleaseBuild\":false,\"urlForRadioStatistics\":\"" + serverUrl + "\"}", SettingsFromServer.class);
		SettingsFromServer.updateSettings(settings, ctx);
	}

	/** The system's part of binding: creates PlayService and hands its binder to whoever binds it, as a device does. */
	public static PlayService bindPlayService() {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName name = new ComponentName(app, PlayService.class);
		Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name);
		PlayService service = Robolectric.buildService(PlayService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(bind));
		return service;
	}

	/** The system's part of startService while PlayService runs: hands it the intents started so far (as by MediaButtonReceiver). */
	public static void deliverStarts(PlayService service) {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			service.onStartCommand(i, 0, 1);
	}

	/** Runs the main looper, as a device's would, until the condition holds or 10 s pass; answers the condition. */
	public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
		return runUntil(condition, 0);
	}

	/** As waitUntil, with the device's clock running along (ExoPlayer's playback thread and delayed work wait on it). */
	public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
		return runUntil(condition, 50);
	}

	private static boolean runUntil(BooleanSupplier condition, long clockStepMs) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStepMs));
			if (condition.getAsBoolean()) return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** The visible texts of a view tree, in order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	@Test
	public void start() throws Exception {
		pointAppAt(System.getProperty("stub.server"));
		bindPlayService();
		Activity activity = Robolectric.buildActivity(RadioStationsActivity.class).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		// the ad row and a progress row show while the first page loads
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		for (int id : new int[] {R.id.menu_all_stations, R.id.menu_favourite, R.id.menu_new, R.id.menu_settings}) {
			View tab = activity.findViewById(id);
			if (Boolean.TRUE.equals(tab.getTag())) System.out.println("tab: " + String.join(" ", texts(tab)));
		}
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			System.out.println("row " + i + ": " + String.join(" | ", texts(adapter.getView(i, null, list))));
	}
}
