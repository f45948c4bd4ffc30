// Stand-in for Credential Manager's CredentialManagerCallback (credentials = androidx.credentials, a sign-in service
// library).
package credentials;

public interface CredentialCallback<R, E> {
    void onResult(R result);

    void onError(E error);
}
