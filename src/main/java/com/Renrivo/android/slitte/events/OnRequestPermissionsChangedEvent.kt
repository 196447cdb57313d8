package com.Renrivo.android.slitte.events

/**
 * Posted when a permission request ended; [isSuccess] tells whether it was granted.
 */
class OnRequestPermissionsChangedEvent(val isSuccess: Boolean)
