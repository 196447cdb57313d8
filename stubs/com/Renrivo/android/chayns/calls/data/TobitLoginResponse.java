// Stand-in for the maker's chayns SDK (not available): the answer of a login call: its state and the user's web token (sent as JSON).
package com.Renrivo.android.chayns.calls.data;

import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall;

/** State of a login and the access token it produced. */
public class TobitLoginResponse {
    private final TobitLoginCall.STATES loginState;
    private final String tobitAccessToken;

    public TobitLoginResponse(TobitLoginCall.STATES loginState, String tobitAccessToken) {
        this.loginState = loginState;
        this.tobitAccessToken = tobitAccessToken;
    }

    public TobitLoginCall.STATES getLoginState() {
        return loginState;
    }

    public String getTobitAccessToken() {
        return tobitAccessToken;
    }
}
