// Stand-in for MSAL (com.microsoft.identity.client:msal; it needs Microsoft identity servers and a browser): a signed-in Microsoft account.
package com.microsoft.identity.client;

public interface IAccount {
    String getId();
}
