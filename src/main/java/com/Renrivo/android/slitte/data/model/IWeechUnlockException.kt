/*
 * The exception message is msg, or the type's name when msg is null, e.g. "NO_BOOKINGS".
 */
package com.Renrivo.android.slitte.data.model

/**
 * Why the automatic unlock service can't run: its [type] and an optional message [msg].
 */
class IWeechUnlockException(val type: Type, val msg: String? = null) : Exception(msg ?: type.name) {

    enum class Type { BLUETOOTH_OFF, NEARBY_PERMISSIONS_NOT_GRANTED, NO_BOOKINGS }
}
