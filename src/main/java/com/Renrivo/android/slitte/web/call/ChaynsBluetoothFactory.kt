/*
 * Connects a page's Bluetooth calls to the web view's callback slots. scanBluetoothDevices either
 * registers the page under BLUETOOTH and starts scanning, or removes it and stops scanning.
 * enableBluetooth registers under BLUETOOTH_ENABLED before asking BluetoothManager to turn
 * Bluetooth on.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.factories.BluetoothFactory
import com.Renrivo.android.slitte.manager.BluetoothManager
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView

/**
 * Factory of a page's Bluetooth calls, built around the page's [IChaynsWebView]: the page's scan sits in BLUETOOTH
 * and its question to switch Bluetooth on in BLUETOOTH_ENABLED, which the web view fires from the Bluetooth events.
 */
class ChaynsBluetoothFactory(internal val webView: IChaynsWebView) : BluetoothFactory {

    override fun scanBluetoothDevices(stop: Boolean, callback: Callback<Any>) {
        if (stop) {
            // The listener is removed before the scan is switched off, so a stop call never
            // answers the page.
            webView.removeCallback(ChaynsWebViewCallback.BLUETOOTH)
            webView.enableBluetoothScan(false)
            return
        }
        // The callback is set before the scan starts, so the first results already have a
        // listener.
        webView.setCallback(ChaynsWebViewCallback.BLUETOOTH, IValueCallback<Any> { callback.callback(it) })
        webView.enableBluetoothScan(true)
    }

    override fun enableBluetooth(callback: Callback<Any>) {
        // Registered before the request, so the answer fired from the Bluetooth event has a
        // listener.
        webView.setCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED, IValueCallback<Any> { callback.callback(it) })
        BluetoothManager.getInstance().enableBluetooth(webView.activity)
    }
}
