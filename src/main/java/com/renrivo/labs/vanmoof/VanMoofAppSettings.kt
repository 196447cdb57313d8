package com.renrivo.labs.vanmoof

import com.renrivo.labs.deviceControlLibrary.AppSettings

/**
 * The app's settings for the VanMoof module (none beyond the library's so far).
 */
class VanMoofAppSettings : AppSettings()
