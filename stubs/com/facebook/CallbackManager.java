// Stand-in for the Facebook SDK (com.facebook.android:facebook-login; it needs the Facebook app or servers): routes activity results to Facebook callbacks; the stand-in login answers without an activity, so no result is its own.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** Returns true when the result belonged to a Facebook screen. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // Claims no result, unlike the SDK's manager, which takes its login results.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
