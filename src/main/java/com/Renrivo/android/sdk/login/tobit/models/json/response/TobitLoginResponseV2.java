/*
 * Carries a token response. The JSON constructor reads only the token; the status and max-age come
 * from elsewhere and are filled in later through the setters.
 */
package com.Renrivo.android.sdk.login.tobit.models.json.response;

import org.json.JSONObject;

/**
 * The answer to a token request: the token (JSON field "token"), the request's status and the
 * response's max-age (s).
 */
public class TobitLoginResponseV2 {
    private String token;
    private ResponseStatusCode status;
    /**
     * Starts at -1, so a response whose max-age was never set reads as having none.
     */
    private int cacheControl = -1;

    /**
     * Leaves token and status null until they are set.
     */
    public TobitLoginResponseV2() {
    }

    public TobitLoginResponseV2(JSONObject json) {
        // The null fallback leaves token null when the JSON has no "token" key.
        token = json.optString("token", null);
    }

    public String getToken() {
        return token;
    }

    public ResponseStatusCode getStatus() {
        return status;
    }

    public void setStatus(ResponseStatusCode status) {
        this.status = status;
    }

    /** The max-age (s) of the response, -1 when it had none. */
    public int getCacheControl() {
        return cacheControl;
    }

    public void setCacheControl(int cacheControl) {
        this.cacheControl = cacheControl;
    }
}
