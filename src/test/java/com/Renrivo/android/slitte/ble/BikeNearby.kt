/*
 * Plays a bike's GATT server on Robolectric's Bluetooth shadows for the BLE tests. The constructor
 * builds four services from numbered UUIDs and advertises the bike. When the app connects, Side
 * wraps the app's callback, so every write passes the bike's check before the app hears about it.
 * A write must decrypt to the current challenge; the key-index write must come first and carry
 * userKeyId, and only then do the state writes work. State changes go back as encrypted
 * notifications on the characteristics the app enabled.
 */
package com.Renrivo.android.slitte.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * A VanMoof bike near the phone: plays the bike's side of the BLE protocol (through Robolectric's Bluetooth shadows).
 * It advertises its security service and its name; connected, it offers a challenge code (2 bytes, a new one after
 * each write it took) and takes a write only when it decrypts (AES/ECB, the bike's [keyHex]) to the current challenge
 * and a value: first the user's key index ([userKeyId]) authenticates the app, then unlock, light mode and power level
 * change the bike's state. It notifies its state (encrypted) on the characteristics whose notifications are on, and
 * drops the connection on a write it can't verify.
 */
class BikeNearby(private val mac: String, name: String, keyHex: String, private val userKeyId: Int) {
    /**
     * The setters are private: only accepted writes change this state, and the tests read it.
     */
    var unlocked = false
        private set
    var lightMode = 0
        private set
    /**
     * A power level of 2 is the starting value and changes only through a power-level write.
     */
    var powerLevel = 2
        private set

    /** The writes the bike took, e.g. "auth 1", "unlock 1". */
    val taken = ArrayList<String>()

    /**
     * Every two hex digits make one byte, so 32 digits give a 16-byte AES key.
     */
    private val key = SecretKeySpec(ByteArray(16) { keyHex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }, "AES")
    /**
     * The first challenge; each accepted write replaces it.
     */
    private var challenge = byteArrayOf(0x3a, 0x51)
    /**
     * Reset on every connection, so the key-index write has to come first each time.
     */
    private var authenticated = false
    /**
     * UUIDs of characteristics the app enabled notifications for on this connection.
     */
    private val notifying = HashSet<UUID>()

    /**
     * Each service and characteristic UUID comes from its number through uuid().
     */
    private val security = service(0x0100)
    /**
     * The challenge can only be read, and the key index only written.
     */
    private val challengeCode = characteristic(security, 0x0101, BluetoothGattCharacteristic.PROPERTY_READ)
    private val keyIndex = characteristic(security, 0x0102, BluetoothGattCharacteristic.PROPERTY_WRITE)
    private val defense = service(0x0200)
    /**
     * Lock state can be read and notified but not written; unlocking goes through unlockRequest.
     */
    private val lockState = characteristic(defense, 0x0201, READ_NOTIFY)
    private val unlockRequest = characteristic(defense, 0x0202, BluetoothGattCharacteristic.PROPERTY_WRITE)
    private val movement = service(0x0300)
    /**
     * Power level and light mode can be read, notified and written.
     */
    private val powerLevelValue = characteristic(movement, 0x0301, READ_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE)
    private val light = service(0x0400)
    private val lightModeValue = characteristic(light, 0x0401, READ_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE)

    init {
        // Both values are set before advertising, so a read right after the connection sees them.
        challengeCode.value = challenge
        lockState.value = encrypted(lockByte())
        // the advertisement: flags, the security service, the name
        advertise(mac, name, security.uuid, -60) { gatt -> connected(gatt) }
    }

    private fun connected(gatt: BluetoothGatt) {
        // The app's callback is taken from the GATT shadow and replaced by Side, which forwards to
        // it; this lets the bike act on each write.
        val app = shadowOf(gatt).gattCallback
        shadowOf(gatt).setGattCallback(Side(app))
        // All four services become discoverable, and notifications are allowed on the three
        // notifying characteristics.
        for (s in listOf(security, defense, movement, light)) shadowOf(gatt).addDiscoverableService(s)
        for (c in listOf(lockState, powerLevelValue, lightModeValue)) shadowOf(gatt).allowCharacteristicNotification(c)
        // A new connection starts unauthenticated and with no notifications on.
        authenticated = false
        notifying.clear()
        // The connection is posted to the main looper, so the app hears of it when the looper
        // runs, not inside the connect call.
        Handler(Looper.getMainLooper()).post { shadowOf(gatt).notifyConnection(mac) }
    }

    /** The bike's side of a connection; what the phone's stack reports goes on to the app's [app] callback. */
    private inner class Side(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        /**
         * These callbacks pass through to the app unchanged.
         */
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(gatt, status, newState)
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
        override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            app.onCharacteristicRead(gatt, c, value, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            app.onDescriptorWrite(gatt, descriptor, status)
            // Only the enable value counts; any other descriptor value leaves the set as it is.
            if (descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(descriptor.characteristic.uuid)
                // The current value goes out at once, provided the app has authenticated.
                notify(gatt, descriptor.characteristic)
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // A value that is empty or not a whole number of 16-byte blocks gives null and is
            // rejected.
            val plain = c.value.takeIf { it.size % 16 == 0 && it.isNotEmpty() }?.let { crypt(Cipher.DECRYPT_MODE, it) }
            // Rejected are a wrong challenge, any write other than the key index before
            // authentication, and a key-index write whose third byte isn't userKeyId.
            if (plain == null || plain[0] != challenge[0] || plain[1] != challenge[1] || (c !== keyIndex && !authenticated)
                || (c === keyIndex && plain[2].toInt() != userKeyId)) {
                // On rejection the bike disconnects and returns; the app's write callback is never
                // called.
                shadowOf(gatt).notifyDisconnection(mac)
                return
            }
            // The value is read unsigned, 0 to 255.
            val value = plain[2].toInt() and 0xff
            // The characteristic whose change gets notified; the auth write changes no notified
            // state, hence null.
            val changed = when (c) {
                keyIndex -> { authenticated = true; taken.add("auth $value"); null }
                // Only value 1 unlocks; any other value locks the bike.
                unlockRequest -> { unlocked = value == 1; taken.add("unlock $value"); lockState }
                lightModeValue -> { lightMode = value; taken.add("lightMode $value"); lightModeValue }
                else -> { powerLevel = value; taken.add("powerLevel $value"); powerLevelValue }
            }
            // The challenge moves on after each accepted write: 0x3a, 0x51 becomes 0x3b, 0x58, and
            // the bytes wrap around through toByte.
            challenge = byteArrayOf((challenge[0] + 1).toByte(), (challenge[1] + 7).toByte())
            challengeCode.value = challenge
            // The lock state value is re-encrypted so a later read sees the current state.
            lockState.value = encrypted(lockByte())
            // The app gets the write confirmation before the state change is notified.
            app.onCharacteristicWrite(gatt, c, status)
            if (changed != null) notify(gatt, changed)
        }

        private fun notify(gatt: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // No notification goes out before authentication or to a characteristic whose
            // notifications are off.
            if (!authenticated || c.uuid !in notifying) return
            val data = encrypted(when (c) {
                lockState -> lockByte()
                lightModeValue -> lightMode
                else -> powerLevel
            })
            // The characteristic's value is set to the sent data as well, so a later read returns
            // the same bytes.
            c.value = data
            app.onCharacteristicChanged(gatt, c, data)
        }
    }

    /**
     * 0 means unlocked and 1 locked.
     */
    private fun lockByte() = if (unlocked) 0 else 1

    /**
     * One 16-byte block, with the value in the first byte and zeros after it.
     */
    private fun encrypted(value: Int): ByteArray = crypt(Cipher.ENCRYPT_MODE, ByteArray(16).also { it[0] = value.toByte() })

    /**
     * NoPadding needs whole 16-byte blocks; encrypted() and the check in onCharacteristicWrite
     * keep to that.
     */
    private fun crypt(mode: Int, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/ECB/NoPadding").apply { init(mode, key) }.doFinal(data)

    private fun service(number: Int) = BluetoothGattService(uuid(number), BluetoothGattService.SERVICE_TYPE_PRIMARY)

    private fun characteristic(service: BluetoothGattService, number: Int, properties: Int): BluetoothGattCharacteristic {
        // Every characteristic is created with both read and write permission; the properties
        // alone tell them apart.
        val c = BluetoothGattCharacteristic(uuid(number), properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
        // Only notifying characteristics get the client configuration descriptor, which the app
        // writes to turn notifications on.
        if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
            c.addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
        }
        service.addCharacteristic(c)
        return c
    }

    /**
     * For example, 0x0101 gives cb0e0101-418b-4633-a09f-ea12ae26f633.
     */
    private fun uuid(number: Int) = UUID.fromString(String.format("cb0e%04x-418b-4633-a09f-ea12ae26f633", number))

    companion object {
        private const val READ_NOTIFY = BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY
        // 0x2902 is the standard Bluetooth Client Characteristic Configuration descriptor.
        private val CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
