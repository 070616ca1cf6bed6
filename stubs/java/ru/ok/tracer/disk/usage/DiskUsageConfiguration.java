// Stand-in for the ru.ok.tracer SDK, which no registry serves: disk usage settings, built with builder defaults.
package ru.ok.tracer.disk.usage;

import ru.ok.tracer.TracerConfiguration;

public final class DiskUsageConfiguration implements TracerConfiguration {
	private DiskUsageConfiguration() {
	}

	public static final class Builder {
		public TracerConfiguration build() {
			return new DiskUsageConfiguration();
		}
	}
}
