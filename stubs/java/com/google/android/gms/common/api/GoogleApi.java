// Stand-in for Play services' GoogleApi (com.google.android.gms.common.api, a sign-in service library): j runs a call
// against a client built from the Api and hands back the call's task.
package com.google.android.gms.common.api;

import android.app.Activity;

import com.google.android.gms.common.api.internal.ApiExceptionMapper;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleApi {
    private final Activity activity;
    private final Api api;

    public GoogleApi(Activity activity, Api api, Api.ApiOptions options, ApiExceptionMapper mapper) {
        this.activity = activity;
        this.api = api;
    }

    protected Task j(TaskApiCall call) {
        TaskCompletionSource<Object> source = new TaskCompletionSource<>();
        call.remoteCall.accept(api.clientBuilder.buildClient(activity), source);
        return source.getTask();
    }
}
