// Stand-in for the Facebook SDK (com.facebook.android:facebook-core; it needs the Facebook app or servers): its string helper.
package com.facebook.internal;

public final class Utility {
    private Utility() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
