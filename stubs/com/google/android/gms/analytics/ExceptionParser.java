// Stand-in for Google Analytics (com.google.android.gms:play-services-analytics; Play services do not run here): turns an uncaught exception into the description that is reported.
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
