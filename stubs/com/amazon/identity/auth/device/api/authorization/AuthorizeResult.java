// Stand-in for Login with Amazon (a jar download, not served by the registry; it needs Amazon servers): the token, authorization code and redirect address of a sign-in.
package com.amazon.identity.auth.device.api.authorization;

public final class AuthorizeResult {
    private final String accessToken;
    private final String authorizationCode;
    private final String redirectURI;

    AuthorizeResult(String accessToken, String authorizationCode, String redirectURI) {
        this.accessToken = accessToken;
        this.authorizationCode = authorizationCode;
        this.redirectURI = redirectURI;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getRedirectURI() {
        return redirectURI;
    }
}
