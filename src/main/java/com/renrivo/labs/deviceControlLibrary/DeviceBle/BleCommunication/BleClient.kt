/*
 * Runs one BLE session on Android's GATT API: a scan, a connection to one chosen device, service
 * discovery, the configured notifications, then single characteristic actions. A device is taken
 * when the BleCallback stops the scan from within its ON_DEVICE_FOUND report. The client then
 * connects, may request an MTU, discovers services and switches notifications on one descriptor
 * write at a time before reporting ON_CONNECTED. Scan and GATT callbacks are reposted to a main
 * looper handler before they touch the connection state, and the scan and connect timeouts also
 * run there.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleActionResultType
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleIntentType
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.BleCallback
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import java.util.UUID

/**
 * Android's BLE for one device at a time: [bleScanner] scans with the settings, a found device
 * the caller accepts (by stopping the scan while it is reported) is connected, its services are
 * discovered and the filter's notifications switched on; [bleConnection] reads, writes and sets
 * notifications of its characteristics. Everything is reported to the [callback].
 */
@SuppressLint("MissingPermission")
class BleClient(private val context: Context, private val callback: BleCallback) {

    /**
     * All timeouts, delayed reconnects and reposted callbacks run on this handler, so a pending
     * one can be removed by its Runnable.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stored by startScan and read by the connect, reconnect and notification steps. Before the
     * first scan it is null, and the connect timeout then falls back to 10000 ms.
     */
    private var settings: BleScanSettings? = null
    private var gatt: BluetoothGatt? = null
    private var connectedDevice: BleDevice? = null
    /**
     * Reconnects made since the last startScan, compared with recreateConnectionCount.
     */
    private var reconnects = 0
    /**
     * Set by disconnect and cleared by connect. It tells a wanted disconnect from a dropped link,
     * so only a dropped link is reconnected.
     */
    private var disconnectRequested = false
    /**
     * The result receiver of the one action in progress. A new executeAction replaces it, so a
     * caller waits for each result before starting the next action.
     */
    private var pendingActionCallback: CharacteristicActionCallback? = null
    /**
     * Characteristics whose notifications still have to be switched on after discovery; the head
     * is the one being written. While the queue is not empty, every descriptor write result
     * belongs to it and not to an action.
     */
    private val pendingNotifications = ArrayDeque<BluetoothGattCharacteristic>()

    val bleScanner = BleScanner()
    val bleConnection = BleConnection()

    /**
     * Looked up on every use; null when the device has no Bluetooth service.
     */
    private val adapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    private fun hasPermission(permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * From Android 12 on, scanning needs BLUETOOTH_SCAN; before that it needs fine location.
     */
    private fun hasScanPermission(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        hasPermission(Manifest.permission.BLUETOOTH_SCAN) else hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Before Android 12 there is no runtime connect permission, so this is always true there.
     */
    private fun hasConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || hasPermission(Manifest.permission.BLUETOOTH_CONNECT)

    inner class BleScanner {
        // Cleared by stopScan; onFound reads it to see whether the caller took the device.
        private var scanning = false
        // Addresses already reported in this scan; emptied by startScan.
        private val reported = HashSet<String>()

        // Fires totalScanDurationMs after startScan; a scan still running then ends with
        // BLE_SCAN_TIMEOUT.
        private val scanTimeout = Runnable {
            if (scanning) {
                stopScan()
                callback.onBleError(BleErrorType.BLE_SCAN_TIMEOUT, "no device found within ${settings?.totalScanDurationMs} ms", null)
            }
        }

        private val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Moved onto the handler, so onFound runs on the same looper as the timeouts and
                // the connection callbacks.
                handler.post { onFound(result) }
            }

            override fun onScanFailed(errorCode: Int) {
                // The scan is over, so the timeout is removed and no second error follows.
                scanning = false
                handler.removeCallbacks(scanTimeout)
                callback.onBleError(BleErrorType.BLE_ERROR, "scan failed, error code: $errorCode", null)
            }
        }

        // Checks adapter, Bluetooth on, permission and scanner in that order. The first missing
        // one is reported, and nothing is started or stored.
        fun startScan(scanSettings: BleScanSettings) {
            val adapter = adapter
            if (adapter == null) {
                callback.onBleError(BleErrorType.BLE_NOT_SUPPORTED, "no bluetooth adapter", null)
                return
            }
            if (!adapter.isEnabled) {
                callback.onBleError(BleErrorType.BLUETOOTH_OFF, "bluetooth is off", null)
                return
            }
            if (!hasScanPermission()) {
                callback.onBleError(BleErrorType.PERMISSION_NOT_GRANTED, "scan permission not granted", null)
                return
            }
            val scanner = adapter.bluetoothLeScanner
            if (scanner == null) {
                callback.onBleError(BleErrorType.BLE_NOT_SUPPORTED, "no BLE scanner", null)
                return
            }
            settings = scanSettings
            reported.clear()
            reconnects = 0
            // Only filters with a service UUID that the device advertises become system filters;
            // the other filters are left to onVerifyScanRecord. With no such filter the scan is
            // unfiltered.
            val filters = scanSettings.scanFilterList
                .filter { it.serviceUuid != null && it.isServiceUuidInAdvertisementIncluded }
                .map { ScanFilter.Builder().setServiceUuid(it.serviceUuid).build() }
            val builder = ScanSettings.Builder().setScanMode(scanSettings.scanMode)
            // The match mode can only be set from Android 6 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setMatchMode(scanSettings.matchMode)
            }
            // Set before the scan starts, so even the first result passes the scanning check in
            // onFound.
            scanning = true
            scanner.startScan(if (filters.isEmpty()) null else filters, builder.build(), scanCallback)
            handler.postDelayed(scanTimeout, scanSettings.totalScanDurationMs.toLong())
        }

        fun stopScan() {
            // The timeout is removed even when no scan runs; a failing stop is only logged.
            handler.removeCallbacks(scanTimeout)
            if (!scanning) return
            scanning = false
            try {
                adapter?.bluetoothLeScanner?.stopScan(scanCallback)
            } catch (e: Exception) {
                LogUtil.w(TAG, e, "stopScan failed")
            }
        }

        private fun onFound(result: ScanResult) {
            if (!scanning) return
            val record = result.scanRecord
            // The callback decides on each record; a rejected device is neither reported nor
            // marked as reported.
            if (!callback.onVerifyScanRecord(result.device, record, record?.bytes)) return
            val address = result.device.address
            // With isRefreshFoundDevices every result is reported again. Otherwise the second
            // result for an address is dropped, because add returns false.
            if (settings?.isRefreshFoundDevices != true && !reported.add(address)) return
            val bleDevice = BleDevice(result.device, record, result.rssi)
            callback.onUpdate(bleDevice, BleIntentType.ON_DEVICE_FOUND)
            // The caller takes a device by stopping the scan while it is reported.
            if (!scanning) {
                connect(bleDevice)
            }
        }
    }

    /**
     * Acts only while a connection attempt still holds a device and a gatt. The disconnect that
     * follows makes the close end as ON_DISCONNECTED without a reconnect.
     */
    private val connectTimeout = Runnable {
        if (connectedDevice != null && gatt != null) {
            callback.onBleError(BleErrorType.BLE_CONNECT_TIMEOUT, "not connected within ${settings?.connectingTimeoutMs} ms", null)
            disconnect()
        }
    }

    private fun connect(bleDevice: BleDevice) {
        if (!hasConnectPermission()) {
            callback.onBleError(BleErrorType.PERMISSION_NOT_GRANTED, "connect permission not granted", null)
            return
        }
        // Cleared so that a drop of this new connection may be reconnected.
        disconnectRequested = false
        connectedDevice = bleDevice
        callback.onUpdate(bleDevice, BleIntentType.ON_CONNECTING)
        // The timeout starts before connectGatt and is removed only once services are discovered,
        // so the whole handshake must finish within connectingTimeoutMs.
        handler.postDelayed(connectTimeout, (settings?.connectingTimeoutMs ?: 10000).toLong())
        // From Android 6 on, the LE transport is asked for explicitly; autoConnect false makes a
        // direct connection attempt.
        gatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bleDevice.bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } else {
            bleDevice.bluetoothDevice.connectGatt(context, false, gattCallback)
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                // Ignored once the device has been let go.
                val device = connectedDevice ?: return@post
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    val mtu = settings?.requestMtuSize ?: 0
                    // With an MTU size set, discovery waits for onMtuChanged; otherwise it starts
                    // at once.
                    if (mtu > 0) g.requestMtu(mtu) else g.discoverServices()
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    g.close()
                    // A reconnect may already have made a newer gatt, and that one must not be
                    // cleared.
                    if (gatt === g) gatt = null
                    val s = settings
                    // Example with recreateConnectionCount 2: the first two drops reconnect after
                    // recreateConnectionDelay, and the third reports ON_DISCONNECTED. The delayed
                    // connect checks disconnectRequested again, because disconnect may run during
                    // the delay.
                    if (!disconnectRequested && s != null && reconnects < s.recreateConnectionCount) {
                        reconnects++
                        handler.removeCallbacks(connectTimeout)
                        handler.postDelayed({ if (!disconnectRequested) connect(device) }, s.recreateConnectionDelay.toLong())
                    } else {
                        handler.removeCallbacks(connectTimeout)
                        connectedDevice = null
                        callback.onUpdate(device, BleIntentType.ON_DISCONNECTED)
                    }
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // Discovery starts whatever the MTU status was.
            handler.post { g.discoverServices() }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            handler.post {
                val device = connectedDevice ?: return@post
                device.discoveredServiceUuids = g.services.map { ParcelUuid(it.uuid) }
                // The connection counts as made once services are known, so the connect timeout
                // ends here even if notifications still follow.
                handler.removeCallbacks(connectTimeout)
                val s = settings
                pendingNotifications.clear()
                // isRejectNotifyCharacteristicsAfterDeviceFound skips every configured
                // notification.
                if (s != null && !s.isRejectNotifyCharacteristicsAfterDeviceFound) {
                    for (filter in s.scanFilterList) {
                        for (uuid in filter.enableNotifyCharacteristicUuidList) {
                            // A configured characteristic that the device lacks is skipped without
                            // an error.
                            findCharacteristic(g, filter.serviceUuid, uuid)?.let { pendingNotifications.add(it) }
                        }
                    }
                }
                // ON_CONNECTED is reported here only when no notification has to be switched on;
                // otherwise the last descriptor write reports it.
                if (pendingNotifications.isEmpty()) {
                    callback.onUpdate(device, BleIntentType.ON_CONNECTED)
                } else {
                    handler.postDelayed({ enableNextNotification(g) }, (s?.delayedEnableNotification ?: 0).toLong())
                }
            }
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Results arrive only for an action started with executeAction; without a pending
            // callback they are dropped.
            handler.post { pendingActionCallback?.onCharacteristicAction(BleUtil.ACTION_READ, g, characteristic, status) }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            handler.post { pendingActionCallback?.onCharacteristicAction(BleUtil.ACTION_WRITE, g, characteristic, status) }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post {
                if (pendingNotifications.isNotEmpty()) {
                    // The head is removed whatever the status was, so a notification the device
                    // refused still lets the setup go on.
                    pendingNotifications.removeFirst()
                    if (pendingNotifications.isEmpty()) {
                        connectedDevice?.let { callback.onUpdate(it, BleIntentType.ON_CONNECTED) }
                    } else {
                        enableNextNotification(g)
                    }
                } else {
                    // Outside the setup, a descriptor write is the end of a notification action.
                    pendingActionCallback?.onCharacteristicAction(BleUtil.ACTION_SET_NOTIFICATION, g, descriptor.characteristic, status)
                }
            }
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // The value is copied on the callback thread, because the characteristic object can
            // carry the next value before the posted block runs.
            val data = characteristic.value?.copyOf() ?: ByteArray(0)
            handler.post { connectedDevice?.let { callback.onDataChanged(it, characteristic, data) } }
        }
    }

    private fun enableNextNotification(g: BluetoothGatt) {
        // The head stays in the queue until its descriptor write is confirmed.
        val characteristic = pendingNotifications.firstOrNull() ?: return
        if (!writeNotificationDescriptor(g, characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            // A write that fails to start ends the setup: the queue is emptied and no ON_CONNECTED
            // follows.
            pendingNotifications.clear()
            callback.onBleError(BleErrorType.BLE_SET_NOTIFICATION_ERROR, "enable notification failed: ${characteristic.uuid}", null)
        }
    }

    @Suppress("DEPRECATION")
    private fun writeNotificationDescriptor(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray?): Boolean {
        // Notifications are switched on locally first. Then the client configuration descriptor
        // gets value, or the enable value when value is null.
        if (!g.setCharacteristicNotification(characteristic, true)) return false
        val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) ?: return false
        descriptor.value = value ?: BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        return g.writeDescriptor(descriptor)
    }

    private fun findCharacteristic(g: BluetoothGatt, serviceUuid: ParcelUuid?, characteristicUuid: ParcelUuid): BluetoothGattCharacteristic? {
        // With a service UUID only that service is searched. Without one, the first service in
        // discovery order that has the characteristic wins.
        if (serviceUuid != null) {
            return g.getService(serviceUuid.uuid)?.getCharacteristic(characteristicUuid.uuid)
        }
        for (service in g.services) {
            service.getCharacteristic(characteristicUuid.uuid)?.let { return it }
        }
        return null
    }

    inner class BleConnection {

        /**
         * Starts a characteristic action (0 read, 1 write [data], 2 switch notifications on with
         * [data] as the descriptor value); its end goes to [actionCallback].
         */
        @Suppress("DEPRECATION")
        fun executeAction(
            actionType: Int,
            bleDevice: BleDevice,
            serviceUuid: ParcelUuid?,
            characteristicUuid: ParcelUuid,
            data: ByteArray?,
            useNoResponse: Boolean,
            checkNotificationPermission: Boolean,
            actionCallback: CharacteristicActionCallback
        ): BleActionResultType {
            // Checked in order: Bluetooth on, connect permission, a gatt for this same device by
            // mac, then the characteristic.
            if (adapter?.isEnabled != true) return BleActionResultType.BLUETOOTH_IS_OFF
            if (!hasConnectPermission()) return BleActionResultType.PERMISSION_NOT_GRANTED
            val g = gatt
            if (g == null || connectedDevice?.mac != bleDevice.mac) return BleActionResultType.NOT_CONNECTED
            val characteristic = findCharacteristic(g, serviceUuid, characteristicUuid)
                ?: return BleActionResultType.CHARACTERISTIC_NOT_FOUND
            // For a notification action with the check asked for, a characteristic with neither
            // notify nor indicate fails before anything is written.
            if (actionType == BleUtil.ACTION_SET_NOTIFICATION && checkNotificationPermission &&
                characteristic.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
                return BleActionResultType.ACTION_FAILED
            }
            // Set before the action starts so its result finds the callback; a start that fails
            // clears it again.
            pendingActionCallback = actionCallback
            val started = when (actionType) {
                BleUtil.ACTION_READ -> g.readCharacteristic(characteristic)
                BleUtil.ACTION_WRITE -> {
                    // No-response writes skip the device's acknowledgement; null data is written
                    // as an empty value.
                    characteristic.writeType = if (useNoResponse) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    characteristic.value = data ?: ByteArray(0)
                    g.writeCharacteristic(characteristic)
                }
                BleUtil.ACTION_SET_NOTIFICATION -> writeNotificationDescriptor(g, characteristic, data)
                else -> false
            }
            // ACTION_FAILED here means the GATT call refused to start, so no result will arrive
            // for it.
            if (!started) {
                pendingActionCallback = null
                LogUtil.w(TAG, "${BleUtil.getBleActionTypeName(actionType)} not started: ${BaseUtil.byteArrayToHex(data)}")
                return BleActionResultType.ACTION_FAILED
            }
            return BleActionResultType.OK
        }

        /**
         * Results that still arrive afterwards are dropped.
         */
        fun removeCharacteristicActionCallback() {
            pendingActionCallback = null
        }
    }

    /** Ends the connection (and a running scan); the end is reported as ON_DISCONNECTED. */
    fun disconnect() {
        // With a gatt the end comes later: ON_DISCONNECTED comes from onConnectionStateChange, and
        // disconnectRequested stops the reconnect. Without a gatt, as between a drop and its
        // delayed reconnect, the end is reported at once. With neither a gatt nor a device,
        // nothing is reported.
        bleScanner.stopScan()
        disconnectRequested = true
        handler.removeCallbacks(connectTimeout)
        val g = gatt
        val device = connectedDevice
        if (g != null) {
            g.disconnect()
        } else if (device != null) {
            connectedDevice = null
            callback.onUpdate(device, BleIntentType.ON_DISCONNECTED)
        }
    }

    companion object {
        private val TAG = BaseUtil.createTag(BleClient::class.java)
        /**
         * The standard Client Characteristic Configuration descriptor, written to switch
         * notifications on.
         */
        private val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
