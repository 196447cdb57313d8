package com.Renrivo.android.slitte.events

/**
 * Posted when the app's design changed; [isBgChange] tells that the container background changed with it.
 */
class OnAppBackgroundUpdate(val isBgChange: Boolean)
