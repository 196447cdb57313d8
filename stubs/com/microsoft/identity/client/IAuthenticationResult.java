// Stand-in for MSAL (com.microsoft.identity.client:msal; it needs Microsoft identity servers and a browser): the token a sign-in issued and its account.
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    String getAccessToken();

    String getTenantId();

    IAccount getAccount();
}
