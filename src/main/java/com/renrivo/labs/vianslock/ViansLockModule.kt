/*
 * Sets up a single module per process, scans for locks that advertise the pairing service and
 * copies the found lock's advertisement into its ViansLockData. Once the link is up it reports the
 * connection as ready at once, then writes the assembly keys to the keys characteristic. The
 * write's callback reports the action as sent and moves the command bundle on to its next action.
 * Only the ASSEMBLE action type is accepted, and it is the only BLE command the module asks for.
 */
package com.renrivo.labs.vianslock

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.Device
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleScanFilter
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleUtil
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandBundle
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp
import com.renrivo.labs.deviceControlLibrary.DeviceControlModule
import com.renrivo.labs.deviceControlLibrary.DeviceProgress
import com.renrivo.labs.deviceControlLibrary.ModuleType
import com.renrivo.labs.vianslock.ViansLockState.ViansLockData

/**
 * The Vians lock over BLE: finds the booked lock (by its id = address) advertising its pairing service, connects and
 * runs the assembly: the lock's new keys (the backend's auth key and unlock key, [ASSEMBLE]'s stringValue) are written
 * to its pairing characteristic; the lock takes them while its pairing button is pressed ([ViansLockData.pairingMode],
 * from its advertisement).
 */
class ViansLockModule private constructor(deviceControlApp: DeviceControlApp, defaultCommandSettings: DeviceCommandSettings?) :
        DeviceControlModule(ModuleType.ViansLock, deviceControlApp, null, defaultCommandSettings) {

    override fun onProgressChanged(progressType: ProgressType?, exception: DeviceException?) {
        // the searched lock's advertisement (its pairing flag) goes into its data
        if (progressType == ProgressType.ON_DEVICE_FOUND && !currentCmdBundle.command.isMultipleDeviceSearch) {
            val device = currentCmdBundle.device
            // ViansLockData reads bit 0 of the first manufacturer data byte: flags 0x03 give
            // pairingMode true, 0x02 give false, and empty manufacturer data leaves it as it was.
            device.data.updateByScanRecord(device.scanRecord, device.scanRecordObj, device.mac)
        }
    }

    override fun startBleScan(deviceCommand: DeviceCommand?) {
        // Only advertisements that include PAIRING_SERVICE among their service UUIDs pass this
        // filter.
        val filter = BleScanFilter.Builder().setServiceUuid(PAIRING_SERVICE).setServiceUuidInAdvertisementIncluded(true).build()
        // A command passed in supplies its own settings; without one, the current bundle's command
        // settings are used.
        bleHandler.startScan(deviceCommand?.settings ?: currentCmdBundle.command.settings, listOf(filter), 0, true)
    }

    override fun onConnectionStateChanged(progress: DeviceProgress?) {
        // The base class handles the state change first, and only then is the ready signal sent
        // for a connected device.
        super.onConnectionStateChanged(progress)
        // the pressed pairing button lets the app in: no authentication before the actions
        if (progress?.device?.connectionState == DeviceConnectionState.CONNECTED) {
            onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, currentCmdBundle.bleDevice)
        }
    }

    override fun executeCurrentAction(deviceAction: DeviceAction) {
        val keys = deviceAction.stringValue
        // A wrong action type, or a stringValue that is null or "", throws INVALID_PARAMETER
        // before anything is written.
        if (deviceAction.type != ASSEMBLE || keys.isNullOrEmpty()) {
            throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "no keys to assemble the lock")
        }
        // The response handler starts before the write, so the action's timeout is already running
        // when the write callback arrives.
        currentCmdBundle.activateResponseHandler(currentCmdBundle.command.settings.actionTimeoutMs)
        // Each key character becomes one byte, so "ab" is sent as 0x61 0x62; any character outside
        // US-ASCII is replaced by '?' when encoded.
        bleHandler.executeAction(BleUtil.ACTION_WRITE, currentCmdBundle.bleDevice, PAIRING_SERVICE, KEYS, keys.toByteArray(Charsets.US_ASCII),
                currentCmdBundle.command.settings.actionTimeoutMs, object : CharacteristicActionCallback {
            override fun onCharacteristicAction(actionType: Int, bluetoothGatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic, status: Int) {
                currentCmdBundle.progressCallback(ProgressType.ON_ACTION_SENT, null)
                // This step moves the bundle on, so the next action or the end of the command
                // follows the write.
                currentCmdBundle.switchToNextAction()
            }
        })
    }

    override fun onCharacteristicChanged(bleDevice: BleDevice, readCharacteristic: BluetoothGattCharacteristic, rawData: ByteArray) {
    }

    override fun onCommandFinished(command: DeviceCommand?, progress: DeviceProgress?, exception: DeviceException?) {
    }

    override fun onAddedScanResult(device: Device?) {
    }

    override fun onNewCommandEnqueued(cmdBundle: DeviceCommandBundle?) {
    }

    override fun onExecuteNextCommand(nextCmdBundle: DeviceCommandBundle?, deviceChanged: Boolean) {
    }

    /**
     * No action needs online authorization first.
     */
    override fun getDefaultOnlineAuthorizationActions(): List<Int> = emptyList()

    /**
     * An ASSEMBLE action needs the ASSEMBLE command; a null or any other action needs none.
     */
    override fun getNecessaryBleCommandIds(deviceAction: DeviceAction?): List<Int> =
            if (deviceAction?.type == ASSEMBLE) listOf(ASSEMBLE) else emptyList()

    /**
     * New data starts with pairingMode null until the lock's advertisement is read.
     */
    override fun getEmptyDeviceData(): DeviceData = ViansLockData()

    override fun isSupportedActionType(actionType: Int): Boolean = actionType == ASSEMBLE

    companion object {
        /** The assembly: stringValue = the new auth key followed by the new unlock key. */
        const val ASSEMBLE = 1

        val PAIRING_SERVICE: ParcelUuid = ParcelUuid.fromString("7a1e0100-5c3d-4b8e-9f21-6d0c4e8b1a30")
        val KEYS: ParcelUuid = ParcelUuid.fromString("7a1e0101-5c3d-4b8e-9f21-6d0c4e8b1a30")

        /**
         * This holds the single module; it is read and set only inside the synchronized
         * getInstance.
         */
        private var viansLockModule: ViansLockModule? = null

        /** One module a process; later arguments are ignored. */
        @Synchronized
        fun getInstance(deviceControlApp: DeviceControlApp, defaultCommandSettings: DeviceCommandSettings?): ViansLockModule {
            if (viansLockModule == null) {
                viansLockModule = ViansLockModule(deviceControlApp, defaultCommandSettings)
            }
            return viansLockModule!!
        }
    }
}
