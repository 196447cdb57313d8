/*
 * Runs a one-shot GATT exchange for each setup request and binds two services for the app's own
 * BLE server. Each setup call builds a JSON command and hands it to request. request scans for a
 * device whose advertised name equals the setup key, connects, enables notifications on the
 * response characteristic, writes the command and waits for one notification. status and message
 * then turn the parsed answer, or null, into the response types of the calls. The two
 * ServiceConnection fields are the state that bleServer shares between enabling and disabling.
 */
package com.Renrivo.android.slitte.manager

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.Renrivo.android.chayns.calls.action.general.BleWifiConnectCall
import com.Renrivo.android.chayns.calls.action.general.SetLanConfigOnBlePeripheralCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.Ble.AutostartBleServerService
import com.Renrivo.android.slitte.Ble.BleServerService
import com.Renrivo.android.slitte.service.SingletonServiceManager
import com.renrivo.utilities.logger.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The BLE jobs of the pages: the app's own BLE server (on/off), and the setup of a device
 * (peripheral) that advertises its setup key as name: list the Wi-Fi networks it sees, connect
 * it to one, or set its LAN configuration. A setup request is a JSON object written to the
 * device's request characteristic; the device answers with a JSON object notified on its response
 * characteristic ({"status": 0 for success, "message": ..., "networks": [...]}).
 */
@SuppressLint("MissingPermission")
class BleManager(private val activity: Activity) {

    /**
     * Non-null while the server is bound. bleServer uses it as the already-on marker and needs it
     * to unbind.
     */
    private var serverConnection: ServiceConnection? = null
    private var publishConnection: ServiceConnection? = null

    /** Switches the app's BLE server on (data written to it goes to the callback) or off. */
    fun bleServer(enabled: Boolean, callback: Callback<Any>?) {
        val context = activity.applicationContext
        // Switching off unbinds whichever connections exist, stops the autostart service and
        // clears SingletonServiceManager's flag, even if the server was never switched on.
        if (!enabled) {
            serverConnection?.let { context.unbindService(it) }
            publishConnection?.let { context.unbindService(it) }
            serverConnection = null
            publishConnection = null
            context.stopService(Intent(context, AutostartBleServerService::class.java))
            SingletonServiceManager.autostartBleServerService = false
            return
        }
        // A second enable while already bound does nothing, so the callback passed with it is not
        // used.
        if (serverConnection != null) {
            return
        }
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                val server = (service as? BleServerService.LocalBinder)?.service
                // A failed cast or a false result from initialize is only logged, and the
                // connection stays bound.
                if (server?.initialize(context, callback) != true) {
                    Log.w(TAG, "ble server not started")
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {}
        }
        serverConnection = connection
        context.bindService(Intent(context, BleServerService::class.java), connection, Context.BIND_AUTO_CREATE)

        val publish = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                (service as? AutostartBleServerService.LocalBinder)?.serverInstance?.publishServer()
            }

            override fun onServiceDisconnected(name: ComponentName) {}
        }
        publishConnection = publish
        // The autostart service is both started and bound. Starting keeps it running after
        // unbinding until stopService, and binding gives access to publishServer.
        context.startService(Intent(context, AutostartBleServerService::class.java))
        context.bindService(Intent(context, AutostartBleServerService::class.java), publish, Context.BIND_AUTO_CREATE)
        SingletonServiceManager.autostartBleServerService = true
    }

    /** Asks the device for the Wi-Fi networks it sees; the callback gets their JSON array (or the error). */
    fun bleWifiScan(setupKey: String?, callback: Callback<Any>?) {
        // A null answer, or one without "networks", gives the callback an empty array.
        request(setupKey, JSONObject().put("cmd", "wifiScan")) { answer ->
            callback?.callback(answer?.optJSONArray("networks") ?: JSONArray())
        }
    }

    fun bleConnectWifi(
        setupKey: String?, ssid: String?, security: Int, key: String?, username: String?, password: String?,
        callback: Callback<BleWifiConnectCall.BleConnectWifiCallResponse>?
    ) {
        val request = JSONObject().put("cmd", "connectWifi").put("ssid", ssid).put("security", security)
            .put("key", key).put("username", username).put("password", password)
        request(setupKey, request) { answer ->
            callback?.callback(BleWifiConnectCall.BleConnectWifiCallResponse(status(answer), message(answer)))
        }
    }

    fun bleSetLanConfig(
        setupKey: String?, activeDhcp: Boolean, ipAddress: String?, defaultGateway: String?, dnsServer: String?,
        subnetMask: String?, callback: Callback<SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse>?
    ) {
        val request = JSONObject().put("cmd", "setLanConfig").put("dhcp", activeDhcp).put("ipAddress", ipAddress)
            .put("defaultGateway", defaultGateway).put("dnsServer", dnsServer).put("subnetMask", subnetMask)
        request(setupKey, request) { answer ->
            callback?.callback(SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse(status(answer), message(answer)))
        }
    }

    /**
     * No answer, or an answer without "status", counts as STATUS_FAILED (1); for example,
     * {"status":0} gives 0.
     */
    private fun status(answer: JSONObject?): Int = answer?.optInt("status", STATUS_FAILED) ?: STATUS_FAILED

    /**
     * optString yields "" for an answer without "message", and only a null answer gives the fixed
     * text.
     */
    private fun message(answer: JSONObject?): String = answer?.optString("message") ?: "device not reached"

    /**
     * Finds the device named setupKey, sends it the request and passes its answer (null when the
     * device was not found, not reachable or did not answer in time).
     */
    private fun request(setupKey: String?, request: JSONObject, onAnswer: (JSONObject?) -> Unit) {
        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager)?.adapter
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        // A null setup key or Bluetooth being off answers null at once, without scanning.
        if (setupKey == null || scanner == null) {
            onAnswer(null)
            return
        }
        // All completion runs on the main looper, which orders finish against the timeout posted
        // on the same handler.
        val handler = Handler(Looper.getMainLooper())
        // done and gatt are captured by the callbacks below. done makes only the first of answer,
        // disconnect, failure or timeout count.
        var done = false
        var gatt: BluetoothGatt? = null
        // GATT and scan callbacks call finish from other threads. Posting it means the check of
        // done, the close and the answer all happen once, on the main thread.
        val finish: (JSONObject?) -> Unit = { answer ->
            handler.post {
                if (!done) {
                    done = true
                    // Removing all messages cancels the pending timeout, and closing gatt ends the
                    // connection's callbacks.
                    handler.removeCallbacksAndMessages(null)
                    gatt?.close()
                    onAnswer(answer)
                }
            }
        }
        val gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    // Services are discovered only after the link is up. A disconnect at any stage
                    // ends the request with null.
                    BluetoothProfile.STATE_CONNECTED -> g.discoverServices()
                    BluetoothProfile.STATE_DISCONNECTED -> finish(null)
                }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                val service = g.getService(SETUP_SERVICE_UUID)
                val response = service?.getCharacteristic(RESPONSE_UUID)
                if (response == null) {
                    finish(null)
                    return
                }
                // Notifications are enabled locally and, through the descriptor, on the device
                // before the command is written, so the answer can reach onCharacteristicChanged.
                // Without that descriptor the command is written at once.
                g.setCharacteristicNotification(response, true)
                val descriptor = response.getDescriptor(CLIENT_CONFIG_UUID)
                if (descriptor != null) {
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    g.writeDescriptor(descriptor)
                } else {
                    write(g)
                }
            }

            // The command is written whatever status the descriptor write reports.
            override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                write(g)
            }

            private fun write(g: BluetoothGatt) {
                val characteristic = g.getService(SETUP_SERVICE_UUID)?.getCharacteristic(REQUEST_UUID)
                if (characteristic == null) {
                    finish(null)
                    return
                }
                // The whole command goes into one characteristic value as UTF-8 JSON, for example
                // {"cmd":"wifiScan"}.
                characteristic.value = request.toString().toByteArray(Charsets.UTF_8)
                // A false return means the write was not started, so the request ends now instead
                // of at the timeout.
                if (!g.writeCharacteristic(characteristic)) {
                    finish(null)
                }
            }

            override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                if (characteristic.uuid == RESPONSE_UUID) {
                    // Only the response characteristic counts. A value that is not a JSON object
                    // ends the request with null instead of throwing.
                    finish(try {
                        JSONObject(String(characteristic.value, Charsets.UTF_8))
                    } catch (e: Exception) {
                        Log.w(TAG, e, "unreadable answer")
                        null
                    })
                }
            }
        }
        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // The first match stops the scan. done and gatt keep a late second result from
                // opening another connection.
                scanner.stopScan(this)
                if (!done && gatt == null) {
                    gatt = connect(result.device, gattCallback)
                }
            }

            override fun onScanFailed(errorCode: Int) {
                finish(null)
            }
        }
        scanner.startScan(
            listOf(ScanFilter.Builder().setDeviceName(setupKey).build()),
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            scanCallback
        )
        // After REQUEST_TIMEOUT_MS (30 s) the scan is stopped and null is answered, unless finish
        // ran first and removed this callback.
        handler.postDelayed({
            scanner.stopScan(scanCallback)
            finish(null)
        }, REQUEST_TIMEOUT_MS)
    }

    /**
     * autoConnect false makes a direct connection attempt rather than a background one, and
     * TRANSPORT_LE forces LE on dual-mode devices.
     */
    private fun connect(device: BluetoothDevice, callback: BluetoothGattCallback): BluetoothGatt? =
        device.connectGatt(activity.applicationContext, false, callback, BluetoothDevice.TRANSPORT_LE)

    companion object {
        private const val TAG = "BleManager"
        private const val REQUEST_TIMEOUT_MS = 30_000L
        // Reported when no answer or no status field was received; the device uses 0 for success.
        private const val STATUS_FAILED = 1
        /** The setup service of the devices, with the request (write) and response (notify) characteristics. */
        private val SETUP_SERVICE_UUID: UUID = UUID.fromString("6e9b1c2a-4c1d-4f7e-9a52-1d3f0c8b7a30")
        private val REQUEST_UUID: UUID = UUID.fromString("6e9b1c2a-4c1d-4f7e-9a52-1d3f0c8b7a31")
        private val RESPONSE_UUID: UUID = UUID.fromString("6e9b1c2a-4c1d-4f7e-9a52-1d3f0c8b7a32")
        // The descriptor that onServicesDiscovered writes with ENABLE_NOTIFICATION_VALUE to turn
        // on the response notifications.
        private val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
