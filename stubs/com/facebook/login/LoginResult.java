// Stand-in for the Facebook SDK (com.facebook.android:facebook-login; it needs the Facebook app or servers): the token and permissions a login granted.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

/**
 * Has no getters; the SDK's LoginResult returns the token and both permission sets.
 */
public class LoginResult {
    private final AccessToken accessToken;
    private final Set<String> recentlyGrantedPermissions;
    private final Set<String> recentlyDeniedPermissions;

    public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions, Set<String> recentlyDeniedPermissions) {
        this.accessToken = accessToken;
        this.recentlyGrantedPermissions = recentlyGrantedPermissions;
        this.recentlyDeniedPermissions = recentlyDeniedPermissions;
    }
}
