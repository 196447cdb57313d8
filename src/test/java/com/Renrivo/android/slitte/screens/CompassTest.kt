/*
 * Tests the one-shot compass call. Fake accelerometer and magnetometer sensors are registered with
 * the application's SensorManager before the main screen is built. Readings are pushed by hand to
 * whatever listeners are registered. The answer is read from the last script the page evaluated,
 * and the listener list shows that nothing is left registered afterwards.
 */
package com.Renrivo.android.slitte.screens

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.webkit.WebView
import com.Renrivo.android.chayns.calls.CallsInterface
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.web.call.ChaynsCompassFactory
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** A page asks once for the compass: it gets the heading from accelerometer and magnetometer, then the sensors stop. */
@RunWith(RobolectricTestRunner::class)
class CompassTest {
    @Test
    fun pageGetsHeadingOnce() {
        // The sensors must be added before the activity exists, so that they can be found when the
        // call registers its listeners.
        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
        sensors.addSensor(accelerometer)
        sensors.addSensor(magnetometer)
        val activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        val page = activity.findViewById<WebView>(R.id.wvChaynsCodes)
        val calls = shadowOf(page).getJavascriptInterface("chaynsCalls") as CallsInterface

        // With "onGoing" set to false the page asks for a single answer, not a stream of readings.
        assertTrue(calls.chaynsCall("""{"action":"getCompassData","value":{"onGoing":false},"callback":"onCompass"}"""))
        // phone lying flat, its top pointing east: north lies along -x
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, 9.81f)).build())
        // A heading needs both readings, so nothing reaches the page after the accelerometer event
        // alone.
        assertNull("no heading from one sensor alone", shadowOf(page).lastEvaluatedJavascript)
        // With gravity on +z, the horizontal field of (-22, 0) puts north along -x. East is then
        // +y, the top edge, so the expected heading is 90°. The z value only tilts the field and
        // leaves the heading unchanged.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, floatArrayOf(-22f, 0f, -40f)).build())

        val script = shadowOf(page).lastEvaluatedJavascript
        assertTrue(script, script.startsWith("onCompass("))
        val data = JSONObject(script.substring("onCompass(".length, script.lastIndexOf(')')))
        // The heading may differ from 90 by up to 0.5 degrees.
        assertEquals(90.0, data.getDouble("value"), 0.5)
        assertEquals("E", data.getString("directionDescription"))
        // After one answer, no listener of the compass factory type may remain registered.
        assertTrue("sensors released after one answer", sensors.listeners.none { it is ChaynsCompassFactory })
    }
}
