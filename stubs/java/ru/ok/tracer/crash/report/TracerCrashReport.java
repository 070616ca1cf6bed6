// Stand-in for the ru.ok.tracer SDK, which no registry serves: non-fatal reports, here only logged.
package ru.ok.tracer.crash.report;

import android.util.Log;

public final class TracerCrashReport {
	private TracerCrashReport() {
	}

	public static void report(Throwable t) {
		Log.e("Tracer", "non-fatal report", t);
	}
}
