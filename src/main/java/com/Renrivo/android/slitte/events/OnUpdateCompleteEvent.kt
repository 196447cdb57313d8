package com.Renrivo.android.slitte.events

/**
 * Posted when the app data download (settings, tabs ...) is complete.
 */
class OnUpdateCompleteEvent
