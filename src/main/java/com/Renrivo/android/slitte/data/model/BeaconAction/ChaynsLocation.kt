/*
 * Gson fills the three nullable fields from the JSON keys named in SerializedName; a key missing
 * from the JSON leaves its field null.
 */
package com.Renrivo.android.slitte.data.model.BeaconAction

import com.google.gson.annotations.SerializedName

/**
 * A beacon action that opens a chayns site ([siteId], optionally at the tapp [tappId] or the [url]).
 */
class ChaynsLocation : BeaconAction() {

    @SerializedName("siteId")
    var siteId: String? = null

    @SerializedName("tappId")
    var tappId: Int? = null

    @SerializedName("url")
    var url: String? = null
}
