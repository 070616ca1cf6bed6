// Stand-in for the ru.ok.tracer SDK, which no registry serves: heap dump settings, built with builder defaults.
package ru.ok.tracer.heap.dumps;

import ru.ok.tracer.TracerConfiguration;

public final class HeapDumpConfiguration implements TracerConfiguration {
	private HeapDumpConfiguration() {
	}

	public static final class Builder {
		public TracerConfiguration build() {
			return new HeapDumpConfiguration();
		}
	}
}
