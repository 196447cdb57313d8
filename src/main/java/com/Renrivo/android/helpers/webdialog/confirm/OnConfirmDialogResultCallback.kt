package com.Renrivo.android.helpers.webdialog.confirm

/**
 * Gets the type of the button the user pressed in a confirm web dialog.
 */
fun interface OnConfirmDialogResultCallback {
    fun onResult(buttonType: Int)
}
