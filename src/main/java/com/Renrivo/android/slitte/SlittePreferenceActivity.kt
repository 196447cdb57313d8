/*
 * Settings screen that places SlittePreferenceFragment into the content area and colors itself
 * from ColorManager or from a fixed light or dark palette. It hides an entry to
 * AppModePreferenceActivity behind repeated taps on a menu item. onCreate registers a rotation
 * observer and publishes the instance in prefActivity, and onDestroy undoes both; each of them
 * resets WebDialog when it holds a dialog. Each tap on the app-mode item counts up and restarts a
 * 2-second AppModeResetTask on m_handler, so only taps less than 2 seconds apart add up. Reaching
 * the tap count from the settings, which every onResume reloads, opens the app-mode screen, behind
 * a password dialog when a password is set.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.database.ContentObserver
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.registerRotationSensor
import com.Renrivo.android.helpers.unregisterRotationObserver
import com.Renrivo.android.slitte.data.model.AppModeSettings
import com.Renrivo.android.slitte.fragments.preference.SlittePreferenceFragment
import com.Renrivo.android.slitte.manager.DialogManager
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.web.WebDialog
import com.renrivo.utilities.logger.Log

class SlittePreferenceActivity : BaseActivity() {
    /**
     * Reloaded in onResume; while it is null, taps are counted but never open the app-mode screen.
     */
    private var m_appModeSettings: AppModeSettings? = null
    /**
     * Taps on the app-mode item since the last reset; zeroed by AppModeResetTask or when the
     * threshold is reached.
     */
    private var m_appModeClickCount = 0
    private var m_handler: Handler? = null
    private var m_appModeResetTask: AppModeResetTask? = null
    private var rotationObserver : ContentObserver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.v(TAG, "onCreate")
        // Rotation is applied and the observer registered before super.onCreate; the returned
        // observer is kept so that onDestroy can unregister it.
        SlitteApp.setActivityRotation(this@SlittePreferenceActivity)
        rotationObserver = registerRotationSensor(this)

        super.onCreate(savedInstanceState)

        // The fragment is added under FRAGMENT_TAG so that onResume can find it again.
        fragmentManager
            .beginTransaction()
            .replace(android.R.id.content, SlittePreferenceFragment(), FRAGMENT_TAG)
            .commit()

        setContentColor()
        setNavigationBarColor()

        // Built on the main looper, so AppModeResetTask runs on the UI thread, the same thread on
        // which the taps change m_appModeClickCount.
        m_handler = Handler(mainLooper)


        val sInstance = WebDialog.getInstance()
        // WebDialog state is reset only when a dialog view exists.
        if(sInstance.webViewDialog != null){
            WebDialog.getInstance().returnDefaultValue()
            WebDialog.getInstance().resetWebDialogs()
        }
        prefActivity = this
        }

    /**
     * Reapplies all four colored areas; onCreate itself only sets the content and navigation bar
     * colors.
     */
    fun updateColorMode() {
        setContentColor()
        setActionBarColor()
        setStatusBarColor()
        setNavigationBarColor()
    }

    private fun setContentColor() {
        if(!SlitteApp.isChaynsApp()) {
            findViewById<View>(android.R.id.content).setBackgroundColor(ColorManager.getINSTANCE().tappBackground)
        } else {
            // A null anywhere along this chain yields a null colorMode, which counts as not dark,
            // so the system dark mode alone then decides.
            val colorMode = SlitteActivity.getInstance()
                ?.navigationManager
                ?.openChaynsLocationFragment
                ?.colorMode

            // Dark wins if either the open location fragment is in DARK mode or the system dark
            // mode is on; the light background is used only when both are off.
            if ((colorMode == ColorManager.MODE.DARK ||
                        SlitteApp.isDarkModeOn(this))
            ) {
                // Dark/Black Mode
                findViewById<View>(android.R.id.content)
                    .setBackgroundColor(Color.parseColor("#1E1E1E"))
            } else {
                // Light Mode
                findViewById<View>(android.R.id.content)
                    .setBackgroundColor(Color.parseColor("#F9F9F9"))

            }
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        // Remove any Observer you registered
        rotationObserver?.let {
            // The observer is unregistered and prefActivity cleared before super.onDestroy, so no
            // stale reference to this instance remains published.
            unregisterRotationObserver(this, it)
        }
        prefActivity=null
        super.onDestroy()
        val sInstance = WebDialog.getInstance()
        if(sInstance.webViewDialog != null){
            WebDialog.getInstance().returnDefaultValue()
            WebDialog.getInstance().resetWebDialogs()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Log.v(TAG, "onCreateOptionsMenu")

        val inflater = menuInflater
        inflater.inflate(R.menu.menu_settings, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_to_right)
    }

    override fun onResume() {
        super.onResume()
        // Settings are reread on every resume, so a changed tap count or password takes effect
        // when the user comes back to this screen.
        m_appModeSettings = SlitteApp.getAppModeSettings()
        // Looks up the fragment that onCreate added under FRAGMENT_TAG.
        val fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG) as SlittePreferenceFragment

        // Check if fragment is visible
        if (fragment.isVisible) {
            // Refresh fragment
            fragment.onResume()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home) {
            onBackPressed()
            return super.onOptionsItemSelected(item)
        }
        // Any other item goes straight to super without counting a tap.
        if (item.itemId != R.id.menu_item_settings_app_mode) {
            return super.onOptionsItemSelected(item)
        }

        // Example with tapCount 5: taps one to four only count up; the fifth reaches 5, zeroes the
        // counter and opens the app-mode screen or the password dialog.
        val clickCount = ++m_appModeClickCount
        if (m_appModeSettings != null && clickCount >= m_appModeSettings!!.tapCount) {

            m_appModeClickCount = 0

            // Do we have a password to lock the app mode settings?
            val password = m_appModeSettings!!.password
            // A null or empty password skips the dialog and opens the app-mode screen at once.
            if (password != null && password.length > 0) {
                // Yes, so ask user for the password first
                val valueCallback = object : IValueCallback<String> {
                    override fun callback(value: String?) {

                        // A null value from the dialog ends the callback without opening anything.
                        if (value == null)
                            return
                        // Check password
                        if ((m_appModeSettings!!.password).contentEquals(value) == true) {
                            // Correct password, so continue
                            startActivity(
                                Intent(
                                    this@SlittePreferenceActivity,
                                    AppModePreferenceActivity::class.java
                                )
                            )
                        }
                    }

                }
                // The settings' automaticClose value is passed through to the input dialog.
                DialogManager.showInputDialog(
                    this,
                    R.string.STR_SETTINGS_APPMODE_DIALOG_TITLE,
                    valueCallback,
                    m_appModeSettings!!.automaticClose
                )

            } else {
                startActivity(Intent(this, AppModePreferenceActivity::class.java))
            }
        }

        // The reset timer is restarted on every app-mode tap, even after the screen was opened, so
        // the counter drops to zero 2 seconds after the last tap.
        if (m_appModeResetTask != null) {
            m_appModeResetTask?.let { m_handler?.removeCallbacks(it) }
            m_appModeResetTask = null
        }

        val task = AppModeResetTask()
        m_appModeResetTask = task

        m_handler?.postDelayed(task, 2000)

        return super.onOptionsItemSelected(item)
    }

    companion object {
        private val TAG = SlittePreferenceActivity::class.java.name
        private const val FRAGMENT_TAG = "PREF_FRAGMANET"
        /**
         * Static handle to the live instance, set in onCreate and cleared in onDestroy; only this
         * class can assign it, and JvmStatic exposes a static getter to Java.
         */
        @JvmStatic
        var prefActivity : SlittePreferenceActivity? = null
            private set
        }

    /**
     * Posted 2 seconds after each app-mode tap; when it runs, the tap sequence starts over from
     * zero.
     */
    private inner class AppModeResetTask : Runnable {
        override fun run() {
            Log.v(TAG, "AppModeResetTask")
            m_appModeClickCount = 0
        }
    }
}
