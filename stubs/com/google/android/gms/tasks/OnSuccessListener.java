// Stand-in for Google Play services tasks (com.google.android.gms:play-services-tasks; Play services do not run here): called with the result of a task that succeeded.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
