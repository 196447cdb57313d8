package com.Renrivo.android.helpers

import android.app.Activity
import android.content.Context
import android.database.ContentObserver
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.Renrivo.android.slitte.SlitteApp

/*
 * The sensors the app watches: gravity (and the accelerometer) for the QR scanner's auto scan and
 * the orientation listener, and the system's auto-rotate setting.
 */

/** The device's gravity sensor, null when it has none (or before [initGravitySensor]). */
var gravitySensor: Sensor? = null
    private set

private var sensorManager: SensorManager? = null

fun initGravitySensor(activity: Activity) {
    sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    gravitySensor = sensorManager?.getDefaultSensor(Sensor.TYPE_GRAVITY)
}

/** Registers the activity (a SensorEventListener) for the gravity and accelerometer sensors. */
fun registerGravitySensor(activity: Activity?) {
    val listener = activity as? SensorEventListener ?: return
    if (sensorManager == null) {
        initGravitySensor(activity)
    }
    val manager = sensorManager ?: return
    gravitySensor?.let { manager.registerListener(listener, it, SensorManager.SENSOR_DELAY_NORMAL) }
    manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let { manager.registerListener(listener, it, SensorManager.SENSOR_DELAY_NORMAL) }
}

fun unregisterGravitySensor(activity: Activity?) {
    val listener = activity as? SensorEventListener ?: return
    sensorManager?.unregisterListener(listener)
}

/**
 * Watches the system's auto-rotate setting and applies it to the activity whenever it changes.
 * The returned observer is given to [unregisterRotationObserver] when the activity ends.
 */
fun registerRotationSensor(activity: Activity): ContentObserver? {
    val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            SlitteApp.setActivityRotation(activity)
        }
    }
    activity.contentResolver.registerContentObserver(
        Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, observer)
    return observer
}

fun unregisterRotationObserver(activity: Activity, observer: ContentObserver) {
    activity.contentResolver.unregisterContentObserver(observer)
}
