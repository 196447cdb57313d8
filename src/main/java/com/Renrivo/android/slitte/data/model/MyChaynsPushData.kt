/*
 * Both constructors set only siteId and isEnabled; color and colorMode start as null and 0 until
 * they are assigned.
 */
package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.chayns.api.models.MyChaynsPushContents

/**
 * The user's push switch for one site ([siteId], [isEnabled]) with the site's [color] and
 * [colorMode], as the server stores it.
 */
class MyChaynsPushData(var siteId: String?, var isEnabled: Boolean) {
    var color: String? = null
    var colorMode = 0

    constructor(contents: MyChaynsPushContents) : this(contents.siteId, contents.isEnabled)
}
