package com.Renrivo.android.slitte.events

/**
 * Posted when the soft keyboard opens or closes; [value] is its height in pixels.
 */
class OnShowKeyboardEvent(val value: Int, val isShowing: Boolean)
