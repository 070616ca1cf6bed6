// Stand-in for the ru.ok.tracer SDK, which no registry serves: crash-free statistics settings, built with builder defaults.
package ru.ok.tracer.crash.report;

import ru.ok.tracer.TracerConfiguration;

public final class CrashFreeConfiguration implements TracerConfiguration {
	private CrashFreeConfiguration() {
	}

	public static final class Builder {
		public TracerConfiguration build() {
			return new CrashFreeConfiguration();
		}
	}
}
