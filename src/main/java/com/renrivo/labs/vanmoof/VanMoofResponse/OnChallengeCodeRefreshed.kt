package com.renrivo.labs.vanmoof.VanMoofResponse

/**
 * Gets the bike's current challenge code, which every encrypted write must carry.
 */
interface OnChallengeCodeRefreshed {
    fun onCodeRefreshed(challengeCode: ByteArray)
}
