/*
 * Plays the lock's side of a BLE pairing for the app under test. Construction advertises one
 * service carrying a single writable keys characteristic. When the app connects, the app's GATT
 * callback is wrapped so every event still reaches it, but writes are first checked against the
 * pairing flag. Only a write to the keys characteristic while pairing is true is recorded into
 * keys and answered with success; without pairing the app is told the write was not permitted, and
 * keys stays null.
 */
package com.Renrivo.android.slitte.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * A new Vians lock near the phone: plays the lock's side of the assembly over BLE (through Robolectric's Bluetooth
 * shadows). It advertises its pairing service, its name and its flags (manufacturer data, bit 0: the pairing button
 * is pressed); connected, it takes the keys written to its keys characteristic while the button is pressed.
 */
class LockNearby(private val mac: String, name: String, private val pairing: Boolean) {
    /** The keys the lock took (auth key followed by unlock key), null before. */
    var keys: String? = null
        private set

    /**
     * Service and characteristic UUIDs both come from uuid(), differing only in the number filled
     * in.
     */
    private val service = BluetoothGattService(uuid(0x0100), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val keysValue = BluetoothGattCharacteristic(uuid(0x0101), BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE).also { service.addCharacteristic(it) }

    init {
        // The pairing state is the last advertised byte: 1 when the button is pressed, 0 when not.
        advertise(mac, name, service.uuid, -55, byteArrayOf(4, 0xff.toByte(), 0x34, 0x12, if (pairing) 1 else 0)) { gatt -> connected(gatt) }
    }

    private fun connected(gatt: BluetoothGatt) {
        // Keeps the app's own callback before replacing it, so the wrapper can forward every event
        // to it.
        val app = shadowOf(gatt).gattCallback
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                // Identity check on the characteristic object: only writes to the keys
                // characteristic while pairing count, and the bytes are read as ASCII.
                if (c === keysValue && pairing) keys = String(c.value, Charsets.US_ASCII)
                // Without pairing the app gets GATT_WRITE_NOT_PERMITTED, which
                // ViansLockAssemblyTest expects to surface as the pairing-button error.
                app.onCharacteristicWrite(g, c, if (pairing) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_WRITE_NOT_PERMITTED)
            }
        })
        // Makes the service discoverable so service discovery after the connection finds the keys
        // characteristic.
        shadowOf(gatt).addDiscoverableService(service)
        // Posted to the main looper instead of called inline, so the connection is reported only
        // when the test's looper pumping reaches it, after the connect call has returned.
        Handler(Looper.getMainLooper()).post { shadowOf(gatt).notifyConnection(mac) }
    }

    /**
     * Fills number as four hex digits into a fixed UUID pattern, so every UUID of this lock shares
     * the rest of the pattern.
     */
    private fun uuid(number: Int) = UUID.fromString(String.format("7a1e%04x-5c3d-4b8e-9f21-6d0c4e8b1a30", number))
}
