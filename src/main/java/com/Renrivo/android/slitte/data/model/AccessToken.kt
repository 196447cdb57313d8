package com.Renrivo.android.slitte.data.model

/**
 * The user's web token as a page gets it from the login call outside the chayns app.
 */
class AccessToken(val accessToken: String?)
