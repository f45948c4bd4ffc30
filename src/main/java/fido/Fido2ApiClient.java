/*
 * A GoogleApi client for the FIDO2 API, built from one static Api and ClientKey that every
 * instance shares. getSignPendingIntent wraps the request in an AuthRequestExecutor, builds a
 * TaskApiCall with method key 5407, passes it to the inherited j and returns the resulting Task.
 */
package fido;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.ApiExceptionMapper;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions;
import com.google.android.gms.tasks.Task;

import x1.S1_2;

public class Fido2ApiClient extends GoogleApi {
    private static final Api.ClientKey clientKey = new Api.ClientKey();
    private static final Api fido2Api = new Api(
        "Fido.FIDO2_API", new S1_2(), clientKey);

    public Fido2ApiClient(final Activity activity) {
        super(activity, fido2Api, Api.ApiOptions.NO_OPTIONS, new ApiExceptionMapper());
    }

    public Task getSignPendingIntent(final PublicKeyCredentialRequestOptions request) {
        return j(TaskApiCall.builder().run(new AuthRequestExecutor(this, request)).setMethodKey(5407).build());
    }
}
