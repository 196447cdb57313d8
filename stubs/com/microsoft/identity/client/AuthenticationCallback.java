// Stand-in for MSAL (com.microsoft.identity.client:msal; it needs Microsoft identity servers and a browser): receives the outcome of an interactive sign-in.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {
    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
