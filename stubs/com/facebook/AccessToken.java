// Stand-in for the Facebook SDK (com.facebook.android:facebook-login; it needs the Facebook app or servers): the current user's access token with its granted permissions; setting it tells every AccessTokenTracker.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final Set<String> permissions;

    /**
     * Only the token and the permissions are kept, and a null token passes; the Facebook SDK keeps
     * every argument and rejects an empty token.
     */
    public AccessToken(String accessToken, String applicationId, String userId, Collection<String> permissions,
                       Collection<String> declinedPermissions, String accessTokenSource, Date expirationTime, Date lastRefreshTime) {
        this.token = accessToken;
        this.permissions = Collections.unmodifiableSet(permissions != null ? new HashSet<>(permissions) : new HashSet<>());
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old;
        synchronized (AccessToken.class) {
            old = current;
            current = accessToken;
        }
        if (accessToken == null) {
            Profile.setCurrentProfile(null);
        }
        AccessTokenTracker.notifyChanged(old, accessToken);
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
