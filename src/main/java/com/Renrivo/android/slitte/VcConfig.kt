package com.Renrivo.android.slitte

/**
 * Switches for debug builds.
 */
object VcConfig {

    /**
     * When set, every configuration change points the last tapp parameters at a demo page, so
     * the folding (foldable) overlay can be checked in debug builds. Off in normal builds.
     */
    @JvmField
    var useFolfingOverlayInDebug = false
}
