/*
 * Holds the app context, or the given context if that is null.
 */
package com.renrivo.labs.deviceControlLibrary

import android.content.Context

/**
 * The app the device control modules work in.
 */
class DeviceControlApp(context: Context) {
    val context: Context = context.applicationContext ?: context
}
