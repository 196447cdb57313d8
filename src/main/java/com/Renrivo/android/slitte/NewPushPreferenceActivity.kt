/*
 * Shows one checkbox per push type known to SettingsManager, inside a single category built in
 * code. Each change is written back at once through savePushSetting. onPause sends all push
 * settings to the server only when the activity is finishing, so moving on to another screen
 * without closing this one sends nothing.
 */
package com.Renrivo.android.slitte

import android.os.Bundle
import android.preference.PreferenceFragment
import android.view.MenuItem
import com.Renrivo.android.slitte.fragments.preference.CustomCheckBoxPreference
import com.Renrivo.android.slitte.fragments.preference.CustomPreferenceCategory
import com.Renrivo.android.slitte.manager.SettingsManager

/**
 * The push settings: one switch per push type of the site. Changes are stored at once and sent to
 * the server when the screen is left.
 */
class NewPushPreferenceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = getString(R.string.STR_SETTINGS_notification)
        setActionBarColor()
        // Uses the framework fragment manager, because PushPreferenceFragment extends the
        // framework PreferenceFragment.
        @Suppress("DEPRECATION")
        fragmentManager.beginTransaction().replace(android.R.id.content, PushPreferenceFragment()).commit()
    }

    override fun onPause() {
        super.onPause()
        // isFinishing excludes pauses for another screen or for a rotation, so the server gets one
        // send when the screen is closed.
        if (isFinishing) {
            SettingsManager.getINSTANCE().sendPushSettings()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = closeOnUp(item) || super.onOptionsItemSelected(item)

    /** The switches of the push types. */
    @Suppress("DEPRECATION")
    class PushPreferenceFragment : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val context = activity
            val root = preferenceManager.createPreferenceScreen(context)
            val category = CustomPreferenceCategory(context, true, false)
            category.setTitle(R.string.STR_SETTINGS_notification)
            root.addPreference(category)

            val settingsManager = SettingsManager.getINSTANCE()
            // fills the stored settings with one entry per push type when none are stored yet
            settingsManager.pushSettings
            // With no push types the category stays empty.
            val pushTypes = settingsManager.pushTypes ?: emptyList()
            for ((index, pushType) in pushTypes.withIndex()) {
                val preference = CustomCheckBoxPreference(context)
                preference.title = pushType.name
                preference.isChecked = settingsManager.getPushSetting(pushType.id).isEnabled
                // Only the last entry is flagged; with three types, that is the one at index 2.
                preference.setLastItem(index == pushTypes.size - 1)
                preference.setOnPreferenceChangeListener { _, newValue ->
                    val setting = settingsManager.getPushSetting(pushType.id)
                    // The setting is read again when the checkbox changes, not captured when the
                    // list was built. newValue == true treats a null or non-Boolean value as
                    // disabled.
                    setting.isEnabled = newValue == true
                    settingsManager.savePushSetting(setting)
                    // Returning true lets the checkbox take on the new state.
                    true
                }
                category.addPreference(preference)
            }
            preferenceScreen = root
        }
    }
}
