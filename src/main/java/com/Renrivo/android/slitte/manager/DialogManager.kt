/*
 * Builds and shows AlertDialogs on the activity's UI thread, so every method can be called from
 * any thread. The user's choice is reported through the given callback or click listener. Only the
 * input dialog can close itself, through a main-thread timer. The permission reason dialog hands
 * over to PermissionManager and forwards its answer.
 */
package com.Renrivo.android.slitte.manager

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.InputType
import android.view.View
import android.widget.EditText
import androidx.annotation.StringRes
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback

/**
 * Shows the app's simple dialogs: an input prompt, an info dialog, a two-button question and the
 * reason shown before a permission request.
 */
object DialogManager {

    /** Time after which a dialog opened with automaticClose closes by itself. */
    private const val AUTOMATIC_CLOSE_MS = 30_000L

    /**
     * Asks for a hidden text (a password); OK passes the text, cancel passes null.
     */
    @JvmStatic
    fun showInputDialog(activity: Activity, @StringRes title: Int, callback: IValueCallback<String>, automaticClose: Boolean) {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, and the button callbacks also arrive on the UI thread.
        activity.runOnUiThread {
            val input = EditText(activity)
            // The password variation masks the typed characters.
            input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            val dialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ -> callback.callback(input.text.toString()) }
                .setNegativeButton(R.string.cancel) { _, _ -> callback.callback(null) }
                .create()
            dialog.show()
            // Like a back-press cancel, an automatic close calls neither button callback, so the
            // caller gets no value.
            if (automaticClose) {
                closeLater(dialog)
            }
        }
    }

    /**
     * Shows a message with an OK button; html renders the message's markup (e.g. <br>).
     */
    @JvmStatic
    fun showOkDialog(activity: Activity?, message: String?, title: String?, html: Boolean) {
        if (activity == null) {
            return
        }
        activity.runOnUiThread {
            val builder = AlertDialog.Builder(activity)
                .setMessage(if (html && message != null) Html.fromHtml(message) else message)
                .setPositiveButton(android.R.string.ok, null)
            if (title != null) {
                builder.setTitle(title)
            }
            builder.show()
        }
    }

    /**
     * Shows a question with a positive and a negative button; a button without listener only
     * closes the dialog.
     */
    @JvmStatic
    fun show(
        activity: Activity, title: String?, message: String?,
        positiveText: String, positiveListener: View.OnClickListener?,
        negativeText: String, negativeListener: View.OnClickListener?,
        cancelable: Boolean
    ) {
        activity.runOnUiThread {
            val builder = AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(cancelable)
            if (title != null) {
                builder.setTitle(title)
            }
            val dialog = builder.create()
            // Buttons are added to the built dialog so each listener receives the Button view, as
            // a View.OnClickListener expects. The dialog closes itself after either button.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText) { d, which ->
                positiveListener?.onClick((d as AlertDialog).getButton(which))
            }
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText) { d, which ->
                negativeListener?.onClick((d as AlertDialog).getButton(which))
            }
            dialog.show()
        }
    }

    /**
     * Explains why the location is needed; OK asks for the permission and passes the result,
     * cancel passes false.
     */
    @JvmStatic
    fun showPermissionReasonDialog(activity: Activity, @StringRes reason: Int, callback: IValueCallback<Boolean?>) {
        activity.runOnUiThread {
            // Not cancelable, so back or outside taps cannot close it, and the dialog ends only
            // through one of its two buttons.
            AlertDialog.Builder(activity)
                .setMessage(reason)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    PermissionManager.checkPermission(activity, PermissionManager.PERMISSIONS.LOCATION,
                        IValueCallback<Boolean> { granted -> callback.callback(granted) })
                }
                .setNegativeButton(R.string.cancel) { _, _ -> callback.callback(false) }
                .show()
        }
    }

    private fun closeLater(dialog: AlertDialog) {
        // isShowing avoids dismissing a dialog the user already closed. The posted block keeps the
        // dialog referenced for 30 s.
        Handler(Looper.getMainLooper()).postDelayed({
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }, AUTOMATIC_CLOSE_MS)
    }
}
