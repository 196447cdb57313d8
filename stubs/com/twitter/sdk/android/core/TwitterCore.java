// Stand-in for Twitter Kit (com.twitter.sdk.android:twitter-core, not served and discontinued): the kit's core with its session manager.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static final TwitterCore INSTANCE = new TwitterCore();

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    public static TwitterCore getInstance() {
        // This works without Twitter.initialize, but Twitter Kit's getInstance throws
        // IllegalStateException in that case.
        return INSTANCE;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
