// Stand-in for Google Play services tasks (com.google.android.gms:play-services-tasks; Play services do not run here): thrown by Task.getResult() when the task failed.
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
