package com.renrivo.labs.deviceControlLibrary.Util

import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

/**
 * The device control library's logging, handed on to the app's logger.
 */
object LogUtil {

    @JvmStatic
    fun createLogData(message: String?): LogData = LogData().add("message", message)

    @JvmStatic fun v(tag: String, msg: String) = Log.v(tag, msg)
    @JvmStatic fun v(tag: String, msg: String, data: LogData) = Log.v(tag, msg, data)
    @JvmStatic fun d(tag: String, msg: String) = Log.d(tag, msg)
    @JvmStatic fun d(tag: String, msg: String, data: LogData) = Log.d(tag, msg, data)
    @JvmStatic fun w(tag: String, msg: String) = Log.w(tag, msg)
    @JvmStatic fun w(tag: String, msg: String, data: LogData) = Log.w(tag, msg, data)
    @JvmStatic fun w(tag: String, t: Throwable?, msg: String) = Log.w(tag, t, msg)
    @JvmStatic fun e(tag: String, msg: String) = Log.e(tag, msg)
    @JvmStatic fun e(tag: String, t: Throwable?, msg: String) = Log.e(tag, t, msg)
}
