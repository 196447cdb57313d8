package com.Renrivo.android.slitte.manager;

import android.app.Application;

import com.renrivo.utilities.logger.Log;

/**
 * Card payments through the SumUp reader SDK. The SDK is not part of this build, so payment is
 * reported unavailable and nothing is paid; the pages get no payment result.
 */
public class PaymentManager {

    private static final String TAG = "PaymentManager";
    private static final String SDK_CLASS = "com.sumup.merchant.reader.api.SumUpState";

    private static PaymentManager INSTANCE;

    private Application application;

    private PaymentManager() {
    }

    public static synchronized PaymentManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new PaymentManager();
        }
        return INSTANCE;
    }

    /** True only when the payment SDK is on the class path. */
    public boolean isAvailable() {
        try {
            Class.forName(SDK_CLASS);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Keeps the app for the payment SDK; without the SDK payments stay unavailable. */
    public void initialize(Application application) {
        this.application = application;
        if (!isAvailable()) {
            Log.w(TAG, "payment SDK missing, payments are unavailable");
        }
    }
}
