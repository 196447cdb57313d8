package com.Renrivo.android.helpers.webdialog.confirm

/**
 * A button of a confirm web dialog: its [text] and the [buttonType] the dialog reports when it is
 * pressed (1 ok, 0 cancel).
 */
class ConfirmButton(val text: String, val buttonType: Int)
