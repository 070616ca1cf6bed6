// Stand-in for the ru.ok.tracer SDK, which no registry serves: the application's list of feature configurations.
package ru.ok.tracer;

import java.util.List;

public interface HasTracerConfiguration {
	List<TracerConfiguration> getTracerConfiguration();
}
