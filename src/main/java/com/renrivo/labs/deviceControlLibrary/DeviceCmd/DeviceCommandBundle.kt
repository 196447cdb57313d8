/*
 * Carries one running command. It forwards progress to the caller, keeps one found-device entry
 * per MAC, and asks the module to run each action in turn. A main-looper Handler runs the response
 * timeout and the notification simulator, whose reads are handed to the module as notifications.
 * finish is the single exit, and it cancels both timers before reporting.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import android.os.Looper
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceCommandCallback
import com.renrivo.labs.deviceControlLibrary.Device
import com.renrivo.labs.deviceControlLibrary.DeviceControlModule
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceProgress
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil

/**
 * A command on its way: the device it works with, the actions' progress, the response timeout
 * and the notification simulator; each step goes to the caller's [callback].
 */
class DeviceCommandBundle(
    private val module: DeviceControlModule,
    val command: DeviceCommand,
    private val callback: DeviceCommandCallback?,
    deviceData: DeviceData
) {
    /** The device the command works with (the one searched for). */
    val device = Device(deviceData)

    val currentDevice: Device
        get() = device

    /** The BLE device found for [device]. */
    lateinit var bleDevice: BleDevice

    /** The authentication every connection starts with. */
    val defaultAuthAction = DeviceAction(AUTH_ACTION_TYPE, 1)

    /**
     * Every access locks this list, and readers get copies.
     */
    private val scanResult = ArrayList<Device>()
    /**
     * The Handler uses the main looper, so the timeout and simulator runnables run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This is a single instance so that removeCallbacks can cancel the pending timeout.
     */
    private val responseTimeout = Runnable {
        finishProgress(DeviceException(ProgressErrorType.RESPONSE_TIMEOUT, "no response received in time"))
    }
    /**
     * Holds the pending simulator runnable; a run whose runnable is no longer this value does
     * nothing.
     */
    private var simulator: Runnable? = null

    var isFinished = false
        private set

    /**
     * Returns a copy taken under the lock, so callers can iterate while results are still being
     * added.
     */
    fun getCurrentScanResult(): List<Device> = synchronized(scanResult) { ArrayList(scanResult) }

    fun addScanResult(found: Device) {
        synchronized(scanResult) {
            // Removing by MAC first keeps one entry per device, with the latest report last; a
            // device seen twice appears once, at the end.
            scanResult.removeAll { it.mac == found.mac }
            scanResult.add(found)
        }
    }

    fun getCurrentProgress(progressType: ProgressType, exception: DeviceException?): DeviceProgress =
        DeviceProgress(progressType, device, exception, getCurrentScanResult())

    /** Tells the caller of the step. */
    fun progressCallback(progressType: ProgressType, exception: DeviceException?) {
        // A DeviceException thrown by the caller ends the command with that exception. The
        // exception is dropped when the final step is being reported, because the command is
        // already ending. Any other exception is only logged.
        try {
            callback?.onProgressChanged(getCurrentProgress(progressType, exception))
        } catch (e: DeviceException) {
            if (progressType != ProgressType.ON_COMMAND_ERROR && progressType != ProgressType.ON_COMMAND_FINISHED) finishProgress(e)
        } catch (e: Exception) {
            LogUtil.w(TAG, e, "progress callback failed")
        }
    }

    /** Runs the next action of the command, or finishes it after the last. */
    fun switchToNextAction() {
        // Cancels the previous action's timeout and simulator first, so they cannot fail or feed
        // the next action.
        clearResponseTimeout()
        stopNotificationSimulator()
        val next = command.nextAction()
        if (next == null) {
            finishProgress()
            return
        }
        try {
            module.executeCurrentAction(next)
        } catch (e: DeviceException) {
            finishProgress(e)
        } catch (e: Exception) {
            // Other exceptions are wrapped as UNHANDLED_EXCEPTION, keeping the original as the
            // cause.
            finishProgress(DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e))
        }
    }

    fun finishProgress() = finish(null)

    fun finishProgress(exception: DeviceException) = finish(exception)

    private fun finish(exception: DeviceException?) {
        // The check and set run under the bundle's lock. Only the first of several concurrent
        // calls gets past, for example a timeout racing a response; later calls return at once.
        synchronized(this) {
            if (isFinished) return
            isFinished = true
        }
        clearResponseTimeout()
        stopNotificationSimulator()
        if (exception != null) LogUtil.w(TAG, exception, "command failed: ${exception.exceptionType}")
        val type = if (exception == null) ProgressType.ON_COMMAND_FINISHED else ProgressType.ON_COMMAND_ERROR
        progressCallback(type, exception)
        // The caller hears the last step before the module learns that the command and the bundle
        // are done.
        module.onCommandFinished(command, getCurrentProgress(type, exception), exception)
        module.onBundleFinished(this)
    }

    /** Fails the command when no response arrives within [timeoutMs]. */
    fun activateResponseHandler(timeoutMs: Int) {
        // Removing first keeps a single pending timeout, so each call restarts the clock, for
        // example at 5000 ms from now.
        handler.removeCallbacks(responseTimeout)
        handler.postDelayed(responseTimeout, timeoutMs.toLong())
    }

    fun clearResponseTimeout() {
        handler.removeCallbacks(responseTimeout)
    }

    /**
     * Stands in for notifications the device may not send: after [delayMs], every [intervalMs] and
     * at most [count] times, the characteristics ([SetNotificationData]) are read and handed on as
     * if the device had notified them.
     */
    fun startNotificationSimulator(fallbacks: ArrayList<*>, delayMs: Int, intervalMs: Int, count: Int) {
        stopNotificationSimulator()
        // Entries of other types are ignored. With no targets left, or with count <= 0, nothing is
        // scheduled after the earlier simulator is cancelled.
        val targets = fallbacks.filterIsInstance<SetNotificationData>()
        if (targets.isEmpty() || count <= 0) return
        var remaining = count
        val run = object : Runnable {
            override fun run() {
                // Stops a run that was cancelled or replaced, or whose command has already ended.
                if (isFinished || simulator !== this) return
                for (target in targets) {
                    // bleDevice must be set by this point, because reading a lateinit property
                    // before it is set throws.
                    module.readForSimulator(bleDevice, target, object : CharacteristicActionCallback {
                        override fun onCharacteristicAction(actionType: Int, bluetoothGatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic, status: Int) {
                            @Suppress("DEPRECATION")
                            val value = characteristic.value ?: return
                            LogUtil.v(TAG, "simulated notification: ${BaseUtil.byteArrayToHex(value)}")
                            module.onCharacteristicChanged(bleDevice, characteristic, value)
                        }
                    })
                }
                remaining--
                if (remaining > 0) handler.postDelayed(this, intervalMs.toLong()) else simulator = null
            }
        }
        simulator = run
        handler.postDelayed(run, delayMs.toLong())
    }

    fun stopNotificationSimulator() {
        simulator?.let { handler.removeCallbacks(it) }
        simulator = null
    }

    companion object {
        private val TAG = BaseUtil.createTag(DeviceCommandBundle::class.java)

        /** The action type of the authentication. */
        const val AUTH_ACTION_TYPE = 300
    }
}
