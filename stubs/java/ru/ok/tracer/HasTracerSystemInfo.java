// Stand-in for the ru.ok.tracer SDK, which no registry serves: extra key/value pairs the application adds to reports.
package ru.ok.tracer;

import java.util.Map;

public interface HasTracerSystemInfo {
	Map<String, String> getTracerSystemInfo();
}
