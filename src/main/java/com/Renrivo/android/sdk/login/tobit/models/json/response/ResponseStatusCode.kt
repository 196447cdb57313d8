/*
 * Only two outcomes: a successful token request or an unauthorized one.
 */
package com.Renrivo.android.sdk.login.tobit.models.json.response

/**
 * How a token request ended.
 */
enum class ResponseStatusCode {
    SUCCESS,
    ERROR_UNAUTHORIZED
}
