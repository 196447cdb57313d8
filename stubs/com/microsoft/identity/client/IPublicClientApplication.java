// Stand-in for MSAL (com.microsoft.identity.client:msal; it needs Microsoft identity servers and a browser): a public client of the identity service.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface IPublicClientApplication {
    interface IMultipleAccountApplicationCreatedListener {
        void onCreated(IMultipleAccountPublicClientApplication application);

        void onError(MsalException exception);
    }
}
