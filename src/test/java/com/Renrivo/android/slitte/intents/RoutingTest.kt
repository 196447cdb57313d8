/*
 * Checks that the manifest routes each implicit intent the main activity should handle to exactly
 * one activity, SlitteActivity. The package manager is queried for each intent, so a missing
 * intent filter fails the test, and so does a second activity that also matches.
 */
package com.Renrivo.android.slitte.intents

import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import org.robolectric.RuntimeEnvironment
import com.Renrivo.android.slitte.SlitteActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The manifest routes each intent the main activity handles to it (an implicit intent, as a link or a notification sends it). */
@RunWith(RobolectricTestRunner::class)
class RoutingTest {

    @Test
    fun manifestRoutesTheHandledIntentsToTheMainActivity() {
        val intents = listOf(
            Intent(SlitteActivity.INTENT_ACTION_CHAYNS_PROTOCOL, Uri.parse("chayns://selecttapp?InternalName=x")),
            Intent(SlitteActivity.INTENT_ACTION_CHAYNS_PROTOCOL, Uri.parse("https://chayns.cc/ab12")),
            Intent(SlitteActivity.INTENT_ACTION_DYNAMIC_LINK_PROTOCOL, Uri.parse("https://link.example/selecttapp?tappId=1")),
            Intent("INTENT_ACTION_OPEN_EMAIL"),
            Intent("com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION"),
            Intent("com.Renrivo.android.slitte.broadcast.BeaconNotiBroadcastReceiver.INTENT_ACTION_BEACON_NOTI"),
            Intent("com.Renrivo.android.slitte.CreateScreenshots"),
            Intent(NfcAdapter.ACTION_TAG_DISCOVERED),
        )
        val pm = RuntimeEnvironment.getApplication().packageManager
        for (intent in intents) {
            // Maps each match to its activity class name. Comparing whole lists instead of
            // checking membership means an extra match from another activity also fails.
            val found = pm.queryIntentActivities(intent, 0).map { it.activityInfo.name }
            // The intent's toString is the failure message, so a failing case names the action and
            // data that went astray.
            assertEquals(intent.toString(), listOf(SlitteActivity::class.java.name), found)
        }
    }
}
