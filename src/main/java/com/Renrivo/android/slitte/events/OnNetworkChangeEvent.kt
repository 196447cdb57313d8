package com.Renrivo.android.slitte.events

/**
 * Posted when the network connection changed; [response] is handed on to the pages as it is.
 */
class OnNetworkChangeEvent(val response: NetworkState) {

    /**
     * The network state: whether the device is [isConnected] and by which [type]
     * (e.g. "WIFI", "MOBILE"; null when not connected).
     */
    class NetworkState(val isConnected: Boolean, val type: String?)
}
