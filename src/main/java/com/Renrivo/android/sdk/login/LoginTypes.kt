package com.Renrivo.android.sdk.login

/**
 * How the user logged in. The ordinal is stored (preference LOGIN_TYPE), the name is sent as the
 * X-Authorization-Provider header: keep the order and the names.
 */
enum class LoginTypes {
    None,
    Tobit,
    Facebook,
    Google,
    DeviceToken
}
