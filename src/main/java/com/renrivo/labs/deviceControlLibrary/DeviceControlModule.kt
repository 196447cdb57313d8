package com.renrivo.labs.deviceControlLibrary

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanRecord
import android.content.Context
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceCommandCallback
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DisconnectCallback
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandBundle
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.SetNotificationData
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil

/**
 * The base of a device module: runs the enqueued commands one after the other (scan for the
 * booked device, connect, let the module authenticate, run the actions, disconnect) and reports
 * each step. The module supplies the device's protocol.
 */
abstract class DeviceControlModule(
    val moduleType: ModuleType,
    private val deviceControlApp: DeviceControlApp,
    protected val appSettings: AppSettings?,
    protected val defaultCommandSettings: DeviceCommandSettings?
) {
    val context: Context
        get() = deviceControlApp.context

    protected val bleHandler: BleHandler = BleHandler(this)

    /** The command running now. */
    lateinit var currentCmdBundle: DeviceCommandBundle
        private set

    private val queue = ArrayDeque<DeviceCommandBundle>()
    private var running = false
    private var lastDeviceMac: String? = null

    // region commands

    /** Enqueues the command; it runs after the ones before it, its steps go to [callback]. */
    fun executeCommand(command: DeviceCommand, callback: DeviceCommandCallback?) {
        val bundle = DeviceCommandBundle(this, command, callback, getEmptyDeviceData())
        onNewCommandEnqueued(bundle)
        synchronized(queue) {
            queue.addLast(bundle)
            if (running) return
            running = true
        }
        executeNext()
    }

    private fun executeNext() {
        val bundle = synchronized(queue) {
            val next = queue.removeFirstOrNull()
            if (next == null) running = false
            next
        } ?: return
        val deviceChanged = lastDeviceMac == null || lastDeviceMac != bundle.device.mac
        currentCmdBundle = bundle
        onExecuteNextCommand(bundle, deviceChanged)
        val unsupported = bundle.command.actions.firstOrNull { !isSupportedActionType(it.type) }
        if (unsupported != null) {
            bundle.finishProgress(DeviceException(ProgressErrorType.INVALID_PARAMETER, "action type ${unsupported.type} is not supported"))
            return
        }
        bundle.progressCallback(ProgressType.ON_SCAN_STARTED, null)
        try {
            startBleScan(bundle.command)
        } catch (e: DeviceException) {
            bundle.finishProgress(e)
        } catch (e: Exception) {
            bundle.finishProgress(DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e))
        }
    }

    /** Ends the finished command's connection and starts the next command. */
    internal fun onBundleFinished(bundle: DeviceCommandBundle) {
        lastDeviceMac = bundle.device.mac
        if (bundle.device.connectionState != DeviceConnectionState.DISCONNECTED) {
            bleHandler.disconnect(object : DisconnectCallback {
                override fun onDisconnected() {
                    executeNext()
                }
            })
        } else {
            bleHandler.stopScan()
            executeNext()
        }
    }

    /** Reads a characteristic for the notification simulator. */
    internal fun readForSimulator(bleDevice: BleDevice, target: SetNotificationData, callback: CharacteristicActionCallback) {
        try {
            bleHandler.readAction(bleDevice, target.serviceUuid, target.characteristicUuid,
                currentCmdBundle.command.settings.actionTimeoutMs, callback)
        } catch (e: DeviceException) {
            currentCmdBundle.finishProgress(e)
        }
    }

    // endregion

    // region BLE events (from the BleHandler)

    /** Whether an advertisement may be one of the module's devices. */
    open fun verifyScanRecord(bluetoothDevice: BluetoothDevice, scanRecord: ScanRecord?, scanRecordBytes: ByteArray?): Boolean = true

    /** Whether a found device (that passed the scan filters) may be used. */
    open fun verifyDeviceFound(bleDevice: BleDevice?): Boolean = true

    /** Whether the found device is the one the command's booking names. */
    open fun isSearchedDevice(bleDevice: BleDevice): Boolean {
        val booking = currentCmdBundle.command.booking
        if (!booking.hasDeviceId() && booking.deviceName.isNullOrEmpty()) {
            return !currentCmdBundle.command.isMultipleDeviceSearch
        }
        return booking.matches(bleDevice.mac, bleDevice.name)
    }

    /** A connection event of the command's device (or a device found in a multiple search). */
    fun onBleConnectionUpdate(progressType: ProgressType, bleDevice: BleDevice) {
        val bundle = currentCmdBundle
        if (bundle.isFinished) return
        if (progressType == ProgressType.ON_DEVICE_FOUND && bundle.command.isMultipleDeviceSearch && !isSearchedDevice(bleDevice)) {
            val found = Device(getEmptyDeviceData())
            fillDevice(found, bleDevice)
            bundle.addScanResult(found)
            onAddedScanResult(found)
            bundle.progressCallback(ProgressType.ON_DEVICE_FOUND, null)
            return
        }
        val device = bundle.device
        when (progressType) {
            ProgressType.ON_DEVICE_FOUND -> {
                bundle.bleDevice = bleDevice
                fillDevice(device, bleDevice)
            }
            ProgressType.ON_CONNECTING -> device.connectionState = DeviceConnectionState.CONNECTING
            ProgressType.ON_CONNECTED -> device.connectionState = DeviceConnectionState.CONNECTED
            ProgressType.ON_DISCONNECTED -> device.connectionState = DeviceConnectionState.DISCONNECTED
            else -> {
            }
        }
        onProgressChanged(progressType, null)
        bundle.progressCallback(progressType, null)
        when (progressType) {
            ProgressType.ON_CONNECTED, ProgressType.ON_DISCONNECTED -> onConnectionStateChanged(bundle.getCurrentProgress(progressType, null))
            ProgressType.ON_CONNECTION_READY -> bundle.switchToNextAction()
            else -> {
            }
        }
        if (progressType == ProgressType.ON_DISCONNECTED && !bundle.isFinished) {
            bundle.finishProgress(DeviceException(ProgressErrorType.BLE_ERROR, "device disconnected"))
        }
    }

    private fun fillDevice(device: Device, bleDevice: BleDevice) {
        device.mac = bleDevice.mac
        device.name = bleDevice.name
        device.scanRecord = bleDevice.scanRecordBytes
        device.scanRecordObj = bleDevice.scanRecord
        device.rssi = bleDevice.rssi
        if (device !== currentCmdBundle.device) {
            device.data.updateByScanRecord(device.scanRecord, device.scanRecordObj, device.mac)
        }
    }

    /** A failure of the BLE layer ends the command. */
    fun onError(exception: DeviceException) {
        LogUtil.w(TAG, exception, "BLE error: ${exception.exceptionType}")
        currentCmdBundle.finishProgress(exception)
    }

    /** The device's data changed: the caller is told. */
    open fun onDataChanged(progress: DeviceProgress) {
        currentCmdBundle.progressCallback(progress.progressType, progress.deviceException)
    }

    /** The device was connected or disconnected. */
    open fun onConnectionStateChanged(progress: DeviceProgress?) {
        LogUtil.v(TAG, "connection state: ${progress?.device?.connectionState}")
    }

    /** Ends all commands and the connection. */
    open fun destroy() {
        synchronized(queue) {
            queue.clear()
            running = false
        }
        bleHandler.disconnect(null)
    }

    // endregion

    // region module protocol

    abstract fun onCharacteristicChanged(bleDevice: BleDevice, readCharacteristic: BluetoothGattCharacteristic, rawData: ByteArray)

    abstract fun onProgressChanged(progressType: ProgressType?, exception: DeviceException?)

    abstract fun onCommandFinished(command: DeviceCommand?, progress: DeviceProgress?, exception: DeviceException?)

    abstract fun onAddedScanResult(device: Device?)

    abstract fun onNewCommandEnqueued(cmdBundle: DeviceCommandBundle?)

    abstract fun onExecuteNextCommand(nextCmdBundle: DeviceCommandBundle?, deviceChanged: Boolean)

    /** The actions that need the server's authorization before they run. */
    abstract fun getDefaultOnlineAuthorizationActions(): List<Int>

    /** The BLE commands an action needs. */
    abstract fun getNecessaryBleCommandIds(deviceAction: DeviceAction?): List<Int>

    abstract fun getEmptyDeviceData(): DeviceData

    abstract fun startBleScan(deviceCommand: DeviceCommand?)

    abstract fun executeCurrentAction(deviceAction: DeviceAction)

    abstract fun isSupportedActionType(actionType: Int): Boolean

    // endregion

    companion object {
        private val TAG = BaseUtil.createTag(DeviceControlModule::class.java)
    }
}
