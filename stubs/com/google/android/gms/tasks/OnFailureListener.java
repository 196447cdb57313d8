// Stand-in for Google Play services tasks (com.google.android.gms:play-services-tasks; Play services do not run here): called with the exception of a task that failed.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
