/*
 * Controls a VanMoof bike over BLE on top of the device-control framework: it scans with the bike
 * profile's filters, then authenticates on connect before any queued action runs. On connect it
 * reads a challenge code, writes an auth command and enables the profile's notifications. Auth
 * counts as finished only when two things have happened, in either order: the set-notifications
 * callback has fired, and the notifications have filled unlocked, lightMode and powerLevel. Each
 * later action refreshes the challenge code first if it is a write. It then finishes through its
 * BLE callback, notifications or both. All state lives in the current command bundle and its
 * VanMoofData, guarded by two lock objects.
 */
package com.renrivo.labs.vanmoof

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.Device
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.SetNotificationsCallback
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
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleUtil
import com.renrivo.labs.vanmoof.VanMoofCmd.Enum.VanMoofActionType
import com.renrivo.labs.vanmoof.VanMoofCmd.VanMoofBleCommand
import com.renrivo.labs.vanmoof.VanMoofProfiles.ElectrifiedSX3
import com.renrivo.labs.vanmoof.VanMoofProfiles.VanMoofBikeProfile
import com.renrivo.labs.vanmoof.VanMoofResponse.OnChallengeCodeRefreshed
import com.renrivo.labs.vanmoof.VanMoofResponse.VanMoofBleResponse
import com.renrivo.labs.vanmoof.VanMoofResponse.VanMoofData

/**
 * Only getInstance can create this module, because the constructor is private, so one instance and
 * one bikeType serve every command.
 */
class VanMoofModule : DeviceControlModule {

    /**
     * The profile supplies the scan filters, MTU size, challenge-code command, read/write
     * commands, notification list and data parsing. The declared type only accepts ElectrifiedSX3
     * instances.
     */
    var bikeType: ElectrifiedSX3 = ElectrifiedSX3()

    /**
     * Serializes notification handling in onCharacteristicChanged, so two notifications never
     * update data or advance actions at the same time.
     */
    private val syncConnectionChanges = Object()
    /**
     * Shared by sendAuthCommandToBike and the DISCONNECTED branch, so the "auth executed" flag is
     * not checked while the auth write is being sent and marked.
     */
    private val syncBleAuth = Object()

    private constructor(deviceControlApp: DeviceControlApp, appSettings: VanMoofAppSettings?, defaultCommandSettings: DeviceCommandSettings?) : super(ModuleType.VanMoof, deviceControlApp, appSettings, defaultCommandSettings) {
        // Gson adapters for this module's types are registered when the single instance is built.
        VanMoofUtil.registerGsonTypeAdapters()
        LogUtil.v(TAG, "VanMoofModule initialized")
    }

    override fun destroy() {
        super.destroy()
    }

    /**
     * Every scanned device is accepted here; narrowing happens through the profile's scan filter
     * list passed in startBleScan.
     */
    override fun verifyDeviceFound(bleDevice: BleDevice?): Boolean {
        return true
    }

    override fun onProgressChanged(progressType: ProgressType?, exception: DeviceException?) {

        when(progressType) {
            ProgressType.ON_DEVICE_FOUND -> {

                //set scanRecord for single device search only
                if (!this.currentCmdBundle.command.isMultipleDeviceSearch) {
                    val currentDevice = this.currentCmdBundle.device
                    currentDevice.data.updateByScanRecord(currentDevice.scanRecord, currentDevice.scanRecordObj, currentDevice.mac)
                }
            }
            else -> {}
        }
    }

    override fun onCommandFinished(command: DeviceCommand?, progress: DeviceProgress?, exception: DeviceException?) {
    }

    override fun onAddedScanResult(device: Device?) {
    }

    /**
     * A booking that carries a device id is converted to name-based matching. The colons are
     * stripped, so "AA:BB:CC" becomes the device name "AABBCC". The id is then cleared and
     * useDeviceNamePrefix is set, so the search matches on that name.
     */
    override fun onNewCommandEnqueued(cmdBundle: DeviceCommandBundle?) {
        if (cmdBundle != null) {
            if (cmdBundle.command.booking.hasDeviceId()) {

                cmdBundle.command.booking.deviceName = cmdBundle.command.booking.deviceId?.replace(":", "")
                cmdBundle.command.booking.deviceId = null

                cmdBundle.currentDevice.name = cmdBundle.command.booking.deviceName
                cmdBundle.currentDevice.mac = cmdBundle.command.booking.deviceId
                cmdBundle.command.booking.useDeviceNamePrefix = true
            }
        }
    }

    override fun onExecuteNextCommand(nextCmdBundle: DeviceCommandBundle?, deviceChanged: Boolean) {
    }

    override fun getDefaultOnlineAuthorizationActions(): List<Int> {
        // The module defines no online authorization actions, so none are added by default.
        return ArrayList()
    }

    override fun getNecessaryBleCommandIds(deviceAction: DeviceAction?): List<Int> {

        // A null action needs no BLE commands and yields an empty list; otherwise the action type
        // resolves the ids, starting at command index 0.
        if (deviceAction == null) {
            return ArrayList()
        }

        return VanMoofActionType(deviceAction.type).getNecessaryBleCommandIds(deviceAction, 0)
    }

    override fun getEmptyDeviceData(): DeviceData {
        return VanMoofData()
    }

    override fun startBleScan(deviceCommand: DeviceCommand?) {
        val bleFilterList = this.bikeType.bleScanFilterList

        // reset for reconnect
        this.currentCmdBundle.defaultAuthAction.resetFinished()
        this.bleHandler.startScan(deviceCommand?.settings, bleFilterList, this.bikeType.requestMtuSize, true)
    }

    override fun onConnectionStateChanged(progress: DeviceProgress?) {
        // The base class handles the state change first; the branches below only add the VanMoof
        // auth handshake on top of it.
        super.onConnectionStateChanged(progress)

        when(progress?.device?.connectionState) {
            DeviceConnectionState.CONNECTED -> {

                try {

                    LogUtil.v(TAG, "connected, read challenge code...")
                    // On connect the challenge code is always re-read, and the auth write is sent
                    // only from the refresh callback. The auth command is therefore built with the
                    // freshly read code.
                    this.refreshChallengeCode(true,
                            object : OnChallengeCodeRefreshed {
                                override fun onCodeRefreshed(challengeCode: ByteArray) {
                                    this@VanMoofModule.sendAuthCommandToBike(this@VanMoofModule.bikeType, this@VanMoofModule.currentCmdBundle.command)
                                }
                            })

                } catch (ex: DeviceException) {
                    this.currentCmdBundle.finishProgress(ex)
                } catch (ex: Exception) {
                    this.currentCmdBundle.finishProgress(DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, ex))
                }
            }
            DeviceConnectionState.DISCONNECTED -> {

                try {

                    synchronized (syncBleAuth, {

                        // A disconnect while auth was sent but not finished is a failed auth. The
                        // action is reset and BLE_AUTH_FAILED finishes the bundle. A disconnect
                        // before the auth write was sent, or after auth finished, raises nothing
                        // here.
                        if(this.currentCmdBundle.defaultAuthAction.isExecuted
                                && !this.currentCmdBundle.defaultAuthAction.isCompletelyFinished) {

                            this.currentCmdBundle.defaultAuthAction.resetFinished()

                            throw DeviceException(ProgressErrorType.BLE_AUTH_FAILED, "ble auth failed.")
                        }
                    })
                }
                catch(ex: DeviceException) {
                    this.currentCmdBundle.finishProgress(ex)
                }
                catch(ex: Exception) {
                    this.currentCmdBundle.finishProgress(DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, ex))
                }
            }
            else -> {}
        }
    }

    override fun onCharacteristicChanged(bleDevice: BleDevice, readCharacteristic: BluetoothGattCharacteristic, rawData: ByteArray) {
        try {

            synchronized(this.syncConnectionChanges, {
                // Converting through the UUID string gives the ParcelUuid form that
                // VanMoofBleResponse takes.
                val uuid = ParcelUuid.fromString(readCharacteristic.uuid.toString())

                LogUtil.v(TAG, "onCharacteristicChanged", LogUtil.createLogData("\n" +
                        "-----------onCharacteristicChanged--------------\n" +
                        "read characteristic: ${readCharacteristic.uuid}\n" +
                        "(hex): ${BaseUtil.byteArrayToHex(rawData)}\n" +
                        "--------------------------------"))

                // Notifications are always built as encrypted responses, unlike read callbacks,
                // which use the command's own encryption flag.
                val bleResponse = VanMoofBleResponse(uuid, rawData, this.currentCmdBundle.command, true)

                // Listeners get ON_DATA_CHANGED only when the profile reports that the parsed
                // notification changed the bike data.
                if (this.updateData(this.bikeType, bleResponse)) {
                    super.onDataChanged(this.currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null))
                }

                // auth already finished
                if (this.currentCmdBundle.defaultAuthAction.isCompletelyFinished) {

                    // check if current action can be finished by received response
                    if (bleResponse.isFinishingAction(this.currentCmdBundle.command.currentAction, this.currentVanMoofData)) {

                        LogUtil.v(TAG, "expected response received (actionType: ${this.currentCmdBundle.command.currentAction!!.type.toString()}, actionValue: ${this.currentCmdBundle.command.currentAction!!.value}), switchToNextAction()...")
                        this.currentCmdBundle.switchToNextAction()
                    }
                }
                else {
                    LogUtil.v(TAG, "check characteristic for auth..., unlocked: ${this.currentVanMoofData.unlocked}\nlightMode: ${this.currentVanMoofData.lightMode}\npowerLevel: ${this.currentVanMoofData.powerLevel}")

                    // check if auth completed
                    if (this.currentVanMoofData.unlocked != null && this.currentVanMoofData.lightMode != null && this.currentVanMoofData.powerLevel != null) {

                        this.currentVanMoofData.bleAuthOk = true

                        // The auth response timeout is cleared as soon as the three fields are
                        // present, even if the set-notifications callback is still outstanding.
                        this.currentCmdBundle.clearResponseTimeout()

                        // mark auth response received and check if auth is completely finished
                        if (this.currentCmdBundle.defaultAuthAction.setActionResponseReceivedAndCheckCompletelyFinished(true, false)) {
                            LogUtil.v(TAG, "AUTH completely finished, connection is ready!")
                            this.currentCmdBundle.stopNotificationSimulator()
                            this.onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, bleDevice)
                        }
                        else {
                            LogUtil.v(TAG, "all auth notification received successfully, but writeCallback not received yet...")
                        }
                    }
                }
            })
        }
        catch (ex: DeviceException) {
            this.currentCmdBundle.finishProgress(ex)
        }
        catch (ex: Exception) {
            this.currentCmdBundle.finishProgress(DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, "unhandled exception in onCharacteristicChanged", ex))
        }
    }

    override fun executeCurrentAction(deviceAction: DeviceAction) {

        val deviceCommand = this.currentCmdBundle.command

        val vanMoofActionType = VanMoofActionType(deviceAction.type)

        // The action type is built before this check, but nothing runs without a current command.
        if (deviceCommand == null) {
            return
        }

        // ble auth trigger is handled on connect, skip it
        if (deviceAction.type == 300) {

            this.currentCmdBundle.switchToNextAction()
            return
        }

        // Write actions need a fresh challenge code, because the code goes into the write command.
        // Read actions skip the refresh and are called back immediately with the cached code.
        val writeAction = !vanMoofActionType.isReadAction(deviceAction)

        this.refreshChallengeCode(writeAction,
            object : OnChallengeCodeRefreshed {
                override fun onCodeRefreshed(challengeCode: ByteArray) {

                    val bikeCommand: VanMoofBleCommand = if(writeAction) this@VanMoofModule.bikeType.getWriteCommand(deviceCommand, deviceAction, this@VanMoofModule.currentChallengeCode)
                    else this@VanMoofModule.bikeType.getReadCommand(deviceAction)

                    // reset finished state of the action
                    deviceAction.resetFinished()

                    val actionResponseExpected = vanMoofActionType.responseExpected(deviceAction, 0)
                    // With a response expected, a timeout guards the wait. Otherwise the response
                    // is marked received up front, so the execute callback alone completes the
                    // action.
                    if (actionResponseExpected) {
                        this@VanMoofModule.currentCmdBundle.activateResponseHandler(deviceCommand.settings.actionTimeoutMs)
                    }
                    else {
                        deviceAction.setActionResponseReceived(true, false)
                    }

                    this@VanMoofModule.executeAction(this@VanMoofModule.currentCmdBundle.bleDevice, bikeCommand, object : CharacteristicActionCallback {
                        override fun onCharacteristicAction(bleActionType: Int, gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic, status: Int) {
                            try {
                                LogUtil.v(TAG, "onCharacteristicAction", LogUtil.createLogData("type: ${BleUtil.getBleActionTypeName(bleActionType)}, characteristic: ${characteristic.uuid}, value: ${BaseUtil.byteArrayToHex(characteristic.value)}"))

                                // report the progress of the module to the designated applications
                                if(deviceAction.currentBleCommandIndex == 0) {
                                    this@VanMoofModule.currentCmdBundle.progressCallback(ProgressType.ON_ACTION_SENT, null)
                                }

                                deviceAction.setActionExecuteCallbackReceived(true)

                                if (actionResponseExpected) {

                                    // write action expects a notification
                                    if (bleActionType == 1) {

                                        // action is finished if writeCallback and all notifications are received
                                        if (deviceAction.isCompletelyFinished) {
                                            LogUtil.v(TAG, "vanMoof, onCharacteristicAction() received, action completely finished, switchToNextAction...")
                                            this@VanMoofModule.currentCmdBundle.switchToNextAction()
                                        } else {
                                            LogUtil.v(TAG, "vanMoof, onCharacteristicAction() received, but notify not received yet.")

                                            this@VanMoofModule.currentCmdBundle.startNotificationSimulator(arrayListOf(this@VanMoofModule.bikeType.getNotificationFallback(deviceAction.type)), 1000, 1500, 3)
                                        }
                                    }
                                    // read action contains response in callback
                                    else if (bleActionType == 0) {

                                        val uuid = ParcelUuid(characteristic.uuid)
                                        val bleResponse = VanMoofBleResponse(uuid, characteristic.value, deviceCommand, bikeCommand.useEncryption)

                                        if(bleResponse.isSameCharacteristic(bikeCommand.characteristicUuid.toString())) {

                                            deviceAction.setActionResponseReceived(true, false)

                                            // A read updates the bike data without firing
                                            // ON_DATA_CHANGED; only notifications report data
                                            // changes.
                                            this@VanMoofModule.updateData(this@VanMoofModule.bikeType, bleResponse)

                                            LogUtil.v(TAG, "read characteristic DONE, switchToNextAction...")
                                            this@VanMoofModule.currentCmdBundle.switchToNextAction()
                                        }
                                        else {
                                            LogUtil.v(TAG, "read characteristic not fits to actionType", LogUtil.createLogData("uuid: $characteristic, actionType: ${deviceAction.type}"))
                                        }
                                    }
                                } else {
                                    // When no response is expected, any callback of the action,
                                    // write or read, advances the queue.
                                    this@VanMoofModule.currentCmdBundle.switchToNextAction()
                                }
                            }
                            catch (ex: DeviceException) {
                                this@VanMoofModule.currentCmdBundle.finishProgress(ex)
                            }
                            catch (ex: Exception) {
                                this@VanMoofModule.currentCmdBundle.finishProgress(DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, ex))
                            }
                        }
                    })
                }
            })
    }

    /**
     * The callback receives the code after it is stored in VanMoofData; currentChallengeCode reads
     * it back from there.
     */
    private fun refreshChallengeCode(doRefresh: Boolean, callback: OnChallengeCodeRefreshed) {

        // With no refresh requested, the callback runs synchronously on the caller's thread with
        // whatever code is cached.
        if (!doRefresh) {
            LogUtil.v(TAG, "refreshChallengeCode not necessary")
            callback.onCodeRefreshed(this.currentChallengeCode)
            return
        }

        LogUtil.v(TAG, "refreshChallengeCode...")

        val bikeCommand = this.bikeType.challengeCodeCommand

        this.executeAction(this.currentCmdBundle.bleDevice, bikeCommand,
            object : CharacteristicActionCallback {
                override fun onCharacteristicAction(bleActionType: Int, gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic, status: Int) {
                    try {

                        LogUtil.v(TAG, "read challenge code response, uuid: ${characteristic.toString()}, value: ${BaseUtil.byteArrayToHex(characteristic.value)}")

                        val uuid = ParcelUuid.fromString(characteristic.uuid.toString())

                        // Only a callback from the challenge-code characteristic stores the code
                        // and continues; any other UUID is logged and the callback is not invoked.
                        if (bikeCommand.isSameCharacteristic(uuid)) {
                            val bleResponse = VanMoofBleResponse(uuid, characteristic.value, this@VanMoofModule.currentCmdBundle.command, bikeCommand.useEncryption)
                            this@VanMoofModule.updateData(this@VanMoofModule.bikeType, bleResponse)

                            LogUtil.v(TAG, "challengeCode refreshed: " + BaseUtil.byteArrayToHex(this@VanMoofModule.currentChallengeCode))
                            callback.onCodeRefreshed(this@VanMoofModule.currentChallengeCode)
                        }
                        else {
                            LogUtil.w(TAG, "read characteristic uuid is unknown, uuid: ${uuid.uuid}")
                        }
                    }
                    catch (ex: DeviceException) {
                        this@VanMoofModule.currentCmdBundle.finishProgress(ex)
                    }
                    catch (ex: Exception) {
                        this@VanMoofModule.currentCmdBundle.finishProgress(DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, ex))
                    }
                }
            })
    }

    override fun isSupportedActionType(actionType: Int): Boolean {
        return VanMoofActionType(actionType).isSupported
    }

    /**
     * return if data changed
     */
    fun updateData(bikeProfile: VanMoofBikeProfile, bleResponse: VanMoofBleResponse) : Boolean {
        val decryptedData = bleResponse.decryptedData
        return if (decryptedData != null && decryptedData.isNotEmpty()) {
            bikeProfile.updateBikeData(this.currentCmdBundle.device.data as VanMoofData, bleResponse)
        }
        else {
            false
        }
    }

    /**
     * Passes the command's action type, service, characteristic and payload to the BLE handler,
     * with the current command's action timeout. A null encrypted payload is sent as an empty
     * array. The Boolean returned is the handler's send result.
     */
    fun executeAction (bleDevice: BleDevice, bikeCommand: VanMoofBleCommand, callback: CharacteristicActionCallback): Boolean {
        return this.bleHandler.executeAction(bikeCommand.bleActionType,
                bleDevice,
                bikeCommand.serviceUuid,
                bikeCommand.characteristicUuid,
                bikeCommand.encryptedData?:ByteArray(0), this.currentCmdBundle.command.settings.actionTimeoutMs,
                callback)
    }

    /**
     * Sends the auth write built with the current challenge code, so it must run after
     * refreshChallengeCode has stored a code. Its write callback enables the profile's
     * notifications. The set-notifications callback marks the auth action's execute callback
     * received and declares the connection ready if the notification side already completed.
     */
    private fun sendAuthCommandToBike(bikeProfile: VanMoofBikeProfile, deviceCommand: DeviceCommand) {

        try {

            //reset for reconnect
            this.currentCmdBundle.defaultAuthAction.resetFinished()

            // The auth command is built as action 300 with value 1, the same type
            // executeCurrentAction skips.
            val authCommand = bikeProfile.getWriteCommand(deviceCommand, DeviceAction(300, 1), this.currentChallengeCode)

            // This first timeout covers waiting for the auth write callback.
            this.currentCmdBundle.activateResponseHandler(this.currentCmdBundle.command.settings.actionTimeoutMs)

            LogUtil.v(TAG, "sendAuthCommandToBike...")
            synchronized(this.syncBleAuth, {

                val authActionSent = this.executeAction(this.currentCmdBundle.bleDevice, authCommand, object : CharacteristicActionCallback {
                    override fun onCharacteristicAction(i: Int, bluetoothGatt: BluetoothGatt?, bluetoothGattCharacteristic: BluetoothGattCharacteristic, i1: Int) {
                        try {
                            LogUtil.v(TAG, "AUTH write callback, status: $i1, characteristic: ${bluetoothGattCharacteristic.toString()}, bleActionType: $i")

                            val notificationList = bikeProfile.setNotificationDataList

                            // write callback received, clear response handler
                            this@VanMoofModule.currentCmdBundle.clearResponseTimeout()

                            // The timeout is cleared and re-armed so the notification stage gets a
                            // full action timeout of its own.
                            this@VanMoofModule.currentCmdBundle.activateResponseHandler(this@VanMoofModule.currentCmdBundle.command.settings.actionTimeoutMs)

                            // now set notifications on BleHandler
                            this@VanMoofModule.bleHandler.setNotifications(this@VanMoofModule.currentCmdBundle.bleDevice, notificationList, this@VanMoofModule.currentCmdBundle.command.settings.actionTimeoutMs, object : SetNotificationsCallback {
                                override fun onSetNotificationsFinished(successful: Boolean) {
                                    try {
                                        LogUtil.v(TAG, "AUTH set notifications callback, successful: $successful")

                                        val authAction = this@VanMoofModule.currentCmdBundle.defaultAuthAction
                                        // The set-notifications callback marks this half of the
                                        // auth, whichever value successful has; completion still
                                        // needs the three notification fields.
                                        authAction.setActionExecuteCallbackReceived(true)

                                        if (authAction.isCompletelyFinished) {
                                            LogUtil.v(TAG, "AUTH completely finished, connection is ready!")
                                            this@VanMoofModule.currentCmdBundle.stopNotificationSimulator()
                                            this@VanMoofModule.onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, this@VanMoofModule.currentCmdBundle.bleDevice)
                                        }
                                    }
                                    catch (ex: Exception) {
                                        this@VanMoofModule.currentCmdBundle.finishProgress(DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, ex))
                                    }
                                }
                            })
                        }
                        catch (ex: Exception) {
                            this@VanMoofModule.currentCmdBundle.finishProgress(DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, ex))
                        }
                    }
                })

                // set default authAction to executed, if write command successfully sent
                if (authActionSent) {
                    this.currentCmdBundle.defaultAuthAction.setIsExecuted()
                }
            })
        }
        catch (ex: DeviceException) {
            this.currentCmdBundle.finishProgress(ex)
        }
        catch (ex: Exception) {
            this.currentCmdBundle.finishProgress(DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, ex))
        }
    }


    /**
     * Both getters read through the current bundle on each call, so they follow whichever bundle
     * is current.
     */
    private val currentVanMoofData: VanMoofData
        get() = this.currentCmdBundle.device.data as VanMoofData

    private val currentChallengeCode: ByteArray
        get() = this.currentVanMoofData.challengeCode

    companion object {
        private var vanMoofModule: VanMoofModule? = null

        val TAG = BaseUtil.createTag(VanMoofModule::class.java)
        val versionCode: Int
            get() = 12

        val versionName: String
            get() = "0.1.2"

        /**
         * Synchronized so concurrent first calls create one instance. Calls after the first ignore
         * their arguments and return the existing module.
         */
        @Synchronized fun getInstance(deviceControlApp: DeviceControlApp, appSettings: VanMoofAppSettings?, defaultCommandSettings: DeviceCommandSettings?): VanMoofModule {

            if (vanMoofModule == null) {
                vanMoofModule = VanMoofModule(deviceControlApp, appSettings, defaultCommandSettings)
            }

            return vanMoofModule!!
        }
    }
}
