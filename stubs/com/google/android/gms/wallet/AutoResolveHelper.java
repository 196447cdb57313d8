// Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served): the result code of a payment screen that failed.
package com.google.android.gms.wallet;

public final class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;

    private AutoResolveHelper() {
    }
}
