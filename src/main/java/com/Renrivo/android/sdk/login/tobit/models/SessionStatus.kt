package com.Renrivo.android.sdk.login.tobit.models

/**
 * The state of the login session; FORCE_LOGOUT when the server refused the session's tokens.
 */
enum class SessionStatus {
    LOGGED_IN,
    NOT_LOGGED_IN,
    FORCE_LOGOUT
}
