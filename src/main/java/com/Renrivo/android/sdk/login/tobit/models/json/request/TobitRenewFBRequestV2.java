/*
 * A data holder for a token request body: the location and token type are fixed in the
 * constructor, and the hash flag is set afterwards through setHash.
 */
package com.Renrivo.android.sdk.login.tobit.models.json.request;

/**
 * The body of a token request (its fields are serialized as they are): the site's location, the
 * token type wanted and whether the password sent is a hash.
 */
public class TobitRenewFBRequestV2 {
    private final int locationId;
    private final int tokenType;
    /**
     * Stays false, the boolean default, until setHash is called.
     */
    private boolean hash;

    public TobitRenewFBRequestV2(int locationId, int tokenType) {
        this.locationId = locationId;
        this.tokenType = tokenType;
    }

    public void setHash(boolean hash) {
        this.hash = hash;
    }
}
