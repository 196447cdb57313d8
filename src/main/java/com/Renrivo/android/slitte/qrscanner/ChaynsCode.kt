/*
 * Mutable data holder for a scanned code's properties, with an optional LocationInfo. @JvmField
 * members are exposed to Java as plain fields. Reading description before it is assigned throws.
 */
package com.Renrivo.android.slitte.qrscanner

class ChaynsCode
{
    var id: Int = 0
    lateinit var description: String
    @JvmField
    var locationInfo: LocationInfo? = null
    var name: String? = null
    var redirectMode: Int = 0
    @JvmField
    var siteId: String? = null
    @JvmField
    var tappId: Int = 0
    var trackingState: Int = 0
    var trackingStateString: String? = null
    @JvmField
    var type: Int = 0
    var typeString: String? = null
    var url: String? = null
    var urlParameter: String? = null
    var code: String? = null
    var useLastAction: Boolean = false
}
