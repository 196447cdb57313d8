/*
 * Mutable data holder for location details, referenced by the scanned-code class.
 */
package com.Renrivo.android.slitte.qrscanner

class LocationInfo
{
    @JvmField
    var color: String? = null
    @JvmField
    var colorMode: Int = 0
    var locationId: Int = 0
    @JvmField
    var locationName: String? = null
    var locationPersonId: String? = null
}
