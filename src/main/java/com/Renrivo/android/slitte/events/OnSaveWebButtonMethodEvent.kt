package com.Renrivo.android.slitte.events

import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager

/**
 * Posted when a page sets ([isAdd] true) or removes the caption button of [tab]; [webButtonData] holds the button's text and method.
 */
class OnSaveWebButtonMethodEvent(val webButtonData: ActionBarWebButtonManager.WebButtonDataHolder?, val tab: Tab, val isAdd: Boolean)
