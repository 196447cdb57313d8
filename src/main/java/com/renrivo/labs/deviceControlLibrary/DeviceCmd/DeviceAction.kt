/*
 * Tracks one command action across threads, and every state change is synchronized on the action.
 * The BLE command index advances with each confirmed write. The action counts as finished once
 * both the write confirmation and the response flag are set, and resetFinished returns it to its
 * initial state for a rerun.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd

/**
 * One action of a device command ([type], [value], e.g. unlock), and how far it got: it is
 * completely finished once the device confirmed the write (execute callback) and sent the expected
 * response.
 */
class DeviceAction @JvmOverloads constructor(val type: Int, val value: Int, val stringValue: String? = null) {

    /** The index of the BLE command of this action that is sent next (actions may need several). */
    var currentBleCommandIndex = 0
        private set

    var isExecuted = false
        private set

    private var executeCallbackReceived = false
    private var responseReceived = false
    private var responseError = false

    val isCompletelyFinished: Boolean
        @Synchronized get() = executeCallbackReceived && responseReceived

    /** Whether the response that finished the action reported an error. */
    val isResponseError: Boolean
        get() = responseError

    @Synchronized
    fun resetFinished() {
        currentBleCommandIndex = 0
        isExecuted = false
        executeCallbackReceived = false
        responseReceived = false
        responseError = false
    }

    @Synchronized
    fun setIsExecuted() {
        isExecuted = true
    }

    @Synchronized
    fun setActionExecuteCallbackReceived(received: Boolean) {
        executeCallbackReceived = received
        // Only a confirmed write moves the index on, for example from 0 to 1; clearing the flag
        // never rewinds it.
        if (received) currentBleCommandIndex++
    }

    @Synchronized
    fun setActionResponseReceived(received: Boolean, error: Boolean) {
        responseReceived = received
        responseError = error
    }

    /** Sets the response and tells whether the action is completely finished now. */
    @Synchronized
    fun setActionResponseReceivedAndCheckCompletelyFinished(received: Boolean, error: Boolean): Boolean {
        // Both calls run under the action's lock, which is reentrant, so no other thread can
        // change the flags between setting and checking.
        setActionResponseReceived(received, error)
        return isCompletelyFinished
    }
}
