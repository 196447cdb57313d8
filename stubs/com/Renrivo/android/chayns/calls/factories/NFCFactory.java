// Stand-in for the maker's chayns SDK (not available): what the app implements to answer the page's NFC card calls; the router calls it.
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.data.Callback;

public interface NFCFactory {
    /** Reads NFC cards from now on; each card's RFID goes to the page. */
    void getRFID(Callback<String> callback);

    /** Reads NFC cards from now on; each card's person id (or its RFID) goes to the page. */
    void getPersonId(Callback<String> callback);

    /** Stops reading cards for the page. */
    void stopNFC();
}
