/*
 * Holds the kiosk settings as a plain bean of private fields with getters and setters and no logic
 * of its own. Each field keeps Java's default (false, 0, or null for the password) until a setter
 * or field access fills it, so a fresh object describes kiosk mode switched off.
 */
package com.Renrivo.android.slitte.data.model;

/**
 * The app mode (kiosk) settings, stored as JSON in the preference PREF_SETTINGS_APP_MODE: whether
 * it is on, the one tapp it shows, how many taps with which password leave it, whether its
 * password dialog closes by itself, and what NFC, login and logout do.
 */
public class AppModeSettings {
    /**
     * Only this flag tells whether kiosk mode is on; no method resets the other fields when it
     * changes, so they keep their values while kiosk mode is off.
     */
    private boolean enabled;
    /**
     * The id of the one tapp kiosk mode shows; 0 until set.
     */
    private int tappId;
    /**
     * How many taps leave kiosk mode; 0 until set, and this class checks no range.
     */
    private int tapCount;
    /**
     * Null until set; the class stores the string as given and compares nothing.
     */
    private String password;
    private boolean automaticClose;
    /**
     * No method of this class writes this field, so it stays 0 unless filled by field access from
     * outside, such as deserialization.
     */
    private int automaticReload;
    private boolean nfcAlwaysEnabled;
    private boolean forceRestartAfterLeaving;
    private boolean deactivateLogin;
    private boolean deactivateLogout;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getTappId() {
        return tappId;
    }

    public void setTappId(int tappId) {
        this.tappId = tappId;
    }

    public int getTapCount() {
        return tapCount;
    }

    public void setTapCount(int tapCount) {
        this.tapCount = tapCount;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** Seconds after which a kiosk tapp reloads itself; 0 for never. */
    public int getAutomaticReload() {
        return automaticReload;
    }

    /**
     * Uses a get prefix, unlike the other boolean getters, which all use is.
     */
    public boolean getAutomaticClose() {
        return automaticClose;
    }

    public void setAutomaticClose(boolean automaticClose) {
        this.automaticClose = automaticClose;
    }

    /**
     * Getter and setter spell NFC in capitals, so names derived from them differ from the field
     * name nfcAlwaysEnabled.
     */
    public boolean isNFCAlwaysEnabled() {
        return nfcAlwaysEnabled;
    }

    public void setNFCAlwaysEnabled(boolean nfcAlwaysEnabled) {
        this.nfcAlwaysEnabled = nfcAlwaysEnabled;
    }

    public boolean isForceRestartAfterLeaving() {
        return forceRestartAfterLeaving;
    }

    public void setForceRestartAfterLeaving(boolean forceRestartAfterLeaving) {
        this.forceRestartAfterLeaving = forceRestartAfterLeaving;
    }

    public boolean isDeactivateLogin() {
        return deactivateLogin;
    }

    public void setDeactivateLogin(boolean deactivateLogin) {
        this.deactivateLogin = deactivateLogin;
    }

    public boolean isDeactivateLogout() {
        return deactivateLogout;
    }

    public void setDeactivateLogout(boolean deactivateLogout) {
        this.deactivateLogout = deactivateLogout;
    }
}
