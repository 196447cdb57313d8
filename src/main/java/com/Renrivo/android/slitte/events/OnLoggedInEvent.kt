package com.Renrivo.android.slitte.events

import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall

/**
 * Posted after a login ended; [loginState] tells whether it was new or the user was already logged in.
 */
class OnLoggedInEvent(val loginState: TobitLoginCall.STATES)
