// Stand-in for the ru.ok.tracer SDK, which no registry serves: crash report settings, built with builder defaults.
package ru.ok.tracer.crash.report;

import ru.ok.tracer.TracerConfiguration;

public final class CrashReportConfiguration implements TracerConfiguration {
	private CrashReportConfiguration() {
	}

	public static final class Builder {
		public TracerConfiguration build() {
			return new CrashReportConfiguration();
		}
	}
}
