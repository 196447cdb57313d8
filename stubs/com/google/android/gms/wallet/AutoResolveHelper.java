// Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served): the result code of a payment screen that failed, and the showing of the payment sheet a task needs.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;

    private AutoResolveHelper() {
    }

    /** Shows the payment sheet the task needs; its answer comes to activity.onActivityResult(requestCode). */
    public static <T> void resolveTask(Task<T> task, Activity activity, int requestCode) {
        // Every completion, success included, opens the payment sheet here, whereas Google Pay
        // hands a successful result straight back as RESULT_OK.
        task.addOnCompleteListener(done -> {
            Intent sheet = new Intent(activity, PaymentSheetActivity.class);
            if (done.getException() instanceof PaymentsClient.ResolutionRequired) {
                sheet.putExtra(PaymentSheetActivity.EXTRA_REQUEST, ((PaymentsClient.ResolutionRequired) done.getException()).request.toJson());
            }
            activity.startActivityForResult(sheet, requestCode);
        });
    }
}
