/*
 * Builds the app mode settings screen in code. The activity only hosts a framework preference
 * fragment. The fragment reads the AppModeSettings object, adds one row per setting and writes
 * every accepted change straight into that object. After each change, save serializes the whole
 * object with Gson under PREF_SETTINGS_APP_MODE, so nothing waits for the screen to close. The
 * list and text rows are non-persistent, so the settings object is their only store.
 */
package com.Renrivo.android.slitte

import android.os.Bundle
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.PreferenceFragment
import android.text.InputType
import android.view.MenuItem
import com.Renrivo.android.slitte.data.model.AppModeSettings
import com.Renrivo.android.slitte.fragments.preference.CustomCheckBoxPreference
import com.Renrivo.android.slitte.fragments.preference.CustomPreferenceCategory
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.utils.Preferences
import com.google.gson.Gson

/**
 * The app mode (kiosk) settings: on or off, the one tapp shown, the taps and password that leave
 * it, and what is allowed meanwhile. Every change is stored at once (PREF_SETTINGS_APP_MODE).
 */
class AppModePreferenceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = getString(R.string.STR_SETTINGS_APPMODE_DIALOG_TITLE)
        setActionBarColor()
        // Uses the framework fragment manager because the rows live in a framework
        // PreferenceFragment, not a support fragment. Replacing android.R.id.content means no
        // layout file is needed.
        @Suppress("DEPRECATION")
        fragmentManager.beginTransaction().replace(android.R.id.content, AppModePreferenceFragment()).commit()
    }

    /**
     * Up is closed through closeOnUp; any other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = closeOnUp(item) || super.onOptionsItemSelected(item)

    /** The rows of the app mode settings. */
    @Suppress("DEPRECATION")
    class AppModePreferenceFragment : PreferenceFragment() {

        // Fetched from SlitteApp in onCreate. Every listener mutates this instance in place, and
        // save writes it out whole.
        private lateinit var settings: AppModeSettings

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val context = activity
            // Read before any row is built, because every row takes its starting value from it.
            settings = SlitteApp.getAppModeSettings()
            val root = preferenceManager.createPreferenceScreen(context)
            val category = CustomPreferenceCategory(context, true, false)
            category.setTitle(R.string.STR_SETTINGS_APPMODE_DIALOG_TITLE)
            root.addPreference(category)

            // The on/off switch for app mode itself.
            addSwitch(category, R.string.app_mode, settings.isEnabled) { settings.isEnabled = it }

            // Every tapp of every tab group, in group order, with null entries dropped. Labels and
            // values below are mapped from this one list, so their indexes line up.
            val tapps = TabManager.getINSTANCE().tabGroups.flatMap { it.tabs }.filterNotNull()
            val tappPreference = ListPreference(context)
            // Not persistent: the chosen id is kept only in settings and written by save.
            tappPreference.isPersistent = false
            tappPreference.setTitle(R.string.app_mode_tapp)
            // A tapp without text is labelled by its id, e.g. id 42 with null text shows "42".
            tappPreference.entries = tapps.map { it.text ?: it.tappID.toString() }.toTypedArray()
            tappPreference.entryValues = tapps.map { it.tappID.toString() }.toTypedArray()
            // If the stored id matches no entry, nothing is preselected and the summary below
            // stays null.
            tappPreference.value = settings.tappId.toString()
            tappPreference.summary = tapps.firstOrNull { it.tappID == settings.tappId }?.text
            tappPreference.setOnPreferenceChangeListener { preference, newValue ->
                settings.tappId = newValue.toString().toIntOrNull() ?: 0
                // The summary is looked up again from the list, so it shows the text of the newly
                // chosen tapp.
                preference.summary = tapps.firstOrNull { it.tappID == settings.tappId }?.text
                save()
                // Returning true lets the ListPreference keep the new value as selected.
                true
            }
            category.addPreference(tappPreference)

            // The number of taps that leaves app mode. addNumber rejects input that is not an
            // integer, so the count only changes on valid input.
            addNumber(category, R.string.app_mode_tap_count, settings.tapCount) { settings.tapCount = it }

            val password = EditTextPreference(context)
            password.isPersistent = false
            password.setTitle(R.string.app_mode_password)
            password.text = settings.password
            // Masks the typed characters. The row never sets a summary, so the password does not
            // appear in the list.
            password.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            password.setOnPreferenceChangeListener { _, newValue ->
                settings.password = newValue?.toString()?.takeIf { it.isNotEmpty() }
                save()
                true
            }
            category.addPreference(password)

            addSwitch(category, R.string.app_mode_automatic_close, settings.automaticClose) { settings.automaticClose = it }
            addSwitch(category, R.string.app_mode_nfc_always_on, settings.isNFCAlwaysEnabled) { settings.isNFCAlwaysEnabled = it }
            addSwitch(category, R.string.app_mode_restart_after_leaving, settings.isForceRestartAfterLeaving) { settings.isForceRestartAfterLeaving = it }
            addSwitch(category, R.string.app_mode_deactivate_login, settings.isDeactivateLogin) { settings.isDeactivateLogin = it }
            // Only this row passes lastItem as true, being the final row of the category.
            addSwitch(category, R.string.app_mode_deactivate_logout, settings.isDeactivateLogout, true) { settings.isDeactivateLogout = it }

            // Assigned last, after every row has been added to the category.
            preferenceScreen = root
        }

        // Adds a check box row whose change handler hands the new value to apply and then saves.
        // newValue == true maps anything other than Boolean true to false.
        private fun addSwitch(category: CustomPreferenceCategory, title: Int, value: Boolean,
                              lastItem: Boolean = false, apply: (Boolean) -> Unit) {
            val preference = CustomCheckBoxPreference(activity)
            preference.setTitle(title)
            preference.isChecked = value
            preference.setLastItem(lastItem)
            preference.setOnPreferenceChangeListener { _, newValue ->
                apply(newValue == true)
                save()
                // Accepting the change lets the check box show its new state.
                true
            }
            category.addPreference(preference)
        }

        // Adds a numeric text row that shows the current value as its summary. Input that is not a
        // valid Int, e.g. "" or "99999999999", makes the handler return false. The row then keeps
        // its old text, and neither settings nor the summary change, and nothing is saved.
        private fun addNumber(category: CustomPreferenceCategory, title: Int, value: Int, apply: (Int) -> Unit) {
            val preference = EditTextPreference(activity)
            preference.isPersistent = false
            preference.setTitle(title)
            preference.text = value.toString()
            preference.summary = value.toString()
            // Digit input only, without a sign or decimal point.
            preference.editText.inputType = InputType.TYPE_CLASS_NUMBER
            preference.setOnPreferenceChangeListener { p, newValue ->
                val number = newValue?.toString()?.toIntOrNull() ?: return@setOnPreferenceChangeListener false
                apply(number)
                p.summary = number.toString()
                save()
                true
            }
            category.addPreference(preference)
        }

        // Creates a new Gson on every change and writes the whole object, so the stored JSON
        // always holds all fields together.
        private fun save() {
            Preferences.setPreference(activity, "PREF_SETTINGS_APP_MODE", Gson().toJson(settings))
        }
    }
}
