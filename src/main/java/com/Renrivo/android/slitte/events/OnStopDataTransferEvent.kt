package com.Renrivo.android.slitte.events

/**
 * Posted when the app goes to the background, so running data transfers stop.
 */
class OnStopDataTransferEvent
