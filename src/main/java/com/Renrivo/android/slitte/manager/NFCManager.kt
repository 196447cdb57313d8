/*
 * Turns the id bytes of a scanned NFC tag into a hex string. The bytes come from the intent's id
 * extra or, failing that, from the Tag parcelable.
 */
package com.Renrivo.android.slitte.manager

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import java.util.Locale

/**
 * Reads the id (RFID) of an NFC card from the intent the system delivered for it.
 */
class NFCManager private constructor() {

    /**
     * The card's id as upper-case hex, or null when the intent holds none; reversed gives the
     * bytes in reverse order (the order card readers print).
     */
    fun getRFID(intent: Intent?, reversed: Boolean): String? {
        if (intent == null) {
            return null
        }
        var id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)
        if (id == null) {
            @Suppress("DEPRECATION")
            id = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)?.id
        }
        if (id == null) {
            return null
        }
        val bytes = if (reversed) id.reversedArray() else id
        // Example: bytes 0x04, 0xA1, 0xFF give "04A1FF", or "FFA104" when reversed. %02X pads each
        // byte to two digits and prints a negative byte as its unsigned value, and Locale.ROOT
        // keeps the digits ASCII.
        return bytes.joinToString("") { String.format(Locale.ROOT, "%02X", it) }
    }

    companion object {
        private val INSTANCE = NFCManager()

        @JvmStatic
        fun getInstance(): NFCManager = INSTANCE
    }
}
