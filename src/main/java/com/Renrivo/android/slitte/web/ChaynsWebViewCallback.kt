/*
 * These are the keys of the callback registry in ChaynsCallsImpl. It stores them in an EnumMap, so
 * each slot holds at most one callback per page.
 */
package com.Renrivo.android.slitte.web

/**
 * Slots of [IChaynsWebView]'s callback registry: each names one kind of answer a page waits for
 * (a login result, a scanned QR code, an NFC card ...). A page registers one callback per slot
 * through a chayns call; the app fires it when the matching event arrives.
 */
enum class ChaynsWebViewCallback {
    /**
     * checkAccessTokenChange fires this slot with the new web token.
     */
    ACCESS_TOKEN_CHANGE,
    ADMIN_SWITCH,
    BACK_BUTTON,
    BLUETOOTH,
    BLUETOOTH_CONNECT,
    BLUETOOTH_ENABLED,
    BLUETOOTH_WRITE,
    CLOSE_COMMUNICATION_VIEW,
    CLOSE_INTERNAL,
    DAVID_SERVER_CHANGE,
    DESIGN_SETTING_CHANGE,
    DISABLE_BACK_NAVIGATION,
    FILE_CHOOSER,
    GEO_LOCATION,
    GOOGLEPAY_PAYMENT_REQUEST,
    LOGIN,
    NETWORK_LISTENER,
    NFC_PERSONID,
    NFC_RECOGNITION,
    NFC_RFID,
    /**
     * tappVisibilityChanged fires this slot once per state.
     */
    ON_TAPP_VISIBILITY_CHANGED,
    QR_CODE,
    QR_CODE_ADVANCED,
    RADIO_INFO_CHANGED,
    REFRESH_REQUESTED,
    REQUEST_PERMISSION,
    SPEECH_TO_TEXT,
    SUMUP_PAYMENT,
    UPLOAD_IMAGE,
    WATCHDOG
}
