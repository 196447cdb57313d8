/*
 * A process-wide holder for the current Snackbar; getINSTANCE returns the one eagerly created
 * instance.
 */
package com.Renrivo.android.slitte.manager

import com.google.android.material.snackbar.Snackbar

/**
 * Holds the snackbar the app shows at the moment, so that it can be closed from anywhere.
 */
class SnackbarManager private constructor() {

    private var snackbar: Snackbar? = null

    /** Closes the snackbar that is shown, if any. */
    fun hideSnackbar() {
        snackbar?.dismiss()
        // Cleared after dismissing, so a second call does nothing.
        snackbar = null
    }

    companion object {
        private val INSTANCE = SnackbarManager()

        @JvmStatic
        fun getINSTANCE(): SnackbarManager = INSTANCE
    }
}
