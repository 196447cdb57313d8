/*
 * Answers a page's location request in two asynchronous steps. PermissionManager first checks the
 * location permission. GPSManager then delivers the last known location, which is reduced to
 * latitude, longitude and speed.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.factories.GeoLocationFactory
import com.Renrivo.android.helpers.GPSManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.web.IChaynsWebView

/**
 * Factory of a page's geolocation calls, built around the page's [IChaynsWebView]: the device position from the
 * location providers ([GPSManager]), once the location permission is granted; null without permission or position.
 */
class ChaynsGeoLocationFactory(internal val webView: IChaynsWebView) : GeoLocationFactory {

    override fun requestGeoLocation(callback: Callback<RequestGeoLocationCall.GeoLocation?>) {
        PermissionManager.checkPermission(webView.activity, PermissionManager.PERMISSIONS.LOCATION, IValueCallback<Boolean> { granted ->
            if (granted != true) {
                callback.callback(null)
                return@IValueCallback
            }
            GPSManager.getLastLocation(IValueCallback<GPSManager.GPSLocation> { location ->
                callback.callback(if (location.errorCode != null) null
                        else RequestGeoLocationCall.GeoLocation(location.latitude, location.longitude, location.speed))
            })
        })
    }
}
