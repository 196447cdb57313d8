package com.Renrivo.android.slitte.events

/**
 * Posted when the sub tapps changed, so the tab structure is rebuilt.
 */
class OnSubTappChanged
