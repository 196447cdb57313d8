/*
 * Matches found devices against a booking. A non-empty deviceId decides by MAC alone, ignoring
 * case. Otherwise the name is compared, either exactly or, with useDeviceNamePrefix, by
 * containment.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd

/**
 * The booking a device command runs under: the device (by [deviceId] = MAC, or by [deviceName],
 * as a prefix when [useDeviceNamePrefix]), the user's [token] and the booked time (UTC s).
 */
class DeviceBooking(
    val bookingId: String?,
    var deviceId: String?,
    var deviceName: String?,
    val token: String?,
    val startTime: Long,
    val endTime: Long
) {
    var useDeviceNamePrefix = false

    fun hasDeviceId(): Boolean = !deviceId.isNullOrEmpty()

    /** Whether a device with this MAC and name is the booked one. */
    fun matches(mac: String?, name: String?): Boolean {
        if (hasDeviceId()) return deviceId.equals(mac, ignoreCase = true)
        val booked = deviceName ?: return false
        name ?: return false
        // Containment covers the prefix test: booked "lock" matches "Lock-12" and "myLock", while
        // without the flag only names such as "LOCK" match.
        return if (useDeviceNamePrefix) name.startsWith(booked, ignoreCase = true) || name.contains(booked, ignoreCase = true)
        else name.equals(booked, ignoreCase = true)
    }
}
