// Stand-in for Credential Manager's CredentialManagerCallback (androidx.credentials, a sign-in service
// library).
package androidx.credentials;

public interface CredentialManagerCallback<R, E> {
    void onResult(R result);

    void onError(E error);
}
