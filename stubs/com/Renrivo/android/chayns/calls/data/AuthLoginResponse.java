// Stand-in for the maker's chayns SDK (not available): the answer of a sign-in with an auth provider (sent to the page as JSON).
package com.Renrivo.android.chayns.calls.data;

import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall;

/** Result of a login with an auth provider: the provider's token or code, and the login state. */
public class AuthLoginResponse {
    private final AuthProvidersLoginCall.AuthProvider provider;
    private final String token;
    private String authorizationCode;
    private String redirectURI;
    /** Successful unless a state is set: the app sets none where a provider's token or the redirect's token succeeds. */
    private int loginState = AuthProvidersLoginCall.LoginStates.Successful.getValue();
    private String error;

    public AuthLoginResponse(AuthProvidersLoginCall.AuthProvider provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    public AuthProvidersLoginCall.AuthProvider getProvider() {
        return provider;
    }

    public String getToken() {
        return token;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getRedirectURI() {
        return redirectURI;
    }

    public void setRedirectURI(String redirectURI) {
        this.redirectURI = redirectURI;
    }

    /** One of {@link AuthProvidersLoginCall.LoginStates}' values. */
    public int getLoginState() {
        return loginState;
    }

    public void setLoginState(int loginState) {
        this.loginState = loginState;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
