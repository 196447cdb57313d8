package com.Renrivo.android.slitte.events

/**
 * Posted when the Google API client could not connect; [errorCode] is the ConnectionResult code.
 */
class OnGoogleApiClientConnectionFailed(val errorCode: Int)
