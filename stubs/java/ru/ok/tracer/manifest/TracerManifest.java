// Stand-in for the ru.ok.tracer SDK, which no registry serves: the build's description that the application supplies.
package ru.ok.tracer.manifest;

public interface TracerManifest {
	String applicationId();
	String namespace();
	String versionName();
	long longVersionCode();
	String appToken();
	boolean isDisabled();
	String environment();
	String buildUuid();
}
