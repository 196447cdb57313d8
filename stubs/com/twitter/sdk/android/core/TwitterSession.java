// Stand-in for Twitter Kit (com.twitter.sdk.android:twitter-core, not served and discontinued): a signed-in user with the token.
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final TwitterAuthToken authToken;
    private final long userId;
    private final String userName;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        // A null token is kept here, but Twitter Kit's session throws IllegalArgumentException for
        // it.
        this.authToken = authToken;
        this.userId = userId;
        this.userName = userName;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public String toString() {
        return "TwitterSession{userId=" + userId + ", userName=" + userName + "}";
    }
}
