/*
 * Installs, once per process through its singleton, a default uncaught-exception handler. The
 * handler logs the exception and flushes the log, then passes the exception to the handler that
 * was installed before.
 */
package com.Renrivo.android.slitte.manager

import com.renrivo.utilities.logger.Log

/**
 * Makes sure crashes reach the log: once created, an uncaught exception is logged and the log
 * flushed before the previous handler (the system's) ends the app.
 */
class LoggingManager private constructor() {

    init {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                Log.e(TAG, throwable, "uncaught exception in thread " + thread.name)
                Log.flush()
            } finally {
                // Placed in finally so the earlier handler still runs even if logging itself
                // throws. If there was no earlier handler, nothing else handles the exception.
                previous?.uncaughtException(thread, throwable)
            }
        }
    }

    companion object {
        private const val TAG = "LoggingManager"
        private var INSTANCE: LoggingManager? = null

        @JvmStatic
        @Synchronized
        fun getINSTANCE(): LoggingManager {
            if (INSTANCE == null) {
                INSTANCE = LoggingManager()
            }
            return INSTANCE!!
        }
    }
}
