/*
 * Passes a caught, non-fatal throwable to the Tracer crash-reporting library.
 */
package com.dalrovex.android;

import ru.ok.tracer.crash.report.TracerCrashReport;

/**
 * Custom error reporter.
 */
public class ErrReporter {

	public static void reportNonFatal(final Throwable t) {

			TracerCrashReport.report(t);
	}
}
