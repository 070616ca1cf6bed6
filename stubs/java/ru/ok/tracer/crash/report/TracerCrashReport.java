// Stand-in for the ru.ok.tracer SDK, which no registry serves: non-fatal reports, logged and never sent.
// As the SDK does on a device, it finds the running application itself and reads what the application holds for it:
// reports are kept only when getTracerConfiguration() lists a CrashReportConfiguration, and none when the
// application's TracerManifest (<package>.TracerApplicationManifest) is disabled. Each report logs the throwable with
// the manifest's applicationId, versionName, longVersionCode and environment and getTracerSystemInfo() at that moment.
package ru.ok.tracer.crash.report;

import android.app.Application;
import android.util.Log;

import ru.ok.tracer.HasTracerConfiguration;
import ru.ok.tracer.HasTracerSystemInfo;
import ru.ok.tracer.TracerConfiguration;
import ru.ok.tracer.manifest.TracerManifest;

public final class TracerCrashReport {
	private TracerCrashReport() {
	}

	public static void report(Throwable t) {
		Application app;
		TracerManifest manifest;
		try {
			app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			manifest = (TracerManifest) Class.forName(app.getPackageName() + ".TracerApplicationManifest")
					.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			return; // no application or no manifest: the SDK has not started
		}
		if (manifest.isDisabled() || !(app instanceof HasTracerConfiguration)) return;
		boolean crashReports = false;
		for (TracerConfiguration c : ((HasTracerConfiguration) app).getTracerConfiguration()) {
			crashReports |= c instanceof CrashReportConfiguration;
		}
		if (!crashReports) return;
		Object info = app instanceof HasTracerSystemInfo ? ((HasTracerSystemInfo) app).getTracerSystemInfo() : "{}";
		Log.e("Tracer", "non-fatal report: " + manifest.applicationId() + " " + manifest.versionName()
				+ " (" + manifest.longVersionCode() + ") " + manifest.environment() + " " + info, t);
	}
}
