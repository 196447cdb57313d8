// Stand-in for the SumUp reader SDK (com.sumup:merchant-sdk, not served): the SDK's start-up; there is no card reader here, so every checkout answers unpaid.
package com.sumup.merchant.reader.api;

import android.content.Context;

public final class SumUpState {
    private static Context context;

    private SumUpState() {
    }

    /** Keeps the app context; the SDK is ready for checkouts afterwards. */
    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    static boolean isInitialized() {
        return context != null;
    }
}
