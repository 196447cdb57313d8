// Stand-in for Google Analytics (com.google.android.gms:play-services-analytics; Play services do not run here): an uncaught-exception handler that logs a crash description and hands on to the previous handler.
package com.google.android.gms.analytics;

import android.util.Log;

/**
 * Reports an uncaught exception with the description of its {@link ExceptionParser} (sent to the
 * log, as there is no analytics service here), then passes the exception to the original handler.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler original;
    private ExceptionParser exceptionParser;

    public ExceptionReporter(Thread.UncaughtExceptionHandler original) {
        this.original = original;
    }

    public ExceptionParser getExceptionParser() {
        return exceptionParser;
    }

    public void setExceptionParser(ExceptionParser exceptionParser) {
        this.exceptionParser = exceptionParser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String description = exceptionParser != null
                ? exceptionParser.getDescription(thread != null ? thread.getName() : null, throwable)
                : throwable.toString();
        // Only logged; the real reporter sends an exception hit to its tracker before passing the
        // exception on.
        Log.e("ExceptionReporter", "Reporting uncaught exception: " + description);
        if (original != null) {
            original.uncaughtException(thread, throwable);
        }
    }
}
