/*
 * Supplies compass headings to a web call by combining accelerometer and magnetometer readings
 * into an azimuth, then into degrees and one of eight direction sectors. getCompassData stores a
 * wrapped callback, takes the interval as delay and registers the sensors. With delay 0 every
 * sensor event delivers a reading at once. Otherwise the newest reading is cached and a
 * self-reposting handler task delivers it every delay milliseconds. When the host is a
 * SlitteActivity, pause and resume events unregister and re-register the sensors for an active
 * request.
 */
package com.Renrivo.android.slitte.web.call

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.Renrivo.android.chayns.calls.action.general.GetCompassDataCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.factories.CompassFactory
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.renrivo.utilities.logger.Log

class ChaynsCompassFactory(val webview: IChaynsWebView) :
        CompassFactory,
        LifecycleObserver,
        SensorEventListener {

    companion object {
        internal val TAG = ChaynsCompassFactory::class.java.name
    }

    /**
     * Null means no active request. registerSensors, unregisterSensors and onSensorChanged all do
     * nothing while it is null.
     */
    private var callback: ((GetCompassDataCall.CompassData) -> Unit)? = null
    private var delay = 0L
    /**
     * Only set in batched mode and never cleared. The batch task therefore resends the same
     * reading when no new one has arrived since its last run.
     */
    private var lastCompassData: GetCompassDataCall.CompassData? = null

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * batch deliveries run on that thread.
     */
    private val handler = Handler()

    private lateinit var sensorManager: SensorManager
    private lateinit var batchCallback: Runnable

    private val accelerometerReading = FloatArray(3)
    private val magnetometerReading = FloatArray(3)

    private val rotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)


    init {

        sensorManager =
            webview.activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        if (webview.activity is SlitteActivity) {
            (webview.activity as SlitteActivity).lifecycle.addObserver(this)
        }

        // The callback runs before the delay check. A one-shot request sets delay to 0 inside the
        // callback, and this check then stops the loop instead of reposting it.
        batchCallback = Runnable {
            lastCompassData?.let {
                callback?.invoke(it)
            }

            if (delay > 0) {
                handler.postDelayed(batchCallback, delay)
            }
        }
    }

    override fun getCompassData(
        onGoing: Boolean,
        updateInterval: Int,
        callback: Callback<GetCompassDataCall.CompassData>?
    ) {
        Log.d(TAG, "GetCompassData")
        // For one-shot requests, unregisterSensors must run before callback is nulled, because it
        // only unregisters while callback is non-null. Resetting delay ends any batch loop.
        this.callback = {
            callback?.callback(it)

            if (!onGoing) {
                unregisterSensors()
                this.callback = null
                delay = 0L
            }
        }

        delay = updateInterval.toLong()

        registerSensors()

        // removeCallbacks comes first so that repeated calls restart one loop rather than stacking
        // several. The first run is immediate and delivers nothing until a reading has been
        // cached.
        if (delay > 0L) {
            handler.removeCallbacks(batchCallback)
            handler.post(batchCallback)
        }
    }


    private fun updateOrientationAngles() {
        // Update rotation matrix, which is needed to update orientation angles; until both
        // sensors have given a reading there is none.
        if (!SensorManager.getRotationMatrix(
            rotationMatrix,
            null,
            accelerometerReading,
            magnetometerReading
        )) return

        // "orientationAngles" now has up-to-date information.
        SensorManager.getOrientation(rotationMatrix, orientationAngles)


        // Index 0 of the orientation angles is the azimuth in radians, from -π to π. For example,
        // -π/2 becomes 270 degrees. Exactly 0 takes the else branch and becomes 360, which still
        // maps to NORTH.
        val value = getCompassDegrees(orientationAngles[0].toDouble())
        val direction = getCompassDirection(value)

        val data = GetCompassDataCall.CompassData(value, direction.id, direction.description)

        if (delay == 0L) {
            callback?.invoke(data)
        } else {
            lastCompassData = data
        }
    }


    private fun getCompassDegrees(angrad: Double): Double {
        return if (angrad > 0) {
            Math.toDegrees(angrad)
        } else {
            360 + Math.toDegrees(angrad)
        }
    }


    /**
     * Neighbouring ranges share their boundaries and the first matching branch wins, so 22.5 gives
     * NORTH and 67.5 gives NORTH_EAST. Inside the ranges, 45 gives NORTH_EAST and 200 gives SOUTH.
     * UNSPECIFIED is reached only by values outside 0–360 or NaN, since NaN fails every
     * comparison.
     */
    private fun getCompassDirection(value: Double): GetCompassDataCall.Direction {
        return if (value >= 0 && value <= 22.5 || value >= 337.5 && value <= 360.0) {
            GetCompassDataCall.Direction.NORTH
        } else if (value >= 22.5 && value <= 67.5) {
            GetCompassDataCall.Direction.NORTH_EAST
        } else if (value >= 67.5 && value <= 112.5) {
            GetCompassDataCall.Direction.EAST
        } else if (value >= 112.5 && value <= 157.5) {
            GetCompassDataCall.Direction.SOUTH_EAST
        } else if (value >= 157.5 && value <= 202.5) {
            GetCompassDataCall.Direction.SOUTH
        } else if (value >= 202.5 && value <= 247.5) {
            GetCompassDataCall.Direction.SOUTH_WEST
        } else if (value >= 247.5 && value <= 292.5) {
            GetCompassDataCall.Direction.WEST
        } else if (value >= 292.5 && value <= 337.5) {
            GetCompassDataCall.Direction.NORTH_WEST
        } else {
            GetCompassDataCall.Direction.UNSPECIFIED
        }
    }


    /**
     * Called both on resume and by getCompassData. A sensor the device lacks is skipped without
     * error.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun registerSensors() {
        if (callback != null) {
            Log.d(TAG, "registerSensors")
            val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            accelerometer?.also {
                sensorManager.registerListener(
                    this,
                    it,
                    SensorManager.SENSOR_DELAY_NORMAL,
                    SensorManager.SENSOR_DELAY_UI
                )
            }


            val magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            magneticField?.also {
                sensorManager.registerListener(
                    this,
                    it,
                    SensorManager.SENSOR_DELAY_NORMAL,
                    SensorManager.SENSOR_DELAY_UI
                )
            }
        }
    }


    /**
     * One call removes this listener from both sensors. The callback is kept, so a later resume
     * registers them again. The handler loop is not touched here.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun unregisterSensors() {
        if (callback != null) {
            Log.d(TAG, "unregisterSensors")
            sensorManager.unregisterListener(this)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}


    /**
     * Only the first three values are copied into the matching array. Each event from either
     * sensor recomputes the heading from the latest pair of readings.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(
                event.values, 0, accelerometerReading,
                0, accelerometerReading.size
            )
        } else if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(
                event.values, 0, magnetometerReading,
                0, magnetometerReading.size
            )
        }
        if (callback != null) {
            updateOrientationAngles()
        }
    }
}
