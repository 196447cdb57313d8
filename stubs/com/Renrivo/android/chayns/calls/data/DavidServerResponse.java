// Stand-in for the maker's chayns SDK (not available): the answer telling the page the user's david server (sent as JSON).
package com.Renrivo.android.chayns.calls.data;

/** The david server the user's smart client uses. */
public class DavidServerResponse {
    private final String server;

    public DavidServerResponse(String server) {
        this.server = server;
    }

    public String getServer() {
        return server;
    }
}
