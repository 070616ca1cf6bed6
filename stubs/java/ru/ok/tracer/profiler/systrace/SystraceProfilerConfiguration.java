// Stand-in for the ru.ok.tracer SDK, which no registry serves: systrace profiler settings, built with builder defaults.
package ru.ok.tracer.profiler.systrace;

import ru.ok.tracer.TracerConfiguration;

public final class SystraceProfilerConfiguration implements TracerConfiguration {
	private SystraceProfilerConfiguration() {
	}

	public static final class Builder {
		public TracerConfiguration build() {
			return new SystraceProfilerConfiguration();
		}
	}
}
