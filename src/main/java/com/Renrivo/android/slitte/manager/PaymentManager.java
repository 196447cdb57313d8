/*
 * A lazily created singleton that checks by reflection whether the card-payment SDK class can be
 * loaded. If it can, initialize starts that SDK with the Application at startup. The Application
 * is kept either way.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Application;

import com.renrivo.utilities.logger.Log;
import com.sumup.merchant.reader.api.SumUpState;

/**
 * Card payments through the SumUp reader SDK: available when the SDK is on the class path, which
 * is then started with the app; a page's checkout result goes back to the page (request 32000).
 */
public class PaymentManager {

    private static final String TAG = "PaymentManager";
    private static final String SDK_CLASS = "com.sumup.merchant.reader.api.SumUpState";

    private static PaymentManager INSTANCE;

    private Application application;

    private PaymentManager() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized PaymentManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new PaymentManager();
        }
        return INSTANCE;
    }

    /** True only when the payment SDK is on the class path. */
    public boolean isAvailable() {
        try {
            // Class.forName also runs the class's static initialiser the first time it succeeds.
            Class.forName(SDK_CLASS);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Starts the payment SDK with the app; without the SDK payments stay unavailable. */
    public void initialize(Application application) {
        this.application = application;
        if (!isAvailable()) {
            Log.w(TAG, "payment SDK missing, payments are unavailable");
            return;
        }
        SumUpState.init(application);
    }
}
