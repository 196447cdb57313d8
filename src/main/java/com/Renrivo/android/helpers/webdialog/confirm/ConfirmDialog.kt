package com.Renrivo.android.helpers.webdialog.confirm

/**
 * The data of a confirm web dialog, sent to the dialog page as JSON.
 */
class ConfirmDialog(val title: String, val message: String, val buttons: Array<ConfirmButton>) {

    /** The dialog's answer: the type of the pressed button (-1 when it was closed without one). */
    class Result(val buttonType: Int = -1)
}
