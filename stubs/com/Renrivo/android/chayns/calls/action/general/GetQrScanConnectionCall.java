// Stand-in for the maker's chayns SDK (not available): the call that asks whether an external QR scanner is connected.
package com.Renrivo.android.chayns.calls.action.general;

/** Asks whether an external QR code scanner is connected. */
public class GetQrScanConnectionCall {

    public static class ExternalQRScannerConnectedResponse {
        private final boolean connected;

        public ExternalQRScannerConnectedResponse(boolean connected) {
            this.connected = connected;
        }

        public boolean isConnected() {
            return connected;
        }
    }
}
