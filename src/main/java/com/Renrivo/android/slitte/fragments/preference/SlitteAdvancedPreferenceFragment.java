/*
 * Builds the developer settings screen in code: one category with two check box rows and a text
 * entry. None of the rows is stored by the framework. Each change listener writes its value
 * through Preferences under a fixed key and returns true, so the row keeps the new state.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.utils.Preferences;

/**
 * The developer options: web view debugging, a forced dark mode for tests and the address of
 * the smart client pages. They are stored in the app's preferences, where the app reads them.
 */
public class SlitteAdvancedPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(context);

        // First category, so there is no space above it and no top line.
        CustomPreferenceCategory category = new CustomPreferenceCategory(context, true, false);
        category.setTitle(R.string.STR_SETTINGS_DEVLOPER_OPTIONS);
        root.addPreference(category);

        // When the key was never written, debugging reads as on and the dark mode test as off.
        addSwitch(category, context, "PREF_WEBVIEW_DEBUGGING", "WebView debugging", true, false);
        addSwitch(category, context, "PREF_DARK_MODE_TEST", "Dark mode (test)", false, false);

        final EditTextPreference displayUrl = new EditTextPreference(context);
        // Not persistent: the listener below decides whether to store the value or remove the key.
        displayUrl.setPersistent(false);
        displayUrl.setTitle("Smart client URL");
        // Null when no address was set, and the summary then stays empty.
        String url = Preferences.getPreference(context, "PREF_DISPLAY_URL", (String) null);
        displayUrl.setSummary(url);
        displayUrl.setText(url);
        displayUrl.setOnPreferenceChangeListener((preference, newValue) -> {
            String value = newValue != null ? newValue.toString().trim() : "";
            // Empty or whitespace-only input removes the key instead of storing an empty address.
            // Other input is stored trimmed.
            if (value.isEmpty()) {
                Preferences.removePreference(context, "PREF_DISPLAY_URL");
                preference.setSummary(null);
            } else {
                Preferences.setPreference(context, "PREF_DISPLAY_URL", value);
                preference.setSummary(value);
            }
            return true;
        });
        category.addPreference(displayUrl);

        setPreferenceScreen(root);
    }

    /**
     * Adds a check box row that shows the stored value and writes every change back under key.
     */
    private void addSwitch(CustomPreferenceCategory category, Context context, String key, String title,
                           boolean defaultValue, boolean lastItem) {
        CustomCheckBoxPreference preference = new CustomCheckBoxPreference(context);
        preference.setTitle(title);
        // The row has no key, so its state comes only from this read and from the listener below.
        preference.setChecked(Preferences.getPreference(context, key, defaultValue));
        preference.setLastItem(lastItem);
        preference.setOnPreferenceChangeListener((p, newValue) -> {
            // Anything that is not Boolean TRUE is stored as false.
            Preferences.setPreference(context, key, Boolean.TRUE.equals(newValue));
            return true;
        });
        category.addPreference(preference);
    }
}
