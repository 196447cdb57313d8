/*
 * An immutable event whose one flag is fixed at construction and read through isConnected: true
 * when the card came into reach, false when it left.
 */
package com.Renrivo.android.slitte.events;

/**
 * Posted by the NFC recognition check when the watched card came into reach or went out of it;
 * the event is handed to the page as it is.
 */
public class OnNFCCardRecognitionEvent {

    private final boolean isConnected;

    public OnNFCCardRecognitionEvent(boolean isConnected) {
        this.isConnected = isConnected;
    }

    /** Whether the card is (still) in reach. */
    public boolean isConnected() {
        return isConnected;
    }
}
