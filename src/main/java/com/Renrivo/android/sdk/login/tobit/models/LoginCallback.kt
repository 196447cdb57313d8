package com.Renrivo.android.sdk.login.tobit.models

/**
 * Gets the result of a session step (e.g. whether a login succeeded).
 */
interface LoginCallback<T> {
    fun callback(pSuccess: T?)
}
