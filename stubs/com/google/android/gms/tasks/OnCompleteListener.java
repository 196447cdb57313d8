// Stand-in for Google Play services tasks (com.google.android.gms:play-services-tasks; Play services do not run here): called when a task has finished, whatever its outcome.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
