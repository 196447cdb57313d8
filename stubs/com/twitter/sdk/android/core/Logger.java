// Stand-in for Twitter Kit (com.twitter.sdk.android:twitter-core, not served and discontinued): the logger the kit writes to.
package com.twitter.sdk.android.core;

public interface Logger {
    void d(String tag, String text);

    void w(String tag, String text);

    void e(String tag, String text);
}
