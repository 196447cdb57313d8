/*
 * Exception carrying a ProgressErrorType besides the usual message and cause. Every constructor
 * requires the type, so each instance has one.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType

/**
 * A failure of a device command, with its [exceptionType].
 */
class DeviceException : Exception {
    val exceptionType: ProgressErrorType

    constructor(exceptionType: ProgressErrorType, message: String?) : super(message) {
        this.exceptionType = exceptionType
    }

    /**
     * Takes the cause's message, so a null cause gives a null message.
     */
    constructor(exceptionType: ProgressErrorType, cause: Throwable?) : super(cause?.message, cause) {
        this.exceptionType = exceptionType
    }

    constructor(exceptionType: ProgressErrorType, message: String?, cause: Throwable?) : super(message, cause) {
        this.exceptionType = exceptionType
    }
}
