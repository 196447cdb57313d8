// Stand-in for MSAL (com.microsoft.identity.client:msal; it needs Microsoft identity servers and a browser): a client that keeps several signed-in accounts.
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

import java.util.List;

public interface IMultipleAccountPublicClientApplication extends IPublicClientApplication {
    List<IAccount> getAccounts() throws InterruptedException, MsalException;

    boolean removeAccount(IAccount account) throws MsalException, InterruptedException;

    void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback);
}
