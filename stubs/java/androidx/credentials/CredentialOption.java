// Stand-in for Credential Manager's CredentialOption (androidx.credentials, a sign-in service library).
package androidx.credentials;

public abstract class CredentialOption {
    /** Whether this option lets the manager offer an account the user has or has not signed in with before. */
    public boolean allows(boolean authorizedAccount) {
        return true;
    }
}
