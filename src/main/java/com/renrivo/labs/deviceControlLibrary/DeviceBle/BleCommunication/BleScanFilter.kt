/*
 * Holds one immutable scan filter. A Builder collects an optional service, whether it must be in
 * the advertisement, and the characteristics to enable notifications on; build copies them into
 * the filter.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication

import android.os.ParcelUuid

/**
 * Which devices a scan accepts: those with the service (in the advertisement, or after connecting
 * when it isn't advertised), and which characteristics' notifications are switched on after
 * connecting.
 */
class BleScanFilter private constructor(
    val serviceUuid: ParcelUuid?,
    val isServiceUuidInAdvertisementIncluded: Boolean,
    val enableNotifyCharacteristicUuidList: List<ParcelUuid>
) {
    class Builder {
        private var serviceUuid: ParcelUuid? = null
        /**
         * Defaults to true, so a new filter expects the service in the advertisement unless told
         * otherwise.
         */
        private var serviceUuidInAdvertisementIncluded = true
        private var enableNotifyCharacteristicUuidList: List<ParcelUuid> = emptyList()

        fun setServiceUuid(serviceUuid: ParcelUuid?): Builder = apply { this.serviceUuid = serviceUuid }

        fun setServiceUuidInAdvertisementIncluded(included: Boolean): Builder = apply { serviceUuidInAdvertisementIncluded = included }

        /**
         * A null list becomes empty, so the filter's list is never null.
         */
        fun setEnableNotifyCharacteristicUuidList(list: List<ParcelUuid>?): Builder = apply { enableNotifyCharacteristicUuidList = list ?: emptyList() }

        fun build(): BleScanFilter = BleScanFilter(serviceUuid, serviceUuidInAdvertisementIncluded, enableNotifyCharacteristicUuidList)
    }
}
