package com.Renrivo.android.slitte.network.events

/**
 * Posted when the user's image changed ([isUserImageChange]); [isPseudoQR] tells that it is the
 * pseudo QR image that changed.
 */
class OnUserImageChanged @JvmOverloads constructor(val isUserImageChange: Boolean, val isPseudoQR: Boolean = false)
