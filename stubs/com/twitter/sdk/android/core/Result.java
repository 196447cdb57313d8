// Stand-in for Twitter Kit (com.twitter.sdk.android:twitter-core, not served and discontinued): the value of a successful call.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;
    public final Object response;

    public Result(T data, Object response) {
        this.data = data;
        this.response = response;
    }
}
