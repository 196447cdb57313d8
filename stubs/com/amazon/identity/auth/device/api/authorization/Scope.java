// Stand-in for Login with Amazon (a jar download, not served by the registry; it needs Amazon servers): a permission the app asks the user for.
package com.amazon.identity.auth.device.api.authorization;

public interface Scope {
    String getName();
}
