/*
 * Application entry point that sets up the server-driven settings singleton as soon as a base
 * context is attached. It also supplies the Tracer library with its list of feature configurations
 * and extra system info attached to reports. The Flavors constants are spelled like build flavor
 * names, so an enum constant's toString can be compared directly with BuildConfig.FLAVOR.
 */
package com.dalrovex.internetradio;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.multidex.MultiDexApplication;

import com.dalrovex.android.SettingsFromServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ok.tracer.CoreTracerConfiguration;
import ru.ok.tracer.HasTracerConfiguration;
import ru.ok.tracer.HasTracerSystemInfo;
import ru.ok.tracer.TracerConfiguration;
import ru.ok.tracer.crash.report.CrashFreeConfiguration;
import ru.ok.tracer.crash.report.CrashReportConfiguration;
import ru.ok.tracer.disk.usage.DiskUsageConfiguration;
import ru.ok.tracer.heap.dumps.HeapDumpConfiguration;
import ru.ok.tracer.profiler.sampling.SamplingProfilerConfiguration;
import ru.ok.tracer.profiler.systrace.SystraceProfilerConfiguration;

public class InternetRadio extends MultiDexApplication implements HasTracerConfiguration, HasTracerSystemInfo {
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs in attachBaseContext, before onCreate, so initInstance has already run by the time
		// activities such as RadioStationsActivityBase call SettingsFromServer.getInstance().
		SettingsFromServer.initInstance(this);
	}

	public static boolean isPaid() {
		// True only when BuildConfig.FLAVOR is exactly "googleplaypaid"; any other flavor,
		// including one that is not in the enum, gives false.
		return Flavors.googleplaypaid.toString().equals(BuildConfig.FLAVOR);
	}

	public enum Flavors
	{
		googleplay,
		googleplaypaid,
		appgallery,
		galaxystore,
		rustore
	}

	@Override
	public List<TracerConfiguration> getTracerConfiguration() {
		CoreTracerConfiguration.Builder coreBuilder = new CoreTracerConfiguration.Builder();
		CrashReportConfiguration.Builder crashReportBuilder = new CrashReportConfiguration.Builder();
		CrashFreeConfiguration.Builder crashFreeBuilder = new CrashFreeConfiguration.Builder();
		HeapDumpConfiguration.Builder heapDumpBuilder = new HeapDumpConfiguration.Builder();
		DiskUsageConfiguration.Builder diskUsageBuilder = new DiskUsageConfiguration.Builder();
		SystraceProfilerConfiguration.Builder systraceBuilder = new SystraceProfilerConfiguration.Builder();
		SamplingProfilerConfiguration.Builder samplingBuilder = new SamplingProfilerConfiguration.Builder();

		// Each builder is built with no options set, so every Tracer feature here uses its library
		// defaults; Arrays.asList returns a fixed-size list.
		return Arrays.asList(
				coreBuilder.build(),
				crashReportBuilder
						.build(),
				diskUsageBuilder
						.build(),
				crashFreeBuilder
						.build(),
				heapDumpBuilder
						.build(),
				systraceBuilder
						.build(),
				samplingBuilder
						.build()
		);
	}

	@Override
	public Map<String, String> getTracerSystemInfo() {
		Map<String, String> systemInfo = new HashMap<>();
		// Every entry of the private APP_PREFERENCES_ERR_TRACK preferences is flattened into one
		// map string under key "prefs"; an empty file yields "{}".
		SharedPreferences errTrackPreferences = getApplicationContext().getSharedPreferences("APP_PREFERENCES_ERR_TRACK", MODE_PRIVATE);
		systemInfo.put("prefs", errTrackPreferences.getAll().toString());
		systemInfo.put("flav", BuildConfig.FLAVOR);

		return systemInfo;
	}
}
