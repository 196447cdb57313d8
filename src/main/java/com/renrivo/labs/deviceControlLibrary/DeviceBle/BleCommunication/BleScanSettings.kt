/*
 * Collects the BLE client's scan and connection options in a Builder and freezes them in an
 * immutable settings object. The constructor reads every Builder field once, so later changes to
 * the Builder do not reach settings already built. Scan and match modes are Android ScanSettings
 * constants, and durations are in milliseconds.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication

import android.bluetooth.le.ScanSettings

/**
 * How the BLE client scans and connects: filters, scan duration and mode (Android values), the
 * connect timeout, the MTU to ask for, reconnecting after a lost connection, and the notifications.
 */
class BleScanSettings private constructor(builder: Builder) {
    val scanFilterList: List<BleScanFilter> = builder.scanFilterList
    val totalScanDurationMs: Int = builder.totalScanDurationMs
    val connectingTimeoutMs: Int = builder.connectingTimeoutMs
    val scanMode: Int = builder.scanMode
    val matchMode: Int = builder.matchMode
    val requestMtuSize: Int = builder.requestMtuSize
    val recreateConnectionDelay: Int = builder.recreateConnectionDelay
    val recreateConnectionCount: Int = builder.recreateConnectionCount
    val isForceRecreateConnection: Boolean = builder.forceRecreateConnection
    val isRefreshFoundDevices: Boolean = builder.refreshFoundDevices
    val delayedEnableNotification: Int = builder.delayedEnableNotification
    val isRejectNotifyCharacteristicsAfterDeviceFound: Boolean = builder.rejectNotifyCharacteristicsAfterDeviceFound

    class Builder {
        internal var scanFilterList: List<BleScanFilter> = emptyList()
        /**
         * Scanning and connecting each default to 10000 ms, that is 10 s.
         */
        internal var totalScanDurationMs = 10000
        internal var connectingTimeoutMs = 10000
        /**
         * The default scan mode is low latency and the default match mode is aggressive, the same
         * values BleScanMode and BleMatchMode give for null.
         */
        internal var scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY
        internal var matchMode = ScanSettings.MATCH_MODE_AGGRESSIVE
        internal var requestMtuSize = 0
        /**
         * Reconnecting defaults to a 1000 ms delay and a count of 0.
         */
        internal var recreateConnectionDelay = 1000
        internal var recreateConnectionCount = 0
        internal var forceRecreateConnection = false
        internal var refreshFoundDevices = false
        /**
         * Notifications are enabled with no extra delay unless one is set.
         */
        internal var delayedEnableNotification = 0
        internal var rejectNotifyCharacteristicsAfterDeviceFound = false

        /**
         * A null list is stored as empty, so scanFilterList is never null.
         */
        fun setScanFilterList(list: List<BleScanFilter>?): Builder = apply { scanFilterList = list ?: emptyList() }
        fun setTotalScanDurationMs(ms: Int): Builder = apply { totalScanDurationMs = ms }
        fun setConnectingTimeoutMs(ms: Int): Builder = apply { connectingTimeoutMs = ms }
        fun setScanMode(mode: Int): Builder = apply { scanMode = mode }
        fun setMatchMode(mode: Int): Builder = apply { matchMode = mode }
        fun setRequestMtuSize(size: Int): Builder = apply { requestMtuSize = size }
        fun setRecreateConnectionDelay(ms: Int): Builder = apply { recreateConnectionDelay = ms }
        fun setRecreateConnectionCount(count: Int): Builder = apply { recreateConnectionCount = count }
        fun setForceRecreateConnection(force: Boolean): Builder = apply { forceRecreateConnection = force }
        fun setRefreshFoundDevices(refresh: Boolean): Builder = apply { refreshFoundDevices = refresh }
        fun setDelayedEnableNotification(ms: Int): Builder = apply { delayedEnableNotification = ms }
        fun setRejectNotifyCharacteristicsAfterDeviceFound(reject: Boolean): Builder = apply { rejectNotifyCharacteristicsAfterDeviceFound = reject }
        /**
         * Hands the Builder itself to the private constructor, which copies each field. build may
         * be called again to get further, independent settings.
         */
        fun build(): BleScanSettings = BleScanSettings(this)
    }
}
