// Stand-in for Twitter Kit (com.twitter.sdk.android:twitter-core, not served and discontinued): starts the kit with a configuration.
package com.twitter.sdk.android.core;

public final class Twitter {
    private static volatile TwitterConfig config;

    private Twitter() {
    }

    public static void initialize(TwitterConfig twitterConfig) {
        // Each call replaces the configuration here, but Twitter Kit keeps the first one.
        config = twitterConfig;
        if (twitterConfig.logger != null && twitterConfig.debug) {
            twitterConfig.logger.d("Twitter", "Twitter Kit initialized");
        }
    }
}
