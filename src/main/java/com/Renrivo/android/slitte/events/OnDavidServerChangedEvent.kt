package com.Renrivo.android.slitte.events

/**
 * Posted when the default smart-client (David) server changed; the new one is read from SlitteApp.
 */
class OnDavidServerChangedEvent
