// Stand-in for the ru.ok.tracer SDK, which no registry serves: core settings, built with builder defaults.
package ru.ok.tracer;

public final class CoreTracerConfiguration implements TracerConfiguration {
	private CoreTracerConfiguration() {
	}

	public static final class Builder {
		public TracerConfiguration build() {
			return new CoreTracerConfiguration();
		}
	}
}
