/*
 * Builds a BLE peripheral on Robolectric's Bluetooth shadows: it names the remote device, hooks
 * the app's GATT connection to the connected callback and adds one scan result to the scanner. The
 * raw advertisement is assembled by hand and parsed into a ScanRecord.
 */
package com.Renrivo.android.slitte.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Puts a BLE peripheral near the phone (Robolectric's Bluetooth shadows): the device [mac] with its [name], [connected]
 * called when the app connects, and its advertisement in the scanner's results: flags, the [service] (128 bit), the
 * name and the [extra] AD structures, at [rssi].
 */
internal fun advertise(mac: String, name: String, service: UUID, rssi: Int, extra: ByteArray = ByteArray(0), connected: (BluetoothGatt) -> Unit) {
    val adapter = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val device = adapter.getRemoteDevice(mac)
    shadowOf(device).setName(name)
    // The interceptor runs when the app connects to this device and hands the GATT object to
    // connected.
    shadowOf(device).setGattConnectionInterceptor { gatt -> connected(gatt) }
    // A 128-bit UUID goes over the air little-endian: least significant half first, each half
    // byte-reversed, the reverse of the string order.
    val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
        .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
    // Each AD structure's length byte counts its type byte too: 17 is the 16 UUID bytes plus 1,
    // and the name's length plus 1 covers its type byte 9.
    val advertisement = byteArrayOf(2, 1, 6, 17, 7) + uuid + byteArrayOf((name.length + 1).toByte(), 9) + name.toByteArray() + extra
    // parseFromBytes is not part of the public SDK, so it is called through reflection.
    val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, advertisement) as ScanRecord
    // The result gets the current nanoTime as its timestamp and goes into the scanner shadow's
    // results.
    shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, rssi, System.nanoTime()))
}
