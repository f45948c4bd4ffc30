// Stand-in for Play services' task helper (com.google.android.gms.common.api.internal, a sign-in service library):
// b completes a task with the result on a successful status, else with an exception naming the status.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class s_2 {
    private s_2() {
    }

    public static <T> void b(Status status, T result, TaskCompletionSource<T> source) {
        if (status.isSuccess()) {
            source.setResult(result);
        } else {
            source.setException(new IllegalStateException("status " + status.getStatusCode()));
        }
    }
}
