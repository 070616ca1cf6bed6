// Stand-in for the ru.ok.tracer SDK, which no registry serves: sampling profiler settings, built with builder defaults.
package ru.ok.tracer.profiler.sampling;

import ru.ok.tracer.TracerConfiguration;

public final class SamplingProfilerConfiguration implements TracerConfiguration {
	private SamplingProfilerConfiguration() {
	}

	public static final class Builder {
		public TracerConfiguration build() {
			return new SamplingProfilerConfiguration();
		}
	}
}
