/*
 * Supplies the Tracer library with constant build metadata. Every method returns a literal, so
 * these values change only when this class is edited, and reporting stays on because isDisabled
 * returns false.
 */
package com.dalrovex.internetradio;

import ru.ok.tracer.manifest.TracerManifest;

public final class TracerApplicationManifest implements TracerManifest {
	@Override public String applicationId() { return "com.dalrovex.internetradio"; }
	@Override public String namespace() { return "com.dalrovex.internetradio"; }
	@Override public String versionName() { return "10.2"; }
	@Override public long longVersionCode() { return 95L; }
	@Override public String appToken() { return "YOUR_TRACER_APP_TOKEN"; }
	@Override public boolean isDisabled() { return false; }
	@Override public String environment() { return "rustoreRelease"; }
	@Override public String buildUuid() { return null; }
}
