// Stand-in for Login with Amazon (a jar download, not served by the registry; it needs Amazon servers): a sign-in the user cancelled.
package com.amazon.identity.auth.device.api.authorization;

public final class AuthCancellation {
    private final String description;

    public AuthCancellation(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
