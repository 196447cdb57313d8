package com.Renrivo.android.helpers

import android.app.Activity
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.utils.events.EventBus

/**
 * Opens the device setup pages of the chayns ID tapp (-2), as other links open its accordions,
 * and closes the calling screen (the settings) so the tapp shows.
 */
class DeviceSetupUtil {
    companion object {
        private const val CHAYNS_ID_TAPP_ID = -2

        /** Opens the page to set up a new device; [params] are added to the page's query. */
        fun executeSwitchToSetupNewDevicePage(activity: Activity?, params: String?) {
            switchTo(activity, "?accordion=setupNewDevice" + (params?.let { "&$it" } ?: ""))
        }

        /** Opens the page to add a beacon. */
        fun executeSwitchToBeaconSetup(activity: Activity?) {
            switchTo(activity, "?accordion=beaconSetup")
        }

        private fun switchTo(activity: Activity?, query: String) {
            EventBus.getInstance().post(OnSelectTapEvent(CHAYNS_ID_TAPP_ID, query, OnSelectTapEvent.TapEventType.TAPPID, true))
            activity?.finish()
        }
    }
}
