// Stand-in for Credential Manager's GetCredentialResponse (androidx.credentials, a sign-in service
// library).
package androidx.credentials;

public class GetCredentialResponse {
    private final Credential credential;

    GetCredentialResponse(Credential credential) {
        this.credential = credential;
    }

    public Credential getCredential() {
        return credential;
    }
}
