package com.Renrivo.android.slitte

import android.view.View

import com.Renrivo.android.chayns.api.models.Imprint
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.events.EventBus

/**
 * The click listener for the imprint entry. Sends a [OnSelectTapEvent] selecting the imprint tapp.
 */
internal object ImprintClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
        val settingsManager: SettingsManager = SettingsManager.getINSTANCE()
        // Read fresh on each click, so the posted event carries the current imprint tapp ID and
        // parameter.
        val imprint: Imprint = settingsManager.imprint
        // The listener selects nothing itself; it only posts the event to the shared event bus.
        EventBus.getInstance()
            .post(OnSelectTapEvent(true, imprint.imprintTappId, imprint.imprintParam,
                OnSelectTapEvent.TapEventType.TAPPID, false))
    }
}
