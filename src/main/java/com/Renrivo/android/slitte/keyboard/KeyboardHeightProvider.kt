/*
 * Reports soft keyboard height changes to one observer. The init block sets up a zero-width popup
 * as tall as the window that the keyboard resizes. Each layout pass of that popup's view calls
 * handleOnGlobalLayout, which compares the visible frame with the screen height. start only works
 * once the activity's window is attached. close detaches the observer and the listener and
 * dismisses the popup.
 */
package com.Renrivo.android.slitte.keyboard

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.PopupWindow

/**
 * Measures the soft keyboard: an invisible, full height popup window resizes with the keyboard,
 * and the part of the screen it loses is the keyboard's height.
 */
class KeyboardHeightProvider(private val activity: Activity) : PopupWindow(activity) {

    private var observer: KeyboardHeightObserver? = null
    private val popupView: View = View(activity)
    private val parentView: View = activity.findViewById(android.R.id.content)
    /**
     * Starts at -1 so the first layout pass always reports, even a closed keyboard's 0. After that
     * only changes are reported.
     */
    private var lastHeight = -1

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { handleOnGlobalLayout() }

    init {
        contentView = popupView
        // The resize mode makes the popup shrink when the keyboard opens, and the measurement
        // relies on that.
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        inputMethodMode = INPUT_METHOD_NEEDED
        // Zero width keeps the popup from covering or showing anything.
        width = 0
        height = WindowManager.LayoutParams.MATCH_PARENT
        setBackgroundDrawable(ColorDrawable(0))
        popupView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    /** Shows the measuring popup; call once the activity's window is attached. */
    fun start() {
        // Without a window token the popup cannot be shown. A call made too early does nothing and
        // must be repeated.
        if (!isShowing && parentView.windowToken != null) {
            showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0)
        }
    }

    /** Stops measuring and closes the popup. */
    fun close() {
        observer = null
        popupView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        dismiss()
    }

    fun setKeyboardHeightObserver(observer: KeyboardHeightObserver?) {
        this.observer = observer
    }

    private fun handleOnGlobalLayout() {
        val rect = Rect()
        popupView.getWindowVisibleDisplayFrame(rect)
        val screenHeight = activity.resources.displayMetrics.heightPixels
        // A 2000 px screen whose visible frame ends at 1200 gives 800. A frame reaching past the
        // screen height gives 0 rather than a negative value.
        val keyboardHeight = (screenHeight - rect.bottom).coerceAtLeast(0)
        if (keyboardHeight != lastHeight) {
            lastHeight = keyboardHeight
            // An undefined orientation is reported as portrait.
            observer?.onKeyboardHeightChanged(keyboardHeight, activity.resources.configuration.orientation
                    .takeIf { it != Configuration.ORIENTATION_UNDEFINED } ?: Configuration.ORIENTATION_PORTRAIT)
        }
    }
}
