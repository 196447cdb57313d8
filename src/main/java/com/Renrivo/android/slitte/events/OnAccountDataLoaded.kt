package com.Renrivo.android.slitte.events

/**
 * Posted on the [com.Renrivo.android.slitte.utils.events.EventBus] when the account data were (re)loaded or cleared.
 */
class OnAccountDataLoaded
