// Stand-in for the maker's chayns SDK (not available): the stored chayns user (read with Gson).
package com.Renrivo.android.chayns.api.models;

/** The logged-in user as the server describes them. */
public class User {
    private boolean requestDavidWebAccess;

    public boolean isRequestDavidWebAccess() {
        return requestDavidWebAccess;
    }
}
