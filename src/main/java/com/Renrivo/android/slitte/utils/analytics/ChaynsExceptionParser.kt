/*
 * Follows the cause chain to its innermost exception and describes that one. It adds up to three
 * of its frames from app classes, or its top frame when none are.
 */
package com.Renrivo.android.slitte.utils.analytics

import com.google.android.gms.analytics.ExceptionParser

/**
 * Describes an uncaught exception for the analytics exception report: the thread, the exception
 * with its message and the app's frames where it arose (the innermost cause).
 */
class ChaynsExceptionParser : ExceptionParser {

    override fun getDescription(threadName: String?, throwable: Throwable?): String {
        if (throwable == null) {
            return "Thread: $threadName"
        }
        var root: Throwable = throwable
        // A cause that points to the throwable itself ends the walk, so such an exception is
        // described as it is.
        while (root.cause != null && root.cause !== root) {
            root = root.cause!!
        }
        val frames = root.stackTrace.filter { it.className.startsWith("com.Renrivo") }.take(3)
            .ifEmpty { root.stackTrace.take(1) }
        return "Thread: $threadName, Exception: ${root.javaClass.name}: ${root.message}" +
                frames.joinToString(separator = "") { " at ${it.className}.${it.methodName}(${it.fileName}:${it.lineNumber})" }
    }
}
