package com.Renrivo.android.slitte.network.events

/**
 * Posted when the chayns ID area (the account's part of the menu) must be updated.
 */
class OnChaynsIDAreaUpdateEvent
