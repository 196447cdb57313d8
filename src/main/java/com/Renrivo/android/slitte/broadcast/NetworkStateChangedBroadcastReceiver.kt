package com.Renrivo.android.slitte.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.Renrivo.android.slitte.events.OnNetworkChangeEvent
import com.Renrivo.android.slitte.utils.events.EventBus

/**
 * Takes the system's connectivity broadcasts and posts the new state as an
 * [OnNetworkChangeEvent].
 */
class NetworkStateChangedBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        @Suppress("DEPRECATION")
        val info = connectivityManager?.activeNetworkInfo
        @Suppress("DEPRECATION")
        val connected = info != null && info.isConnected
        @Suppress("DEPRECATION")
        EventBus.getInstance().post(OnNetworkChangeEvent(OnNetworkChangeEvent.NetworkState(connected, if (connected) info?.typeName else null)))
    }
}
