package com.Renrivo.android.sdk.login.tobit.models

import com.google.gson.annotations.SerializedName

/**
 * The user data in the payload of the short (user) token.
 */
class ShortTokenData {
    @SerializedName(value = "FirstName", alternate = ["firstName", "firstname"])
    val firstName: String? = null

    @SerializedName(value = "LastName", alternate = ["lastName", "lastname"])
    val lastName: String? = null

    @SerializedName(value = "PersonID", alternate = ["personId", "personID"])
    val personID: String? = null

    @SerializedName(value = "TobitUserID", alternate = ["tobitUserId", "userId"])
    val tobitUserID: Int = 0

    @SerializedName(value = "FacebookUserID", alternate = ["facebookUserId"])
    val facebookUserID: String? = null

    /** First and last name. */
    val name: String?
        get() = listOfNotNull(firstName, lastName).joinToString(" ").ifEmpty { null }
}
