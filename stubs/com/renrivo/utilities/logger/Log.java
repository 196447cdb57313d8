// Stand-in for the maker's logger library (com.renrivo.utilities.logger, not available): writes every entry to android.util.Log.
package com.renrivo.utilities.logger;

/**
 * Static logger with the forms the app calls: (tag, msg), (tag, msg, data), (tag, throwable),
 * (tag, throwable, msg) and (tag, throwable, msg, data). Each entry goes to android.util.Log at
 * its level; the data is appended to the message as {key=value, ...}.
 */
public final class Log {
    private Log() {
    }

    public static void v(String tag, String msg) {
        write(android.util.Log.VERBOSE, tag, null, msg, null);
    }

    public static void v(String tag, String msg, LogData data) {
        write(android.util.Log.VERBOSE, tag, null, msg, data);
    }

    public static void v(String tag, Throwable throwable) {
        write(android.util.Log.VERBOSE, tag, throwable, null, null);
    }

    public static void v(String tag, Throwable throwable, String msg) {
        write(android.util.Log.VERBOSE, tag, throwable, msg, null);
    }

    public static void v(String tag, Throwable throwable, String msg, LogData data) {
        write(android.util.Log.VERBOSE, tag, throwable, msg, data);
    }

    public static void d(String tag, String msg) {
        write(android.util.Log.DEBUG, tag, null, msg, null);
    }

    public static void d(String tag, String msg, LogData data) {
        write(android.util.Log.DEBUG, tag, null, msg, data);
    }

    public static void d(String tag, Throwable throwable) {
        write(android.util.Log.DEBUG, tag, throwable, null, null);
    }

    public static void d(String tag, Throwable throwable, String msg) {
        write(android.util.Log.DEBUG, tag, throwable, msg, null);
    }

    public static void d(String tag, Throwable throwable, String msg, LogData data) {
        write(android.util.Log.DEBUG, tag, throwable, msg, data);
    }

    public static void i(String tag, String msg) {
        write(android.util.Log.INFO, tag, null, msg, null);
    }

    public static void i(String tag, String msg, LogData data) {
        write(android.util.Log.INFO, tag, null, msg, data);
    }

    public static void i(String tag, Throwable throwable) {
        write(android.util.Log.INFO, tag, throwable, null, null);
    }

    public static void i(String tag, Throwable throwable, String msg) {
        write(android.util.Log.INFO, tag, throwable, msg, null);
    }

    public static void i(String tag, Throwable throwable, String msg, LogData data) {
        write(android.util.Log.INFO, tag, throwable, msg, data);
    }

    public static void w(String tag, String msg) {
        write(android.util.Log.WARN, tag, null, msg, null);
    }

    public static void w(String tag, String msg, LogData data) {
        write(android.util.Log.WARN, tag, null, msg, data);
    }

    public static void w(String tag, Throwable throwable) {
        write(android.util.Log.WARN, tag, throwable, null, null);
    }

    public static void w(String tag, Throwable throwable, String msg) {
        write(android.util.Log.WARN, tag, throwable, msg, null);
    }

    public static void w(String tag, Throwable throwable, String msg, LogData data) {
        write(android.util.Log.WARN, tag, throwable, msg, data);
    }

    public static void e(String tag, String msg) {
        write(android.util.Log.ERROR, tag, null, msg, null);
    }

    public static void e(String tag, String msg, LogData data) {
        write(android.util.Log.ERROR, tag, null, msg, data);
    }

    public static void e(String tag, Throwable throwable) {
        write(android.util.Log.ERROR, tag, throwable, null, null);
    }

    public static void e(String tag, Throwable throwable, String msg) {
        write(android.util.Log.ERROR, tag, throwable, msg, null);
    }

    public static void e(String tag, Throwable throwable, String msg, LogData data) {
        write(android.util.Log.ERROR, tag, throwable, msg, data);
    }

    /** Entries are written at once, so there is nothing left to send. */
    public static void flush() {
    }

    private static void write(int priority, String tag, Throwable throwable, String msg, LogData data) {
        StringBuilder text = new StringBuilder(msg != null ? msg : "");
        if (data != null) {
            text.append(text.length() > 0 ? " " : "").append(data);
        }
        if (throwable != null) {
            text.append(text.length() > 0 ? "\n" : "").append(android.util.Log.getStackTraceString(throwable));
        }
        android.util.Log.println(priority, tag != null ? tag : "Log", text.toString());
    }
}
