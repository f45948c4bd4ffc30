/*
 * A RemoteCall that holds one sign request. accept casts the connected client and the task source,
 * gets the service object from the client's C(), and calls its f with the stored request and a
 * PendingIntentCallback bound to the given TaskCompletionSource.
 */
package fido;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions;
import com.google.android.gms.tasks.TaskCompletionSource;

import x1.T1_2;
import x1.W1_2;

final public class AuthRequestExecutor implements RemoteCall {
    public final Fido2ApiClient owner;
    public final PublicKeyCredentialRequestOptions request;

    public AuthRequestExecutor(final Fido2ApiClient owner, final PublicKeyCredentialRequestOptions request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final void accept(final Object client, final Object taskSource) {
        final T1_2 fidoImpl = (T1_2)client;
        final TaskCompletionSource taskCompletionSource = (TaskCompletionSource)taskSource;
        final W1_2 service = (W1_2)fidoImpl.C();
        service.f(new PendingIntentCallback(this.owner, taskCompletionSource), this.request);
    }
}
